/*
 * Shows a group's members as a paged list. The first 15 member ids come from the group's "users"
 * subcollection. Each id's users document becomes a Post appended to the adapter's list. Scrolling
 * near the end fetches up to 10 more ids after the last one held. The loading flag is cleared
 * inside loadUserDetails rather than after it, and the adapter is created in onCreate without a
 * group id.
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
import app.adapters.GroupMembersAdapter;

import in.publicposts.www.vrpublicposts.R;

import java.util.ArrayList;
import java.util.List;

public class AGroupMembersList extends AppCompatActivity {
    private ArrayList<Post> members;
    /**
     * Holds only the latest page of ids. Its last entry is the cursor for the next page.
     */
    private ArrayList<String> memberIds;
    private ImageView backButton;
    private FirebaseFirestore firestore;
    private RecyclerView membersRecyclerView;
    private String groupId;
    private GroupMembersAdapter adapter;
    private final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    /**
     * Guards the scroll listener and stays true while a page request is in flight.
     */
    private Boolean loading = true;
    /**
     * Starts one users-document read for each non-null id, and each found user is appended when
     * its read completes, so the order follows completion. loading is cleared as the reads are
     * issued, not when they finish, and only when at least one id is present.
     */
    private void loadUserDetails(List<String> memberIds){
        if (!memberIds.isEmpty()){
            for (int i =0;i<memberIds.size();i++){
                 String uid = memberIds.get(i);
                if (uid != null) {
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
                // This runs once per id, but clearing the flag repeatedly has the same effect as
                // clearing it once.
                loading = false;
            }
        }
    }

    private void loadMembers(){
        if (groupId != null) {
            loading = true;
            // First page: up to 15 member documents, deduplicated by userid.
            firestore.collection("groups").document(groupId).collection("users").limit(15L).get().addOnSuccessListener(usersData -> {
                for (DocumentSnapshot u : usersData.getDocuments()) {
                    final String fireuid = u.getString("userid");
                    if (fireuid != null && !memberIds.contains(fireuid)) {
                        String user = u.getString("userid");
                        memberIds.add(user);
                    }
                }
                // loading stays true until loadUserDetails clears it.
                loadUserDetails(memberIds);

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
        // memberIds is cut down to the new page so that its last entry becomes the next cursor.
        memberIds.clear();
        if (groupId != null) {
            // Requests up to 10 members whose userid compares greater than the cursor string.
            firestore.collection("groups").document(groupId).collection("users").whereGreaterThan("userid", lastUserId).limit(10L).get().addOnSuccessListener(usersData -> {
                for (DocumentSnapshot u : usersData.getDocuments()) {
                    final String fireuid = u.getString("userid");
                    if (fireuid != null && !memberIds.contains(fireuid)) {
                        String user = u.getString("userid");
                        memberIds.add(user);
                    }
                }
                loadUserDetails(memberIds);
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
     * Binds the views and reads the group id. The adapter is built afterwards in onCreate.
     */
    private void initViews(){
        firestore = FirebaseFirestore.getInstance();
        membersRecyclerView = findViewById(R.id.a_group_members_rv);
        memberIds = new ArrayList<>();
        members = new ArrayList<>();
        backButton = findViewById(R.id.a_group_members_back);
        groupId = getIntent().getStringExtra("groupid");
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
        setContentView(R.layout.a_group_members);
        initViews();
        // Built once and given the members list itself, so appends from loadUserDetails appear
        // after notifyDataSetChanged.
        if (adapter == null){
            adapter  = new GroupMembersAdapter(members,AGroupMembersList.this,getApplicationContext());
            membersRecyclerView.setLayoutManager(layoutManager);
            membersRecyclerView.setAdapter(adapter);
        }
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
                // item 5 as the last visible one, the threshold is 15, which triggers a load.
                int loadThreshold = layoutManager.findLastVisibleItemPosition() + 10;
                if (!loading) {
                    if (totalItemCount <= loadThreshold) {
                       try {
                           if (!memberIds.isEmpty()) {
                               if (isNetworkAvailable()) {
                                   // Set before the call as well as inside loadMoreMembers, so no
                                   // further scroll event can start another load meanwhile.
                                   loading = true;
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
