/*
 * Shows a scrolling feed of photo posts for one location, newest first, and records which posts
 * the signed-in user has seen. A "location" TopicEvent supplies the location id once.
 * loadLocationType then reads that location's location_type, which names the post field to filter
 * on, and fetchPosts pulls a first page of ten. After that the scroll listener asks for five more,
 * each older than the last timestamp, whenever the view nears the end of the list. Each page query
 * puts a "latest" tag into pendingTags while it runs, and no new page starts until that list is
 * empty and noMorePosts is still false.
 */
package in.publicposts.www.vrpublicposts.posts;

import android.content.Context;
import android.content.DialogInterface;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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

public class LocationLatestPostsFragment extends Fragment implements NativeAdsManager.Listener {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private FeedAdapter adapter;
    /**
     * True only between onResume and onPause, and the no-posts dialog is shown only then.
     */
    private Boolean isVisible = false;
    /**
     * Set when a page query comes back empty, which stops checkLoadMore from asking again. Nothing
     * resets it.
     */
    private Boolean noMorePosts = false;
    private String locationType;
    private String locationId;
    private String userId;
    /**
     * Both are refreshed from the layout manager on every scroll. lastVisibleItem is -1 when no
     * row is visible.
     */
    private int totalItemCount = 0, lastVisibleItem = 0;
    /**
     * Recomputed on each scroll as the last visible position plus 10, so this starting value only
     * holds until the first scroll.
     */
    private int visibleThreshold = 10;
    private ArrayList<Post> posts;
    /**
     * Image URLs of posts added since the last preload. loadImages empties it.
     */
    private ArrayList<String> imageUrls;
    /**
     * Holds one "latest" tag for each page query in flight. An empty list means no query is
     * running.
     */
    private ArrayList<String> pendingTags;
    private ArrayList<FeedItem> postItems;
    /**
     * Positions already logged as viewed, so each position writes a view record at most once.
     */
    private ArrayList<Integer> loadedPositions;
    /**
     * Ids of posts already in the feed. A document whose postid is here is skipped, so overlapping
     * pages add no duplicate rows.
     */
    private ArrayList<String> postIds;
    private FirebaseFirestore firestore;
    private View rootView;
    /**
     * Timestamp of the last post added. Results arrive newest first, so this is the oldest so far,
     * and loadMorePosts fetches only posts older than it.
     */
    private Date lastTimestamp = null;
    private TopicEvent locationEvent;

    /**
     * Shows nothing unless the fragment is resumed and attached to an activity.
     */
    private void showNoPostsDialog() {
        if (!isVisible) return;
        if (getActivity() == null) return;
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogThemeLight);
            dialog.setTitle("This Location has no Posts yet...");
            dialog.setPositiveButton("Post Now?", null);
            dialog.setNegativeButton("Cancel", null);
            // The buttons only exist after show(). Their listeners are replaced here so that the
            // positive button opens ANewPost for this location instead of only closing the dialog.
            final AlertDialog myDialog = dialog.show();
            final Button buttonone = myDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            buttonone.setTextColor(getResources().getColor(R.color.blue));
            buttonone.setTextSize(16F);
            buttonone.setOnClickListener(v -> {
                myDialog.dismiss();
                Intent intent = new Intent(getActivity(), ANewPost.class);
                intent.putExtra("location_id", locationId);
                startActivity(intent);
            });
            final Button buttontwo = myDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            buttontwo.setOnClickListener(v -> myDialog.dismiss());
        } catch (Exception e) {

        }
    }

    /**
     * Writes a view record at posts/{postId}/views/{userId} for the post at this index in posts.
     * The record's document id is the user id, so repeat views by the same user overwrite one
     * record with the latest day. Nothing is written if the index is out of range, or if the post,
     * its id or the user id is null.
     */
    private void logPostView(int index) {
        if (posts != null && posts.size() > index) {
            if (posts.get(index) != null) {
                String pid = posts.get(index).getPostId();

                if (pid != null && userId != null) {
                    Map<String, Object> vs = new HashMap<>();
                    vs.put("userid", userId);
                    vs.put("day", todayDate());
                    FirebaseFirestore.getInstance().collection("posts")
                            .document(pid).collection("views")
                            .document(userId)
                            .set(vs);
                }
            }
        }
    }

    /**
     * Returns the current day as one number built from its yyyyMMdd digits, so a later day always
     * gives a larger number. Because days is 0, the calendar is not moved.
     */
    private Long todayDate() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        int days = 0;
        cal.add(Calendar.DAY_OF_YEAR, -days);
        String date = dateFormat.format(new java.util.Date(cal.getTimeInMillis()));
        Long intdate = Long.valueOf(date);
        return intdate;
    }

    /**
     * Finds the location document whose location_id matches and takes its location_type as the
     * name of the post field that holds location ids. fetchPosts runs only once that value is
     * known, so if the lookup fails or the field is missing, no posts load.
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
                                    fetchPosts();
                                }
                            }
                        }
                    });
    }

    /**
     * First page: up to ten photo posts whose locationType field equals locationId, newest first.
     */
    private void loadLatestPosts() {
        pendingTags.add("latest");
        firestore.collection("posts")
                .whereEqualTo("type", "photo")
                .whereEqualTo(locationType, locationId)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(10)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    if (!queryDocumentSnapshots.isEmpty()) {
                        for (DocumentSnapshot docSnapshot : queryDocumentSnapshots.getDocuments()) {
                            String pid = docSnapshot.getString("postid");
                            if (!postIds.contains(pid)) {
                                postIds.add(pid);
                                String bigUrl = docSnapshot.getString("bigurl");
                                Date date = docSnapshot.getDate("timestamp");
                                Post post = new Post(bigUrl, docSnapshot.getString("smallurl"), docSnapshot.getString("desc"), pid
                                        , docSnapshot.getString("userid"), docSnapshot.getString("groupid"), docSnapshot.getString("type")
                                        , docSnapshot.getLong("views"), docSnapshot.getLong("likes"), docSnapshot.getLong("shares")
                                        , date, docSnapshot.getString("topic"), null, docSnapshot.getString("topicId"));
                                // This runs before the post is added. For the first document of an
                                // empty feed, index 0 is out of range and no view is written.
                                logPostView(0);
                                // After the loop this holds the oldest timestamp on the page,
                                // which is the cursor for loadMorePosts.
                                lastTimestamp = date;
                                imageUrls.add(bigUrl);
                                posts.add(post);
                                postItems.add(new FeedItem(0, post));
                            }
                        }
                        adapter.notifyDataSetChanged();
                        pendingTags.remove("latest");
                        // Preloads the images of the posts just added and empties imageUrls.
                        loadImages();
                    } else {
                        // An empty first page means this location has no photo posts. Paging
                        // stops, and the user is offered the chance to post.
                        noMorePosts = true;
                        pendingTags.remove("latest");
                        showNoPostsDialog();
                    }
                }).addOnFailureListener(e -> {
            // On failure only the tag is removed, so a later scroll can try again.
            pendingTags.remove("latest");

        });
    }

    /**
     * Next page: up to five photo posts with the same filter that are strictly older than
     * lastTimestamp. It uses the same "latest" tag, so checkLoadMore waits for it just as it waits
     * for the first page.
     */
    private void loadMorePosts() {
        pendingTags.add("latest");
        firestore.collection("posts")
                .whereEqualTo("type", "photo")
                .whereEqualTo(locationType, locationId)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .whereLessThan("timestamp", lastTimestamp)
                .limit(5)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    if (!queryDocumentSnapshots.isEmpty()) {
                        for (DocumentSnapshot docSnapshot : queryDocumentSnapshots.getDocuments()) {
                            String pid = docSnapshot.getString("postid");
                            if (!postIds.contains(pid)) {
                                postIds.add(pid);
                                String bigUrl = docSnapshot.getString("bigurl");
                                Date date = docSnapshot.getDate("timestamp");
                                Post post = new Post(bigUrl, docSnapshot.getString("smallurl"), docSnapshot.getString("desc"), pid
                                        , docSnapshot.getString("userid"), docSnapshot.getString("groupid"), docSnapshot.getString("type")
                                        , docSnapshot.getLong("views"), docSnapshot.getLong("likes"), docSnapshot.getLong("shares")
                                        , date, docSnapshot.getString("topic"), null, docSnapshot.getString("topicId"));
                                // Moves the cursor to the oldest post on this page, so the next
                                // call continues after it.
                                lastTimestamp = date;
                                imageUrls.add(bigUrl);
                                posts.add(post);
                                postItems.add(new FeedItem(0, post));
                            }
                        }
                        adapter.notifyDataSetChanged();
                        pendingTags.remove("latest");
                        loadImages();
                    } else {
                        // An empty page ends paging for the life of the fragment.
                        noMorePosts = true;
                        pendingTags.remove("latest");
                    }
                }).addOnFailureListener(e -> {
            pendingTags.remove("latest");

        });
    }

    /**
     * Pages only after at least one post exists, because lastTimestamp is the paging cursor.
     */
    private void loadMoreIfNeeded() {
        if (posts.size() > 0) {
            if (isNetworkAvailable()) loadMorePosts();
        }
    }

    /**
     * Returns true when any network whose type name is WIFI or MOBILE is connected. Without an
     * attached activity it returns false.
     */
    private boolean isNetworkAvailable() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                for (NetworkInfo ni : netInfo) {
                    if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                        if (ni.isConnected())
                            haveConnectedWifi = true;
                    if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                        if (ni.isConnected())
                            haveConnectedMobile = true;
                }
            }
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    private void setupViews() {
        firestore = FirebaseFirestore.getInstance();
        recyclerView = rootView.findViewById(R.id.f_location_posts_latest_rv);
        if (adapter != null && getActivity() != null) {
            // A view made again shows the same lists through the same adapter, with a layout
            // manager of its own.
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            return;
        }
        // On first creation this makes fresh lists, reads the signed-in user id (null when no one
        // is signed in), starts a native-ads manager for up to ten ads, and builds the adapter
        // over postItems, so later additions show after notifyDataSetChanged.
        posts = new ArrayList<>();
        imageUrls = new ArrayList<>();
        pendingTags = new ArrayList<>();
        postItems = new ArrayList<>();
        loadedPositions = new ArrayList<>();
        postIds = new ArrayList<>();
        userId = FirebaseAuth.getInstance().getUid();
        if (getActivity() != null && adapter == null) {
            NativeAdsManager manager = new NativeAdsManager(getActivity(), "YOUR_PLACEMENT_ID", 10);
            manager.loadAds();
            manager.setListener(this);
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            adapter = new FeedAdapter(postItems, getActivity(), getActivity().getApplicationContext(), manager);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Records each newly reached last-visible position once. A position of -1 is stored too, so it
     * is checked only once, but no view is logged for it.
     */
    private void onNewPositionViewed() {
        if (loadedPositions.contains(lastVisibleItem)) return;
        loadedPositions.add(lastVisibleItem);
        if (lastVisibleItem != -1) logPostView(lastVisibleItem);
    }

    /**
     * Preloads each pending image into Glide's cache with DiskCacheStrategy.ALL, so rows find
     * their images ready.
     */
    private void loadImages() {
        for (int i = 0; i < imageUrls.size(); i++) {
            if (getActivity() != null)
                com.bumptech.glide.Glide.with(getActivity().getApplicationContext())
                        .load(imageUrls.get(i))
                        .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)).preload();
        }
        // The list is cleared even when the fragment is detached, so those URLs are not preloaded
        // later.
        imageUrls.clear();
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // More posts load when the last visible row is within 10 of the end. For example,
                // with 15 items and last visible position 5, the threshold is 15 and 15 <= 15 asks
                // for more; at position 4 the threshold is 14 and nothing loads.
                visibleThreshold = lastVisibleItem + 10;
                onNewPositionViewed();
                checkLoadMore();
            }
        });
    }

    private void fetchPosts() {
        if (!isNetworkAvailable()) {
            showSnackbar("Internet unavailable!");
            return;
        }
        loadLatestPosts();
    }

    /**
     * Starts a page only if no query is in flight, the end is near and paging has not ended. When
     * offline, it shows a snackbar instead.
     */
    private void checkLoadMore() {
        if (pendingTags.size() == 0)
            if (totalItemCount <= visibleThreshold)
                if (!noMorePosts) {
                    if (isNetworkAvailable()) loadMoreIfNeeded();
                    else showSnackbar("Internet unavailable!");
                }
    }

    /**
     * Shows a short snackbar with white text on the activity's content view, or nothing when
     * detached.
     */
    private void showSnackbar(@NonNull final String msg) {
        if (getActivity() != null) {
            final Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), msg, Snackbar.LENGTH_SHORT);
            View snackbarLayout = snackbar.getView();
            int snackbarColor = Color.WHITE;
            ((TextView) snackbarLayout.findViewById(R.id.snackbar_text)).setTextColor(snackbarColor);
            snackbar.show();
        }
    }

    @Override
    public void onAdsLoaded() {

    }

    @Override
    public void onAdError(AdError adError) {

    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.f_location_posts_latest, viewGroup, false);
        setupViews();
        setupScrollListener();
        return rootView;
    }

    /**
     * Registers for TopicEvents while started and replays the stored locationEvent. onMessageEvent
     * does nothing when given null.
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
     * MAIN_ORDERED delivers events on the main thread through a queue. Only the first valid
     * location is taken: once locationId is set, later events with another id are ignored. A wrong
     * type or a null id shows "Invalid Location".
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
}
