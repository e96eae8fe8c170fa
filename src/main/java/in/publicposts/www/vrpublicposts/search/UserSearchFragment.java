/*
 * Lists users from the Firestore "users" collection and rebuilds the list when "search" events
 * arrive over EventBus. When the view is created, and for a search with empty text, it shows the
 * fifteen users with the most followers. With text, it runs a lowercase prefix query on username.
 * Both loads put the key "username" in pendingLoads and, in every callback, take it out and then
 * replay stickyEvent, so an event that arrives mid-load runs afterwards. Rows are Post objects,
 * with repeats skipped by userid through userIds, and all state is rebuilt with each view.
 */
package in.publicposts.www.vrpublicposts.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import app.models.Post;
import app.models.TopicEvent;
import app.adapters.UserSearchAdapter;
import in.publicposts.www.vrpublicposts.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserSearchFragment extends Fragment {

    private LinearLayoutManager layoutManager;
    private UserSearchAdapter userAdapter;
    /**
     * Backing list of the adapter, replaced in initViews each time a view is created.
     */
    private ArrayList<Post> users;
    /**
     * Holds the "userid" values already listed, to skip repeats within a load.
     */
    private ArrayList<String> userIds;
    /**
     * Both loads use the "username" key, so while either is in flight, search events wait in stickyEvent.
     */
    private ArrayList<String> pendingLoads;
    private TextView emptyText;
    private View rootView;
    /**
     * The last event that came in while a load was pending; it is set back to null once handled.
     */
    private TopicEvent stickyEvent;
    private FirebaseFirestore firestore;

    // --- Search by username prefix ---
    private void searchUsers(final String username) {
        pendingLoads.add("username"); // track in search list
        firestore.collection("users")
                .orderBy("username")
                .startAt(username)
                .endAt(username + "\uf8ff")
                .limit(15)
                .get()
                .addOnSuccessListener(snapshot -> {
                    if (!snapshot.isEmpty()) {
                        for (DocumentSnapshot doc : snapshot.getDocuments()) {
                            String uid = doc.getString("userid");
                            if (!userIds.contains(uid)) {
                                // Built from the document's "pp", its uid and its "username", in
                                // that argument order.
                                Post user = new Post(
                                        doc.getString(
                                                "pp"
                                        ),
                                        uid,
                                        doc.getString(
                                                "username"
                                        )
                                );
                                userIds.add(uid);
                                users.add(user);
                            }
                        }
                        // The key is removed before the refresh and the replay, so the replayed
                        // event can start a new load.
                        pendingLoads.remove("username");
                        userAdapter.notifyDataSetChanged();
                    } else {
                        pendingLoads.remove("username");
                        // The list was cleared before this search started, so the message is shown
                        // alone.
                        String err = "No results found for \"" + username + "\"";
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(err);
                    }
                    onMessageEvent(stickyEvent);
                })
                .addOnFailureListener(e -> { pendingLoads.remove("username"); onMessageEvent(stickyEvent); });
    }

    // --- Load popular users sorted by followers ---
    private void loadPopularUsers() {
        // Also serves as the reset for an empty query, so it starts by clearing the rows.
        userIds.clear();
        users.clear();
        userAdapter.notifyDataSetChanged();
        pendingLoads.add("username"); // track in search list

        firestore.collection("users")
                .orderBy("followers", Query.Direction.DESCENDING)
                .limit(15)
                .get()
                .addOnSuccessListener(snapshot -> {
                    // No users at all leaves the list empty and shows no message.
                    if (snapshot.isEmpty()) {
                        pendingLoads.remove("username");
                        onMessageEvent(stickyEvent);
                        return;
                    }

                    for (DocumentSnapshot doc : snapshot.getDocuments()) {
                        String uid = doc.getString("userid");
                        if (!userIds.contains(uid)) {
                            Post user = new Post(
                                    doc.getString(
                                            "pp"
                                    ),
                                    uid,
                                    doc.getString(
                                            "username"
                                    )
                            );
                            userIds.add(uid);
                            users.add(user);
                        }
                    }
                    pendingLoads.remove("username");
                    userAdapter.notifyDataSetChanged();
                    onMessageEvent(stickyEvent);
                })
                .addOnFailureListener(e -> { pendingLoads.remove("username"); onMessageEvent(stickyEvent); });
    }

    private void initViews() {
        // Everything is made fresh per view, so a recreated view starts empty until
        // loadPopularUsers refills it.
        firestore = FirebaseFirestore.getInstance();
        users = new ArrayList<>();
        userIds = new ArrayList<>();
        pendingLoads = new ArrayList<>();

        emptyText = rootView.findViewById(R.id.f_search_user_text);
        RecyclerView userRV = rootView.findViewById(R.id.f_search_user_rv);

        FirebaseAuth.getInstance().getUid();
        if (getActivity() != null) {

            // The adapter gets both the activity and its application context.
            userAdapter = new UserSearchAdapter(users, getActivity(),getActivity().getApplicationContext());
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            userRV.setLayoutManager(layoutManager);
            userRV.setAdapter(userAdapter);
        }
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so events never overlap the Firestore
     * callbacks that also call this method.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN_ORDERED
    )
    public void onMessageEvent(TopicEvent event) {
        if (event != null) {
            // While a load is in flight, the latest event waits in stickyEvent until the load ends.
            stickyEvent = pendingLoads.size() == 0 ? null : event;
            if (pendingLoads.size() == 0) {
                String flag = event.getAction();
                String query = event.getQuery();
                // Other actions are dropped, because stickyEvent has already been cleared.
                if ("search".equals(flag)) {
                    userIds.clear();
                    users.clear();
                    userAdapter.notifyDataSetChanged();
                    emptyText.setVisibility(View.GONE);

                    if (query != null && !query.isEmpty()) {
                        // Lowercased to match the prefix range in searchUsers.
                        searchUsers(query.toLowerCase());
                    } else {
                        loadPopularUsers();
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_search_user, container, false);
        initViews();
        loadPopularUsers();
        // Registered after loadPopularUsers has added its key, so events delivered now are held
        // until it finishes.
        EventBus.getDefault().register(this);
        // A held event from an earlier view is held again, because the popular-users load is still
        // pending.
        if (stickyEvent != null) {
            onMessageEvent(stickyEvent);
        }
        return rootView;
    }

    // The next onCreateView registers again for its new view.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    // Stop receiving search events
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception ignored) {
        }
    }
}
