/*
 * Lists the users who shared the post named by the postid intent extra, newest share first.
 * loadInitialShares reads up to fifteen share records, then loadShareUsers fetches each sharer's
 * user document and appends a UserItem with name, picture, id and share time to the adapter's
 * list. The scroll listener, attached in onCreate, loads five older shares at a time, using the
 * timestamp of the last fetched share as the cursor. fetchedShares holds the raw records of the
 * current page, shareItems holds the displayed users, and the loading flag gates requests.
 */
package in.publicposts.www.vrpublicposts.posts;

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
import java.util.Date;

public class APostShares extends AppCompatActivity {

    /**
     * Vertical and not reversed, the same layout as the default LinearLayoutManager; the scroll
     * listener reads positions from it.
     */
    private final LinearLayoutManager layoutManager
            = new LinearLayoutManager(this,
            LinearLayoutManager.VERTICAL,
            false);
    private RecyclerView recyclerView;
    /**
     * Starts true so nothing pages before the first batch. An empty later page sets it true again,
     * which ends scroll-triggered loading.
     */
    private Boolean loading = true;
    private UserFollowAdapter adapter;
    /**
     * The adapter's list, filled as the user lookups return.
     */
    private ArrayList<UserItem> shareItems;
    /**
     * Share records, each a user id and a share time, from the latest page; its last entry's
     * timestamp is the paging cursor.
     */
    private ArrayList<UserItem> fetchedShares;
    private ImageView backButton;

    private String postId;
    private Boolean visible = false;
    /**
     * Holds the empty-state dialog so its button listeners can dismiss it; it is replaced each
     * time showEmptyDialog builds a new one.
     */
    private androidx.appcompat.app.AlertDialog shareDialog;

    /**
     * Shows a short snackbar on the content root, with white text.
     */
    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make
                (findViewById(android.R.id.content),
                        message, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        TextView tv = sbView.findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Shown only while the activity is resumed and the post has no shares; its button closes both
     * the dialog and the activity. Any exception while building it is swallowed.
     */
    private void showEmptyDialog() {
        if (!visible)
            return;
        try {
            androidx.appcompat.app.AlertDialog.Builder builder
                    = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogThemeLight);
            builder.setTitle("Post has not been shared by anyone yet...");
            builder.setPositiveButton("Dismiss Now?", null);

            shareDialog = builder.show();

            // set blue color to button
            shareDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(getResources().getColor(R.color.blue));
            // increase text size
            Button btn = shareDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btn.setTextSize(16);
            btn.setOnClickListener(view -> {
                shareDialog.dismiss();
                finish();
            });

            shareDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setOnClickListener(v -> shareDialog.dismiss());
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads up to five shares older than timestamp, newest first. A null cursor clears loading
     * without making a request. A non-empty page replaces fetchedShares and resolves its users; an
     * empty page sets loading true, so the scroll listener stops asking.
     */
    private void loadSharesAfter(final Date timestamp) {
        loading=true;
        if (timestamp != null) {
            FirebaseFirestore.getInstance()
                    .collection("posts")
                    .document(postId)
                    .collection("share")
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .whereLessThan("timestamp", timestamp)
                    .limit(5)
                    .get()
                    .addOnSuccessListener(querySnapshot -> {
                        if (!querySnapshot.isEmpty()) {
                            // Cleared once the page has come, which limits loadShareUsers to this
                            // page's users; a failed request keeps the last page, where paging
                            // continues.
                            fetchedShares.clear();
                            for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                                UserItem item = new UserItem(doc
                                        .getString("userid"), doc.getDate("timestamp"));
                                // Skips an entry equal to one already in this page, as UserItem
                                // defines equality.
                                if (!fetchedShares.contains(item))
                                    fetchedShares.add(item);
                            }
                            loadShareUsers();
                        } else
                            loading = true;
                    }).addOnFailureListener(error -> loading = false);
        } else
            loading = false;
    }

    /**
     * Starts one users/{id} read for each fetched share and returns at once. Each read that finds
     * a document appends a UserItem with the share time and refreshes the list, so items appear in
     * the order the reads complete, and records with a null user id or no user document are left
     * out.
     */
    private void loadShareUsers() {
        if (!fetchedShares.isEmpty()) {
            for (int i = 0; i < fetchedShares.size(); i++) {
                // retrieve the timestamp as well
                String userId = fetchedShares.get(i).getUserId();
                Date timeStamp = fetchedShares.get(i).getTimestamp();
                if (userId != null) {
                    FirebaseFirestore.getInstance()
                            .collection("users")
                            .document(userId)
                            .get()
                            .addOnSuccessListener(doc -> {
                                if (doc.exists()) {
                                    // retrieve the user details
                                    UserItem item = new UserItem(
                                            doc.getString("username"),
                                            doc.getString("pp"), userId,
                                            timeStamp);

                                    // add the details to the share items list
                                    shareItems.add(item);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                }
            }
        }
        // Cleared as soon as the reads are issued, so another page can be requested while users
        // are still arriving.
        loading = false;
    }

    /**
     * Loads the first batch of up to fifteen shares, newest first. An empty result clears loading
     * and shows the empty dialog; a failure clears loading and shows the error message.
     */
    private void loadInitialShares() {
        loading = true;
        FirebaseFirestore.getInstance()
                .collection("posts")
                .document(postId)
                .collection("share")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(15)
                .get()
                .addOnSuccessListener(querySnapshot -> {
                    if (!querySnapshot.isEmpty()) {
                        for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                            UserItem item = new UserItem(doc
                                    .getString("userid"), doc.getDate("timestamp"));
                            if (!fetchedShares.contains(item))
                                fetchedShares.add(item);
                        }
                        // load the details of the users who shared the post
                        loadShareUsers();
                    } else {
                        loading = false; // no more results
                        showEmptyDialog();
                    }
                })
                .addOnFailureListener(error -> {
                    loading = false;
                    showSnackbar(error.getLocalizedMessage());
                });
    }

    /**
     * Returns true when any reported network has the type name WIFI or MOBILE and is connected;
     * other network types count as offline.
     */
    private boolean isNetworkAvailable() {
        // check for Internet Connectivity
        ConnectivityManager connectivityManager
                = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifiConnected = false;
        boolean dataConnected = false;
        if (connectivityManager != null) {
            for (NetworkInfo networkInfo
                    : connectivityManager.getAllNetworkInfo()) {
                if (networkInfo.getTypeName().
                        equalsIgnoreCase("WIFI"))
                    if (networkInfo.isConnected())
                        wifiConnected = true;

                if (networkInfo.getTypeName()
                        .equalsIgnoreCase("MOBILE"))
                    if (networkInfo.isConnected())
                        dataConnected = true;
            }
        }
        // if internet is present return true, otherwise false
        return wifiConnected || dataConnected;
    }

    /**
     * Reads the post id from the postid extra and, when it is present and the device is online,
     * starts the first load. Without an id nothing loads and loading stays true, so scrolling
     * never pages.
     */
    private void initViews() {
        postId = getIntent().getStringExtra("postid");

        recyclerView = findViewById(R.id.a_post_shares_rv);
        backButton = findViewById(R.id.a_post_shares_back);

        fetchedShares = new ArrayList<>();
        shareItems = new ArrayList<>();

        if (adapter == null) {
            // initialize the adapter
            adapter = new UserFollowAdapter(shareItems,
                    this, getApplicationContext());
            // set layout manager and adapter to recycler view
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }
        if (postId != null) {
            if (!isNetworkAvailable()) {
                showSnackbar("Please connect to Internet and try again");
            } else
                loadInitialShares();
        }
    }

    /**
     * initViews starts the first load before the scroll listener is attached; the listener also
     * waits until loading is false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_post_shares);
        initViews();
        backButton.setOnClickListener(v -> finish());
        recyclerView.addOnScrollListener(new RecyclerView
                .OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // For example, with 15 loaded and position 10 last visible, bottom is 15, and 15
                // <= 15 requests shares older than the last fetched one.
                int bottom = lastVisibleItem + 5;
                try {
                    if (!loading) { // check if loading is false
                        if (totalItemCount <= bottom) { // within five items past the last visible one
                            if (!fetchedShares.isEmpty()) {
                                if (isNetworkAvailable()) {
                                    loading = false;
                                    loadSharesAfter(
                                            fetchedShares.get((fetchedShares.size()) - 1).getTimestamp());
                                } else
                                    showSnackbar("Please connect to Internet and try again");
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the empty dialog from opening while the activity is in the background.
        visible=false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible=true;
    }
}
