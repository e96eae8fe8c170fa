/*
 * Lists users with a circular avatar loaded through Glide and a name. Tapping a row opens AMyPosts
 * for the signed-in user and AUserPosts with the id under "userid" for anyone else. The signed-in
 * id is read from FirebaseAuth once, when the adapter is built. An empty list is shown as one
 * placeholder row of type 0. Item count, view type and holder creation all test the list size so
 * they stay consistent.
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

import app.models.UserItem;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.posts.AMyPosts;
import in.publicposts.www.vrpublicposts.posts.AUserPosts;

import java.util.List;

public class UserFollowAdapter extends RecyclerView.Adapter < RecyclerView.ViewHolder > {

    // data
    private final List < UserItem > users;
    private final Context context;
    private final Context imageContext;

    // firebase
    private final String currentUserId = FirebaseAuth.getInstance().getUid();

    public UserFollowAdapter(List < UserItem > users , Context context , Context imageContext) {
        this.users = users;
        this.context = context;
        this.imageContext = imageContext;
    }

    @Override
    public int getItemCount() {
        // 0 users gives 1 position for the placeholder; 2 gives 2.
        if (users.size() == 0) {
            return 1;
        }
        return users.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Depends only on whether the list is empty, never on the position.
        if (users.size() == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder , int position) {
        // Placeholder rows have nothing to bind; this also avoids reading from an empty list.
        if (holder.getItemViewType() == 1) {
            final UserItem user = users.get(position);
            ((UserHolder) holder).nameText.setText(user.getName());
            // Shows a placeholder while the image loads, then circle-crops it; unlike the other
            // avatar lists here, there is no centre-crop step.
            RequestBuilder<?> glideRequest = com.bumptech.glide.Glide
                    .with(imageContext)
                    .load(user.getImageUrl())
                    .apply(RequestOptions.placeholderOf(R.drawable.ic_account_black))
                    .apply(RequestOptions.circleCropTransform());
            // Loading into a recycled ImageView replaces any earlier request for that view.
            glideRequest.into(((UserHolder) holder).avatar);

            ((UserHolder) holder).container.setOnClickListener(v -> {
                // go to users profile activity
                String userId = user.getId();
                // A user with no id gives a clickable row that does nothing.
                if (userId != null) {
                    // Comparing the row's id with the viewer's id keeps a null viewer id from
                    // throwing, since equals(null) is false.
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
        // Only type 0, produced by an empty list, gets the empty-row layout.
        if (viewType == 0) {
            View details_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_users_empty , parent , false);
            viewHolder = new EmptyHolder(details_row);
        } else {
            View ai_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_user_follow , parent , false);
            viewHolder = new UserHolder(ai_row);
        }

        return viewHolder;
    }

    static class EmptyHolder extends RecyclerView.ViewHolder {
        EmptyHolder(@NonNull View view) {
            super(view);
        }
    }

    /**
     * Holds the avatar, name and clickable container, looked up once when the row is inflated.
     */
    static class UserHolder extends RecyclerView.ViewHolder {
        // views
        final ImageView avatar;
        final TextView nameText;
        final RelativeLayout container;

        UserHolder(@NonNull View v) {
            super(v);

            avatar = v.findViewById(R.id.rv_user_follow_pp);
            nameText = v.findViewById(R.id.rv_user_follow_name);
            container = v.findViewById(R.id.rv_user_follow_rl);
        }
    }

}
