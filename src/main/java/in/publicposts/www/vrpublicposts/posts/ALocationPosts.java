/*
 * Shows posts for one location in a two-page pager, Top Users and Latest, and opens on Latest. The
 * location id comes from the intent and feeds three things: the title lookup, the new-post screen,
 * and a TopicEvent posted on the default EventBus about half a second after onCreate. Without an
 * id, the screen opens the location picker and finishes. Back moves to the first tab before
 * leaving, and reselecting a tab scrolls its list to the top.
 */
package in.publicposts.www.vrpublicposts.posts;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import app.models.TopicEvent;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.home.ASelectLocation;
import in.publicposts.www.vrpublicposts.more.SectionsPagerAdapter;
import in.publicposts.www.vrpublicposts.newpost.ANewPost;

import java.util.Objects;

public class ALocationPosts extends AppCompatActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView titleView;
    private String locationId;

    @Override
    public void onBackPressed() {

        // From Latest, back first moves to Top Users; a second back then finishes the screen.
        int tabPosition=tabLayout.getSelectedTabPosition();
        if (tabPosition==0){
            finish();
        }else {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_location_posts);

        titleView=findViewById(R.id.a_location_posts_name);
        ImageView backButton=findViewById(R.id.a_location_posts_back);
        ImageView newPostButton=findViewById(R.id.a_location_posts_new_post);
        viewPager=findViewById(R.id.a_location_posts_vp);
        // Keeps both pages alive, so each tab's list stays in the view hierarchy for
        // onTabReselected to find.
        viewPager.setOffscreenPageLimit(2);
        tabLayout=findViewById(R.id.a_location_posts_tab_layout);
        // The fragments are created here, before locationId is read; the id reaches subscribers
        // later through the TopicEvent.
        setTabs();

        locationId=getIntent().getStringExtra("location_id");
        loadLocationName();

        startCountdownThenPostEvent();



        backButton.setOnClickListener(view -> finish());
        newPostButton.setOnClickListener(view -> {

            openNewPost();

        });

    }

    private void loadLocationName() {
        if (locationId==null){
            openLocationPicker();
        }

        // Takes the first document matching location_id and sets the title when it has a
        // location_name; no match leaves the title unchanged.
        FirebaseFirestore.getInstance().collection("location").whereEqualTo("location_id",locationId)
                .limit(1)
                .get()
                .addOnSuccessListener(documentSnapshots -> {
                    if (!documentSnapshots.isEmpty()){
                        for (DocumentSnapshot document : documentSnapshots){
                            String locationName= document.getString("location_name");
                            if (locationName!=null){
                                titleView.setText(locationName);

                            }
                        }
                    }
                });
    }

    private void openNewPost() {
        Intent intent=new Intent(ALocationPosts.this, ANewPost.class);
        // Passes on the same location_id extra, which is null when this screen received none.
        intent.putExtra("location_id",locationId);
        startActivity(intent);
    }

    private void startCountdownThenPostEvent() {
        // Fires once: with a 500 ms total and a 1000 ms interval, the timer reaches onFinish
        // without calling onTick. The EventBus post is not sticky, so only subscribers registered
        // by then receive the event.
        new CountDownTimer(500 ,1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                org.greenrobot.eventbus.EventBus.getDefault().post(new TopicEvent("location",locationId));    };
        }.start();
    }

    private void openLocationPicker() {
        startActivity(new Intent(ALocationPosts.this, ASelectLocation.class));
        finish();
    }

    private void setTabs() {
        SectionsPagerAdapter sectionsPagerAdapter=new SectionsPagerAdapter(getSupportFragmentManager());
        sectionsPagerAdapter.addFragment(new LocationTopUsersFragment());
        sectionsPagerAdapter.addFragment(new LocationLatestPostsFragment());
        viewPager.setAdapter(sectionsPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Opens on Latest without a page animation.
        viewPager.setCurrentItem(1,false);

        // The titles are set after setupWithViewPager, because that call rebuilds the tabs from
        // the adapter.
        Objects.requireNonNull(tabLayout.getTabAt(0)).setText("Top Users");
        Objects.requireNonNull(tabLayout.getTabAt(1)).setText("LATEST");

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Looks up each list by id among the activity's views; reselecting the current tab
                // returns its list to the first item.
                if (tab.getPosition()==0){
                    RecyclerView recyclerView=findViewById(R.id.f_location_top_users_rv);
                    recyclerView.scrollToPosition(0);
                }else if (tab.getPosition()==1){
                    RecyclerView recyclerView=findViewById(R.id.f_location_posts_latest_rv);
                    recyclerView.scrollToPosition(0);
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }
        });

    }

}
