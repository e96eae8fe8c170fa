/*
 * Shows topics from the Firestore "topics" collection in a list and rebuilds that list when
 * "search" events arrive over EventBus. When the view is created it loads today's topics ranked by
 * dayCount, then fills any of the ten slots left over from the most recent days. A search event
 * with text runs an uppercase prefix query on name, and one with empty text reloads today's
 * ranking. Each load puts a key in pendingLoads and takes it out in its callbacks, then replays
 * stickyEvent, so an event that arrives during a load runs once no load is pending. Results go
 * into topicItems, with repeats skipped by name through topicIds.
 */
package in.publicposts.www.vrpublicposts.search;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import app.models.FeedItem;
import app.models.Topic;
import app.models.TopicEvent;
import app.adapters.TopicSearchAdapter;
import in.publicposts.www.vrpublicposts.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TopicSearchFragment extends Fragment {

    private LinearLayoutManager layoutManager;
    private TopicSearchAdapter topicAdapter;
    /**
     * Backing list of the adapter; initViews creates it only when null, so its rows outlive a
     * recreated view.
     */
    private ArrayList<FeedItem> topicItems;
    /**
     * Holds topic names, not document ids, and is the only check against adding a topic twice.
     */
    private ArrayList<String> topicIds;
    /**
     * Keys of Firestore requests still running; a new search starts only when this is empty.
     */
    private ArrayList<String> pendingLoads;
    private TextView emptyText;
    /**
     * The last event that came in while loads were pending; it is set back to null once that event
     * is handled.
     */
    private TopicEvent stickyEvent;

    // --- Search topics by prefix (case already uppercase) ---
    private void searchTopics(final String queryCase) {
        // The key is added before the request is sent, so any event that arrives in the meantime
        // is held.
        pendingLoads.add("topic_name");

        FirebaseFirestore.getInstance()
                .collection("topics")
                .orderBy("name", Query.Direction.ASCENDING)
                .startAt(
                        queryCase
                )
                .endAt(
                        queryCase + "\uf8ff"
                )
                .limit(10)
                .get()
                .addOnSuccessListener(snapshot -> {
                    if (!snapshot.isEmpty()) {
                        for (DocumentSnapshot doc : snapshot) {
                            String topicName = doc.getString("name");
                            if (!topicIds.contains(topicName)) {
                                Topic topic = new Topic(doc.getString("id"), topicName);
                                FeedItem feedItem = new FeedItem(0, topic);
                                topicIds.add(topicName);
                                topicItems.add(feedItem);
                            }
                        }
                        // One refresh for the whole batch, not one per row.
                        topicAdapter.notifyDataSetChanged();
                        pendingLoads.remove("topic_name");
                    } else {
                        pendingLoads.remove("topic_name");
                        // onMessageEvent cleared the list before this search started, so the
                        // message sits over an empty list.
                        String err = "No results found for \"" + queryCase + "\"";
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(err);
                    }
                    // The key is gone now, so a held event runs at this point; when stickyEvent is
                    // null the call does nothing.
                    onMessageEvent(stickyEvent);
                })
                .addOnFailureListener(e -> { pendingLoads.remove("topic_name"); onMessageEvent(stickyEvent); });
    }

    // --- Load latest topics (fallback) ---
    private void loadRecentTopics(int limit) {
        pendingLoads.add("topic_name_all");

        // Top-up from the newest "day" values, with limit set to the free slots; names already
        // listed are skipped, so fewer than limit rows may be added.
        FirebaseFirestore.getInstance()
                .collection("topics")
                .orderBy("day", Query.Direction.DESCENDING)
                .limit(limit)
                .get()
                .addOnSuccessListener(snapshot -> {
                    if (!snapshot.isEmpty()) {
                        for (DocumentSnapshot doc : snapshot) {
                            String topicName = doc.getString("name");
                            if (!topicIds.contains(topicName)) {
                                Topic topic = new Topic(doc.getString("id"), topicName);
                                FeedItem feedItem = new FeedItem(0, topic);
                                topicIds.add(topicName);
                                topicItems.add(feedItem);
                            }
                        }
                        topicAdapter.notifyDataSetChanged();
                    }
                    // The key is removed whether or not any rows came back.
                    pendingLoads.remove("topic_name_all");
                    onMessageEvent(stickyEvent);
                })
                .addOnFailureListener(e -> {
                    pendingLoads.remove("topic_name_all");
                    showSnackbar(e.getLocalizedMessage());
                    onMessageEvent(stickyEvent);
                });
    }

    /**
     * Formats the current date as yyyyMMdd and parses it as a number, so a later day always gives
     * a larger value; the descending sort on "day" relies on this.
     */
    private Long getTodayDateKey() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        cal.add(Calendar.DAY_OF_YEAR,0);
        String today_date =sdf.format(new Date(cal.getTimeInMillis()));
        return Long.valueOf(today_date);
    }

    // --- Load trending topics (primary) ---
    private void loadInitialTopics() {
        // This is both the first load and the reset for an empty query, so it starts from an empty
        // list.
        topicIds.clear();
        topicItems.clear();
        topicAdapter.notifyDataSetChanged();

        // Uses the same key as searchTopics, so a search cannot start while this ranking is in
        // flight.
        pendingLoads.add("topic_name"); // track in search list
        FirebaseFirestore.getInstance()
                .collection("topics")
                .whereEqualTo("day",getTodayDateKey())
                .orderBy("dayCount", Query.Direction.DESCENDING)
                .limit(10)
                .get()
                .addOnSuccessListener(snapshot -> {
                    if (!snapshot.isEmpty()) {
                        // Counts the documents returned, including any whose name is already
                        // listed.
                        int count = snapshot.size();
                        for (DocumentSnapshot doc : snapshot) {
                            String topicName = doc.getString("name");
                            if (!topicIds.contains(topicName)) {
                                Topic topic = new Topic(doc.getString("id"), topicName);
                                FeedItem feedItem = new FeedItem(0, topic);
                                topicIds.add(topicName);
                                topicItems.add(feedItem);
                            }
                        }
                        topicAdapter.notifyDataSetChanged();
                        pendingLoads.remove("topic_name");

                        // Ten topics from today fill the list, so there is no top-up and the held
                        // event is replayed here.
                        if (count >= 10) {
                            onMessageEvent(stickyEvent);
                            return;
                        }
                        // For example, 7 topics today leaves 10 - 7 = 3, so loadRecentTopics(3)
                        // runs; replaying the held event is left to it, because callbacks run on
                        // the main thread and no event can be handled in between.
                        int remaining = 10 - count;
                        loadRecentTopics(remaining);
                    } else {
                        // With no topics for today, the ten most recent are loaded instead.
                        pendingLoads.remove("topic_name");
                        loadRecentTopics(10);
                    }
                })
                .addOnFailureListener(e -> {
                    // A failure shows its message and still falls back to the recent topics, which
                    // replay the held event.
                    pendingLoads.remove("topic_name");
                    showSnackbar(e.getLocalizedMessage());
                    loadRecentTopics(10); // fallback
                });

    }

    private void initViews(View view) {
        emptyText = view.findViewById(R.id.f_search_topics_text);
        RecyclerView topicsRV = view.findViewById(R.id.f_search_topic_rv);

        // pendingLoads is always replaced, so callbacks from loads begun for an older view find
        // nothing to remove.
        if (topicItems == null) topicItems = new ArrayList<>();
        if (topicIds == null) topicIds = new ArrayList<>();
        pendingLoads = new ArrayList<>();

        FirebaseAuth.getInstance().getUid();

        if (getActivity() != null) {
            if (topicAdapter == null) {
                // Built only once and bound to topicItems, so later calls to notifyDataSetChanged
                // reflect changes to that list.
                topicAdapter = new TopicSearchAdapter(topicItems, getActivity());
            }
            // Each new view gets its own layout manager and the one adapter.
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            topicsRV.setLayoutManager(layoutManager);
            topicsRV.setAdapter(topicAdapter);
        }
    }

    /**
     * Does nothing when the fragment has no activity; otherwise it shows the text on the
     * activity's content view in white.
     */
    private void showSnackbar(String text) {
        if (getActivity() != null) {
            Snackbar sb = Snackbar.make(
                    getActivity().findViewById(android.R.id.content),
                    text,
                    Snackbar.LENGTH_SHORT
            );
            TextView textView = sb.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            sb.show();
        }
    }

    /**
     * MAIN_ORDERED queues the event on the main thread, so it never runs inside the poster's own
     * call and never overlaps a Firestore callback.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN_ORDERED
    )
    public void onMessageEvent(TopicEvent event) {
        // Callbacks pass stickyEvent here, so null means that no event is held.
        if (event != null) {
            // While any load is in flight, the latest event waits in stickyEvent and runs when the
            // last load ends.
            stickyEvent = pendingLoads.size() == 0 ? null : event;
            // An event that is not a "search" is still consumed here, since stickyEvent has
            // already been cleared.
            if (pendingLoads.size() == 0) {
                String flag = event.getAction();
                String query = event.getQuery();

                if ("search".equals(flag)) {
                    // Clears the old rows and hides the message before the new load starts.
                    topicIds.clear();
                    topicItems.clear();
                    topicAdapter.notifyDataSetChanged();
                    emptyText.setVisibility(View.GONE);

                    if (query != null && !query.isEmpty()) {
                        // Uppercased to match the prefix range in searchTopics.
                        searchTopics(query.toUpperCase());
                    } else {
                        loadInitialTopics();
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_search_topics, container, false);
        initViews(view);
        // Shows today's ranking first. Until it completes, search events wait in stickyEvent.
        loadInitialTopics();
        // Registered after loadInitialTopics has added its key, so any event delivered now is only
        // held.
        EventBus.getDefault().register(this);
        // A stickyEvent left over from the previous view is held again here, because the initial
        // load is still pending.
        if (stickyEvent != null) {
            onMessageEvent(stickyEvent);
        }
        return view;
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
