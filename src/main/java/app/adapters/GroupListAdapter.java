/*
 * Shows the user's groups as rows with a round picture and name; tapping a row opens that group's
 * member posts. When the list is empty the adapter still reports one item, whose view type 0
 * inflates a placeholder layout. Otherwise every position has type 1 and binds the GroupItem at
 * the same index. getItemCount and getItemViewType both branch on groups.size() and must stay in
 * step: the single placeholder row exists exactly while the list is empty.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import app.models.GroupItem;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.posts.AGroupMemberPosts;

import java.util.List;

public class GroupListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with the caller and read on every count and type query, so the caller has to notify
     * the adapter after changing it.
     */
    private final List<GroupItem> groups;
    private final Context context, glideContext;

    public GroupListAdapter(List<GroupItem> groups, Context context, Context glideContext) {
        this.groups = groups;
        this.context = context;
        this.glideContext = glideContext;
    }

    static class NoItemsHolder extends RecyclerView.ViewHolder {

        NoItemsHolder(View itemView) {
            super(itemView);
            ImageView noItemsIcon;
            TextView noItemsText;
            Button button;

            noItemsIcon = itemView.findViewById(R.id.a_no_items_iv);
            noItemsText = itemView.findViewById(R.id.a_no_items_text);
            button = itemView.findViewById(R.id.a_no_items_btn);
        }
    }

    @Override
    public int getItemCount() {
        // Example: 0 groups gives 1 (the placeholder row), and 3 groups gives 3.
        if(groups.size() == 0){
            return 1;
        }else{
            return groups.size();
        }
    }

    static class EmptyHolder extends RecyclerView.ViewHolder {

        EmptyHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Row for one group; its views are found once at creation.
     */
    static class GroupHolder extends RecyclerView.ViewHolder {

        final ImageView picture;
        final TextView nameText;
        final RelativeLayout rowLayout;

        GroupHolder(View itemView) {
            super(itemView);
            picture = itemView.findViewById(R.id.rv_group_members_manager_pp);
            nameText = itemView.findViewById(R.id.rv_group_members_manager_name);
            rowLayout = itemView.findViewById(R.id.rv_group_members_manager_rl);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Only real group rows bind data. The type-0 placeholder has nothing to fill, and since
        // there is no header row, the position is the list index directly.
        if(holder.getItemViewType() == 1) {

            final GroupItem group = groups.get(position);

            bindName(holder, group);
            bindPicture(holder, group);
            bindGroupClick(holder, group);
        }
    }

    /**
     * The casts to GroupHolder in the bind helpers hold because only type-1 holders reach them,
     * and onCreateViewHolder builds a GroupHolder for any type other than 0 or 2.
     */
    private void bindPicture(@NonNull RecyclerView.ViewHolder holder, GroupItem group) {
        RequestBuilder<Drawable> request = Glide.with(glideContext)
                .load(group.getImage())
                .apply(RequestOptions.centerCropTransform())
                .apply(RequestOptions.circleCropTransform());

        // The account icon is the thumbnail, and it is also set as the placeholder below, until
        // the group image loads. Disk caching ALL keeps both the source and the transformed image.
        request.thumbnail(Glide.with(glideContext).load(R.drawable.ic_account_black));

        request.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .placeholder(R.drawable.ic_account_black)
                .into(((GroupHolder) holder).picture);
    }

    /**
     * The group is captured at bind time, and the listener is replaced on every bind.
     */
    private void bindGroupClick(@NonNull RecyclerView.ViewHolder holder, GroupItem group) {
        ((GroupHolder) holder).rowLayout.setOnClickListener(v -> {
            if (group != null) {
                String groupId = group.getId();
                String groupName = group.getName();
                // Both id and name must be present, though only the id goes to the activity, under
                // "groupid".
                if (groupId != null && groupName != null) {
                    //Group members activity
                    Intent intent = new Intent(context, AGroupMemberPosts.class);
                    intent.putExtra("groupid", groupId);
                    context.startActivity(intent);
                }
            }
        });
    }

    private void bindName(@NonNull RecyclerView.ViewHolder holder, GroupItem group) {
        ((GroupHolder) holder).nameText.setText(group.getName());
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 0 groups, position 0 gets type 0 and the placeholder layout. With any
        // groups, every position gets type 1.
        if(groups.size() == 0){ //no items
            return 0;
        }else{
            return 1;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        // Type 0 inflates rv_users_empty into an EmptyHolder; the default branch covers type 1 and
        // builds the group row.
        switch (viewType) {
            case 0://no user holder
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_users_empty, parent, false);
                holder = new GroupListAdapter.EmptyHolder(v1);
                break;
            case 2://no items holder
                View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.a_no_items, parent, false);
                holder = new GroupListAdapter.NoItemsHolder(v2);
                break;
            default://group holder
                View v3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_group_list, parent, false);
                holder = new GroupListAdapter.GroupHolder(v3);
                break;
        }
        return holder;
    }
}
