package in.publicposts.www.vrpublicposts.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.a0;
import com.google.firebase.firestore.h_2;
import com.google.firebase.firestore.o;

import shared.app.main.base.model.FeedItem;
import shared.app.main.base.model.LocationItem;
import shared.app.main.base.model.Topic;
import app.adapters.TopicSearchAdapter;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.realm.PublicPostRealm;
import in.publicposts.www.vrpublicposts.search.ASearch;

import io.realm.RealmQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Lists trending topics for the user's area. Several independent queries merge their results into
 * one list, keyed by topic name.
 */
public class TrendingFragment extends Fragment {

    private LocationItem location;
    private Boolean initialLoadDone = false;

    private LinearLayoutManager layoutManager;

    private TopicSearchAdapter adapter;

    private io.realm.o realm;
    private TextView searchBar;

    /**
     * Topic names already added. A name found by several queries is listed once, under the first
     * id that arrived.
     */
    private ArrayList<String> topicNames;
    private ArrayList<FeedItem> topics;

    private SwipeRefreshLayout refreshLayout;

    private String userId;

    private void setupListeners() {
        searchBar.setOnClickListener(view -> openSearch());

        // Refreshes only when a Wi-Fi or mobile network is connected. Otherwise the spinner is
        // stopped at once.
        refreshLayout.setOnRefreshListener(() -> {
            if (isNetworkAvailable()) {
                refresh();
            } else {
                showSnackbar("Internet unavailable!");

                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Takes the ten topics with the highest day value in the country, with no filter on today's
     * date.
     */
    private void loadCountryTopics(String country) {
        if (country != null) {
            o.f()
                    .a("topics")
                    .x("country", country)
                    .o("day", a0.a_2.DESCENDING)
                    .k(10L)
                    .d()
                    .i(queryDocumentSnapshots -> {
                        if (!queryDocumentSnapshots.isEmpty()) {
                            for (h_2 doc:queryDocumentSnapshots) {
                                String topicId = doc.m("id");
                                String topicName = doc.m("name");

                                if (topicId != null) {
                                    // Duplicate check is by name, so two ids with the same name
                                    // appear once.
                                    if (!topicNames.contains(topicName)) {
                                        topicNames.add(topicName);

                                        // create new Topic
                                        Topic topic = new Topic(topicId, topicName);

                                        // create FeedItem
                                        FeedItem feedItem = new FeedItem(1, topic);

                                        topics.add(feedItem);
                                        adapter.h();
                                    }
                                }
                            }
                        } else {
                            refreshLayout.setRefreshing(false);
                        }
                    })
                    .f(e -> {
                        refreshLayout.setRefreshing(false);
                    });
        }
    }

    /**
     * Returns today's date as a number in yyyyMMdd form.
     */
    private Long todayKey() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df1 = new SimpleDateFormat(
                "yyyyMMdd", Locale.getDefault()
        );
        c.add(Calendar.DAY_OF_YEAR, 0);
        String dateString = df1.format(new Date(c.getTimeInMillis()));

        return Long.valueOf(dateString);
    }

    /**
     * Returns the hour shifted by the given difference as a number in yyyyMMddHH form.
     */
    private Long hourKey(int difference) {
        // Uses the 24-hour clock, so 2 pm on the fifth of March ends in 030514. Shifting back one
        // hour from just after midnight rolls the day back too, so a key ending in 030500 becomes
        // 030423.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df1 = new SimpleDateFormat(
                "yyyyMMddHH", Locale.getDefault()
        );
        c.add(Calendar.HOUR_OF_DAY, difference);
        String dateString = df1.format(new Date(c.getTimeInMillis()));

        return Long.valueOf(dateString);
    }

    /**
     * A location counts only when its getUserId is non-null. Otherwise no query runs and the
     * spinner stops.
     */
    private void loadUserTopics() {
        // initialize userlocation
        LocationItem userLocation = new LocationItem();

        if (userId != null) {
            // init realm query
            RealmQuery<PublicPostRealm> query =
                    realm.d0(PublicPostRealm.class);

            // prepare realm query
            query.e("userid", userId);

            // execute query
            PublicPostRealm locationResult =
                    query.k();

            if (locationResult != null) {
                // get location
                userLocation = new LocationItem(
                        locationResult.getLink(),
                        locationResult.getStatus(),
                        locationResult.getImage(),
                        locationResult.getPostId(),
                        locationResult.getCreatedBy(),
                        locationResult.getDescription(),
                        locationResult.getUpdatedBy(),
                        locationResult.getCategory()
                );
            }
        }

        if (userLocation.getUserId() == null) {
            refreshLayout.setRefreshing(false);

            showSnackbar("No Topic Found");
        } else {
            this.location = userLocation;

            loadLocationTopics();
        }
    }

    /**
     * Runs no query unless all four arguments are non-null. The trendVal field must equal period.
     * "day" sorts by dayCount, and any other value sorts by hourCount.
     */
    private void loadTopics(String value, String name, String trendVal, Long period, int limit) {
        if (value != null) {
            if (name != null) {
                if (trendVal != null) {
                    if (period != null) {
                        String endPeriod;

                        if (trendVal.equals("day"))
                            endPeriod = "dayCount";
                        else endPeriod = "hourCount";

                        o.f()
                                .a("topics")
                                .x(name, value)
                                .x(trendVal, period)
                                .o(endPeriod, a0.a_2.DESCENDING)
                                .k(limit)
                                .d()
                                .i(queryDocumentSnapshots -> {
                                    if (!queryDocumentSnapshots.isEmpty()) {
                                        for (h_2 doc:queryDocumentSnapshots) {
                                            String topicId = doc.m("id");
                                            String topicName = doc.m("name");

                                            if (topicId != null) {
                                                if (!topicNames.contains(topicName)) {
                                                    topicNames.add(topicName);

                                                    // create new Topic
                                                    Topic topic = new Topic(topicId, topicName);

                                                    // create FeedItem
                                                    FeedItem feedItem = new FeedItem(1, topic);

                                                    topics.add(feedItem);
                                                    adapter.h();
                                                }
                                            }
                                        }
                                    } else {
                                        refreshLayout.setRefreshing(false);
                                    }
                                })
                                .f(e -> {
                                    refreshLayout.setRefreshing(false);
                                });
                    }
                }
            }
        }
    }

    /**
     * Starts eight queries at once. Their replies arrive in any order, so the list order is not
     * fixed.
     */
    private void loadLocationTopics() {
        if (location != null) {
            // get assembly topics
            loadTopics(location.getAssembly(), "assembly", "day", todayKey(), 5);

            // get city topics
            loadTopics(location.getCity(), "city", "hour", hourKey(0), 5);
            loadTopics(location.getCity(), "city", "day", todayKey(), 10);

            // state
            loadTopics(location.getState(), "state", "hour", hourKey(0), 5);

            // country trending topics
            loadTopics(location.getCountry(), "country", "day", todayKey(), 5);

            // get last two hours topics
            loadTopics(location.getCity(), "city", "hour", hourKey(-1), 5);
            // The current hour and the two before it are queried separately, so hourKey shifts of
            // 0, -1 and -2 cover three hours.
            loadTopics(location.getCity(), "city", "hour", hourKey(-2), 5);

            // get latest country topics
            loadCountryTopics(location.getCountry());
        } else {
            refreshLayout.setRefreshing(false);

            showSnackbar("No Topics Found");
        }
    }

    /*
       step 1: see if internet connection is available
    */
    private boolean isNetworkAvailable() {
        // Only network types named WIFI or MOBILE count. Any other connected type is treated as
        // offline. Returns false when l() is null.
        boolean hasWifi = false;
        boolean hasMobile = false;

        // create ConnectivityManager var
        ConnectivityManager connectivityManager = null;

        // populate ConnectivityManager var
        if (l() != null)
            connectivityManager = (ConnectivityManager)
                    l().getSystemService(Context.CONNECTIVITY_SERVICE);
        else {
            // return false --> not connected to internet
            return false;
        }

        if (connectivityManager != null) {

            // step 2. get all NetworkInfo of this device
            NetworkInfo networkInfoList[] = connectivityManager.getAllNetworkInfo();

            // step 3. iterate (loop) to go through each NetworkInfo in the array
            for (NetworkInfo networkInfo : networkInfoList) {

                // step 4. compare if network is WIFI
                if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {

                    // step 5. check if the WIFI is connected
                    if (networkInfo.isConnected()) {
                        hasWifi = true;
                    }
                }

                // compare if network is mobile
                if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {

                    // step 5.1 check if there is mobile connection
                    if (networkInfo.isConnected()) {
                        hasMobile = true;
                    }
                }
            }
        }

        // finall return TRUE == is I have Internet connection
        // of FALSE == do not have internet connection
        return hasWifi || hasMobile;
    }

    /**
     * The topics list must exist before the adapter is built, because the adapter is handed that
     * list itself.
     */
    private void bindViews(View view) {
        searchBar = view.findViewById(R.id.f_trending_search_bar);
        RecyclerView rvTopTopics = view.findViewById(R.id.f_trending_rv);
        refreshLayout = view.findViewById(R.id.f_trending_srl);

        // initialize topic names list
        topicNames = new ArrayList<>();

        // initialize topics list
        topics = new ArrayList<>();

        // get user id
        userId = FirebaseAuth.getInstance().a();

        // realm setup
        realm = io.realm.o.L();

        // set adapter
        if (l() != null)
            if (adapter == null)
            {
                layoutManager = new LinearLayoutManager(
                        l(),
                        RecyclerView.VERTICAL,
                        false
                );
                adapter = new TopicSearchAdapter(
                        topics,
                        l()
                );
                rvTopTopics.setLayoutManager(layoutManager);
                rvTopTopics.setAdapter(adapter);
            }
    }

    /**
     * Both lists are cleared first, so duplicate checks start fresh and the adapter's list is
     * emptied in place.
     */
    private void refresh() {
        topicNames.clear();
        topics.clear();
        adapter.h();

        if (topicNames.isEmpty() && topics.isEmpty()) {
            loadUserTopics();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    // method to open search view
    private void openSearch() {
        if (l() == null) {
            return;
        }

        Intent searchIntent = new Intent(l(), ASearch.class);
        B1(searchIntent);
    }

    private void showSnackbar(String text) {
        if (l() != null) {
            final Snackbar snackbar =
                    Snackbar.Y(
                            l().findViewById(android.R.id.content),
                            text,
                            Snackbar.LENGTH_SHORT
                    );

            ((TextView) snackbar.C().findViewById(R.id.snackbar_text))
                    .setTextColor(Color.WHITE);
            snackbar.O();
        }
    }

    @Override
    public void G0() {
        super.G0();

        if (!initialLoadDone && topics.isEmpty()) {
            refresh();

            // Marked done only after a load was attempted, so later resumes do not reload.
            initialLoadDone = true;
        }
    }

    /**
     * bindViews must run before setupListeners, because the listeners use searchBar and
     * refreshLayout.
     */
    @Override
    public View p0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.f_trending, container, false);

        // bind views
        bindViews(v);

        // setup listeners
        setupListeners();

        return v;
    }

    // close Realm
    @Override
    public void s0() {
        super.s0();

        // Errors from closing the realm are ignored.
        try {
            realm.close();
        } catch (Exception ignored) {}
    }
}
