/*
 * Lists a group's members, each carried as a Post with user id, name and picture. Tapping a row
 * opens that member's posts, and a remove control asks for confirmation first. On confirm, the
 * group document is read and the member is compared with its "admin" field. An ordinary member is
 * deleted from both users/{uid}/groups/{groupId} and groups/{groupId}/users/{uid}. The admin may
 * leave only when the group's users query finds exactly one document; then the group document, its
 * Storage picture and the admin's membership are deleted and a deletedGroups record is written.
 * After either deletion the row is removed from the local list without waiting for the writes, and
 * an empty list shows one placeholder row of type 0.
 */
package app.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import app.models.Post;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.posts.AMyPosts;
import in.publicposts.www.vrpublicposts.posts.AUserPosts;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupMembersManagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Identifies groups/{groupId}, the member documents under it and the Storage picture at
     * grouppp/{groupId}.
     */
    private final String groupId;
    private final List<Post> members;
    private final Context context, glideContext;
    /**
     * Null when nobody is signed in; then no member matches it, and every tap on a member with an
     * id opens AUserPosts.
     */
    private final String currentUserId = FirebaseAuth.getInstance().getUid();

    public GroupMembersManagerAdapter(List<Post> members, Context context, Context glideContext, String id) {
        this.members = members;
        this.context = context;
        this.glideContext = glideContext;
        this.groupId = id;
    }

    static class EmptyHolder extends RecyclerView.ViewHolder {

        EmptyHolder(View itemView) {
            super(itemView);
        }

    }

    static class MemberManagerHolder extends RecyclerView.ViewHolder {

        final ImageView picture;
        final TextView nameText;
        final RelativeLayout rowLayout;
        final TextView removeButton;

        MemberManagerHolder(View itemView) {
            super(itemView);
            picture = itemView.findViewById(R.id.rv_group_members_manager_pp);
            nameText = itemView.findViewById(R.id.rv_group_members_manager_name);
            rowLayout = itemView.findViewById(R.id.rv_group_members_manager_rl);
            removeButton = itemView.findViewById(R.id.rv_group_members_manager_remove);
        }
    }

    @Override
    public int getItemCount() {
        // Example: no members gives 1 (the placeholder row), and 4 members gives 4.
        if(members.size() == 0){
            return 1;
        }else{
            return members.size();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        // The bind helpers cast to MemberManagerHolder, which onCreateViewHolder builds for type 1
        // only.
        if(holder.getItemViewType() == 1) {

            final Post member = members.get(position);

            bindName(holder, member);
            bindPicture(holder, member);
            bindProfileClick(holder, member);
            // The bind-time position is captured by the remove listener and used later as the list
            // index to remove.
            bindRemoveClick(holder, member, position);
        }
    }

    private void bindRemoveClick(@NonNull RecyclerView.ViewHolder holder, Post member, int position) {
        ((MemberManagerHolder) holder).removeButton.setOnClickListener(v -> {
            // Only a positive button is set, so dismissing the dialog does nothing.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context,R.style.AlertDialogThemeLight);
            alertDialogBuilder.setTitle("Delete this User?")
                    .setPositiveButton("Delete", (dialog, id) ->
                        FirebaseFirestore.getInstance()
                                .collection("groups")
                                .document(groupId)
                                .get()
                                .addOnSuccessListener(documentSnapshot -> {
                                    // Matches the member against the group's "admin" field. If
                                    // that field is absent, getString gives null, equals returns
                                    // false, and the member is removed as an ordinary user.
                                    if(member.getUserId().equals(documentSnapshot.getString("admin"))) {
                                        //admin remove
                                        FirebaseFirestore.getInstance()
                                                .collection("groups")
                                                .document(groupId)
                                                .collection("users")
                                                .limit(2)
                                                .get()
                                                .addOnSuccessListener(queryDocumentSnapshots -> {
                                                    // limit(2) is enough to tell "only the admin" from
                                                    // "others too". Example: with 5 members the query
                                                    // returns 2 and the toast shows; with only the admin
                                                    // it returns 1 and the group is deleted. An empty
                                                    // result does nothing at all.
                                                    if (!queryDocumentSnapshots.isEmpty()) {
                                                        if(queryDocumentSnapshots.size() > 1) {//group is not empty
                                                            Toast.makeText(context, "Admin can only exit when there are no other members in the group", Toast.LENGTH_LONG).show();
                                                        } else {
                                                            //remove group
                                                            FirebaseFirestore.getInstance()
                                                                    .collection("users")
                                                                    .document(member.getUserId())
                                                                    .collection("groups")
                                                                    .document(groupId)
                                                                    .delete();
                                                            // The writes are started one after another and none
                                                            // is awaited; their failures are not handled here.
                                                            FirebaseFirestore.getInstance()
                                                                    .collection("groups")
                                                                    .document(groupId)
                                                                    .delete();

                                                            FirebaseStorage storage = FirebaseStorage.getInstance();
                                                            StorageReference storageRef = storage.getReference();
                                                            // The group picture sits in Storage under
                                                            // grouppp/{groupId}.
                                                            StorageReference groupPictureRef = storageRef.child("grouppp").child(groupId);
                                                            groupPictureRef.delete();

                                                            // Records who deleted which group. The record is
                                                            // keyed by the group id and stamped with the
                                                            // server's time when it is written.
                                                            Map<String, Object> groupMap = new HashMap<>();
                                                            groupMap.put("mGroupid", groupId);
                                                            groupMap.put("timestamp", FieldValue.serverTimestamp());
                                                            groupMap.put("userid", member.getUserId());

                                                            FirebaseFirestore.getInstance()
                                                                    .collection("deletedGroups")
                                                                    .document(groupId)
                                                                    .set(groupMap);

                                                            //remove from group member list
                                                            members.remove(position);
                                                            notifyItemRemoved(position);
                                                            // The count stays 1 as the list empties: the
                                                            // placeholder row comes in the admin's place.
                                                            if (members.isEmpty()) notifyItemInserted(0);
                                                            // Rebinds the rows from the removed position on, so
                                                            // their remove listeners capture their new indices.
                                                            notifyItemRangeChanged(position, members.size());
                                                        }
                                                    }
                                                });
                                    }else{
                                        //remove user
                                        FirebaseFirestore.getInstance()
                                                .collection("users")
                                                .document(member.getUserId())
                                                .collection("groups")
                                                .document(groupId)
                                                .delete();
                                        // The membership is removed from both sides, the user's
                                        // list of groups and the group's list of users, before the
                                        // local row goes.
                                        FirebaseFirestore.getInstance()
                                                .collection("groups")
                                                .document(groupId)
                                                .collection("users")
                                                .document(member.getUserId())
                                                .delete();

                                        //remove from group member list
                                        members.remove(position);
                                        notifyItemRemoved(position);
                                        // As in the admin branch, removing the last member swaps
                                        // in the placeholder row, since the count stays 1.
                                        if (members.isEmpty()) notifyItemInserted(0);
                                        notifyItemRangeChanged(position, members.size());
                                    }
                                }));

            AlertDialog dialog = alertDialogBuilder.create();
            // The positive button exists only once the dialog is shown, so it is styled red and
            // bold in the show listener.
            dialog.setOnShowListener(dialogInterface -> {
                Button pButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                pButton.setTextColor(Color.RED);
                pButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            });
            dialog.show();
        });
    }

    private void bindPicture(@NonNull RecyclerView.ViewHolder holder, Post member) {
        // The account icon is the placeholder while the member's picture loads.
        Glide.with(glideContext)
                .load(member.getProfilePicture())
                .apply(RequestOptions.centerCropTransform())
                .apply(RequestOptions.circleCropTransform())
                .apply(RequestOptions.placeholderOf(R.drawable.ic_account_black))
                .into(((MemberManagerHolder) holder).picture);
    }

    /**
     * Your own row opens AMyPosts; any other member with an id opens AUserPosts with the id under
     * "userid". A member without an id does nothing.
     */
    private void bindProfileClick(@NonNull RecyclerView.ViewHolder holder, Post member) {

        ((MemberManagerHolder) holder).rowLayout.setOnClickListener(v -> {
            if (member != null) {
                String userId = member.getUserId();
                if(userId != null) {
                    if(userId.equals(currentUserId)) {
                        Intent intent = new Intent(context, AMyPosts.class);
                        context.startActivity(intent);
                    }else{
                        Intent intent = new Intent(context, AUserPosts.class);
                        intent.putExtra("userid", userId);
                        context.startActivity(intent);
                    }
                }
            }
        });
    }

    private void bindName(@NonNull RecyclerView.ViewHolder holder, Post member) {
        ((MemberManagerHolder) holder).nameText.setText(member.getName());
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with getItemCount: type 0 only for the single placeholder row of an empty
        // list.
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
        // Type 0 inflates rv_users_empty. Every other type gets the member row with its remove
        // control.
        if (viewType == 0) {//no user holder
            View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_users_empty, parent, false);
            holder = new EmptyHolder(v1);
        }else {
            View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_groups_member_manager, parent, false);
            holder = new MemberManagerHolder(v1);
        }
        return holder;
    }
}
