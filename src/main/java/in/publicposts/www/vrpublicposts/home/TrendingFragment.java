/*
 * Shows trending topics for the signed-in user's stored location, read from the Firestore topics
 * collection, in a list that also opens the search screen. onCreateView binds the views and
 * listeners. The first onResume, or a pull to refresh when a WIFI or MOBILE network is connected,
 * calls refresh, which clears the topics and looks up the location in Realm. loadLocationTopics
 * then starts eight independent queries at once: assembly, city, state and country by day or hour
 * counts, plus the country's latest topics. Each result is merged into the shared topics list,
 * skipping names already present, so entries appear in the order replies arrive. Every reply, even
 * an empty or failed one, hides the refresh spinner.
 */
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
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import app.models.FeedItem;
import app.models.LocationItem;
import app.models.Topic;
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

public class TrendingFragment extends Fragment {

    /**
     * Set by loadUserTopics and read by loadLocationTopics.
     */
    private LocationItem location;
    /**
     * Set after the first resume's refresh whatever its result, so later resumes never reload.
     * After that, only pull to refresh loads again.
     */
    private Boolean initialLoadDone = false;

    private LinearLayoutManager layoutManager;

    private TopicSearchAdapter adapter;

    private io.realm.Realm realm;
    private TextView searchBar;

    /**
     * topicNames and topics are filled together. topicNames is the lookup that keeps a name from
     * being listed twice across all the queries.
     */
    private ArrayList<String> topicNames;
    private ArrayList<FeedItem> topics;

    private SwipeRefreshLayout refreshLayout;

    private String userId;

    /**
     * The network check runs only for pull to refresh; the first load from onResume skips it.
     * Without a network the spinner is hidden right away.
     */
    private void setupListeners() {
        searchBar.setOnClickListener(view -> openSearch());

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
     * Adds the ten topics of the country with the highest day values. There is no count ordering
     * here, unlike loadTopics.
     */
    private void loadCountryTopics(String country) {
        if (country != null) {
            FirebaseFirestore.getInstance()
                    .collection("topics")
                    .whereEqualTo("country", country)
                    .orderBy("day", Query.Direction.DESCENDING)
                    .limit(10L)
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        if (!queryDocumentSnapshots.isEmpty()) {
                            for (QueryDocumentSnapshot doc:queryDocumentSnapshots) {
                                String topicId = doc.getString("id");
                                String topicName = doc.getString("name");

                                if (topicId != null) {
                                    // Duplicates are found by name, not id. Two topics with
                                    // different ids but the same name keep only the one that
                                    // arrives first.
                                    if (!topicNames.contains(topicName)) {
                                        topicNames.add(topicName);

                                        // create new Topic
                                        Topic topic = new Topic(topicId, topicName);

                                        // create FeedItem
                                        FeedItem feedItem = new FeedItem(1, topic);

                                        topics.add(feedItem);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            refreshLayout.setRefreshing(false);
                        } else {
                            refreshLayout.setRefreshing(false);
                        }
                    })
                    .addOnFailureListener(e -> {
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
        // Adding zero days leaves the calendar at the current moment, and the default time zone
        // decides the date.
        c.add(Calendar.DAY_OF_YEAR, 0);
        String dateString = df1.format(new Date(c.getTimeInMillis()));

        return Long.valueOf(dateString);
    }

    /**
     * Returns the hour shifted by the given difference as a number in yyyyMMddHH form.
     */
    private Long hourKey(int difference) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df1 = new SimpleDateFormat(
                "yyyyMMddHH", Locale.getDefault()
        );
        // Calendar rolls the date over, so just after midnight a difference of -1 gives the last
        // hour of the previous day.
        c.add(Calendar.HOUR_OF_DAY, difference);
        String dateString = df1.format(new Date(c.getTimeInMillis()));

        return Long.valueOf(dateString);
    }

    /**
     * Topics load only when the LocationItem built from the Realm record has a user id. Otherwise
     * it hides the spinner and reports that no topic was found.
     */
    private void loadUserTopics() {
        // initialize userlocation
        LocationItem userLocation = new LocationItem();

        if (userId != null) {
            // init realm query
            RealmQuery<PublicPostRealm> query =
                    realm.where(PublicPostRealm.class);

            // prepare realm query
            query.equalTo("userid", userId);

            // execute query
            PublicPostRealm locationResult =
                    query.findFirst();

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

        // When no record was found, the default-constructed LocationItem is the one tested here.
        if (userLocation.getUserId() == null) {
            refreshLayout.setRefreshing(false);

            showSnackbar("No Topic Found");
        } else {
            this.location = userLocation;

            loadLocationTopics();
        }
    }

    /**
     * Adds up to limit topics whose name field equals value and whose trendVal field equals
     * period. They are ranked by dayCount when trendVal is day and by hourCount otherwise.
     * Example: loadTopics(city, "city", "hour", hourKey(-1), 5) asks for the five city topics with
     * the highest hourCount in the previous hour. Any null argument skips the query, and then this
     * call never hides the spinner.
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

                        FirebaseFirestore.getInstance()
                                .collection("topics")
                                .whereEqualTo(name, value)
                                .whereEqualTo(trendVal, period)
                                .orderBy(endPeriod, Query.Direction.DESCENDING)
                                .limit(limit)
                                .get()
                                .addOnSuccessListener(queryDocumentSnapshots -> {
                                    if (!queryDocumentSnapshots.isEmpty()) {
                                        for (QueryDocumentSnapshot doc:queryDocumentSnapshots) {
                                            String topicId = doc.getString("id");
                                            String topicName = doc.getString("name");

                                            // Documents without an id are skipped. The name check
                                            // keeps the first topic of each name, whichever query
                                            // delivers it.
                                            if (topicId != null) {
                                                if (!topicNames.contains(topicName)) {
                                                    topicNames.add(topicName);

                                                    // create new Topic
                                                    Topic topic = new Topic(topicId, topicName);

                                                    // create FeedItem
                                                    FeedItem feedItem = new FeedItem(1, topic);

                                                    topics.add(feedItem);
                                                    adapter.notifyDataSetChanged();
                                                }
                                            }
                                        }
                                        refreshLayout.setRefreshing(false);
                                    } else {
                                        refreshLayout.setRefreshing(false);
                                    }
                                })
                                .addOnFailureListener(e -> {
                                    refreshLayout.setRefreshing(false);
                                });
                    }
                }
            }
        }
    }

    /**
     * The eight queries run in parallel and share one list, so together they add at most 50
     * entries (5+5+10+5+5+5+5+10) before duplicates are dropped. A null location part skips the
     * queries that filter on it.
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
        // offline. Returns false when getActivity() is null.
        boolean hasWifi = false;
        boolean hasMobile = false;

        // create ConnectivityManager var
        ConnectivityManager connectivityManager = null;

        // populate ConnectivityManager var
        if (getActivity() != null)
            connectivityManager = (ConnectivityManager)
                    getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        else {
            // return false --> not connected to internet
            return false;
        }

        // A null manager leaves both flags false, which counts as offline.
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
     * Reads the uid and opens Realm on every view creation. The adapter is only made when an
     * activity is attached, and refresh calls notifyDataSetChanged on it, so refresh needs it set.
     */
    private void bindViews(View view) {
        searchBar = view.findViewById(R.id.f_trending_search_bar);
        RecyclerView rvTopTopics = view.findViewById(R.id.f_trending_rv);
        refreshLayout = view.findViewById(R.id.f_trending_srl);

        // initialize topic names list
        // (both lists are kept, with the adapter, when the view is made again on this instance)
        if (topicNames == null) topicNames = new ArrayList<>();

        // initialize topics list
        if (topics == null) topics = new ArrayList<>();

        // get user id
        userId = FirebaseAuth.getInstance().getUid();

        // realm setup
        realm = io.realm.Realm.getDefaultInstance();

        // set adapter
        // (made once; each new list view gets it and a layout manager of its own)
        if (getActivity() != null)
            {
                layoutManager = new LinearLayoutManager(
                        getActivity(),
                        RecyclerView.VERTICAL,
                        false
                );
                if (adapter == null) adapter = new TopicSearchAdapter(
                        topics,
                        getActivity()
                );
                rvTopTopics.setLayoutManager(layoutManager);
                rvTopTopics.setAdapter(adapter);
            }
    }

    /**
     * Clearing first makes a refresh replace the list rather than add to it. Queries still in
     * flight from an earlier refresh can still add into the cleared lists.
     */
    private void refresh() {
        topicNames.clear();
        topics.clear();
        adapter.notifyDataSetChanged();

        if (topicNames.isEmpty() && topics.isEmpty()) {
            loadUserTopics();
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    // method to open search view
    private void openSearch() {
        if (getActivity() == null) {
            return;
        }

        Intent searchIntent = new Intent(getActivity(), ASearch.class);
        startActivity(searchIntent);
    }

    /**
     * A short-lived message over the activity's content view, with white text. Nothing shows when
     * no activity is attached.
     */
    private void showSnackbar(String text) {
        if (getActivity() != null) {
            final Snackbar snackbar =
                    Snackbar.make(
                            getActivity().findViewById(android.R.id.content),
                            text,
                            Snackbar.LENGTH_SHORT
                    );

            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text))
                    .setTextColor(Color.WHITE);
            snackbar.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // refresh runs at most once from onResume, because initialLoadDone is set even when the
        // load finds nothing.
        if (!initialLoadDone && topics.isEmpty()) {
            refresh();

            initialLoadDone = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.f_trending, container, false);

        // bind views
        bindViews(v);

        // setup listeners
        setupListeners();

        return v;
    }

    // close Realm
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Any exception from close is swallowed, so onDestroy always completes.
            realm.close();
        } catch (Exception ignored) {}
    }
}
