/*
 * Shows a group's profile from the Firestore document groups/<groupId>: picture, name, member
 * count, about, website and address. Details load in onCreate and again in onStart, so a fresh
 * launch fetches twice and returning to the screen refreshes them. Tapping the picture opens
 * AImageView with the stored URL once one has loaded.
 */
package in.publicposts.www.vrpublicposts.groups;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.FirebaseFirestore;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.more.AImageView;

import java.util.Locale;

public class AGroupAccount extends AppCompatActivity {

    private String groupId, about, website, address, groupName, groupPicUrl;
    private TextView aboutText, websiteText, addressText, groupNameText, memberCountText;
    private ImageView ppImage, backImage;
    private Long memberCount;

    /**
     * Does nothing without a group id or when the document does not exist. Each field is applied
     * only when present, so missing fields keep the layout's existing text.
     */
    private void loadGroupDetails() {
        if (groupId != null) {
            FirebaseFirestore.getInstance().collection("groups").document(groupId).get().addOnSuccessListener(ds -> {
                if (ds.exists()) {
                    about = ds.getString("about");
                    website = ds.getString("website");
                    address = ds.getString("address");
                    groupName = ds.getString("groupname");
                    memberCount = ds.getLong("members");
                    groupPicUrl = ds.getString("grouppp");
                    if (groupPicUrl != null)
                        Glide.with(getApplicationContext())
                                .load(groupPicUrl)
                                .centerCrop()
                                .circleCrop()
                                .placeholder(R.mipmap.ic_groups_whitish)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(ppImage);
                    if (memberCount != null)
                        memberCountText.setText(formatMemberCount((int) (long) memberCount));

                    if(about!=null)
                        aboutText.setText(about);

                    if(groupName!=null)
                        groupNameText.setText(groupName);

                    if(website!=null)
                        websiteText.setText(website);

                    if(address!=null)
                        addressText.setText(address);
                }
            });
        }
    }

    /**
     * Plain below 1000, otherwise one decimal with a suffix, using the locale's decimal separator.
     * Examples: 999 gives "999"; 1500 gives "1.5 K"; 250000 / 100000 gives "2.5 L"; 12000000 / 1E7
     * gives "1.2 C". Rounding can reach the next step's value: 99999 gives 99.999, shown as "100.0
     * K".
     */
    private String formatMemberCount(Integer count) {
        if (count < 1000)
            return "" + count;

        if (count < 100000)
            return String.format(Locale.getDefault(), "%.1f", count / 1000.0F) + " K";

        if (count < 10000000)
            return String.format(Locale.getDefault(), "%.1f", count / 100000.0F) + " L";

        else
            return String.format(Locale.getDefault(), "%.1f", count / 1E07F) + " C";
    }

    /**
     * True as soon as any WIFI or MOBILE network reports connected; other network types are
     * ignored.
     */
    private boolean isInternetAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo;
        boolean wifiAvailable = false;
        boolean mobileAvailable = false;
        if (connMgr != null) {
            networkInfo = connMgr.getAllNetworkInfo();
            for (NetworkInfo netInfo : networkInfo) {
                if (netInfo.getTypeName().equalsIgnoreCase("WIFI") && netInfo.isConnected()) {
                    wifiAvailable = true;
                }
                if (netInfo.getTypeName().equalsIgnoreCase("MOBILE") && netInfo.isConnected()) {
                    mobileAvailable = true;
                }
            }
        }
        return wifiAvailable || mobileAvailable;
    }

    private void bindViews() {
        backImage = findViewById(R.id.a_group_account_back);
        aboutText = findViewById(R.id.a_group_account_about);
        websiteText = findViewById(R.id.a_group_account_website);
        addressText = findViewById(R.id.a_group_account_address);
        ppImage = findViewById(R.id.a_group_account_pp);
        groupNameText = findViewById(R.id.a_group_account_groupname);
        memberCountText = findViewById(R.id.a_group_account_mem_count);
        groupId = getIntent().getStringExtra("groupid");
    }

    private void setupImageClick() {
        ppImage.setOnClickListener(view -> {
            // groupPicUrl stays null until a loaded document supplies it, so an early tap or a
            // group without a picture shows "Invalid Image".
            if(groupPicUrl!=null) {
                Intent intent = new Intent(AGroupAccount.this, AImageView.class);
                intent.putExtra("url", groupPicUrl);
                startActivity(intent);
            } else {
                showSnackbar("Invalid Image");
            }
        });
    }

    private void showSnackbar(String errorMessage) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_SHORT);
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_group_account);
        bindViews();
        setupImageClick();
        if (isInternetAvailable()) {
            loadGroupDetails();
        } else {
            showSnackbar("Internet Unavailable");
        }
        backImage.setOnClickListener(view -> finish());
    }

    /**
     * Runs after onCreate on every start, repeating the load so the details reflect edits made
     * while the screen was hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (isInternetAvailable()) {
            loadGroupDetails();
        } else {
            showSnackbar("Internet Unavailable");
        }
    }
}
