/*
 * Shows the posts of one topic in two swipeable tabs, latest and popular, under a header holding
 * the topic's name. onCreate wires the views and tabs first, then reads the topic id from the
 * launching intent and fetches the topic's name from Firestore. After a short timer it broadcasts
 * a TopicEvent carrying that id on the default EventBus. The id stays in a field and is reused
 * when opening the new-post screen. Back steps from the second tab to the first before it closes
 * the screen.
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

import org.greenrobot.eventbus.EventBus;

import app.models.TopicEvent;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.more.SectionsPagerAdapter;
import in.publicposts.www.vrpublicposts.newpost.ANewPost;

import java.util.Objects;

public class ATopicPosts extends AppCompatActivity{

    private TextView topicName;
    private ViewPager viewPager;
    private String topicId;
    private TabLayout tabLayout;

    private void loadTopicName(){
        // Looks up the topic document whose "id" field equals topicId, taking at most one match,
        // and shows its "name". With a null id no request is made and the header keeps its layout
        // text.
        if(topicId!=null)FirebaseFirestore.getInstance().collection("topics").whereEqualTo("id",topicId).limit(1).get().addOnSuccessListener(snap ->{
            if(!snap.isEmpty()){
                for(DocumentSnapshot doc : snap){
                    String topic = doc.getString("name");
                    if(topic!=null)topicName.setText(topic);
                }
            }
        });
    }

    private void openNewPost(){
        Intent i = new Intent(this, ANewPost.class);
        i.putExtra("topic_id",topicId);
        startActivity(i);
    }

    private void postTopicEventDelayed(){
        // With a 500 ms total and a 1000 ms interval, onFinish fires once about half a second
        // after start, so the event goes out after onCreate has returned rather than during it.
        new CountDownTimer(500,1000){

            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
              EventBus.getDefault().post(new TopicEvent("topic",topicId));
            }
        }.start();
    }

    private void setupTabs(){

        SectionsPagerAdapter adapter= new SectionsPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(new TopicPostsLatestFragment());
        adapter.addFragment(new TopicPostsPopularFragment());
        viewPager.setAdapter(adapter);
        // Tab labels are set only after this call, because setupWithViewPager creates the tabs
        // from the adapter; before that, getTabAt would return null and requireNonNull would
        // throw.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0,false);
        Objects.requireNonNull(tabLayout.getTabAt(0)).setText("LATEST");
        Objects.requireNonNull(tabLayout.getTabAt(1)).setText("POPULAR");

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting a tab scrolls that fragment's list back to the top. The RecyclerView
                // is found through the activity's view tree, so it exists only once that
                // fragment's view has been created.
                if(tab.getPosition()==1){
                    RecyclerView popular= findViewById(R.id.f_topic_posts_popular_rv);
                    popular.scrollToPosition(0);
                    return;
                }
                if(tab.getPosition()==0){
                    RecyclerView latest= findViewById(R.id.f_topic_posts_latest_rv);
                    latest.scrollToPosition(0);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_topic_posts);
        topicName= findViewById(R.id.a_topic_posts_text);
        ImageView back= findViewById(R.id.a_topic_posts_back);
        ImageView newPost= findViewById(R.id.a_topic_posts_new_post);
        viewPager= findViewById(R.id.a_topic_posts_vp);
        // A limit of 2 keeps both pages' views alive, which the reselect handler's findViewById
        // lookups rely on.
        viewPager.setOffscreenPageLimit(2);
        tabLayout= findViewById(R.id.topic_posts_tab_layout);
        setupTabs();
        //get data from intent
        Intent i = getIntent();
        // The id is read under "topicId", while openNewPost hands it on as "topic_id".
        topicId = i.getStringExtra("topicId");
        loadTopicName();
        postTopicEventDelayed();
      //button listeners
        back.setOnClickListener(view -> finish());
        newPost.setOnClickListener(view -> openNewPost());
    }

    @Override
    public void onBackPressed() {
        if(tabLayout.getSelectedTabPosition()==0){
            finish();
        } else {
            viewPager.setCurrentItem(0);
        }
    }
}
