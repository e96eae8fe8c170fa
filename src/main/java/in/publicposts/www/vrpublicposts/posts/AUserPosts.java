/*
 * Shows one user's photo posts as a paged, refreshable list, under a header with the profile
 * picture, username and a follow toggle. initViews reads the shown user's id from the intent and
 * the signed-in id from FirebaseAuth, then builds the lists and the adapter. loadUserHeader and
 * loadPosts fill the header and a first page of four posts. Scrolling records views and requests
 * pages of five older posts, guarded by the isLoading and noMorePosts flags. posts, feedItems and
 * loadedPostIds grow together in each page callback and are emptied together by refreshPosts.
 */
package in.publicposts.www.vrpublicposts.posts;

import android.content.Context;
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
import com.google.firebase.messaging.FirebaseMessaging;

import app.models.Post;

import app.adapters.PostsAdapter;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.account.AUserAccount;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AUserPosts extends AppCompatActivity implements NativeAdsManager.Listener{

    private ImageView profileImage;
    private TextView usernameText;
    private TextView followButton;
    private RecyclerView recyclerView;
    private FirebaseFirestore firestore;
    private SwipeRefreshLayout swipeRefresh;
    private String userId;
    private String currentUserId;
    /**
     * This is built at construction with the activity as context and attached in initViews; the
     * scroll listener reads item counts and positions from it.
     */
    private final LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL,false);
    /**
     * It starts true, so no scroll-driven page request runs before the first page has answered.
     */
    private Boolean isLoading = true;
    /**
     * Set once a query returns no documents; only refreshPosts clears it.
     */
    private Boolean noMorePosts = false;
    /**
     * onResume and onPause toggle this flag, and showNoPostsDialog uses it to skip the dialog
     * while the screen is not in the foreground.
     */
    private Boolean isResumed= false;
    private int totalItemCount = 0;
    private int lastVisible = 0;
    /**
     * Recomputed on each scroll as the last visible position plus 10; loadMorePosts compares the
     * item count against it.
     */
    private int loadThreshold = 10;

    private ArrayList<app.models.FeedItem> feedItems;
    private ArrayList<Post> posts;
    private ArrayList<String> imageUrls;
    /**
     * Holds last-visible positions already handled, so each position is recorded at most once
     * until a refresh clears the list.
     */
    private ArrayList<Integer> loadedPositions;
    /**
     * Holds post ids already in the list; both loaders skip documents whose "postid" appears here,
     * so overlapping pages add no duplicates.
     */
    private ArrayList<String> loadedPostIds;

    private PostsAdapter feedAdapter;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_user_posts);
        initViews();
        loadInitialData();
        setupClickListeners();
        setupScrollListener();
    }

    /**
     * Has Glide fetch each queued full-size image ahead of display, caching with the ALL disk
     * strategy. It then empties the queue, so the next page preloads only its own URLs.
     */
    private void preloadImages(){
        for(int i= 0; i<imageUrls.size(); i++){
            Glide.with(getApplicationContext()).load(imageUrls.get(i)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).preload();
        }
        imageUrls.clear();
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(view -> finish());
        profileImage.setOnClickListener(view -> openAccount());
        usernameText.setOnClickListener(view -> openAccount());
        // Refresh and follow both need a connection. Without one, the spinner is stopped and a
        // snackbar is shown instead of sending a request.
        swipeRefresh.setOnRefreshListener(()-> { if(isNetworkAvailable()){
            refreshPosts();
        } else { swipeRefresh.setRefreshing(false); showSnackbar("Internet Unavailable"); }});
        followButton.setOnClickListener(view ->{ if(isNetworkAvailable()){
            toggleFollow();
        } else showSnackbar("Internet Unavailable");});
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();
                // For example, with the last visible position at 3 the threshold becomes 13. A
                // list of 9 items may then page, while a list of 20 waits until position 10 or
                // beyond is visible.
                loadThreshold = lastVisible + 10;
                // View tracking runs before the paging check on every scroll callback.
                trackScrollPosition();
                loadMorePosts();
            }
        });
    }

    private void loadInitialData() {
        // Offline, neither the header nor the posts are requested. A later swipe refresh reloads
        // only the posts, never the header.
        if (isNetworkAvailable()) {
            loadUserHeader();
            loadPosts();
        } else {
            showSnackbar("Internet Unavailable");
        }
    }

    /**
     * Required by NativeAdsManager.Listener; both callbacks do nothing here.
     */
    @Override
    public void onAdsLoaded() {
    }

    @Override
    public void onAdError(AdError adError) {
    }

    private void openAccount(){
        // Opens the account screen for the shown user, passing the id under the same "userid" key
        // this activity reads.
        if(userId!=null){
            Intent i = new Intent(this, AUserAccount.class);
            i.putExtra("userid", userId);
            startActivity(i);
        }
    }

    private void refreshPosts(){
        // Clears posts, feed items, recorded positions, loaded ids and noMorePosts, redraws the
        // emptied adapter and swallows any exception from that. Because both lists were just
        // cleared, the emptiness check passes and loadPosts fetches the first page again. Clearing
        // loadedPositions lets views be recorded afresh.
        posts.clear();
        feedItems.clear();
        noMorePosts = false;
        loadedPositions.clear();
        loadedPostIds.clear();
        try{
            feedAdapter.notifyDataSetChanged();
        } catch (Exception e){
            //do nothing
        }
        if(feedItems.isEmpty() && posts.isEmpty())loadPosts();
    }

    private void loadMorePosts(){
        // Paging is skipped while a request is in flight, after a page came back empty, or when
        // totalItemCount is past loadThreshold.
        if(isLoading||totalItemCount>loadThreshold||noMorePosts)return;
        // Once past the flag checks, a missing connection only shows a snackbar; the next scroll
        // callback tries again.
        if(isNetworkAvailable()){
            loadMoreIfNeeded();
        } else {
            showSnackbar("Internet unavailable!");
        }
    }

    private void showSnackbar(String text){
        // The snackbar is anchored on the activity's root content view, and its text view is found
        // by the Material snackbar_text id to force white text.
        Snackbar snackbar = Snackbar.make(
                findViewById(android.R.id.content),
                text, Snackbar.LENGTH_SHORT
        );
        View view = snackbar.getView();
        TextView snackbarText = view.findViewById(R.id.snackbar_text);
        snackbarText.setTextColor(Color.WHITE);
        snackbar.show();
    }

    private void showNoPostsDialog(){
        //don't show the dialog if paused
        if(!isResumed)return;
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogThemeLight);
            builder.setTitle("User has not posted yet...");
            builder.setPositiveButton("Dismiss Now?",null);
            AlertDialog dialog = builder.show();
            // AlertDialog.getButton returns null until the dialog is shown, so these lookups
            // depend on builder.show(); any exception is swallowed by the catch. The positive button
            // also closes the screen, the negative one only the dialog.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(getResources().getColor(R.color.blue));
            Button button= dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTextSize(16);
            // Setting the button's click listener after show replaces the dialog's automatic
            // dismiss, so this listener dismisses explicitly and then closes the activity.
            button.setOnClickListener(view -> {
                dialog.dismiss();
                finish();
            });
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setOnClickListener(view -> dialog.dismiss());
        } catch(Exception e){
            //do nothing
        }
    }

    /**
     * Writes a view record for the post at pos to posts/{postId}/views/{currentUserId}, holding
     * the viewer id and today's date number. The document id is the viewer's id, so repeat views
     * by one user overwrite a single record and update its day. Positions at or past the list's
     * end, null posts and a signed-out user are skipped, and the write's outcome is not observed.
     */
    private void recordView(int pos){
        if(posts==null)return;
        if(posts.size()<=pos)return;
        if(posts.get(pos)==null)return;
        String postId = posts.get(pos).getPostId();
        if(postId!=null&&currentUserId!=null){
            Map<String, Object> viewMap = new HashMap<>();
            viewMap.put("userid", currentUserId);
            viewMap.put("day", getTodayDate());
            FirebaseFirestore.getInstance().collection("posts").document(postId)
                    .collection("views").document(currentUserId)
                    .set(viewMap);
        }
    }

    /**
     * The action depends on the button's current text. The literal "follow" creates both link
     * documents, "following" deletes them, and any other text does nothing. Each transaction
     * changes users/{me}/following/{them} and users/{them}/followers/{me} together. The label
     * changes before the transaction starts, and no listener watches the outcome.
     */
    private void toggleFollow(){
        if(userId!=null&&currentUserId!=null) {
            if (followButton.getText().toString().equals("follow")) {
                followButton.setText(R.string.following);
                Map<String, Object> user = new HashMap<>();
                user.put("userid", userId);
                // The following entry starts with a count of 0, and both entries carry a
                // server-assigned timestamp.
                user.put("count", 0);
                user.put("timestamp", FieldValue.serverTimestamp());
                Map<String, Object> currentUser = new HashMap<>();
                currentUser.put("userid", currentUserId);
                currentUser.put("timestamp", FieldValue.serverTimestamp());
                FirebaseFirestore.getInstance().runTransaction(transaction -> {
                    transaction.set(FirebaseFirestore.getInstance().collection("users").document(currentUserId)
                            .collection("following").document(userId), user);
                    transaction.set(FirebaseFirestore.getInstance().collection("users").document(userId)
                            .collection("followers").document(currentUserId), currentUser);
                    return null;
                });
                return;
            }
            if (followButton.getText().toString().equals("following")) {
                followButton.setText(R.string.follow);
                FirebaseFirestore.getInstance().runTransaction(transaction -> {
                    transaction.delete(FirebaseFirestore.getInstance().collection("users").document(currentUserId)
                            .collection("following").document(userId));
                    transaction.delete(FirebaseFirestore.getInstance().collection("users").document(userId)
                            .collection("followers").document(currentUserId));
                    return null;
                });
            }
        }
    }

    /**
     * Formats the current local date as yyyyMMdd digits and parses them as a Long, so a later day
     * gives a larger number; adding 0 days leaves the calendar unchanged.
     */
    private Long getTodayDate(){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        calendar.add(Calendar.DAY_OF_YEAR,0);
        String formatted = formatter.format(new Date(calendar.getTimeInMillis()));
        return Long.valueOf(formatted);
    }

    private void loadUserHeader(){
        // The follow button stays hidden until the follow state is known, and it is never shown on
        // one's own profile.
        followButton.setVisibility(View.GONE);
        if(userId!=null){
            firestore.collection("users").document(userId).get()
                    .addOnSuccessListener(snap -> {
                        if (snap.exists()) {
                            // "pp" is the profile picture URL; Glide crops it to a circle and
                            // falls back to the account placeholder.
                            String pp = snap.getString("pp");
                            Glide.with(getApplicationContext())
                                    .load(pp)
                                    .centerCrop()
                                    .circleCrop()
                                    .placeholder(R.drawable.ic_account_black)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(profileImage);
                            usernameText.setText(snap.getString("username"));
                        }

                    });
        }
        if(currentUserId!=null&&userId!=null){
            if(currentUserId.equals(userId)){
                followButton.setVisibility(View.GONE);
                return;
            }
            firestore.collection("users").document(currentUserId)
                    .collection("following")
                    .document(userId)
                    .get()
                    .addOnSuccessListener(snap -> {
                        if(snap.exists()){
                            followButton.setText(R.string.following);
                            // When the signed-in user already follows this user, the app also
                            // subscribes to a messaging topic named after the user id.
                            FirebaseMessaging.getInstance().subscribeToTopic(userId);
                        } else followButton.setText(R.string.follow);
                        followButton.setVisibility(View.VISIBLE);
                    });
        }
    }

    private void loadMoreIfNeeded(){
        // Further pages need at least one loaded post, because the last post's timestamp is the
        // cursor.
        if(posts.size()>0){
            loadNextPage();
        }
    }

    /**
     * Fetches the newest four photo posts of this user in descending timestamp order. Each new
     * document becomes a Post wrapped in a FeedItem with the constant 3, and its big image URL is
     * queued for preloading. The adapter is redrawn after each post. An empty result ends paging
     * and shows the no-posts dialog, and a failure shows its message in a snackbar.
     */
    private void loadPosts(){
        swipeRefresh.setRefreshing(true);
        isLoading = true;
        if(userId!=null){
            firestore.collection("posts")
                    .whereEqualTo("type","photo")
                    .whereEqualTo("userid",userId)
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .limit(4)
                    .get()
                    .addOnSuccessListener(snap ->{
                        if(!snap.isEmpty()){
                            for(DocumentSnapshot doc : snap.getDocuments()){
                                String postId= doc.getString("postid");
                                // A document whose postid is already listed is skipped, so it
                                // never appears twice.
                                if(loadedPostIds.contains(postId)) continue;
                                loadedPostIds.add(postId);
                                Post post= new Post(doc.getString("bigurl"),
                                        doc.getString("smallurl"),doc.getString("desc"),
                                        postId,
                                        doc.getString("userid"),doc.getString("groupid"),
                                        doc.getString("type"),
                                        doc.getLong("views"),doc.getLong("likes"),
                                        doc.getLong("shares"),
                                        doc.getDate("timestamp"),
                                        doc.getString("topic"),
                                        doc.getString("location_id"),
                                        doc.getString("topicId"));
                                imageUrls.add(doc.getString("bigurl"));
                                posts.add(post);
                                feedItems.add(new app.models.FeedItem(3, post));
                                feedAdapter.notifyDataSetChanged();
                            }
                            preloadImages();
                            // The first post is recorded as viewed as soon as the first page
                            // arrives.
                            recordView(0);
                            swipeRefresh.setRefreshing(false);
                            isLoading = false;
                        } else {
                            swipeRefresh.setRefreshing(false);
                            isLoading = false;
                            noMorePosts = true;
                            showNoPostsDialog();
                        }
                    }).addOnFailureListener(e -> {
                swipeRefresh.setRefreshing(false);
                isLoading = false;
                showSnackbar(e.getLocalizedMessage());
            });
        }
    }

    /**
     * Loads up to five posts strictly older than the last loaded one and appends them the same way
     * loadPosts does, without recording a view. An empty page sets noMorePosts, which stops paging
     * until a refresh.
     */
    private void loadNextPage(){
        isLoading = true;
        if(userId!=null) {
            if (posts.get(posts.size() - 1) == null) return;
            // A refresh empties the list while this page is on its way; then the page is dropped.
            Post after = posts.get(posts.size() - 1);
            // Same filters and order as loadPosts, with the last loaded post's timestamp passed to
            // whereLessThan.
            firestore.collection("posts")
                    .whereEqualTo("type", "photo")
                    .whereEqualTo("userid", userId)
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .whereLessThan("timestamp", posts.get(posts.size() - 1).getTimestamp())
                    .limit(5)
                    .get()
                    .addOnSuccessListener(snap -> {
                        // This compares object references, so after a refresh even a reloaded post
                        // with identical data counts as a different last post, and the page is
                        // dropped.
                        if (posts.isEmpty() || posts.get(posts.size() - 1) != after) return;
                        if (!snap.isEmpty()) {
                            for (DocumentSnapshot doc : snap.getDocuments()) {
                                String postId= doc.getString("postid");
                                if(loadedPostIds.contains(postId))continue; //don't load if already loaded
                                loadedPostIds.add(postId);
                                Post post = new Post(doc.getString("bigurl"),
                                        doc.getString("smallurl"), doc.getString("desc"),
                                        postId,
                                        doc.getString("userid"), doc.getString("groupid"),
                                        doc.getString("type"),
                                        doc.getLong("views"), doc.getLong("likes"),
                                        doc.getLong("shares"),
                                        doc.getDate("timestamp"),
                                        doc.getString("topic"),
                                        doc.getString("location_id"),
                                        doc.getString("topicId")
                                        );
                                imageUrls.add(doc.getString("bigurl"));
                                posts.add(post);
                                feedItems.add(new app.models.FeedItem(3, post));
                                feedAdapter.notifyDataSetChanged();

                            }
                            isLoading = false;
                            preloadImages();
                        } else {
                            isLoading = false;
                            noMorePosts= true;
                        }
                    }).addOnFailureListener(e -> {
                isLoading = false;
            });
        }
    }

    /**
     * Reports a connection when any network listed by getAllNetworkInfo is connected and has the
     * type name WIFI or MOBILE, ignoring case. Other network types do not count, and a missing
     * ConnectivityManager yields false.
     */
    private boolean isNetworkAvailable() {
        boolean wifiState = false;

        boolean mobileState = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm!=null) {

            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                    if (ni.isConnected()) {
                        wifiState = true;
                    }
                }
                if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                    if (ni.isConnected()) {
                        mobileState = true;
                    }

                }
            }
        }
        return wifiState||mobileState;
    }

    private void initViews(){
        Intent i= getIntent();
        // A missing extra leaves userId null, and then no Firestore query for the header or the
        // posts is sent.
        userId= i.getStringExtra("userid");
        // This is null when no one is signed in, and then the follow toggle and view recording do
        // nothing.
        currentUserId = FirebaseAuth.getInstance().getUid();
        profileImage = findViewById(R.id.a_user_posts_pp);
        usernameText = findViewById(R.id.a_user_posts_username);
        followButton = findViewById(R.id.user_posts_follow);
        firestore = FirebaseFirestore.getInstance();
        swipeRefresh = findViewById(R.id.a_user_posts_srl);
        recyclerView = findViewById(R.id.a_user_posts_rv);
        backButton = findViewById(R.id.a_user_posts_back);
        feedItems = new ArrayList<>();
        posts = new ArrayList<>();
        imageUrls = new ArrayList<>();
        loadedPostIds  =new ArrayList<>();
        loadedPositions = new ArrayList<>();
        // feedAdapter is null on first creation, so the ads manager and adapter are built once.
        // The manager requests up to 10 native ads and reports to this activity.
        if(feedAdapter==null){
            //initializing ad manager
            NativeAdsManager manager = new NativeAdsManager(this, "YOUR_PLACEMENT_ID", 10);
            manager.loadAds();
            manager.setListener(this);
            feedAdapter = new PostsAdapter(feedItems, this,
                    getApplicationContext(),
                    manager);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(feedAdapter);
        }
    }
    private void trackScrollPosition(){
        // Each position is handled once. The value -1, reported when no item is visible, is stored
        // but never passed to recordView.
        if(!loadedPositions.contains(lastVisible)){
            loadedPositions.add(lastVisible);
            if(lastVisible!=-1) recordView(lastVisible);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }
}
