/*
 * Shows a group's admin settings screen. It reads the group document from the Firestore "groups"
 * collection and fills the name, photo, member count, about, website and address views, then lets
 * the admin edit each of them. The group id comes from the "groupid" intent extra in initViews,
 * and every read or write is skipped while it is null. Each tap first checks connectivity. Text
 * fields open an AlertDialog whose Check button validates the input and writes one field, while
 * the photo goes through a storage-permission check before starting AChangeGroupPP. The document
 * is read again in onCreate, onStart and onResume, so changes made on other screens show up on
 * return.
 */
package in.publicposts.www.vrpublicposts.groups;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.FirebaseFirestore;

import in.publicposts.www.vrpublicposts.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AGroupAdminAccount extends AppCompatActivity {
    /**
     * Tappable rows. Each one opens the edit dialog for the field it wraps.
     */
    private LinearLayout aboutLayout,websiteLayout,addressLayout,groupNameLayout;
    private ImageView backButton,groupImage;
    private TextView aboutText,websiteText,addressText,groupNameText,memberCountText,changePhotoText;
    /**
     * groupId is the Firestore document id of the group being edited. grouppp holds the photo URL
     * last read from that document.
     */
    private String groupId,grouppp;
    /**
     * Wires every tappable view. Each handler checks connectivity when it is tapped, not once at
     * startup. If neither Wi-Fi nor mobile data is connected, it shows a snackbar instead of
     * opening anything.
     */
    private void setClickListeners(){

        backButton.setOnClickListener(v -> finish());
        // The photo and the change-photo label follow the same path: the permission check first,
        // then the photo screen.
        groupImage.setOnClickListener(v -> {
            if (isNetworkAvailable()){
                checkStoragePermission();
            }else {
                showSnackbar("Internet Unavailable");
            }

        });
        changePhotoText.setOnClickListener(v -> {
            if (isNetworkAvailable()){
                checkStoragePermission();
            }else {
                showSnackbar("Internet Unavailable");
            }

        });

        aboutLayout.setOnClickListener(v -> {
            if (isNetworkAvailable()){
                showAboutDialog();
            }else {
                showSnackbar("Internet Unavailable");
            }

        });
        groupNameLayout.setOnClickListener(v -> {
            if (isNetworkAvailable()){
                showGroupNameDialog();
            }else {
                showSnackbar("Internet Unavailable");
            }

        });

        websiteLayout.setOnClickListener(v -> {
            if (isNetworkAvailable()){
                showWebsiteDialog();
            }else {
                showSnackbar("Internet Unavailable");
            }

        });
        addressLayout.setOnClickListener(v -> {
            if (isNetworkAvailable()){
                showAddressDialog();
            }else {
                showSnackbar("Internet Unavailable");
            }

        });
    }

    /**
     * Opens the photo screen only once read access to external storage is granted. Otherwise it
     * requests that access with request code 333. The answer arrives in
     * onRequestPermissionsResult, which matches on that same code, so the two numbers must stay
     * equal.
     */
    private void checkStoragePermission(){
        if (ContextCompat.checkSelfPermission(AGroupAdminAccount.this,"android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(AGroupAdminAccount.this,new String[]{"android.permission.READ_EXTERNAL_STORAGE"},333);
        }else {
            openChangeGroupPhoto();
        }
    }

    /**
     * Shows a short snackbar over the activity's root content view and forces its message text to
     * white.
     */
    private void showSnackbar(String message){
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),message,Snackbar.LENGTH_SHORT);
        View view = snackbar.getView();
        TextView textView = view.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == 333){
            // 0 is PackageManager.PERMISSION_GRANTED. An empty result array counts as a denial, so
            // the user is pointed to the settings.
            if (grantResults.length > 0 && grantResults[0] == 0){
                openChangeGroupPhoto();
            }else {
                showSnackbar("Enable Permission to READ EXTERNAL STORAGE in your settings.");
            }
        }
    }

    /**
     * Edits the website field. The builder gives the Check button a null listener, and the real
     * listener is attached after show(). This means a click runs the validation below without
     * closing the dialog, and only an accepted entry calls dismiss().
     */
    private void showWebsiteDialog(){
        EditText userInput = new EditText(AGroupAdminAccount.this);
        userInput.setHintTextColor(getResources().getColor(R.color.blackish));
        userInput.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        AlertDialog.Builder builder = new AlertDialog.Builder(AGroupAdminAccount.this, R.style.AlertDialogThemeLight);
        builder.setTitle("Enter Website");
        builder.setView(userInput);
        builder.setPositiveButton("Check", null);
        builder.setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.show();
        // -1 is DialogInterface.BUTTON_POSITIVE. getButton only returns a button once the dialog
        // is shown, which is why this comes after builder.show().
        Button positiveButton = dialog.getButton(-1);
        positiveButton.setTextColor(Color.BLUE);
        dialog.setCanceledOnTouchOutside(false);
        positiveButton.setOnClickListener(v -> {
            // Empty text keeps the dialog open with an error. Non-empty text must also fully match
            // Patterns.WEB_URL before anything is written.
            if (!TextUtils.isEmpty(String.valueOf(userInput.getText()))) {
                String m = userInput.getText().toString();
                if (Patterns.WEB_URL.matcher(m).matches()) {
                    if (groupId != null) {
                        // The write is not awaited, so the label and snackbar update at once
                        // whatever Firestore does with it. With a null groupId nothing is written,
                        // but the dialog still closes.
                        FirebaseFirestore.getInstance().collection("groups").document(groupId).update("website", m);
                        websiteText.setText(m);
                        showSnackbar("Website changed");
                    }
                    dialog.dismiss();
                }else {
                    userInput.setError("Enter valid Website");
                    userInput.requestFocus();
                }

            }else {
                userInput.setError("Enter Website!");
                userInput.requestFocus();
            }

        });

        // -2 is DialogInterface.BUTTON_NEGATIVE.
        Button negativeButton = dialog.getButton(-2);
        negativeButton.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Uses the same dialog pattern as the website editor, but accepts any non-empty text. The text
     * is written to the "about" field through a one-entry map.
     */
    private void showAboutDialog(){
        EditText userInput = new EditText(AGroupAdminAccount.this);
        userInput.setHintTextColor(getResources().getColor(R.color.blackish));
        userInput.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        AlertDialog.Builder builder = new AlertDialog.Builder(AGroupAdminAccount.this, R.style.AlertDialogThemeLight);
        builder.setTitle("Enter About Group ");
        builder.setView(userInput);
        builder.setPositiveButton("Check", null);
        builder.setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.show();
        Button positiveButton = dialog.getButton(-1);
        positiveButton.setTextColor(Color.BLUE);
        dialog.setCanceledOnTouchOutside(false);
        positiveButton.setOnClickListener(v -> {
            String m = String.valueOf(userInput.getText());
            if (!TextUtils.isEmpty(m)) {
                if (groupId != null) {
                    Map<String,Object> data = new HashMap<>();
                    data.put("about",m);
                    FirebaseFirestore.getInstance().collection("groups").document(groupId).update(data);
                    // The label is set from the live EditText content, which still equals m at
                    // this point.
                    aboutText.setText(userInput.getText());
                    showSnackbar("About changed");
                }
                dialog.dismiss();
            }else {
                userInput.setError("Enter About Group!");
                userInput.requestFocus();
            }

        });

        Button negativeButton = dialog.getButton(-2);
        negativeButton.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Works the same way as the about dialog, but writes the "address" field instead.
     */
    private void showAddressDialog(){
        EditText userInput = new EditText(AGroupAdminAccount.this);
        userInput.setHintTextColor(getResources().getColor(R.color.blackish));
        userInput.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        AlertDialog.Builder builder = new AlertDialog.Builder(AGroupAdminAccount.this, R.style.AlertDialogThemeLight);
        builder.setTitle("Enter Address");
        builder.setView(userInput);
        builder.setPositiveButton("Check", null);
        builder.setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.show();
        Button positiveButton = dialog.getButton(-1);
        positiveButton.setTextColor(Color.BLUE);
        dialog.setCanceledOnTouchOutside(false);
        positiveButton.setOnClickListener(v -> {
            String m = String.valueOf(userInput.getText());
            if (!TextUtils.isEmpty(m)) {
                if (groupId != null) {
                    Map<String,Object> data = new HashMap<>();
                    data.put("address",m);
                    FirebaseFirestore.getInstance().collection("groups").document(groupId).update(data);
                    addressText.setText(userInput.getText());
                    showSnackbar("Address changed");
                }
                dialog.dismiss();
            }else {
                userInput.setError("Enter Address!");
                userInput.requestFocus();
            }

        });

        Button negativeButton = dialog.getButton(-2);
        negativeButton.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Passes the group id to AChangeGroupPP under the "groupid" extra. Without an id the tap does
     * nothing.
     */
    private void openChangeGroupPhoto(){
        if (groupId != null) {
            Intent i = new Intent(this, AChangeGroupPP.class);
            i.putExtra("groupid", groupId);
            startActivity(i);
        }
    }

    /**
     * Reads the group document once and copies each field into its view. A field is applied only
     * when it is present, so a missing field leaves the view's current text in place rather than
     * blanking it. If the document does not exist or the read fails, nothing changes.
     */
    private void loadGroupInfo() {
        if (groupId == null) {
            return;
        }

        FirebaseFirestore.getInstance().collection("groups").document(groupId).get().addOnSuccessListener(groupInfo -> {
                if (groupInfo.exists()) {
                    String gname = groupInfo.getString("groupname");
                    String about = groupInfo.getString("about");
                    String website = groupInfo.getString("website");
                    String address = groupInfo.getString("address");
                    // members is read as a Long and narrowed to int before it is formatted.
                    Long mem =groupInfo.getLong("members");
                    grouppp = groupInfo.getString("grouppp");
                    if (grouppp != null) {
                        // Glide is bound to the application context rather than the activity. The
                        // placeholder shows until the image arrives, and the result is cropped to
                        // a circle and cached on disk.
                        Glide.with(getApplicationContext())
                                .load(grouppp)
                                .centerCrop()
                                .circleCrop()
                                .placeholder(R.mipmap.ic_groups_whitish)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(groupImage);
                    }
                    if (mem != null) {
                        memberCountText.setText(formatMemberCount(mem.intValue()));
                    }
                    if (gname != null) {
                        groupNameText.setText(gname);
                    }
                    if (about != null) {
                        aboutText.setText(about);
                    }
                    if (website != null) {
                        websiteText.setText(website);
                    }
                    if (address != null) {
                        addressText.setText(address);
                    }

                }
        });
    }

    /**
     * Shortens a count using bands that start at 1,000, 100,000 and 10,000,000, with one decimal
     * place: 999 gives "999", 1500 gives "1.5 K", 250000 gives "2.5 L" and 12000000 gives "1.2 C".
     * Rounding can reach the top of a band, so 99999 gives "100.0 K". The decimal separator
     * follows the device locale.
     */
    private String formatMemberCount(final Integer num) {
        String f;
        if (num < 1000) {
            f = "" + num;
        } else if (num < 100000) {
            float res = (float)num / 1000;
            f = String.format(Locale.getDefault(), "%.1f",res) + " K";
        } else if (num < 10000000) {
            float res = (float)num / 100000;
            f = String.format(Locale.getDefault(), "%.1f",res) + " L";
        } else {
            float res = (float)num / 10000000;
            f = String.format(Locale.getDefault(), "%.1f",res) + " C";
        }
        return f;
    }

    /**
     * Renames the group. The input is normalised before any check: spaces become underscores and
     * the text is lowercased, so "My Group" is stored as "my_group". A name that is empty, or that
     * starts with an underscore (which is what a leading space becomes), is rejected.
     */
    private void showGroupNameDialog(){
        EditText userInput = new EditText(AGroupAdminAccount.this);
        userInput.setHintTextColor(getResources().getColor(R.color.blackish));
        userInput.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        AlertDialog.Builder builder = new AlertDialog.Builder(AGroupAdminAccount.this, R.style.AlertDialogThemeLight);
        builder.setTitle("Enter Group Name");
        builder.setView(userInput);
        builder.setPositiveButton("Check", null);
        builder.setNegativeButton("Cancel", null);
        AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
        Button positiveButton = dialog.getButton(-1);
        positiveButton.setTextColor(Color.BLUE);
        positiveButton.setOnClickListener(v -> {
            String intext = String.valueOf(userInput.getText()).replaceAll(" ","_");
            String uinputStr = intext.toLowerCase();
            if (!TextUtils.isEmpty(uinputStr)) {
                if (!uinputStr.startsWith("_")) {
                    // With no group id the click does nothing and the dialog stays open.
                    if (groupId != null) {
                        // Uniqueness check: asks for at most one group whose groupname equals the
                        // normalised name. Only an empty result writes the new name. A name equal
                        // to this group's current one matches the group's own document, so it
                        // takes the already-taken branch.
                        FirebaseFirestore.getInstance().collection("groups").whereEqualTo("groupname",uinputStr).limit(1L).get().addOnSuccessListener(groupinfo -> {
                                if (groupinfo.isEmpty()){
                                    Map<String,Object> data = new HashMap<>();
                                    data.put("groupname",uinputStr);
                                    FirebaseFirestore.getInstance().collection("groups").document(groupId).update(data);
                                    groupNameText.setText(uinputStr);
                                    showSnackbar("Group name changed");
                                    dialog.dismiss();
                                }else {
                                    userInput.setError("Group Name already taken...");
                                    userInput.requestFocus();
                                }
                        }).addOnFailureListener(e -> {
                                userInput.getText().clear();
                                userInput.setError("Enter valid Group Name");
                                userInput.requestFocus();

                        });
                    }
                } else {
                    userInput.getText().clear();
                    userInput.setError("Enter valid Group Name ");
                    userInput.requestFocus();
                }
            } else {
                userInput.getText().clear();
                userInput.setError("Enter valid Group Name ");
                userInput.requestFocus();
            }
        });

        Button negativeButton = dialog.getButton(-2);
        // Cancel hides the soft keyboard, using the input's window token, before it closes the
        // dialog.
        negativeButton.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                // hide virtual keyboard
                imm.hideSoftInputFromWindow(userInput.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
            dialog.dismiss();
        });
    }

    /**
     * Scans every network the ConnectivityManager reports. Returns true when any network of type
     * WIFI or MOBILE is connected. Returns false when only other types are connected or when the
     * service is unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifiInfo = false, mobileDataInfo = false;
        if (connectivityManager != null) {
            NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                    if (ni.isConnected()) {
                        wifiInfo = true;
                    }

                }
                if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                    if (ni.isConnected()) {
                        mobileDataInfo = true;
                    }
                }
            }
        }
        return wifiInfo || mobileDataInfo;
    }

    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout.
     * groupId is only set when the extra is present, so a missing extra leaves it null, which
     * turns off loading and editing.
     */
    private void initViews(){
        String id = getIntent().getStringExtra("groupid");
        if (id != null) {
            groupId = id;
        }
        backButton = findViewById(R.id.a_group_admin_account_back);
        aboutLayout = findViewById(R.id.a_group_admin_account_about_ll);
        websiteLayout = findViewById(R.id.a_group_admin_account_website_ll);
        addressLayout = findViewById(R.id.a_group_admin_account_address_ll);
        groupNameLayout = findViewById(R.id.a_group_admin_account_groupname_ll);
        aboutText = findViewById(R.id.a_group_admin_account_about);
        websiteText = findViewById(R.id.a_group_admin_account_website);
        addressText = findViewById(R.id.a_group_admin_account_address);
        groupImage = findViewById(R.id.a_group_admin_account_pp);
        groupNameText = findViewById(R.id.a_group_admin_account_groupname);
        memberCountText = findViewById(R.id.a_group_admin_account_mem_count);
        changePhotoText = findViewById(R.id.a_group_admin_account_change_photo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_group_admin_account);
        initViews();
        if (isNetworkAvailable()){
            loadGroupInfo();
        }else {
            showSnackbar("Internet Unavailable");
        }

        setClickListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadGroupInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isNetworkAvailable()){
            loadGroupInfo();
        }else {
            showSnackbar("Internet Unavailable");
        }

    }
}
