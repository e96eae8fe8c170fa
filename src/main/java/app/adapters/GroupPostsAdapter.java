/*
 * Shows a feed of posts in a RecyclerView with native ads placed between them, and handles the
 * actions on each post: follow, like, share, report and opening related screens. getItemViewType,
 * onBindViewHolder, rowOf and getItemCount must agree on one layout: rows 0 and 1 are posts, row 2
 * and each later row divisible by five are ads, and the remaining rows map back to indexes in
 * items. bindPost fills a row from its Post through many bind helpers, and the ones that read
 * Firestore cache what they find on the Post so a rebind can skip the read. Each PostViewHolder
 * remembers the Post it shows, and every lookup callback that updates a row checks it first. Posts
 * missing an author or image are removed from items after the current layout pass.
 */
package app.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;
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
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.messaging.FirebaseMessaging;

import app.models.FeedItem;
import app.models.Post;
import app.models.ShareTarget;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.posts.ALocationPosts;
import in.publicposts.www.vrpublicposts.posts.AMyPosts;
import in.publicposts.www.vrpublicposts.posts.APostLikes;
import in.publicposts.www.vrpublicposts.posts.APostShares;
import in.publicposts.www.vrpublicposts.posts.ATopicPosts;
import in.publicposts.www.vrpublicposts.posts.AUserPosts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GroupPostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; they only
     * need to differ from one another.
     */
    private static final int VIEW_TYPE_NATIVE_AD = 1;
    private static final int VIEW_TYPE_ITEM= 0;
    private static final int VIEW_TYPE_PROGRESS_BAR= 2;
    private static final int VIEW_TYPE_EMPTY= 6;
    /**
     * The caller's list, held by reference: removePost deletes from it, so the caller's list loses
     * the post too.
     */
    private final List<FeedItem> items ;
    /**
     * activityContext starts activities, builds dialogs and inflates most rows; glideContext
     * drives every Glide load and the like sound.
     */
    private final Context activityContext,glideContext;
    /**
     * Ads fetched so far, read by index position/5 in bindNativeAd; entries may be null.
     */
    private final List<NativeAd> nativeAds;
    private final NativeAdsManager adsManager;
    /**
     * Read once when the adapter is built, so a sign-in or sign-out afterwards is not seen here.
     * Null means signed out, and the write paths check for it.
     */
    private final String currentUserId = FirebaseAuth.getInstance().getUid();

    /**
     * bindNativeAd only asks the manager for its next ad, so loading ads into it is left to the
     * caller.
     */
    public GroupPostsAdapter(List<FeedItem> items, Context activityContext, Context glideContext,NativeAdsManager adsManager) {
        this.items = items;
        this.activityContext = activityContext;
        this.glideContext = glideContext;
        nativeAds = new ArrayList<>();
        this.adsManager=adsManager;
    }

    /**
     * A null or empty description hides the view with GONE so the row closes up instead of keeping
     * a blank line.
     */
    private void bindDescription(@NonNull RecyclerView.ViewHolder viewHolder, Post post) {
        if (post.getDescription()!=null && !post.getDescription().equals("")) {
            ((PostViewHolder) viewHolder).descriptionText.setText(post.getDescription());
            ((PostViewHolder) viewHolder).descriptionText.setVisibility(View.VISIBLE);
        }
        else {
            ((PostViewHolder) viewHolder).descriptionText.setVisibility(View.GONE);
        }
    }

    /**
     * The listener is replaced on each bind, so a recycled row acts on its current post. A click
     * acts only while the label reads exactly "follow" and both ids are known. It hides the button
     * and caches following on the Post before the write, then writes two documents in one
     * transaction: the author under the current user's following and the current user under the
     * author's followers, each with a count of 0 and a server timestamp, so either both links are
     * written or neither.
     */
    private void bindFollowClick(@NonNull RecyclerView.ViewHolder viewHolder, Post post, String receiverUserId) {
        ((PostViewHolder) viewHolder).followButton.setOnClickListener(v -> {
            if (((PostViewHolder) viewHolder).followButton.getText().toString().equals("follow")) {
                if (currentUserId != null && receiverUserId != null) {
                    ((PostViewHolder) viewHolder).followButton.setVisibility(View.GONE);
                    post.setFollowing(true);
                    Map<String, Object> senderData = new HashMap<>();
                    senderData.put("userid", receiverUserId);
                    senderData.put("count", 0);
                    senderData.put("timestamp", FieldValue.serverTimestamp());
                    Map<String, Object> receiverData = new HashMap<>();
                    receiverData.put("userid", currentUserId);
                    receiverData.put("count", 0);
                    receiverData.put("timestamp", FieldValue.serverTimestamp());
                    FirebaseFirestore.getInstance().runTransaction(transaction -> {
                        transaction.set(FirebaseFirestore.getInstance().collection("users").document(currentUserId).collection("following").document(receiverUserId), senderData);
                        transaction.set(FirebaseFirestore.getInstance().collection("users").document(receiverUserId).collection("followers").document(currentUserId), receiverData);
                        return null;
                    });

                }
            }
        });
    }

    /**
     * The button is hidden at the start of each bind and shown only once the post is known not to
     * be followed; an own post stays hidden. An unknown state (null) is read from the current
     * user's following collection: a missing document caches false and shows follow, while a found
     * one keeps the button hidden and subscribes this device to the messaging topic named by the
     * author's id. Only false is cached, so a followed author is read again on the next bind. A
     * cached true passes both branches and leaves the button hidden.
     */
    private void bindFollowState(@NonNull RecyclerView.ViewHolder viewHolder, Post post) {
        if (currentUserId != null && post.getUserId()!=null) {
            if (currentUserId.equals(post.getUserId())) {
                ((PostViewHolder) viewHolder).followButton.setVisibility(View.GONE);
            } else {
                ((PostViewHolder) viewHolder).followButton.setVisibility(View.GONE);
                if (post.isFollowing()==null)
                    FirebaseFirestore.getInstance().collection("users").document(currentUserId).collection("following").document(post.getUserId()).get()
                            .addOnSuccessListener(snapshot -> {
                                // Returning here also skips caching the state, so the next bind of
                                // this post reads it again.
                                if (((PostViewHolder) viewHolder).shown != post) return;
                                if (!snapshot.exists()) {
                                    post.setFollowing(false);
                                    ((PostViewHolder) viewHolder).followButton.setText(R.string.follow);
                                    ((PostViewHolder) viewHolder).followButton.setVisibility(View.VISIBLE);

                                }
                                else {
                                    ((PostViewHolder) viewHolder).followButton.setVisibility(View.GONE);
                                    // Runs on every bind of a followed author's post, because the
                                    // following state is not cached in this branch.
                                    FirebaseMessaging.getInstance().subscribeToTopic(post.getUserId());
                                }
                            });
                else if (!post.isFollowing()) {
                    ((PostViewHolder) viewHolder).followButton.setText(R.string.follow);
                    ((PostViewHolder) viewHolder).followButton.setVisibility(View.VISIBLE);

                }
            }
        }

    }

    /**
     * The full image loads with a thumbnail request for the thumbnail URL shrunk to 10 by 10
     * pixels and center-cropped, so a blurry preview fills the view while the full image arrives;
     * until either is ready the bg_moving placeholder shows. DiskCacheStrategy.ALL keeps both the
     * source and the resized result on disk.
     */
    private void bindImage(@NonNull RecyclerView.ViewHolder viewHolder, Post post) {
        RequestBuilder<Drawable> requestBuilder = Glide.with(glideContext)
                .load(post.getImageUrl());
        requestBuilder.thumbnail(Glide.with(glideContext)
                .load(post.getThumbnailUrl())
                .apply(RequestOptions.overrideOf(10, 10))
                .apply(RequestOptions.centerCropTransform()));
        requestBuilder.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .apply(RequestOptions.placeholderOf(R.drawable.bg_moving))
                .into(((PostViewHolder) viewHolder).postImage);
    }

    /**
     * Acts only when the like state is already known to be false, so a tap while bindLikeState is
     * still reading, or on an already liked post, does nothing; there is no unlike path here. The
     * heart, the count and the cached state change at once, before the write.
     */
    private void bindLikeClick(@NonNull RecyclerView.ViewHolder viewHolder, Post post) {
        ((PostViewHolder) viewHolder).likeButton.setOnClickListener(v -> {
            if (post.isLiked() != null) {
                if (!post.isLiked()) {
                    if (currentUserId != null && post.getPostId() != null) {
                        // The player releases itself when the sound ends, so each tap creates and
                        // frees its own instance.
                        MediaPlayer mediaPlayer = MediaPlayer.create(glideContext, R.raw.like_sound);
                        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                        mediaPlayer.start();
                        ((PostViewHolder) viewHolder).likeButton.setImageResource(R.drawable.ic_heart_full);
                        // The new count is read back from the shown text rather than the Post,
                        // then formatted: a shown "999" becomes 1000 and then "1.0 K", with the
                        // decimal mark of the default locale. The Post's like count is not
                        // changed, so the next bind shows the stored value.
                        String fullCount = String.valueOf(Integer.parseInt(((PostViewHolder) viewHolder).likeCountText.getText().toString()) + 1);
                        fullCount=""+formatCount(Integer.parseInt(fullCount));
                        ((PostViewHolder) viewHolder).likeCountText.setText(fullCount);
                        post.setLiked(true);
                        Map<String, Object> data = new HashMap<>();
                        data.put("userid", currentUserId);
                        data.put("timestamp", FieldValue.serverTimestamp());
                        // day is the local date as an eight-digit yyyyMMdd number from todayDate.
                        data.put("day", todayDate());
                        // The like document is keyed by the user id, so a user has at most one
                        // like document per post and a repeat write replaces it.
                        FirebaseFirestore.getInstance().collection("posts").document(post.getPostId()).collection("like").document(currentUserId).set(data);
                    }
                }
            }
        });
    }

    /**
     * Shows the stored count unformatted; only a tap in bindLikeClick switches it to the K, L or C
     * form.
     */
    private void bindLikeCount(@NonNull RecyclerView.ViewHolder viewHolder, Post post) {
        if (post.getLikeCount()==null)
            ((PostViewHolder)viewHolder).likeCountText.setText("0");
        else
            ((PostViewHolder)viewHolder).likeCountText.setText(""+post.getLikeCount());
    }

    /**
     * A tap on the like count opens the screen listing who liked the post, given its id.
     */
    private void bindLikesClick(@NonNull RecyclerView.ViewHolder viewHolder, Post post) {
        ((PostViewHolder)viewHolder).likeCountText.setOnClickListener(v -> {
            if (post!=null && post.getPostId()!=null) {
                Intent i = new Intent(activityContext, APostLikes.class);
                i.putExtra("postid", post.getPostId());
                activityContext.startActivity(i);
            }
        });
    }

    private void bindLikeState(@NonNull RecyclerView.ViewHolder viewHolder, Post post) {
        // Once loaded, the like state is cached on the Post, and later binds only set the icon.
        // Signed out there is no like state to look up.
        if (currentUserId == null) return;
        // Null means not looked up yet. The read sets the heart and caches the state only if the
        // row still shows this post; otherwise nothing is cached and the next bind reads again.
        if (post.isLiked()==null) {
            FirebaseFirestore.getInstance().collection("posts").document(post.getPostId()).collection("like").document(currentUserId).get()
                    .addOnSuccessListener(documentSnapshot -> {
                        if (((PostViewHolder) viewHolder).shown != post) return;
                        if (documentSnapshot.exists()) {
                            ((PostViewHolder) viewHolder).likeButton.setImageResource(R.drawable.ic_heart_full);
                            post.setLiked(true);
                        } else {
                            ((PostViewHolder) viewHolder).likeButton.setImageResource(R.drawable.ic_heart_empty);
                            post.setLiked(false);
                        }
                    });
        }
        else
            ((PostViewHolder) viewHolder).likeButton.setImageResource(post.isLiked()?R.drawable.ic_heart_full:R.drawable.ic_heart_empty);
    }

    /**
     * A name is looked up only when the Post has none but does have a location id, by querying
     * location for a matching location_id with limit 1, so the loop runs at most once. A document
     * without a name, or no match, leaves the name null and hides the view; since a null name is
     * what starts the query, the next bind queries again. With no location id the view is hidden
     * without a query.
     */
    private void bindLocation(@NonNull RecyclerView.ViewHolder viewHolder, Post post) {
        if (post.getLocationName()==null&&post.getLocationId()!=null) {
            FirebaseFirestore.getInstance().collection("location").whereEqualTo("location_id",post.getLocationId())
                    .limit(1)
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        if (((PostViewHolder) viewHolder).shown != post) return;
                        if (!queryDocumentSnapshots.isEmpty()) {
                            for (QueryDocumentSnapshot doc : queryDocumentSnapshots) {
                                String locationName=doc.getString("location_name");
                                if (locationName!=null) {
                                    post.setLocationName(locationName);
                                    ((PostViewHolder) viewHolder).locationText.setText(post.getLocationName());
                                    ((PostViewHolder) viewHolder).locationText.setVisibility(View.VISIBLE);
                                }
                                else {
                                    post.setLocationName(null);
                                    ((PostViewHolder) viewHolder).locationText.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            post.setLocationName(null);
                            ((PostViewHolder) viewHolder).locationText.setVisibility(View.GONE);
                        }
                    });
        }
        else {
            if (post.getLocationName() == null)
                ((PostViewHolder) viewHolder).locationText.setVisibility(View.GONE);
            else {
                ((PostViewHolder) viewHolder).locationText.setText(post.getLocationName());
                ((PostViewHolder) viewHolder).locationText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A tap opens the posts for the post's location; with no location id the tap does nothing.
     */
    private void bindLocationClick(@NonNull RecyclerView.ViewHolder viewHolder, Post post) {
        ((PostViewHolder)viewHolder).locationText.setOnClickListener(v -> {
            String locationId = post.getLocationId();
            if (locationId != null) {
                Intent i=new Intent(activityContext,ALocationPosts.class);
                i.putExtra("location_id",locationId);
                activityContext.startActivity(i);
            }
        });
    }

    /**
     * The ad for a slot comes from nativeAds at index position/5: row 2 gives 0, row 5 gives 1,
     * row 10 gives 2. When the list is too short for that index, the manager's next ad is appended
     * at its end, so slots bound in order from the top line up with list indexes. A null ad hides
     * the container.
     */
    private void bindNativeAd(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        Log.i("Advt", "initNativeAd: ");
        NativeAd ad;
        if (nativeAds.size()>(position/5))
            ad = nativeAds.get((position/5));
        else {
            // The fetched ad is cached even when it is null. On later binds that slot stays
            // hidden, keeping its place in the list.
            ad = adsManager.nextNativeAd();
            nativeAds.add(ad);
        }
        if (ad != null) {
            Log.i("Advt", "ad not null: " + position);
            ((NativeAdViewHolder) viewHolder).adContainer.setVisibility(View.VISIBLE);
            ((NativeAdViewHolder) viewHolder).adTitle.setText(ad.getAdvertiserName());
            ((NativeAdViewHolder) viewHolder).adBody.setText(ad.getAdBodyText());
            ((NativeAdViewHolder) viewHolder).adBody.setVisibility(ad.getAdBodyText() == null ? View.INVISIBLE : View.VISIBLE);
            ((NativeAdViewHolder) viewHolder).adSocialContext.setText(ad.getAdSocialContext());
            ((NativeAdViewHolder) viewHolder).adSocialContext.setVisibility(ad.getAdSocialContext() == null ? View.INVISIBLE : View.VISIBLE);
            ((NativeAdViewHolder) viewHolder).sponsoredLabel.setText(activityContext.getResources().getString(R.string.Sponsored));
            ((NativeAdViewHolder) viewHolder).callToActionButton.setText(ad.getAdCallToAction());
            ((NativeAdViewHolder) viewHolder).callToActionButton.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
            // The choices view is rebuilt on each bind and the container cleared first, since a
            // recycled holder still holds the view added for its previous ad.
            AdOptionsView adChoicesView = new AdOptionsView(activityContext, ad, ((NativeAdViewHolder) viewHolder).adLayout);
            ((NativeAdViewHolder) viewHolder).adChoicesContainer.removeAllViews();
            ((NativeAdViewHolder) viewHolder).adChoicesContainer.addView(adChoicesView, 0);
            // Only the icon, media and call-to-action views are registered as clickable; title and
            // body text are not.
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(((NativeAdViewHolder) viewHolder).adIconView);
            clickableViews.add(((NativeAdViewHolder) viewHolder).adMedia);
            clickableViews.add(((NativeAdViewHolder) viewHolder).callToActionButton);
            ad.registerViewForInteraction(((NativeAdViewHolder) viewHolder).adLayout, ((NativeAdViewHolder) viewHolder).adMedia, ((NativeAdViewHolder) viewHolder).adIconView, clickableViews);

        } else {
            ((NativeAdViewHolder) viewHolder).adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * A missing picture URL starts a read of the author's user document for its pp field; a found
     * URL is loaded circle-cropped, with the default account icon as a thumbnail, and cached on
     * the Post. A missing document or field draws the default icon and leaves the URL null, so the
     * read repeats on the next bind. A cached URL loads directly, with the icon as placeholder.
     */
    private void bindUserPicture(@NonNull RecyclerView.ViewHolder viewHolder, Post post) {
        if (post.getUserPictureUrl()==null) {
            FirebaseFirestore.getInstance().collection("users").document(post.getUserId())
                    .get()
                    .addOnSuccessListener(documentSnapshot -> {
                        if (((PostViewHolder) viewHolder).shown != post) return;
                        if (documentSnapshot.exists()) {
                            String pp = documentSnapshot.getString("pp");
                            if (pp != null) {
                                RequestBuilder<Drawable> requestBuilder = Glide.with(glideContext)
                                        .load(pp)
                                        .apply(RequestOptions.centerCropTransform())
                                        .apply(RequestOptions.circleCropTransform());
                                requestBuilder.thumbnail(Glide.with(glideContext)
                                        .load(R.drawable.ic_account_black)
                                        .apply(RequestOptions.centerCropTransform())
                                        .apply(RequestOptions.circleCropTransform()));
                                requestBuilder.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                        .into(((PostViewHolder) viewHolder).avatarView);
                                post.setUserPictureUrl(pp);
                            } else {
                                Glide.with(glideContext)
                                        .load(R.drawable.ic_account_black)
                                        .apply(RequestOptions.centerCropTransform())
                                        .apply(RequestOptions.circleCropTransform())
                                        .into(((PostViewHolder) viewHolder).avatarView);
                            }
                        } else {
                            Glide.with(glideContext)
                                    .load(R.drawable.ic_account_black)
                                    .apply(RequestOptions.centerCropTransform())
                                    .apply(RequestOptions.circleCropTransform())
                                    .into(((PostViewHolder) viewHolder).avatarView);
                        }
                    });
        }
        else {
            Glide.with(glideContext)
                    .load(post.getUserPictureUrl())
                    .apply(RequestOptions.centerCropTransform())
                    .apply(RequestOptions.circleCropTransform())
                    .apply(RequestOptions.placeholderOf(R.drawable.ic_account_black))
                    .into(((PostViewHolder) viewHolder).avatarView);
        }
    }

    /**
     * The avatar opens the own-posts screen for the signed-in user's posts and the user-posts
     * screen, given the author id, for anyone else.
     */
    private void bindUserClick(@NonNull RecyclerView.ViewHolder viewHolder, Post post) {
        ((PostViewHolder) viewHolder).avatarView.setOnClickListener(v -> {
            if (post!=null) {
                String userId = post.getUserId();
                if (userId != null) {
                    if (userId.equals(currentUserId)) {
                        Intent i = new Intent(activityContext, AMyPosts.class);
                        activityContext.startActivity(i);
                    } else {
                        Intent i = new Intent(activityContext, AUserPosts.class);
                        i.putExtra("userid", userId);
                        activityContext.startActivity(i);
                    }
                }
            }
        });
    }

    /**
     * Any failed check returns without binding, including an index past the end, where get throws
     * into the catch; the row then keeps what its holder showed before.
     */
    private void bindPost(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        try {
            if (items==null)
                return;
            if (items.size()<position)
                return;
            if (items.get(position)==null)
                return;
            if (items.get(position).post==null)
            return;
        }catch (Exception e) {return;}
        Post post = (Post) items.get(position).post;
        ((PostViewHolder) viewHolder).shown = post;
        String receiverUserId = null,imageUrl=null;
        if (post!=null) {
            receiverUserId = post.getUserId();
            imageUrl=post.getImageUrl();
        }
        // A post needs an author id and an image URL to be shown: bindUserPicture and bindUserName
        // read the author's document by that id, and shareInviteLink parses the image URL.
        if (receiverUserId!=null && !receiverUserId.isEmpty() && imageUrl!=null) {

            bindUserPicture(viewHolder, post);

            bindUserName(viewHolder, post);

            bindTime(viewHolder, post);

            bindFollowState(viewHolder, post);

            bindTopic(viewHolder, post);

            bindDescription(viewHolder, post);

            bindImage(viewHolder, post);

            bindLikeState(viewHolder, post);

            bindLikeCount(viewHolder, post);
            bindViewCount(viewHolder,post);
            bindShareCount(viewHolder,post);

            // Click handlers are set on every bind because holders are reused; setting a listener
            // replaces the one left by the previous post.
            bindFollowClick(viewHolder, post, receiverUserId);

            bindTopicClick(viewHolder, post);

            bindUserClick(viewHolder, post);

            bindLikeClick(viewHolder, post);

            bindShareButton(viewHolder,post);
            bindLikesClick(viewHolder,post);
            bindShareCountClick(viewHolder,post);
            bindReportButton(viewHolder,post);
            bindLocation(viewHolder,post);
            bindLocationClick(viewHolder,post);
        }
        else {
            // RecyclerView does not allow change notifications during its layout pass, so
            // removePost posts the removal to run after it.
            removePost(viewHolder, position, post);
        }
    }

    /**
     * Opens a single-choice dialog of reasons. The choice is kept in a one-element array because
     * the lambdas can only capture effectively final locals, and -1 starts with nothing checked.
     * Submit writes only if a reason was picked, the user id is known and a Firebase user object
     * exists; otherwise the dialog closes without a write.
     */
    private void bindReportButton(@NonNull RecyclerView.ViewHolder viewHolder, Post post) {
        ((PostViewHolder) viewHolder).reportButton.setOnClickListener(v -> {
            final String[] reasons = {"Spam", "False News", "Violence","Unauthorised Content","Harassment","Something else"};
            final String[] selected = {null};
            AlertDialog.Builder dialog = new AlertDialog.Builder(activityContext, R.style.AlertDialogThemeLight);
            dialog.setTitle("Report this post because...")
                    .setSingleChoiceItems(reasons, -1, (dialog1, which) -> selected[0] = reasons[which])
                    .setPositiveButton("Submit", (dialog1, which) -> {
                        if (selected[0] != null && currentUserId!=null) {
                            Map<String, Object> data=new HashMap<>();
                            data.put("postid",post.getPostId());
                            data.put("fromUserid",currentUserId);
                            data.put("toUserid",post.getUserId());
                            data.put("reason",selected[0]);
                            data.put("done",false);
                            data.put("timestamp",FieldValue.serverTimestamp());
                            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                            if (user != null) {
                                String phoneNumber=user.getPhoneNumber();
                                // The report id is the post id joined with the user's phone number, so each
                                // user files at most one report per post. Submitting again
                                // replaces the reason.
                                String id=post.getPostId()+phoneNumber;
                                FirebaseFirestore.getInstance().collection("reports").document(id).set(data);
                            }
                        }
                    });
            AlertDialog alert = dialog.create();
            // getButton only returns the button once the dialog is shown, so the bold style is
            // applied from the show listener.
            alert.setOnShowListener(dialog1 -> alert.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD));
            alert.show();
        });
    }

    /**
     * The title becomes "Feed App @" plus the author name, or plain "Feed App"; a missing
     * description falls back to a fixed prompt, which becomes the text sent with the link.
     */
    private void bindShareButton(@NonNull RecyclerView.ViewHolder viewHolder, Post post) {
        ((PostViewHolder)viewHolder).shareButton.setOnClickListener(v -> {
            String groupId = post.getGroupId();
            String title=post.getUserName();
            if (title!=null)
                title="Feed App @"+title;
            else
                title="Feed App";
            String message=post.getDescription();
            if (message==null)
                message="Click on this link to know more...";
            String image= post.getImageUrl();
            shareInviteLink(groupId, title, message, image,currentUserId,post);
        });
    }

    /**
     * Shows the stored share count unformatted; recordShare raises the cached count, which appears
     * here on the next bind.
     */
    private void bindShareCount(@NonNull RecyclerView.ViewHolder viewHolder, Post post) {
        if (post.getShareCount()==null)
            ((PostViewHolder)viewHolder).shareCountText.setText("0");
        else
            ((PostViewHolder)viewHolder).shareCountText.setText(""+post.getShareCount());
    }

    /**
     * A tap on the share count opens the screen listing the post's shares, given its id.
     */
    private void bindShareCountClick(@NonNull RecyclerView.ViewHolder viewHolder, Post post) {
        ((PostViewHolder)viewHolder).shareCountText.setOnClickListener(v -> {
            if (post!=null && post.getPostId()!=null) {
                Intent i = new Intent(activityContext, APostShares.class);
                i.putExtra("postid", post.getPostId());
                activityContext.startActivity(i);
            }
        });
    }

    /**
     * The date is formatted to whole seconds and parsed back, which drops its milliseconds before
     * the relative span is computed. A null date returns before the text is set. If parsing fails,
     * when stays 0 and the span is measured from the epoch. With seconds as the smallest unit, a
     * post 45 seconds old reads as seconds rather than minutes ago.
     */
    private void bindTime(@NonNull RecyclerView.ViewHolder viewHolder, Post post) {
        SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        long when = 0;
        try {
            Date date = post.getCreatedDate();
            if (date==null)
                return;
            Date d = fmt.parse(fmt.format(date));
            if (d==null)
                return;
            when = d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        CharSequence now = DateUtils.getRelativeTimeSpanString(when, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
        ((PostViewHolder)viewHolder).timeAgoText.setText(now);
    }

    /**
     * A topic is shown with a leading "#", so "news" becomes "#news"; a null topic hides the view.
     */
    private void bindTopic(@NonNull RecyclerView.ViewHolder viewHolder, Post post) {
        if (post.getTopic()!=null) {
            String value="#"+post.getTopic();
            ((PostViewHolder) viewHolder).topicText.setText(value);
            ((PostViewHolder) viewHolder).topicText.setVisibility(View.VISIBLE);
        }
        else
            ((PostViewHolder) viewHolder).topicText.setVisibility(View.GONE);
    }

    /**
     * The topic text and topic id are read separately, so a topic shown without an id does nothing
     * on tap.
     */
    private void bindTopicClick(@NonNull RecyclerView.ViewHolder viewHolder, Post post) {
        ((PostViewHolder)viewHolder).topicText.setOnClickListener(v -> {
            String topicRef = post.getTopicId();
            if (topicRef != null) {
                Intent intent = new Intent(activityContext, ATopicPosts.class);
                intent.putExtra("topicId", topicRef);
                activityContext.startActivity(intent);
            }
        });
    }

    /**
     * The name is cleared first so a recycled row does not show the previous author while the read
     * runs. A null or empty name is read from the author's username field and, once found, cached
     * so later binds skip the read.
     */
    private void bindUserName(@NonNull RecyclerView.ViewHolder viewHolder, Post post) {
        ((PostViewHolder) viewHolder).userNameText.setText("");
        if (post.getUserName() == null || post.getUserName().isEmpty()) {
            FirebaseFirestore.getInstance().collection("users").document(post.getUserId())
                    .get()
                    .addOnSuccessListener(documentSnapshot -> {
                        if (((PostViewHolder) viewHolder).shown != post) return;
                        if (documentSnapshot.exists()) {
                            String nm = documentSnapshot.getString("username");
                            if (nm != null) {
                                post.setUserName(nm);
                                ((PostViewHolder) viewHolder).userNameText.setText(nm);
                            }
                        }
                    });
        }
        else {
            ((PostViewHolder) viewHolder).userNameText.setText(post.getUserName());
        }
    }

    /**
     * Shows the stored view count unformatted, or "0" when it is null.
     */
    private void bindViewCount(@NonNull RecyclerView.ViewHolder viewHolder, Post post) {
        if (post.getViewCount()==null)
            ((PostViewHolder)viewHolder).viewCountText.setText("0");
        else
            ((PostViewHolder)viewHolder).viewCountText.setText(""+post.getViewCount());
    }

    /**
     * The removal runs from the row's message queue, after the current bind. It drops the post
     * only if that index still holds the same Post object, then records the post id with a server
     * timestamp in notfound, keyed by the post id, so removing one post again writes to the same
     * document. Exceptions inside are swallowed.
     */
    private void removePost(@NonNull RecyclerView.ViewHolder viewHolder, int position, Post post) {
        ((PostViewHolder)viewHolder).itemLayout.post(() -> {
            try {
                // A removal before this one moved the post; its rebind removes it at its new index.
                if (items.get(position).post != post) return;
                // Taken before the removal so the drop in row count can be measured.
                int count = getItemCount();
                items.remove(position);
                // Rows after it move up past the fixed ad slots; where the count drops by more than
                // the one row, the whole list is redrawn.
                int row = rowOf(position);
                // Removing one of five posts leaves four: the count drops from rowOf(4)+1 = 7 to
                // rowOf(3)+1 = 5, because the trailing ad at row 5 goes too, so everything is
                // redrawn. Removing the only post keeps the count at 1, the empty row, a drop of
                // 0, which also redraws.
                if (count - getItemCount() != 1) notifyDataSetChanged();
                else {
                    // With a drop of exactly one, the post's row is removed and every row after it
                    // is rebound, since each now maps to a different post or ad.
                    notifyItemRemoved(row);
                    notifyItemRangeChanged(row, getItemCount() - row);
                }
                Map<String, Object> data = new HashMap<>();
                data.put("postid", post.getPostId());
                data.put("timestamp", FieldValue.serverTimestamp());
                FirebaseFirestore.getInstance().collection("notfound").document(post.getPostId()).set(data);
            }catch (Exception e) {}
        });
    }

    @Override
    public int getItemCount() {
        // The one extra row is the empty placeholder described in getItemViewType. Otherwise the
        // count holds the ad slots that come before the last post, bound or not.
        if (items.size()==0)
            return 1;
        // Three posts give rowOf(2)+1 = 4 rows: post, post, ad, post. Ten posts give rowOf(9)+1 =
        // 9+1+2+1 = 13 rows, of which rows 2, 5 and 10 are ads.
        return rowOf(items.size()-1)+1;
    }

    /** The adapter position of the post at an index in items, past the ad slots before it. */
    private static int rowOf(int index) {
        // Indexes 0 and 1 sit at rows 0 and 1. From index 2 on, one row is added for the ad at row
        // 2 and one more for each full four posts, the gap between later ads: index 2 gives 3,
        // index 4 gives 6, index 8 gives 11.
        return index < 2 ? index : index + 1 + index / 4;
    }

    @Override
    public long getItemId(int position) {
        // Returns RecyclerView's default, which is NO_ID unless stable ids are turned on.
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list shows a single placeholder row, matching the count of 1 from getItemCount.
        if (items.size()==0)
            return VIEW_TYPE_EMPTY;
        // Row 0 is matched before the modulo test because 0 % 5 is 0 and would otherwise make it
        // an ad.
        switch (position) {
            case 0:
                return VIEW_TYPE_ITEM;
            case 2:
                return VIEW_TYPE_NATIVE_AD;
            default:
                if (position%5==0)
                    return VIEW_TYPE_NATIVE_AD;
                return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Only ad and post rows are bound; the empty, progress and fallback holders have nothing
        // to fill.
        if (viewHolder.getItemViewType() == VIEW_TYPE_NATIVE_AD) {
            bindNativeAd(viewHolder, position);
        } else if (viewHolder.getItemViewType() == VIEW_TYPE_ITEM) {
            // Ads sit at position 2 and every fifth position; skip them to get the post index
            int postIndex;
            // Traced: row 1 gives index 1; row 3 gives 3-0-1 = 2; row 9 gives 9-1-1 = 7; row 11
            // gives 11-2-1 = 8, the inverse of rowOf. Row 2 returns because it is always an ad.
            if (position<2)
                postIndex=position-(position/5);
            else if (position>2)
                postIndex=position-(position/5)-1;
            else
                return;
            bindPost(viewHolder, postIndex);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;

        // Each type code gets its own layout, and any code not listed falls to the rv_fake layout.
        switch (viewType) {
            case VIEW_TYPE_PROGRESS_BAR:
                    view = LayoutInflater.from(activityContext).inflate(R.layout.rv_progress_bar, parent, false);
                    viewHolder = new ProgressViewHolder(view);
                break;

            // The cast needs the ad layout's root to be a NativeAdLayout; this row is inflated
            // with the parent's context, while the others use activityContext.
            case VIEW_TYPE_NATIVE_AD:
                view = (NativeAdLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rv_ad_native, parent, false);
                viewHolder = new NativeAdViewHolder((NativeAdLayout) view);
                break;

            case VIEW_TYPE_EMPTY:
                view = LayoutInflater.from(activityContext).inflate(R.layout.rv_post_empty, parent, false);
                viewHolder = new EmptyPostViewHolder(view);
                break;

            case VIEW_TYPE_ITEM:
                view = LayoutInflater.from(activityContext).inflate(R.layout.rv_group_posts, parent, false);
                viewHolder = new PostViewHolder(view);
                break;

            default:
                view = LayoutInflater.from(activityContext).inflate(R.layout.rv_fake, parent, false);
                viewHolder = new FakeViewHolder(view);
                break;
        }
        return viewHolder;
    }

    /**
     * The share document id is the user id followed by the time to the second, so separate shares
     * by one user are kept as separate documents; two in the same second get the same id and the
     * second replaces the first. The cached share count rises by one, and the shown count follows
     * on the next bind.
     */
    private void recordShare(Post post) {
        if (currentUserId != null && post.getPostId()!=null) {
            Map<String, Object> data = new HashMap<>();
            data.put("userid", currentUserId);
            data.put("timestamp", FieldValue.serverTimestamp());
            data.put("day", todayDate());
            FirebaseFirestore.getInstance().collection("posts").document(post.getPostId()).collection("share").document(currentUserId + currentTimestamp()).set(data);
            post.setShareCount(((post.getShareCount() == null ? 0L : post.getShareCount())+1));
        }
    }

    /**
     * Sends the text straight to one fixed package when an activity there resolves the intent, and
     * otherwise offers a picker of all apps that accept plain text.
     */
    private void shareToWhatsApp(String message) {
        Intent waIntent = new Intent();
        waIntent.setAction(Intent.ACTION_SEND);
        waIntent.putExtra(Intent.EXTRA_TEXT, message);
        waIntent.setType("text/plain");
        waIntent.setPackage("com.whatsapp");

        if (waIntent.resolveActivity(activityContext.getPackageManager()) != null) {
            activityContext.startActivity(waIntent);
        } else {
            showShareChooser(message);
        }
    }

    /**
     * shareTargets is built in the same order as resolveInfoList, so the index tapped in the
     * dialog picks the matching package. The adapter's getView sets each label and loads each icon
     * drawable through Glide.
     */
    private void showShareChooser(String message) {
        Intent shareIntent1 = new Intent(Intent.ACTION_SEND);
        shareIntent1.setType("text/plain");
        shareIntent1.putExtra(Intent.EXTRA_TEXT, message);

        List<ResolveInfo> resolveInfoList = activityContext.getPackageManager().queryIntentActivities(shareIntent1, 0);
        List<ShareTarget> shareTargets = new ArrayList<>();

        for (ResolveInfo resolveInfo : resolveInfoList) {
            shareTargets.add(new ShareTarget(resolveInfo.loadLabel(activityContext.getPackageManager()).toString(),
                    resolveInfo.loadIcon(activityContext.getPackageManager()),
                    null));
        }

        ArrayAdapter<ShareTarget> arrayAdapter = new ArrayAdapter<ShareTarget>(activityContext, R.layout.rv_share, R.id.rv_share_tv, shareTargets) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView textView = view.findViewById(R.id.rv_share_tv);
                ImageView imageView = view.findViewById(R.id.rv_share_iv);

                textView.setText(shareTargets.get(position).getLabel());

                Glide.with(glideContext).load(shareTargets.get(position).getIcon())
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                        .into(imageView);


                return view;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setTitle("Share via");
        // The same send intent is reused with the chosen package set, so it opens that app
        // directly instead of the system chooser.
        builder.setAdapter(arrayAdapter, (dialog, which) -> {
            String packageName = resolveInfoList.get(which).activityInfo.packageName;
            shareIntent1.setPackage(packageName);
            activityContext.startActivity(shareIntent1);
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Local time as fourteen digits in yyyyMMddHHmmss order, used to make share document ids
     * distinct.
     */
    private String currentTimestamp() {
        long millis=System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return format.format(millis);
    }

    /**
     * The deep link carries the group id and the sharing user's id as query parameters and is
     * wrapped in a short dynamic link with a store fallback, forced redirect and a social preview
     * of title and image. On success the message is the description plus the short link, or, if no
     * short link came back, the description plus the invite text and store link from resources; it
     * is then shared and recorded. A failed task shares and records nothing.
     */
    private void shareInviteLink(String groupId,String title, String desc, String image,String userId,Post post) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("www.feedapp.example")
                .appendQueryParameter("type","group")
                .appendQueryParameter("value",groupId)
                .appendQueryParameter("userid",userId);

        com.google.firebase.dynamiclinks.DynamicLink.Builder linkBuilder = com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance().createDynamicLink();
        linkBuilder.setLink(builder.build());
        linkBuilder.setDomainUriPrefix("https://links.feedapp.example");
        AndroidParameters.Builder androidParams = new AndroidParameters.Builder();
        androidParams.setFallbackUrl(Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID"));
        linkBuilder.setAndroidParameters(androidParams.build());
        com.google.firebase.dynamiclinks.DynamicLink.SocialMetaTagParameters.Builder socialParams = new com.google.firebase.dynamiclinks.DynamicLink.SocialMetaTagParameters.Builder();
        socialParams.setTitle(title);
        socialParams.setDescription("Click on this link to know more.");
        // Uri.parse rejects null; the image URL is non-null here because bindPost only wires the
        // share button for posts that have one.
        socialParams.setImageUrl(Uri.parse(image));

        linkBuilder.setSocialMetaTagParameters(socialParams.build());
        com.google.firebase.dynamiclinks.DynamicLink.NavigationInfoParameters.Builder navigationParams = new com.google.firebase.dynamiclinks.DynamicLink.NavigationInfoParameters.Builder();
        navigationParams.setForcedRedirectEnabled(true);
        linkBuilder.setNavigationInfoParameters(navigationParams.build());
        linkBuilder.buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                if (task.getResult() != null) {
                    Uri sLink;
                    sLink = task.getResult().getShortLink();
                    String msg;
                    if (sLink != null) {
                        msg=desc +"\n" +sLink.toString();
                    } else {
                        msg=desc +"\n\n" +activityContext.getResources().getString(R.string.invite_friends)+"\n" +activityContext.getResources().getString(R.string.playStoreFullLink);
                    }
                    shareToWhatsApp(msg);
                    recordShare(post);
                }
            }
        });
    }

    /**
     * Adding zero days leaves the calendar at now. The result is the local date as an eight-digit
     * yyyyMMdd number, so a later day is always a larger value.
     */
    private Long todayDate() {
        Calendar calendar= Calendar.getInstance();
        SimpleDateFormat format= new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        calendar.add(Calendar.DAY_OF_YEAR,0);
        return Long.parseLong(format.format(new Date(calendar.getTimeInMillis())));
    }

    // Thousands as K, lakhs as L, crores as C
    private String formatCount(Integer c) {
        // Traced: 1500 gives "1.5 K", 250000 gives "2.5 L", 15000000 gives "1.5 C". One decimal is
        // rounded, so 99999 gives "100.0 K".
        if (c < 1000) return "" + c;
        if (c < 100000)
            return String.format(Locale.getDefault(), "%.1f", c / 1000.0F) + " K";
        if (c < 10000000)
            return String.format(Locale.getDefault(), "%.1f", c / 100000.0F) + " L";
        return String.format(Locale.getDefault(), "%.1f", c / 1E07F) + " C";
    }

    /**
     * Holder for the rv_progress_bar layout, keeping a reference to its progress bar.
     */
    static class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        ProgressViewHolder(@NonNull View v) {
            super(v);
            progressBar=v.findViewById(R.id.rv_progressBar);
        }
    }

    /**
     * Looks up every view of a post row once, when the holder is created, so binds only set
     * content and listeners.
     */
    static class PostViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatarView,postImage,likeButton,reportButton,shareButton;
        /**
         * followButton is a TextView, and its label is what bindFollowClick compares before
         * acting.
         */
        final TextView userNameText,descriptionText,topicText,likeCountText,timeAgoText,viewCountText,followButton,shareCountText,locationText;
        final LinearLayout itemLayout;
        // The post this row shows now; a late lookup for another post leaves the row alone.
        Post shown;

        PostViewHolder(@NonNull View v) {
            super(v);
            avatarView = v.findViewById(R.id.rv_group_members_manager_pp);
            locationText = v.findViewById(R.id.rv_group_post_location_text);
            topicText = v.findViewById(R.id.rv_group_post_topic_text);
            userNameText = v.findViewById(R.id.rv_group_members_manager_name);
            postImage = v.findViewById(R.id.rv_group_post_image);
            descriptionText = v.findViewById(R.id.rv_group_post_desc);
            reportButton = v.findViewById(R.id.rv_group_post_report);
            likeButton = v.findViewById(R.id.rv_group_post_like);
            shareButton = v.findViewById(R.id.rv_group_post_share);
            likeCountText = v.findViewById(R.id.rv_group_post_like_count);
            shareCountText = v.findViewById(R.id.rv_group_post_share_count);
            itemLayout=v.findViewById(R.id.rv_group_post_item);
            timeAgoText = v.findViewById(R.id.rv_group_posts_time_ago);
            viewCountText = v.findViewById(R.id.rv_group_posts_view_count);
            followButton = v.findViewById(R.id.rv_group_post_follow);
        }
    }

    /**
     * Holder for the placeholder shown when items is empty; it has no views to bind.
     */
    static class EmptyPostViewHolder extends RecyclerView.ViewHolder {
        EmptyPostViewHolder(@NonNull View v) {
            super(v);
        }
    }

    /**
     * adLayout is the row's root, passed to AdOptionsView and registerViewForInteraction; the
     * other fields are the parts bindNativeAd fills.
     */
    private static class NativeAdViewHolder extends RecyclerView.ViewHolder {
        final MediaView adIconView;
        final MediaView adMedia;
        final TextView adSocialContext;
        final TextView adBody;
        final TextView adTitle;
        final TextView sponsoredLabel;
        final Button callToActionButton;
        final LinearLayout adContainer;
        final NativeAdLayout adLayout;
        final LinearLayout adChoicesContainer;

        NativeAdViewHolder(NativeAdLayout v) {
            super(v);
            adLayout = v;
            adContainer = v.findViewById(R.id.native_ad_ll);
            adMedia = v.findViewById(R.id.native_ad_media);
            adTitle = v.findViewById(R.id.native_ad_title);
            adBody = v.findViewById(R.id.native_ad_body);
            adSocialContext = v.findViewById(R.id.native_ad_social_context);
            sponsoredLabel = v.findViewById(R.id.native_ad_sponsored_label);
            callToActionButton = v.findViewById(R.id.native_ad_call_to_action);
            adIconView = v.findViewById(R.id.native_ad_icon);
            adChoicesContainer = v.findViewById(R.id.ad_choices_container);
        }
    }

    /**
     * Holder for the fallback layout used with an unlisted type code; nothing is bound into it.
     */
    static class FakeViewHolder extends RecyclerView.ViewHolder {
        FakeViewHolder(@NonNull View v) {
            super(v);
        }
    }


}
