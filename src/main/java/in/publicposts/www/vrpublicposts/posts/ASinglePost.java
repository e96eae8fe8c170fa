/*
 * Shows one photo post, chosen by the "postid" intent extra, and lets the signed-in user like it,
 * follow its author, report it, share it and open related lists. onCreate binds the views, starts
 * an asynchronous Firestore query for the post and records a view. When the query returns, the
 * matching document becomes the shared Post object, and showPost fills the widgets and attaches
 * the click handlers. Most display methods first read a value cached on that Post and query
 * Firestore only when it is null, then write the result back for later calls. Sharing builds a
 * short dynamic link, hands the message to a fixed app package or to a chooser, and then writes a
 * share record.
 */
package in.publicposts.www.vrpublicposts.posts;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;

import app.models.Post;
import app.models.ShareTarget;

import in.publicposts.www.vrpublicposts.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity whose state centres on the single Post loaded in loadPost; the handlers attached in
 * showPost all dereference it, so they are attached only after it is non-null.
 */
public class ASinglePost extends AppCompatActivity {
    
    /**
     * Widgets bound once in initViews; showPost and its helpers write to them, often from
     * Firestore callbacks that arrive after the helper has returned.
     */
    private TextView groupNameText,topicText,usernameText,followText,descText,likeCountText, viewCountText,shareCountText,timeAgoText,locationText;
    private ImageView profileImage,postImage,shareImage,reportImage,likeImage;
    /**
     * postId comes from the intent extra and currentUserId from Firebase sign-in; either may be
     * null, and the view, like, share, follow and report writes check currentUserId before
     * writing.
     */
    private String postId,currentUserId;
    /**
     * Null until loadPost's success callback builds it; it also caches the fetched username, group
     * name, location name, profile picture, follow state and like state.
     */
    private Post post;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_single_post);
        // Must run first because it sets postId, which both loadPost and recordView read.
        initViews();
        // Asynchronous and returns before the post exists, so nothing after this line may rely on
        // post.
        loadPost();
        // Needs only postId and currentUserId, not the loaded post, so it can run while loadPost
        // is still pending.
        recordView();
    }

    private void initViews() {
        ImageView back = findViewById(R.id.a_single_post_back);
        profileImage = findViewById(R.id.b_single_post_pp);
        usernameText = findViewById(R.id.b_single_post_username);
        groupNameText = findViewById(R.id.b_single_post_group_name);
        topicText = findViewById(R.id.b_single_post_topic_text);
        postImage = findViewById(R.id.b_single_post_image);
        descText = findViewById(R.id.b_single_post_desc);
        reportImage = findViewById(R.id.b_single_post_report);
        likeImage = findViewById(R.id.b_single_post_like);
        shareImage = findViewById(R.id.b_single_post_share);
        likeCountText = findViewById(R.id.b_single_post_like_count);
        shareCountText = findViewById(R.id.b_single_post_share_count);
        viewCountText = findViewById(R.id.b_single_post_view_count);
        timeAgoText = findViewById(R.id.b_single_post_time_ago);
        followText = findViewById(R.id.b_single_post_follow);
        locationText = findViewById(R.id.b_single_post_location_text);

        // Null when nobody is signed in; the write paths then skip their Firestore writes.
        currentUserId = FirebaseAuth.getInstance().getUid();

        // Only a non-null extra overwrites postId.
        String value = getIntent().getStringExtra("postid");
        if (value != null) {
            postId = value;
        }

        // finish() only schedules the activity to close; onCreate still goes on to call loadPost
        // and recordView afterwards.
        if (postId==null && currentUserId==null) {
            finish();
        }

        back.setOnClickListener(v -> finish());
    }
    
    private void loadPost() {
        // Filters on both type and postid, so a document with this id but another type counts as
        // not found; limit(1) keeps at most one result.
        FirebaseFirestore.getInstance()
                .collection("posts")
                .whereEqualTo("type","photo")
                .whereEqualTo("postid",postId)
                .limit(1)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                   
                    // Both an empty result and a failed query close the screen.
                    if (!queryDocumentSnapshots.isEmpty()) {
                       
                        // The loop runs at most once because of limit(1), leaving post built from
                        // that single document.
                        for (DocumentSnapshot document : queryDocumentSnapshots.getDocuments()) {

                            String postid = document.getString("postid");
                            String userid = document.getString("userid");
                            String groupid = document.getString("groupid");
                            String posttype = document.getString("type");
                            String desc = document.getString("desc");
                            String smallurl = document.getString("smallurl");
                            String bigurl = document.getString("bigurl");
                            // Counts are read as Long and are null when the field is absent; the
                            // count display methods show 0 for null.
                            Long views = document.getLong("views");
                            Long likes = document.getLong("likes");
                            Long shares = document.getLong("shares");
                            Date timestamp = document.getDate("timestamp");
                            String topic = document.getString("topic");
                            String location_id = document.getString("location_id");
                            String topicId = document.getString("topicId");
                            
                            post = new Post(bigurl,smallurl,desc,postid,userid,groupid,
                                    posttype,views,likes,shares,timestamp,topic,location_id,topicId);
                        }

                        // Called after the loop inside the listener; the UI setters in showPost
                        // depend on Firestore delivering this callback on the main thread, which
                        // is its default.
                        showPost();

                    }
                    else {
                        
                        finish();
                    }

                }).addOnFailureListener(e -> finish());
    }
    
    /**
     * Guards the whole screen: without an author id and a full-size image URL it closes instead of
     * rendering.
     */
    private void showPost() {

        String userid = null;
        String bigurl = null;
        if (post!=null) {
            userid = post.getUserId();
            bigurl = post.getBigUrl();
        }

        if (userid!=null && bigurl!=null) {
            
            // Each show method either uses a value cached on post or starts its own Firestore
            // read, so their callbacks can finish in any order.
            showDescription();
            showTopic();
            loadPostImage();
            showGroupName();
            showProfilePicture();
            showUsername();
            showFollowState();
            showLikeState();
            showLikeCount();
            showViewCount();
            showShareCount();
            showTimeAgo();
            // Listeners are attached only here, once post exists, because every lambda below reads
            // from post.
            setFollowClickListener();
            setProfileClickListener();
            setGroupClickListener();
            setTopicClickListener();
            setImageClickListener();
            setLikeCountClickListener();
            setShareCountClickListener();
            setShareClickListener();
            setLikeClickListener();
            setReportClickListener();
            showLocation();
            setLocationClickListener();
        }
        else {
            finish();
        }

    }

    private void setImageClickListener() {

        // A tap restarts the image request, which lets the user retry a failed load; Glide
        // replaces any earlier request on the same view.
        postImage.setOnClickListener(view -> loadPostImage());

    }

    private void setReportClickListener() {

        reportImage.setOnClickListener(view -> {

            // The chosen label itself is stored as the report reason, not its index.
            final String[] reportReason = new String[]{"Spam","False News","Violence","Unauthorised Content","Harassment","Something else"};
            // One-element array so the item-click lambda can change a value that the Submit lambda
            // reads; it stays null until an item is picked.
            final String[] report = {null};

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this,R.style.AlertDialogThemeLight);

            alertDialog.setTitle("Report this post because...")

                    .setSingleChoiceItems(reportReason, -1, (dialog, which) -> report[0] = reportReason[which])
                    .setPositiveButton("Submit", (dialog, which) -> {

                        // Submitting with no selection, or while signed out, just closes the
                        // dialog and sends nothing.
                        if (report[0]!=null && currentUserId!=null) {

                            Map<String,Object> add = new HashMap<>();
                            add.put("postid",post.getPostId());
                            add.put("fromUserid",currentUserId);
                            add.put("toUserid",post.getUserId());
                            add.put("reason",report[0]);
                            // done starts false, and Firestore fills the server timestamp when the
                            // document is written.
                            add.put("done",false);
                            add.put("timestamp", FieldValue.serverTimestamp());

                            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

                            if (firebaseUser!=null) {
                                
                                // The document id joins the post id and the signed-in user's phone
                                // number, so a second report by the same user on the same post
                                // overwrites the first through set.
                                String docid = post.getPostId() + firebaseUser.getPhoneNumber();

                                FirebaseFirestore.getInstance()
                                        .collection("reports")
                                        .document(docid)
                                        .set(add)
                                        .addOnSuccessListener(aVoid -> showSnackbar("Feedback sent!"))
                                        .addOnFailureListener(e -> showSnackbar("Please try again later.."));

                            }

                        }

                    });

            AlertDialog dialog = alertDialog.create();
            // The positive button only exists once the dialog is shown, so its bold style is
            // applied in the show listener.
            dialog.setOnShowListener(arg0 -> {
                Button yesBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                yesBtn.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            });

            dialog.show();

        });

    }

    private void setShareClickListener() {

        shareImage.setOnClickListener(view -> {

            String username = post.getUsername();
            String description = post.getDesc();
            String section;
            String body;

            // section becomes the link preview title and body the message text; a null username
            // gives the plain title without the @ part.
            if (username==null) {
                section = "Public Posts";
            }
            else {
                section = "Public Posts @"+username;
            }

            // A null description is replaced by a fixed prompt, so the message never starts with
            // the text null.
            if (description==null) {
                body = "Click on this link to know more...";
            }
            else {
                body = description;
            }

            // The sharer's id travels in the link's userid parameter, and post is passed on so
            // addShare can bump its count after a successful share.
            createShareLink(post.getPostId(),section,body,post.getBigUrl(),currentUserId, post);

        });

    }

    private void setShareCountClickListener() {

        shareCountText.setOnClickListener(view -> {

            // Opens the list of sharers only when the post has an id.
            if (post.getPostId()!=null) {

                Intent intent = new Intent(this, APostShares.class);
                intent.putExtra("postid", post.getPostId());
                startActivity(intent);
            }

        });

    }

    private void showShareCount() {

        // Shows the raw stored number without formatCount, e.g. 12500 shares appear as 12500.
        if (post.getShares()==null) {
            shareCountText.setText("0");
        }
        else {
            String x = ""+post.getShares();
            shareCountText.setText(x);
        }

    }

    private void showTimeAgo() {

        String DATE_FORMAT_I = "dd-MM-yyyy HH:mm:ss";

        // create SimpleDateFormat object with input format
        SimpleDateFormat sdfInput = new SimpleDateFormat(DATE_FORMAT_I, Locale.getDefault());

        long d_;

        try {
            Date timestamp = post.getTimestamp();
            if (timestamp==null) {
                return;
            }

            // Formatting to second precision and parsing back drops the milliseconds, e.g.
            // 10:00:05.900 becomes 10:00:05.000; both steps use the default time zone, so the
            // instant is otherwise kept.
            String dateString = sdfInput.format(timestamp);
            Date date_ = sdfInput.parse(dateString);
            if (date_ != null) {
                d_ = date_.getTime();
            } else {
                return;
            }

        } catch (Exception e) {

            // 0 marks a failure, and the d_ check below then leaves timeAgoText as it was.
            d_ = 0;
            e.printStackTrace();

        }

        // Get Current timestamp in mill seconds
        long currentTimeStamp = System.currentTimeMillis();

        // Calculate Ago timestamp
        if (d_!=0) {

            // Produces text such as "3 minutes ago"; the SECOND_IN_MILLIS resolution lets spans
            // under a minute appear in seconds.
            CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(d_, currentTimeStamp, DateUtils.SECOND_IN_MILLIS);
            timeAgoText.setText(timeAgo);

        }

    }

    private void showTopic() {

        if (post.getTopic()!=null) {

            // A topic of travel shows as #travel.
            String hashtag = "#"+post.getTopic();
            topicText.setText(hashtag);
            topicText.setVisibility(View.VISIBLE);
        }
        else {
            topicText.setVisibility(View.GONE);
        }

    }

    private void setTopicClickListener() {

        topicText.setOnClickListener(view -> {

            // Navigation uses topicId, not the displayed topic text; without an id the tap does
            // nothing.
            String id = post.getTopicId();

            if (id!=null) {
                Intent intent = new Intent(this,ATopicPosts.class);
                intent.putExtra("topicId",id);
                startActivity(intent);
            }

        });

    }

    private void showUsername() {

        // A null username means not fetched yet; when the user document or its field is missing,
        // the lookup caches "" and leaves the label alone, so a later call shows an empty name
        // without querying again.
        if (post.getUsername()==null) {

            // post.getUserId() is non-null here because showPost checked it before calling this.
            FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(post.getUserId())
                    .get()
                    .addOnSuccessListener(documentSnapshot -> {
                        
                        if (documentSnapshot.exists()) {

                            String username = documentSnapshot.getString("username");

                            if (username != null) {
                                usernameText.setText(username);
                                post.setUsername(username);
                            } else {
                                post.setUsername("");
                            }
                        } else {
                            post.setUsername("");
                        }
                    });
        }
        else {
            
            usernameText.setText(post.getUsername());
        }

    }

    private void showViewCount() {

        // Raw count, treated the same way as the share and like counts.
        if (post.getViews() == null) {
            viewCountText.setText("0");
        } else {
            String v = "" + post.getViews();
            viewCountText.setText(v);
        }

    }

    private void showDescription() {

        // Both null and empty text hide the view, so no blank gap remains.
        if (post.getDesc() == null || post.getDesc().equals("")) {
            descText.setVisibility(View.GONE);
        } else {
            descText.setVisibility(View.VISIBLE);
            descText.setText(post.getDesc());
        }

    }

    private void recordView() {

        // One document per user under the post's views subcollection, keyed by the user id, so
        // repeat visits overwrite the same document with the current day instead of adding
        // documents.
        if (postId!=null && currentUserId!=null) {

            Map<String,Object> lastView = new HashMap<>();
            lastView.put("userid",currentUserId);
            lastView.put("day", getToday());

            FirebaseFirestore.getInstance()
                    .collection("posts")
                    .document(postId)
                    .collection("views")
                    .document(currentUserId)
                    .set(lastView);
        }

    }

    private void createShareLink(String sharedPostId,String section,String body,String url,String sharerId,Post post) {

        // Deep link wrapped by the short link; its type, value and userid parameters carry the
        // kind of content, the post id and the sharer's id.
        Uri.Builder link = new Uri.Builder()
                .scheme("https")
                .authority("www.sharefeed.example")
                .appendQueryParameter("type", "post")
                .appendQueryParameter("value", sharedPostId)
                .appendQueryParameter("userid",sharerId);


        DynamicLink.Builder linkBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink();
        linkBuilder.setLink(link.build());
        linkBuilder.setDomainUriPrefix("https://sharefeed.example");
        // Devices without the app are sent to the fallback store URL.
        linkBuilder.setAndroidParameters(new DynamicLink.AndroidParameters.Builder().setFallbackUrl(Uri.parse("https://play.google.com/store/apps/details?id=APP_PACKAGE_ID")).build());
        // Preview metadata: the title is section and the image is the post's full-size URL, while
        // the description is fixed and does not use body.
        linkBuilder.setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder().setTitle(section).setDescription("Click on this link to know more.").setImageUrl(Uri.parse(url)).build());
        // Forced redirect skips the preview page that dynamic links otherwise show before opening.
        linkBuilder.setNavigationInfoParameters(new DynamicLink.NavigationInfoParameters.Builder().setForcedRedirectEnabled(true).build());
        // Runs asynchronously; sharing and the share record happen only when the request succeeds
        // with a result.
        linkBuilder.buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT).addOnCompleteListener(task -> {

            if (task.isSuccessful()) {

                if (task.getResult() != null) {

                    Uri shortLink = task.getResult().getShortLink();
                    String shareMsg;

                    // Without a short link the message ends with two string resources in place of
                    // the link.
                    if (shortLink!=null) {
                        shareMsg = body + "\n\n" + shortLink.toString();
                    }
                    else {

                        shareMsg = body + "\n\n" + getResources().getString(R.string.invite_friends) + "\n" + getResources().getString(R.string.playStoreFullLink);
                    }
                    shareOnWhatsApp(shareMsg);
                    // Recorded as soon as the message is handed to another app, whether or not the
                    // user actually sends it.
                    addShare(post);
                }

            } else if (task.getException() != null) {
                // A failure without an exception shows nothing.
                showSnackbar(task.getException().getLocalizedMessage());
            }

        });

    }

    private void shareOnWhatsApp(String shareMsg) {

        Intent whatsApp = new Intent();
        whatsApp.setAction(Intent.ACTION_SEND);
        whatsApp.putExtra(Intent.EXTRA_TEXT,shareMsg);
        whatsApp.setType("text/plain");
        // Restricts the send to one fixed package; resolveActivity returns null when that app is
        // not installed, and the generic chooser is used instead.
        whatsApp.setPackage("com.whatsapp");

        if (whatsApp.resolveActivity(getPackageManager()) != null) {
            startActivity(whatsApp);
        } else {
            showShareChooser(shareMsg);
        }

    }

    private void addShare(Post post) {

        // Nothing is written, and the count is not bumped, while signed out or without a post id.
        if (currentUserId != null && post.getPostId()!=null) {

            Map<String, Object> counts = new HashMap<>();
            counts.put("userid", currentUserId);
            counts.put("timestamp", FieldValue.serverTimestamp());
            counts.put("day", getToday());

            // Unlike likes and views, each share gets its own document, keyed by user id plus a
            // second-resolution timestamp, so shares by one user in different seconds add up,
            // while two within the same second overwrite each other.
            FirebaseFirestore.getInstance()
                    .collection("posts")
                    .document(post.getPostId())
                    .collection("share")
                    .document(currentUserId+getTimestampString())
                    .set(counts);

            // Changes only the in-memory count, e.g. 4 becomes 5, with null treated as 0;
            // shareCountText keeps its text until showShareCount runs again.
            post.setShares((post.getShares() == null ? 0L : post.getShares()) + 1L);
        }

    }

    /**
     * Returns today's local date as a number made of year, month and day digits, so later days are
     * numerically larger; it is the day field on view, like and share records.
     */
    private Long getToday() {

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        calendar.add(Calendar.DAY_OF_YEAR, 0);
        Date today = new Date(calendar.getTimeInMillis());
        String date = dateFormat.format(today);
        return Long.valueOf(date);

    }

    /**
     * Compacts a count to one decimal with a suffix: below 1000 it is shown as is, below 100000 it
     * is divided by 1000 ("K"), below 10000000 by 100000 ("L"), otherwise by 10000000 ("C"). For
     * example, 2500 gives 2.5 K and 250000 gives 2.5 L. The argument must be non-null because the
     * first comparison unboxes it, and the decimal separator follows the default locale.
     */
    private String formatCount(Integer views) {

        String viewString;

        if (views < 1000) {

            viewString = ""+views;
        }
        else if (views < 100000) {

            float f = views/1000f;
            viewString = String.format(Locale.getDefault(),"%.1f",f)+" K";
        }
        else if (views < 10000000) {

            float f = views/100000f;
            viewString = String.format(Locale.getDefault(),"%.1f",f)+" L";
        }
        else {

            float f = views/10000000f;
            viewString = String.format(Locale.getDefault(),"%.1f",f)+" C";
        }

        return viewString;
    }

    private void setFollowClickListener() {

        followText.setOnClickListener(v -> {

            // Acts only when the label text equals "follow"; the label is hidden right after, so
            // one tap sends at most one follow.
            if (followText.getText().toString().equals("follow")) {

                if (currentUserId!=null && post.getUserId()!=null) {

                    followText.setVisibility(View.GONE);
                    // The UI and the cached state change before the write starts, so later
                    // showFollowState calls treat the author as followed.
                    post.setFollowing(true);

                    Map<String, Object> map = new HashMap<>();
                    map.put("userid", post.getUserId());
                    // Both entries start with count 0 and a server timestamp.
                    map.put("count", 0);
                    map.put("timestamp", FieldValue.serverTimestamp());

                    Map<String, Object> map2 = new HashMap<>();
                    map2.put("userid", currentUserId);
                    map2.put("count", 0);
                    map2.put("timestamp", FieldValue.serverTimestamp());

                    // The transaction sets both sides together, the author under the user's
                    // following and the user under the author's followers, so either both
                    // documents are written or neither.
                    FirebaseFirestore.getInstance()
                            .runTransaction(transaction -> {

                                transaction.set(FirebaseFirestore.getInstance()
                                        .collection("users")
                                        .document(currentUserId)
                                        .collection("following")
                                        .document(post.getUserId()), map);

                                transaction.set(FirebaseFirestore.getInstance()
                                        .collection("users")
                                        .document(post.getUserId())
                                        .collection("followers")
                                        .document(currentUserId), map2);

                                // The transaction function must return a value, and nothing is
                                // needed from it.
                                return null;

                            });


                }

            }

        });

    }

    private void showShareChooser(String shareMsg) {

        final Intent waIntent = new Intent(Intent.ACTION_SEND);
        waIntent.setType("text/plain");
        waIntent.putExtra(Intent.EXTRA_TEXT,shareMsg);

        // Every installed activity that accepts a plain-text send; flag 0 adds no extra filtering.
        final List<ResolveInfo> activityList = getPackageManager().queryIntentActivities(waIntent, 0);

        final List<ShareTarget> shareTargets = new ArrayList<>();

        // Targets are added in the same order as activityList, so a row position in the dialog
        // maps back to the same ResolveInfo in the click handler.
        for (ResolveInfo app : activityList) {

            shareTargets.add(new ShareTarget(app.loadLabel(getPackageManager()).toString(), app.loadIcon(getPackageManager()), null));
        }

        // getView is overridden so each row shows the app's icon, loaded by Glide from its
        // Drawable, beside its label.
        ArrayAdapter<ShareTarget> arrayAdapter = new ArrayAdapter<ShareTarget>(this, R.layout.rv_share, R.id.rv_share_tv, shareTargets) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {

                View itemView = super.getView(position, view, parent);

                TextView textView = itemView.findViewById(R.id.rv_share_tv);
                ImageView imageView = itemView.findViewById(R.id.rv_share_iv);

                // Sets the label directly rather than relying on ArrayAdapter's default text for
                // the item.
                textView.setText(shareTargets.get(position).getLabel());

                Glide.with(ASinglePost.this.getApplicationContext()).load(shareTargets.get(position).getIcon()).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(imageView);

                return itemView;
            }
        };

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Share via");
        builder.setAdapter(arrayAdapter, (dialog, which) -> {
            // Pins the shared intent to the chosen app's package before starting it.
            String packageName = activityList.get(which).activityInfo.packageName;
            waIntent.setPackage(packageName);
            startActivity(waIntent);
        });
        builder.create().show();

    }

    private void showFollowState() {

        if (currentUserId!=null && post.getUserId()!=null) {

            // The author's own post never shows a follow label.
            if (currentUserId.equals(post.getUserId())) {

                followText.setVisibility(View.GONE);
            }
            else {

                // A null follow state means not yet checked; the callback caches only the
                // not-following result, so a followed author is queried again on the next call.
                if (post.getFollowing()==null) {

                    FirebaseFirestore.getInstance()
                            .collection("users")
                            .document(currentUserId)
                            .collection("following")
                            .document(post.getUserId())
                            .get()
                            .addOnSuccessListener(documentSnapshot -> {
                                
                                if (!documentSnapshot.exists()) {

                                    post.setFollowing(false);
                                    followText.setText(R.string.follow);
                                    followText.setVisibility(View.VISIBLE);
                                }
                                else {

                                    followText.setVisibility(View.GONE);
                                    // An existing following document also subscribes this device
                                    // to a messaging topic named by the author's id.
                                    FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                                    messaging.subscribeToTopic(post.getUserId());
                                }

                            });
                }
                else {

                    // A cached true state leaves the label as it is.
                    if (!post.getFollowing()) {

                        followText.setText(R.string.follow);
                        followText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

    }

    private void showSnackbar(String message) {

        // Get the Snackbar
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),message,Snackbar.LENGTH_SHORT);

        View snackbarView = snackbar.getView();

        // Changing the color
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        // Show Snackbar
        snackbar.show();

    }

    private void showGroupName() {

        // A null or empty cached name triggers a lookup by group id; a post without a group id
        // hides the label.
        if (post.getGroupName()==null || post.getGroupName().isEmpty()) {

            if (post.getGroupId()!=null && !post.getGroupId().isEmpty()) {

                // get group
                FirebaseFirestore.getInstance()
                        .collection("groups")
                        .document(post.getGroupId())
                        .get()
                        .addOnSuccessListener(documentSnapshot -> {
                            
                            if (documentSnapshot.exists()) {

                                String grouname = documentSnapshot.getString("groupname");
                                // The fetched name, possibly null, is cached; when it is null the
                                // code below resets it so a later call queries again.
                                post.setGroupName(grouname);

                                if (post.getGroupName() != null) {

                                    // A group named runners shows as @runners.
                                    String groupname = "@" + post.getGroupName();
                                    groupNameText.setText(groupname);
                                    groupNameText.setVisibility(View.VISIBLE);
                                    return;
                                }
                            }

                            // Reached when the group document is missing or has no groupname
                            // field.
                            post.setGroupName(null);
                            groupNameText.setVisibility(View.GONE);

                        });
            }
            else {

                post.setGroupName(null);
                groupNameText.setVisibility(View.GONE);
            }

        }
        else {

            if (!post.getGroupName().isEmpty()) {

                String groupName = "@" + post.getGroupName();
                groupNameText.setText(groupName);
                groupNameText.setVisibility(View.VISIBLE);
            }
            else {

                groupNameText.setVisibility(View.GONE);
            }

        }

    }

    private void setGroupClickListener() {

        groupNameText.setOnClickListener(view -> {
            
            // Opens the group's post list only when the post has a group id.
            if (post.getGroupId()!=null) {
                
                Intent intent = new Intent(this, AGroupPosts.class);
                intent.putExtra("groupid",post.getGroupId());
                startActivity(intent);
            }
            
        });
        
    }

    private String getTimestampString() {

        String timestamp;
        // Current local time as year-to-second digits; it serves only to make share document ids
        // differ once per second.
        long mills = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
        timestamp = sdf.format(mills);

        return timestamp;
    }

    private void loadPostImage() {

        // Uses the application context, so the request follows the application's lifecycle rather
        // than this activity's.
        RequestBuilder<Drawable> imageRequest = Glide.with(getApplicationContext()).load(post.getBigUrl());
        // Options for the small thumbnail shown at start
        RequestOptions requestOptionsSmall = RequestOptions.overrideOf(10,10);
        // Load the small thumbnail
        imageRequest.thumbnail(Glide.with(getApplicationContext()).load(post.getSmallUrl()).apply(requestOptionsSmall).apply(RequestOptions.centerCropTransform()));

        // Options for the full scale image view
        RequestOptions requestOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL);
        // Load the actual photo
        imageRequest.apply(requestOptions).apply(RequestOptions.placeholderOf(R.drawable.bg_moving)).into(postImage);

    }

    private void setLikeClickListener() {

        likeImage.setOnClickListener(view -> {
            
            // Requires the like state to be known and false, so taps do nothing until
            // showLikeState's lookup returns, and again after a like.
            if (post.getLiked()!=null && !post.getLiked() && currentUserId!=null && post.getPostId()!=null) {

                MediaPlayer mp = MediaPlayer.create(this,R.raw.like_sound);
                mp.start();
                
                // The heart and the count change at once, before the Firestore write below
                // completes.
                likeImage.setImageResource(R.drawable.ic_heart_full);

                // Adds one to the stored count and formats it, e.g. 1499 likes become 1500, shown
                // as "1.5 K"; showLikeCount, by contrast, prints raw numbers.
                String likeString = ((post.getLikes() == null ? 0L : post.getLikes()) + 1) + "";
                String likeUpdate = "" + formatCount(Integer.parseInt(likeString));
                likeCountText.setText(likeUpdate);
                post.setLiked(true);

                Map<String, Object> lastLike = new HashMap<>();
                lastLike.put("userid", currentUserId);
                lastLike.put("timestamp", FieldValue.serverTimestamp());
                lastLike.put("day", getToday());

                // Keyed by the user id, so one user has at most one like document per post, and
                // set replaces it.
                FirebaseFirestore.getInstance()
                        .collection("posts")
                        .document(post.getPostId())
                        .collection("like")
                        .document(currentUserId)
                        .set(lastLike);
            }
            
        });

    }

    private void setLikeCountClickListener() {

        likeCountText.setOnClickListener(view -> {

            if (post.getPostId()!=null) {

                Intent intent = new Intent(this, APostLikes.class);
                intent.putExtra("postid", post.getPostId());
                startActivity(intent);
            }

        });

    }

    private void showLikeState() {

        if (currentUserId!=null && post.getPostId()!=null) {

            // A null liked flag means unknown; the lookup sets both the heart icon and the cached
            // flag, and the cached false is what enables the like tap.
            if (post.getLiked()==null) {

                FirebaseFirestore.getInstance()
                        .collection("posts")
                        .document(post.getPostId())
                        .collection("like")
                        .document(currentUserId)
                        .get()
                        .addOnSuccessListener(documentSnapshot -> {

                            if (documentSnapshot.exists()) {

                                likeImage.setImageResource(R.drawable.ic_heart_full);
                                post.setLiked(true);
                            }
                            else {
                                likeImage.setImageResource(R.drawable.ic_heart_empty);
                                post.setLiked(false);
                            }

                        });
            }
            else {

                if (post.getLiked()) {
                    likeImage.setImageResource(R.drawable.ic_heart_full);
                } else {
                    likeImage.setImageResource(R.drawable.ic_heart_empty);
                }

            }
        }

    }

    private void showLikeCount() {

        // Raw stored number, with null shown as 0.
        if (post.getLikes()==null) {
            likeCountText.setText("0");
        }
        else {
            String count = "" + post.getLikes();
            likeCountText.setText(count);
        }

    }

    private void showLocation() {

        // Fetches a name only when none is cached and the post has a location id; otherwise it
        // shows or hides the label from the cache.
        if (post.getLocationName()==null && post.getLocationId()!=null) {
            
            // Matches the location_id field, not the document id, and keeps at most one result.
            FirebaseFirestore.getInstance()
                    .collection("location")
                    .whereEqualTo("location_id",post.getLocationId())
                    .limit(1)
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        
                        if (!queryDocumentSnapshots.isEmpty()) {
                            
                            // Runs at most once because of limit(1).
                            for (DocumentSnapshot snapshot : queryDocumentSnapshots) {

                                String name = snapshot.getString("location_name");

                                if (name!=null) {

                                    post.setLocationName(name);
                                    locationText.setText(post.getLocationName());
                                    locationText.setVisibility(View.VISIBLE);
                                }
                                else {
                                    post.setLocationName(null);
                                    locationText.setVisibility(View.GONE);
                                }
                            }
                        }
                        else {
                            post.setLocationName(null);
                            locationText.setVisibility(View.GONE);
                        }
                        
                    });
            
        }
        else {
            
            if (post.getLocationName()==null) {
                locationText.setVisibility(View.GONE);
            }
            else {
                locationText.setText(post.getLocationName());
                locationText.setVisibility(View.VISIBLE);
            }
            
        }

    }

    private void setLocationClickListener() {

        locationText.setOnClickListener(view -> {

            String locationId = post.getLocationId();
            
            // Without a location id the tap does nothing.
            if (locationId!=null) {

                Intent intent = new Intent(this,ALocationPosts.class);
                intent.putExtra("location_id",locationId);
                startActivity(intent);
            }

        });

    }

    private void showProfilePicture() {

        // Fetches the author's pp field when no picture is cached; a missing document or field
        // shows the default account icon, and only a found URL is cached.
        if (post.getProfilePic()==null) {

            FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(post.getUserId())
                    .get()
                    .addOnSuccessListener(documentSnapshot -> {
                        
                        if (documentSnapshot.exists()) {

                            String pp = documentSnapshot.getString("pp");

                            if (pp != null) {

                                Glide.with(getApplicationContext()).load(pp).apply(RequestOptions.centerCropTransform()).apply(RequestOptions.circleCropTransform()).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(profileImage);
                                post.setProfilePic(pp);
                            } else {
                                Glide.with(getApplicationContext()).load(R.drawable.ic_account_black).apply(RequestOptions.centerCropTransform()).apply(RequestOptions.circleCropTransform()).into(profileImage);
                            }
                        }
                        else {
                            Glide.with(getApplicationContext()).load(R.drawable.ic_account_black).apply(RequestOptions.centerCropTransform()).apply(RequestOptions.circleCropTransform()).into(profileImage);
                        }

                    });
        }
        else {

            // The cached-URL path shows the default icon as a placeholder while loading.
            Glide.with(getApplicationContext()).load(post.getProfilePic()).apply(RequestOptions.centerCropTransform()).apply(RequestOptions.circleCropTransform()).apply(RequestOptions.placeholderOf(R.drawable.ic_account_black)).into(profileImage);
        }

    }

    private void setProfileClickListener() {

        profileImage.setOnClickListener(view -> {

            if (post.getUserId()!=null) {

                // NO_ANIMATION suppresses the transition when the author's posts screen opens.
                Intent intent = new Intent(this, AUserPosts.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("userid", post.getUserId());
                startActivity(intent);

            }

        });

    }

}
