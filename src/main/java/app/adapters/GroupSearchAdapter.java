/*
 * Feeds a RecyclerView with group search results: each GroupItem becomes a row with a circular
 * avatar loaded through Glide and the group name, and tapping a row starts AGroupPosts with the
 * group id under "groupid". When the list is empty the adapter still reports one item of view type
 * 0, so RecyclerView builds a single placeholder row from rv_users_empty. getItemCount,
 * getItemViewType and onCreateViewHolder all test the list size, so type 1 rows exist only while
 * the list has items, which is what lets onBindViewHolder index the list and cast to GroupHolder
 * without checks.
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

import app.models.GroupItem;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.posts.AGroupPosts;

import java.util.List;

public class GroupSearchAdapter extends RecyclerView.Adapter < RecyclerView.ViewHolder > {

    // data
    private final List < GroupItem > groups;
    private final Context context;
    /**
     * Glide loads are tied to this context, kept apart from the one used to start activities.
     */
    private final Context imageContext;

    public GroupSearchAdapter(List < GroupItem > groups , Context context , Context imageContext) {
        this.groups = groups;
        this.context = context;
        this.imageContext = imageContext;
    }

    @Override
    public int getItemCount() {
        // An empty list still needs one position for the placeholder row: 0 groups gives 1, 3
        // groups gives 3.
        if (groups.size() == 0) {
            return 1;
        }
        return groups.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The position is ignored because the list is either all placeholder or all groups.
        if (groups.size() == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder , int position) {
        // Type 0 is the placeholder; skipping it avoids reading position 0 from an empty list.
        if (holder.getItemViewType() == 1) {
            GroupItem group = groups.get(position);
            // Centre-crops, then circle-crops, and shows the group icon while the image loads.
            RequestBuilder<?> glideRequest = com.bumptech.glide.Glide
                    .with(imageContext)
                    .load(group.getImageUrl())
                    .apply(RequestOptions.centerCropTransform())
                    .apply(RequestOptions.circleCropTransform())
                    .apply(RequestOptions.placeholderOf(R.mipmap.ic_groups_whitish));
            // Loading into the view replaces any earlier Glide request on this recycled ImageView.
            glideRequest.into(((GroupHolder) holder).avatar);
            ((GroupHolder) holder).nameText.setText(group.getName());
            ((GroupHolder) holder).container.setOnClickListener(v -> {
                // The group is captured per bind, so a recycled row's new listener opens the group
                // last bound to it.
                Intent i = new Intent(context , AGroupPosts.class);
                i.putExtra("groupid" , group.getId());
                context.startActivity(i);
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent , int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Only 0 is treated as the placeholder; every other value builds a GroupHolder.
        if (viewType == 0) {
            View details_row = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_users_empty , parent , false);
            viewHolder = new EmptyHolder(details_row);
        } else {
            View rv_search_groups = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_search_groups , parent , false);
            viewHolder = new GroupHolder(rv_search_groups);
        }

        return viewHolder;
    }

    static class EmptyHolder extends RecyclerView.ViewHolder {
        EmptyHolder(@NonNull View view) {
            super(view);
        }
    }

    /**
     * Looks up the avatar, name and clickable container once per inflated row, so binding does not
     * search the view tree again.
     */
    static class GroupHolder extends RecyclerView.ViewHolder {
        // views
        final ImageView avatar;
        final TextView nameText;
        final RelativeLayout container;

        GroupHolder(@NonNull View v) {
            super(v);

            avatar = v.findViewById(R.id.rv_search_groups_pp);
            nameText = v.findViewById(R.id.rv_search_groups_name);
            container = v.findViewById(R.id.rv_search_groups_rl);
        }
    }

}
