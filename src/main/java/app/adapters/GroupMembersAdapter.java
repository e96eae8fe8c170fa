/*
 * Lists group members, each a Post item, with a round picture and a name, or a single empty-state
 * row when the list is empty. Counting and view types follow one rule: an empty list gives one row
 * of type 0, otherwise there is one type-1 row per member. Binding uses only values already on the
 * items, with no network lookups. A tap anywhere on a member row opens either the viewer's own
 * posts screen or that member's posts screen.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.auth.FirebaseAuth;

import app.models.Post;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.posts.AMyPosts;
import in.publicposts.www.vrpublicposts.posts.AUserPosts;

import java.util.List;

public class GroupMembersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<Post> members;
    /**
     * context starts activities. glideContext is used only for image loads.
     */
    private final Context context, glideContext;
    /**
     * Read once when the adapter is built. When no one is signed in it is null, and every tap then
     * goes to the other-user screen.
     */
    private final String currentUserId = FirebaseAuth.getInstance().getUid();

    public GroupMembersAdapter(List<Post> members, Context context, Context glideContext) {
        this.members = members;
        this.context = context;
        this.glideContext = glideContext;
    }

    static class EmptyHolder extends RecyclerView.ViewHolder {

        EmptyHolder(View itemView) {
            super(itemView);
        }

    }

    static class MemberHolder extends RecyclerView.ViewHolder {

        final ImageView picture;
        final TextView nameText;
        final RelativeLayout rowLayout;

        MemberHolder(View itemView) {
            super(itemView);
            picture = itemView.findViewById(R.id.rv_group_member_pp);
            nameText = itemView.findViewById(R.id.rv_group_member_name);
            rowLayout = itemView.findViewById(R.id.rv_group_member_rl);
        }
    }

    /**
     * An empty list still reports one row, so the empty-state layout appears.
     */
    @Override
    public int getItemCount() {
        if(members.size() == 0){
            return 1;
        }else{
            return members.size();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Type 0 is the empty row, which has nothing to bind.
        if(holder.getItemViewType() == 1) {

            final Post member = members.get(position);

            bindName(holder, member);
            bindPicture(holder, member);
            bindProfileClick(holder, member);
        }
    }

    /**
     * Loads the member's picture, center-cropped then circle-cropped, caching it on disk. The
     * account icon serves as thumbnail and placeholder while the real image loads.
     */
    private void bindPicture(@NonNull RecyclerView.ViewHolder holder, Post member) {
        RequestBuilder<Drawable> ppRequest;
        ppRequest = Glide.with(glideContext)
                .load(member.getProfilePicture())
                .centerCrop()
                .circleCrop();

        ppRequest.thumbnail(Glide.with(glideContext).load(R.drawable.ic_account_black));

        ppRequest.diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.ic_account_black)
                .into(((MemberHolder) holder).picture);
    }

    /**
     * The whole row layout takes the tap. A null member or a null user id ignores it. The viewer's
     * own id opens AMyPosts. Any other id opens AUserPosts with it in the "userid" extra.
     */
    private void bindProfileClick(@NonNull RecyclerView.ViewHolder holder, Post member) {

        ((MemberHolder) holder).rowLayout.setOnClickListener(v -> {

            if (member != null) {
                String memberId = member.getUserId();

                if(memberId != null) {
                    if(memberId.equals(currentUserId)) {
                        Intent intent = new Intent(context, AMyPosts.class);
                        context.startActivity(intent);
                    }else{
                        Intent intent = new Intent(context, AUserPosts.class);
                        intent.putExtra("userid", memberId);
                        context.startActivity(intent);
                    }
                }
            }
        });
    }

    private void bindName(@NonNull RecyclerView.ViewHolder holder, Post member) {
        ((MemberHolder) holder).nameText.setText(member.getName());
    }

    /**
     * The type depends only on whether the list is empty, and onCreateViewHolder picks the layout
     * from it.
     */
    @Override
    public int getItemViewType(int position) {
        if(members.size() == 0){
            return 0;
        }else{
            return 1;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == 0) {//no user holder
            View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_users_empty, parent, false);
            holder = new EmptyHolder(v1);
        }else {//group member holder
            View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_group_member, parent, false);
            holder = new MemberHolder(v1);
        }
        return holder;
    }
}
