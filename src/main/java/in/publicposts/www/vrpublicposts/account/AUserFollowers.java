/*
 * Lists the users who follow the account named by the "userid" intent extra, paging through that
 * user's "followers" subcollection in Firestore. The first query takes up to 15 entries ordered by
 * "userid". Later pages of pageSize entries start after the last id in followerIds; the scroll
 * listener requests one when the list nears its end and no load is running. Each page's ids are
 * looked up in "users", and every found document becomes a UserItem appended to followerList,
 * which backs the adapter. isActive keeps the empty-list dialog away while the screen is paused.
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

public class AUserFollowers extends AppCompatActivity {

    /**
     * Stays null when the intent has no "userid" extra. startLoading then does nothing, and since
     * isLoading stays true, paging never begins.
     */
    private String userId;

    private ImageView backButton;
    private RecyclerView recyclerView;
    /**
     * Rows appear in the order their lookups complete, not in id order.
     */
    private ArrayList<UserItem> followerList;
    /**
     * Holds the ids of the most recently fetched page; its last entry is the paging cursor.
     */
    private ArrayList<String> followerIds;

    private AlertDialog emptyDialog;

    private LinearLayoutManager layoutManager;
    private UserFollowAdapter followerAdapter;

    /**
     * Starts true so that scroll events before the first page is handled cannot start paging.
     */
    private Boolean isLoading = true;

    /**
     * Used both as the size of every later page and as the scroll lookahead in rows.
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
                // Example: with 15 rows loaded and last visible position 5, the threshold is 15,
                // and 15 <= 15 requests a page. At position 4 the threshold is 14 and nothing
                // happens. totalItemCount counts only rows whose lookups have finished.
                int visibleThreshold = pageSize + layoutManager.findLastVisibleItemPosition();
                // A page is requested only when no load is running and the last page left ids
                // behind. An empty page leaves followerIds empty, which stops further
                // paging.
                if (!isLoading) {
                    if (totalItemCount <= visibleThreshold){
                        if(!followerIds.isEmpty()){
                            if(!isNetworkAvailable()){
                                showSnackbar("Please connect to Internet and try again");
                            }else {
                                String userIdLast = followerIds.get(followerIds.size() - 1);
                                fetchMoreFollowers(userIdLast);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs only with a userId. With no connection it shows a snackbar and leaves isLoading true,
     * so scrolling will not start a page either.
     */
    private void startLoading(){
        if(userId != null){
            if(isNetworkAvailable()){
                fetchFollowers();
            }else {
                showSnackbar("Please connect to Internet and try again");
            }
        }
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
     * Skipped while the activity is paused, so a first query that completes in the background
     * shows nothing. The buttons are looked up only after show(). Because their click listeners
     * are replaced, neither closes the dialog by itself: the positive button dismisses it and
     * closes the screen, and the negative one only dismisses it. Touches outside the dialog do not
     * cancel it.
     */
    private void showEmptyDialog(){
        if(!isActive){
            return;
        }
        AlertDialog.Builder builder;
        try {
            builder = new AlertDialog.Builder(AUserFollowers.this, R.style.AlertDialogThemeLight);
            builder.setTitle("User has no Followers...");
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
     * Reads the first page of up to 15 entries. An empty result ends loading and offers the empty
     * dialog. A failure shows Firestore's message and leaves followerIds empty, so the scroll
     * listener never pages.
     */
    private void fetchFollowers(){
        isLoading = true;
        FirebaseFirestore
                .getInstance()
                .collection("users")
                .document(userId)
                .collection("followers")
                .orderBy("userid", Query.Direction.ASCENDING)
                .limit(15)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    if(!queryDocumentSnapshots.isEmpty()){
                        for(DocumentSnapshot singleSnapshot:queryDocumentSnapshots.getDocuments()){
                            String userId = singleSnapshot.getString("userid");
                            if(userId != null){
                                followerIds.add(userId);
                            }
                        }
                        // loadFollowerDetails clears isLoading, which lets the scroll listener ask
                        // for the next page.
                        loadFollowerDetails();
                    }else {
                        isLoading = false;
                        showEmptyDialog();
                    }
                }).addOnFailureListener(e -> {
                isLoading = false;
                showSnackbar(e.getLocalizedMessage());
        });
    }

    private void fetchMoreFollowers(String lastDocument){
        // Cleared before the query so the list ends up holding only this page's ids. An empty
        // page leaves it empty; a failed one gets lastDocument back.
        followerIds.clear();
        isLoading = true;
        if(userId != null && lastDocument != null){
            // The range filter on "userid" makes Firestore return results in ascending "userid"
            // order, so each page continues where the previous one ended. Entries without a
            // "userid" string are skipped and never become the cursor.
            FirebaseFirestore
                    .getInstance()
                    .collection("users")
                    .document(userId)
                    .collection("followers")
                    .whereGreaterThan("userid",lastDocument)
                    .limit(pageSize)
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        if(!queryDocumentSnapshots.isEmpty()){
                            for(DocumentSnapshot singleSnapshot:queryDocumentSnapshots.getDocuments()){
                                String userId = singleSnapshot.getString("userid");
                                if(userId != null){
                                    followerIds.add(userId);
                                }
                            }
                            loadFollowerDetails();
                        }else {
                            isLoading = false;

                        }
                    })
                    .addOnFailureListener(e -> {
                        // The cursor is put back so that the next scroll asks for this page again.
                        followerIds.add(lastDocument);
                        isLoading = false;
                        showSnackbar(e.getLocalizedMessage());

                    });
        }else {
            // Without a userId or a cursor nothing is queried, and the cleared list keeps the
            // scroll listener from asking again.
            isLoading = false;
        }
    }

    /**
     * Starts one independent read per id and returns without waiting for them. isLoading is
     * cleared as soon as the reads are issued, while rows from them may still be arriving. Missing
     * documents and failed reads add no row. Each row takes its id from the user document's own
     * "userid" field, not from the id used to fetch it.
     */
    private void loadFollowerDetails(){
        if(!followerIds.isEmpty()){
            for(int i = 0; i < followerIds.size(); i++){
                String userId = followerIds.get(i);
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
                                    followerList.add(userItem);
                                    // The whole list is redrawn after each added row.
                                    followerAdapter.notifyDataSetChanged();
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
        setContentView(R.layout.a_user_followers);

        initViews();

        // startLoading needs the userId and the adapter that initViews has just set up.
        startLoading();

        setBackListener();

        // Added after the first query has started. isLoading holds it back until that query is
        // handled.
        setScrollListener();
    }

    private void initViews() {
        String u = getIntent().getStringExtra("userid");
        if(u != null){
            userId = u;
        }
        backButton = findViewById(R.id.a_account_followers_back);
        recyclerView = findViewById(R.id.a_account_followers_rv);

        followerIds = new ArrayList<>();
        followerList = new ArrayList<>();

        layoutManager = new LinearLayoutManager(AUserFollowers.this,RecyclerView.VERTICAL,false);

        // The adapter is given followerList itself, so rows added to that list show on the next
        // notifyDataSetChanged.
        if(followerAdapter == null) {
            followerAdapter = new UserFollowAdapter(followerList,AUserFollowers.this, getApplicationContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(followerAdapter);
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
