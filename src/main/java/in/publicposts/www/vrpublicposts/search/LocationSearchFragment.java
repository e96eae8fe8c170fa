/*
 * Lists locations from the Firestore "location" collection whose name starts with the searched
 * text, taken from "search" events on the EventBus. Nothing loads when the view is made, and empty
 * text only clears the list. pendingQueries marks a running query, lastEvent holds the latest
 * event that arrives meanwhile, and each query's success or failure callback removes the marker
 * and replays it. locationIds keeps each location id in the list once.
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

import app.adapters.LocationSearchAdapter;
import app.models.LocationItem;
import app.models.TopicEvent;

import in.publicposts.www.vrpublicposts.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocationSearchFragment extends Fragment {

    private TextView emptyText;
    private TopicEvent lastEvent;
    private FirebaseFirestore firestore;
    private LocationSearchAdapter locationAdapter;
    private ArrayList<LocationItem> locationList;
    /**
     * pendingQueries holds a "location_name" marker while a query runs. The latest search event
     * that arrives meanwhile waits in lastEvent and runs when the query ends.
     */
    private ArrayList<String> locationIds, pendingQueries;
    private LinearLayoutManager layoutManager;

    /**
     * Adding the marker first makes events arriving during the request wait instead of clearing
     * the list it is filling.
     */
    private void searchLocations(String search) {
        pendingQueries.add( "location_name" );
        // Range from the text to the text plus the highest character gives a prefix match
        firestore.collection("location")
                .orderBy("location_name", Query.Direction.ASCENDING)
                .startAt(search)
                .endAt(search + '\uf8ff')
                .limit(15)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    if (!queryDocumentSnapshots.isEmpty()) {
                        for (DocumentSnapshot doc : queryDocumentSnapshots.getDocuments()) {
                            // A location id already in the list is skipped; since a search clears
                            // both lists first, this only drops repeats within one result.
                            String locationId = doc.getString("location_id");
                            if (!locationIds.contains(locationId)) {
                                // A field missing from a document comes back as null from
                                // getString and is passed on as null.
                                LocationItem item = new LocationItem(
                                        locationId,
                                        doc.getString("location_name"),
                                        doc.getString("location_type"),
                                        doc.getString("assembly"),
                                        doc.getString("parliament"),
                                        doc.getString("city"),
                                        doc.getString("state"),
                                        doc.getString("country")
                                );
                                locationIds.add(locationId);
                                locationList.add(item);
                            }
                        }
                        locationAdapter.notifyDataSetChanged();
                        // The marker is removed in both branches before the replay below, so the
                        // replay is not held again.
                        pendingQueries.remove( "location_name" );
                    }
                    else {
                        pendingQueries.remove( "location_name" );
                        // The message shows the uppercased text: input "delhi" gives No results
                        // found for "DELHI".
                        String message = "No results found for \"" + search + "\"";
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(message);
                    }
                    onMessageEvent( lastEvent );
                })
                .addOnFailureListener(e -> { pendingQueries.remove( "location_name" ); onMessageEvent( lastEvent ); });
    }


    /**
     * New lists are made on every call, so a recreated view starts empty.
     */
    private void initViews(View rootView) {
        emptyText = rootView.findViewById(R.id.f_search_location_text);

        RecyclerView recyclerView = rootView.findViewById(R.id.f_search_location_rv) ;
        locationList = new ArrayList<>();
        locationIds = new ArrayList<>();
        pendingQueries = new ArrayList<>();

        firestore = FirebaseFirestore.getInstance();

        // The adapter and layout manager exist only when the fragment has an activity, and
        // onMessageEvent and the success callback call locationAdapter.notifyDataSetChanged() on
        // that basis.
        if (getActivity() != null) {
            locationAdapter = new LocationSearchAdapter( locationList, getActivity() );
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(locationAdapter);

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.f_search_location, container, false);
        initViews(rootView);

        // Registered after initViews, since the handler uses the lists and emptyText.
        EventBus.getDefault().register(this);
        // No query is pending on a new view, so a search held in lastEvent from the previous view
        // runs at once.
        onMessageEvent( lastEvent );
        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(TopicEvent event) {
        if (event == null) {
            return;
        }
        // While a query runs, each new event replaces the held one, so only the latest runs when
        // the query ends.
        if (pendingQueries.size() != 0) {
            lastEvent = event;
            return;
        }
        // Cleared first so the replay after the new query does not run this event again.
        lastEvent = null;
        String type = event.getType();
        String topic = event.getTopic();

        if ("search".equals(type)) {
            locationIds.clear();
            locationList.clear();
            locationAdapter.notifyDataSetChanged();
            emptyText.setVisibility(View.GONE);
            // Null or empty text leaves the list cleared and the message hidden, with no query.
            if (topic != null && !topic.isEmpty()) {
                // Firestore string ranges are case-sensitive, so only names stored in uppercase
                // match; "delhi" is searched as "DELHI".
                String search = topic.toUpperCase();
                searchLocations(search);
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
        try {
            // Any exception from this second unregister, after the one in onDestroyView, is
            // dropped.
            EventBus.getDefault().unregister(this);
        } catch (Exception ignored) { }
    }
}
