/*
 * Shows user search results, each a Post item, with a round profile picture and a user name, or
 * one empty-state row when there are no results. An empty list gives one row of type 0. Otherwise
 * each user gets a type-1 row. A tap on a row opens the viewer's own posts screen when it is the
 * signed-in user, and otherwise that user's posts screen.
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

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;

import app.models.Post;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.posts.AMyPosts;
import in.publicposts.www.vrpublicposts.posts.AUserPosts;

import java.util.List;

public class UserSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Post> users;
    /**
     * Read once when the adapter is built. It is null when no one is signed in, and every tap then
     * opens the other-user screen.
     */
    private final String      currentUserId = FirebaseAuth.getInstance().getUid();
    /**
     * Starts the posts activities. appContext is used only for Glide image loads.
     */
    private final Context     activityContext;
    private final Context appContext;

    public UserSearchAdapter(List<Post> users, Context activityContext, Context appContext) {
        this.users = users;
        this.activityContext = activityContext;
        this.appContext = appContext;
    }

    /**
     * Reports one row for an empty result list, so the empty-state layout is shown.
     */
    @Override
    public int getItemCount() {
        if (users.size() == 0) {
            return 1; // When users are empty, return the empty rv
        }else {
            return users.size();
        }
    }

    /**
     * The type depends only on whether the list is empty: 0 means the empty row, and 1 means user
     * rows.
     */
    @Override
    public int getItemViewType(int position) {
        if (users.size() == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Type 0 rows have nothing to bind.
        int viewType = viewHolder.getItemViewType();
        switch (viewType) {
            case 1:
                // The picture is center-cropped, then circle-cropped, with the account icon shown
                // until it loads. The name shown comes from getUserName.
                final Post user = users.get(position);
                //bind
                com.bumptech.glide.Glide.with(appContext).load(user.getProfileImage())
                        .apply(RequestOptions.centerCropTransform())
                        .apply(RequestOptions.circleCropTransform())
                        .apply(RequestOptions.placeholderOf(R.drawable.ic_account_black))
                        .into(((UserHolder) viewHolder).profileImage);
                ((UserHolder) viewHolder).nameText.setText(user.getUserName());
                // On click
                ((UserHolder) viewHolder).itemLayout.setOnClickListener(v -> {
                    final String userId = user.getUserId();
                    // A null id ignores the tap. The id is passed in the "userid" extra only for
                    // users other than the viewer.
                    if (userId != null) {
                        if (userId.equals(currentUserId)) { // If the posts of same user
                            final Intent intent = new Intent(activityContext, AMyPosts.class);
                            activityContext.startActivity(intent);
                        } else {
                            final Intent intent = new Intent(activityContext, AUserPosts.class);
                            intent.putExtra("userid", userId);
                            activityContext.startActivity(intent);
                        }
                    }
                });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder   holder;
        if (viewType == 0) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rv_users_empty, parent, false);
            holder = new EmptyHolder(view);
        } else {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rv_search_user, parent, false);
            holder = new UserHolder(view);
        }
        return holder;
    }

    /**
     * Finds the row's views once per inflated layout. itemLayout is the tap target.
     */
    static class UserHolder extends RecyclerView.ViewHolder {
        final ImageView profileImage;
        final TextView nameText;
        final RelativeLayout itemLayout;
        UserHolder(View v) {
            super(v);
            profileImage = v.findViewById(R.id.rv_user_search_pp);
            nameText = v.findViewById(R.id.rv_user_search_name);
            itemLayout = v.findViewById(R.id.rv_user_search_rl);
        }
    }
    static class EmptyHolder extends RecyclerView.ViewHolder {
        EmptyHolder(View v) {super(v);}
    }
}
