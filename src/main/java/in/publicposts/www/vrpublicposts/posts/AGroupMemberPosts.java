/*
 * Shows a paged feed of photo posts for one group, named by the "groupid" intent extra, and serves
 * the group menu for the current user. onCreate first reads the extras and views, then asks
 * Firestore whether the user is the group admin, fetches a first page of four posts, and wires the
 * clicks and a scroll listener. As the user scrolls, the listener records a view for each newly
 * visible position and pulls five older posts once the end comes near; isLoading and reachedEnd
 * decide when paging may run. Menu sheets report choices through onAction, onMemberAction and
 * onAnswer, which open other group screens, share a short invite link, or take the user out of the
 * group.
 */
package in.publicposts.www.vrpublicposts.posts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.google.firebase.firestore.Transaction;
import com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.DynamicLink.NavigationInfoParameters;
import com.google.firebase.dynamiclinks.DynamicLink.SocialMetaTagParameters;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;

import app.models.FeedItem;
import app.models.Post;
import app.dialog.GroupAdminSheet;
import app.dialog.GroupMemberSheet;
import app.dialog.YesNoSheet;
import app.adapters.GroupPostsAdapter;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.groups.AGroupAccount;
import in.publicposts.www.vrpublicposts.groups.AGroupAdminAccount;
import in.publicposts.www.vrpublicposts.groups.AGroupAdminMembersManager;
import in.publicposts.www.vrpublicposts.groups.AGroupMembersList;
import in.publicposts.www.vrpublicposts.newpost.ANewPost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the callbacks of the admin sheet, the yes/no sheet, the member sheet and the native
 * ads manager, so each sheet shown here reports its choice back to this activity.
 */
public class AGroupMemberPosts extends AppCompatActivity implements GroupAdminSheet.GroupAdminListener, YesNoSheet.YesNoListener, GroupMemberSheet.GroupMemberListener, NativeAdsManager.Listener {

    private ImageView backButton, groupPhotoView, newPostButton;
    private RelativeLayout groupSelectLayout;
    private TextView groupNameView;
    private RecyclerView postsRecycler;
    /**
     * items is what the adapter renders; posts holds the same posts as model objects. Each loaded
     * document appends one entry to both lists, so they keep the same length and order. recordView
     * and the paging cursor both read from posts.
     */
    private ArrayList<FeedItem> items;
    private ArrayList<Post> posts;
    /**
     * URLs from the latest page that still need preloading; preloadImages empties it, so each URL
     * is handed to Glide once.
     */
    private ArrayList<String> imageUrls;
    /**
     * Adapter positions already recorded as viewed, so scrolling back over a post does not write
     * its view again; refreshPosts clears it.
     */
    private ArrayList<Integer> loadedPositions;
    private GroupPostsAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Created with the activity as context when the object is built, and shared with the scroll
     * listener, which reads the item count and last visible position from it.
     */
    private final LinearLayoutManager layoutManager = new LinearLayoutManager(this,
            RecyclerView.VERTICAL, false);

    private String groupId, userId, groupPhotoUrl, groupName;
    /**
     * isAdmin stays null until checkAdmin's read succeeds, and the header tap is ignored until
     * then. isLoading starts true, so no scroll event can request a next page before the first
     * page arrives. reachedEnd turns true when a query returns no documents, and isResumed gates
     * the no-posts dialog.
     */
    private Boolean isAdmin = null, isLoading = true, reachedEnd = false, isResumed = false;

    /**
     * Written on every scroll event and read by loadMorePostsIfNeeded and recordVisibleView;
     * prefetchLimit is the last visible position plus five.
     */
    private int totalItemCount, lastVisiblePosition, prefetchLimit;

    /**
     * Besides finding the views, reads the "groupid" and "intentType" extras and subscribes to a
     * messaging topic named after the group id. It then builds the ads manager and adapter once,
     * fills the header from cached fields or loads it, and for the "inviteGroup" type asks whether
     * to invite friends. With no group id it finishes the activity and returns before any of that
     * setup. onCreate still runs its later steps, which check groupId themselves or use only views
     * found before the return.
     */
    private void bindViews() {
        postsRecycler = findViewById(R.id.a_group_member_posts_rv);
        backButton = findViewById(R.id.a_group_member_posts_back);
        groupPhotoView = findViewById(R.id.a_group_member_posts_pp);
        newPostButton = findViewById(R.id.a_group_member_posts_new_post);
        groupSelectLayout = findViewById(R.id.group_main_select);
        groupNameView = findViewById(R.id.a_group_member_posts_name);
        items = new ArrayList<>();
        posts = new ArrayList<>();
        imageUrls = new ArrayList<>();
        loadedPositions = new ArrayList<>();
        swipeRefresh = findViewById(R.id.a_group_member_posts_srl);

        groupId = getIntent().getStringExtra("groupid");

        String type = getIntent().getStringExtra("intentType");

        // Nothing can be queried without a group id, so finish closes the screen; the return skips
        // the rest of the setup.
        if (groupId == null) {
            finish();
            return;
        }
        userId = FirebaseAuth.getInstance().getUid();

        // The topic name is the group id itself, so messages sent to the group's topic reach this
        // device.
        FirebaseMessaging.getInstance().subscribeToTopic(groupId);

        // The manager is asked to load up to ten native ads and is handed to the adapter. This
        // activity is its listener, and both listener callbacks are empty bodies.
        if (adapter == null) {
            final NativeAdsManager adsManager = new NativeAdsManager(this,
                    "YOUR_NATIVE_AD_PLACEMENT_ID", 10);
            adsManager.loadAds();
            adsManager.setListener(this);
            adapter = new GroupPostsAdapter(items, this, getApplicationContext(), adsManager);
            postsRecycler.setLayoutManager(layoutManager);
            postsRecycler.setAdapter(adapter);
        }

        // On the first call both fields are still null, so the header comes from loadGroupInfo.
        // onResume calls it again later.
        if (groupName == null || groupPhotoUrl == null) {
            loadGroupInfo();
        } else {
            groupNameView.setText(groupName);
            Glide.with(getApplicationContext())
                    .load(groupPhotoUrl)
                    .centerCrop()
                    .circleCrop()
                    .placeholder(R.mipmap.ic_groups_whitish)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(groupPhotoView);
        }

        // The sheet's choice arrives in onAnswer: "yes" shares the invite link, and "no" opens the
        // admin account screen.
        if ("inviteGroup".equals(type)) {
            YesNoSheet yesNoSheet = new YesNoSheet("Invite your Friends to group?", "YES", "NO");
            yesNoSheet.show(getSupportFragmentManager(), yesNoSheet.getTag());
        }
    }

    private void openGroupAccount() {
        Intent intent = new Intent(this, AGroupAccount.class);
        intent.putExtra("groupid", groupId);
        startActivity(intent);
    }

    /**
     * bindViews must run first, because every later step uses the views or groupId it sets.
     * checkAdmin and loadInitialPosts only start asynchronous reads, so isAdmin and the feed fill
     * in later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_group_member_posts);
        bindViews();
        checkAdmin();
        loadInitialPosts();
        subscribeToGroupTopic();
        setClickListeners();
        setScrollListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A no-posts result that arrives while paused will not try to show a dialog.
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // Refetches the group name and photo on each return to the screen, so changes made on the
        // group account screens show up here.
        loadGroupInfo();
    }

    private void shareGroupInvite() {
        // An empty string is used while the photo URL is still unknown, because shareInviteLink
        // parses this value as the preview image URI.
        String imageUrl = groupPhotoUrl != null ? groupPhotoUrl : "";
        shareInviteLink("joinGroup", groupId, "Postboard Group Invite", "Click on this link to Join...",
                imageUrl, userId);
    }

    private void setScrollListener() {
        postsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                prefetchLimit = lastVisiblePosition + 5;

                recordVisibleView();
                loadMorePostsIfNeeded();
            }
        });
    }

    /**
     * The user is admin only when the group document exists, a user is signed in, and the
     * document's "admin" field equals the user id. There is no failure listener, so a failed read
     * leaves isAdmin null and the header tap does nothing.
     */
    private void checkAdmin() {
        if (groupId != null) {
            FirebaseFirestore.getInstance()
                    .collection("groups")
                    .document(groupId)
                    .get()
                    .addOnSuccessListener(documentSnapshot -> {
                        if (documentSnapshot.exists() && userId != null) {
                            isAdmin = userId.equals(documentSnapshot.getString("admin"));
                        } else {
                            isAdmin = false;
                        }
                    });
        } else {
            showMessage("Please try again later...");
        }
    }

    private void loadInitialPosts() {
        // Offline, nothing is requested and only a message shows; pull-to-refresh can retry later.
        if (isNetworkAvailable()) {
            loadFirstPage();
        } else {
            showMessage("Internet Unavailable");
        }
    }

    private void setClickListeners() {
        backButton.setOnClickListener(v -> finish());

        groupSelectLayout.setOnClickListener(v -> {
            // Taps made before checkAdmin returns are ignored, because isAdmin is still null.
            if (isAdmin != null) {
                if (isAdmin) {
                    showAdminOptions();
                } else {
                    showMemberOptions();
                }
            }
        });

        swipeRefresh.setOnRefreshListener(() -> {
            if (isNetworkAvailable()) {
                refreshPosts();
            } else {
                showMessage("Internet Unavailable");
                // The refresh gesture has already started the spinner, so it is stopped by hand
                // when no reload will run.
                swipeRefresh.setRefreshing(false);
            }
        });

        newPostButton.setOnClickListener(v -> openNewPost());
    }

    private void showAdminOptions() {
        GroupAdminSheet popup = new GroupAdminSheet();
        popup.show(getSupportFragmentManager(), popup.getTag());
    }

    private void showMemberOptions() {
        GroupMemberSheet popup = new GroupMemberSheet();
        popup.show(getSupportFragmentManager(), popup.getTag());
    }

    private void subscribeToGroupTopic() {
        if (groupId == null) {
            return;
        }
        FirebaseMessaging.getInstance().subscribeToTopic(groupId);
    }

    private void loadNextPage() {
        // The next page is keyed on the last post's timestamp, so it needs at least one loaded
        // post; an empty feed only reloads through a refresh.
        if (posts.size() > 0) {
            loadNextPageAfter();
        }
    }

    private void recordVisibleView() {
        // Only the last visible position is recorded on each scroll event. RecyclerView reports -1
        // when nothing is visible; that value is added to the list once but never written as a
        // view.
        if (!loadedPositions.contains(lastVisiblePosition)) {
            loadedPositions.add(lastVisiblePosition);
            if (lastVisiblePosition != -1) {
                recordView(lastVisiblePosition);
            }
        }
    }

    private void loadMorePostsIfNeeded() {
        // A page is requested only when all four hold: no load is in flight, the item count is
        // within five of the last visible position, the end is not reached, and a network is up.
        if (!isLoading) {
            if (totalItemCount <= prefetchLimit) {
                if (!reachedEnd) {
                    if (isNetworkAvailable()) {
                        loadNextPage();
                    } else {
                        showMessage("Internet unavailable!");
                    }
                }
            }
        }
    }

    private void refreshPosts() {
        // Setting isLoading first blocks scroll paging while the lists are empty. The adapter is
        // told about the cleared list before the reload, and reachedEnd is reset so paging can
        // start again after the new first page.
        isLoading = true;
        posts.clear();
        items.clear();
        loadedPositions.clear();
        adapter.notifyDataSetChanged();
        reachedEnd = false;

        if (items.isEmpty() && posts.isEmpty() && groupId != null) {
            loadFirstPage();
        }
    }

    /**
     * Queries posts whose "type" is "photo" and whose "groupid" matches, newest "timestamp" first,
     * four at most. The spinner stays on until the success or failure listener turns it off.
     */
    private void loadFirstPage() {
        isLoading = true;
        swipeRefresh.setRefreshing(true);
        if (groupId != null) {
            FirebaseFirestore.getInstance()
                    .collection("posts")
                    .whereEqualTo("type", "photo")
                    .whereEqualTo("groupid", groupId)
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .limit(4)
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        if (!queryDocumentSnapshots.isEmpty()) {
                            for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                                // Each field is read by name; getString and getLong return null
                                // when a field is missing, and the Post is built with those nulls.
                                Post post = new Post(documentSnapshot.getString("bigurl"),
                                        documentSnapshot.getString("smallurl"),
                                        documentSnapshot.getString("desc"),
                                        documentSnapshot.getString("postid"),
                                        documentSnapshot.getString("userid"),
                                        documentSnapshot.getString("groupid"),
                                        documentSnapshot.getString("type"),
                                        documentSnapshot.getLong("views"),
                                        documentSnapshot.getLong("likes"),
                                        documentSnapshot.getLong("shares"),
                                        documentSnapshot.getTimestamp("timestamp"),
                                        documentSnapshot.getString("topic"),
                                        documentSnapshot.getString("location_id"),
                                        documentSnapshot.getString("topicId"));
                                imageUrls.add(documentSnapshot.getString("bigurl"));
                                posts.add(post);
                                items.add(new FeedItem(0, post));
                                // The adapter is notified after every single append, not once per
                                // page.
                                adapter.notifyDataSetChanged();
                            }
                            // The top post is counted as viewed right away, because the scroll
                            // listener only records positions once scrolling happens.
                            recordView(0);
                            isLoading = false;
                            swipeRefresh.setRefreshing(false);
                            preloadImages();
                        } else {
                            // An empty group sets reachedEnd so scrolling stops asking for pages,
                            // and the dialog offers to write the first post.
                            isLoading = false;
                            reachedEnd = true;
                            swipeRefresh.setRefreshing(false);
                            showNoPostsDialog();
                        }
                    })
                    .addOnFailureListener(e -> {
                        // The flags are cleared so a refresh can try again; reachedEnd stays false
                        // and the error text is shown.
                        isLoading = false;
                        swipeRefresh.setRefreshing(false);
                        showMessage(e.getLocalizedMessage());
                    });
        }
    }

    /**
     * Pages backwards from the last loaded post. It asks for at most five photo posts of this
     * group whose timestamp is strictly older than that post's, newest first. Example: if the last
     * shown post has timestamp T, the next page holds the five newest posts older than T.
     */
    private void loadNextPageAfter() {
        isLoading = true;
        // A refresh empties the list while this page is on its way; then the page is dropped.
        Post after = posts.get(posts.size() - 1);
        if (posts.get(posts.size() - 1) != null && groupId != null) {
            FirebaseFirestore.getInstance()
                    .collection("posts")
                    .whereEqualTo("type", "photo")
                    .limit(5)
                    .whereEqualTo("groupid", groupId)
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .whereLessThan("timestamp", posts.get(posts.size() - 1).getTimestamp())
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        // The check compares object identity. So a refresh that has already
                        // reloaded its first page also drops this result, since the list then ends
                        // with a different Post object.
                        if (posts.isEmpty() || posts.get(posts.size() - 1) != after) return;
                        if (!queryDocumentSnapshots.isEmpty()) {
                            for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                                Post post = new Post(documentSnapshot.getString("bigurl"),
                                        documentSnapshot.getString("smallurl"),
                                        documentSnapshot.getString("desc"),
                                        documentSnapshot.getString("postid"),
                                        documentSnapshot.getString("userid"),
                                        documentSnapshot.getString("groupid"),
                                        documentSnapshot.getString("type"),
                                        documentSnapshot.getLong("views"),
                                        documentSnapshot.getLong("likes"),
                                        documentSnapshot.getLong("shares"),
                                        documentSnapshot.getTimestamp("timestamp"),
                                        documentSnapshot.getString("topic"),
                                        documentSnapshot.getString("location_id"),
                                        documentSnapshot.getString("topicId"));
                                imageUrls.add(documentSnapshot.getString("bigurl"));
                                posts.add(post);
                                items.add(new FeedItem(0, post));
                                adapter.notifyDataSetChanged();
                            }
                            isLoading = false;
                            swipeRefresh.setRefreshing(false);
                            preloadImages();
                        } else {
                            // No older posts are left, so reachedEnd stops further page requests
                            // until a refresh.
                            isLoading = false;
                            reachedEnd = true;
                            swipeRefresh.setRefreshing(false);
                        }
                    })
                    .addOnFailureListener(e -> {
                        // The failure is silent; clearing isLoading lets the next scroll event try
                        // again.
                        isLoading = false;
                        swipeRefresh.setRefreshing(false);
                    });
        }
    }

    /**
     * Shown only while the activity is resumed, and any exception raised while building or styling
     * the dialog is swallowed.
     */
    private void showNoPostsDialog() {
        if (!isResumed) {
            return;
        }

        try {
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogThemeLight).setTitle("There are no Posts in this Group...")
                    .setPositiveButton("Post Now?", null)
                    .setNegativeButton("Cancel", null).show();
            // AlertDialog buttons exist only after show(), which is why the builder gets null
            // listeners and the click handlers and styling are set afterwards.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.blue));
            final Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positive.setTextSize(16);
            positive.setOnClickListener(v -> {
                dialog.dismiss();
                openNewPost();
            });

            final Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negative.setOnClickListener(v -> dialog.dismiss());
        } catch (Exception exception) {
        }
    }

    /**
     * Passes the group id under the same "groupid" key this screen reads from its own intent.
     */
    private void openNewPost() {
        if (groupId != null) {
            Intent intent = new Intent(this, ANewPost.class);
            intent.putExtra("groupid", groupId);
            startActivity(intent);
        }
    }

    /**
     * Builds a deep link whose query carries type, value and userid, and wraps it in a Firebase
     * Dynamic Link. The wrapper adds a domain prefix, an Android fallback to the store listing, a
     * social preview with title, description and image, and forced redirect. A short link is then
     * requested; on success the share text goes into a system chooser, and on failure the
     * exception's message is shown.
     */
    private void shareInviteLink(String type, String value, String title, String desc, String image, String userId) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("www.postboard.example")
                .appendQueryParameter("type", type)
                .appendQueryParameter("value", value)
                .appendQueryParameter("userid", userId);

        DynamicLink.Builder linkBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink();
        linkBuilder.setLink(builder.build());
        linkBuilder.setDomainUriPrefix("https://link.postboard.example");

        AndroidParameters.Builder androidBuilder = new AndroidParameters.Builder();
        androidBuilder.setFallbackUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.example.postboard"));
        linkBuilder.setAndroidParameters(androidBuilder.build());

        SocialMetaTagParameters.Builder socialBuilder = new SocialMetaTagParameters.Builder();
        socialBuilder.setTitle(title);
        socialBuilder.setDescription(desc);
        socialBuilder.setImageUrl(Uri.parse(image));
        linkBuilder.setSocialMetaTagParameters(socialBuilder.build());

        NavigationInfoParameters.Builder navigationBuilder = new NavigationInfoParameters.Builder();
        // Forced redirect makes the link open the target directly, without the interstitial
        // preview page.
        navigationBuilder.setForcedRedirectEnabled(true);
        linkBuilder.setNavigationInfoParameters(navigationBuilder.build());

        linkBuilder.buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                .addOnCompleteListener(task -> {
                    // A successful task with a null result ends quietly, and no share sheet opens.
                    if (task.isSuccessful()) {
                        if (task.getResult() == null) {
                            return;
                        }
                        Uri shortUrl = task.getResult().getShortLink();
                        String shareText = getResources().getString(R.string.invite_friends);
                        // With a group name known, the text becomes the invite_friends string, a
                        // blank line, and a line naming the group. The short URL is appended on
                        // its own line when present.
                        if (groupName != null) {
                            shareText = getResources().getString(R.string.invite_friends) + "\n\nJoin our official \"" +
                                    groupName + "\" group now:-";
                        }
                        if (shortUrl != null) {
                            shareText += "\n" + shortUrl.toString();
                        }
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(Intent.createChooser(intent, "Share Link"));
                        } catch (Exception ignored) {
                            showMessage("Please try again later...");
                        }
                    } else {
                        if (task.getException() == null) {
                            return;
                        }
                        final String message = task.getException().getLocalizedMessage();
                        showMessage(message);
                    }
                });
    }

    /**
     * Writes a document named by the user id under the post's "views" subcollection, holding the
     * day key. Each user therefore has at most one view document per post, and a later view
     * overwrites its day. Nothing is written when the position lies past the loaded posts, the
     * post or its id is null, or no user is signed in.
     */
    private void recordView(int position) {
        if (posts != null && posts.size() > position) {
            if (posts.get(position) != null) {
                String postId = posts.get(position).getPostId();
                if (postId != null && userId != null) {
                    HashMap<String, Object> viewMap = new HashMap<>();
                    viewMap.put("day", todayDateKey());
                    FirebaseFirestore.getInstance()
                            .collection("posts")
                            .document(postId)
                            .collection("views")
                            .document(userId)
                            .set(viewMap);
                }
            }
        }
    }

    /**
     * Formats the current local date as yyyyMMdd and parses it as a number. Month and day are
     * zero-padded, so the key always has eight digits and a later day always compares larger.
     */
    private Long todayDateKey() {
        // get calendar instance
        Calendar calendar = Calendar.getInstance();

        // create an object of SimpleDateFormat and pass the desired date format.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        calendar.add(Calendar.DAY_OF_YEAR, 0);
        return Long.valueOf(sdf.format(new Date(calendar.getTimeInMillis())));
    }

    /**
     * Reads "grouppp" and "groupname" from the group document into fields that the header and
     * shareGroupInvite use. A missing document leaves the fields and the header as they were, and
     * a failed read is ignored.
     */
    private void loadGroupInfo() {
        if (groupId != null) {
            FirebaseFirestore.getInstance()
                    .collection("groups")
                    .document(groupId)
                    .get()
                    .addOnSuccessListener(documentSnapshot -> {
                        if (documentSnapshot.exists()) {
                            groupPhotoUrl = documentSnapshot.getString("grouppp");
                            groupName = documentSnapshot.getString("groupname");
                            groupNameView.setText(groupName);
                            Glide.with(getApplicationContext())
                                    .load(groupPhotoUrl)
                                    .centerCrop()
                                    .circleCrop()
                                    .placeholder(R.mipmap.ic_groups_whitish)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(groupPhotoView);
                        }
                    });
        }
    }

    private void showMessage(String message) {
        // The snackbar attaches to the activity's content root, and its text view is recolored
        // white before it shows.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        View snackbarView = snackbar.getView();
        TextView snackbarText = snackbarView.findViewById(R.id.snackbar_text);
        snackbarText.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Handles choices from the member sheet. "exit" asks for confirmation; the confirmed action
     * runs a Firestore transaction whose function only starts an ordinary read of the group
     * document and returns null. The deletes happen in that read's callbacks. An admin may exit
     * only when the group's "users" subcollection has a single document, and that removes the
     * group itself. Any other member loses both membership documents and the screen closes. If the
     * transaction fails, the screen also closes.
     */
    @Override
    public void onMemberAction(String action) {
        switch (action) {
            case "members":
                if (groupId != null) {
                    Intent intent = new Intent(this, AGroupMembersList.class);
                    intent.putExtra("groupid", groupId);
                    startActivity(intent);
                }
                break;
            case "invite":
                if (groupId != null) {
                    shareGroupInvite();
                }
                break;
            case "account":
                if (groupId != null) {
                    openGroupAccount();
                }
                break;
            case "exit":
                if (groupId != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogThemeLight);
                    builder.setTitle("Exit from this group?")
                            .setPositiveButton("Exit", (dialog, which) -> FirebaseFirestore.getInstance().runTransaction((Transaction.Function<Void>) transaction -> {
                                FirebaseFirestore.getInstance()
                                        .collection("groups")
                                        .document(groupId)
                                        .get()
                                        .addOnSuccessListener(documentSnapshot -> {
                                            if (documentSnapshot.exists() && userId != null) {
                                                if (userId.equals(documentSnapshot.getString("admin"))) {
                                                    FirebaseFirestore.getInstance()
                                                            .collection("groups")
                                                            .document(groupId)
                                                            .collection("users")
                                                            .limit(2)
                                                            .get()
                                                            .addOnSuccessListener(queryDocumentSnapshots -> {
                                                                if (!queryDocumentSnapshots.isEmpty()) {
                                                                    if (queryDocumentSnapshots.size() > 1) {
                                                                        showMessage("Admin can only exit when there are no other members in the group");
                                                                    } else {
                                                                        // Removes the user's link to the group, the group
                                                                        // document and the stored group photo. The group is
                                                                        // then logged in "deletedGroups" with a server
                                                                        // timestamp, and the screen closes only after that
                                                                        // write succeeds.
                                                                        FirebaseFirestore.getInstance().collection("users").document(userId).collection("groups").document(groupId)
                                                                                .delete();
                                                                        FirebaseFirestore.getInstance()
                                                                                .collection("groups")
                                                                                .document(groupId)
                                                                                .delete();
                                                                        FirebaseStorage.getInstance()
                                                                                .getReference()
                                                                                .child("grouppp")
                                                                                .child(groupId)
                                                                                .delete();

                                                                        Map<String, Object> map = new HashMap<>();
                                                                        map.put("groupid", groupId);
                                                                        map.put("timestamp", FieldValue.serverTimestamp());
                                                                        map.put("userid", userId);
                                                                        FirebaseFirestore.getInstance().collection("deletedGroups").document(groupId).set(map)
                                                                                .addOnSuccessListener(aVoid -> finish());
                                                                    }
                                                                }
                                                            });
                                                } else {
                                                    FirebaseFirestore.getInstance()
                                                            .collection("users")
                                                            .document(userId)
                                                            .collection("groups")
                                                            .document(groupId)
                                                            .delete();
                                                    FirebaseFirestore.getInstance()
                                                            .collection("groups")
                                                            .document(groupId)
                                                            .collection("users")
                                                            .document(userId)
                                                            .delete();
                                                    // The screen closes right away without waiting for
                                                    // the two deletes to complete.
                                                    finish();
                                                }
                                            }
                                        });
                                return null;
                            }).addOnFailureListener(e -> finish()));
                    final AlertDialog dialog = builder.create();
                    // The positive button exists only after the dialog is shown, so it is colored
                    // red and bolded in the show listener.
                    dialog.setOnShowListener(dialog1 -> {
                        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        button.setTextColor(Color.RED);
                        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    });
                    dialog.show();
                }
                break;
        }
    }

    /**
     * Receives the answer from the invite sheet opened in bindViews. Any answer other than "yes"
     * or "no" closes the screen.
     */
    @Override
    public void onAnswer(String answer) {
        switch (answer) {
            case "yes":
                shareGroupInvite();
                break;
            case "no":
                if (groupId != null) {
                    Intent intent = new Intent(this, AGroupAdminAccount.class);
                    intent.putExtra("groupid", groupId);
                    startActivity(intent);
                }
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Handles choices from the admin sheet; each choice first requires a known group id, and
     * unknown actions are ignored.
     */
    @Override
    public void onAction(String action) {
        switch (action) {
            case "manage":
                if (groupId != null) {
                    Intent intent = new Intent(this, AGroupAdminMembersManager.class);
                    intent.putExtra("groupid", groupId);
                    startActivity(intent);
                }
                break;
            case "invite":
                if (groupId != null) {
                    shareGroupInvite();
                }
                break;
            case "account":
                if (groupId != null) {
                    Intent intent = new Intent(this, AGroupAdminAccount.class);
                    intent.putExtra("groupid", groupId);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Scans every network the system reports and returns true if one whose type name is WIFI or
     * MOBILE is connected. Networks of any other type name never count.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        boolean wifiAvailable = false;
        boolean mobileAvailable = false;
        if (connectivityManager != null) {
            for (NetworkInfo networkInfo : connectivityManager.getAllNetworkInfo()) {
                if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                    if (networkInfo.isConnected())
                        wifiAvailable = true;
                }
                if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                    if (networkInfo.isConnected())
                        mobileAvailable = true;
                }
            }
        }
        return wifiAvailable || mobileAvailable;
    }

    @Override
    public void onAdsLoaded() {

    }

    @Override
    public void onAdError(AdError adError) {

    }

    /**
     * Asks Glide to fetch each pending URL into its cache with all disk caching on, without
     * showing it. The list is then cleared, so the next page preloads only its own images.
     */
    private void preloadImages() {
        for (int i = 0; i < imageUrls.size(); i++) {
            Glide.with(getApplicationContext())
                    .load(imageUrls.get(i))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                    .preload();
        }
        imageUrls.clear();
    }
}
