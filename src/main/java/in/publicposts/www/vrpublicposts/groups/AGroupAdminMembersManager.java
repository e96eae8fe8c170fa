/*
 * Lists a group's members for its admin, one page at a time. loadMembers reads the first 15
 * documents of the group's "users" subcollection and collects unique userid values into memberIds.
 * loadUserDetails then fetches each user's document and appends a Post, built from its pp, userid
 * and username fields, to members, which the adapter displays. A scroll listener calls
 * loadMoreMembers with the last id in memberIds as the cursor. The loading flag keeps a second
 * page request from starting while one is pending.
 */
package in.publicposts.www.vrpublicposts.groups;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import app.models.Post;
import app.adapters.GroupMembersManagerAdapter;

import in.publicposts.www.vrpublicposts.R;

import java.util.ArrayList;
import java.util.List;

public class AGroupAdminMembersManager extends AppCompatActivity {
    /**
     * members backs the adapter and only grows. memberIds holds just the ids of the latest page,
     * and its last entry is the paging cursor.
     */
    private ArrayList<Post> members;
    private ArrayList<String> memberIds;
    private ImageView backButton;
    private FirebaseFirestore firestore;
    private RecyclerView membersRecyclerView;
    private String groupId;
    private GroupMembersManagerAdapter adapter;
    private final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    /**
     * Starts as true so scrolling cannot request more pages before the first load has run.
     */
    private Boolean loading = true;
    /**
     * Issues one users/{uid} read per id, all at once. Each result is appended as it arrives, so
     * the list follows completion order rather than the order of the ids. User documents that do
     * not exist are skipped.
     */
    private void loadUserDetails(List<String> memberIds){
            if (!memberIds.isEmpty()){
                for (int i = 0;i < memberIds.size();i++){
                     String uid = memberIds.get(i);
                    firestore.collection("users").document(uid).get().addOnSuccessListener(snapshot -> {
                        if (snapshot.exists()) {
                            String userId = snapshot.getString("userid");
                            String picUrl = snapshot.getString("pp");
                            String userName = snapshot.getString("username");
                            Post post = new Post(picUrl, userId, userName);
                            members.add(post);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }

    }

    private void loadMembers(){
        loading = true;
        if (groupId != null) {
            // First page: up to 15 member documents. Entries with no userid, or with an id already
            // held, are skipped.
            firestore.collection("groups").document(groupId).collection("users").limit(15L).get().addOnSuccessListener(usersData -> {
                    if (!usersData.isEmpty()) {
                        for (DocumentSnapshot u : usersData.getDocuments()) {
                            final String fireuid = u.getString("userid");
                            if (fireuid != null && !memberIds.contains(fireuid)) {
                                String user = u.getString("userid");
                                memberIds.add(user);
                            }
                        }
                        loadUserDetails(memberIds);
                    }
                    // Cleared as soon as the ids are collected, before the user details arrive.
                    // The next page can therefore be requested while profiles are still loading.
                    loading = false;
                }).addOnFailureListener(e -> {
                    loading = false;
                    showSnackbar(e.getLocalizedMessage());
                });
        }else {
            loading = false;
            showSnackbar("Please try again later...");
        }
    }

    private void loadMoreMembers(String lastUserId){
        loading = true;
        // Clearing first leaves memberIds holding only this page, and its last id becomes the next
        // cursor. An empty page leaves the list empty, and the scroll listener then stops asking
        // for more.
        memberIds.clear();
        if (groupId != null && lastUserId != null) {
            // Next page: up to 10 members whose userid compares greater than the cursor string.
            firestore.collection("groups").document(groupId).collection("users").whereGreaterThan("userid",lastUserId).limit(10L).get().addOnSuccessListener(usersData -> {
                for (DocumentSnapshot u : usersData.getDocuments()) {
                    final String fireuid = u.getString("userid");
                    if (fireuid != null && !memberIds.contains(fireuid)) {
                        String user = u.getString("userid");
                        memberIds.add(user);
                    }
                }
                loadUserDetails(memberIds);
                loading = false;
            }).addOnFailureListener(e -> {
                // The cursor is put back so that the next scroll asks for this page again.
                memberIds.add(lastUserId);
                loading = false;
            });
        }
    }

    /**
     * Returns true when any WIFI or MOBILE network is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifiInfo = false, mobileDataInfo = false;
        if (connectivityManager != null) {
            NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                    if (ni.isConnected())
                        wifiInfo = true;
                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (ni.isConnected())
                        mobileDataInfo = true;
            }
        }
        return wifiInfo || mobileDataInfo;
    }

    /**
     * Binds the views, reads the group id and creates fresh lists. On the first call it also
     * builds the adapter around that same members list, so later appends appear after
     * notifyDataSetChanged. The activity and groupId are passed to the adapter as well.
     */
    private void initViews(){
        firestore = FirebaseFirestore.getInstance();
        membersRecyclerView = findViewById(R.id.a_group_admin_member_manager_rv);
        memberIds = new ArrayList<>();
        members = new ArrayList<>();
        backButton = findViewById(R.id.a_group_admin_member_manager_back);
        groupId = getIntent().getStringExtra("groupid");
        if (adapter == null){
            adapter  = new GroupMembersManagerAdapter(members,AGroupAdminMembersManager.this,getApplicationContext(),groupId);
            membersRecyclerView.setLayoutManager(layoutManager);
            membersRecyclerView.setAdapter(adapter);
        }
    }

    private void showSnackbar(String message){
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),message,Snackbar.LENGTH_SHORT);
        View view = snackbar.getView();
        TextView textView = view.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_group_admin_members_manager);
        initViews();
        if (isNetworkAvailable()){
            loadMembers();
        }else {
            showSnackbar("Internet Unavailable");
        }
        membersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = layoutManager.getItemCount();
                // Loading starts when the list is within 10 items of its end. With 15 items and
                // item 5 as the last visible one, the threshold is 15, and 15 <= 15 triggers a
                // load.
                int loadThreshold = layoutManager.findLastVisibleItemPosition() + 10;
                if (!loading) {
                    if (totalItemCount <= loadThreshold) {
                       try {
                           if (!memberIds.isEmpty()) {
                               if (isNetworkAvailable()) {
                                   // The cursor is the last id of the most recent page.
                                   String last = memberIds.get(memberIds.size()-1);
                                   loadMoreMembers(last);
                               } else {
                                   showSnackbar("Internet Unavailable");
                               }

                           }
                       }catch (Exception ignored){}

                    }
                }
            }
        });
        // The back arrow simply closes the screen.
        backButton.setOnClickListener(v -> finish());
    }
}
