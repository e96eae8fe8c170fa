/*
 * Lists the users who liked the post named by the postid intent extra, newest like first.
 * loadInitialLikes reads up to fifteen like records, then loadLikeUsers looks up each liker's user
 * document and appends a UserItem with name, picture, id and like time to the adapter's list.
 * While scrolling, five older likes are loaded at a time, using the timestamp of the last fetched
 * like as the cursor. fetchedLikes holds the raw like records of the current page, likeItems holds
 * the displayed users, and the loading flag gates page requests.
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

public class APostLikes extends AppCompatActivity{

    /**
     * Created when the field is initialised, with the activity as context; the scroll listener
     * reads the item count and the last visible position from it.
     */
    private final LinearLayoutManager layoutManager
            = new LinearLayoutManager(this);
    private RecyclerView recyclerView;
    /**
     * Starts true so nothing pages before the first batch. An empty later page sets it true again,
     * which stops further scroll-triggered requests.
     */
    private Boolean loading = true;
    private UserFollowAdapter adapter;
    /**
     * The adapter's list, filled as the user lookups return.
     */
    private ArrayList<UserItem> likeItems;
    /**
     * Like records, each a user id and a like time, from the latest page; its last entry's
     * timestamp is the paging cursor.
     */
    private ArrayList<UserItem> fetchedLikes;

    private ImageView backButton;

    private String postId;
    /**
     * While true, the scroll listener sends no page requests.
     */
    private Boolean reachedEnd = false;
    private Boolean visible = false;

    /**
     * The back button closes the screen. Scrolling to within five items of the end requests likes
     * older than the last fetched one, but only when online; for example, 15 loaded with position
     * 10 last visible gives bottom 15, and 15 <= 15 loads more.
     */
    private void setListeners(){
        backButton.setOnClickListener(v -> finish());
        recyclerView.addOnScrollListener(new RecyclerView
                .OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int bottom = lastVisibleItem + 5;

                try {
                    if (!loading) { // check if loading is false
                        if (totalItemCount <= bottom) { // within five items past the last visible one
                            if (!fetchedLikes.isEmpty()) {
                                if (isNetworkAvailable()){
                                    loading = false;
                                    if (!reachedEnd) {
                                        loadLikesAfter(
                                                fetchedLikes.get((fetchedLikes.size()) - 1).getTimestamp());
                                    }
                                }else
                                    showSnackbar("Please connect to Internet and try again");
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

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
     * Shown only while the activity is resumed and the post has no likes; its button closes both
     * the dialog and the activity. Any exception while building it is swallowed.
     */
    private void showEmptyDialog() {
        if (!visible)
            return;
        try {
            androidx.appcompat.app.AlertDialog.Builder builder
                    = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogThemeLight);
            builder.setTitle("Post has not been liked by anyone yet...");
            builder.setPositiveButton("Dismiss Now?", null);

            androidx.appcompat.app.AlertDialog dialog = builder.show();

            // set blue color to button
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(getResources().getColor(R.color.blue));
            // increase text size
            Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btn.setTextSize(16);
            btn.setOnClickListener(view -> {
                dialog.dismiss();
                finish();
            });

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setOnClickListener(v -> dialog.dismiss());
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads up to five likes older than timestamp, newest first. A null cursor clears loading and
     * makes no request. A non-empty page replaces fetchedLikes and resolves its users; an empty
     * page sets loading true, which stops the scroll listener from asking again.
     */
    private void loadLikesAfter(final Date timestamp) {
        loading=true;
        if (timestamp != null) {
            FirebaseFirestore.getInstance()
                    .collection("posts")
                    .document(postId)
                    .collection("like")
                    .orderBy("timestamp", Query.Direction.DESCENDING)
                    .whereLessThan("timestamp", timestamp)
                    .limit(5)
                    .get()
                    .addOnSuccessListener(querySnapshot -> {
                        if (!querySnapshot.isEmpty()) {
                            // Cleared once the page has come, so fetchedLikes holds only this page
                            // and loadLikeUsers looks up only its users; a failed request keeps the
                            // last page, where paging continues.
                            fetchedLikes.clear();
                            if (querySnapshot.size()==0) {
                                reachedEnd = true;
                            }
                            for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                                UserItem item = new UserItem(doc
                                        .getString("userid"), doc.getDate("timestamp"));
                                // Skips an entry equal to one already in this page, as UserItem
                                // defines equality.
                                if (!fetchedLikes.contains(item))
                                    fetchedLikes.add(item);
                            }
                            loadLikeUsers();
                        } else
                            loading = true; // no more results
                    }).addOnFailureListener(error -> loading = false);
        } else
            loading = false;
    }

    /**
     * Starts one users/{id} read for each fetched like and returns at once. Each read that finds a
     * document appends a UserItem carrying the like time and refreshes the whole list. Items
     * therefore appear in the order the reads complete, which may differ from the order of the
     * likes, and records with a null user id or no user document are left out.
     */
    private void loadLikeUsers() {
        if (!fetchedLikes.isEmpty()) {
            for (int i = 0; i < fetchedLikes.size(); i++) {
                // retrieve the timestamp as well
                String userId = fetchedLikes.get(i).getUserId();
                Date timeStamp = fetchedLikes.get(i).getTimestamp();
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

                                    // add the details to the like items list
                                    likeItems.add(item);
                                    adapter.notifyDataSetChanged(); // refresh the list
                                }
                            });
                }
            }
        }
        // Cleared once the reads are issued, not when they finish, so the next page can be
        // requested while users are still arriving.
        loading = false;
    }

    /**
     * Loads the first batch of up to fifteen likes, newest first. An empty result clears loading
     * and shows the empty dialog; a failure clears loading and shows the error message.
     */
    private void loadInitialLikes(){
        loading = true;
        FirebaseFirestore.getInstance()
                .collection("posts")
                .document(postId)
                .collection("like")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(15)
                .get()
                .addOnSuccessListener(querySnapshot -> {
                    if (!querySnapshot.isEmpty()) {
                        if (querySnapshot.size()==0) {
                            reachedEnd = true;
                        }
                        for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                            UserItem item = new UserItem(doc
                                    .getString("userid"), doc.getDate("timestamp"));
                            if (!fetchedLikes.contains(item))
                                fetchedLikes.add(item);
                        }
                        // load the details of the users who liked the post
                        loadLikeUsers();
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
     * Reads the post id from the postid extra and, if it is present and the device is online,
     * starts the first load. Without an id nothing loads and loading stays true, so scrolling
     * never pages.
     */
    private void initViews() {
        postId = getIntent().getStringExtra("postid");

        recyclerView = findViewById(R.id.a_post_likes_rv);
        backButton = findViewById(R.id.a_post_likes_back);

        fetchedLikes = new ArrayList<>();
        likeItems = new ArrayList<>();

        if (adapter == null) {
            // initialize the adapter
            adapter = new UserFollowAdapter(likeItems,
                    this, getApplicationContext());
            // set layout manager and adapter to recycler view
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }

        if (postId != null) {
            if (!isNetworkAvailable()){
                showSnackbar("Please connect to Internet and try again");
            }else
                loadInitialLikes();
        }
    }

    /**
     * initViews starts the first load before setListeners attaches the scroll listener; the
     * listener also waits until loading is false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_post_likes);
        initViews();
        setListeners();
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
