/*
 * Shows a list of posts as rows with the post image, the author's name and round profile picture,
 * and a tap that opens the author's posts. onBindViewHolder records the post on the holder.
 * bindUserHeader then fills the header from the post's cached name and picture or from the
 * author's Firestore user document, bindPostImage loads the post image, and bindProfileClick sets
 * up the navigation. A successful lookup writes the fetched name and picture back into the Post,
 * so the posts list also serves as a cache and later binds of that post can skip the query. Images
 * load through glideContext and activities start through context.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import app.models.Post;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.posts.AMyPosts;
import in.publicposts.www.vrpublicposts.posts.AUserPosts;

import java.util.List;

public class FollowingPostsAdapter extends RecyclerView.Adapter<FollowingPostsAdapter.FollowingHolder>{

    /**
     * Kept by reference, not copied: getItemCount reads its size on every call, and the user
     * lookup writes names and pictures into its elements.
     */
    private final List<Post> posts;
    /**
     * context starts the profile activities; glideContext is what every Glide request in this
     * adapter is tied to through Glide.with.
     */
    private final Context context, glideContext;
    /**
     * Read once when the adapter is built. If nobody is signed in it is null, no user id equals
     * it, and every tap on a row with a user id opens AUserPosts.
     */
    private final String currentUserId = FirebaseAuth.getInstance().getUid();

    public FollowingPostsAdapter(List<Post> posts, Context context, Context glideContext) {
        this.posts = posts;
        this.context = context;
        this.glideContext = glideContext;
    }

    public static class FollowingHolder extends RecyclerView.ViewHolder {

        final ImageView postImage, profileImage;
        final TextView nameText;
        final LinearLayout rowLayout;
        // The post this row shows now, so a late user lookup for an earlier post leaves it alone.
        Post boundPost;

        /**
         * Looks up the row's views once so each bind reuses them.
         */
        FollowingHolder(View itemView) {
            super(itemView);
            postImage = itemView.findViewById(R.id.rv_following_image);
            profileImage = itemView.findViewById(R.id.rv_following_pp);
            nameText = itemView.findViewById(R.id.rv_following_name);
            rowLayout = itemView.findViewById(R.id.rv_following_rl);
        }
    }

    @Override
    public int getItemCount() {
        // There is no placeholder row here, so an empty list shows nothing.
        return posts.size();
    }

    @Override
    public void onBindViewHolder(@NonNull FollowingHolder viewHolder, int position) {

        final Post post = posts.get(position);
        // Set before bindUserHeader starts its query, so the query's callback compares against the
        // newest post bound to this holder.
        viewHolder.boundPost = post;

        bindUserHeader(viewHolder, post);
        bindPostImage(viewHolder, post);
        bindProfileClick(viewHolder, post);
    }

    @NonNull
    @Override
    public FollowingHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_following_posts,parent,false);
        return new FollowingHolder(itemView);
    }

    private void bindUserHeader(FollowingHolder viewHolder, Post post) {
        // Cleared first so a recycled row does not keep the previous author's name while the
        // lookup is pending or when nothing is found.
        viewHolder.nameText.setText("");
        // Cached data is used when a name is known and either a picture is also known or there is
        // no user id to look up with. Any other case with a user id fetches the user's document.
        if (post.getName() != null && (post.getProfilePicture() != null || post.getUserId() == null)) {
            viewHolder.nameText.setText(post.getName());
            RequestBuilder<Drawable> request = Glide.with(glideContext)
                    .load(post.getProfilePicture())
                    .apply(RequestOptions.centerCropTransform())
                    .apply(RequestOptions.circleCropTransform());

            // The account icon acts as a thumbnail and shows until the cached profile picture has
            // loaded.
            request.thumbnail(Glide.with(glideContext).load(R.drawable.ic_account_black));
            request.into(viewHolder.profileImage);
        } else {
            // The default icon shows at once and stays if the lookup finds no document or no
            // picture.
            Glide.with(glideContext)
                    .load(R.drawable.ic_account_black)
                    .apply(RequestOptions.centerCropTransform())
                    .apply(RequestOptions.circleCropTransform())
                    .into(viewHolder.profileImage);

            // Without a name or a user id there is nobody to look up: the name stays blank.
            if (post.getUserId() == null) return;
            // Reads users/{userId}; only the "username" and "pp" fields are used.
            FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(post.getUserId())
                    .get()
                    .addOnSuccessListener(documentSnapshot -> {
                        // Compared by reference. If the holder was rebound, the whole result is
                        // dropped, including the caching into the post, so that post queries again
                        // on its next bind.
                        if (viewHolder.boundPost != post) return;
                        // A missing document leaves the blank name and default icon, and nothing
                        // is cached.
                        if(documentSnapshot.exists()){
                            String name = documentSnapshot.getString("username");
                            String profilePicture = documentSnapshot.getString("pp");

                            // A missing username is stored as "" so the post keeps a non-null
                            // name. With no picture found, though, the check in bindUserHeader
                            // still fails for a post with a user id, so only a post that got both
                            // a name and a picture skips later queries.
                            if (name == null) {
                                name = "";
                            }

                            post.setName(name);
                            viewHolder.nameText.setText(name);

                            RequestBuilder<Drawable> ppRequest;
                            if (profilePicture != null) {
                                // Only a picture that was actually found is cached into the post.
                                post.setProfilePicture(profilePicture);
                                ppRequest = Glide.with(glideContext)
                                        .load(post.getProfilePicture())
                                        .apply(RequestOptions.centerCropTransform())
                                        .apply(RequestOptions.circleCropTransform());

                                ppRequest.thumbnail(Glide.with(glideContext).load(R.drawable.ic_account_black));
                                // The returned builder is kept. It caches both the source and the
                                // transformed image on disk and shows the icon as a placeholder
                                // while loading.
                                ppRequest = ppRequest.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                        .placeholder(R.drawable.ic_account_black);
                            } else {
                                ppRequest = Glide.with(glideContext)
                                        .load(R.drawable.ic_account_black)
                                        .apply(RequestOptions.centerCropTransform())
                                        .apply(RequestOptions.circleCropTransform());
                            }
                            ppRequest.into(viewHolder.profileImage);
                        }
                    });
        }
    }

    //post image
    private void bindPostImage(FollowingHolder viewHolder, Post post) {
        // The post image is center-cropped to fill the row.
        RequestBuilder<Drawable> requestInner = Glide.with(glideContext)
                .load(post.getImage())
                .apply(RequestOptions.centerCropTransform());

        // A bg_moving thumbnail shows in the slot until the post image has loaded.
        requestInner.thumbnail(Glide.with(glideContext)
                .load(R.drawable.bg_moving));

        requestInner.into(viewHolder.postImage);
    }

    //on click user
    private void bindProfileClick(FollowingHolder viewHolder, Post post) {
        // A new listener replaces the old one on each bind, so a recycled row always opens the
        // post it currently shows. Your own posts open AMyPosts with no extras, anyone else's open
        // AUserPosts with the id under "userid", and a post without a user id does nothing.
        viewHolder.rowLayout.setOnClickListener(view -> {
            if (post != null) {
                String userId = post.getUserId();
                if (userId != null) {
                    if (userId.equals(currentUserId)) {
                        Intent myPostsAct = new Intent(context, AMyPosts.class);
                        context.startActivity(myPostsAct);  //My posts activity
                    } else {
                        Intent userPostsAct = new Intent(context, AUserPosts.class);
                        userPostsAct.putExtra("userid", userId);
                        context.startActivity(userPostsAct); //User posts activity
                    }
                }
            }
        });
    }
}
