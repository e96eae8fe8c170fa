/*
 * Shows a topic's photo posts ranked by points, highest first, in a vertical RecyclerView through
 * FeedAdapter, fetching them from Firestore page by page. The first valid TopicEvent from EventBus
 * sets the topic id and starts a first page of ten. Scrolling near the end then asks for pages of
 * five that start after the points and post id of the last appended post. Loaders append unseen
 * posts to posts and postItems, notify the adapter and prefetch the big images with Glide, while
 * pendingRequests marks a request in flight so scroll loads wait. A per-user view record is
 * written for the post at the last visible position.
 */
package in.publicposts.www.vrpublicposts.posts;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdsManager;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import app.models.FeedItem;
import app.models.Post;
import app.models.TopicEvent;
import app.adapters.FeedAdapter;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.newpost.ANewPost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TopicPostsPopularFragment extends Fragment implements NativeAdsManager.Listener {

    /**
     * Made once per fragment instance; if it already exists when setupViews runs, the existing
     * lists and adapter are reused for the new view.
     */
    private FeedAdapter adapter;
    private TopicEvent topicEvent;
    private LinearLayoutManager layoutManager;
    /**
     * noMorePosts turns true once a next-page query returns nothing and then blocks
     * loadMoreIfNeeded; isResumed is true only between onResume and onPause and gates the
     * empty-topic dialog.
     */
    private Boolean noMorePosts = false,
            isResumed = false;
    /**
     * Refreshed on every scroll callback: loadThreshold becomes the last visible position plus 10,
     * compared against the item count to decide on loading.
     */
    private int totalItemCount = 0,
            lastVisiblePosition = 0,
            loadThreshold = 10;
    private FirebaseFirestore db;
    /**
     * Points of the last appended post, the first cursor value paired with lastPostId; both stay
     * null until a page appends a post.
     */
    private Long lastPoints = null;
    /**
     * Post id of the last appended post, the cursor's second value: posts of equal points are
     * ordered by post id, so a page never skips those tied with the last post.
     */
    private String lastPostId = null;
    private String userId,
            topicId;
    private ArrayList<Post> posts;
    /**
     * seenPostIds filters out post ids already appended; pendingRequests holds one "latest" entry
     * per request in flight; pendingImageUrls queues big image URLs for preloadImages.
     */
    private ArrayList<String> seenPostIds,
            pendingRequests,
            pendingImageUrls;
    private ArrayList<FeedItem>
            postItems;
    /**
     * List positions already handled by recordVisibleView; a rebuilt view starts with an empty
     * list.
     */
    private ArrayList<Integer> viewedPositions;

    private RecyclerView recyclerView;
    private View rootView;


    /**
     * Shows the dialog only while resumed and attached to an activity; any exception while
     * building or styling it is swallowed here.
     */
    private void showEmptyDialog() {
        if (!isResumed) {
            return;
        }
        Context context = getActivity();
        if (context == null) {
            return;
        }
        try {
            // Use the Builder class for convenient dialog construction
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogThemeLight);
            builder.setTitle("This Topic has no Posts yet...");
            builder.setPositiveButton("Post Now?", null);
            builder.setNegativeButton("Cancel", null);


            final androidx.appcompat.app.AlertDialog dialog = builder.show();

            // The buttons exist only after show(); a click listener set directly on a button
            // replaces the dialog's own handling, so each listener dismisses the dialog itself.
            dialog.getButton(Dialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.blue));

            Button postButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            postButton.setTextSize(16f);
            postButton.setOnClickListener(view -> {
                dialog.dismiss();
                Intent i = new Intent(getActivity(), ANewPost.class);
                i.putExtra("topic_id", topicId);
                startActivity(i);
            });
            Button cancelButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            cancelButton.setOnClickListener(view -> dialog.dismiss());

        } catch (Exception ignored) {
        }


    }

    /**
     * Writes one document per user under posts/{postId}/views, keyed by user id, so a repeat view
     * overwrites the earlier record; an out-of-range position, missing post id or signed-out user
     * writes nothing.
     */
    private void recordView(int position) {
        if (posts == null || posts.size() <= position) {
            return;
        }
        if (posts.get(position) == null) {
            return;
        }

        String postId = posts.get(position).getPostId();
        if (postId == null || userId == null) {
            return;
        }
        Map<String, Object> viewData = new HashMap<>();
        viewData.put("userid", userId);
        viewData.put("day", todayKey());
        FirebaseFirestore.getInstance()
                .collection("posts").document(postId)
                .collection("views").document(userId).set(viewData);
    }

    /**
     * Formats the current local day as yyyyMMdd and parses those eight digits into a Long, so
     * later days compare larger; adding zero days leaves the calendar unchanged.
     */
    private Long todayKey() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        calendar.add(Calendar.DAY_OF_YEAR, 0);
        Date todayDate = new Date(calendar.getTimeInMillis());

        return Long.valueOf(format.format(todayDate));
    }

    /**
     * Fetches up to five photo posts of the topic that follow the last loaded one in
     * points-then-postid order. Example: if the last appended post has 40 points, the page
     * continues with lower post ids at 40 points, then posts under 40.
     */
    private void loadNextPage() {
        // While this entry is present, loadMoreIfNeeded starts nothing; both outcomes below remove
        // it.
        pendingRequests.add("latest");
        // startAfter takes its values in orderBy order, points then postid, so both cursor fields
        // must come from the same document.
        db.collection("posts").whereEqualTo("type", "photo")
                .whereEqualTo("topicId", topicId)
                .orderBy("points", Query.Direction.DESCENDING).orderBy("postid", Query.Direction.DESCENDING).startAfter(lastPoints, lastPostId).limit(5).get()
                .addOnSuccessListener(postSnaps -> {
                    if (!postSnaps.isEmpty()) {
                        for (DocumentSnapshot postSnap : postSnaps.getDocuments()) {
                            Post post;
                            String postId = postSnap.getString("postid");
                            // Skips ids already appended, so a post returned twice is added only
                            // once.
                            if (!seenPostIds.contains(postId)) {
                                seenPostIds.add(postId);


                                String bigUrl = postSnap.getString("bigurl");
                                Date timestamp = postSnap.getDate("timestamp");

                                post = new Post(
                                        bigUrl,
                                        postSnap.getString("smallurl"),
                                        postSnap.getString("desc"),
                                        postId,
                                        postSnap.getString("userid"),
                                        postSnap.getString("groupid"),
                                        postSnap.getString("type"),
                                        postSnap.getLong("views"),
                                        postSnap.getLong("likes"),
                                        postSnap.getLong("shares"),
                                        timestamp,
                                        null,
                                        postSnap.getString("location_id"),
                                        null);
                                if (postSnaps.size() == 0) {
                                    noMorePosts = true;
                                }
                                // Descending order makes this the lowest-ranked post appended so
                                // far, so the next page starts right after it.
                                lastPoints = postSnap.getLong("points");
                                lastPostId = postId;
                                pendingImageUrls.add(bigUrl);
                                posts.add(post);
                                postItems.add(new FeedItem(0, post));
                            }
                        }
                        // The adapter is refreshed before the marker is cleared, then the queued
                        // images are prefetched.
                        adapter.notifyDataSetChanged();
                        pendingRequests.remove("latest");
                        preloadImages();
                    } else {
                        // An empty page means the end of the ranking: noMorePosts stops further
                        // scroll-driven loads.
                        noMorePosts = true;
                        pendingRequests.remove("latest");
                    }
                }).addOnFailureListener(e -> {
            // Clearing the marker lets a later scroll try again; the error text is shown in a
            // snackbar.
            pendingRequests.remove("latest");
            showSnackbar(e.getLocalizedMessage());
        });
    }

    private void loadMoreIfConnected() {
        // Check if posts container having posts...
        if (posts.size() > 0) {
            // Requires at least one loaded post, so the cursor has been set by the first page;
            // network availability is checked again here.
            if (isNetworkAvailable()) {
                loadNextPage();
            }

        }
    }

    /**
     * Fetches the ten top-ranked photo posts of the topic. A failed request only clears the marker
     * with no snackbar, and scroll loads can't stand in for it because they wait for at least one
     * loaded post.
     */
    private void loadFirstPage() {
        pendingRequests.add("latest");
        db.collection("posts")
                .whereEqualTo("type", "photo")
                .whereEqualTo("topicId", topicId).orderBy("points", Query.Direction.DESCENDING).orderBy("postid", Query.Direction.DESCENDING).limit(10)
                .get()
                .addOnSuccessListener(postSnaps -> {
                    if (!postSnaps.isEmpty()) {
                        for (DocumentSnapshot postSnap : postSnaps.getDocuments()) {
                            Post post;
                            String postId = postSnap.getString("postid");
                            if (!seenPostIds.contains(postId)) {
                                seenPostIds.add(postId);
                                String bigUrl = postSnap.getString("bigurl");
                                Date timestamp = postSnap.getDate("timestamp");

                                post = new Post(
                                        bigUrl,
                                        postSnap.getString("smallurl"),
                                        postSnap.getString("desc"),
                                        postId,
                                        postSnap.getString("userid"),
                                        postSnap.getString("groupid"),
                                        postSnap.getString("type"),
                                        postSnap.getLong("views"),
                                        postSnap.getLong("likes"),
                                        postSnap.getLong("shares"),
                                        timestamp,
                                        null,
                                        postSnap.getString("location_id"),
                                        null);
                                // Records a view for the top post; repeating the call for each new
                                // post rewrites the same document with the same data.
                                recordView(0);
                                lastPoints = postSnap.getLong("points");
                                lastPostId = postId;
                                pendingImageUrls.add(bigUrl);
                                posts.add(post);
                                postItems.add(new FeedItem(0, post));
                            }
                        }
                        adapter.notifyDataSetChanged();
                        pendingRequests.remove("latest");
                        preloadImages();
                    } else {
                        noMorePosts = false;
                        // An empty first page opens the no-posts dialog, which appears only if the
                        // fragment is resumed.
                        showEmptyDialog();
                        pendingRequests.remove("latest");
                    }
                }).addOnFailureListener(e -> pendingRequests.remove("latest"));
    }

    /**
     * True when any network of type WIFI or MOBILE reports connected; other types don't count, and
     * a detached fragment gets false.
     */
    private boolean isNetworkAvailable() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        boolean isDataConnected = false,
                isWifiConnected = false;
        if (activity != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
                for (NetworkInfo netInfo : networkInfo) {
                    if (netInfo.getTypeName().equalsIgnoreCase("WIFI"))
                        if (netInfo.isConnected())
                            isWifiConnected = true;
                    if (netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                        if (netInfo.isConnected())
                            isDataConnected = true;
                }
            }
        }

        return isDataConnected || isWifiConnected;
    }

    /**
     * The lists, adapter and ad manager are made with the first view while the fragment is
     * attached; a view made again gets a new layout manager and the same adapter and lists.
     */
    private void setupViews() {
        // db and recyclerView are looked up on every call because each new view has its own
        // RecyclerView.
        db = FirebaseFirestore.getInstance();
        recyclerView = rootView.findViewById(R.id.f_topic_posts_popular_rv);
        if (adapter != null && getActivity() != null) {
            // A view made again shows the same lists through the same adapter, with a layout
            // manager of its own.
            layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            viewedPositions = new ArrayList<>();
            return;
        }
        // First view: fresh lists plus the signed-in user id, which is null when nobody is signed
        // in, in which case recordView writes nothing.
        posts = new ArrayList<>();
        pendingImageUrls = new ArrayList<>();
        pendingRequests = new ArrayList<>();
        postItems = new ArrayList<>();
        viewedPositions = new ArrayList<>();
        seenPostIds = new ArrayList<>();
        userId = FirebaseAuth.getInstance().getUid();

        if (getActivity() != null) {
            if (adapter == null) {
                // Requests up to ten native ads and hands the manager to the adapter; both ad
                // callbacks here are empty.
                NativeAdsManager manager = new NativeAdsManager(getActivity(), "YOUR_PLACEMENT_ID", 10);
                manager.loadAds();
                manager.setListener(this);
                layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                // Loaders append to postItems and then call notifyDataSetChanged on this adapter
                // to show the new rows.
                adapter = new FeedAdapter(postItems, getActivity(), getActivity().getApplicationContext(), manager);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
            }
        }

    }

    private void recordVisibleView() {
        if (viewedPositions.contains(lastVisiblePosition)) {
            return;
        }

        // The value -1, reported when nothing is visible, is stored too, so later -1 values return
        // at the first check; only the last visible position of each scroll callback is
        // considered.
        viewedPositions.add(lastVisiblePosition);

        if (lastVisiblePosition == -1) {
            //Not visible
            return;
        }
        recordView(lastVisiblePosition);
    }

    /**
     * Prefetches into Glide's cache with every disk cache strategy, using the application context
     * so the requests aren't bound to this fragment's lifecycle.
     */
    private void preloadImages() {
        for (int i = 0; i < pendingImageUrls.size(); i++) {
            if (getActivity() != null) {
                com.bumptech.glide.Glide.with(getActivity().getApplicationContext())
                        .load(pendingImageUrls.get(i))
                        .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).preload();
            }
        }
        // The queue is emptied after each pass, so each queued URL is prefetched once.
        pendingImageUrls.clear();

    }

    private void attachScrollListener() {
        // layoutManager is read at scroll time, so it must be the one setupViews set on this
        // view's RecyclerView.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                //Scroll Listener attached only to linear layout....
                totalItemCount = layoutManager.getItemCount();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                // With 20 items and position 9 visible last, the threshold is 19 and 20 > 19 loads
                // nothing; at position 10 it becomes 20 and a load may start.
                loadThreshold = lastVisiblePosition + 10;
                recordVisibleView();
                loadMoreIfNeeded();


            }
        });
    }


    /**
     * The first page needs a connection; without one, a snackbar is shown and nothing here
     * retries.
     */
    private void loadInitialPosts() {
        if (isNetworkAvailable()) {
            loadFirstPage();
        } else {
            showSnackbar("Internet unavailable!");
        }

    }

    private void loadMoreIfNeeded() {
        // All three must hold: no request in flight, the end of the list close to view, and no
        // empty page seen yet.
        if ((pendingRequests.size() == 0)
                && (totalItemCount <= loadThreshold)
                && !noMorePosts) {
            if (isNetworkAvailable()) {
                loadMoreIfConnected();
            } else {
                showSnackbar("Internet unavailable!");
            }
        }
    }

    private void showSnackbar(String message) {
        if (getActivity() != null) {
            // Anchored to the activity's content view, with the message text turned white.
            Snackbar snackBar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                    message, Snackbar.LENGTH_SHORT);


            View sbView = snackBar.getView();
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackBar.show();

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so events arrive between onStart and onStop; the
        // topicEvent field is passed in directly and ignored when null.
        EventBus.getDefault().register(this);
        onMessageEvent(topicEvent);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Any exception from unregistering is swallowed.
            EventBus.getDefault().unregister(this);
        } catch (Exception ignored) {

        }
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, where the lists and views are touched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(TopicEvent postEvent) {
        if (postEvent == null) {
            return;
        }
        String eventType = postEvent.getType();
        String eventTopicId = postEvent.getId();
        // An event that isn't of type "topic" or has no id shows "Invalid Topic" and changes
        // nothing.
        if (!"topic".equals(eventType) || eventTopicId == null) {
            showSnackbar("Invalid Topic");
            return;
        }
        // Only the first valid event sets the topic and starts loading; later events, even with a
        // different id, are ignored.
        if (topicId == null) {
            this.topicId = eventTopicId;
            // Start loading initially...
            loadInitialPosts();
        }

    }

    @Override
    public void onAdError(AdError adError) {

    }

    @Override
    public void onAdsLoaded() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.f_topic_posts_popular, container, false);
        // setupViews must run after inflation and before the scroll listener is attached, since
        // both use the RecyclerView it looks up.
        setupViews();
        // Passes the topicEvent field as onStart does; a null event returns at once, and once
        // topicId is set, a repeated event starts nothing.
        onMessageEvent(topicEvent);
        // Step 2 : Attach Scroll Listener......
        attachScrollListener();
        return rootView;


    }
}
