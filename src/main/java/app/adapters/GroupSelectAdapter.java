/*
 * Backs a RecyclerView of groups with two row kinds, chosen by whether the list is empty.
 * getItemCount and getItemViewType both report one type 0 row for an empty list and one type 1 row
 * per group otherwise. onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder binds only type 1 rows: it loads the picture with Glide and attaches a click
 * listener that calls GroupSelectListener. A group without an id is taken out of the shared list
 * by removeGroup, which is posted to run after the current layout pass.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import app.models.GroupItem;

import in.publicposts.www.vrpublicposts.R;

import java.util.List;

/**
 * Lists groups for selection. A tap reports the group's name and id to the listener. An empty list
 * shows one rv_users_empty row.
 */
public class GroupSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<GroupItem>    groups;
    private final GroupSelectListener listener;
    /**
     * Used only as the Glide request context in bindGroup; onCreateViewHolder inflates with the
     * parent's context instead.
     */
    private final Context                   context;

    public GroupSelectAdapter(final List<GroupItem> groups, final GroupSelectListener listener,
                               final Context context) {
        // The caller's list is kept, not copied. removeGroup changes it directly.
        this.groups = groups;
        this.listener = listener;
        this.context = context;
    }

    /**
     * A fresh listener is set on every bind, so a recycled holder always reports the group it now
     * shows, never the one it showed before.
     */
    private void bindClickListener(final RecyclerView.ViewHolder viewHolder, final GroupItem group){
        ((GroupHolder) viewHolder).itemLayout.setOnClickListener(v -> {
            // A tap is ignored unless both name and id are present.
            if (group.getName() != null && group.getId() != null) {
                listener.onGroupSelected(group.getName(),
                        group.getId());
            }
        });
    }

    /**
     * The picture is center-cropped and then cut to a circle. The placeholder icon shows until the
     * load finishes, and DiskCacheStrategy.ALL keeps both the fetched data and the transformed
     * result on disk for later binds.
     */
    private void bindGroup(final RecyclerView.ViewHolder viewHolder, final GroupItem group) {
        ((GroupHolder) viewHolder).nameText.setText(group.getName());
        final RequestBuilder<Drawable> requestBuilder = com.bumptech.glide.Glide.with(context)
                                                            .load(group.getImageUrl())
                                                            .centerCrop().circleCrop();
        requestBuilder.thumbnail(com.bumptech.glide.Glide.with(context)
                                    .load(R.mipmap.ic_groups_whitish));
        requestBuilder.placeholder(R.mipmap.ic_groups_whitish).diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(((GroupHolder) viewHolder).iconImage);
    }

    /**
     * Removes the entry from the backing list and notifies the adapter of the removal. Later
     * positions shift down by one. Removing the last group leaves the list empty, so the count
     * becomes 1 with the type 0 row.
     */
    private void removeGroup(final int position){
        // The group may have gone already when the posted removal runs.
        if (position < 0) return;
        // position comes from indexOf at the time the posted task runs, so it points at where the
        // group is now, not where its row was when bound.
        groups.remove(position);
        notifyItemRemoved(position);
        // The count stays 1 when the last group goes, so the placeholder row comes in its place.
        if (groups.isEmpty()) notifyItemInserted(0);
        // Rebinds rows from position onward so they pick up their new positions; for example,
        // removing index 2 from five groups leaves four, and rows from 2 on are rebound.
        notifyItemRangeChanged(position, groups.size());
    }

    @Override
    public int getItemCount() {
        // An empty list still counts as one row so the placeholder has a position to bind; with
        // three groups the count is 3.
        if (groups.size() == 0) {
            return 1; // When groups are empty, return the empty rv
        }else {
            return groups.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends on emptiness alone, never on position: while any group exists every row
        // is type 1, otherwise the single row is type 0.
        if (groups.size() == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Type 0, the placeholder, has nothing to bind and matches no case.
        int viewType = viewHolder.getItemViewType();
        switch (viewType) {
            case 1:
                // position indexes groups directly; this holds because type 1 rows exist only
                // while the list is non-empty, one row per group.
                final GroupItem group = groups.get(position);
                // A group with no id is never shown. It is dropped from the list once the layout
                // that binds its row is done.
                if (group.getId() != null) {
                    bindGroup(viewHolder, group);
                    bindClickListener(viewHolder, group);
                } else {viewHolder.itemView.post(() -> removeGroup(groups.indexOf(group)));}
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder   holder;
        if (viewType == 0) {
            // attachToRoot is false because RecyclerView adds the row view itself; the parent is
            // still passed so the layout params are built for it.
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rv_users_empty, parent, false);
            holder = new EmptyHolder(view);
        } else {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rv_group_list, parent, false);
            holder = new GroupHolder(view);
        }
        return holder;
    }

    /**
     * Looks up the name, picture and clickable layout once per created view, so each bind reuses
     * them without searching the view tree.
     */
    static class GroupHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final ImageView iconImage;
        final RelativeLayout itemLayout;
        GroupHolder(View v) {
            super(v);
            nameText = v.findViewById(R.id.rv_group_members_manager_name);
            iconImage = v.findViewById(R.id.rv_group_members_manager_pp);
            itemLayout = v.findViewById(R.id.rv_group_members_manager_rl);
        }
    }

    /**
     * Holds the placeholder row, which has no views to bind.
     */
    static class EmptyHolder extends RecyclerView.ViewHolder {
        EmptyHolder(View v) {super(v);}
    }

    /**
     * Arguments come in the order name, then id.
     */
    public interface GroupSelectListener{
        void onGroupSelected(final String groupName, final String groupId);
    }
}
