/*
 * Shows one user's profile from the Firestore "users" document named by the "userid" intent extra,
 * and opens that user's followers, following, posts and full-size picture screens. onCreate binds
 * the views, then initViews reads the extra and starts one asynchronous load if a Wi-Fi or mobile
 * network is connected; otherwise it shows a snackbar. The load fills the text fields and sets
 * profilePicUrl, which the picture tap reads later. So a tap before the load finishes, or on a
 * document with no "pp" value, reports an invalid image. Each list screen gets the same "userid"
 * extra.
 */
package in.publicposts.www.vrpublicposts.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.more.AImageView;
import in.publicposts.www.vrpublicposts.posts.AUserPosts;

import java.util.Locale;

public class AUserAccount extends AppCompatActivity {

    private TextView usernameText,aboutText,postsCountText,followersCountText,followingCountText;
    private ImageView backButton,profilePic;

    private LinearLayout postsLayout,followersLayout,followingLayout;

    /**
     * Null when the intent had no "userid" extra. The list taps then replace it with the signed-in
     * user's id from FirebaseAuth, which is itself null when no user is signed in.
     */
    private String userId;
    /**
     * Set only by a successful load and read only by openProfileImage.
     */
    private String profilePicUrl;

    /**
     * Does nothing without a userId. Only success is handled, so a failed read or a missing
     * document leaves every view as laid out. Each field is applied on its own, so a document that
     * lacks some fields still fills the rest.
     */
    private void loadUser(){
        if(userId != null){
            FirebaseFirestore
                    .getInstance()
                    .collection("users")
                    .document(userId)
                    .get()
                    .addOnSuccessListener(documentSnapshot -> {
                        if (documentSnapshot.exists()){
                            profilePicUrl = documentSnapshot.getString("pp");
                            String username = documentSnapshot.getString("username");
                            String about = documentSnapshot.getString("about");
                            Long posts = documentSnapshot.getLong("posts");
                            Long following = documentSnapshot.getLong("following");
                            Long followers = documentSnapshot.getLong("followers");
                            // Glide is bound to the application context, not the activity. The
                            // image is cropped to fill and then clipped to a circle. The
                            // placeholder shows while loading, and both the source and the
                            // transformed image go into the disk cache.
                            if (profilePicUrl != null){
                                Glide
                                        .with(getApplicationContext())
                                        .load(profilePicUrl)
                                        .centerCrop()
                                        .circleCrop()
                                        .placeholder(R.drawable.ic_account_black)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .into(profilePic);
                            }
                            if(about != null){
                                aboutText.setText(about);
                            }
                            if(username != null){
                                usernameText.setText(username);
                            }
                            if(posts != null){
                                // Firestore returns these counts as Long, and intValue keeps only
                                // the low 32 bits, so values are exact up to Integer.MAX_VALUE.
                                postsCountText.setText(formatCount(posts.intValue()));
                            }
                            if(followers != null){
                                followersCountText.setText(formatCount(followers.intValue()));
                            }
                            if(following != null){
                                followingCountText.setText(formatCount(following.intValue()));
                            }
                        }
                    });
        }
    }

    /**
     * Shortens a count to one decimal place in units of 1,000 (K), 100,000 (L) or 10,000,000 (C).
     * It uses the device locale, so the decimal mark may be a comma. Examples: 999 gives "999",
     * 1500 gives "1.5 K", 250000 gives 2.5 and so "2.5 L", and 12000000 gives "1.2 C". Rounding
     * can reach the next unit's size: 99999 gives "100.0 K". Negative counts take the first branch
     * and print as plain numbers.
     */
    private String formatCount(Integer count){
        String result = "";
        float countF;
        if(count < 1000){
            result = "" + count;
        }else {
            if(count < 100000) {
                countF = count / 1000f;
                result = String.format(Locale.getDefault(),"%.1f",countF) + " K";
            }else {
                if(count < 10000000){
                    countF = count / 100000f;
                    result = String.format(Locale.getDefault(),"%.1f",countF) + " L";
                }else {
                    countF = count / 10000000f;
                    result = String.format(Locale.getDefault(),"%.1f",countF) + " C";
                }
            }
        }
        return result;
    }

    /**
     * Returns true if any network whose type name matches WIFI or MOBILE, ignoring case, reports
     * connected. Other network types never count, and a missing ConnectivityManager gives false.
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
        setContentView(R.layout.a_user_account);

        // initViews binds every view before it starts the profile load, whose callback writes to
        // those views.
        initViews();

        setListeners();
    }

    private void initViews() {
        profilePic = findViewById(R.id.a_user_account_pp);
        backButton = findViewById(R.id.a_user_account_back);

        aboutText = findViewById(R.id.a_user_account_about);
        usernameText = findViewById(R.id.a_user_account_username);
        postsLayout = findViewById(R.id.a_user_account_posts_ll);
        followersLayout = findViewById(R.id.a_user_account_followers_ll);
        followingLayout = findViewById(R.id.a_user_account_following_ll);

        postsCountText = findViewById(R.id.a_user_account_posts_count);
        followersCountText = findViewById(R.id.a_user_account_followers_count);
        followingCountText = findViewById(R.id.a_user_account_following_count);

        String u = getIntent().getStringExtra("userid");
        if(u != null){
            userId = u;
        }
        // Checked only once. Nothing reloads the profile when a connection comes back later.
        if(isNetworkAvailable()) {
            loadUser();
        }else {
            showSnackbar("Internet Unavailable");
        }
    }

    private void setListeners() {
        // Each of the three list taps needs a userId. Without one, the tap falls back to the
        // signed-in user's id and asks for another try, so a second tap opens that user's list.
        // The profile on screen is not reloaded for the new id.
        followersLayout.setOnClickListener(v -> {
            if (userId != null) {
                Intent i = new Intent(AUserAccount.this, AUserFollowers.class);
                i.putExtra("userid", userId);
                startActivity(i);
            } else {
                userId = FirebaseAuth.getInstance().getUid();
                showSnackbar("Please try again later.");
            }
        });
        followingLayout.setOnClickListener(v -> {
            if (userId != null) {
                Intent i = new Intent(AUserAccount.this, AUserFollowing.class);
                i.putExtra("userid", userId);
                startActivity(i);
            } else {
                userId = FirebaseAuth.getInstance().getUid();
                showSnackbar("Please try again later.");
            }
        });
        postsLayout.setOnClickListener(v -> {
            if(userId != null) {
                Intent i = new Intent(AUserAccount.this, AUserPosts.class);
                i.putExtra("userid", userId);
                startActivity(i);
            }else{
                userId = FirebaseAuth.getInstance().getUid();
                showSnackbar("Please try again later.");
            }
        });

        backButton.setOnClickListener(v -> finish());
        // Opens the full-size picture screen only once the load has supplied a URL.
        profilePic.setOnClickListener(v -> {
            openProfileImage();
        });
    }

    private void openProfileImage() {
        if(profilePicUrl != null){
            Intent intent = new Intent(AUserAccount.this, AImageView.class);
            intent.putExtra("url",profilePicUrl);
            startActivity(intent);
        }else {
            showSnackbar("Invalid Image");
        }
    }

    /**
     * R.id.snackbar_text is the Material library's id for the snackbar's message view, whose text
     * is set to white before showing. The snackbar is anchored to the activity's content root.
     */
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
}
