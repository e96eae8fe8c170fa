/*
 * Builds a ranked list of users near the signed-in user from the Firestore users collection and
 * shows it in a RecyclerView, along with the user's own points for today. setupViews reads the
 * user's city, state and country from the local Realm store before any loading happens. onResume
 * or a pull to refresh then calls refresh, which clears the shared users and userIds lists and
 * starts a chain of queries: city by today's points, city by followers, state by today's points,
 * state by followers, country by today's points, country by followers. Each step passes on a
 * remaining count worked out from how many documents came back, and the chain ends when a step
 * fills its limit, a location field is null, or a query fails. The loading flag marks a running
 * chain so that refresh will not start a second one, and userIds keeps any user from being listed
 * twice.
 */
package in.publicposts.www.vrpublicposts.home;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import app.models.LocationItem;
import app.models.UserItem;
import app.adapters.TopUserAdapter;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.realm.PublicPostRealm;
import in.publicposts.www.vrpublicposts.search.ASearch;

import io.realm.RealmQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TopUsersFragment extends Fragment {

    private FirebaseFirestore db;
    /**
     * Location fields are filled by loadUserLocation. When one is null, the chain steps that
     * filter on it skip their query.
     */
    private String city;
    private String state;
    private String country;
    /**
     * Uid of the signed-in user, or null when nobody is signed in. Null skips the points and
     * follow-hint reads.
     */
    private String userId;

    /**
     * Set by refresh only once a chain has actually started. Until then, each onResume with an
     * empty list calls refresh again.
     */
    private Boolean initialLoadDone = false;
    /**
     * True between onResume and onPause. updateFollowHint checks it before it touches the view.
     */
    private Boolean resumed = false;
    /**
     * True while a query of the chain is in flight. Each step clears it on success or failure and
     * the next step sets it again. loadAdminTopUsers never touches it.
     */
    private Boolean loading = false;
    private TopUserAdapter adapter;
    /**
     * users and userIds receive the same entries in the same order. userIds is the lookup used to
     * skip duplicates, and users is the list the adapter shows. Both survive the view being made
     * again.
     */
    private ArrayList<UserItem> users;
    private ArrayList<String> userIds;

    /**
     * Opened in setupViews and closed in onDestroy.
     */
    private io.realm.Realm realm;
    private TextView myPointsView;
    private TextView followHintView;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.f_top_users, container, false);
        setupViews(v);
        return v;
    }

    /**
     * First chain step: today's top 30 users in the city, ranked by points. The fixed 30 here is
     * the total that the later steps count down from.
     */
    private void loadCityUsers() {
        if (city != null) {
            loading = true;

            // The day filter must equal todayKey, so users whose stored day is older drop out of
            // the points ranking.
            db
                    .collection("users")
                    .whereEqualTo("city",city)
                    .whereEqualTo("day", todayKey())
                    .orderBy("points", Query.Direction.DESCENDING)
                    .limit(30L)
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        // An empty result leaves all 30 slots for the followers step.
                        int remaining = 30;

                        if (queryDocumentSnapshots.isEmpty()) {
                            loading = false;
                        } else {
                            int count = queryDocumentSnapshots.size();
                            List<DocumentSnapshot> docs =
                                    queryDocumentSnapshots.getDocuments();

                            for (DocumentSnapshot doc:docs) {
                                String userId = doc.getString("userid");
                                UserItem userItem = new UserItem(
                                        doc.getString("username"),
                                        doc.getLong("points"),
                                        doc.getString("pp"),
                                        userId,
                                        null
                                );

                                // A user already listed, for example by the admin list running at
                                // the same time, is skipped. The adapter is still notified once
                                // per document.
                                if (!userIds.contains(userId)) {
                                    userIds.add(userId);

                                    users.add(userItem);
                                }

                                adapter.notifyDataSetChanged();
                            }

                            loading = false;

                            // Example: 12 documents leave 18 slots, so loadCityFollowers(18) runs.
                            // A full 30 ends the chain here.
                            if (count < 30)
                                remaining = 30 - count;
                            else return;
                        }

                        loadCityFollowers(remaining);
                    })
                    .addOnFailureListener(e -> {
                        loading = false;

                        showSnackbar(e.getLocalizedMessage());
                    });
        }
    }

    /**
     * Fifth chain step, called by loadStateFollowers with its unfilled count: today's top users in
     * the country, ranked by points.
     */
    private void loadCountryUsers(int limit) {
        if (limit < 1) {
            return;
        }

        if (country != null) {
            loading = true;

            db
                    .collection("users")
                    .whereEqualTo("country",country)
                    .whereEqualTo("day", todayKey())
                    .orderBy("points", Query.Direction.DESCENDING)
                    .limit(limit)
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        int remaining = limit;

                        // An empty result passes the whole limit on to loadCountryFollowers.
                        if (queryDocumentSnapshots.isEmpty()) {
                            loading = false;
                        } else {
                            int count = queryDocumentSnapshots.size();

                            List<DocumentSnapshot> docs =
                                    queryDocumentSnapshots.getDocuments();

                            for (DocumentSnapshot doc:docs) {
                                String userId = doc.getString("userid");
                                UserItem userItem = new UserItem(
                                        doc.getString("username"),
                                        doc.getLong("points"),
                                        doc.getString("pp"),
                                        userId,
                                        null
                                );

                                if (!userIds.contains(userId)) {
                                    userIds.add(userId);

                                    users.add(userItem);
                                }

                                adapter.notifyDataSetChanged();
                            }

                            loading = false;

                            // This step tests the limit itself rather than the count. With limit 8
                            // and 3 documents, 5 slots go on. With 8 of 8 it passes 0, and
                            // loadCountryFollowers returns at once. With a limit of 30 or more and
                            // any documents, the chain ends here.
                            if (remaining < 30)
                                remaining -= count;
                            else return;
                        }

                        loadCountryFollowers(remaining);
                    })
                    .addOnFailureListener(e -> {
                        loading = false;

                        showSnackbar(e.getLocalizedMessage());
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
        // Adding zero days leaves the calendar at the current moment. The date follows the
        // device's default time zone.
        c.add(Calendar.DAY_OF_YEAR, 0);
        String dateString = df1.format(new Date(c.getTimeInMillis()));

        // Parsed to a Long so that the equality tests on the numeric day field can match it.
        return Long.valueOf(dateString);
    }

    /**
     * Adds up to three entries from the admin defaultTopUsers list, in username order and with
     * null points. It runs alongside the chain without touching loading, so its entries and the
     * chain's are mixed in the order replies arrive. Whichever source adds a user first keeps that
     * entry.
     */
    private void loadAdminTopUsers() {
        db
                .collection("admin")
                .document("defaultTopUsers")
                .collection("users")
                .orderBy("username", Query.Direction.ASCENDING)
                .limit(3L)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    if (!queryDocumentSnapshots.isEmpty()) {
                        List<DocumentSnapshot> docs =
                                queryDocumentSnapshots.getDocuments();

                        for (DocumentSnapshot doc:docs) {
                            String userId = doc.getString("userid");
                            UserItem userItem = new UserItem(
                                    doc.getString("username"),
                                    null,
                                    doc.getString("pp"),
                                    userId,
                                    null
                            );

                            if (!userIds.contains(userId)) {
                                userIds.add(userId);

                                users.add(userItem);
                            }

                            adapter.notifyDataSetChanged();
                        }
                    }
                })
                .addOnFailureListener(e -> showSnackbar(e.getLocalizedMessage()));
    }

    /**
     * Shows the follow hint when the user's own document has a following count below 10: 4 shows
     * it, 10 does not. It only ever makes the hint visible. A missing field or a failed read,
     * which has no listener here, changes nothing.
     */
    private void updateFollowHint() {
        if (userId == null) {
            return;
        }

        FirebaseFirestore.getInstance().collection("users")
                .document(userId)
                .get()
                .addOnSuccessListener(queryDocumentSnapshot -> {
                    if (queryDocumentSnapshot.exists()) {
                        Long following = queryDocumentSnapshot.getLong("following");

                        // The reply can arrive after onPause cleared resumed. In that case the view
                        // is not touched.
                        if (!resumed)
                            return;

                        if (following != null) {
                            if (following < 10L)
                                followHintView.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Shortens a count. Under 1000 it stays as is (999 gives 999). Below 100000 it is shown in
     * thousands with K (1500 gives 1.5 K). Below 10000000 it is shown in units of 100000 with L
     * (250000 gives 2.5 L), and above that in units of 10000000 with C (35000000 gives 3.5 C). The
     * single decimal is rounded, so 99999 gives 100.0 K, and the decimal mark follows the default
     * locale. count must not be null, which loadMyPoints checks.
     */
    private String formatCount(Long count) {
        String countText;
        String endWord;
        float f;

        if (count < 1000) {
            countText = count + "";

            return countText;
        }

        if (count < 100000) {
            f = count / 1000f;
            endWord = " K";
        } else {
            f = count;

            if (count < 10000000) {
                f = f / 100000f;
                endWord = " L";
            } else {
                f = f / 10000000f;
                endWord = " C";
            }
        }

        countText = String.format(
                Locale.getDefault(),
                "%.1f",
                f
        ) + endWord;

        return countText;
    }

    /**
     * Reads the first Realm record whose userid matches and copies its fields into a LocationItem,
     * then stores state, country and city. If a user is signed in but has no record, it shows a
     * snackbar and leaves the fields as they were. When userId is null, the default LocationItem
     * goes through the same null check. This must run before refresh, since every chain step reads
     * these fields.
     */
    private void loadUserLocation() {
        LocationItem locationItem = new LocationItem();

        if (userId != null) {
            RealmQuery<PublicPostRealm> query =
                    realm.where(PublicPostRealm.class);

            query.equalTo("userid", userId);

            PublicPostRealm realmLocation = query.findFirst();

            if (realmLocation != null) {
                locationItem = new LocationItem(
                        realmLocation.getLink(),
                        realmLocation.getStatus(),
                        realmLocation.getImage(),
                        realmLocation.getPostId(),
                        realmLocation.getCreatedBy(),
                        realmLocation.getDescription(),
                        realmLocation.getUpdatedBy(),
                        realmLocation.getCategory()
                );
            } else {
                showSnackbar("Location not valid");
                return;
            }
        }

        // All three fields are replaced together. A location that has only a city therefore clears
        // any earlier state and country, and those steps will skip.
        if (locationItem.getState() == null &&
                locationItem.getCountry() == null &&
                locationItem.getCity() == null) {
            showSnackbar("Location not valid");
        } else {
            this.state = locationItem.getState();
            this.country = locationItem.getCountry();
            this.city = locationItem.getCity();
        }
    }

    /**
     * Shows the user's points only when the document's day equals today. A stale or missing day,
     * or missing points, leaves the text unchanged. It runs at the start of each chain and again
     * when the view is made again.
     */
    private void loadMyPoints() {
        if (userId == null) {
            return;
        }

        FirebaseFirestore.getInstance()
                .collection("users")
                .document(userId)
                .get()
                .addOnSuccessListener(queryDocumentSnapshot -> {
                    if (queryDocumentSnapshot == null) {
                        return;
                    }

                    Long points =
                            queryDocumentSnapshot.getLong("points");
                    Long day =
                            queryDocumentSnapshot.getLong("day");

                    if (day != null) {
                        if (day.equals(todayKey())) {
                            if (points != null) {
                                String pointString = formatCount(points);

                                myPointsView.setText(pointString);
                            }
                        }
                    }

                })
                .addOnFailureListener(e -> showSnackbar(e.getLocalizedMessage()));
    }

    /**
     * Second step: the city's users ranked by followers, with no day filter, filling the slots
     * loadCityUsers left.
     */
    private void loadCityFollowers(int limit) {
        if (limit < 1) {
            return;
        }

        if (city != null) {
            loading = true;

            db
                    .collection("users")
                    .whereEqualTo("city",city)
                    .orderBy("followers", Query.Direction.DESCENDING)
                    .limit(limit)
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        int remaining = limit;

                        if (queryDocumentSnapshots.isEmpty()) {
                            loading = false;
                        } else {
                            int count = queryDocumentSnapshots.size();

                            List<DocumentSnapshot> docs =
                                    queryDocumentSnapshots.getDocuments();

                            for (DocumentSnapshot doc:docs) {
                                String userId = doc.getString("userid");
                                UserItem userItem = new UserItem(
                                        doc.getString("username"),
                                        doc.getLong("points"),
                                        doc.getString("pp"),
                                        userId,
                                        null
                                );

                                if (!userIds.contains(userId)) {
                                    userIds.add(userId);

                                    users.add(userItem);
                                }

                                adapter.notifyDataSetChanged();
                            }

                            loading = false;

                            // Example: limit 18 and 5 documents leave 13 slots for loadStateUsers,
                            // while 18 documents end the chain. An empty result passes all 18 on.
                            if (count < remaining)
                                remaining = remaining - count;
                            else return;
                        }

                        loadStateUsers(remaining);
                    })
                    .addOnFailureListener(e -> {
                        loading = false;

                        showSnackbar(e.getLocalizedMessage());
                    });
        }
    }

    /**
     * Last step: the country's users ranked by followers. It ends the chain whatever the count and
     * clears loading on success or failure.
     */
    private void loadCountryFollowers(int limit) {
        if (limit < 1) {
            return;
        }

        if (country != null) {
            loading = true;

            db
                    .collection("users")
                    .whereEqualTo("country",country)
                    .orderBy("followers", Query.Direction.DESCENDING)
                    .limit(limit)
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        if (!queryDocumentSnapshots.isEmpty()) {
                            List<DocumentSnapshot> docs =
                                    queryDocumentSnapshots.getDocuments();

                            for (DocumentSnapshot doc:docs) {
                                String userId = doc.getString("userid");
                                UserItem userItem = new UserItem(
                                        doc.getString("username"),
                                        doc.getLong("points"),
                                        doc.getString("pp"),
                                        userId,
                                        null
                                );

                                if (!userIds.contains(userId)) {
                                    userIds.add(userId);

                                    users.add(userItem);
                                }

                                adapter.notifyDataSetChanged();
                            }
                        }

                        loading = false;
                    })
                    .addOnFailureListener(e -> {
                        loading = false;

                        showSnackbar(e.getLocalizedMessage());
                    });
        }
    }

    /**
     * Fourth step: the state's users ranked by followers, passing any unfilled slots to
     * loadCountryUsers.
     */
    private void loadStateFollowers(int limit) {
        if (limit < 1) {
            return;
        }

        // With no state the chain ends here, and loading stays false from the previous step.
        if (state != null) {
            loading = true;

            db
                    .collection("users")
                    .whereEqualTo("state",state)
                    .orderBy("followers", Query.Direction.DESCENDING)
                    .limit(limit)
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        int remaining = limit;

                        if (queryDocumentSnapshots.isEmpty()) {
                            loading = false;
                        } else {
                            int count = queryDocumentSnapshots.size();

                            List<DocumentSnapshot> docs =
                                    queryDocumentSnapshots.getDocuments();

                            for (DocumentSnapshot doc:docs) {
                                String userId = doc.getString("userid");
                                UserItem userItem = new UserItem(
                                        doc.getString("username"),
                                        doc.getLong("points"),
                                        doc.getString("pp"),
                                        userId,
                                        null
                                );

                                if (!userIds.contains(userId)) {
                                    userIds.add(userId);

                                    users.add(userItem);
                                }

                                adapter.notifyDataSetChanged();
                            }

                            loading = false;

                            if (count < remaining)
                                remaining = remaining - count;
                            else return;
                        }

                        loadCountryUsers(remaining);
                    })
                    .addOnFailureListener(e -> {
                        loading = false;

                        showSnackbar(e.getLocalizedMessage());
                    });
        }
    }

    /**
     * Third step: today's top users in the state, ranked by points. It has no limit check of its
     * own, because loadCityFollowers only calls it with at least one slot left.
     */
    private void loadStateUsers(int limit) {
        if (state != null) {
            loading = true;

            db
                    .collection("users")
                    .whereEqualTo("state",state)
                    .whereEqualTo("day", todayKey())
                    .orderBy("points", Query.Direction.DESCENDING)
                    .limit(limit)
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        int remaining = limit;

                        if (queryDocumentSnapshots.isEmpty()) {
                            loading = false;
                        } else {
                            int count = queryDocumentSnapshots.size();

                            List<DocumentSnapshot> docs =
                                    queryDocumentSnapshots.getDocuments();

                            for (DocumentSnapshot doc:docs) {
                                String userId = doc.getString("userid");
                                UserItem userItem = new UserItem(
                                        doc.getString("username"),
                                        doc.getLong("points"),
                                        doc.getString("pp"),
                                        userId,
                                        null
                                );

                                if (!userIds.contains(userId)) {
                                    userIds.add(userId);

                                    users.add(userItem);
                                }

                                adapter.notifyDataSetChanged();
                            }
                            loading = false;

                            if (count < remaining)
                                remaining = remaining - count;
                            else return;
                        }

                        loadStateFollowers(remaining);
                    })
                    .addOnFailureListener(e -> {
                        loading = false;

                        showSnackbar(e.getLocalizedMessage());
                    });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;

        // Keeps retrying on each resume while the list is empty and no chain has started yet.
        if (!initialLoadDone && users.isEmpty())
                refresh();
    }

    /**
     * Runs on every onCreateView. It reads the uid, opens Realm and loads the location before
     * setting up the adapter and listeners, so the refresh triggered by onResume finds city, state
     * and country already filled.
     */
    private void setupViews(View view) {
        db = FirebaseFirestore.getInstance();

        RecyclerView rvUsers = view.findViewById(R.id.f_top_users_rv);
        myPointsView = view.findViewById(R.id.f_top_users_my_points);
        ImageView searchView = view.findViewById(R.id.f_top_users_search);
        followHintView = view.findViewById(R.id.f_top_users_follow_people);

        userId = FirebaseAuth.getInstance().getUid();
        refreshLayout = view.findViewById(R.id.f_top_users_srl);

        // Initialize lists
        if (users == null) users = new ArrayList<>();
        if (userIds == null) userIds = new ArrayList<>();

        // set realm
        realm = io.realm.Realm.getDefaultInstance();

        // set up Location
        loadUserLocation();

        // The adapter is created only when an activity is attached. refresh relies on it being set.
        if (getActivity() != null){
            // set up recyclerview adapter
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

            if (adapter == null) {
                adapter = new TopUserAdapter(
                        users,
                        getActivity(),
                        getActivity().getApplicationContext()
                );

                rvUsers.setLayoutManager(linearLayoutManager);
                rvUsers.setAdapter(adapter);
            } else {
                // A view made again on this fragment shows the same adapter and list, and its
                // points and follow hint again.
                rvUsers.setLayoutManager(linearLayoutManager);
                rvUsers.setAdapter(adapter);
                loadMyPoints();
                updateFollowHint();
            }

        }

        // Pull to refresh calls refresh directly, with no network check.
        refreshLayout.setOnRefreshListener(() -> refresh());

        // open search view
        searchView.setOnClickListener(view1 -> openSearch());
    }

    /**
     * Clears the list and hides the spinner at once; the spinner does not wait for the queries. If
     * a chain is still loading, that chain refills the cleared lists and no new one starts.
     * Otherwise the points read, the follow hint, the admin list and the city chain all start
     * together.
     */
    private void refresh() {
        users.clear();
        userIds.clear();
        adapter.notifyDataSetChanged();

        refreshLayout.setRefreshing(false);

        if (users.isEmpty() && !loading) {
            // Set only when a load actually starts, so onResume will try again if a chain was still
            // running.
            initialLoadDone = true;

            // load my points
            loadMyPoints();

            // update follow hint
            updateFollowHint();

            // load predefined top user list
            loadAdminTopUsers();

            loadCityUsers();
        }
    }

    // method to open search view
    private void openSearch() {
        // Without an attached activity there is no context for the intent, so nothing opens.
        if (getActivity() == null) {
            return;
        }

        Intent searchIntent = new Intent(getActivity(), ASearch.class);
        startActivity(searchIntent);
    }

    /**
     * Does nothing when getActivity() is null. The message stays up until dismissed or replaced.
     */
    private void showSnackbar(String text) {
        if (getActivity() != null) {
            // Anchored on the activity's content view, with the message text drawn in white.
            final Snackbar snackbar =
                    Snackbar.make(
                            getActivity().findViewById(android.R.id.content),
                            text,
                            Snackbar.LENGTH_INDEFINITE
                    );

            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text))
                    .setTextColor(Color.WHITE);
            snackbar.show();
        }
    }

    // close Realm
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the Realm instance opened in setupViews.
        realm.close();
    }
}
