/*
 * Search screen with one text box over four tab fragments in a ViewPager. Each text change
 * restarts a 500 ms timer, and only when it finishes is a TopicEvent of type "search" with the
 * typed text posted on the default EventBus, which the tab fragments receive. The "searchType"
 * intent extra picks the first tab shown. When the activity is destroyed and a user is signed in,
 * a UserRealm holding just the user id is written to the default Realm.
 */
package in.publicposts.www.vrpublicposts.search;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

import app.models.TopicEvent;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.more.SectionsPagerAdapter;
import in.publicposts.www.vrpublicposts.realm.UserRealm;

import io.realm.Realm;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class ASearch extends AppCompatActivity  {


    private ViewPager viewPager;
    private ImageView backButton;
    private TabLayout tabLayout;
    /**
     * Holds the running search delay so the next keystroke can cancel it before it posts.
     */
    private CountDownTimer searchTimer = null;
    /**
     * userId is null when no Firebase user is signed in, and saveUserToRealm then writes nothing;
     * searchType is null when the intent carries no extra.
     */
    private String userId, searchType = null;
    private EditText searchInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_search);

        // bindViews runs first, as the later steps use the views it finds and the searchType it
        // reads.
        bindViews();
        setupBackButton();
        setupSearchWatcher();
        setupTabs();

    }

    private void setupBackButton() {
        backButton.setOnClickListener(view -> finish());
    }

    private void setupSearchWatcher() {
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(final CharSequence charSequence, int start, int before, int count) {
                // Example: typing "a" then "b" within 500 ms cancels the timer for "a", so only
                // one event, with "ab", is posted.
                if (charSequence != null) {
                    // Restart the delay so the query is posted only once typing pauses
                    if (searchTimer != null) {
                        searchTimer.cancel();
                    }
                    // The second argument only paces onTick, which does nothing; onFinish runs
                    // about 500 ms after start.
                    searchTimer = new CountDownTimer(500, 1000) {
                        @Override
                        public void onTick(long l) { }
                        @Override
                        public void onFinish() {
                            EventBus.getDefault().post(new TopicEvent("search", charSequence.toString()));
                        }
                    }.start();
                }
            }
            @Override
            public void afterTextChanged(Editable editable) { }
        });
    }

    private void bindViews() {
        backButton = findViewById(R.id.a_search_back) ;
        viewPager = findViewById(R.id.a_search_vp) ;
        searchInput = findViewById(R.id.a_search_et) ;

        // With four pages, a limit of 4 keeps every tab's fragment view alive, so each fragment
        // stays registered on the EventBus (they unregister in onDestroyView) and receives every
        // search event.
        viewPager.setOffscreenPageLimit(4);
        tabLayout = findViewById(R.id.a_search_tabs);

        userId = FirebaseAuth.getInstance().getUid();
        searchType = getIntent().getStringExtra("searchType");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        saveUserToRealm();
    }

    private void saveUserToRealm() {
        if (userId != null) {
            // getDefaultInstance uses the configuration that PublicPostsApplication sets in
            // onCreate, and close balances it once the synchronous transaction has run.
            Realm realm = Realm.getDefaultInstance();
            // Only the id is known here; name and image go in as null.
            final UserRealm userRealm = new UserRealm( userId, null, null );
            realm.executeTransaction(transactionRealm -> transactionRealm.insertOrUpdate(userRealm));
            realm.close();
        }

        finish();
    }

    private void setupTabs() {
        // The order of addFragment calls fixes the tab positions 0 to 3 that
        // selectTabForSearchType, the tab titles and the reselect handler all rely on.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        sectionsPagerAdapter.addFragment(new UserSearchFragment());
        sectionsPagerAdapter.addFragment(new TopicSearchFragment());
        sectionsPagerAdapter.addFragment(new GroupSearchFragment());
        sectionsPagerAdapter.addFragment(new LocationSearchFragment());
        viewPager.setAdapter(sectionsPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // The current item is set without a smooth scroll, so the chosen tab shows at once.
        if (searchType != null) {
            selectTabForSearchType();
        }
        else {
            viewPager.setCurrentItem(0, false);
        }

        // Titles are set after setupWithViewPager because that call creates the tabs;
        // requireNonNull throws if a position has no tab.
        Objects.requireNonNull(tabLayout.getTabAt(0)).setText( "USER" );
        Objects.requireNonNull(tabLayout.getTabAt(1)).setText( "TOPIC" );
        Objects.requireNonNull(tabLayout.getTabAt(2)).setText( "GROUP" );
        Objects.requireNonNull(tabLayout.getTabAt(3)).setText( "LOCATION" );

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Reselecting a tab scrolls that tab's list to the top; the list is looked up by id in
            // the whole activity, and any position outside 0 to 3 does nothing.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                RecyclerView recyclerView;
                if (tab.getPosition() == 0) {
                    recyclerView = ASearch.this.findViewById(R.id.f_search_user_rv);
                }
                else if (tab.getPosition() == 1) {
                    recyclerView = ASearch.this.findViewById(R.id.f_search_topic_rv);
                }
                else if (tab.getPosition() == 2) {
                    recyclerView = ASearch.this.findViewById(R.id.f_search_group_rv);
                }
                else if (tab.getPosition() == 3) {
                    recyclerView = ASearch.this.findViewById(R.id.f_search_location_rv);
                }
                else {
                    return;
                }
                recyclerView.scrollToPosition(0);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }
        });

    }

    /**
     * Only called with a non-null searchType. Example: "group" shows tab 2, the group tab; "user"
     * or any unknown value falls to tab 0.
     */
    private void selectTabForSearchType() {
        switch (searchType) {
            case "topic":
                viewPager.setCurrentItem(1, false);
                break;
            case "group":
                viewPager.setCurrentItem(2, false);
                break;
            case "location":
                viewPager.setCurrentItem(3, false);
                break;
            default:
                viewPager.setCurrentItem(0, false);
                break;
        }
    }


}
