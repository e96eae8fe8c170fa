/*
 * Feeds a RecyclerView with posts mixed with native ad rows at fixed positions: row 2 and each
 * later multiple of five is an ad, and every other row maps to an entry of the post list through
 * the postIndex and rowOf arithmetic. Binding a post row fills views at once from values cached on
 * the Post, and otherwise starts Firestore lookups whose answers are written back onto the Post so
 * later binds skip the query. Each holder records the post it shows, and each lookup that updates
 * a row checks that mark first, since a recycled row may by then show another post. Click handlers
 * open other screens, write likes, follows, reports and shares to Firestore, and share a post as a
 * short dynamic link sent to the com.whatsapp package or through a custom app chooser.
 */
package app.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;

import app.models.FeedItem;
import app.models.Post;
import app.models.ShareTarget;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.posts.AGroupPosts;
import in.publicposts.www.vrpublicposts.posts.ALocationPosts;
import in.publicposts.www.vrpublicposts.posts.AMyPosts;
import in.publicposts.www.vrpublicposts.posts.APostLikes;
import in.publicposts.www.vrpublicposts.posts.APostShares;
import in.publicposts.www.vrpublicposts.posts.ATopicPosts;
import in.publicposts.www.vrpublicposts.posts.AUserPosts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * View types in use: 0 is a post, 1 an ad, 6 the empty-state placeholder; onCreateViewHolder also
 * maps 2 to a progress row and any other value to a fake row.
 */
public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read once at construction. It is null when nobody is signed in, which turns off liking,
     * following, reporting and share recording, and a later sign-in does not refresh it.
     */
    private final String userId;
    /**
     * The caller's own list, held by reference. removeMissingPost removes entries from it, so the
     * caller sees those removals, and an entry's post field may be null.
     */
    private final List<FeedItem> items;
    /**
     * Used for inflation, dialogs, intents and the snackbar; showSnackbar casts it to Activity, so
     * it must be one.
     */
    private final Context context;
    /**
     * Used for every Glide load and for creating the like sound.
     */
    private final Context imageContext;
    /**
     * Ads cached by slot, where the slot of an ad row is position / 5, so a rebound ad row shows
     * the same ad instead of drawing a new one.
     */
    private final List<NativeAd> ads;
    private final NativeAdsManager adsManager;

    /**
     * Nothing is fetched here; ads are drawn lazily from adsManager as ad rows are bound.
     */
    public FeedAdapter(List<FeedItem> items, Context context, Context imageContext, NativeAdsManager adsManager) {
        this.userId = FirebaseAuth.getInstance().getUid();
        this.items = items;
        this.context = context;
        this.imageContext = imageContext;
        this.ads = new ArrayList<>();
        this.adsManager = adsManager;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        // The type comes from getItemViewType. The ad layout is cast to NativeAdLayout because
        // AdHolder and registerViewForInteraction need that root view.
        switch (viewType){
            case 0:
                // Inflated without attaching, since the RecyclerView adds the row to the parent
                // itself.
                view = LayoutInflater.from(context).inflate(R.layout.rv_posts,parent,false);
                holder = new PostHolder(view);
                break;
            case 1:
                // inflate native ad layout
                NativeAdLayout adLayout = (NativeAdLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rv_ad_native, parent, false);
                holder = new AdHolder(adLayout);
                break;
            case 2:
                view = LayoutInflater.from(context).inflate(R.layout.rv_progress_bar,parent,false);
                holder = new ProgressHolder(view);
                break;
            case 6:
                view = LayoutInflater.from(context).inflate(R.layout.rv_post_empty,parent,false);
                holder = new EmptyPostHolder(view);
                break;
            default:
                view = LayoutInflater.from(context).inflate(R.layout.rv_fake,parent,false);
                holder = new FakeHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Dispatches on the holder's type rather than recomputing it; other types, such as the
        // empty-state row, need no binding.
        if (holder.getItemViewType() == 1) {
            bindAd(holder, position);
        } else if (holder.getItemViewType() == 0) {
            // Post rows become list indices by subtracting the ad rows above them: one for row 2
            // plus one per multiple of five passed. Row 3 gives 3 - 0 - 1 = 2, row 6 gives 6 - 1 -
            // 1 = 4, and row 11 gives 11 - 2 - 1 = 8. Rows 0 and 1 lie above every ad and keep
            // their number.
            int adjustedPosition;
            if(position < 2) adjustedPosition = position - position / 5;
            else if (position > 2) adjustedPosition = position - position / 5 - 1;
            else return;
            bindFeedItem(holder,adjustedPosition);
        }
    }



    /**
     * Returns the base class default, so rows carry no stable ids.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {

        // With no posts every position is the empty-state type, and getItemCount then reports a
        // single row.
        if (items.size() == 0 ){
            return 6;
        }

        int returnPosition = 0;
        // Position 0 needs its own case because 0 % 5 == 0 would otherwise make the first row an
        // ad. Row 2 is the one ad off the five-row grid; after it, rows 5, 10, 15 and so on are
        // ads, and every other row is a post.
        switch (position){
            case 0:
                returnPosition = 0;
                break;
            case 2:
                returnPosition = 1;
                break;
            default:
                if (position % 5 == 0) returnPosition = 1;
        }

        return returnPosition;
    }

    /**
     * The index in items of the post shown at an adapter position, by the rule of
     * onBindViewHolder, or -1 where the position is an ad row or -1 itself.
     */
    public static int postIndex(int position) {
        // The same rule as getItemViewType and onBindViewHolder, in one closed form. Row 9 gives 9
        // - 1 - 1 = 7, and row 10 gives -1.
        if (position == 2 || (position > 0 && position % 5 == 0)) return -1;
        return position < 2 ? position : position - position / 5 - 1;
    }

    /** The adapter position of the post at an index in items: the inverse of postIndex. */
    private static int rowOf(int index) {
        // Adds back the ad rows above an index: one for row 2 and one for each four further posts.
        // Index 2 gives 3, index 4 gives 4 + 1 + 1 = 6 because row 5 is an ad, and index 8 gives 8
        // + 1 + 2 = 11.
        return index < 2 ? index : index + 1 + index / 4;
    }

    /**
     * Views of one post row. Listeners are set anew on each bind and capture that bind's post.
     */
    static class PostHolder extends RecyclerView.ViewHolder{
        final ImageView profileImage;
        final TextView nameText;
        final TextView groupText;
        final TextView topicText;
        final ImageView postImage;
        final TextView descriptionText;
        final ImageView reportButton;
        final ImageView likeButton;
        final TextView viewCountText;
        final ImageView shareButton;
        final TextView likeCountText;
        final TextView shareCountText;
        final LinearLayout itemLayout;
        final TextView timeAgoText;
        final TextView followButton;
        final TextView locationText;
        // The post this row shows now; a late lookup for another post leaves the row alone.
        Post shown;

        PostHolder(@NonNull View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.rv_posts_pp);
            nameText = itemView.findViewById(R.id.rv_posts_name);
            groupText = itemView.findViewById(R.id.rv_posts_group_text);
            topicText = itemView.findViewById(R.id.rv_posts_topic_text);
            postImage = itemView.findViewById(R.id.rv_posts_image);
            descriptionText = itemView.findViewById(R.id.rv_posts_desc);
            reportButton = itemView.findViewById(R.id.rv_posts_report);
            likeButton = itemView.findViewById(R.id.rv_posts_like);
            viewCountText = itemView.findViewById(R.id.rv_posts_view_count);
            shareButton = itemView.findViewById(R.id.rv_posts_share);
            likeCountText = itemView.findViewById(R.id.rv_posts_like_count);
            shareCountText = itemView.findViewById(R.id.rv_posts_share_count);
            itemLayout = itemView.findViewById(R.id.rv_posts_item);
            timeAgoText = itemView.findViewById(R.id.rv_posts_time_ago);
            followButton = itemView.findViewById(R.id.rv_posts_follow);
            locationText = itemView.findViewById(R.id.rv_posts_location_text);
        }
    }

    /**
     * Five posts give rowOf(4) + 1 = 7 rows, with ads at rows 2 and 5. Two posts give 2 rows and
     * no ad.
     */
    @Override
    public int getItemCount() {
        // Counts posts plus the ad slots that come before the last post, bound or not. With no
        // posts, only the empty-state row is counted.
        if (items.size() == 0) return 1;
        else return rowOf(items.size() - 1) + 1;
    }

    /**
     * A null or empty description hides the view so the row collapses. A value makes it visible
     * again, since a recycled row may have hidden it.
     */
    private void bindDescription(RecyclerView.ViewHolder holder, Post post){

        if (post.getDescription() == null || post.getDescription().equals("") ){
            ((PostHolder)holder).descriptionText.setVisibility(View.GONE);
        }else{
            ((PostHolder)holder).descriptionText.setVisibility(View.VISIBLE);
            ((PostHolder)holder).descriptionText.setText(post.getDescription());
        }

    }

    /**
     * Sends to the com.whatsapp package directly. When no activity there accepts a plain-text
     * send, it falls back to the app list built by shareViaChooser.
     */
    private void shareToWhatsApp(String text) {
        Intent whatsAppIntent = new Intent();
        whatsAppIntent.setAction(Intent.ACTION_SEND);
        whatsAppIntent.putExtra(Intent.EXTRA_TEXT, text);
        whatsAppIntent.setType("text/plain");
        whatsAppIntent.setPackage("com.whatsapp");
        if (whatsAppIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(whatsAppIntent);
        } else {
            shareViaChooser(text);
        }
    }

    /**
     * The listener reads the button text at tap time and acts only when both user ids are known.
     */
    private void bindFollowClick(RecyclerView.ViewHolder holder, Post post, String otherUid) {

        ((PostHolder)holder).followButton.setOnClickListener(view -> {

            PostHolder postHolderNew = (PostHolder)holder;

            // The text is compared with a literal rather than with the resource that
            // bindFollowButton sets, so the two must read the same for a tap to follow.
            if (postHolderNew.followButton.getText().toString().equals("follow") && userId != null && otherUid != null){
                // The button hides and the cached flag turns true before the write, so the row
                // shows the followed state at once and a rebind does not bring the button back.
                postHolderNew.followButton.setVisibility(View.GONE);
                post.setFollowing(true);

                Map<String,Object> followingMap = new HashMap<>();
                followingMap.put("userid",otherUid);
                followingMap.put("count",0);
                followingMap.put("timestamp", FieldValue.serverTimestamp());

                Map<String,Object> followerMap = new HashMap<>();
                followerMap.put("userid",userId);
                followerMap.put("count",0);
                followerMap.put("timestamp", FieldValue.serverTimestamp());

                FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                // Both sides of the follow are set in one transaction: the following entry under
                // the current user and the follower entry under the other user are written
                // together or not at all. The transaction reads nothing, and its result is not
                // observed.
                firestore.runTransaction(transaction -> {

                    transaction.set(firestore
                            .collection("users")
                            .document(userId)
                            .collection("following")
                            .document(otherUid),
                            followingMap);

                    transaction.set(firestore
                            .collection("users")
                            .document(otherUid)
                            .collection("followers")
                            .document(userId),
                            followerMap);

                    // The transaction has no value to return.
                    return null;
                });



            }
        });

    }

    /**
     * Builds its own chooser in which each activity that accepts a plain-text send becomes a
     * dialog item with a label and icon; the chosen package then receives the same intent.
     */
    private void shareViaChooser(String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        // Get a list of all apps that can handle the intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(sendIntent, 0);

        // Create a list of custom items that contain the app name and icon
        List<ShareTarget> items = new ArrayList<>();
        // This local items list shadows the feed field. It is filled in the order of apps, which
        // lets the clicked index below pick the matching activity.
        for (ResolveInfo app : apps) {
            items.add(new ShareTarget(app.loadLabel(pm).toString(), app.loadIcon(pm),null));
        }

        // Create a custom ArrayAdapter to display the items with the icons
        ArrayAdapter<ShareTarget> adapter = new ArrayAdapter<ShareTarget>(context, R.layout.rv_share, R.id.rv_share_tv, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(R.id.rv_share_tv);
                ImageView imageView = view.findViewById(R.id.rv_share_iv);
                textView.setText(items.get(position).getLabel());
                Glide.with(imageContext).load(items.get(position).getIcon()).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(imageView);
                return view;
            }
        };


        // Create the chooser dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Share via");
        builder.setAdapter(adapter, (dialog, which) -> {
            // This is called when the user selects an item from the chooser dialog
            ResolveInfo app = apps.get(which);
            String packageName = app.activityInfo.packageName;

            // Set the selected app as the target package for the share intent
            sendIntent.setPackage(packageName);
            context.startActivity(sendIntent);
        });
        builder.create().show();
    }

    /**
     * The button is hidden first in every case, so a recycled row never shows a stale button while
     * the follow state is unknown. It reappears only once the user is known not to follow, and on
     * the user's own post it stays hidden.
     */
    private void bindFollowButton(RecyclerView.ViewHolder holder, Post post) {

        if (userId != null && post.getUserId() != null){
            if (userId.equals(post.getUserId())){
                ((PostHolder)holder).followButton.setVisibility(View.GONE);
            }else{
                ((PostHolder)holder).followButton.setVisibility(View.GONE);
                // Null means the follow state is not yet known, so the lookup reads the following
                // document for the author under the current user. A missing document caches false
                // and shows the button. A present one hides the button and subscribes this device
                // to the messaging topic named by the author's id, but it leaves the cached flag
                // null, so each later bind repeats both the lookup and the subscription.
                if (post.getFollowing() == null){
                    FirebaseFirestore.getInstance()
                            .collection("users")
                            .document(userId)
                            .collection("following")
                            .document(post.getUserId())
                            .get()
                            .addOnSuccessListener(documentSnapshot -> {
                                if (((PostHolder)holder).shown != post) return;
                                if (!documentSnapshot.exists()) {
                                    post.setFollowing(false);
                                    ((PostHolder)holder).followButton.setText(R.string.follow);
                                    ((PostHolder)holder).followButton.setVisibility(View.VISIBLE);
                                }else{
                                    ((PostHolder)holder).followButton.setVisibility(View.GONE);
                                    FirebaseMessaging.getInstance().subscribeToTopic(post.getUserId());
                                }
                            });
                }else if (post.getFollowing())
                    return;
                else{
                    ((PostHolder)holder).followButton.setText(R.string.follow);
                    ((PostHolder)holder).followButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shows a short snackbar with white text over the activity's content view. The cast throws
     * unless context is an Activity.
     */
    private void showSnackbar(String text){

        Activity activity = (Activity)context;
        View rootView = activity.findViewById(android.R.id.content);
        Snackbar snackbar = Snackbar.make(rootView,text,Snackbar.LENGTH_SHORT);
        TextView snackbarTextView = snackbar.getView().findViewById(R.id.snackbar_text);
        snackbarTextView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    private void bindGroup(RecyclerView.ViewHolder holder, Post post) {

        if (post.getGroupName() == null || post.getGroupName().isEmpty()){
            if (post.getGroupId()!=null && !post.getGroupId().isEmpty()){
                FirebaseFirestore.getInstance().collection("groups")
                        .document(post.getGroupId())
                        .get()
                        .addOnSuccessListener(documentSnapshot -> {
                            if (((PostHolder)holder).shown != post) return;

                            boolean found = false;
                            if (documentSnapshot.exists()){

                                post.setGroupName(documentSnapshot.getString("groupname"));
                                if (post.getGroupName()!=null){
                                    found = true;
                                    String group = "@" + post.getGroupName();
                                    ((PostHolder)holder).groupText.setText(group);
                                    ((PostHolder)holder).groupText.setVisibility(View.VISIBLE);
                                }
                            }

                            if (!found){
                                post.setGroupName(null);
                                ((PostHolder)holder).groupText.setVisibility(View.GONE);
                            }
                        });

            }else{
                post.setGroupName(null);
                ((PostHolder)holder).groupText.setVisibility(View.GONE);
            }
        }
        else{
            if (!post.getGroupName().isEmpty()){
                String group = "@" + post.getGroupName();
                ((PostHolder)holder).groupText.setText(group);
                ((PostHolder)holder).groupText.setVisibility(View.VISIBLE);
            }
            else{
                ((PostHolder)holder).groupText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the current time as a fourteen-digit string running from year to second in the
     * default locale. recordShare uses it in share document ids.
     */
    private String buildTimestampId(){
        long currentTime = System.currentTimeMillis();
        // Create a SimpleDateFormat object with the desired format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        // Format the current time using the SimpleDateFormat object
        return sdf.format(currentTime);
    }

    /**
     * Opens the group's post list. With no group id the tap does nothing.
     */
    private void bindGroupClick(RecyclerView.ViewHolder holder, Post post) {

        ((PostHolder)holder).groupText.setOnClickListener(view -> {
            if (post.getGroupId() != null){
                Intent groupIntent = new Intent(context, AGroupPosts.class);
                groupIntent.putExtra("groupid",post.getGroupId());
                context.startActivity(groupIntent);
            }

        });
    }

    /**
     * Loads the full image with a 10 by 10 center-cropped request from the thumbnail URL as a
     * quick low-resolution preview, and shows the placeholder until either arrives. Both requests
     * cache on disk.
     */
    private void bindImage(@NonNull RecyclerView.ViewHolder holder, Post post) {

        RequestBuilder<Drawable> requestBuilder = Glide.with(imageContext).load(post.getImageUrl());
        RequestBuilder<Drawable> thumbnailRequest = Glide.with(imageContext)
                .load(post.getThumbnailUrl()).apply(RequestOptions.overrideOf(10, 10)).apply(RequestOptions.centerCropTransform());
        requestBuilder.thumbnail(thumbnailRequest);
        requestBuilder.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .apply(RequestOptions.placeholderOf(R.drawable.bg_moving))
                .into(((PostHolder)holder).postImage);
    }

    /**
     * A tap runs the same load again, which retries an image that failed or has not finished.
     */
    private void bindImageClick(@NonNull RecyclerView.ViewHolder holder, Post post) {

        ((PostHolder)holder).postImage.setOnClickListener(view -> {
            bindImage(holder,post);
        });
    }

    /**
     * A null liked flag means the lookup in bindLikeState has not answered yet, so taps are
     * ignored until it does. Once the post is liked, further taps do nothing, since there is no
     * unlike path here.
     */
    private void bindLikeClick(RecyclerView.ViewHolder holder, Post post) {

        ((PostHolder)holder).likeButton.setOnClickListener(view -> {
            if (post.getLiked() == null) return;
            if (!post.getLiked() && userId != null && post.getPostId() != null){

                // play sound
                MediaPlayer likeSound = MediaPlayer.create(imageContext, R.raw.like_sound);
                // Releases the player when the sound ends, so the player made for each tap is
                // freed.
                likeSound.setOnCompletionListener(MediaPlayer::release);
                likeSound.start();

                ((PostHolder)holder).likeButton.setImageResource(R.drawable.ic_heart_full);
                // The count is read back from the view, which bindLikeCount fills with the plain
                // number. For example, "41" becomes 42 and is redrawn through formatCount.
                int likeCount = Integer.parseInt(((PostHolder)holder).likeCountText.getText().toString());
                likeCount++;

                String text = formatCount(likeCount)+"";
                ((PostHolder)holder).likeCountText.setText(text);
                post.setLiked(true);

                Map<String,Object> likeMap = new HashMap<>();
                likeMap.put("userid",userId);
                likeMap.put("timestamp",FieldValue.serverTimestamp());
                likeMap.put("day",buildTodayDate());

                // The like document is keyed by the user id, so one user holds at most one like
                // per post.
                FirebaseFirestore.getInstance()
                        .collection("posts")
                        .document(post.getPostId())
                        .collection("like")
                        .document(userId)
                        .set(likeMap);
            }
        });
    }

    /**
     * Opens the list of users who liked the post.
     */
    private void bindLikesClick(RecyclerView.ViewHolder holder, Post post) {
        ((PostHolder)holder).likeCountText.setOnClickListener(view -> {
            if (post.getPostId() != null){
                Intent likesIntent = new Intent(context, APostLikes.class);
                likesIntent.putExtra("postid",post.getPostId());
                context.startActivity(likesIntent);
            }
        });
    }

    /**
     * Follows the same pattern as the follow state. A null liked flag starts a lookup of the
     * user's like document and caches the answer, while a known flag sets the heart at once. With
     * no user id or post id the icon is left as it is.
     */
    private void bindLikeState(RecyclerView.ViewHolder holder, Post post) {
        if (userId != null && post.getPostId() != null){
            if (post.getLiked() == null){
                FirebaseFirestore.getInstance()
                        .collection("posts")
                        .document(post.getPostId())
                        .collection("like")
                        .document(userId)
                        .get()
                        .addOnSuccessListener(documentSnapshot -> {
                            if (((PostHolder)holder).shown != post) return;
                            if (documentSnapshot.exists()){
                                ((PostHolder)holder).likeButton.setImageResource(R.drawable.ic_heart_full);
                                post.setLiked(true);
                            }else{
                                ((PostHolder)holder).likeButton.setImageResource(R.drawable.ic_heart_empty);
                                post.setLiked(false);
                            }
                        });
            }else{
                if (post.getLiked()){
                    ((PostHolder)holder).likeButton.setImageResource(R.drawable.ic_heart_full);
                }else{
                    ((PostHolder)holder).likeButton.setImageResource(R.drawable.ic_heart_empty);
                }
            }
        }
    }

    /**
     * Shows the stored number as it is, without formatCount, which is what lets bindLikeClick
     * parse the text back.
     */
    private void bindLikeCount(RecyclerView.ViewHolder holder, Post post) {
        if (post.getLikeCount() == null){
            ((PostHolder)holder).likeCountText.setText("0");
        }else{
            String count = post.getLikeCount()+"";
            ((PostHolder)holder).likeCountText.setText(count);
        }
    }

    /**
     * A missing name with a known location id starts a query on the location collection by
     * location_id, limited to one match. Its location_name is cached and shown, and no match or no
     * name hides the label. The id stays set after a miss, so the next bind queries again.
     */
    private void bindLocation(RecyclerView.ViewHolder holder, Post post) {

        if (post.getLocationName() == null && post.getLocationId() != null){
            Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection("location")
                    .whereEqualTo("location_id",post.getLocationId())
                    .limit(1L)
                    .get();
            task.addOnSuccessListener(queryDocumentSnapshots -> {
                if (((PostHolder)holder).shown != post) return;
                if (queryDocumentSnapshots.isEmpty()) {
                    post.setLocationName(null);
                    ((PostHolder)holder).locationText.setVisibility(View.GONE);
                } else {
                    // The limit leaves at most one document, so this loop runs at most once.
                    for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots) {
                        String locationName = documentSnapshot.getString("location_name");
                        if (locationName!=null){
                            post.setLocationName(locationName);
                            ((PostHolder)holder).locationText.setText(post.getLocationName());
                            ((PostHolder)holder).locationText.setVisibility(View.VISIBLE);
                        }else{
                            post.setLocationName(null);
                            ((PostHolder)holder).locationText.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
        else{
            if (post.getLocationName() == null){
                ((PostHolder)holder).locationText.setVisibility(View.GONE);
            }else{
                ((PostHolder)holder).locationText.setText(post.getLocationName());
                ((PostHolder)holder).locationText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the posts for this location. With no location id the tap does nothing.
     */
    private void bindLocationClick(RecyclerView.ViewHolder holder, Post post) {
        ((PostHolder)holder).locationText.setOnClickListener(view -> {
            String locationId = post.getLocationId();
            if (locationId != null){
                Intent locationIntent = new Intent(context, ALocationPosts.class);
                locationIntent.putExtra("location_id",locationId);
                context.startActivity(locationIntent);
            }
        });
    }

    /**
     * Row 2 takes slot 0, row 5 slot 1 and row 10 slot 2. A new ad from the manager is appended,
     * so it lands at the row's slot when ad rows are first bound in top-down order.
     */
    private void bindAd(RecyclerView.ViewHolder holder, int position) {

        NativeAd nativeAd;
        // A slot that is already filled, even with null, is reused, so a rebind never asks the
        // manager again.
        if (ads.size() > position / 5) {
            nativeAd = ads.get(position / 5);
        } else {
            nativeAd = adsManager.nextNativeAd();
            // The ad is stored even when null, so the slot is taken and the row keeps its place
            // either way.
            ads.add(nativeAd);
        }

        AdHolder adHolder = (AdHolder) holder;

        // A null ad collapses the container, so the row takes no space.
        if (nativeAd != null){

            adHolder.adContainer.setVisibility(View.VISIBLE);

            // Set up the AdOptionsView (ad choices icon)
            AdOptionsView adOptionsView = new AdOptionsView(context, nativeAd, adHolder.adLayout);
            // The choices view is replaced rather than added, so a rebound row never holds two of
            // them.
            adHolder.adChoicesContainer.removeAllViews();
            adHolder.adChoicesContainer.addView(adOptionsView, 0);

            // Set up the UI components
            adHolder.adTitle.setText(nativeAd.getAdvertiserName());
            adHolder.adBody.setText(nativeAd.getAdBodyText());
            // A missing body or social context is made INVISIBLE rather than GONE, so the card
            // keeps its layout.
            int visibility = nativeAd.getAdBodyText() != null ? View.VISIBLE : View.INVISIBLE;
            adHolder.adBody.setVisibility(visibility);

            adHolder.adSocialContext.setText(nativeAd.getAdSocialContext());
            visibility = nativeAd.getAdSocialContext() != null ? View.VISIBLE : View.INVISIBLE;
            adHolder.adSocialContext.setVisibility(visibility);

            adHolder.sponsoredLabel.setText(context.getResources().getString(R.string.Sponsored));
            adHolder.callToActionButton.setText(nativeAd.getAdCallToAction());
            visibility = nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE;
            adHolder.callToActionButton.setVisibility(visibility);

            // Set up click listeners
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(adHolder.adIconView);
            clickableViews.add(adHolder.adMediaView);
            clickableViews.add(adHolder.callToActionButton);

            // Registers the layout, media and icon views with the ad. Only the icon, the media and
            // the call-to-action button take clicks.
            nativeAd.registerViewForInteraction(adHolder.adLayout,adHolder.adMediaView,adHolder.adIconView,clickableViews);

        }else{
            adHolder.adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * A cached profile image URL loads straight away. Otherwise the author's user document is read
     * for its pp field, which is cached and loaded circle-cropped, with the default account icon
     * used when the field is absent. bindFeedItem returns before calling this when the author id
     * is null.
     */
    private void bindProfilePic(@NonNull RecyclerView.ViewHolder holder, Post post) {

        if (post.getProfileImage() == null){
            FirebaseFirestore.getInstance().collection("users").document(post.getUserId()).get()
                    .addOnSuccessListener(documentSnapshot -> {
                        if (((PostHolder)holder).shown != post) return;
                        boolean isSet = false;
                        if (documentSnapshot.exists()){
                            String pp = documentSnapshot.getString("pp");
                            if (pp!=null){
                                isSet = true;
                                Glide.with(imageContext).load(pp)
                                        .apply(RequestOptions.centerCropTransform())
                                        .apply(RequestOptions.circleCropTransform())
                                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                        .apply(RequestOptions.placeholderOf(R.drawable.ic_account_black))
                                        .into(((PostHolder)holder).profileImage);
                                post.setProfileImage(pp);
                            }
                        }

                        if (!isSet) Glide.with(imageContext).load(R.drawable.ic_account_black)
                                .apply(RequestOptions.centerCropTransform())
                                .apply(RequestOptions.circleCropTransform())
                                .into(((PostHolder)holder).profileImage);

                    });
        }else{
            Glide.with(imageContext).load(post.getProfileImage())
                    .apply(RequestOptions.centerCropTransform())
                    .apply(RequestOptions.circleCropTransform())
                    .apply(RequestOptions.placeholderOf(R.drawable.ic_account_black))
                    .into(((PostHolder)holder).profileImage);
        }
    }

    /**
     * The user's own posts open AMyPosts with no extra. Anyone else's open AUserPosts with that
     * user's id.
     */
    private void bindProfileClick(RecyclerView.ViewHolder holder, Post post) {

        ((PostHolder)holder).profileImage.setOnClickListener(view -> {
            String profileUserId = post.getUserId();
            if (profileUserId!=null){
                if (profileUserId.equals(userId)){
                    Intent myIntent = new Intent(context, AMyPosts.class);
                    context.startActivity(myIntent);
                }else{
                    Intent userIntent = new Intent(context, AUserPosts.class);
                    userIntent.putExtra("userid",profileUserId);
                    context.startActivity(userIntent);
                }
            }
        });
    }

    /**
     * Checks in order that the list, the index, the entry and its post exist. An index equal to
     * the size passes the size test, but get then throws, and the catch turns that into the same
     * silent return.
     */
    private void bindFeedItem(RecyclerView.ViewHolder holder, int position) {

        try {
            if (this.items == null) return;
            if (this.items.size() < position) return;
            if (this.items.get(position) == null) return;
            if (this.items.get(position).post == null) return;
        } catch (Exception e) {
            return;
        }

        // shown is set before any lookup starts, so callbacks from this bind pass their check and
        // those from an earlier bind for another post fail it.
        Post post = (Post) this.items.get(position).post;
        ((PostHolder)holder).shown = post;

        String otherUserId = null;
        String imageUrl = null;
        if (post != null){
            otherUserId = post.getUserId();
            imageUrl = post.getImageUrl();
        }

        // A post without an author or an image URL is dropped from the list rather than shown
        // half-filled.
        if (otherUserId == null || imageUrl == null){
            removeMissingPost(holder, position, post);
            return;
        }

        // Every listener is set again on each bind so it captures this post rather than the
        // previous post held by a recycled holder.
        bindProfilePic(holder,post);
        bindProfileClick(holder,post);
        bindName(holder,post);
        bindTimeAgo(holder,post);
        bindFollowButton(holder,post);
        bindFollowClick(holder,post,otherUserId);
        bindGroup(holder,post);
        bindGroupClick(holder,post);
        bindTopic(holder,post);
        bindTopicClick(holder,post);
        bindLocation(holder,post);
        bindLocationClick(holder,post);
        bindImage(holder,post);
        bindImageClick(holder,post);
        bindDescription(holder,post);
        bindViewCount(holder,post);
        bindLikeCount(holder,post);// like count bind
        bindLikeState(holder,post); // bind liked or not
        bindLikeClick(holder,post); // on click listener for like button
        bindLikesClick(holder,post); // Go to like list click listener and intent send
        bindShareCount(holder,post);
        bindSharesClick(holder,post); // Go to share list click listener
        bindShareClick(holder,post);
        bindReportClick(holder,post);
    }

    /**
     * The reasons fill a single-choice list with nothing selected at first. The chosen reason is
     * kept in a one-element array because the lambdas cannot assign a captured local.
     */
    private void bindReportClick(RecyclerView.ViewHolder holder, Post post) {

        ((PostHolder)holder).reportButton.setOnClickListener(view -> {

            String[] reasons = { "Spam", "False News", "Violence", "Unauthorised Content", "Harassment","Something else" };

            final String[] selectedReason = { null };

            AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.AlertDialogThemeLight);
            builder.setTitle("Report this post because...")
                    .setSingleChoiceItems(reasons, -1, (dialog, which) -> selectedReason[0] = reasons[which])
                    .setPositiveButton("Submit", (dialog, which) -> {
                        // Submit with no reason chosen closes the dialog and writes nothing.
                        if (selectedReason[0] != null && userId!= null) {

                            Map<String,Object> reportMap = new HashMap<>();
                            reportMap.put("postid",post.getPostId());
                            reportMap.put("fromUserid",userId);
                            reportMap.put("toUserid",post.getUserId());
                            reportMap.put("reason",selectedReason[0]);
                            reportMap.put("done",false);
                            reportMap.put("timestamp",FieldValue.serverTimestamp());

                            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

                            if (firebaseUser != null){
                                // This local shadows the field with the uid read now. The report
                                // id is the post id followed by that uid, so a second report by
                                // the same user on the same post replaces the first.
                                String userId = firebaseUser.getUid();
                                String postId = post.getPostId() + userId;
                                FirebaseFirestore.getInstance().collection("reports").document(postId).set(reportMap);
                                // The snackbar shows as soon as the write is issued, without
                                // waiting for it to finish.
                                showSnackbar("Feedback sent!");
                            }

                        }
                    });
            AlertDialog dialog = builder.create();
            // The positive button can be fetched only once the dialog is shown, so the bold style
            // is applied in the show listener.
            dialog.setOnShowListener(dialogInterface -> {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            });
            dialog.show();
        });
    }

    /**
     * The link title names the author when known, and the text sent with the link is the post
     * description or a default prompt.
     */
    private void bindShareClick(RecyclerView.ViewHolder holder, Post post) {
        ((PostHolder)holder).shareButton.setOnClickListener(view -> {

            String shareTitle = "Shared Feed";
            String senderName = post.getUserName();
            if (senderName!=null) shareTitle = "Shared Feed @" + senderName; // check if null
            String desc = "Click on this link to know more...";
            String postDesc = post.getDescription();
            if (postDesc!=null) desc = postDesc;

            shareDynamicLink(post.getPostId(),shareTitle,desc,post.getImageUrl(),userId,post); // dynamic link

        });
    }

    /**
     * Opens the list of users who shared the post.
     */
    private void bindSharesClick(RecyclerView.ViewHolder holder, Post post) {
        ((PostHolder)holder).shareCountText.setOnClickListener(v -> {
            if(post.getPostId() != null){
                Intent shareIntent = new Intent(context, APostShares.class);
                shareIntent.putExtra("postid",post.getPostId());
                context.startActivity(shareIntent);
            }
        });
    }

    /**
     * A null count shows "0"; otherwise the plain number is shown.
     */
    private void bindShareCount(RecyclerView.ViewHolder holder, Post post) {
        if (post.getShareCount() == null){
            ((PostHolder)holder).shareCountText.setText("0");
        }
        else{
            String count = post.getShareCount()+"";
            ((PostHolder)holder).shareCountText.setText(count);
        }
    }

    /**
     * The date is formatted to whole seconds and parsed back with the same pattern and zone, which
     * drops the milliseconds. The span is then measured to the second against now. A null date
     * returns before the text is touched, and a result of 0 is read as no date and also skips the
     * update.
     */
    private void bindTimeAgo(RecyclerView.ViewHolder holder, Post post) {

        long timeMilli = 0L;
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());

        try {
            Date date = post.getDate();
            if (date == null) return;
            String dateString = sdf.format(date);
            Date parsedDate = sdf.parse(dateString);
            // Get the time in milliseconds
            if (parsedDate == null) return;
            timeMilli = parsedDate.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        long now = System.currentTimeMillis();

        if (timeMilli != 0){
            CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(timeMilli, now, DateUtils.SECOND_IN_MILLIS);
            ((PostHolder)holder).timeAgoText.setText(timeAgo);
        }
    }

    /**
     * A topic is shown with a leading "#"; no topic hides the label.
     */
    private void bindTopic(RecyclerView.ViewHolder holder, Post post) {
        if (post.getTopic() != null){
            String topic = "#" + post.getTopic();
            ((PostHolder)holder).topicText.setText(topic);
            ((PostHolder)holder).topicText.setVisibility(View.VISIBLE);
        }else {
            ((PostHolder)holder).topicText.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the topic's posts, passing the id under the key "topicId". With no topic id the tap
     * does nothing.
     */
    private void bindTopicClick(RecyclerView.ViewHolder holder, Post post) {
        ((PostHolder)holder).topicText.setOnClickListener(view -> {
            String topicId = post.getTopicId();
            if (topicId != null){
                Intent topicIntent = new Intent(context, ATopicPosts.class);
                topicIntent.putExtra("topicId",topicId);
                context.startActivity(topicIntent);
            }
        });
    }

    /**
     * Views of one native ad row; adLayout is the row root itself.
     */
    private static class AdHolder extends RecyclerView.ViewHolder {

        final LinearLayout adContainer;
        final MediaView adMediaView;
        final TextView adTitle;
        final TextView adBody;
        final TextView adSocialContext;
        final TextView sponsoredLabel;
        final Button callToActionButton;
        final NativeAdLayout adLayout;
        final MediaView adIconView;
        final LinearLayout adChoicesContainer;


        AdHolder(@NonNull NativeAdLayout adLayout) {
            super(adLayout);
            this.adLayout = adLayout;
            adContainer = adLayout.findViewById(R.id.native_ad_ll);
            adMediaView = adLayout.findViewById(R.id.native_ad_media);
            adTitle = adLayout.findViewById(R.id.native_ad_title);
            adBody = adLayout.findViewById(R.id.native_ad_body);
            adSocialContext = adLayout.findViewById(R.id.native_ad_social_context);
            sponsoredLabel = adLayout.findViewById(R.id.native_ad_sponsored_label);
            callToActionButton = adLayout.findViewById(R.id.native_ad_call_to_action);
            adIconView = adLayout.findViewById(R.id.native_ad_icon);
            adChoicesContainer = adLayout.findViewById(R.id.ad_choices_container);
        }
    }

    /**
     * A blank row used for view types that have no other layout.
     */
    static class FakeHolder extends RecyclerView.ViewHolder{
        FakeHolder(@NonNull View itemView){
            super(itemView);
        }
    }
    static class ProgressHolder extends RecyclerView.ViewHolder{
        ProgressHolder(@NonNull View itemView){
            super(itemView);
            ProgressBar progressBar = itemView.findViewById(R.id.rv_progressBar);
        }
    }
    /**
     * The row shown when the post list is empty.
     */
    static class EmptyPostHolder extends RecyclerView.ViewHolder{
        EmptyPostHolder(@NonNull View itemView){
            super(itemView);
        }
    }

    /**
     * A null count shows "0"; otherwise the plain number is shown.
     */
    private void bindViewCount(RecyclerView.ViewHolder holder, Post post) {

        if (post.getViewCount() == null){
            ((PostHolder)holder).viewCountText.setText("0");
        }else{
            String count = post.getViewCount()+"";
            ((PostHolder)holder).viewCountText.setText(count);
        }

    }

    /**
     * The name is cleared first, so a recycled row does not show the last author while a lookup
     * runs. A missing or empty cached name starts a read of username from the author's user
     * document, and the result is cached. A miss caches "", which still counts as missing, so the
     * next bind looks again.
     */
    private void bindName(RecyclerView.ViewHolder holder, Post post) {

        ((PostHolder)holder).nameText.setText("");
        if (post.getUserName() == null || post.getUserName().isEmpty()){
            FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(post.getUserId())
                    .get()
                    .addOnSuccessListener(documentSnapshot -> {
                        if (((PostHolder)holder).shown != post) return;
                        boolean found = false;
                        if (documentSnapshot.exists()){
                            String name = documentSnapshot.getString("username");
                            if (name!=null){
                                found = true;
                                ((PostHolder)holder).nameText.setText(name);
                                post.setUserName(name);
                            }
                        }
                        if (!found) post.setUserName("");
                    });
        }else{
            ((PostHolder)holder).nameText.setText(post.getUserName());
        }

    }

    /**
     * Builds a link carrying the post id and the sharer's id as query parameters, then wraps it in
     * a short dynamic link with a store fallback, forced redirect and preview tags. The preview
     * uses the post image and a fixed description; shareDescription goes only into the text that
     * is sent.
     */
    private void shareDynamicLink(String postId, String shareTitle, String shareDescription, String shareImageUrl, String userId, Post post) {

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https")
                .authority("www.sharedfeed.example")
                .appendQueryParameter("type","post")
                .appendQueryParameter("value",postId)
                .appendQueryParameter("userid",userId);

        FirebaseDynamicLinks firebaseDynamicLinks = FirebaseDynamicLinks.getInstance();
        DynamicLink.Builder linkBuilder = firebaseDynamicLinks.createDynamicLink();
        linkBuilder.setLink(uriBuilder.build());
        linkBuilder.setDomainUriPrefix("https://links.sharedfeed.example");

        DynamicLink.AndroidParameters.Builder androidLinkBuilder = new DynamicLink.AndroidParameters.Builder();
        Uri fallbackUri = Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID");
        androidLinkBuilder.setFallbackUrl(fallbackUri);
        linkBuilder.setAndroidParameters(androidLinkBuilder.build());

        DynamicLink.SocialMetaTagParameters.Builder socialLinkBuilder = new DynamicLink.SocialMetaTagParameters.Builder();
        socialLinkBuilder.setTitle(shareTitle);
        socialLinkBuilder.setDescription("Click on this link to know more.");
        // Uri.parse needs a non-null string; this runs only on posts that bindFeedItem bound after
        // finding an image URL.
        Uri imageUri = Uri.parse(shareImageUrl);
        socialLinkBuilder.setImageUrl(imageUri);
        linkBuilder.setSocialMetaTagParameters(socialLinkBuilder.build());

        DynamicLink.NavigationInfoParameters.Builder infoParamsBuilder = new DynamicLink.NavigationInfoParameters.Builder();
        infoParamsBuilder.setForcedRedirectEnabled(true);
        linkBuilder.setNavigationInfoParameters(infoParamsBuilder.build());


        // when returned short link ->
        String description = shareDescription;

        // Success with a short link sends the description followed by the link. Success without
        // one sends the description with the invitation text and store link from resources. Both
        // paths record a share once the share intent or chooser opens, whether or not the user
        // then sends, and a failure shows the exception message.
        linkBuilder.buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT).addOnCompleteListener(task -> {
            if (task.isSuccessful()){
                if (task.getResult() == null) return;
                ShortDynamicLink dynamicLink = task.getResult();
                Uri shortLink = dynamicLink.getShortLink();
                if (shortLink != null){
                    String shareLink = shortLink.toString();
                    shareLink = description + "\n" + shareLink;
                    shareToWhatsApp(shareLink);
                    recordShare(post);
                }else{
                    String baseInvitationMsg1 = context.getResources().getString(R.string.invite_friends);
                    String baseInvitationMsg2 = context.getResources().getString(R.string.playStoreFullLink);
                    String shareLink = description + "\n\n" + baseInvitationMsg1 + "\n" + baseInvitationMsg2;
                    shareToWhatsApp(shareLink);
                    recordShare(post);
                }
            }else if (task.getException() != null){
                Exception e = task.getException();
                showSnackbar(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Returns today's date as an eight-digit year-month-day number, which orders numerically like
     * the date itself. The zero-day offset leaves the date unchanged.
     */
    private Long buildTodayDate(){

        // Get the current date and time
        Calendar calendar = Calendar.getInstance();
        // Define the desired date format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        // Offset the current date by zero days
        calendar.add(Calendar.DAY_OF_YEAR, 0);
        Date nextDate = new Date(calendar.getTimeInMillis());
        // Format the date as a string
        String dateString = sdf.format(nextDate);

        return Long.parseLong(dateString);
    }

    /**
     * Deferred to the row's message queue, so the list change and its notices happen after the
     * current bind pass rather than inside it.
     */
    private void removeMissingPost(RecyclerView.ViewHolder holder, int position, Post post) {
        ((PostHolder)holder).itemLayout.post(() -> {
            // Any exception, such as an index now past the end after earlier removals, abandons
            // both the removal and the log entry silently.
            try{
                // A removal before this one moved the post; its rebind removes it at its new index.
                if (items.get(position).post != post) return;
                // Four posts give 5 rows and three give 4, a drop of one. Five posts give 7 and
                // four give 5, because the ad at row 5 goes with the last post. Removing the only
                // post leaves the single empty row, a drop of 0, so the list is also redrawn.
                int count = getItemCount();
                items.remove(position);
                // Rows after it move up past the fixed ad rows; where the count drops by more than
                // the one row, the whole list is redrawn.
                int row = rowOf(position);
                if (count - getItemCount() != 1) notifyDataSetChanged();
                else {
                    notifyItemRemoved(row);
                    // Rows from the removed one to the end are rebound, since each now maps to the
                    // next post.
                    notifyItemRangeChanged(row, getItemCount() - row);
                }

                Map<String,Object> notFoundMap = new HashMap<>();
                // The missing post is logged in the notfound collection under its own id, so
                // repeated logs overwrite one document.
                notFoundMap.put("postid",post.getPostId());
                notFoundMap.put("timestamp",FieldValue.serverTimestamp());
                FirebaseFirestore.getInstance().collection("notfound").document(post.getPostId()).set(notFoundMap);

            }catch (Exception ignored){}
        });
    }

    /**
     * Numbers below 1000 are shown as they are. Up to 99,999 the count is divided by 1000 with
     * suffix K, so 1500 gives "1.5 K". Below ten million it is divided by 100,000 with suffix L,
     * so 250,000 gives "2.5 L", and beyond that it is divided by ten million with suffix C. One
     * decimal is kept in the default locale, so 99,999 rounds up to "100.0 K".
     */
    private String formatCount(Integer count) {

        if (count < 1000) return "" + count;

        float floatCount;

        if (count < 100000) {
            floatCount = ((float) count / (float) 1000);
            return String.format(Locale.getDefault() ,"%.1f", floatCount) + " K";
        }else if (count < 10000000) {
            floatCount = ((float) count / (float) 100000);
            return String.format(Locale.getDefault() ,"%.1f", floatCount) + " L";
        }else{
            floatCount = ((float) count / (float) 10000000);
            return String.format(Locale.getDefault() ,"%.1f", floatCount) + " C";
        }

    }

    /**
     * Writes a share document under the post, keyed by user id plus the second-resolution
     * timestamp, so repeated shares by one user stay separate unless they fall in the same second.
     * It then raises the cached share count, taking null as 0, and the count view changes only on
     * the next bind.
     */
    private void recordShare(Post post) {

        if (userId != null && post.getPostId() !=  null){

            Map<String,Object> shareMap = new HashMap<>();
            shareMap.put("userid",userId);
            shareMap.put("timestamp", FieldValue.serverTimestamp());
            shareMap.put("day",buildTodayDate());

            String timeStamp = buildTimestampId();
            String customShareName = userId + timeStamp;

            FirebaseFirestore.getInstance()
                    .collection("posts")
                    .document(post.getPostId())
                    .collection("share")
                    .document(customShareName)
                    .set(shareMap);

            // Locally changing share count
            post.setShareCount((post.getShareCount() == null ? 0L : post.getShareCount()) + 1);

        }
    }

}
