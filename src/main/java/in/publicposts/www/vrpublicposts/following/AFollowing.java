/*
 * Shows a two-column grid with the newest post of each user the signed-in user follows, paging
 * through users/{uid}/following in ascending userid order. loadFollowing fetches the first 10
 * followed ids. loadPostsForUsers runs one query per id and appends the results to the posts list
 * shared with the adapter. Near the end of the grid, the scroll listener passes the last id of the
 * current page to loadMoreFollowing as a cursor for the next 6. The loading flag keeps pages from
 * overlapping, and followingIds holds only the latest page, so its last element is always the
 * cursor.
 */
package in.publicposts.www.vrpublicposts.following;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import app.models.Post;
import app.adapters.FollowingPostsAdapter;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.search.ASearch;

import java.util.ArrayList;

public class AFollowing extends AppCompatActivity {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Two columns; the scroll listener reads the item count and last visible position from it.
     */
    private final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
    private FollowingPostsAdapter adapter;
    /**
     * Starts true so scrolling during the first layout cannot trigger paging before any page is
     * loaded.
     */
    private Boolean loading = true;
    /**
     * Set once onResume starts the first load, so later resumes do not reload.
     */
    private Boolean loaded =false;
    private Boolean resumed = false;
    private FirebaseFirestore firestore;
    /**
     * Cleared by loadMoreFollowing and reloadPosts; once empty, the scroll listener stops paging.
     */
    private ArrayList<String> followingIds;
    private ArrayList<Post> posts;
    /**
     * URLs queued for Glide preloading, emptied after each preload pass.
     */
    private ArrayList<String> imageUrls;
    private int totalItemCount = 0;
    private int lastVisible = 0;
    private int visibleLimit = 10;
    private String userId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_following);
        initViews();
        setupRefresh();
        setupScrollListener();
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

        // Loads only on the first resume that has a uid, an empty list and a network; if the
        // network is missing, a later resume tries again.
        if (!loaded) {
            if (userId != null) {
                if(posts.isEmpty()){
                    if (isNetworkAvailable()) {
                        loadFollowing();
                        loaded = true;
                    } else {
                        showSnackbar("Internet Unavailable");
                    }
                }
            }
        }
    }

    private void initViews() {
        userId = FirebaseAuth.getInstance().getUid();
        firestore = FirebaseFirestore.getInstance();
        recyclerView = findViewById(R.id.f_following_rv);
        swipeRefresh = findViewById(R.id.f_following_srl);
        followingIds = new ArrayList<>();
        posts = new ArrayList<>();
        imageUrls = new ArrayList<>();
        if (adapter == null) {
            adapter = new FollowingPostsAdapter(posts, this, getApplicationContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Warms Glide's disk cache for the queued URLs so the grid cells load from disk, then clears
     * the queue so URLs are not preloaded twice.
     */
    private void preloadImages(){
        for (int i = 0; i < imageUrls.size(); i++)
            com.bumptech.glide.Glide.with(getApplicationContext())
                    .load(imageUrls.get(i))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                    .preload();

        imageUrls.clear();

    }

    private void setupRefresh() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (isNetworkAvailable()) {
                    reloadPosts();
                } else {
                    showSnackbar("Internet Unavailable");
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();
                // With the last visible position at 5, the limit is 15, so a grid of 12 items (12
                // <= 15) starts the next page.
                visibleLimit = lastVisible + 10;

                if (!loading && totalItemCount <= visibleLimit) {
                    if (!followingIds.isEmpty() && userId != null) {
                        if (isNetworkAvailable()) {
                            loading = true;
                            // The last id of the current page is the cursor for whereGreaterThan
                            // in loadMoreFollowing.
                            loadMoreFollowing(followingIds.get(followingIds.size() - 1));
                        } else {
                            showSnackbar("Internet Unavailable");
                        }
                    }
                }
            }
        });
    }

    /**
     * The adapter is told about the emptied list before the reload, so the grid clears at once and
     * no stale posts stay on screen.
     */
    private void reloadPosts() {
        followingIds.clear();
        posts.clear();
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            showSnackbar(e.getLocalizedMessage());
        }

        if (followingIds.isEmpty()) {
            if (posts.isEmpty()) {
                if (userId != null) {
                    loadFollowing();
                }
            }
        }
    }

    private void showSnackbar(final String s) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), s, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Skipped while paused, since the dialog needs an activity in the foreground.
     */
    private void showNotFollowingDialog() {
        if (!resumed)
            return;
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(AFollowing.this, R.style.AlertDialogThemeLight);
        builder.setTitle("You are not following anyone...");
        builder.setPositiveButton("Follow Now?", null);
        builder.setNegativeButton("Cancel", null);
        final androidx.appcompat.app.AlertDialog dialog = builder.show();

        // The builder was given null listeners, so the click handlers are set on the buttons
        // here instead.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.blue));
        dialog.setCanceledOnTouchOutside(false);
        final Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setTextSize(16);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                startActivity(new Intent(AFollowing.this, ASearch.class));
            }
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Each followed id gets its own query for its single newest post by timestamp, so the grid
     * shows at most one post per user, in the order the answers arrive.
     */
    private void loadPostsForUsers(ArrayList<String> userIDs) {
        if (!userIDs.isEmpty()) {
            for (int i = 0; i < userIDs.size(); i++) {
                loading = true;
                firestore.collection("posts")
                        .whereEqualTo("userid", userIDs.get(i))
                        .orderBy("timestamp", Query.Direction.DESCENDING).limit(1L)
                        .get()
                        .addOnSuccessListener(queryDocumentSnapshots -> {
                            if (!queryDocumentSnapshots.isEmpty()) {
                                for (DocumentSnapshot d : queryDocumentSnapshots.getDocuments()) {
                                    // Documents without a postid are skipped, and their image is
                                    // not queued for preloading either.
                                    if (d.getString("postid") != null) {
                                        final Post post = new Post(d.getString("bigurl"),
                                                d.getString("userid"),
                                                null,
                                                null);

                                        imageUrls.add(d.getString("bigurl"));
                                        posts.add(post);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                preloadImages();
                                // Only a non-empty result clears the flag here; an empty one
                                // relies on the reset at the end of the method.
                                loading = false;
                            }
                        }).addOnFailureListener(e -> {
                    showSnackbar(e.getLocalizedMessage());
                    swipeRefresh.setRefreshing(false);
                    loading = false;
                });
            }
        }
        // These run as soon as the queries are issued, not when they finish, so paging is
        // unblocked and the refresh spinner stops before any post arrives.
        loading = false;
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Fetches the first 10 followed ids. An empty result shows the not-following dialog; without a
     * uid, the uid is read again and a retry message is shown.
     */
    private void loadFollowing() {
        if (userId != null) {
            swipeRefresh.setRefreshing(true);
            loading = true;
            firestore.collection("users")
                    .document(userId)
                    .collection("following")
                    .orderBy("userid", Query.Direction.ASCENDING)
                    .limit(10L)
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        if (!queryDocumentSnapshots.isEmpty()) {
                            for (DocumentSnapshot d : queryDocumentSnapshots.getDocuments()) {
                                followingIds.add(d.getString("userid"));
                            }
                            loadPostsForUsers(followingIds);


                        } else {
                            loading = false;
                            swipeRefresh.setRefreshing(false);
                            showNotFollowingDialog();
                        }
                    })
                    .addOnFailureListener(e -> {
                        loading = false;
                        swipeRefresh.setRefreshing(false);
                        showSnackbar(e.getLocalizedMessage());
                    });

        } else {
            userId = FirebaseAuth.getInstance().getUid();
            showSnackbar("Please try again later.");
        }
    }

    /**
     * Fetches the next 6 ids after the cursor. The list is cleared first so only the new page's
     * users are queried. An empty or failed result leaves followingIds empty, which stops further
     * paging until a refresh.
     */
    private void loadMoreFollowing(String document) {
        followingIds.clear();
        loading = true;
        firestore.collection("users")
                .document(userId)
                .collection("following")
                .orderBy("userid", Query.Direction.ASCENDING)
                .whereGreaterThan("userid", document)
                .limit(6L)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    if (!queryDocumentSnapshots.isEmpty()) {
                        for (DocumentSnapshot d : queryDocumentSnapshots.getDocuments()) {
                            followingIds.add(d.getString("userid"));
                        }
                        loadPostsForUsers(followingIds);


                    } else {
                        loading = false;
                    }
                })
                .addOnFailureListener(e -> loading = false);
    }

    /**
     * Returns true only when a WIFI or MOBILE network reports connected; other network types do
     * not count.
     */
    private boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        boolean wifiAvailable = false;
        boolean mobileAvailable = false;
        if (connectivityManager != null) {
            final NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo inf : networkInfo) {
                if (inf.getTypeName().equalsIgnoreCase("WIFI")) {
                    if (inf.isConnected())
                        wifiAvailable = true;
                }
                if (inf.getTypeName().equalsIgnoreCase("MOBILE")) {
                    if (inf.isConnected())
                        mobileAvailable = true;
                }
            }
        }
        return wifiAvailable || mobileAvailable;
    }
}
