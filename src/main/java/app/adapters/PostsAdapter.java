/*
 * Feeds a RecyclerView from a list of FeedItem posts, putting native ad rows at fixed adapter
 * positions and showing a single placeholder row when the list is empty. onBindViewHolder turns an
 * adapter position into a list index, and bindAd turns it into an index into a cache of ads taken
 * from the NativeAdsManager. A post row is filled by a chain of small bind steps. Group names,
 * location names and the like state come from Firestore when the Post lacks them; they are stored
 * back on the Post and reach the row only while its boundPost is still that post. Click handlers
 * open other screens, write likes, shares and reports to Firestore, and share a short dynamic link
 * through WhatsApp, while posts without a uid or download URL are removed from the list, which the
 * adapter holds by reference and changes in place.
 */
package app.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import app.models.FeedItem;
import app.models.Post;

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

/**
 * The list passed in is kept, not copied, so a removal made by removeMissingPost changes the
 * caller's list too.
 */
public class PostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * These ids only need to differ from one another; onCreateViewHolder and onBindViewHolder both
	 * switch on them.
	 */
	private static final int VIEW_TYPE_POST = 3;
	private static final int VIEW_TYPE_PROGRESS = 2;
	private static final int ITEM_PER_AD = 5;// one ad slot every 5 positions

	private final List<FeedItem> items;
	/**
	 * Read once in the constructor, so a sign-in after the adapter is built is not seen here;
	 * liking, sharing and reporting each check it for null before writing.
	 */
	private final String userId;
	private static final int VIEW_TYPE_EMPTY = 6;
	private static final int VIEW_TYPE_AD = 1;
	/**
	 * Used to inflate post rows, start screens, build the report dialog and create ad option
	 * views; showFeedbackSnackbar casts it to an Activity.
	 */
	private final Context context;
	/**
	 * Used for Glide loads and the like sound, so Glide ties those loads to the application's
	 * lifetime rather than to a screen's.
	 */
	private final Context appContext;
	/**
	 * Ads taken from the manager, one per ad slot in the order the slots were first bound; bindAd
	 * reads back the ad at position / ITEM_PER_AD.
	 */
	private final List<NativeAd> adList;
	private final NativeAdsManager adsManager;

	public PostsAdapter(List<FeedItem> items, Context context, Context appContext, NativeAdsManager adsManager) {
		this.items = items;
		this.context = context;
		this.appContext = appContext;
		userId = FirebaseAuth.getInstance().getUid();
		adList = new ArrayList<>();
		this.adsManager = adsManager;
	}

	@Override
	public int getItemCount() {
		if (items.size() == 0) {
			return 1;// empty layout
		} else {
			// Every ad slot before the last post is counted, bound or not: 1 at 2 from 3 posts on,
			// then 1 more every 4 posts. With 5 posts this returns 7, the posts at 0, 1, 3, 4 and 6.
			return items.size() + (items.size() > 2 ? 1 + (items.size() - 1) / 4 : 0);
		}

	}

	@Override
	public long getItemId(int position) {
		// Returns the base adapter's default, RecyclerView.NO_ID, so rows have no stable ids.
		return super.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		if (items.size() == 0) {
			return VIEW_TYPE_EMPTY;
		}
		// Ad slots sit at 2 and then at each multiple of 5 from 5 on (5, 10, 15, ...). The 2 needs
		// its own case because 2 % 5 is not 0, and 0 needs one so the first row is a post even
		// though 0 % 5 is 0.
		switch (position) {
			case 0:
				return VIEW_TYPE_POST;
			case 2:
				return VIEW_TYPE_AD;
			default:
				return position % ITEM_PER_AD == 0 ? VIEW_TYPE_AD : VIEW_TYPE_POST;
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// The holder's own type is used, which onCreateViewHolder fixed from getItemViewType.
		switch (holder.getItemViewType()) {
			case VIEW_TYPE_AD:
				bindAd(holder, position);
				break;
			case VIEW_TYPE_EMPTY:

				break;
			case VIEW_TYPE_PROGRESS:
				break;
			case VIEW_TYPE_POST:
				int pos;
				// No ad comes before positions 0 and 1, and position / ITEM_PER_AD is 0 there, so
				// pos equals position.
				if (position < 2) {
					pos = position - (position / ITEM_PER_AD);
				} else if (position > 2) {
					// Past the slot at 2, one is subtracted for that slot and one for each
					// multiple of 5 up to the position: 3 gives 2, 4 gives 3, 6 gives 6 - 1 - 1 =
					// 4, and 11 gives 11 - 2 - 1 = 8.
					pos = position - (position / ITEM_PER_AD) - 1;
				} else {
					// Position 2 is always typed as an ad, so a post holder does not reach this
					// branch with it.
					return;
				}

				bindPost(holder, pos);
				break;
		}
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder;

		switch (viewType) {
			case VIEW_TYPE_AD:
				// Inflated with the parent's context and cast, so the root of rv_ad_native has to
				// be a NativeAdLayout.
				NativeAdLayout adView = (NativeAdLayout) LayoutInflater
						.from(parent.getContext())
						.inflate(R.layout.rv_ad_native, parent, false);
				viewHolder = new NativeAdViewHolder(adView);
				break;

			case VIEW_TYPE_POST:
				View view = LayoutInflater.from(context).inflate(R.layout.rv_user_post, parent , false);
				viewHolder = new PostViewHolder(view);
				break;

			case VIEW_TYPE_PROGRESS:
				View view2 = LayoutInflater.from(context).inflate(R.layout.rv_progress_bar, parent , false);
				viewHolder = new ProgressViewHolder(view2);
				break;
			case VIEW_TYPE_EMPTY:
				View view4 = LayoutInflater.from(context).inflate(R.layout.rv_post_empty, parent , false);
				viewHolder = new EmptyViewHolder(view4);
				break;
			// Any view type not listed above gets an empty rv_fake row.
			default:
				View view5 = LayoutInflater.from(context).inflate(R.layout.rv_fake, parent , false);
				viewHolder = new FakeViewHolder(view5);
				break;
		}
		return viewHolder;
	}




	/*========================================= view holders ================================================*/
	private static class NativeAdViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Each ad sub-view is looked up once when the holder is made, so bindAd only sets content
		 * and registers the views with the ad.
		 */
		final NativeAdLayout adView;
		final LinearLayout adContainer;
		final MediaView adMedia;
		final TextView adTitle;
		final TextView adBody;
		final TextView adSocialContext;
		final TextView sponsoredLabel;
		final Button callToAction;
		final MediaView adIcon;
		final LinearLayout adChoicesContainer;

		NativeAdViewHolder(NativeAdLayout adView) {
			super(adView);

			this.adView = adView;
			adContainer = adView.findViewById(R.id.native_ad_ll);
			adMedia = adView.findViewById(R.id.native_ad_media);
			adTitle = adView.findViewById(R.id.native_ad_title);
			adBody = adView.findViewById(R.id.native_ad_body);
			adSocialContext = adView.findViewById(R.id.native_ad_social_context);
			sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
			callToAction = adView.findViewById(R.id.native_ad_call_to_action);
			adIcon = adView.findViewById(R.id.native_ad_icon);
			adChoicesContainer = adView.findViewById(R.id.ad_choices_container);

		}
	}

	static class PostViewHolder extends RecyclerView.ViewHolder {

		/**
		 * Views are looked up once per holder. The bind steps then overwrite text, visibility,
		 * images and click listeners each time the row shows another post.
		 */
		final TextView groupText;
		final ImageView image;
		final TextView description;
		final TextView topicText;
		final TextView timeAgo;
		final TextView locationText;
		final LinearLayout itemLayout;
		final ImageView reportButton;
		final ImageView shareButton;
		final ImageView likeButton;
		final TextView likeCount;
		final TextView shareCount;
		final TextView viewCount;
		// The post this row shows now, so late lookups for an earlier post leave it alone.
		Post boundPost;

		PostViewHolder(View itemView) {
			super(itemView);
			groupText = itemView.findViewById(R.id.rv_user_posts_group_text);
			topicText = itemView.findViewById(R.id.rv_user_posts_topic_text);
			image = itemView.findViewById(R.id.rv_user_posts_image);
			description = itemView.findViewById(R.id.rv_user_posts_desc);
			reportButton = itemView.findViewById(R.id.rv_user_posts_report);
			likeButton = itemView.findViewById(R.id.rv_user_posts_like);
			viewCount = itemView.findViewById(R.id.rv_user_posts_view_count);
			shareButton = itemView.findViewById(R.id.rv_user_posts_share);
			likeCount = itemView.findViewById(R.id.rv_user_posts_like_count);
			shareCount = itemView.findViewById(R.id.rv_user_posts_share_count);
			timeAgo = itemView.findViewById(R.id.rv_user_posts_time_ago);
			itemLayout = itemView.findViewById(R.id.rv_user_posts_item);
			locationText = itemView.findViewById(R.id.rv_user_posts_location_text);
		}
	}

	static class ProgressViewHolder extends RecyclerView.ViewHolder {
		ProgressViewHolder(View itemView) {
			super(itemView);
			ProgressBar progressBar = itemView.findViewById(R.id.rv_progressBar);
		}
	}

	/**
	 * Holds the rv_fake row that onCreateViewHolder returns for an unknown view type.
	 */
	static class FakeViewHolder extends RecyclerView.ViewHolder {
		FakeViewHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * Holds the placeholder row, the only row while the list is empty.
	 */
	static class EmptyViewHolder extends RecyclerView.ViewHolder {
		EmptyViewHolder(View itemView) {
			super(itemView);
		}
	}


	/*========================================= bind view holders ================================================*/
	private void bindPost(RecyclerView.ViewHolder holder, int position) {

		//if Post obj or something else in null view for the post will not be created
		//all post info must not be null for post to be displayed
		try {
			if (items == null) return;
			// An index equal to the size passes this check, but get then throws and the catch
			// below returns without binding.
			if (items.size() < position) return;
			if (items.get(position) == null) return;
			if (items.get(position).post == null) return;
		}catch (Exception e){
			return;
		}

		Post post = (Post) items.get(position).post;
		String uid = null;
		String downloadUrl = null;
		if (post != null) {
			uid = post.getUid();
			downloadUrl = post.getDownloadUrl();
		}
		((PostViewHolder) holder).boundPost = post;

		// boundPost is set before this check. On a reused row, answers to lookups started for its
		// earlier post are then dropped even when this post goes on to be removed.
		if (uid == null || downloadUrl == null) {
			removeMissingPost(holder, position, post);
			return;
		}

		// The steps below replace what a reused row showed for its earlier post. The
		// Firestore-backed steps (group, location, like state) hide or reset their view before
		// querying and fill it in when the answer arrives.
		bindGroup(holder, post);
		bindGroupClick(holder, post);
		bindTopic(holder, post);
		bindTopicClick(holder, post);
		bindTime(holder, post);
		bindLocation(holder, post);
		bindLocationClick(holder, post);
		bindImage(holder, post);
		bindImageClick(holder, post);
		bindDescription(holder, post);
		bindViewCount(holder, post);
		bindLikeCount(holder, post);
		bindLikeState(holder, post);
		bindLike(holder, post);
		bindLikeCountClick(holder, post);
		bindShareCount(holder, post);
		bindShareClick(holder, post);
		bindShare(holder, post);
		bindReport(holder, post);

	}

	/**
	 * Runs later on the row's message queue rather than during the bind, since RecyclerView
	 * rejects structural notifications while it is laying out rows.
	 */
	private void removeMissingPost(RecyclerView.ViewHolder holder, int position, Post post) {
		((PostViewHolder) holder).itemLayout.post(() -> {
			try {
				// Only while the row still shows this post at this index: other removals may have moved
				// it, and its rebind then tries again. Ad rows make its adapter position differ from it.
				int adapterPosition = holder.getBindingAdapterPosition();
				if (((PostViewHolder) holder).boundPost != post || items.get(position).post != post
						|| adapterPosition == RecyclerView.NO_POSITION) return;
				// Dropping a post can also drop an ad slot. With 5 posts the count is 7 and with 4
				// it is 5, so index 5 is removed as well; with 3 posts the count is 4 and with 2
				// it is 2, so index 2 goes.
				int countBefore = getItemCount();
				items.remove(position);
				notifyItemRemoved(adapterPosition);
				// An ad slot that no post follows any more goes too.
				if (getItemCount() < countBefore - 1) notifyItemRemoved(getItemCount());
				// The count stays 1 when the last post goes, so the placeholder row comes in its place.
				if (items.isEmpty()) notifyItemInserted(0);
				//refresh the items that moved up after the removal
				notifyItemRangeChanged(adapterPosition, items.size());
				// The missing post's id is written to the notfound collection under its own id
				// with a server timestamp, so repeated removals of one post keep a single
				// document. Any exception, from here or above, is swallowed, and the list change
				// already made stays.
				Map<String, Object> postRemoved = new HashMap<>();
				postRemoved.put("postid", post.getPostId());
				postRemoved.put("timestamp", FieldValue.serverTimestamp());
				FirebaseFirestore.getInstance().collection("notfound").document(post.getPostId()).set(postRemoved);
			} catch (Exception e) {
			}

		});
	}

	/**
	 * Shows "@" plus the group name. A name already on the Post is used directly; otherwise it is
	 * fetched from the groups document and cached on the Post, so later binds skip the query.
	 */
	private void bindGroup(RecyclerView.ViewHolder holder, Post post) {

		if (post.getGroupName() == null || post.getGroupName().isEmpty()) {
			if (post.getGroupId() != null && !post.getGroupId().isEmpty()) {
				// Hidden until the name comes, so a reused row shows no earlier post's group.
				((PostViewHolder) holder).groupText.setVisibility(View.GONE);
				// Only a success listener is attached, so after a failed read the group text stays
				// hidden.
				FirebaseFirestore.getInstance().collection("groups").document(post.getGroupId()).get().addOnSuccessListener(documentSnapshot -> {
					// The row was rebound to another post while the read ran. The reply is then
					// dropped without touching the row or this Post.
					if (((PostViewHolder) holder).boundPost != post) return;
					if (documentSnapshot.exists()) {
						//set the group details in userPost [post object]
						String groupname = documentSnapshot.getString("groupname");
						post.setGroupName(groupname);
						{
							//post is groupPost
							if (post.getGroupName() != null) {
								String group_entry = "@" + post.getGroupName();
								((PostViewHolder) holder).groupText.setText(group_entry);
								((PostViewHolder) holder).groupText.setVisibility(View.VISIBLE);
								return;
							}
						}
					}
					// Reached when the document is missing or has no groupname. The name is
					// cleared so the next bind queries again.
					post.setGroupName(null);
					((PostViewHolder) holder).groupText.setVisibility(View.GONE);
				});
			} else {
				//also clear the group name in the post object as it may have been set
				// for this post during a previous scroll
				post.setGroupName(null);
				((PostViewHolder) holder).groupText.setVisibility(View.GONE);
			}
		} else {
			// A non-empty cached name is shown without any query.
			if (!post.getGroupName().isEmpty()) {
				//post is groupPost
				String group_entry = "@" + post.getGroupName();
				((PostViewHolder) holder).groupText.setText(group_entry);
				((PostViewHolder) holder).groupText.setVisibility(View.VISIBLE);
			}

		}

	}

	private void bindGroupClick(RecyclerView.ViewHolder holder, Post post) {

		((PostViewHolder) holder).groupText.setOnClickListener(v -> {
			// The group id is read when tapped, not when bound; a post without one opens nothing.
			String groupid = post.getGroupId();
			if (groupid != null) {
				Intent intent = new Intent(context, AGroupPosts.class);
				intent.putExtra("groupid", groupid);
				context.startActivity(intent);
			}
		});
	}

	private void bindImageClick(RecyclerView.ViewHolder holder, Post post) {
		((PostViewHolder) holder).image.setOnClickListener(v -> {
			// A tap starts the same load again into the image view.
			bindImage(holder, post);
		});
	}

	private void bindImage(RecyclerView.ViewHolder holder, Post post) {

		String downloadUrl = post.getDownloadUrl();
		// Each into() on a reused ImageView replaces the request made there for its earlier post.
		RequestBuilder<Drawable> requestBuilder = Glide.with(appContext).load(downloadUrl);
		String low_downloadUrl = post.getLowDownloadUrl();
		// The low-resolution URL is loaded at 10 by 10 pixels and passed to thumbnail alongside the
		// full-size request.
		requestBuilder.thumbnail(Glide.with(appContext).load(low_downloadUrl).apply(RequestOptions.overrideOf(10, 10)).apply(RequestOptions.centerCropTransform()));
		// Disk caching covers both the source and the resized images, and bg_moving shows until
		// the thumbnail or the full image arrives.
		requestBuilder.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).apply(RequestOptions.placeholderOf(R.drawable.bg_moving)).into(((PostViewHolder) holder).image);
	}

	/**
	 * Only likes; there is no unlike. A tap is ignored until bindLikeState has learned the like
	 * state, and once the post is liked.
	 */
	private void bindLike(RecyclerView.ViewHolder holder, Post post) {
		((PostViewHolder) holder).likeButton.setOnClickListener(v -> {
			//handle like  button
			if (post.getLiked() != null && !post.getLiked() && userId != null && post.getPostId() != null) {//post not liked
				// The player releases itself when the sound ends, so each tap's player is freed
				// without being kept here.
				MediaPlayer mp = MediaPlayer.create(appContext, R.raw.like_sound);
				mp.start();
				mp.setOnCompletionListener(MediaPlayer::release);
				((PostViewHolder) holder).likeButton.setImageResource(R.drawable.ic_heart_full);
				// Adds one to the number shown rather than to the Post's count: "41" becomes "42",
				// and "999" becomes "1.0 K" in an English locale through formatCount. The Post's
				// like count is left as it was, so a rebind shows the stored count again.
				String countLike = "" + formatCount(Integer.parseInt(((PostViewHolder) holder).likeCount.getText().toString()) + 1);
				((PostViewHolder) holder).likeCount.setText(countLike);
				// Caching liked as true keeps the heart full on rebinds without another lookup and
				// stops later taps from counting.
				post.setLiked(true);

				Map<String, Object> like = new HashMap<>();
				like.put("userid", userId);
				like.put("timestamp", FieldValue.serverTimestamp());
				like.put("day", todayDayKey());
				// The like document is keyed by the user's id, so a user holds at most one like
				// per post; set replaces any earlier one.
				FirebaseFirestore.getInstance().collection("posts").document(post.getPostId()).collection("like").document(userId).set(like);
			}

		});
	}

	//handle bind like state
	private void bindLikeState(RecyclerView.ViewHolder holder, Post post) {
		if (userId != null && post.getPostId() != null) {
			// A null liked means the state is unknown. The heart shows empty while the user's like
			// document is read, and the answer is cached on the Post.
			if (post.getLiked() == null) {
				((PostViewHolder) holder).likeButton.setImageResource(R.drawable.ic_heart_empty);
				FirebaseFirestore.getInstance().collection("posts").document(post.getPostId()).collection("like").document(userId).get().addOnSuccessListener(documentSnapshot -> {
					// A reply for a post the row no longer shows is dropped, leaving that Post's
					// liked unknown so its next bind reads again.
					if (((PostViewHolder) holder).boundPost != post) return;
					//check if given post is liked by this user or not and set appropriate like button
					boolean liked;
					if (documentSnapshot.exists()) {
						((PostViewHolder) holder).likeButton.setImageResource(R.drawable.ic_heart_full);
						liked = true;
					} else {
						((PostViewHolder) holder).likeButton.setImageResource(R.drawable.ic_heart_empty);
						liked = false;
					}

					post.setLiked(liked);
				});
			} else {
				// A known state, from an earlier lookup or from a tap in bindLike, is shown
				// without a query.
				boolean liked = post.getLiked();
				((PostViewHolder) holder).likeButton.setImageResource(liked ? R.drawable.ic_heart_full : R.drawable.ic_heart_empty);
			}
		}
	}

	//handle bind like count
	private void bindLikeCount(RecyclerView.ViewHolder holder, Post post) {
		// A missing count shows as 0. The count is shown as plain digits, which bindLike needs so
		// it can parse the text back when a like is tapped.
		if (post.getLikeCount() == null) {
			((PostViewHolder) holder).likeCount.setText("0");
		} else {
			String countLike = "" + post.getLikeCount();
			((PostViewHolder) holder).likeCount.setText(countLike);
		}
	}

	private void bindLikeCountClick(RecyclerView.ViewHolder holder, Post post) {
		((PostViewHolder) holder).likeCount.setOnClickListener(v -> {
			String postId = post.getPostId();
			if (postId != null) {
				Intent like = new Intent(context, APostLikes.class);
				like.putExtra("postid", postId);
				context.startActivity(like);
			}
		});
	}

	private void bindShare(RecyclerView.ViewHolder holder, Post post) {
		((PostViewHolder) holder).shareButton.setOnClickListener(v -> {
			String title = post.getHandle();
			String desc = post.getDescription();
			if (title != null) {
				title = "@" + title;
			} else {
				title = "Open Feed";
			}
			if (desc == null) {
				desc = "";
			}

			shareDynamicLink(post.getPostId(), title, desc, post.getDownloadUrl(), userId, post);
		});
	}

	private void bindShareClick(RecyclerView.ViewHolder holder, Post post) {
		((PostViewHolder) holder).shareCount.setOnClickListener(v -> {
			// Starts APostShares with the post id when tapped; nothing opens without a post id.
			String postId = post.getPostId();
			if (postId != null) {
				Intent share = new Intent(context, APostShares.class);
				share.putExtra("postid", postId);
				context.startActivity(share);
			}
		});
	}

	private void bindShareCount(RecyclerView.ViewHolder holder, Post post) {
		//handle share count
		if (post.getShareCount() == null) {
			((PostViewHolder) holder).shareCount.setText("0");
		} else {
			// Set from the Post on each bind. recordShare raises the Post's count, so a new share
			// shows here only on the next bind.
			String countShare = "" + post.getShareCount();
			((PostViewHolder) holder).shareCount.setText(countShare);
		}
	}

	private void bindTime(RecyclerView.ViewHolder holder, Post post) {

		//set time ago here
		if (post.getDate() == null) return;
		Date date = post.getDate();
		// Formatting and parsing back with this second-precision pattern drops the milliseconds: a
		// time ending in 5.750 seconds becomes one ending in 5.000.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());

		long dateInMillis = 0;
		try {
			String temp = dateFormat.format(date);

			Date dateTemp = dateFormat.parse(temp);
			if (dateTemp == null) return;
			dateInMillis = dateTemp.getTime();


		} catch (Exception e) {
			e.printStackTrace();
		}


		long now = System.currentTimeMillis();
		// A zero, from a parse failure, leaves the time text untouched, and so does a missing date
		// above. The row then keeps whatever time it showed before.
		if (dateInMillis != 0) {
			// Gives relative wording against the device clock, with seconds as the smallest unit.
			CharSequence ago = DateUtils.getRelativeTimeSpanString(dateInMillis, now, DateUtils.SECOND_IN_MILLIS);
			((PostViewHolder) holder).timeAgo.setText(ago);
		}

	}

	private void bindLocation(RecyclerView.ViewHolder holder, Post post) {

		// As in bindGroup, a name already on the Post is used directly. Only an id without a name
		// starts the query, with the text hidden until it answers.
		if (post.getLocationName() == null && post.getLocationId() != null) {
			if (post.getLocationId() != null) {
				((PostViewHolder) holder).locationText.setVisibility(View.GONE);
				// Finds the location by its location_id field rather than by document id and takes
				// at most one match. With no failure listener, a failed query leaves the text
				// hidden.
				FirebaseFirestore.getInstance().collection("location").whereEqualTo("location_id", post.getLocationId()).limit(1).get().addOnSuccessListener(queryDocumentSnapshots -> {
					if (((PostViewHolder) holder).boundPost != post) return;
					if (!queryDocumentSnapshots.isEmpty()) {
						// With limit(1) this loop runs at most once.
						for (QueryDocumentSnapshot documentSnapshot : queryDocumentSnapshots) {
							String location = documentSnapshot.getString("location_name");
							if (location != null) {
								post.setLocationName(location);

								((PostViewHolder) holder).locationText.setText(post.getLocationName());
								((PostViewHolder) holder).locationText.setVisibility(View.VISIBLE);

							} else {
								//clear the cached location name in the post object
								post.setLocationName(null);
								((PostViewHolder) holder).locationText.setVisibility(View.GONE);
							}

						}
					} else {
						//clear the cached location name in the post object
						post.setLocationName(null);
						((PostViewHolder) holder).locationText.setVisibility(View.GONE);
					}
				});

			}
		} else {
			// Reached with a cached name, or with neither name nor id; in the second case the text
			// is hidden.
			String locationText = post.getLocationName();
			if (locationText == null) {
				((PostViewHolder) holder).locationText.setVisibility(View.GONE);
			} else {
				((PostViewHolder) holder).locationText.setText(post.getLocationName());
				((PostViewHolder) holder).locationText.setVisibility(View.VISIBLE);
			}
		}

	}

	private void bindLocationClick(RecyclerView.ViewHolder holder, Post post) {

		((PostViewHolder) holder).locationText.setOnClickListener(v -> {
			// Read when tapped; a post with a name but no id opens nothing.
			String location_id = post.getLocationId();
			if (location_id != null) {
				Intent intent = new Intent(context, ALocationPosts.class);
				intent.putExtra("location_id", location_id);
				context.startActivity(intent);
			}
		});
	}

	private void bindDescription(RecyclerView.ViewHolder holder, Post post) {
		// An empty description hides the view rather than leaving a blank line.
		if (post.getDescription() == null || post.getDescription().equals("")) {
			((PostViewHolder) holder).description.setVisibility(View.GONE);
		} else {
			((PostViewHolder) holder).description.setVisibility(View.VISIBLE);
			((PostViewHolder) holder).description.setText(post.getDescription());
		}
	}

	/**
	 * Unlike group and location, the topic name is never fetched; a post without one hides the
	 * topic text.
	 */
	private void bindTopic(RecyclerView.ViewHolder holder, Post post) {
		if (post.getTopicName() != null) {
			String topicEntry = "#" + post.getTopicName();
			((PostViewHolder) holder).topicText.setText(topicEntry);
			((PostViewHolder) holder).topicText.setVisibility(View.VISIBLE);
		} else {
			((PostViewHolder) holder).topicText.setVisibility(View.GONE);
		}

	}

	private void bindTopicClick(RecyclerView.ViewHolder holder, Post post) {
		//set on topic click listener
		((PostViewHolder) holder).topicText.setOnClickListener(v -> {
			// Starts ATopicPosts with the topic id under "topicId", only when the post has one.
			String topic = post.getTopicId();
			if (topic != null) {
				Intent intent = new Intent(context, ATopicPosts.class);
				intent.putExtra("topicId", topic);
				context.startActivity(intent);
			}
		});
	}

	private void bindViewCount(RecyclerView.ViewHolder holder, Post post) {

		// A missing count shows as 0; otherwise the count shows as plain digits.
		if (post.getViewCount() == null) {
			((PostViewHolder) holder).viewCount.setText("0");
		} else {
			String countView = "" + post.getViewCount();
			((PostViewHolder) holder).viewCount.setText(countView);
		}
	}

	/**
	 * Fills an ad row, or hides its container when no ad is available for the slot.
	 */
	private void bindAd(RecyclerView.ViewHolder holder, int position) {
		NativeAd ad;
		// The slot index is position / ITEM_PER_AD, so positions 2, 5, 10 and 15 give 0, 1, 2 and
		// 3. A slot not yet in the cache takes the manager's next ad and appends it, so the cache
		// matches slots only when they are first bound in that order.
		if (adList.size() > position / ITEM_PER_AD) {
			ad = adList.get(position / ITEM_PER_AD);
		} else {
			// A null from the manager is appended too, so that slot keeps showing no ad on later
			// binds.
			ad = adsManager.nextNativeAd();
			adList.add(ad);
		}
		NativeAdViewHolder viewHolder = (NativeAdViewHolder) holder;
		if (ad != null) {

			// Made visible again in case this holder was hidden for an earlier slot that had no
			// ad.
			viewHolder.adContainer.setVisibility(View.VISIBLE);

			// Set the Text.
			viewHolder.adTitle.setText(ad.getAdvertiserName());
			viewHolder.adBody.setText(ad.getAdBodyText());
			// INVISIBLE rather than GONE keeps the layout's spacing when the ad has no body or
			// social context.
			viewHolder.adBody.setVisibility(ad.getAdBodyText() == null ? View.INVISIBLE : View.VISIBLE);
			viewHolder.adSocialContext.setText(ad.getAdSocialContext());
			viewHolder.adSocialContext.setVisibility(ad.getAdSocialContext() == null ? View.INVISIBLE : View.VISIBLE);
			viewHolder.sponsoredLabel.setText(context.getResources().getString(R.string.Sponsored));
			viewHolder.callToAction.setText(ad.getAdCallToAction());
			viewHolder.callToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);

			// Create a AdOptionsView
			AdOptionsView adOptionsView = new AdOptionsView(context, ad, viewHolder.adView);

			// Add the AdChoices icon
			viewHolder.adChoicesContainer.removeAllViews();
			// The container is emptied first because holders are reused; otherwise a rebind would
			// add a second AdOptionsView.
			viewHolder.adChoicesContainer.addView(adOptionsView, 0);
			List<View> clickableViews = new ArrayList<>();
			clickableViews.add(viewHolder.adIcon);
			clickableViews.add(viewHolder.adMedia);
			clickableViews.add(viewHolder.callToAction);

			// Only the icon, media and call-to-action views are registered as clickable.
			ad.registerViewForInteraction(
					viewHolder.adView,
					viewHolder.adMedia,
					viewHolder.adIcon,
					clickableViews);
		} else {
			viewHolder.adContainer.setVisibility(View.GONE);
		}
	}

	private void bindReport(RecyclerView.ViewHolder holder, Post post) {
		((PostViewHolder) holder).reportButton.setOnClickListener(v -> {
			// The reasons show as single-choice items with none preselected, so Submit does
			// nothing until one is picked.
			String[] reasons = new String[]{"Spam", "False News", "Violence", "Unauthorised Content", "Harassment", "Something else"};
			// A one-element array lets the choice listener change the value that the Submit
			// listener reads.
			final String[] selectedReason = {null};

			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogThemeLight);
			builder.setTitle("Report this post because...").
					setSingleChoiceItems(reasons, -1, (dialog1, which) -> selectedReason[0] = reasons[which])
					.setPositiveButton("Submit", (dialog1, which) -> {
						// Without a chosen reason or a signed-in user, the dialog just closes and
						// nothing is written.
						if (selectedReason[0] != null && userId != null) {
							Map<String, Object> report = new HashMap<>();
							report.put("postid", post.getPostId());
							report.put("fromUserid", userId);
							report.put("toUserid", post.getUid());
							report.put("reason", selectedReason[0]);
							report.put("done", false);
							report.put("timestamp", FieldValue.serverTimestamp());
							// With no current user, no report is written and no snackbar shows.
							FirebaseUser myPostUser = FirebaseAuth.getInstance().getCurrentUser();
							if (myPostUser != null) {
								// The report id joins the post id with the user's phone number, so
								// reporting the same post again overwrites the earlier report.
								String reportId = post.getPostId() + myPostUser.getPhoneNumber();
								FirebaseFirestore.getInstance().collection("reports").document(reportId).set(report);
								showFeedbackSnackbar();
							}
						}
					});

			AlertDialog dialog = builder.create();
			// The positive button is made bold in the show listener because AlertDialog creates
			// its buttons only when shown, and getButton returns null before that.
			dialog.setOnShowListener(dialogInterface -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
					.setTypeface(Typeface.DEFAULT, Typeface.BOLD));
			dialog.show();

		});
	}

	/**
	 * Records one share per call in the post's share subcollection and raises the Post's share
	 * count. The share count text changes only on the next bind.
	 */
	private void recordShare(Post post) {

		if (userId != null && post.getPostId() != null) {
			Map<String, Object> share = new HashMap<>();
			share.put("userid", userId);
			share.put("timestamp", FieldValue.serverTimestamp());
			share.put("day", todayDayKey());
			// The document id is the user id plus currentTimestamp(), so repeated shares keep
			// separate documents unless two fall in the same second.
			FirebaseFirestore.getInstance().collection("posts").document(post.getPostId()).collection("share").document(userId + currentTimestamp()).set(share);
			// A missing count counts as 0, so the first recorded share makes it 1.
			post.setShareCount((post.getShareCount() == null ? 0L : post.getShareCount()) + 1);

		}
	}

	/**
	 * Sends plain text to WhatsApp only.
	 */
	private void shareToWhatsApp(String msg) {
		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
		sharingIntent.setType("text/plain");
		sharingIntent.setPackage("com.whatsapp");
		// Without an app that handles the intent, this returns silently instead of throwing
		// ActivityNotFoundException; shareDynamicLink still records the share afterwards.
		if (sharingIntent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(sharingIntent);
		}
	}

	private void showFeedbackSnackbar() {
		// The context must be an Activity, and the snackbar attaches to its content root.
		View rootView = ((Activity) context).findViewById(android.R.id.content);
		Snackbar snackbar = Snackbar.make(rootView, "Feedback sent!", Snackbar.LENGTH_SHORT);
		// snackbar_text is the Material snackbar's message view; its colour is set to white
		// directly.
		TextView snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
		snackbarText.setTextColor(Color.WHITE);
		snackbar.show();
	}

	private String currentTimestamp() {
		long millis = System.currentTimeMillis();
		// Local time as 14 digits down to the second, used as a suffix for share document ids.
		SimpleDateFormat dateFormatReversed = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		String dateReversed = dateFormatReversed.format(millis);
		return dateReversed;
	}

	/**
	 * Builds a short dynamic link to the post and, once the link arrives, shares it through
	 * WhatsApp and records the share. A failed link build does neither.
	 */
	private void shareDynamicLink(String postId, String title, String desc, String imageUrl, String userId, Post post) {

		Uri.Builder builder = new Uri.Builder();
		// The deep link carries the type "post", the post id and the sharing user's id as query
		// parameters.
		builder.scheme("https")
				.authority("www.app.example")
				.appendQueryParameter("type", "post")
				.appendQueryParameter("value", postId)
				.appendQueryParameter("userid", userId);
		com.google.firebase.dynamiclinks.DynamicLink.Builder linkBuilder = com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance().createDynamicLink()
				.setLink(builder.build())
				.setDomainUriPrefix("https://links.example");

		//set android details
		com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters.Builder androidParams = new com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters.Builder();
		// Devices without the app are sent to its store page.
		androidParams.setFallbackUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"));
		linkBuilder.setAndroidParameters(androidParams.build());
		com.google.firebase.dynamiclinks.DynamicLink.SocialMetaTagParameters.Builder socialParams = new com.google.firebase.dynamiclinks.DynamicLink.SocialMetaTagParameters.Builder();
		// The preview uses the title from bindShare, a fixed description and the post image; the
		// post description goes into the share text instead.
		socialParams.setTitle(title);
		socialParams.setDescription("Click on this link to know more.");
		// imageUrl is the post's download URL, which bindPost required to be non-null when the row
		// was bound.
		socialParams.setImageUrl(Uri.parse(imageUrl));
		linkBuilder.setSocialMetaTagParameters(socialParams.build());


		com.google.firebase.dynamiclinks.DynamicLink.NavigationInfoParameters.Builder navigationParams = new com.google.firebase.dynamiclinks.DynamicLink.NavigationInfoParameters.Builder();
		navigationParams.setForcedRedirectEnabled(true);
		linkBuilder.setNavigationInfoParameters(navigationParams.build());

		// build the short dynamic link and then open share menu
		linkBuilder.buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT).addOnCompleteListener(task -> {
			// If the task fails or has no result, nothing is shared or recorded.
			if (task.isSuccessful() && task.getResult() != null) {
				//share dynamic link
				Uri shortLink = task.getResult().getShortLink();
				// With a short link, the text is the description, a newline and the link. Without
				// one, it is the description, a blank line, the invite message and the store link
				// from resources.
				String shareText = desc;
				if (shortLink != null) {
					shareText = shareText + "\n" + shortLink.toString();
				} else {
					String inviteMsg = context.getResources().getString(R.string.invite_friends);
					String playStoreLink = context.getResources().getString(R.string.playStoreFullLink);
					String shareTextWithPlaystore = "\n\n" + inviteMsg + "\n" + playStoreLink;
					shareText = desc + shareTextWithPlaystore;
				}

				shareToWhatsApp(shareText);
				recordShare(post);
			}
		});
	}

	/**
	 * Returns today's local date as the number yyyyMMdd, so later days always give larger keys.
	 * The like and share documents store it as "day".
	 */
	private Long todayDayKey() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		int lastDay = 0;
		// Adding zero days leaves the calendar on today.
		cal.add(Calendar.DAY_OF_YEAR, lastDay);
		Date lastDate = new Date(cal.getTimeInMillis());
		String lastDateString = dateFormat.format(lastDate);
		return Long.valueOf(lastDateString);
	}

	// thousands (K), lakhs (L) and crores (C)
	private String formatCount(Integer input) {
		String output;
		// Below 1000 the count is shown as is.
		if (input < 1000) {
			output = "" + input;
		} else if (input < 100000) {
			// 1500 gives "1.5 K", and 99999 rounds to "100.0 K" under %.1f. The decimal separator
			// follows the default locale.
			float inputK = (float) input / 1000;
			output = String.format(Locale.getDefault(), "%.1f", inputK) + " K";
		} else if (input < 10000000) {
			// 250000 gives "2.5 L", and 9999999 rounds to "100.0 L".
			float inputL = (float) input / 100000;
			output = String.format(Locale.getDefault(), "%.1f", inputL) + " L";
		} else {
			// Every count from 10000000 up lands here; 10000000 gives "1.0 C".
			float inputC = (float) input / 10000000;
			output = String.format(Locale.getDefault(), "%.1f", inputC) + " C";
		}
		return output;
	}

}
