/*
 * Lists the accounts that the user named by the "userid" intent extra follows, paging through that
 * user's "following" subcollection in Firestore. initViews attaches the adapter and, if Wi-Fi or
 * mobile is connected, issues the first query for up to 15 entries ordered by "userid". The scroll
 * listener then requests pages of pageSize entries after the last id in followingIds, once the
 * list nears its end and no load is running. Each id is looked up in "users", and found documents
 * become UserItem rows in followingList, which backs the adapter.
 */
package in.publicposts.www.vrpublicposts.account;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import app.models.UserItem;
import app.adapters.UserFollowAdapter;

import in.publicposts.www.vrpublicposts.R;

import java.util.ArrayList;

public class AUserFollowing extends AppCompatActivity {

    /**
     * Null when the intent lacks a "userid" extra. fetchFollowing then only shows a snackbar, and
     * isLoading stays true, so paging never begins.
     */
    private String userId;

    private ImageView backButton;
    private RecyclerView recyclerView;
    /**
     * Rows are added as each lookup completes, so their order follows arrival, not id order.
     */
    private ArrayList<UserItem> followingList;
    /**
     * Holds the ids of the latest page only; its final entry is the cursor for the next one.
     */
    private ArrayList<String> followingIds;

    private AlertDialog emptyDialog;

    private LinearLayoutManager layoutManager;
    private UserFollowAdapter followingAdapter;

    /**
     * Starts true so that scrolling before the first page is handled does nothing.
     */
    private Boolean isLoading = true;

    /**
     * Used both as the later page size and as the scroll lookahead in rows.
     */
    private final Integer pageSize = 10;

    /**
     * True only between onResume and onPause.
     */
    private Boolean isActive = false;

    private void setBackListener(){
        backButton.setOnClickListener(v -> finish());
    }

    private void setScrollListener(){
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = layoutManager.getItemCount();
                // Example: with 25 rows loaded and last visible position 14, the threshold is 24.
                // Since 25 > 24, nothing loads until position 15 is visible.
                int visibleThreshold = pageSize + layoutManager.findLastVisibleItemPosition();
                if (!isLoading) {
                    if (totalItemCount <= visibleThreshold){
                        // An empty id list means the last page was empty or never came, which ends
                        // paging.
                        if(!followingIds.isEmpty()){
                            if(isNetworkAvailable()){
                                isLoading = true;
                                String userIdLast = followingIds.get(followingIds.size() - 1);
                                fetchMoreFollowing(userIdLast);
                            }else {
                                showSnackbar("Internet Unavailable");
                            }
                        }
                    }
                }
            }
        });
    }

    private void showSnackbar(String message){
        Snackbar snackbar
                = Snackbar
                .make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        TextView textView
                = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Returns early while paused, so the dialog is skipped when the first query completes in the
     * background. getButton works only after show(). Replacing the click listeners means the
     * positive button dismisses and closes the screen, the negative one only dismisses, and
     * outside touches do not cancel.
     */
    private void showEmptyDialog(){
        if(!isActive){
            return;
        }
        AlertDialog.Builder builder;
        try {
            builder = new AlertDialog.Builder(AUserFollowing.this, R.style.AlertDialogThemeLight);
            builder.setTitle("User is not Following anyone...");
            builder.setPositiveButton("Dismiss Now?", null);
            builder.setNegativeButton("Cancel",null);
            emptyDialog = builder.show();
        }catch (Exception e){

        }
        emptyDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.blue));
        emptyDialog.setCanceledOnTouchOutside(false);

        Button positiveButton = emptyDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextSize(16);

        positiveButton.setOnClickListener(v -> {
            emptyDialog.dismiss();
            finish();
        });
        emptyDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> {
            emptyDialog.dismiss();
        });
    }

    /**
     * Does not set isLoading itself; it relies on the field's starting value of true. On failure
     * followingIds stays empty, so no paging follows.
     */
    private void fetchFollowing(){
        if(userId != null) {
            FirebaseFirestore
                    .getInstance()
                    .collection("users")
                    .document(userId)
                    .collection("following")
                    .orderBy("userid", Query.Direction.ASCENDING)
                    .limit(15)
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        if (!queryDocumentSnapshots.isEmpty()) {
                            for (DocumentSnapshot singleSnapshot : queryDocumentSnapshots.getDocuments()) {
                                String userId = singleSnapshot.getString("userid");
                                if (userId != null) {
                                    followingIds.add(userId);
                                }
                            }
                            // loadFollowingDetails clears isLoading, which lets scrolling request
                            // the next page.
                            loadFollowingDetails();
                        } else {
                            isLoading = false;
                            showEmptyDialog();
                        }
                    }).addOnFailureListener(e -> {
                isLoading = false;
                showSnackbar(e.getLocalizedMessage());
            });
        }else {
            showSnackbar("Please try again later");
        }
    }

    /**
     * Empties followingIds before querying so that only this page's ids remain, and an empty page
     * leaves it empty, which stops paging. When userId or the cursor is null nothing is queried
     * and isLoading stays true, which also stops paging.
     */
    private void fetchMoreFollowing(String lastDocument){
        followingIds.clear();
        isLoading = true;
        if(userId != null && lastDocument != null){
            // The range filter on "userid" returns results in ascending "userid" order, so each
            // page follows the last. Entries without a "userid" string are skipped.
            FirebaseFirestore
                    .getInstance()
                    .collection("users")
                    .document(userId)
                    .collection("following")
                    .whereGreaterThan("userid",lastDocument)
                    .limit(pageSize)
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        if(!queryDocumentSnapshots.isEmpty()){
                            for(DocumentSnapshot singleSnapshot:queryDocumentSnapshots.getDocuments()){
                                String userId = singleSnapshot.getString("userid");
                                if(userId != null){
                                    followingIds.add(userId);
                                }
                            }
                            loadFollowingDetails();
                        }else {
                            isLoading = false;

                        }
                    })
                    .addOnFailureListener(e -> {
                        // The cursor is put back so that the next scroll asks for this page again.
                        followingIds.add(lastDocument);
                        isLoading = false;
                        showSnackbar(e.getLocalizedMessage());
                    });
        }
    }

    /**
     * Issues one read per id and clears isLoading at once, without waiting for the reads to
     * finish. Missing documents and failed reads add no row. A row's id comes from the fetched
     * document's own "userid" field.
     */
    private void loadFollowingDetails(){
        if(!followingIds.isEmpty()){
            for(int i = 0; i < followingIds.size(); i++){
                String userId = followingIds.get(i);
                if(userId != null){
                    FirebaseFirestore
                            .getInstance()
                            .collection("users")
                            .document(userId)
                            .get()
                            .addOnSuccessListener(documentSnapshot -> {
                                if(documentSnapshot.exists()){
                                    String username = documentSnapshot.getString("username");
                                    String pp = documentSnapshot.getString("pp");
                                    String itemUserId = documentSnapshot.getString("userid");

                                    UserItem userItem = new UserItem(username,pp,itemUserId);
                                    followingList.add(userItem);
                                    // The whole list is redrawn after each added row.
                                    followingAdapter.notifyDataSetChanged();
                                }
                            });
                }
            }
        }
        isLoading = false;
    }

    /**
     * True if a network whose type name is WIFI or MOBILE, ignoring case, reports connected. It is
     * false when there is no ConnectivityManager.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isWifiAvailable = false;
        boolean isMobileAvailable = false;
        if(connectivityManager != null){
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo networkInfo : info) {
                if (networkInfo.getTypeName().equalsIgnoreCase("WIFI"))
                    if (networkInfo.isConnected())
                        isWifiAvailable = true;
                if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (networkInfo.isConnected())
                        isMobileAvailable = true;
            }
        }
        return isWifiAvailable || isMobileAvailable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_user_following);

        // initViews also issues the first query, after the adapter is attached.
        initViews();

        setBackListener();

        setScrollListener();
    }

    private void initViews() {

        String u = getIntent().getStringExtra("userid");
        if(u != null){
            userId = u;
        }
        backButton = findViewById(R.id.a_account_following_back);
        recyclerView = findViewById(R.id.a_account_following_rv);

        followingIds = new ArrayList<>();
        followingList = new ArrayList<>();

        layoutManager = new LinearLayoutManager(AUserFollowing.this,RecyclerView.VERTICAL,false);

        // The adapter is given followingList itself, so rows added to it show on the next
        // notifyDataSetChanged.
        if(followingAdapter == null) {
            followingAdapter = new UserFollowAdapter(followingList, AUserFollowing.this, getApplicationContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(followingAdapter);
        }

        // Checked once. With no connection nothing is fetched, and isLoading stays true, so
        // scrolling never pages.
        if(isNetworkAvailable()) {
            fetchFollowing();
        }else {
            showSnackbar("Internet Unavailable");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        isActive = true;
    }
}
