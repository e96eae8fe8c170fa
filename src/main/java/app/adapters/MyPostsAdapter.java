/*
 * Shows a list of posts in a RecyclerView, or one placeholder row when the list is empty, and lets
 * the user like, share, edit or delete each post. bindPost drives each row: it fills group, topic,
 * location, description, image, counts and time, then attaches the tap handlers. Group names,
 * location names and like state are looked up in Firestore when missing and cached back on the
 * Post, and the holder's boundPost check drops results that arrive after the row was reused. The
 * posts list and the shared dialog field are changed by several methods: rows are removed in
 * place, and edit or delete expect the more-options dialog to have been opened first.
 */
package app.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import app.models.Post;
import app.models.ShareTarget;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.posts.AGroupPosts;
import in.publicposts.www.vrpublicposts.posts.ALocationPosts;
import in.publicposts.www.vrpublicposts.posts.APostLikes;
import in.publicposts.www.vrpublicposts.posts.APostShares;
import in.publicposts.www.vrpublicposts.posts.ATopicPosts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MyPostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept by reference, not copied, so removals made here also shrink the caller's list, and
     * every position used by the adapter is an index into it.
     */
    private final List<Post> posts;
    private final Context appContext;
    /**
     * context is used to start activities, build dialogs and read resources; appContext is the one
     * handed to Glide and MediaPlayer.
     */
    private final Context context;
    /**
     * Set each time the more-options dialog opens; deletePost and showEditDialog dismiss it, so
     * they rely on that dialog having been shown first.
     */
    private Dialog dialog;
    /**
     * Read once when the adapter is built, so a later sign-in is not seen. When it is null,
     * recordShare writes nothing. It is also the value passed to shareDynamicLink by the share
     * button.
     */
    private final String userId = FirebaseAuth.getInstance().getUid();
    private final StorageReference storage = FirebaseStorage.getInstance().getReference();

    /**
     * Same lookup as userId, also read once; the like tap and the like-state lookup do nothing
     * while it is null.
     */
    private final String currentUserId = FirebaseAuth.getInstance().getUid();

    public MyPostsAdapter(List<Post> posts, Context context, Context appContext) {
        this.posts = posts;
        this.context = context;
        this.appContext = appContext;
    }

    /**
     * imageUrl comes from post.getImage(), which bindPost has checked is
     * non-null before the listener is set. Uri.parse would fail on null.
     */
    private void shareDynamicLink(String uid, String title, String postDesc, String imageUrl,
                                  String currentUserId, Post post) {

        // The deep link carries type=user, value=uid and userid=currentUserId as query parameters
        // on a fixed https host; the short link built below wraps it.
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority("www.samplefeed.example")
                .appendQueryParameter("type", "user")
                .appendQueryParameter("value", uid)
                .appendQueryParameter("userid", currentUserId);
        final DynamicLink.Builder linkBuilder = com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance().createDynamicLink();
        linkBuilder.setLink(builder.build());
        linkBuilder.setDomainUriPrefix("https://links.samplefeed.example");

        DynamicLink.AndroidParameters.Builder androidParams =
                new DynamicLink.AndroidParameters.Builder();
        androidParams.setFallbackUrl(Uri.parse("https://play.google.com/store/apps/details?id=example.samplefeed"));
        linkBuilder.setAndroidParameters(androidParams.build());

        DynamicLink.SocialMetaTagParameters.Builder socialParams =
                new DynamicLink.SocialMetaTagParameters.Builder();
        socialParams.setTitle(title);
        socialParams.setDescription("Click on this link to know more.");
        // Uri.parse throws on null, so imageUrl must be non-null here.
        socialParams.setImageUrl(Uri.parse(imageUrl));
        linkBuilder.setSocialMetaTagParameters(socialParams.build());

        DynamicLink.NavigationInfoParameters.Builder navigationParams =
                new DynamicLink.NavigationInfoParameters.Builder();
        navigationParams.setForcedRedirectEnabled(true);
        linkBuilder.setNavigationInfoParameters(navigationParams.build());

        // Runs asynchronously. If the task fails or returns no result, nothing is shared and no
        // share is recorded.
        linkBuilder.buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                if (task.getResult() != null) {
                    Uri dynamicLink = task.getResult().getShortLink();
                    String shareText;
                    // Without a short link, the text falls back to the invite string and the store
                    // link from resources, so a share still goes out.
                    if (dynamicLink != null) {
                        shareText = postDesc + "\n" + dynamicLink.toString();
                    } else {
                        String message = context.getResources().getString(R.string.invite_friends);
                        shareText = postDesc + "\n\n" + message + "\n" + context.getResources().getString(R.string.playStoreFullLink);
                    }
                    // The share is recorded once the share intent is started, whether or not the
                    // user completes the share in the other app.
                    shareToWhatsApp(shareText);
                    recordShare(post);
                }
            }
        });
    }

    /**
     * Gives today's local date as the eight digits year, month, day parsed into a Long, so later
     * days always compare as larger numbers; stored as the day field on likes and shares.
     */
    private Long currentDayKey() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        cal.add(Calendar.DAY_OF_YEAR, 0);
        return Long.parseLong(sdf.format(new Date(cal.getTimeInMillis())));
    }

    // K = thousand, L = lakh, C = crore
    private String formatCount(Integer number) {
        // Examples: 999 gives "999"; 1500 gives 1500/1000 = "1.5 K"; 250000 gives 250000/100000 =
        // "2.5 L"; 12000000 gives 12000000/10000000 = "1.2 C". The decimal mark follows the
        // default locale. A null argument fails on unboxing.
        String numberString;
        if (number < 1000) {
            numberString = "" + number;
        } else {
            float res;
            if (number < 100_000) {
                res = number / 1000f;
                numberString = String.format(Locale.getDefault(), "%.1f", res) + " K";
            } else {
                res = number;
                // Counts from 100000 up to 9999999 use lakh, and ten million and above use crore.
                if (number < 10_000_000) {
                    numberString = String.format(Locale.getDefault(), "%.1f", res / 100000) + " L";
                } else {
                    numberString = String.format(Locale.getDefault(), "%.1f", res / 10_000_000) + " C";
                }
            }
        }
        return numberString;
    }

    /**
     * Only ever shows the description; hiding it for posts without one relies on bindPost setting
     * it GONE before this runs.
     */
    private void bindDescription(RecyclerView.ViewHolder holder, Post post) {
        if (post.getDesc() != null && !post.getDesc().equals("")) {
            ((PostViewHolder) holder).description.setVisibility(View.VISIBLE);
            ((PostViewHolder) holder).description.setText(post.getDesc());
        }
    }

    /**
     * Uses the cached group name when present, otherwise reads the group document when there is a
     * group id, otherwise hides the label. A name found by the lookup is stored on the Post, so
     * later binds of the same post skip the read.
     */
    private void bindGroup(RecyclerView.ViewHolder holder, Post post) {
        String groupName;
        if (post.getGroupName() != null && !post.getGroupName().isEmpty()) {
            if (!post.getGroupName().isEmpty()) {
                groupName = "@" + post.getGroupName();
                ((PostViewHolder) holder).groupText.setText(groupName);
                ((PostViewHolder) holder).groupText.setVisibility(View.VISIBLE);
            }
        } else if (post.getGroupId() != null && !post.getGroupId().isEmpty()) {
            FirebaseFirestore.getInstance().collection("groups")
                    .document(post.getGroupId())
                    .get()
                    .addOnSuccessListener(snapshot -> {
                        // The holder may be showing another post by the time the read returns;
                        // writing then would put this group on the wrong row.
                        if (((PostViewHolder) holder).boundPost != post) return;
                        if (snapshot.exists()) {
                            // A missing groupname field yields null, which the else branch below
                            // hides, leaving the fetch to run again on the next bind.
                            post.setGroupName(snapshot.getString("groupname"));
                            if (post.getGroupName() != null) {
                                String groupNameString = "@" + post.getGroupName();
                                ((PostViewHolder) holder).groupText.setText(groupNameString);
                                ((PostViewHolder) holder).groupText.setVisibility(View.VISIBLE);
                            } else {
                                post.setGroupName(null);
                                ((PostViewHolder) holder).groupText.setVisibility(View.GONE);
                            }
                        } else {
                            post.setGroupName(null);
                            ((PostViewHolder) holder).groupText.setVisibility(View.GONE);
                        }
                    });
        } else {
            post.setGroupName(null);
            ((PostViewHolder) holder).groupText.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the group's posts screen with the id under the extra key "groupid"; posts without a
     * group id ignore the tap.
     */
    private void setGroupClickListener(RecyclerView.ViewHolder holder, Post post) {
        ((PostViewHolder) holder).groupText.setOnClickListener(v -> {
            if (post.getGroupId() != null) {
                Intent groupIntent = new Intent(context, AGroupPosts.class);
                groupIntent.putExtra("groupid", post.getGroupId());
                context.startActivity(groupIntent);
            }
        });
    }

    /**
     * Loads the full image with a tiny thumbnail as an early preview, shows the placeholder
     * drawable until either arrives, and caches both original and transformed data on disk.
     */
    private void bindImage(RecyclerView.ViewHolder holder, Post post) {
        RequestBuilder<Drawable> thumbnailRequest = Glide.with(appContext).load(post.getImage());
        // The thumbnail is decoded at 10 by 10 pixels and centre-cropped, so it shows as a blurred
        // preview until the full image replaces it.
        thumbnailRequest.thumbnail(Glide.with(appContext).load(post.getThumbnail()).apply(RequestOptions.overrideOf(10, 10)).apply(RequestOptions.centerCropTransform()));
        thumbnailRequest.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).apply(RequestOptions.placeholderOf(R.drawable.bg_moving)).into(((PostViewHolder) holder).image);
    }

    /**
     * Liking works only one way here: the tap acts only when liked is known to be false, then sets
     * it to true, so a second tap on the same post does nothing.
     */
    private void setLikeClickListener(RecyclerView.ViewHolder holder, Post post) {
        ((PostViewHolder) holder).likeIcon.setOnClickListener(v -> {
            // liked is null until bindLikeState's read returns, so taps before that are ignored.
            if (post.getLiked() != null && !post.getLiked() && currentUserId != null && post.getPostId() != null) {
                MediaPlayer mediaPlayer = MediaPlayer.create(appContext, R.raw.like_sound);
                mediaPlayer.start();
                // Releases the player when the sound ends, so each tap's player is freed once
                // playback finishes.
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                ((PostViewHolder) holder).likeIcon.setImageResource(R.drawable.ic_heart_full);
                // Works because bindLikeCount writes the raw number; the result then goes through
                // formatCount, so 999 becomes 1000 and shows as "1.0 K".
                String plusOne = "" + formatCount(Integer.parseInt(((PostViewHolder) holder).likeCount.getText().toString()) + 1);
                ((PostViewHolder) holder).likeCount.setText(plusOne);
                post.setLiked(true);
                Map<String, Object> likeMap = new HashMap<>();
                likeMap.put("userid", currentUserId);
                likeMap.put("timestamp", FieldValue.serverTimestamp());
                likeMap.put("day", currentDayKey());
                // The like document id is the user id, so liking again overwrites the same
                // document rather than adding one; bindLikeState checks for this document.
                FirebaseFirestore.getInstance().collection("posts")
                        .document(post.getPostId())
                        .collection("like")
                        .document(currentUserId)
                        .set(likeMap);
            }
        });
    }

    /**
     * Tapping the like count opens the likers screen with the id under the extra key "postid".
     */
    private void setLikesClickListener(RecyclerView.ViewHolder holder, Post post) {
        ((PostViewHolder) holder).likeCount.setOnClickListener(v -> {
            if (post.getPostId() != null) {
                Intent likesIntent = new Intent(context, APostLikes.class);
                likesIntent.putExtra("postid", post.getPostId());
                context.startActivity(likesIntent);
            }
        });
    }

    /**
     * liked is treated as three states: null means not yet known, so it is read from Firestore and
     * cached on the Post; true or false draw the icon directly. With no user or post id the icon
     * is left as it was.
     */
    private void bindLikeState(RecyclerView.ViewHolder holder, Post post) {
        if (currentUserId != null && post.getPostId() != null) {
            // The empty heart is drawn first so a reused row does not show the previous post's
            // state while the read is pending.
            if (post.getLiked() == null) {
                ((PostViewHolder) holder).likeIcon.setImageResource(R.drawable.ic_heart_empty);
                FirebaseFirestore.getInstance().collection("posts")
                        .document(post.getPostId())
                        .collection("like")
                        .document(currentUserId)
                        .get()
                        .addOnSuccessListener(snapshot -> {
                            if (((PostViewHolder) holder).boundPost != post) return;
                            // The like document existing is what counts as liked.
                            boolean liked = snapshot.exists();
                            if (liked) {
                                ((PostViewHolder) holder).likeIcon.setImageResource(R.drawable.ic_heart_full);
                                post.setLiked(true);
                            } else {
                                ((PostViewHolder) holder).likeIcon.setImageResource(R.drawable.ic_heart_empty);
                                post.setLiked(false);
                            }
                        });
            } else {
                // Unboxing is safe here because this branch runs only when liked is non-null.
                boolean likeTemp = post.getLiked();
                if (likeTemp) {
                    ((PostViewHolder) holder).likeIcon.setImageResource(R.drawable.ic_heart_full);
                } else {
                    ((PostViewHolder) holder).likeIcon.setImageResource(R.drawable.ic_heart_empty);
                }
            }
        }

    }

    /**
     * Shows the stored count unformatted; the like tap parses this text back to an int.
     */
    private void bindLikeCount(RecyclerView.ViewHolder holder, Post post) {
        if (post.getLikeCount() == null) {
            ((PostViewHolder) holder).likeCount.setText("0");
        } else {
            String likeCountNum = "" + post.getLikeCount();
            ((PostViewHolder) holder).likeCount.setText(likeCountNum);
        }
    }

    /**
     * Same cache-or-fetch scheme as bindGroup, but the location is found by querying on the
     * location_id field rather than by document id.
     */
    private void bindLocation(RecyclerView.ViewHolder holder, Post post) {
        if (post.getLocationName() == null && post.getLocationId() != null) {
            ((PostViewHolder) holder).locationText.setVisibility(View.GONE);
            // The label stays hidden while the query runs and appears only if a name is found.
            FirebaseFirestore.getInstance().collection("location")
                    .whereEqualTo("location_id", post.getLocationId())
                    .limit(1)
                    .get()
                    .addOnSuccessListener(snapshots -> {
                        if (((PostViewHolder) holder).boundPost != post) return;
                        if (!snapshots.isEmpty()) {
                            // limit(1) means this loop runs at most once.
                            for (DocumentSnapshot snap : snapshots) {
                                String locationName = snap.getString("location_name");
                                if (locationName != null) {
                                    post.setLocationName(locationName);
                                    ((PostViewHolder) holder).locationText.setText(post.getLocationName());
                                    ((PostViewHolder) holder).locationText.setVisibility(View.VISIBLE);
                                } else {
                                    post.setLocationName(null);
                                    ((PostViewHolder) holder).locationText.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            post.setLocationName(null);
                            ((PostViewHolder) holder).locationText.setVisibility(View.GONE);
                        }
                    });
        } else {
            // Covers a cached name as well as posts with neither name nor id.
            if (post.getLocationName() == null) {
                ((PostViewHolder) holder).locationText.setVisibility(View.GONE);
            } else {
                ((PostViewHolder) holder).locationText.setText(post.getLocationName());
                ((PostViewHolder) holder).locationText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the location's posts screen with the id under the extra key "location_id".
     */
    private void setLocationClickListener(RecyclerView.ViewHolder holder, Post post) {
        ((PostViewHolder) holder).locationText.setOnClickListener(v -> {
            String locationId = post.getLocationId();
            if (locationId != null) {
                Intent locationIntent = new Intent(context, ALocationPosts.class);
                locationIntent.putExtra("location_id", locationId);
                context.startActivity(locationIntent);
            }
        });
    }

    /**
     * Opens a full-width options dialog with edit and delete entries, both acting on the post
     * bound when the listener was set.
     */
    private void setMoreClickListener(RecyclerView.ViewHolder holder, Post post, int position) {
        ((PostViewHolder) holder).moreIcon.setOnClickListener(v -> {
            // A new dialog is created on each tap and replaces the field, so only the latest one
            // is dismissed by edit or delete.
            dialog = new Dialog(context, R.style.AlertDialogThemeLight);
            dialog.setContentView(R.layout.my_posts_edit);
            dialog.show();

            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
            }
            TextView editTextView = dialog.findViewById(R.id.my_posts_more_edit);
            TextView deleteTextView = dialog.findViewById(R.id.my_posts_more_delete);

            editTextView.setOnClickListener(v1 -> {
                showEditDialog(post);
            });

            deleteTextView.setOnClickListener(v1 -> {
                // position is the index captured at bind time; removals elsewhere keep it current
                // through notifyItemRangeChanged rebinding the later rows.
                deletePost(post.getPostId(), position);
            });
        });
    }

    /**
     * A post needs both a user id and an image to be shown; otherwise it is removed from the list.
     */
    private void bindPost(RecyclerView.ViewHolder holder, int position) {
        Post post = posts.get(position);
        ((PostViewHolder) holder).boundPost = post;
        String userId = post.getUserId();
        String postImage = post.getImage();

        ((PostViewHolder) holder).description.setVisibility(View.GONE);
        ((PostViewHolder) holder).topicText.setVisibility(View.GONE);
        ((PostViewHolder) holder).groupText.setVisibility(View.GONE);

        if (userId != null && postImage != null) {
            bindGroup(holder, post);
            setGroupClickListener(holder, post);
            bindTopic(holder, post);
            setTopicClickListener(holder, post);
            bindLocation(holder, post);
            setLocationClickListener(holder, post);
            bindDescription(holder, post);
            bindImage(holder, post);
            bindLikeState(holder, post);
            bindLikeCount(holder, post);
            bindShareCount(holder, post);
            bindViewCount(holder, post);
            bindTime(holder, post);
            setImageClickListener(holder, post);
            setLikesClickListener(holder, post);
            setSharesClickListener(holder, post);
            setShareClickListener(holder, post);
            setLikeClickListener(holder, post);
            setMoreClickListener(holder, post, position);
        } else {
            // Removal is deferred inside removePostAt, so this bind still returns normally.
            removePostAt(holder, post, position);
        }

    }

    /**
     * Tapping the image runs the same Glide load again, retrying a load that failed.
     */
    private void setImageClickListener(RecyclerView.ViewHolder holder, Post post) {
        ((PostViewHolder) holder).image.setOnClickListener(v -> bindImage(holder, post));
    }

    /**
     * Builds the preview title from the post's username and uses default text when there is no
     * description.
     */
    private void setShareClickListener(RecyclerView.ViewHolder holder, Post post) {
        ((PostViewHolder) holder).shareIcon.setOnClickListener(v -> {
            String toWho = post.getUsername();
            String postDesc = post.getDesc();
            String postImageUrl = post.getImage();

            if (toWho != null) {
                toWho = "Sample Feed @" + toWho;
            } else {
                toWho = "Sample Feed";
            }

            if (postDesc == null) {
                postDesc = "Click on this link to know more...";
            }
            // userId here is the adapter field (the signed-in user), not the post owner's id.
            shareDynamicLink(userId, toWho, postDesc, postImageUrl, currentUserId, post);
        });

    }

    /**
     * Tapping the share count opens the sharers screen with the id under the extra key "postid".
     */
    private void setSharesClickListener(RecyclerView.ViewHolder holder, Post post) {
        ((PostViewHolder) holder).shareCount.setOnClickListener(v -> {
            if (post.getPostId() != null) {
                Intent sharesIntent = new Intent(context, APostShares.class);
                sharesIntent.putExtra("postid", post.getPostId());
                context.startActivity(sharesIntent);
            }
        });
    }

    /**
     * Shows the cached share count; recordShare raises it on the Post, but the text only changes
     * when the row is bound again.
     */
    private void bindShareCount(RecyclerView.ViewHolder holder, Post post) {
        if (post.getShareCount() == null) {
            ((PostViewHolder) holder).shareCount.setText("0");
        } else {
            String shareCountNum = "" + post.getShareCount();
            ((PostViewHolder) holder).shareCount.setText(shareCountNum);
        }
    }

    /**
     * Shows how long ago the post was made, at second resolution. A missing timestamp or a failed
     * conversion leaves the text as it was.
     */
    private void bindTime(RecyclerView.ViewHolder holder, Post post) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        long mTime = 0;
        try {
            Date mDate;
            if (post.getTimestamp() == null)
                return;

            // Formatting and parsing again with a pattern in seconds drops the milliseconds from
            // the time.
            mDate = post.getTimestamp();
            String date = sdf.format(mDate);
            mDate = sdf.parse(date);

            if (mDate == null)
                return;
            mTime = mDate.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        long now = System.currentTimeMillis();

        CharSequence time;
        // mTime stays 0 only when the conversion failed, so 0 means nothing to show.
        if (mTime != 0) {
            time = DateUtils.getRelativeTimeSpanString(mTime, now, DateUtils.SECOND_IN_MILLIS);
            ((PostViewHolder) holder).timeText.setText(time);
        }
    }

    /**
     * Handles both show and hide itself, so it does not depend on the reset in bindPost.
     */
    private void bindTopic(RecyclerView.ViewHolder holder, Post post) {
        if (post.getTopicName() != null) {
            String topicName = "#" + post.getTopicName();
            ((PostViewHolder) holder).topicText.setText(topicName);
            ((PostViewHolder) holder).topicText.setVisibility(View.VISIBLE);
        } else {
            ((PostViewHolder) holder).topicText.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the topic's posts screen with the id under the extra key "topicId".
     */
    private void setTopicClickListener(RecyclerView.ViewHolder holder, Post post) {
        ((PostViewHolder) holder).topicText.setOnClickListener(v -> {
            String topicId = post.getTopicId();
            if (topicId != null) {
                Intent topicIntent = new Intent(context, ATopicPosts.class);
                topicIntent.putExtra("topicId", topicId);
                context.startActivity(topicIntent);
            }
        });
    }

    /**
     * Same null-as-zero rule as the like and share counts.
     */
    private void bindViewCount(RecyclerView.ViewHolder holder, Post post) {
        if (post.getViewCount() == null) {
            ((PostViewHolder) holder).viewCount.setText("0");
        } else {
            String viewCountNum = "" + post.getViewCount();
            ((PostViewHolder) holder).viewCount.setText(viewCountNum);
        }
    }

    /**
     * Drops a post that cannot be shown and records its id in the notfound collection.
     */
    private void removePostAt(RecyclerView.ViewHolder holder, Post post, int position) {
        ((PostViewHolder) holder).itemLayout.post(() -> {
            try {
                // If this index is already gone, the exception is swallowed and the "notfound"
                // record is not written either.
                // When an earlier removal moved the post, its rebind removes it instead.
                if (posts.get(position) != post) return;
                posts.remove(position);
                notifyItemRemoved(position);
                if (posts.isEmpty()) notifyItemInserted(0);
                // Rebinds the rows after the removed one so their captured positions match the
                // shorter list.
                notifyItemRangeChanged(position, posts.size());

                // Written only after the local removal succeeds; a null post id makes document()
                // throw, which the catch below swallows.
                Map<String, Object> map = new HashMap<>();
                map.put("postid", post.getPostId());
                map.put("timestamp", FieldValue.serverTimestamp());

                FirebaseFirestore.getInstance().collection("notfound")
                        .document(post.getPostId())
                        .set(map);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Logs one share under the post and raises the cached share count by one, counting null as 0,
     * so the first share gives 1.
     */
    private void recordShare(Post post) {
        if (this.userId != null && post.getPostId() != null) {
            Map<String, Object> shareMap = new HashMap<>();
            shareMap.put("userid", this.userId);
            shareMap.put("timestamp", FieldValue.serverTimestamp());
            shareMap.put("day", currentDayKey());
            // The document id is the user id plus a timestamp in seconds, so each share gets its
            // own document, except two shares in the same second, where the second overwrites the
            // first.
            FirebaseFirestore.getInstance().collection("posts")
                    .document(post.getPostId())
                    .collection("share")
                    .document(this.userId + currentTimestampString())
                    .set(shareMap);
            post.setShareCount((post.getShareCount() == null ? 0L : post.getShareCount()) + 1);
        }
    }

    /**
     * Sends the text to one fixed messaging package when it is installed; otherwise it falls back
     * to the in-app picker.
     */
    private void shareToWhatsApp(String message) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");
        intent.setPackage("com.whatsapp");//works only for whatsapp
        // resolveActivity returns null when no installed app handles this intent, which is the
        // case whenever that package is missing.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            showShareChooser(message);
        }
    }

    /**
     * Lists every app that accepts plain text, shows each one's label and icon in a dialog, and
     * sends the text to the one picked.
     */
    private void showShareChooser(String message) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        // targets is built from this list in the same order, so a picked index means the same app
        // in both.
        List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(sendIntent, 0);
        List<ShareTarget> targets = new ArrayList<>();
        for (ResolveInfo resolveInfo : resInfos) {
            targets.add(new ShareTarget(resolveInfo.loadLabel(context.getPackageManager()).toString(), resolveInfo.loadIcon(context.getPackageManager()), null));
        }
        ArrayAdapter<ShareTarget> customAdapter = new ArrayAdapter<ShareTarget>(context, R.layout.rv_share, R.id.rv_share_tv, targets) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View listItem = super.getView(position, convertView, parent);
                TextView tv = listItem.findViewById(R.id.rv_share_tv);
                ImageView iv = listItem.findViewById(R.id.rv_share_iv);
                // replace text and image injected from Share targets to view Objects
                tv.setText(targets.get(position).getLabel());
                Glide.with(appContext)
                        .load(targets.get(position).getIcon())
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                        .into(iv);
                return listItem;
            }
        };
        AlertDialog.Builder pickerDialogBuilder = new AlertDialog.Builder(context);
        pickerDialogBuilder.setTitle("Share via");
        // which is the tapped row's index in resInfos, and setPackage limits the send to that app.
        pickerDialogBuilder.setAdapter(customAdapter, (dialog, which) -> {
            String packageName = resInfos.get(which).activityInfo.packageName;
            sendIntent.setPackage(packageName);
            //Start selected application activity
            context.startActivity(sendIntent);
        });
        pickerDialogBuilder.create().show();
    }

    /**
     * Local time as fourteen digits, year through seconds, used to make share document ids unique.
     */
    private String currentTimestampString() {
        long timestamp = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return formatter.format(timestamp);
    }

    /**
     * The Post is updated before the write, so the text shows the new description at once whether
     * or not the write succeeds. update fails if the document does not exist, and postId must be
     * non-null.
     */
    private void updateDescription(String description, Post post) {
        Map<String, Object> map = new HashMap<>();
        map.put("desc", description);
        post.setDesc(description);
        FirebaseFirestore.getInstance().collection("posts")
                .document(post.getPostId())
                .update(map);
    }

    /**
     * The list row is removed at once; the Firestore delete runs in the background and is not
     * awaited.
     */
    private void deletePost(String postid, int position) {
        if (postid != null) {
            FirebaseFirestore.getInstance().collection("posts")
                    .document(postid)
                    .delete()
                    .addOnSuccessListener(result -> {
                        // The two stored image files are deleted only after the post document is
                        // gone, so a failed document delete leaves them in place.
                        storage.child("posts").child(postid + "big").delete();
                        storage.child("posts").child(postid + "small").delete();

                    });
            posts.remove(position);
            notifyItemRemoved(position);
            // The count stays 1 when the last post goes, so the placeholder row comes in its place.
            if (posts.isEmpty()) notifyItemInserted(0);
            notifyItemRangeChanged(position, posts.size());
        }
        // Runs even when postid is null, so the options dialog always closes.
        dialog.dismiss();
    }

    /**
     * Pre-fills an edit box with the current description and saves it only when Yes is tapped.
     */
    private void showEditDialog(Post post) {
        if (post != null && post.getPostId() != null) {
            final EditText input = new EditText(context);
            input.setHintTextColor(context.getResources().getColor(R.color.blackish));
            input.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));

            final androidx.appcompat.app.AlertDialog.Builder editDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AlertDialogThemeLight);
            editDialogBuilder.setTitle("Change Description?");
            editDialogBuilder.setView(input);
            // Null listeners here; the real handlers are attached after show().
            editDialogBuilder.setPositiveButton("Yes", null);
            editDialogBuilder.setNegativeButton("No", null);

            // getButton returns the buttons only after the dialog has been shown, so the colours
            // and handlers come after this line.
            final androidx.appcompat.app.AlertDialog editDialog = editDialogBuilder.show();
            Button editYesButton = editDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            editYesButton.setTextColor(Color.BLUE);
            editDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
            editDialog.setCanceledOnTouchOutside(false);
            input.setText(post.getDesc());
            // Replace the default Yes handling so the description is saved before closing
            editYesButton.setOnClickListener(v -> {
                updateDescription(String.valueOf(input.getText()), post);
                editDialog.dismiss();
            });
            editDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setOnClickListener(view -> editDialog.dismiss());
        }
        // Closes the options dialog whether or not the edit dialog opened.
        dialog.dismiss();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 0 is the placeholder layout and any other type is a post row, matching
        // getItemViewType.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_post_empty, parent, false);
            holder = new EmptyViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_my_posts, parent, false);
            holder = new PostViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Placeholder rows have nothing to bind.
        int viewType = holder.getItemViewType();
        if (viewType == 1) {
            bindPost(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        //An empty list still shows one item: the empty view
        if (posts.size() == 0) {
            return 1;
        } else {
            return posts.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        //0 = empty view, 1 = post
        if (posts.size() == 0) {
            // The type depends only on whether the list is empty, so when it is not, every row is
            // a post.
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Placeholder row for an empty list; it has no fields to fill.
     */
    static class EmptyViewHolder extends RecyclerView.ViewHolder {

        EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds each post row's views, looked up once per row and reused each time the row is bound to
     * another post.
     */
    static class PostViewHolder extends RecyclerView.ViewHolder {
        private final TextView groupText;
        private final TextView description;
        private final TextView topicText;
        private final ImageView image;
        private final ImageView likeIcon;
        private final ImageView shareIcon;
        private final TextView likeCount;
        private final TextView shareCount;
        private final LinearLayout itemLayout;
        private final TextView timeText;
        private final TextView viewCount;
        private final ImageView moreIcon;
        private final TextView locationText;
        // The post this row shows now, so late lookups for an earlier post leave it alone.
        private Post boundPost;


        PostViewHolder(View view) {
            super(view);
            groupText = view.findViewById(R.id.rv_my_post_group_text);
            topicText = view.findViewById(R.id.rv_my_post_topic_text);
            image = view.findViewById(R.id.rv_my_post_image);
            description = view.findViewById(R.id.rv_my_post_desc);
            likeIcon = view.findViewById(R.id.rv_my_post_like);
            shareIcon = view.findViewById(R.id.rv_my_post_share);
            likeCount = view.findViewById(R.id.rv_my_post_like_count);
            shareCount = view.findViewById(R.id.rv_my_post_share_count);
            itemLayout = view.findViewById(R.id.rv_my_post_item);
            timeText = view.findViewById(R.id.rv_my_post_time_ago);
            viewCount = view.findViewById(R.id.rv_my_posts_view_count);
            moreIcon = view.findViewById(R.id.rv_my_posts_more);
            locationText = view.findViewById(R.id.rv_my_posts_location_text);
        }
    }
}
