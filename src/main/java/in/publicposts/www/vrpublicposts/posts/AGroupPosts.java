/*
 * Shows one group's photo posts, newest first, to a user who may not be a member yet, and loads
 * more pages from Firestore as the list scrolls. onCreate sets up the views and an adapter that
 * shares the postItems list, loads the group header, fetches a first page of four posts, and
 * attaches the click and scroll listeners. Each later page holds up to five posts and starts below
 * the timestamp of the last loaded post. The posts and postItems lists grow in step, and the
 * isLoading and endReached flags decide whether another fetch may start. Scrolling records one
 * view per list position, and the join sheet leads to the member posts screen, either after a
 * membership check or after a two-sided membership write.
 */
package in.publicposts.www.vrpublicposts.posts;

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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdsManager;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import app.models.FeedItem;
import app.models.Post;
import app.dialog.ContinueSheet;
import app.adapters.GroupPostsAdapter;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.groups.AGroupAccount;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Receives the join sheet's choice through onContinue.
 */
public class AGroupPosts extends AppCompatActivity implements NativeAdsManager.Listener, ContinueSheet.ContinueListener {

    /**
     * The scroll listener reads the item count and the last visible position from this same
     * manager, so it must be the one set on postsRecyclerView.
     */
    private final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    private String groupId, userId;
    /**
     * Kept in step with postItems: each fetched post is appended to both, so an index into posts
     * matches the same FeedItem.
     */
    private ArrayList<Post> posts;
    /**
     * Holds the URLs waiting for preloadImages and is emptied after each batch.
     */
    private ArrayList<String> imageUrls;
    private ArrayList<FeedItem> postItems;
    /**
     * Holds the positions already seen by trackVisibleItem, so each position reports a view at
     * most once until a refresh clears the list.
     */
    private ArrayList<Integer> viewedPositions;
    /**
     * The scroll listener sets these on every scroll; loadThreshold is the last visible position
     * plus five.
     */
    private int totalItemCount, lastVisibleItem, loadThreshold;
    private ContinueSheet joinSheet;
    private FirebaseFirestore firestore;
    private RecyclerView postsRecyclerView;
    private GroupPostsAdapter postsAdapter;
    private SwipeRefreshLayout swipeRefresh;

    private ImageView groupPicView;
    private TextView groupNameView;
    private ImageView backButton;
    private TextView joinButton;

    /**
     * isLoading starts true, so scroll events that come before the first page arrives fetch
     * nothing. resumed lets showNoPostsDialog skip when the screen is not in front.
     */
    private Boolean isLoading = true, endReached = false, resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_group_posts);
        initViews();
        loadInitialData();
        setClickListeners();
        setupScrollListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so that an empty result arriving while the screen is paused does not show the
        // no-posts dialog.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Runs on every return to the screen, so the header and the join button's visibility pick
        // up changes made while the user was away.
        loadGroupDetails();
    }
    // Initialization
    private void initViews() {

        // Without a groupid extra, groupId stays null, and the loaders, the join flow and the
        // navigation to the group account all skip their work.
        String groupIntent = getIntent().getStringExtra("groupid");
        if (groupIntent != null) {
            groupId = groupIntent;
        }

        groupPicView = findViewById(R.id.a_group_posts_pp);
        joinButton = findViewById(R.id.a_group_posts_join);
        groupNameView = findViewById(R.id.a_group_posts_groupname);
        backButton = findViewById(R.id.a_group_posts_back);
        firestore = FirebaseFirestore.getInstance();
        swipeRefresh = findViewById(R.id.a_group_posts_srl);
        postsRecyclerView = findViewById(R.id.a_group_posts_rv);

        userId = FirebaseAuth.getInstance().getUid();
        posts = new ArrayList<>();
        imageUrls = new ArrayList<>();
        postItems = new ArrayList<>();
        viewedPositions = new ArrayList<>();

        // Initialize adapter if null
        if (postsAdapter == null) {
            // Requests up to ten native ads and hands the manager to the adapter. The adapter
            // holds postItems itself, so appending to that list and then calling
            // notifyDataSetChanged is what updates the screen.
            NativeAdsManager adsManager = new NativeAdsManager(this, "YOUR_NATIVE_AD_PLACEMENT_ID", 10);
            adsManager.loadAds();
            adsManager.setListener(this);
            postsAdapter = new GroupPostsAdapter(postItems, this, getApplicationContext(), adsManager);
            postsRecyclerView.setLayoutManager(layoutManager);
            postsRecyclerView.setAdapter(postsAdapter);
        }
    }

    private void showJoinSheet(String groupId) {
        if (groupId != null) {
            String message = "Please wait while we add you to the group!";
            // The sheet reports its outcome to onContinue along with this groupId. It cannot be
            // cancelled, so it stays up until hideJoinSheet or openMemberPosts dismisses it.
            joinSheet = new ContinueSheet(message, groupId);
            joinSheet.setCancelable(false);
            joinSheet.show(getSupportFragmentManager(), joinSheet.getTag());
        }
    }


    // Data Loading Methods
    private void loadInitialData() {

        // When offline at start, only a snackbar is shown; posts load again only through pull to
        // refresh, while a resume reloads just the header.
        if (isInternetAvailable()) {
            loadGroupDetails();
            fetchLatestPosts();
        } else {
            showSnackbar("Internet Unavailable");
        }
    }

    private void preloadImages() {
        // Pulls each queued image into Glide's caches without a target, so the list can bind them
        // sooner. Clearing the queue afterwards keeps the next batch from preloading these URLs
        // again.
        for (int i = 0; i < imageUrls.size(); i++) {
            Glide.with(getApplicationContext()).load(imageUrls.get(i)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).preload();
        }
        imageUrls.clear();
    }


    // Click Listeners
    private void setClickListeners() {
        backButton.setOnClickListener(v -> finish());

        // An offline refresh must stop the spinner itself, because no fetch will run to stop it.
        swipeRefresh.setOnRefreshListener(() -> {
            if (isInternetAvailable()) {
                refreshPosts();
            } else {
                showSnackbar("Internet Unavailable");
                swipeRefresh.setRefreshing(false);

            }
        });

        // The picture and the name both open the group's account screen with the same groupid
        // extra.
        groupPicView.setOnClickListener(v -> {
            if (groupId != null) {
                Intent groupAccount = new Intent(AGroupPosts.this, AGroupAccount.class);
                groupAccount.putExtra("groupid", groupId);
                startActivity(groupAccount);
            }
        });

        groupNameView.setOnClickListener(v -> {
            if (groupId != null) {
                Intent groupAccount = new Intent(AGroupPosts.this, AGroupAccount.class);
                groupAccount.putExtra("groupid", groupId);
                startActivity(groupAccount);
            }
        });

        joinButton.setOnClickListener(v -> {
            showJoinSheet(groupId);
        });
    }

    // Data Management
    private void refreshPosts() {
        // Emptying posts also makes any fetchNextPage result still on its way drop itself, because
        // its captured last post is no longer at the end of the list.
        posts.clear();
        postItems.clear();

        // Cleared so that the positions of the reloaded list can record views again.
        viewedPositions.clear();
        postsAdapter.notifyDataSetChanged();


        // Reset so that paging can continue once the first page has reloaded.
        endReached = false;
        if (postItems.isEmpty() && posts.isEmpty() && groupId != null) {
            fetchLatestPosts();
        }
    }

    // Adds the membership entry on both the group side and the user side
    private void joinGroup(String groupId, String userId) {
        if (userId != null && groupId != null) {

            // Both set calls run in one transaction, so the group's user entry and the user's
            // group entry are written together or not at all. Each set replaces any entry already
            // at its path.
            FirebaseFirestore.getInstance().runTransaction(transaction -> {

                Map<String, Object> groupMap = new HashMap<>();
                groupMap.put("userid", userId);
                groupMap.put("timestamp", FieldValue.serverTimestamp());
                transaction.set(FirebaseFirestore.getInstance()
                        .collection("groups")
                        .document(groupId).collection("users")
                        .document(userId), groupMap);

                Map<String, Object> userMap = new HashMap<>();
                userMap.put("groupid", groupId);
                userMap.put("timestamp", FieldValue.serverTimestamp());
                transaction.set(FirebaseFirestore.getInstance()
                        .collection("users")
                        .document(userId).collection("groups")
                        .document(groupId), userMap);

                // The transaction returns nothing; its success alone sends the user on to the
                // member screen.
                return null;
            }).addOnSuccessListener(aVoid -> openMemberPosts(groupId))
                    .addOnFailureListener(exception -> {
                        hideJoinSheet();
                        showSnackbar(exception.getLocalizedMessage());
                    });
        } else {
            hideJoinSheet();
            showSnackbar("Please try again later...");
        }
    }

    /**
     * Three gates: no fetch running, the end not yet reached, and totalItemCount within
     * loadThreshold. Example: last visible position 3 gives a threshold of 8, so the check passes
     * while totalItemCount is 8 or less.
     */
    private void loadMoreIfNeeded() {
        if (!isLoading && totalItemCount <= loadThreshold && !endReached) {
            // When offline, every scroll event that passes the gates shows this snackbar again.
            if (isInternetAvailable()) {
                loadMorePosts();
            } else {
                showSnackbar("Internet unavailable!");
            }
        }
    }

    // UI Helpers
    private void showSnackbar(String message) {
        // The snackbar is anchored to the activity's content root, and its text colour is forced
        // to white.
        Snackbar snack = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);

        View view = snack.getView();

        TextView text_view = view.findViewById(R.id.snackbar_text);


        text_view.setTextColor(Color.WHITE);
        snack.show();
    }

    private void showNoPostsDialog() {
        // An empty first page that arrives after onPause shows no dialog.
        if (!resumed) {
            return;
        }
        try
        {
            AlertDialog.Builder builder = null;

            builder = new AlertDialog.Builder(this,R.style.AlertDialogThemeLight);

            String message = "There are no Posts in this Group...";
            builder.setTitle(message);

            String buttonMessage = "Dismiss Now?";

            // The null listener is replaced below, so the positive button finishes the screen as
            // well as closing the dialog.
            builder.setPositiveButton(buttonMessage, null);
            final AlertDialog alertDialog = builder.show();

            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(this.getResources().getColor(R.color.blue));
            Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

            okButton.setTextSize(16);

            okButton.setOnClickListener(v -> {
                alertDialog.dismiss();
                finish();
            });

            Button cancelButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

            cancelButton.setOnClickListener(v -> {
                alertDialog.dismiss();

            });


        }
        catch (Exception e)
        {

        }
    }

    private void recordView(int position) {

        // Skips positions past the end of posts, for example lastVisibleItem 6 when only 5 posts
        // are held.
        if (posts != null && posts.size() > position && posts.get(position) != null) {
            String postId = posts.get(position).getPostId();
            if (postId != null && userId != null) {


                // There is one document per user per post under views, and set overwrites it, so a
                // repeat view only updates the day key.
                Map<String, Object> map = new HashMap<>();
                map.put("day", todayDateKey());
                FirebaseFirestore.getInstance().collection("posts").document(postId).collection("views").document(userId).set(map);
            }
        }

    }

    private void onJoinClicked(String groupId) {
        // Reads the signed-in user again here instead of using the userId field.
        String userId = FirebaseAuth.getInstance().getUid();

        if (userId != null && groupId != null) {

            // Membership is the users/{userId}/groups/{groupId} document. If it already exists,
            // the write is skipped and the user goes straight to the member screen.
            FirebaseFirestore.getInstance().collection("users").document(userId).collection("groups").document(groupId)
                    .get().addOnSuccessListener(documentSnapshot -> {
                if (documentSnapshot.exists()) {
                    // Already a member
                    openMemberPosts(groupId);
                } else {
                    // Not a member, join the group
                    joinGroup(groupId, userId);
                }
            })
                    .addOnFailureListener(exception -> {
                        hideJoinSheet();
                        showSnackbar(exception.getLocalizedMessage());
                    });

        } else {
            hideJoinSheet();
            showSnackbar("Please try again later...");
        }
    }

    private void hideJoinSheet() {
        // Does nothing when no sheet has been shown.
        if (joinSheet != null) {
            joinSheet.dismiss();
        }
    }

    /**
     * Builds a number from today's year, month and day digits in that order, using the default
     * time zone, so a later day always gives a larger key.
     */
    private Long todayDateKey() {

        Calendar calendar=Calendar.getInstance();
        String dateFormat = "yyyyMMdd";

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        calendar.add(Calendar.DAY_OF_YEAR,0);
        long date=calendar.getTimeInMillis();
        return Long.valueOf(sdf.format(new Date(date)));

    }

    private void loadGroupDetails() {
        if (groupId == null) return;

        // The header read and the membership check below are independent requests, and neither
        // waits for the other.
        FirebaseFirestore.getInstance().collection("groups")
                .document(groupId)
                .get()
                .addOnSuccessListener(documentSnapshot -> {
            // grouppp holds the picture URL; the placeholder shows while it loads or when the
            // field is missing.
            if (documentSnapshot.exists()) {
                Glide.with(getApplicationContext())
                        .load(documentSnapshot.getString("grouppp"))
                        .centerCrop()
                        .circleCrop()
                        .placeholder(R.mipmap.ic_groups_whitish)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(groupPicView);

                groupNameView.setText(documentSnapshot.getString("groupname"));
            } else {
                showSnackbar("Cant retrieve details");
            }
        });

        if (userId != null) {
            firestore.collection("users").document(userId).collection("groups").document(groupId)
                    .get().addOnSuccessListener(documentSnapshot -> {
                // A member sees no join button. A non-member sees it, and so does a member whose
                // membership document is not yet readable.
                joinButton.setVisibility(documentSnapshot.exists() ? View.GONE : View.VISIBLE);
            });
        }
    }
    private void loadMorePosts() {
        // A next page needs a last post to page from, so an empty list fetches nothing here.
        if (posts.size() > 0) {
            fetchNextPage();
        }
    }

    // Network Operations
    private void fetchLatestPosts() {
        // isLoading is set before the request, so scrolling cannot start a next page while the
        // first page is still loading.
        if (groupId != null) {
            isLoading = true;
            swipeRefresh.setRefreshing(true);
            isLoading=true;
            // Filters on type and groupid and sorts by timestamp descending; Firestore needs a
            // matching composite index for this query.
            firestore.collection("posts")
                    .whereEqualTo("type","photo")
                    .whereEqualTo("groupid", groupId)
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .limit(4)
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        if (!queryDocumentSnapshots.isEmpty()) {

                            for (DocumentSnapshot doc : queryDocumentSnapshots.getDocuments()) {

                                // Each getter returns null for a field the document lacks.
                                Post post = new Post(doc.getString("bigurl"),
                                        doc.getString("smallurl"),
                                        doc.getString("desc"),
                                        doc.getString("postid"),
                                        doc.getString("userid"),
                                        doc.getString("groupid"),
                                        doc.getString("type"),
                                        doc.getLong("views"),
                                        doc.getLong("likes"),
                                        doc.getLong("shares"),
                                        doc.getDate("timestamp"),
                                        doc.getString("topic"),
                                        doc.getString("location_id"),
                                        doc.getString("topicId"));

                                posts.add(post);
                                // Each post is wrapped with type 0 and appended in the same order
                                // as posts.
                                postItems.add(new FeedItem(0,post));
                                imageUrls.add(doc.getString("bigurl"));
                                postsAdapter.notifyDataSetChanged();

                            }


                            // The first post can be on screen before any scroll event happens, so
                            // its view is recorded here. Position 0 is not added to
                            // viewedPositions.
                            recordView(0);
                            isLoading = false;
                            preloadImages();
                            swipeRefresh.setRefreshing(false);
                        } else {
                            // No posts at all: endReached stops paging, and the dialog offers to
                            // leave the screen.
                            swipeRefresh.setRefreshing(false);
                            isLoading = false;
                            endReached = true;
                            showNoPostsDialog();
                        }
                    }).addOnFailureListener(e -> {
                // Failure clears the flags, so a later scroll or refresh can try again.
                swipeRefresh.setRefreshing(false);
                isLoading = false;
                showSnackbar(e.getLocalizedMessage());
            });
        }

    }


    private void fetchNextPage() {
        isLoading = true;
        // A refresh empties the list while this page is on its way; then the page is dropped.
        Post after = posts.get(posts.size() - 1);

        // Uses the same filter and order as the first page, continuing strictly below the last
        // loaded timestamp, five posts at a time. Example: with posts t4 to t1 loaded, the next
        // page holds up to five posts older than t1.
        firestore.collection("posts")
                .whereEqualTo("type","photo")
                .whereEqualTo("groupid", groupId)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .whereLessThan("timestamp", posts.get(posts.size() - 1).getTimestamp())
                .limit(5)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    // The check compares object identity. A refreshed list holds new Post objects,
                    // so even a list of the same posts fails the check.
                    if (posts.isEmpty() || posts.get(posts.size() - 1) != after) return;
                    if (!queryDocumentSnapshots.isEmpty()) {
                        for (DocumentSnapshot doc : queryDocumentSnapshots.getDocuments()) {
                            Post post = new Post(doc.getString("bigurl"),
                                    doc.getString("smallurl"),
                                    doc.getString("desc"),
                                    doc.getString("postid"),
                                    doc.getString("userid"),
                                    doc.getString("groupid"),
                                    doc.getString("type"),
                                    doc.getLong("views"),
                                    doc.getLong("likes"),
                                    doc.getLong("shares"),
                                    doc.getDate("timestamp"),
                                    doc.getString("topic"),
                                    doc.getString("location_id"),
                                    doc.getString("topicId"));
                            posts.add(post);
                            imageUrls.add(doc.getString("bigurl"));
                            postItems.add(new FeedItem(0,post));
                            postsAdapter.notifyDataSetChanged();
                        }

                        isLoading = false;
                        preloadImages();
                        swipeRefresh.setRefreshing(false);
                    } else {
                        // An empty page ends paging until a refresh resets endReached.
                        isLoading = false;
                        endReached = true;
                    }
                }).addOnFailureListener(e -> {
            // Only the flag is cleared; no message is shown, and a later scroll may try again.
            isLoading = false;

        });
    }


    // Navigation
    private void openMemberPosts(String id) {
        // Finishing first removes this non-member screen from the back stack, so pressing back on
        // the member screen does not return here.
        hideJoinSheet();
        finish();
        Intent memberPosts = new Intent(AGroupPosts.this, AGroupMemberPosts.class);
        memberPosts.putExtra("groupid", id);
        startActivity(memberPosts);
    }


    /**
     * Returns true when any network reported as WIFI or MOBILE is connected; any other network
     * type counts as offline. A missing ConnectivityManager gives false.
     */
    private boolean isInternetAvailable() {
        boolean wifiAvailable = false;
        boolean mobileAvailable = false;
        ConnectivityManager conManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (conManager != null) {
            NetworkInfo[] networkInfo = conManager.getAllNetworkInfo();
            for (NetworkInfo netInfo : networkInfo) {

                if (netInfo.getTypeName().equalsIgnoreCase("WIFI"))
                    if (netInfo.isConnected())
                        wifiAvailable = true;
                if (netInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (netInfo.isConnected())
                        mobileAvailable = true;
            }
        }
        return wifiAvailable || mobileAvailable;
    }

    private void setupScrollListener() {
        postsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Recomputed on every scroll, so loadMoreIfNeeded sees the current counts.
                totalItemCount=layoutManager.getItemCount();
                lastVisibleItem=layoutManager.findLastVisibleItemPosition();
                loadThreshold=lastVisibleItem+5;

                trackVisibleItem();

                loadMoreIfNeeded();

            }
        });
    }

    // Records a view only once per position
    private void trackVisibleItem() {
        if (!viewedPositions.contains(lastVisibleItem)){
            viewedPositions.add(lastVisibleItem);
            // -1 means no item is visible. It is still stored so the check is not repeated, but no
            // view is recorded for it.
            if (lastVisibleItem!=-1){
                recordView(lastVisibleItem);
            }

        }
    }

    // Dialog Callbacks
    @Override
    public void onContinue(String clicked, String groupId) {
        // Any value other than "continue" just closes the sheet.
        if (clicked.equals("continue")) {
            onJoinClicked(groupId);
        } else {
            hideJoinSheet();
        }
    }

    @Override
    public void onAdError(AdError adError) {

    }

    @Override
    public void onAdsLoaded() {

    }
}
