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
import com.google.firebase.firestore.h_2;

import app.adapters.GroupSearchAdapter;
import app.feed.common.core.model.GroupItem;
import app.feed.common.core.model.TopicEvent;

import in.publicposts.www.vrpublicposts.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupSearchFragment extends Fragment {

    private View rootView;
    private TextView emptyText;
    private TopicEvent lastEvent;
    private FirebaseFirestore firestore;
    private GroupSearchAdapter groupAdapter;
    private ArrayList<GroupItem> groupList;
    /**
     * pendingQueries holds one "groupname" marker per query in flight. While it is non-empty,
     * onMessageEvent drops new search events instead of queueing them.
     */
    private ArrayList<String> groupIds, pendingQueries;
    private LinearLayoutManager layoutManager;


    /**
     * Shows the 15 groups with the most members. An empty result adds nothing and shows no
     * message.
     */
    private void loadGroups() {
        pendingQueries.add( "groupname" );

        firestore.a("groups")
                .o("members", Query.Direction.DESCENDING)
                .k(15)
                .d()
                .i(queryDocumentSnapshots -> {
                    if (!queryDocumentSnapshots.isEmpty()) {
                        for (h_2 doc : queryDocumentSnapshots.m()) {
                            String groupId = doc.m("groupid");
                            // groupIds keeps repeats out of the list. It is cleared together with
                            // groupList before each new search.
                            if (!groupIds.contains(groupId)) {
                                String groupname = doc.m("groupname");
                                String groupDp = doc.m("grouppp");
                                GroupItem item = new GroupItem(groupname, groupDp, groupId);
                                groupIds.add(groupId);
                                groupList.add(item);
                            }
                        }
                        groupAdapter.h();
                    }
                    // The marker is removed on success and, through the failure callback, on
                    // error, so a failed query does not block later searches.
                    pendingQueries.remove( "groupname" );
                })
                .f(e -> pendingQueries.remove( "groupname" ));
    }

    /**
     * Firestore compares strings case-sensitively and onMessageEvent lowercases the text, so only
     * group names stored in lower case match.
     */
    private void searchGroups(String search) {
        pendingQueries.add( "groupname" );

        // Range from the text to the text plus the highest character gives a prefix match
        firestore.a("groups")
                .n("groupname")
                .q(search)
                .c(search + '\uf8ff')
                .k(15)
                .d()
                .i(queryDocumentSnapshots -> {
                    if (!queryDocumentSnapshots.isEmpty()) {
                        for (h_2 doc : queryDocumentSnapshots.m()) {
                            String groupId = doc.m("groupid");
                            if (!groupIds.contains(groupId)) {
                                String groupname = doc.m("groupname");
                                String groupDp = doc.m("grouppp");
                                GroupItem item = new GroupItem(groupname, groupDp, groupId);
                                groupIds.add(groupId);
                                groupList.add(item);
                            }
                        }
                        groupAdapter.h();
                        pendingQueries.remove( "groupname" );
                    }
                    else {
                        String message = "No results found for \"" + search + "\"";
                        pendingQueries.remove( "groupname" );
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(message);
                    }
                })
                .f(e -> pendingQueries.remove( "groupname" ));
    }


    private void initViews() {
        firestore = FirebaseFirestore.f();
        emptyText = rootView.findViewById(R.id.f_search_group_text);

        RecyclerView recyclerView = rootView.findViewById(R.id.f_search_group_rv) ;
        groupList = new ArrayList<>();
        groupIds = new ArrayList<>();
        pendingQueries = new ArrayList<>();

        // The adapter and layout manager exist only when l() is non-null, and the callbacks and
        // onMessageEvent call groupAdapter.h() on that basis.
        if (l() != null) {
            layoutManager = new LinearLayoutManager(l(), LinearLayoutManager.VERTICAL, false);
            groupAdapter = new GroupSearchAdapter( groupList, l(), l().getApplicationContext() );
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(groupAdapter);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_search_group, container, false);

        initViews();
        loadGroups();

        // Registered after initViews, because the handler clears the lists and changes emptyText.
        // Until loadGroups completes, its marker causes incoming searches to be dropped.
        EventBus.c().o(this);
        onMessageEvent( lastEvent );

        return rootView;
    }

    /**
     * MAIN_ORDERED delivers on the main thread, so the lists and views change only there. Empty
     * text reloads the top groups instead of searching.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(TopicEvent event) {
        if (event == null) {
            return;
        }
        if (pendingQueries.size() != 0) {
            return;
        }
        String type = event.getType();
        String topic = event.getTopic();

        if ("search".equals(type)) {
            groupIds.clear();
            groupList.clear();
            groupAdapter.h();
            emptyText.setVisibility(View.GONE);
            if (topic != null && !topic.isEmpty()) {
                String search = topic.toLowerCase();
                searchGroups(search);
            }
            else {
                loadGroups();
            }
        }

    }
    @Override
    public void s0() {
        super.s0();
        // Exceptions from unregistering are swallowed.
        try {
            EventBus.c().q(this);
        } catch (Exception ignored) { }
    }



}
