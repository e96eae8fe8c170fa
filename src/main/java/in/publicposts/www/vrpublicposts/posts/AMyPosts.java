/*
 * Shows the signed-in user's own photo posts, newest first, in a pull-to-refresh list that loads
 * ten at a time from the Firestore posts collection. onCreate sets up the views, and fetchPosts
 * loads the first page. The scroll listener then calls loadMorePosts as the end nears, using the
 * last post's timestamp as the cursor. The posts list is shared with the adapter, so each fetch
 * appends to it and then notifies, while the loading flag keeps page requests from overlapping.
 * Each position the user scrolls to is written once as a view record, and each page's big image
 * URLs are queued and preloaded into Glide's disk cache.
 */
package in.publicposts.www.vrpublicposts.posts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import app.models.Post;
import app.adapters.MyPostsAdapter;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.newpost.ANewPost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AMyPosts extends AppCompatActivity {
    /**
     * Built when the field is initialised, with the activity as context. The scroll listener reads
     * the item count and the last visible position from it.
     */
    private final LinearLayoutManager layoutManager
            = new LinearLayoutManager(this);
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The same list instance the adapter is given in initViews, so it is changed in place; every
     * clear or append needs a notify afterward for the list to update.
     */
    private ArrayList<Post> posts;
    /**
     * Queue of big image URLs from the latest page; preloadImages drains it after each page
     * arrives.
     */
    private ArrayList<String> imageUrls;
    /**
     * Positions already handled by recordView, so each position is recorded at most once while the
     * activity lives. It is keyed by list position, not by post id.
     */
    private ArrayList<Integer> viewedPositions;
    /**
     * True while a page request is in flight or paging is paused; the scroll listener asks for
     * more only when it is false. It starts true, so no scroll-triggered load can run before the
     * first page has arrived.
     */
    private Boolean loading = true;
    /**
     * Set in onResume and cleared in onPause; the no-posts dialog shows only while this is true.
     */
    private Boolean visible = false;
    private MyPostsAdapter adapter;
    private String userId;
    private ImageView profileImage, backButton;
    private TextView usernameText;
    /**
     * loadThreshold is recomputed on every scroll as the last visible position plus ten, so its
     * starting value matters only until the first scroll event.
     */
    private int totalItemCount = 0,
            lastVisibleItem = 0,
            loadThreshold = 10;
    private FirebaseFirestore db;

    /**
     * Fetches the next ten photo posts that are older than the current last post, because results
     * are ordered by timestamp descending. It needs posts to be non-empty, which the scroll
     * listener checks before calling.
     */
    private void loadMorePosts() {
        // A refresh empties the list while this page is on its way; then the page is dropped.
        Post after = posts.get(posts.size() - 1);

        db.collection("posts")
                .whereEqualTo("type", "photo")
                .whereEqualTo("userid", userId)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .whereLessThan("timestamp", posts.get(posts.size() - 1).getTimestamp())
                .limit(10)
                .get()
                .addOnSuccessListener(querySnapshot -> {
                    // Drops the page if the list was emptied or its last item changed, for example
                    // when a refresh landed first, so stale results are never appended after fresh
                    // ones.
                    if (posts.isEmpty() || posts.get(posts.size() - 1) != after) return;
                    // An empty page leaves loading true, so the scroll listener makes no further
                    // requests until a refresh runs fetchPosts, which clears the flag once it
                    // completes.
                    if (!querySnapshot.isEmpty()) {
                        for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                            Post post = new Post(doc.getString("bigurl"),
                                    doc.getString("smallurl"), doc.getString("desc"),
                                    doc.getString("postid"), doc.getString("userid"),
                                    doc.getString("groupid"), doc.getString("type"),
                                    doc.getLong("views"),
                                    doc.getLong("likes"),
                                    doc.getLong("shares"),
                                    doc.getDate("timestamp"), doc.getString("topic"),
                                    doc.getString("location_id"), doc.getString("topicId"));
                            // Queued for preloadImages just below.
                            imageUrls.add(doc.getString("bigurl"));
                            posts.add(post);
                        }
                        adapter.notifyDataSetChanged();
                        swipeRefresh.setRefreshing(false);
                        // Preloads only this page's images, because earlier URLs were already
                        // drained from the queue.
                        preloadImages();

                        loading = false; // if there is a result, set loading to false
                    }
                })
                .addOnFailureListener(error -> loading = false); // if cannot retrieve posts set loading to false
    }

    /**
     * Returns true when any network the system reports has the type name WIFI or MOBILE and is
     * connected; networks of any other type count as offline. It returns false if the connectivity
     * service is unavailable.
     */
    private boolean isNetworkAvailable() {
        // check for Internet Connectivity
        ConnectivityManager connectivityManager
                = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifiConnected = false;
        boolean dataConnected = false;
        if (connectivityManager != null) {
            for (NetworkInfo networkInfo
                    : connectivityManager.getAllNetworkInfo()) {
                if (networkInfo.getTypeName().
                        equalsIgnoreCase("WIFI"))
                    if (networkInfo.isConnected())
                        wifiConnected = true;

                if (networkInfo.getTypeName()
                        .equalsIgnoreCase("MOBILE"))
                    if (networkInfo.isConnected())
                        dataConnected = true;
            }
        }
        // if internet is present return true, otherwise false
        return wifiConnected || dataConnected;
    }

    /**
     * Must run after setContentView so the view lookups succeed, and before loadData and the
     * listeners, which use db, userId and the lists created here. userId is null when no user is
     * signed in, and fetchPosts then makes no request.
     */
    private void initViews() {
        userId = FirebaseAuth.getInstance().getUid();
        db = FirebaseFirestore.getInstance();
        swipeRefresh = findViewById(R.id.a_my_posts_srl);
        recyclerView = findViewById(R.id.a_my_posts_rv);
        backButton = findViewById(R.id.a_my_posts_back);
        usernameText = findViewById(R.id.a_my_posts_username);
        profileImage = findViewById(R.id.a_my_posts_pp);
        imageUrls = new ArrayList<>();
        viewedPositions = new ArrayList<>();
        posts = new ArrayList<>();

        // The adapter is created once and holds the posts list made just above, so later changes
        // to posts appear after a notify.
        if (adapter == null) {
            // initialize the adapter
            adapter = new MyPostsAdapter(posts,
                    this, getApplicationContext());
            // set layout manager and adapter to recycler view
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Called on every scroll with the newest last visible position. For example, when position 3
     * becomes the last visible item it is recorded once, and scrolling back to 3 later does
     * nothing. The value -1, reported when no item is visible, is remembered but never written.
     */
    private void recordView() {
        if (!viewedPositions.contains(lastVisibleItem)) {
            viewedPositions.add(lastVisibleItem); // add this position to viewed list
            if (lastVisibleItem != -1) {
                // -1 means there is no visible item
                recordPostView(lastVisibleItem);
            }
        }
    }

    /**
     * Asks Glide to download each queued URL into its disk cache without a target view, so the
     * full image is ready when a row shows it. The queue is then cleared so the next page preloads
     * only its own URLs.
     */
    private void preloadImages() {
        // fetch the queued images ahead of display
        for (int i = 0; i < imageUrls.size(); i++) {
            Glide.with(getApplicationContext())
                    .load(imageUrls.get(i))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                    .preload();
        }
        imageUrls.clear();
    }

    /**
     * The back button closes the activity. Pull-to-refresh empties the list and reloads the first
     * page through fetchPosts, which shows the spinner again and clears loading when done.
     */
    private void setListeners() {
        backButton.setOnClickListener(v -> finish());
        swipeRefresh.setOnRefreshListener(() -> {
            // Offline, the list stays as it is and only the spinner stops.
            if (!isNetworkAvailable()) {
                swipeRefresh.setRefreshing(false);
                showSnackbar("Internet Unavailable");
                return;
            }
            // Set before clearing so that no scroll-triggered page request starts while the list
            // is being reloaded.
            loading = true;
            posts.clear();
            try {
                adapter.notifyDataSetChanged();
            } catch (Exception ignored) {
            }
            if (posts.isEmpty()) {
                if (isNetworkAvailable()) {
                    fetchPosts();
                } else
                    showSnackbar("Internet Unavailable");
            }
        });
    }

    /**
     * On each scroll, updates the last visible position, records a view for it, and requests the
     * next page when no more than ten items remain past it.
     */
    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView
                .OnScrollListener() {
            @Override
            public void onScrolled(
                    RecyclerView recyclerView,
                    int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // For example, with 10 posts loaded and position 0 last visible, the threshold is
                // 10 and 10 <= 10 triggers a load. With 20 loaded and position 9 last visible, 20
                // > 19, so nothing loads.
                loadThreshold = lastVisibleItem + 10;

                recordView();

                try {
                    if (!loading) {
                        // check if loading is false
                        if (totalItemCount <= loadThreshold) {
                            // within ten items past the last visible one
                            loading = true; // set loading to true to avoid repeated loading

                            // If posts is empty, loading stays true here, so paging waits until
                            // fetchPosts clears it.
                            if (!posts.isEmpty()) {
                                // load more posts only if some posts are already loaded
                                if (isNetworkAvailable()) {
                                    loadMorePosts();
                                } else {
                                    // Cleared again when offline so a later scroll can retry.
                                    loading = false;
                                    showSnackbar("Internet Unavailable");
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                    showSnackbar("Please try again later...");
                }
            }
        });
    }

    /**
     * The network is checked once at the start; when offline, neither the profile nor the posts
     * load, and pull-to-refresh is the way to retry the posts.
     */
    private void loadData() {
        if (isNetworkAvailable()) {
            loadUserDetails();
            fetchPosts();
        } else
            showSnackbar("Internet Unavailable");
    }

    /**
     * Shows a short snackbar on the activity's content root, with its text forced to white.
     */
    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make
                (findViewById(android.R.id.content),
                        message, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        TextView tv = sbView.findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Shown only while the activity is resumed, so a late empty result does not open a dialog over
     * another screen. Post Now opens ANewPost, and any exception while the dialog is built or
     * styled is swallowed.
     */
    private void showNoPostsDialog() {
        if (!visible)
            return;
        try {
            androidx.appcompat.app.AlertDialog.Builder builder
                    = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogThemeLight);
            builder.setTitle("You have not posted yet...");
            builder.setPositiveButton("Post Now?", null);
            builder.setNegativeButton("Cancel", null);

            androidx.appcompat.app.AlertDialog dialog = builder.show();

            // set blue color to button
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(getResources().getColor(R.color.blue));
            // increase text size
            Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btn.setTextSize(16);
            btn.setOnClickListener(view -> {
                dialog.dismiss();
                // open the new post screen
                startActivity(new Intent(AMyPosts.this,
                        ANewPost.class));
            });

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setOnClickListener(v -> dialog.dismiss());
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes posts/{postId}/views/{userId} with the viewer id and today's yyyyMMdd number. Because
     * set overwrites, each user has one view document per post, and its day is that of the latest
     * write. Positions at or past the list size, null posts, and posts without an id are skipped.
     */
    private void recordPostView(final int position) {
        if (posts != null)
            if (posts.size() > position)
                // if the size of the post is greater
                // than the position passed
                if (posts.get(position) != null){
                    String postId = posts.get(position).getPostId();

                    if (postId != null && userId != null) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("userid", userId);
                        map.put("day", getTodayDate());

                        FirebaseFirestore.getInstance()
                                .collection("posts")
                                .document(postId)
                                .collection("views")
                                .document(userId)
                                .set(map);
                    }
                }

    }

    /**
     * Returns today's local date as yyyyMMdd digits parsed into a Long, so a later day always
     * gives a larger number.
     */
    private Long getTodayDate() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat df
                = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        cal.add(Calendar.DAY_OF_YEAR, 0);

        Date currentTime = new Date(cal.getTimeInMillis());
        return Long.valueOf(df.format(currentTime));
    }

    /**
     * Fills the header from users/{userId} with the profile picture, cropped to a circle and
     * showing a placeholder while it loads, and with the username. If no user id is known, it
     * shows a message and reads the signed-in uid again for later use.
     */
    private void loadUserDetails() {
        if (userId != null) {
            FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(userId)
                    .get()
                    .addOnSuccessListener(snapshot -> {
                        if (snapshot.exists()) {
                            String pp = snapshot.getString("pp");
                            if (pp != null) {
                                Glide.with(getApplicationContext())
                                        .load(pp)
                                        .centerCrop().circleCrop()
                                        .placeholder(R.drawable.ic_account_black)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(profileImage);
                            }
                            // set the username
                            usernameText.setText(snapshot
                                    .getString("username"));
                        } else
                            showSnackbar("failed to retrieve details");
                    }).addOnFailureListener(error ->
                    showSnackbar(error
                            .getLocalizedMessage()));
        } else {
            showSnackbar("Please try again later");
            userId = FirebaseAuth.getInstance().getUid();
        }
    }

    /**
     * Loads the first ten photo posts of this user, newest first, and appends them to posts. Both
     * success and failure clear loading and stop the spinner, and an empty result shows the
     * no-posts dialog. With no user id, no request is made.
     */
    private void fetchPosts() {

        swipeRefresh.setRefreshing(true);
        loading = true;
        if (userId != null) {
            db.collection("posts")
                    .whereEqualTo("type", "photo")
                    .whereEqualTo("userid", userId)
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .limit(10)
                    .get()
                    .addOnSuccessListener(querySnapshot -> {

                        if (!querySnapshot.isEmpty()) {
                            for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                                Post post = new Post(doc.getString("bigurl"),
                                        doc.getString("smallurl"), doc.getString("desc"),
                                        doc.getString("postid"), doc.getString("userid"),
                                        doc.getString("groupid"), doc.getString("type"),
                                        doc.getLong("views"),
                                        doc.getLong("likes"),
                                        doc.getLong("shares"),
                                        doc.getDate("timestamp"), doc.getString("topic"),
                                        doc.getString("location_id"), doc.getString("topicId"));
                                imageUrls.add(doc.getString("bigurl"));
                                posts.add(post);
                            }
                            adapter.notifyDataSetChanged();

                            swipeRefresh.setRefreshing(false);
                            // Cleared only after the page is in the list, so the scroll listener
                            // cannot start paging from a half-built list.
                            loading = false;

                            // record view for initial post
                            recordPostView(0);
                            preloadImages();
                        } else {
                            // no posts associated with this user id
                            swipeRefresh.setRefreshing(false);
                            loading = false;
                            showNoPostsDialog();
                        }
                    })
                    .addOnFailureListener(error -> {
                        // cannot retrieve the posts, check network connection
                        swipeRefresh.setRefreshing(false);
                        loading = false;
                        showSnackbar(error.getLocalizedMessage());
                    });
        }
    }

    /**
     * initViews must run first, because loadData and both listener setups use the views, db and
     * lists it creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_my_posts);
        initViews();
        loadData();
        setListeners();
        setupScrollListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the no-posts dialog from opening while the activity is not in the foreground.
        visible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }
}
