/*
 * Shows a paged feed of photo posts for the signed-in user's assembly, read from the Firestore
 * posts collection, with native ads passed to the adapter. onCreateView builds the lists, Realm
 * instance, adapter and swipe refresh. The first onResume reads the saved location from Realm,
 * adds the scroll listener and calls refreshPosts, which clears the feed and loads the ten newest
 * posts. Scrolling records views and, near the end of the list, loads five posts older than
 * lastTimestamp. The pendingQueries, noMorePosts and postIds fields keep pages from overlapping,
 * repeating or being requested after the end.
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
import com.bumptech.glide.request.RequestOptions;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdsManager;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import app.models.FeedItem;
import app.models.LocationItem;
import app.models.Post;
import app.adapters.FeedAdapter;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.newpost.ANewPost;
import in.publicposts.www.vrpublicposts.realm.PublicPostRealm;

import io.realm.RealmQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MyAssemblyFragment extends Fragment implements NativeAdsManager.Listener {

    /**
     * Posts in feed order; recordView indexes into this list by position.
     */
    private ArrayList<Post> posts;
    /**
     * Full-size image URLs added since the last loadImages call, which preloads and then empties
     * it.
     */
    private ArrayList<String> imageUrls;
    /**
     * Holds a "latest" marker while a page request is running; maybeLoadMore starts a new page
     * only when it is empty.
     */
    private ArrayList<String> pendingQueries;
    private FeedAdapter adapter;
    private LinearLayoutManager layoutManager;
    private String assemblyId;
    private LocationItem assemblyInfo;
    private io.realm.Realm realm;
    /**
     * The adapter is built on this list; the loaders add to it and then call notifyDataSetChanged.
     */
    private ArrayList<FeedItem> feedItems;
    /**
     * Adapter positions whose view was already recorded, so scrolling back over a position records
     * nothing new until a refresh.
     */
    private ArrayList<Integer> loadedPositions;
    /**
     * Ids of posts already shown, so a post returned by two requests is added once.
     */
    private ArrayList<String> postIds;
    /**
     * Set at the end of the first onResume so location loading and the first refresh run once per
     * fragment instance.
     */
    private Boolean started = false;
    /**
     * True between onResume and onPause; the no-posts dialog is shown only while this is true.
     */
    private Boolean resumed = false;
    private String userId;
    private int totalItemCount = 0;
    private int lastVisibleItem = 0;
    /**
     * Recomputed on each scroll as last visible position plus 10; more posts load when the item
     * count is at or below it.
     */
    private int visibleThreshold = 10;
    private SwipeRefreshLayout swipeRefresh;
    private Boolean noMorePosts = false;
    /**
     * Timestamp of the last post added; since results are newest first, it ends at the oldest
     * post, and the next page asks for posts older than it.
     */
    private Date lastTimestamp = null;
    private FirebaseFirestore firestore;
    private RecyclerView recyclerView;

    private void showNoPostsDialog() {

        // A result arriving after onPause or after detach shows no dialog.
        if (!resumed) return;
        if (getActivity() == null) return;

        // Any exception while building or showing the dialog is ignored, so a late result can't
        // crash the screen.
        try {
            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogThemeLight);
            alertBuilder.setTitle("This Location has no Posts yet...");
            alertBuilder.setPositiveButton("Post Now?", null);
            alertBuilder.setNegativeButton("Cancel", null);

            final AlertDialog dialog = alertBuilder.show();

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(requireContext().getColor(R.color.blue));
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setTextSize(16);
            // The click listener is set after show() and replaces the builder's null one, so this
            // code dismisses the dialog and opens the new-post screen, passing the assembly id
            // when known.
            positive.setOnClickListener(v -> {
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), ANewPost.class);
                if (assemblyId != null) intent.putExtra("location_id", assemblyId);
                startActivity(intent);
            });

            Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negative.setOnClickListener(v -> dialog.dismiss());
        } catch (Exception ignored) {
        }

    }

    private void setupRefresh() {
        swipeRefresh.setOnRefreshListener(this::refreshPosts);
    }

    /**
     * Writes posts/{postId}/views/{userId}; set() replaces that document, so each user has at most
     * one view entry per post and a later view only rewrites its day.
     */
    private void recordView(int position) {
        // Positions past the end of posts, or null posts, record nothing.
        if (posts != null && posts.size() > position && posts.get(position) != null) {
            String postId = posts.get(position).getPostId();
            if (postId != null && userId != null) {

                Map<String, Object> viewDetails = new HashMap<>();
                viewDetails.put("userid", userId);
                viewDetails.put("day", today());

                FirebaseFirestore.getInstance()
                        .collection("posts")
                        .document(postId)
                        .collection("views")
                        .document(userId)
                        .set(viewDetails);
            }
        }
    }

    /**
     * Returns the current local date as the yyyyMMdd digits parsed into one number, so a later day
     * gives a larger value; the zero-day offset leaves the date as now.
     */
    private Long today() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        int dayOfYear = 0;
        calendar.add(Calendar.DAY_OF_YEAR, dayOfYear);
        Date dayOne = new Date(calendar.getTimeInMillis());
        return Long.valueOf(sdf1.format(dayOne));
    }

    /**
     * Loads the ten newest photo posts of the assembly, appends the ones not seen before and then
     * preloads their images.
     */
    private void loadLatestPosts() {

        // Without an assembly there is nothing to query, so only the refresh spinner is stopped.
        if (assemblyId == null) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        // Marks a load in flight; each outcome removes the marker so scroll paging can resume.
        pendingQueries.add("latest");

        firestore
                .collection("posts")
                .whereEqualTo("type", "photo")
                .whereEqualTo("assembly", assemblyId)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(10)
                .get()
                .addOnSuccessListener(snapshot -> {

                    if (!snapshot.isEmpty()) {

                        for (DocumentSnapshot h : snapshot.getDocuments()) {

                            String postId = h.getString("postid");

                            if (!postIds.contains(postId)) {

                                postIds.add(postId);

                                String bigUrl = h.getString("bigurl");
                                Date time = h.getDate("timestamp");

                                Post post = new Post(
                                        bigUrl,
                                        h.getString("smallurl"),
                                        h.getString("desc"),
                                        postId,
                                        h.getString("userid"),
                                        h.getString("groupid"),
                                        h.getString("type"),
                                        h.getLong("views"),
                                        h.getLong("likes"),
                                        h.getLong("shares"),
                                        time,
                                        h.getString("topic"),
                                        null,
                                        h.getString("topicId"));

                                // Records a view of posts[0], the first post in the list; on the
                                // first loop pass the list is still empty after a refresh, so
                                // nothing is written until one post has been added.
                                recordView(0);

                                // Ordered newest first, so after the loop this holds the oldest
                                // timestamp of the page.
                                lastTimestamp = time;
                                imageUrls.add(bigUrl);
                                posts.add(post);
                                feedItems.add(new FeedItem(0, post));
                            }
                        }

                        adapter.notifyDataSetChanged();
                        swipeRefresh.setRefreshing(false);
                        pendingQueries.remove("latest");

                        loadImages();

                    } else {
                        // This stops page loads through maybeLoadMore until a refresh. Only an empty
                        // result sets it.
                        noMorePosts = true;
                        swipeRefresh.setRefreshing(false);
                        pendingQueries.remove("latest");
                        showNoPostsDialog();
                    }

                }).addOnFailureListener(e -> {
            swipeRefresh.setRefreshing(false);
            pendingQueries.remove("latest");
            showSnackbar(e.getLocalizedMessage());
        });
    }

    /**
     * Reads the first Realm record for the signed-in user and turns its location fields into a
     * LocationItem; returns null, after sending the user to pick a location, when there is no
     * record or the location is incomplete.
     */
    private LocationItem loadAssemblyInfo() {

        LocationItem locationItem = new LocationItem();

        if (userId != null) {

            RealmQuery<PublicPostRealm> realmQuery = realm.where(PublicPostRealm.class);
            realmQuery.equalTo(
                    "userid",
                    userId);

            PublicPostRealm publicPostRealm = realmQuery.findFirst();

            if (publicPostRealm != null) {

                locationItem = new LocationItem(
                        publicPostRealm.getLocationId(),
                        publicPostRealm.getLocationName(),
                        publicPostRealm.getLocationType(),
                        publicPostRealm.getAssembly(),
                        publicPostRealm.getParliament(),
                        publicPostRealm.getCity(),
                        publicPostRealm.getState(),
                        publicPostRealm.getCountry());

                // Stored in the field as well as returned; onResume assigns the return value to
                // the same field.
                assemblyInfo = locationItem;

            } else {
                redirectToSelectLocation();
                return null;
            }
        }

        // A location counts as usable only with state, district and assembly. When there is
        // no signed-in user, the empty default item fails this check and sends the user to pick a
        // location.
        if (locationItem.getStateId() != null
                && locationItem.getDistrictId() != null
                && locationItem.getAssemblyId() != null) {
            return locationItem;

        } else {
            redirectToSelectLocation();
            return null;
        }
    }

    /**
     * Loads up to five posts older than lastTimestamp, the next page below the current end of the
     * feed.
     */
    private void loadMorePosts() {

        if (assemblyId == null) return;

        // Before any post has loaded there is no point to page from, so nothing is requested.
        if (lastTimestamp == null) return;

        pendingQueries.add("latest");

        // next page: older than the last loaded post
        firestore
                .collection("posts")
                .whereEqualTo("type", "photo")
                .whereEqualTo("assembly", assemblyId)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .whereLessThan("timestamp", lastTimestamp)
                .limit(5)
                .get()
                .addOnSuccessListener(snapshot -> {

                    if (!snapshot.isEmpty()) {

                        for (DocumentSnapshot h : snapshot.getDocuments()) {

                            String postId = h.getString("postid");

                            if (!postIds.contains(postId)) {
                                postIds.add(postId);

                                String bigUrl = h.getString("bigurl");
                                Date time = h.getDate("timestamp");

                                Post post = new Post(
                                        bigUrl,
                                        h.getString("smallurl"),
                                        h.getString("desc"),
                                        postId,
                                        h.getString("userid"),
                                        h.getString("groupid"),
                                        h.getString("type"),
                                        h.getLong("views"),
                                        h.getLong("likes"),
                                        h.getLong("shares"),
                                        time,
                                        h.getString("topic"),
                                        null,
                                        h.getString("topicId"));

                                lastTimestamp = time;
                                imageUrls.add(bigUrl);
                                posts.add(post);
                                feedItems.add(new FeedItem(0, post));
                            }
                        }

                        adapter.notifyDataSetChanged();
                        pendingQueries.remove("latest");
                        loadImages();

                    } else {
                        // An empty page means the end of the feed, so paging stops until
                        // refreshPosts resets this flag.
                        noMorePosts = true;
                        pendingQueries.remove("latest");
                    }

                }).addOnFailureListener(e -> {
            pendingQueries.remove("latest");
            showSnackbar(e.getLocalizedMessage());
        });
    }

    private void loadMoreIfOnline() {
        // With no posts yet there is no page to follow, so scrolling an empty list asks for
        // nothing.
        if (posts.size() > 0 && isNetworkAvailable()) {
            loadMorePosts();
        }
    }

    /**
     * Reports true when any WIFI or MOBILE network is connected; with no activity or no
     * connectivity service it reports false.
     */
    private boolean isNetworkAvailable() {

        boolean haveConnectedWIFI = false;
        boolean haveConnectedMobile = false;

        FragmentActivity activity = getActivity();

        if (activity != null) {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                for (NetworkInfo ni : netInfo) {
                    if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                        if (ni.isConnected())
                            haveConnectedWIFI = true;
                    if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                        if (ni.isConnected())
                            haveConnectedMobile = true;
                }
            }
        }

        return haveConnectedWIFI || haveConnectedMobile;
    }

    /**
     * Records the last visible position at most once; FeedAdapter.postIndex maps an adapter
     * position to an index in posts, and positions for which it returns -1 are skipped.
     */
    private void recordCurrentView() {
        if (!loadedPositions.contains(lastVisibleItem)) {
            loadedPositions.add(lastVisibleItem);

            if (FeedAdapter.postIndex(lastVisibleItem) != -1)
                recordView(FeedAdapter.postIndex(lastVisibleItem));
        }
    }

    private void initViews(View view) {

        // The Firebase uid, null when no user is signed in; view recording and the Realm lookup
        // both need it.
        userId = FirebaseAuth.getInstance().getUid();
        firestore = FirebaseFirestore.getInstance();

        swipeRefresh = view.findViewById(R.id.f_my_assembly_srl);
        recyclerView = view.findViewById(R.id.f_my_assembly_rv);

        // A view made again on this fragment gets a new layout manager and the same adapter and
        // lists, so it shows the feed loaded so far.
        if (adapter != null) {
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            // onResume adds the scroll listener only on its first run.
            if (started) addScrollListener();
            return;
        }

        posts = new ArrayList<>();
        imageUrls = new ArrayList<>();
        pendingQueries = new ArrayList<>();
        feedItems = new ArrayList<>();
        loadedPositions = new ArrayList<>();
        postIds = new ArrayList<>();
        userId = FirebaseAuth.getInstance().getUid();
        realm = io.realm.Realm.getDefaultInstance();

        userId = FirebaseAuth.getInstance().getUid();

        // Runs only on the first view of this fragment instance, since a non-null adapter returned
        // earlier.
        if (getActivity() != null && adapter == null) {

            // Requests 10 native ads; this fragment is the listener, but its callbacks do nothing.
            NativeAdsManager adsManager = new NativeAdsManager(getActivity(),
                    "YOUR_PLACEMENT_ID",
                    10);

            adsManager.loadAds(NativeAdBase.MediaCacheFlag.ALL);
            adsManager.setListener(this);

            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            adapter = new FeedAdapter(feedItems, getActivity(), getActivity().getApplicationContext(), adsManager);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
    }

    // preloads the full-size images of newly added posts
    private void loadImages() {

        for (int i = 0; i < imageUrls.size(); i++) {

            if (getActivity() != null) {

                Glide.with(getActivity().getApplicationContext())
                        .load(imageUrls.get(i))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                        .preload();
            }
        }

        imageUrls.clear();
    }

    /**
     * Each call adds another listener; onResume calls it on its first run and initViews calls it
     * for each later view, one per RecyclerView.
     */
    private void addScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example: 25 items with position 15 last visible gives a threshold of 25, so 25
                // <= 25 and a page is requested.
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                visibleThreshold = lastVisibleItem + 10;

                recordCurrentView();

                maybeLoadMore();
            }
        });
    }

    /**
     * Resets all feed state and reloads from the newest post; clearing pendingQueries lets paging
     * run even if an earlier request has not returned.
     */
    private void refreshPosts() {

        feedItems.clear();
        pendingQueries.clear();
        posts.clear();
        postIds.clear();
        loadedPositions.clear();
        imageUrls.clear();
        noMorePosts = false;

        // Called before the load so the list empties right away rather than when results arrive.
        adapter.notifyDataSetChanged();

        if (isNetworkAvailable()) {
            loadLatestPosts();
        } else {
            swipeRefresh.setRefreshing(false);
            showSnackbar("Internet unavailable!");
        }
    }

    /**
     * Starts a page only when no request is running, the user is within 10 items of the end and
     * the end has not been reached.
     */
    private void maybeLoadMore() {
        if (pendingQueries.size() == 0
                && (totalItemCount <= visibleThreshold)
                && !noMorePosts) {

            if (isNetworkAvailable()) {
                loadMoreIfOnline();
            } else {
                showSnackbar("Internet unavailable!");
            }
        }
    }

    /**
     * Opens the location picker and finishes the current activity, so the user can't go back to a
     * feed without a location.
     */
    private void redirectToSelectLocation() {

        if (getActivity() != null) {

            showSnackbar("Please select a Location");

            Intent intent = new Intent(getActivity(), ASelectLocation.class);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Shown on the activity's content view with white text; nothing shows once the fragment is
     * detached.
     */
    private void showSnackbar(String message) {

        if (getActivity() != null) {
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                    message,
                    Snackbar.LENGTH_SHORT);

            View snackbarView = snackbar.getView();
            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            snackbar.show();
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

        // Later resumes keep the loaded feed; only a swipe refresh reloads it.
        if (!started) {
            assemblyInfo = loadAssemblyInfo();
            addScrollListener();

            if (assemblyInfo != null) {
                assemblyId = assemblyInfo.getAssemblyId();
                if (assemblyId != null) {
                    // This refresh is the first load of the feed; swipe refresh calls the same
                    // method.
                    refreshPosts();

                } else {
                    redirectToSelectLocation();
                }
            }

            started = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the Realm instance that initViews opened when it first built the adapter.
        realm.removeAllChangeListeners();
        realm.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_my_assembly, container, false);
        // initViews must run first, because setupRefresh uses the swipeRefresh view it looks up.
        initViews(view);
        setupRefresh();
        return view;
    }

    @Override
    public void onAdsLoaded() {

    }

    @Override
    public void onAdError(AdError adError) {

    }
}
