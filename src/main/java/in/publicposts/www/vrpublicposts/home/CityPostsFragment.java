/*
 * Shows a vertical feed of photo posts for the user's stored city, read from Firestore newest
 * first. On its first run, onResume reads the location from Realm, attaches the scroll listener
 * and calls refreshPosts. refreshPosts clears the shared lists and fetches a first page of ten.
 * Scrolling near the end then pages older posts five at a time, using the oldest timestamp taken
 * so far as the cursor. The two loaders and the adapter share posts, items and postIds, and
 * pendingRequests holds a marker while a query is in flight so that no second page starts. Each
 * page's image URLs are queued for Glide preloading, and each newly visible position writes a
 * per-user view record to Firestore.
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
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdsManager;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.DocumentSnapshot;

import app.models.FeedItem;
import app.models.LocationItem;
import app.models.Post;

import app.adapters.FeedAdapter;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.newpost.ANewPost;
import in.publicposts.www.vrpublicposts.realm.PublicPostRealm;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The ads listener callbacks at the end of the class are empty; the ads manager built in initViews
 * is handed to the adapter.
 */
public class CityPostsFragment extends Fragment implements NativeAdsManager.Listener {
    /**
     * True only between onResume and onPause; the no-posts dialog checks it.
     */
    private Boolean isResumed = false;
    private String userId;
    private String locationId;
    /**
     * Set at the end of the first onResume, so location loading, the first scroll listener and the
     * first refresh run once per fragment instance.
     */
    private Boolean initialized = false;
    /**
     * Set when a query returns no documents; maybeLoadMore stops paging until refreshPosts resets
     * it.
     */
    private Boolean reachedEnd = false;
    private Realm realm;
    private FirebaseFirestore firestore;
    /**
     * Holds the string "latest" while a query is in flight, and maybeLoadMore only pages when the
     * list is empty. remove(Object) drops one occurrence per finished callback.
     */
    private ArrayList<String> pendingRequests;
    private ArrayList<FeedItem> items;
    private ArrayList<Post> posts;
    /**
     * Adapter positions already counted as viewed, so each position records a view at most once
     * per feed.
     */
    private ArrayList<Integer> loadedPositions;
    /**
     * Post ids already in the feed; a fetched document whose postid is listed here is skipped.
     */
    private ArrayList<String> postIds;
    /**
     * URLs waiting for preloadImages, which drains the list.
     */
    private ArrayList<String> imageUrls;
    /**
     * Paging cursor: the timestamp of the last document added, which is the oldest one because
     * results come newest first. Stays null until a first page adds a post.
     */
    private Date oldestTimestamp = null;
    private RecyclerView recyclerView;
    private LocationItem location;

    // PAGINATION
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayoutManager layoutManager;
    /**
     * Refreshed on every scroll event from the layout manager.
     */
    private int totalItemCount = 0;
    private int lastVisiblePosition = 0;
    /**
     * Starts at 10 and becomes the last visible position plus 10 on each scroll event.
     */
    private int loadThreshold = 10;

    //ADAPTER
    private FeedAdapter adapter;

    /**
     * Only runs while isResumed is true and an activity is attached. Any exception while building the
     * dialog is dropped and no dialog shows.
     */
    private void showNoPostsDialog() {
        if (!isResumed) return;
        if (getActivity() == null) return;

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogThemeLight);

            builder.setTitle("This Location has no Posts yet...");
            builder.setPositiveButton("Post Now?", null);
            builder.setNegativeButton("Cancel", null);

            // SHOW ALERT DIALOG
            final AlertDialog dialog = builder.show();

            // BUTTON COLOR
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(requireContext().getColor(R.color.blue));

            // BUTTON FUNCTIONS
            Button btPost = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btPost.setTextSize(16);
            // The listener is attached after show() because getButton only returns the buttons
            // once the dialog is shown. It replaces the button's default handler, so it dismisses
            // the dialog itself.
            btPost.setOnClickListener(view -> {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), ANewPost.class);
                // Without a known location, ANewPost starts with no location extra.
                if (locationId != null) {
                    intent.putExtra("location_id", locationId);
                }
                startActivity(intent);
            });

            Button btnCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            btnCancel.setOnClickListener(view -> {
                dialog.dismiss();
            });
        } catch (Exception e) {

        }
    }

    // REFRESH
    private void setupRefresh() {
        // Pulling down reruns refreshPosts, which empties the feed and fetches the first page
        // again.
        swipeRefresh.setOnRefreshListener(this::refreshPosts);
    }

    /**
     * Writes {userid, day} to posts/{postId}/views/{userId}. The document id is the user id, so
     * repeat views by one user overwrite a single record, and day holds the latest date. position
     * indexes posts. An index out of range, a null post or id, or no signed-in user returns
     * without writing. The write has no listeners, so its outcome is not reported.
     */
    private void recordView(int position) {
        // VERIFY POST
        if (posts == null || posts.size() <= position) return;
        if (posts.get(position) == null) return;
        String postId = posts.get(position).getPostId();
        if (postId == null) return;
        if (userId == null) return;

        // HASHMAP
        Map<String, Object> viewModel = new HashMap<>();
        viewModel.put("userid", userId);
        viewModel.put("day", getTodayDate());

        // UPDATE DB
        FirebaseFirestore.getInstance().collection("posts")
                .document(postId)
                .collection("views")
                .document(userId)
                .set(viewModel);
    }

    /**
     * Returns the current local date as a yyyyMMdd number; for example, the 5th of March gives
     * year × 10000 + 305. Adding zero days leaves the calendar at the current time.
     */
    private Long getTodayDate() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        calendar.add(Calendar.DAY_OF_YEAR, 0);
        return Long.valueOf(simpleDateFormat.format(new Date(calendar.getTimeInMillis())));
    }

    /**
     * Fetches the ten newest photo posts whose city equals locationId. Unseen posts are appended
     * in order. An empty result sets reachedEnd and offers the no-posts dialog. A failure stops
     * the spinner, clears the marker and shows the error text. With no locationId it only stops
     * the spinner.
     */
    private void loadLatestPosts() {
        if (locationId == null) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        // The marker is added before the query starts, so scroll events that arrive meanwhile
        // cannot start an older-page fetch.
        pendingRequests.add("latest");

        firestore.collection("posts")
                .whereEqualTo("type", "photo")
                .whereEqualTo("city", locationId)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(10)
                .get()
                .addOnSuccessListener(task -> {
                    if (!task.isEmpty()) {
                        for (DocumentSnapshot documentChange : task.getDocuments()) {
                            String postId = documentChange.getString("postid");
                            // Skipping known ids keeps each post in the feed once, even when
                            // fetched pages overlap.
                            if (postIds.contains(postId)) continue;
                            postIds.add(postId);
                            String image = documentChange.getString("bigurl");
                            Date date = documentChange.getDate("timestamp");
                            Post qPost = new Post(
                                    image,
                                    documentChange.getString("smallurl"),
                                    documentChange.getString("desc"),
                                    postId,
                                    documentChange.getString("userid"),
                                    documentChange.getString("groupid"),
                                    documentChange.getString("type"),
                                    documentChange.getLong("views"),
                                    documentChange.getLong("likes"),
                                    documentChange.getLong("shares"),
                                    date,
                                    documentChange.getString("topic"),
                                    null,
                                    documentChange.getString("topicId")
                            );

                            // 0: POST
                            int viewType = 0;

                            // TRACK VIEW
                            recordView(0);

                            // TRACK TIMESTAMP
                            oldestTimestamp = date;

                            // LOAD IMAGE INTO CACHE
                            imageUrls.add(image);

                            // ADD TO ARRAYS
                            posts.add(qPost);
                            // posts and items grow together with view type 0, so an index into
                            // items is also an index into posts.
                            items.add(new FeedItem(viewType, qPost));
                        }

                        // REFRESH ADAPTER
                        adapter.notifyDataSetChanged();

                        // HIDE REFRESH ANIMATION
                        swipeRefresh.setRefreshing(false);

                        // REMOVE FROM QUEUE
                        pendingRequests.remove("latest");

                        // CACHE
                        preloadImages();
                    } else {
                        // HIDE REFRESH ANIMATION
                        swipeRefresh.setRefreshing(false);

                        // MARK REACHED
                        reachedEnd = true;

                        // REMOVE FROM QUEUE
                        pendingRequests.remove("latest");

                        // LOCATION HAS NO POSTS YET
                        showNoPostsDialog();
                    }
                })
                .addOnFailureListener(e -> {
                    // HIDE REFRESH ANIMATION
                    swipeRefresh.setRefreshing(false);
                    // REMOVE FROM QUEUE
                    pendingRequests.remove("latest");
                    // SHOW ERROR MESSAGE
                    showMessage(e.getLocalizedMessage());
                });
    }

    //FETCH LOCATION FROM DB
    private LocationItem loadUserLocation() {
        // Maps the first Realm row for userId to a LocationItem and also stores it in location. It
        // returns the item only when location id, name and city are all non-null. Otherwise it
        // opens the location picker, which finishes the host activity, and returns null. With no
        // user or no row, a default LocationItem is checked instead.
        LocationItem locationItem = new LocationItem();

        if (userId != null) {
            RealmQuery<PublicPostRealm> query = realm.where(PublicPostRealm.class);
            query.equalTo("userid", userId);
            PublicPostRealm locationDB = query.findFirst();
            if (locationDB != null) {
                locationItem = new LocationItem(
                        locationDB.getLink(),
                        locationDB.getStatus(),
                        locationDB.getImage(),
                        locationDB.getPostId(),
                        locationDB.getCreatedBy(),
                        locationDB.getDescription(),
                        locationDB.getUpdatedBy(),
                        locationDB.getCategory()
                );
                // location is set here even when the check below then fails and null is returned.
                location = locationItem;
            }
        }

        boolean valid = locationItem.getLocationId() != null &&
                locationItem.getLocationName() != null &&
                locationItem.getCity() != null;

        if (valid) {
            return locationItem;
        } else {
            openLocationPicker();
        }
        return null;
    }

    //LOAD MORE POSTS
    private void loadOlderPosts() {
        if (locationId == null) return;

        // The cursor exists only after a first page has added posts, so paging never starts on an
        // empty feed.
        if (oldestTimestamp == null) return;

        // This uses the same marker as the first-page load, so while either query runs,
        // maybeLoadMore waits.
        pendingRequests.add("latest");

        //LOAD MORE FROM DB
        firestore.collection("posts")
                .whereEqualTo("type", "photo")
                .whereEqualTo("city", locationId)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .whereLessThan("timestamp", oldestTimestamp)
                .limit(5)
                .get()
                .addOnSuccessListener(task -> {
                    if (!task.isEmpty()) {
                        for (DocumentSnapshot documentChange : task.getDocuments()) {
                            String postId = documentChange.getString("postid");
                            if (postIds.contains(postId)) continue;
                            postIds.add(postId);
                            String image = documentChange.getString("bigurl");
                            Date timestamp = documentChange.getDate("timestamp");
                            Post qPost = new Post(
                                    image,
                                    documentChange.getString("smallurl"),
                                    documentChange.getString("desc"),
                                    postId,
                                    documentChange.getString("userid"),
                                    documentChange.getString("groupid"),
                                    documentChange.getString("type"),
                                    documentChange.getLong("views"),
                                    documentChange.getLong("likes"),
                                    documentChange.getLong("shares"),
                                    timestamp,
                                    documentChange.getString("topic"),
                                    null,
                                    documentChange.getString("topicId")
                            );

                            // TRACK TIMESTAMP
                            oldestTimestamp = timestamp;

                            // LOAD IMAGE INTO CACHE
                            imageUrls.add(image);

                            // 0: POST
                            int viewType = 0;

                            //ADD TO ARRAYS
                            posts.add(qPost);
                            items.add(new FeedItem(viewType, qPost));
                        }

                        //NOTIFY ADAPTER
                        adapter.notifyDataSetChanged();

                        // REMOVE FROM QUEUE
                        pendingRequests.remove("latest");

                        // CACHE
                        preloadImages();
                    } else {
                        // An empty older page ends paging quietly: no dialog and no message.
                        reachedEnd = true;
                        pendingRequests.remove("latest");
                    }
                })
                .addOnFailureListener(e -> {
                    // REMOVE FROM QUEUE
                    pendingRequests.remove("latest");
                    // SHOW ERROR MESSAGE
                    showMessage(e.getLocalizedMessage());
                });
    }

    /**
     * Pages only once the feed holds at least one post and a network is up; otherwise it does
     * nothing.
     */
    private void loadMore() {
        // IF LIST HAS KNOWN ITEMS
        if (posts.size() > 0) {
            // IF NETWORK IS AVAILABLE
            if (isNetworkAvailable()) {
                loadOlderPosts();
            }
        }
    }

    /**
     * True only when a WIFI or MOBILE network reports connected. Other network types count as
     * offline. With a null getActivity() the result is false.
     */
    private boolean isNetworkAvailable() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        FragmentActivity activity = getActivity();
        if (activity != null) {
            ConnectivityManager cm = (ConnectivityManager) getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                for (NetworkInfo ni : netInfo) {
                    if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                        if (ni.isConnected()) {
                            haveConnectedWifi = true;
                        }
                    }
                    if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                        if (ni.isConnected()) {
                            haveConnectedMobile = true;
                        }
                    }
                }
            }
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Each scroll event calls this with the last visible adapter position. The position is stored
     * before the index check, so a position with no post (postIndex -1) is also not checked again.
     */
    private void markPositionViewed() {
        // IF ITEM ALREADY LOADED
        if (loadedPositions.contains(lastVisiblePosition)) return;

        // ADD TO LIST
        loadedPositions.add(lastVisiblePosition);

        // VERIFY VALID POSITION
        if (FeedAdapter.postIndex(lastVisiblePosition) == -1) return;

        // RECORD VIEW
        recordView(FeedAdapter.postIndex(lastVisiblePosition));
    }

    /**
     * The lists, ad manager and adapter are made on the first call only. A view made again on
     * this fragment gets a new layout manager and the same adapter, so it shows the feed so far.
     */
    private void initViews(View rootView) {
        //FIREBASE
        userId = FirebaseAuth.getInstance().getUid();
        firestore = FirebaseFirestore.getInstance();

        //INIT VIEWS
        swipeRefresh = rootView.findViewById(R.id.f_my_city_srl);
        recyclerView = rootView.findViewById(R.id.f_my_city_rv);

        // A non-null adapter means the view is being made again on this fragment. Only the view
        // objects are rebound, and the lists keep their contents.
        if (adapter != null) {
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            // onResume adds the scroll listener only on its first run.
            if (initialized) setupScrollListener();
            return;
        }

        //ARRAYS
        posts = new ArrayList<>();
        imageUrls = new ArrayList<>();
        pendingRequests = new ArrayList<>();
        items = new ArrayList<>();
        loadedPositions = new ArrayList<>();
        postIds = new ArrayList<>();
        // The Realm instance is opened once per fragment here and closed in onDestroy.
        realm = Realm.getDefaultInstance();

        // With no activity, no adapter is made, so the next initViews call builds the lists again.
        if (getActivity() != null && adapter == null) {
            //AD
            final NativeAdsManager manager = new NativeAdsManager(getActivity(),
                    "YOUR_PLACEMENT_ID",
                    10);
            manager.loadAds(NativeAdBase.MediaCacheFlag.ALL);
            manager.setListener(this);

            //RECYCLERVIEW
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            // The adapter gets the items list itself, so entries the loaders append show after
            // each notifyDataSetChanged.
            adapter = new FeedAdapter(items, getActivity(), getActivity().getApplicationContext(), manager);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Starts one Glide load per queued URL with the application context, so the loads are not tied
     * to this fragment. The queue is then cleared, so each URL is loaded once. With no activity the
     * queued URLs are dropped.
     */
    private void preloadImages() {
        // PRELOAD IMAGES INTO CACHE
        for (int position = 0; position < imageUrls.size(); position++) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                Glide.with(activity.getApplicationContext())
                        .load(imageUrls.get(position))
                        .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                        .preload();
            }
        }
        //CLEAR ARRAY
        imageUrls.clear();
    }

    /**
     * Each call adds another listener, so it must run once per RecyclerView: from the first
     * onResume, or from initViews when the view is recreated.
     */
    private void setupScrollListener() {
        //SCROLL LISTENER
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // GET POSITIONS
                totalItemCount = layoutManager.getItemCount();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                // CALCULATE THRESHOLD
                int lastPosition = lastVisiblePosition;
                // The feed pages when about ten or fewer items remain past the last visible one.
                // For example, with 20 items and last visible 9, the threshold is 19 and nothing
                // loads. With last visible 10, the threshold is 20 and a load starts.
                loadThreshold = lastPosition + 10;

                // MARK POSITION VIEWED
                markPositionViewed();

                //SCHEDULE LOAD MORE
                maybeLoadMore();
            }
        });
    }

    /**
     * Resets the feed to empty and loads the first page again. The pending markers are cleared
     * too, so the new first-page request is not blocked. oldestTimestamp is not reset here;
     * loadLatestPosts overwrites it when posts arrive.
     */
    private void refreshPosts() {
        //CLEAR ARRAYS
        items.clear();
        pendingRequests.clear();
        posts.clear();
        postIds.clear();
        loadedPositions.clear();
        imageUrls.clear();
        // A new feed may page past its first page again.
        reachedEnd = false;

        //NOTIFY ADAPTER
        adapter.notifyDataSetChanged();

        //LOAD NEW POSTS
        if (isNetworkAvailable()) {
            loadLatestPosts();
        } else {
            // HIDE SWIPE REFRESH
            swipeRefresh.setRefreshing(false);
            // SHOW ERROR MESSAGE
            showMessage("Internet unavailable!");
        }
    }

    /**
     * Loads only when no request is in flight, reachedEnd is false, and totalItemCount is at
     * most loadThreshold. For example, 12 items and last 7 give a threshold of 17, so it loads.
     */
    private void maybeLoadMore() {
        // IF ALL REQUESTS PROCESSED
        if (pendingRequests.size() == 0) {
            // IF SHOULD LOAD MORE
            if (totalItemCount > loadThreshold) return;
            // IF END NOT REACHED
            if (reachedEnd) return;
            // IF NETWORK IS AVAILABLE
            if (isNetworkAvailable()) {
                loadMore();
            } else {
                // SHOW ERROR MESSAGE
                showMessage("Internet unavailable!");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // INFLATE THE LAYOUT FOR THIS FRAGMENT
        View rootView = inflater.inflate(R.layout.f_my_city, container, false);
        initViews(rootView);
        // Runs after initViews because swipeRefresh is assigned there.
        setupRefresh();
        return rootView;
    }

    private void openLocationPicker() {
        if (getActivity() == null) return;
        showMessage("Please select a Location");
        // Finishing the host activity leaves the picker in its place.
        getActivity().startActivity(new Intent(getActivity(), ASelectLocation.class));
        getActivity().finish();
    }

    private void showMessage(String message) {
        if (getActivity() == null) return;
        // The Snackbar is anchored to the activity's content view, with its text set to white.
        View view = getActivity().findViewById(android.R.id.content);
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT);
        TextView tv = snackbar.getView()
                .findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Blocks showNoPostsDialog until onResume runs again.
        isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        if (!initialized) {
            // This may open the picker and finish the activity; location is then null and no posts
            // load.
            location = loadUserLocation();
            setupScrollListener();
            if (location != null) {
                locationId = location.getCity();
                if (locationId != null) {
                    refreshPosts();
                }
            }
            // Set even when no location was found, so later resumes do not retry the lookup or add
            // more scroll listeners.
            initialized = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the Realm instance opened in initViews; it is closed in onDestroy, not
        // onDestroyView, to match opening it once per instance.
        realm.removeAllChangeListeners();
        realm.close();
    }

    @Override
    public void onAdsLoaded() {

    }

    @Override
    public void onAdError(AdError adError) {

    }
}
