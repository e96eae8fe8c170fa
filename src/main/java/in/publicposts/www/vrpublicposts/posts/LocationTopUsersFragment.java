/*
 * Lists up to twenty users of one location, those with the most followers first, and lets a swipe
 * reload the list. A "location" TopicEvent sets the location id once. loadLocationType reads the
 * location's location_type, which names the user field holding location ids, and then
 * refreshTopUsers clears the list and calls loadTopUsers. The isLoading flag stops a refresh from
 * starting a second query while one runs, and userIds keeps a user from being listed twice.
 */
package in.publicposts.www.vrpublicposts.posts;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import app.models.UserItem;
import app.models.TopicEvent;
import app.adapters.TopUserAdapter;

import in.publicposts.www.vrpublicposts.R;

import io.realm.Realm;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocationTopUsersFragment extends Fragment {
    private TopUserAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private String locationId;
    private String locationType;
    private ArrayList<UserItem> topUsers;
    private ArrayList<String> userIds;
    private Realm realm;
    /**
     * True from the start of a query until its success or failure listener runs.
     */
    private Boolean isLoading = false;
    private FirebaseFirestore firestore;
    private TopicEvent locationEvent;

    /**
     * The location_type found here is used as the field name in loadTopUsers, so the list loads
     * only after it is known. If the lookup fails, nothing loads.
     */
    private void loadLocationType() {
        if (locationId != null)
            FirebaseFirestore.getInstance().collection("location")
                    .whereEqualTo("location_id", locationId)
                    .limit(1)
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        if (!queryDocumentSnapshots.isEmpty()) {
                            for (DocumentSnapshot docSnapshot : queryDocumentSnapshots) {
                                String locationtype = docSnapshot.getString("location_type");
                                if (locationtype != null) {
                                    locationType = locationtype;
                                    refreshTopUsers();
                                }
                            }
                        }
                    });
    }

    /**
     * Returns at once until both the location id and its type are known. Users come sorted by
     * followers, highest first, at most 20 of them.
     */
    private void loadTopUsers() {
        if (locationId == null || locationType == null)
            return;
        isLoading = true;
        firestore.collection("users")
                .whereEqualTo(locationType, locationId)
                .orderBy("followers", Query.Direction.DESCENDING)
                .limit(20)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    if (!queryDocumentSnapshots.isEmpty()) {
                        for (DocumentSnapshot snapshot : queryDocumentSnapshots.getDocuments()) {
                            String uid = snapshot.getString("userid");
                            UserItem userItem = new UserItem(snapshot.getString("username")
                                    , snapshot.getLong("points")
                                    , snapshot.getString("pp")
                                    , uid
                                    , null);
                            // A user already listed is skipped, so the row keeps the data it was
                            // first shown with.
                            if (!userIds.contains(uid)) {
                                userIds.add(uid);
                                topUsers.add(userItem);
                            }
                            // The adapter is told of changes after each document, not once per
                            // page.
                            adapter.notifyDataSetChanged();
                        }
                        isLoading = false;
                    } else {
                        isLoading = false;
                        // An empty result also clears isLoading, so a swipe can retry.
                        showSnackbar("There are no Top Users in this location.");
                    }
                }).addOnFailureListener(e -> {
            isLoading = false;
            showSnackbar("Please try again later...");
        });
    }

    /**
     * The lists are created only when null, so they outlive a recreated view and the existing
     * adapter keeps showing them. A Realm instance is opened each time a view is made and closed
     * in onDestroyView.
     */
    private void setupViews(View view) {
        firestore = FirebaseFirestore.getInstance();
        RecyclerView recyclerView = view.findViewById(R.id.f_location_top_users_rv);
        FirebaseAuth.getInstance().getUid();
        swipeRefresh = view.findViewById(R.id.f_location_top_users_srl);
        if (topUsers == null) topUsers = new ArrayList<>();
        if (userIds == null) userIds = new ArrayList<>();
        realm = Realm.getDefaultInstance();
        if (getActivity() != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            if (adapter == null) {
                adapter = new TopUserAdapter(topUsers, getActivity(), getActivity().getApplicationContext());
            }
            // A view made again shows the same list through the same adapter.
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
        swipeRefresh.setOnRefreshListener(this::refreshTopUsers);
    }

    /**
     * Empties both lists and hides the refresh spinner at once, before any data returns. If a
     * query is already running, no new one starts, and the running one fills the emptied list.
     */
    private void refreshTopUsers() {
        topUsers.clear();
        userIds.clear();
        adapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(false);
        if (topUsers.isEmpty())
            if (!isLoading) loadTopUsers();
    }

    private void showSnackbar(@NonNull final String msg) {
        if (getActivity() != null) {
            // LENGTH_INDEFINITE keeps the message on screen until it is dismissed or replaced.
            final Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_INDEFINITE);
            View snackbarLayout = snackbar.getView();
            int snackbarColor = Color.WHITE;
            ((TextView) snackbarLayout.findViewById(R.id.snackbar_text)).setTextColor(snackbarColor);
            snackbar.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.f_location_top_users, viewGroup, false);
        setupViews(view);
        return view;
    }

    /**
     * Registers for TopicEvents while started and replays the stored locationEvent. A null event
     * is ignored.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        onMessageEvent(locationEvent);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only the first valid location is taken: once locationId is set, later events are ignored. A
     * wrong type or a null id shows an indefinite "Invalid Location" snackbar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(final TopicEvent event) {
        if (event != null) {
            String type = event.getType();
            String locid = event.getId();

            if (!"location".equals(type) || locid == null) {
                showSnackbar("Invalid Location");
            } else {
                if (locationId == null) {
                    locationId = locid;
                    loadLocationType();
                }
            }
        }
    }

    /**
     * Closes the Realm that setupViews opened for this view, so each view opens and closes one
     * instance.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        realm.close();
    }
}
