/*
 * Lists groups from the Firestore "groups" collection. When the view is made it loads the fifteen
 * groups with most members; later search events from the EventBus clear the list and either run a
 * prefix query on the lowercased text or, for empty text, load the top groups again. Each query
 * adds a marker to pendingQueries, and its success or failure callback removes it and replays
 * lastEvent, so searches typed during a query are not lost but collapse to the latest one.
 * groupIds keeps each group id in the list once.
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

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.DocumentSnapshot;

import app.adapters.GroupSearchAdapter;
import app.models.GroupItem;
import app.models.TopicEvent;

import in.publicposts.www.vrpublicposts.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupSearchFragment extends Fragment {

    /**
     * Kept so initViews can look up views after onCreateView inflates the layout.
     */
    private View rootView;
    private TextView emptyText;
    /**
     * Outlives the view: a search held here when the view is destroyed is replayed by the next
     * onCreateView.
     */
    private TopicEvent lastEvent;
    private FirebaseFirestore firestore;
    private GroupSearchAdapter groupAdapter;
    private ArrayList<GroupItem> groupList;
    /**
     * pendingQueries holds one "groupname" marker per query in flight. While it is non-empty,
     * onMessageEvent keeps the latest search event in lastEvent and runs it when the query ends.
     */
    private ArrayList<String> groupIds, pendingQueries;
    private LinearLayoutManager layoutManager;


    /**
     * The marker goes in before the request starts, so any event arriving while it runs is held
     * rather than clearing the list under it.
     */
    private void loadGroups() {
        pendingQueries.add( "groupname" );

        // Sorted by the "members" field, largest first, and capped at 15 documents.
        firestore.collection("groups")
                .orderBy("members", Query.Direction.DESCENDING)
                .limit(15)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    if (!queryDocumentSnapshots.isEmpty()) {
                        for (DocumentSnapshot doc : queryDocumentSnapshots.getDocuments()) {
                            String groupId = doc.getString("groupid");
                            // A group already in the list is skipped, so a reload without clearing
                            // does not show it twice.
                            if (!groupIds.contains(groupId)) {
                                String groupname = doc.getString("groupname");
                                String groupDp = doc.getString("grouppp");
                                GroupItem item = new GroupItem(groupname, groupDp, groupId);
                                groupIds.add(groupId);
                                groupList.add(item);
                            }
                        }
                        // An empty result changes nothing on screen; unlike searchGroups, no
                        // empty-result message is shown.
                        groupAdapter.notifyDataSetChanged();
                    }
                    // The marker is removed before the replay; otherwise onMessageEvent would see
                    // a query still pending and store the event again.
                    pendingQueries.remove( "groupname" );
                    onMessageEvent( lastEvent );
                })
                .addOnFailureListener(e -> { pendingQueries.remove( "groupname" ); onMessageEvent( lastEvent ); });
    }

    private void searchGroups(String search) {
        pendingQueries.add( "groupname" );

        // Range from the text to the text plus the highest character gives a prefix match
        firestore.collection("groups")
                .orderBy("groupname")
                .startAt(search)
                .endAt(search + '\uf8ff')
                .limit(15)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    if (!queryDocumentSnapshots.isEmpty()) {
                        for (DocumentSnapshot doc : queryDocumentSnapshots.getDocuments()) {
                            String groupId = doc.getString("groupid");
                            if (!groupIds.contains(groupId)) {
                                String groupname = doc.getString("groupname");
                                String groupDp = doc.getString("grouppp");
                                GroupItem item = new GroupItem(groupname, groupDp, groupId);
                                groupIds.add(groupId);
                                groupList.add(item);
                            }
                        }
                        groupAdapter.notifyDataSetChanged();
                        pendingQueries.remove( "groupname" );
                    }
                    else {
                        // The message shows the lowercased text: input "Chess" gives No results
                        // found for "chess".
                        String message = "No results found for \"" + search + "\"";
                        pendingQueries.remove( "groupname" );
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(message);
                    }
                    // Runs after both branches, so a search held during this query starts now.
                    onMessageEvent( lastEvent );
                })
                .addOnFailureListener(e -> { pendingQueries.remove( "groupname" ); onMessageEvent( lastEvent ); });
    }


    /**
     * New lists are made on every call, so a recreated view starts empty and the adapter is bound
     * to these fresh lists.
     */
    private void initViews() {
        firestore = FirebaseFirestore.getInstance();
        emptyText = rootView.findViewById(R.id.f_search_group_text);

        RecyclerView recyclerView = rootView.findViewById(R.id.f_search_group_rv) ;
        groupList = new ArrayList<>();
        groupIds = new ArrayList<>();
        pendingQueries = new ArrayList<>();

        // The adapter and layout manager exist only when getActivity() is non-null, and the
        // callbacks and onMessageEvent call groupAdapter.notifyDataSetChanged() on that basis.
        if (getActivity() != null) {
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            groupAdapter = new GroupSearchAdapter( groupList, getActivity(), getActivity().getApplicationContext() );
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(groupAdapter);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_search_group, container, false);

        initViews();
        // No other query is pending on a new view, so the top-groups load starts at once; its
        // marker makes the replay below wait.
        loadGroups();

        // Registered after initViews, because the handler clears the lists and changes emptyText.
        // Until loadGroups completes, its marker makes incoming searches wait in lastEvent.
        EventBus.getDefault().register(this);
        // Example: a search kept in lastEvent from an earlier view is stored again here, because
        // the marker from loadGroups is pending, and runs when that load ends.
        onMessageEvent( lastEvent );

        return rootView;
    }

    /**
     * MAIN_ORDERED delivers on the main thread after post returns, so the handler may touch views
     * and the lists; the Firestore listeners that call it directly also run on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(TopicEvent event) {
        if (event == null) {
            return;
        }
        // Example: "a" is running when "ab" and then "abc" arrive; both are stored, the later
        // replacing the earlier, so only "abc" runs when "a" ends.
        if (pendingQueries.size() != 0) {
            lastEvent = event;
            return;
        }
        // Cleared before the new query so the replay after it finishes does not run this event a
        // second time.
        lastEvent = null;
        String type = event.getType();
        String topic = event.getTopic();

        if ("search".equals(type)) {
            groupIds.clear();
            groupList.clear();
            groupAdapter.notifyDataSetChanged();
            emptyText.setVisibility(View.GONE);
            if (topic != null && !topic.isEmpty()) {
                // Firestore string ranges are case-sensitive, so only group names stored in
                // lowercase match; "Chess" is searched as "chess".
                String search = topic.toLowerCase();
                searchGroups(search);
            }
            else {
                // Empty or null text returns to the top-groups list.
                loadGroups();
            }
        }

    }
    // The next onCreateView registers again for its new view.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view's unregister normally has already run; any exception from this second call is
        // dropped.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception ignored) { }
    }



}
