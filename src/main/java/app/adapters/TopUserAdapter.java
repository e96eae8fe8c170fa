/*
 * Shows a list of users with an avatar, a name and a follow button; tapping a row opens the user's
 * posts, or the viewer's own posts screen for their own row. Follow state is cached on each
 * UserItem. The first bind reads users/{me}/following/{id} from Firestore and stores true or
 * false, and later binds reuse that value. A follow tap writes both sides of the relation in one
 * Firestore transaction and marks the item followed. Lookups can finish after a row has been
 * recycled, so each holder records the user it shows and ignores late results for any other user.
 * An empty list shows one placeholder row.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;

import app.models.UserItem;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.posts.AMyPosts;
import in.publicposts.www.vrpublicposts.posts.AUserPosts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopUserAdapter extends RecyclerView.Adapter < RecyclerView.ViewHolder > {

    // data
    private final List < UserItem > users;
    private final Context context;
    private final Context imageContext;

    // firebase
    private final String currentUserId = FirebaseAuth.getInstance().getUid();

    public TopUserAdapter(List < UserItem > users , Context context , Context imageContext) {
        this.users = users;
        this.context = context;
        this.imageContext = imageContext;
    }

    /**
     * Sets a new listener on each bind, replacing the previous user's listener on a recycled
     * button.
     */
    private void setFollowClick(RecyclerView.ViewHolder holder , UserItem userItem) {
        ((TopUserHolder) holder).followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userId = userItem.getId();
                // The button label works as the state check: the click acts only while the label
                // text is exactly "follow".
                if (((TopUserHolder) holder).followButton.getText().toString().equals("follow")) {
                    if (currentUserId != null && userId != null) {
                        // hide follow button
                        ((TopUserHolder) holder).followButton.setVisibility(View.GONE);
                        // mark user as followed
                        userItem.setFollowed(true);
                        // This entry goes under the current user's following collection, keyed by
                        // the followed user's id; count starts at 0 and the timestamp is filled in
                        // by the server.
                        Map < String, Object > mapFollowing = new HashMap < > ();

                        mapFollowing.put("userid" , userId);
                        mapFollowing.put("count" , 0);
                        mapFollowing.put("timestamp" , FieldValue.serverTimestamp());
                        // The mirror entry under the other user's followers collection, keyed by
                        // the current user's id.
                        Map < String, Object > mapFollowed = new HashMap < > ();

                        mapFollowed.put("userid" , currentUserId);
                        mapFollowed.put("count" , 0);
                        mapFollowed.put("timestamp" , FieldValue.serverTimestamp());
                        // Both sets run in one transaction, so the following and followers
                        // documents are committed together; the transaction reads nothing and
                        // returns null.
                        FirebaseFirestore.getInstance().runTransaction(transaction -> {
                            transaction.set(FirebaseFirestore.getInstance().collection("users").document(currentUserId).collection("following").document(userId), mapFollowing);
                            transaction.set(FirebaseFirestore.getInstance().collection("users").document(userId).collection("followers").document(currentUserId), mapFollowed);
                            return null;
                        });
                    }
                }
            }
        });
    }

    /**
     * The button starts hidden, so a recycled row never shows the previous user's state while a
     * lookup is pending. It stays hidden for signed-out viewers, for users without an id and on
     * the viewer's own row.
     */
    private void bindFollowState(RecyclerView.ViewHolder holder , UserItem userItem) {
        ((TopUserHolder) holder).followButton.setVisibility(View.GONE);
        if (currentUserId != null && userItem.getId() != null) {
            if (!currentUserId.equals(userItem.getId())) {

                // A null follow flag means this user has not been looked up yet; only then is
                // Firestore queried.
                if (userItem.isFollowed() == null) {
                    FirebaseFirestore.getInstance().collection("users").document(currentUserId).collection("following").document(userItem.getId()).get()
                            .addOnSuccessListener(documentSnapshot -> {
                                // Drops the result if this holder was rebound to another user
                                // meanwhile; the flag is not cached in that case, so a later bind
                                // of this item queries again.
                                if (((TopUserHolder) holder).boundUser != userItem) return;
                                if (!documentSnapshot.exists()) {
                                    // current user does not follow this user
                                    // set userFollowed to false
                                    userItem.setFollowed(false);
                                    // show follow button
                                    ((TopUserHolder) holder).followButton.setText(R.string.follow);
                                    ((TopUserHolder) holder).followButton.setVisibility(View.VISIBLE);
                                } else {
                                    // current user already follows this user
                                    // set userFollowed to true
                                    userItem.setFollowed(true);
                                    // hide follow button
                                    ((TopUserHolder) holder).followButton.setVisibility(View.GONE);
                                    // Subscribes to a messaging topic named by the user's id. This
                                    // happens only when a lookup finds an existing follow, not on
                                    // a cached true or a follow tap.
                                    FirebaseMessaging.getInstance().subscribeToTopic(userItem.getId());
                                }
                            });
                } else {
                    // Uses the cached flag with no network call; for example, false from an
                    // earlier lookup shows the button, and true after a follow tap keeps it
                    // hidden.
                    if (!userItem.isFollowed()) {
                        ((TopUserHolder) holder).followButton.setText(R.string.follow);
                        ((TopUserHolder) holder).followButton.setVisibility(View.VISIBLE);
                    } else {
                        ((TopUserHolder) holder).followButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // 0 users gives 1 position for the placeholder row; 4 gives 4.
        if (users.size() == 0) {
            return 1;
        }
        return users.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The position is ignored because the list is either all placeholder or all users.
        if (users.size() == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder , int position) {
        if (holder.getItemViewType() == 1) {
            final UserItem userItem = users.get(position);
            ((TopUserHolder) holder).boundUser = userItem;
            RequestBuilder<?> glideRequest = com.bumptech.glide.Glide
                    .with(imageContext)
                    .load(userItem.getImageUrl())
                    .apply(RequestOptions.centerCropTransform())
                    .apply(RequestOptions.circleCropTransform())
                    .apply(RequestOptions.placeholderOf(R.drawable.ic_account_black));
            // Into a recycled ImageView, this replaces any pending load for the previous user.
            glideRequest.into(((TopUserHolder) holder).avatar);
            ((TopUserHolder) holder).nameText.setText(userItem.getName());
            bindFollowState(holder , userItem);
            setFollowClick(holder , userItem);

            ((TopUserHolder) holder).container.setOnClickListener(view -> {
                // go to users posts profile activity
                String userId = userItem.getId();
                if (userId != null) {
                    // The viewer's own row opens AMyPosts with no extra; other users open
                    // AUserPosts with their id.
                    if (userId.equals(currentUserId)) {
                        Intent intent = new Intent(context , AMyPosts.class);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context , AUserPosts.class);
                        intent.putExtra("userid" , userId);
                        context.startActivity(intent);
                    }

                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent , int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // Only an empty list produces type 0, which uses the shared empty-row layout.
        if (viewType == 0) {
            View details_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_users_empty , parent , false);
            viewHolder = new EmptyHolder(details_row);
        } else {

            View top_user = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_top_users , parent , false);
            viewHolder = new TopUserHolder(top_user);
        }

        return viewHolder;
    }

    static class EmptyHolder extends RecyclerView.ViewHolder {

        EmptyHolder(@NonNull View view) {
            super(view);
        }
    }

    /**
     * Row views are final and looked up once; boundUser alone changes on each bind.
     */
    static class TopUserHolder extends RecyclerView.ViewHolder {
        // views
        final ImageView avatar;
        final TextView followButton;
        final TextView nameText;
        final RelativeLayout container;
        // The user this row shows now, so a late follow lookup for an earlier user leaves it alone.
        UserItem boundUser;

        TopUserHolder(@NonNull View v) {
            super(v);

            avatar = v.findViewById(R.id.rv_top_user_pp);
            followButton = v.findViewById(R.id.rv_top_user_follow);
            nameText = v.findViewById(R.id.rv_top_user_name);
            container = v.findViewById(R.id.rv_top_user_ll);
        }
    }

}
