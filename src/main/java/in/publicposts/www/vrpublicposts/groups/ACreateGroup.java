/*
 * Creates a new group owned by the signed-in user. The typed name is normalized into groupName:
 * spaces become underscores and the text is lowercased. A Firestore query then checks that no
 * group already uses that name. If none does, one transaction writes the group document, the
 * owner's entry under that group's users, and the group's entry under the owner's groups. On
 * success it opens AGroupMemberPosts in invite mode. groupName is set by validateAndSave and read
 * by the check and the create step; groupId is set by createGroup and passed on by
 * openInviteMembers.
 */
package in.publicposts.www.vrpublicposts.groups;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import app.models.LocationItem;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.more.LoadingFragment;
import in.publicposts.www.vrpublicposts.posts.AGroupMemberPosts;
import in.publicposts.www.vrpublicposts.realm.PublicPostRealm;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ACreateGroup extends AppCompatActivity {

    private ImageView backImage;
    private EditText groupNameInput;
    private Button saveButton;
    private String userId, groupId, groupName;
    private LocationItem userData;
    /**
     * One fragment instance is reused for showing and dismissing progress.
     */
    private final LoadingFragment loadingFragment = new LoadingFragment();

    /**
     * limit(1) is enough to tell whether the name is taken. Only a success listener is attached,
     * and progress is shown only once the name is known to be free.
     */
    private void checkGroupNameExists() {
        FirebaseFirestore.getInstance()
                .collection("groups")
                .whereEqualTo("groupname", groupName).limit(1L).get()
                .addOnSuccessListener(d -> {
                    if (!d.isEmpty()) {
                        showSnackbar("Group name already exists.");
                    } else {
                        showProgress();
                        createGroup();
                    }
                });
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(groupNameInput.getWindowToken(), 0);
        }
    }

    private void dismissProgress() {
        try {
            loadingFragment.dismiss();
        } catch (Exception ignored) { }
    }

    /**
     * Returns an empty LocationItem when there is no user id or no matching Realm record.
     * Otherwise it builds one from the record's getter values, read before the Realm instance is
     * closed.
     */
    private LocationItem loadUserData(){
        LocationItem locationItem = new LocationItem();
        Realm realm = Realm.getDefaultInstance();
        if(userId!=null) {
            PublicPostRealm pp = realm.where(PublicPostRealm.class).equalTo("userid", userId).findFirst();
            if (pp != null) {
                locationItem = new LocationItem(pp.getLink(),pp.getStatus(),pp.getImage(),pp.getPostId(), pp.getCreatedBy(), pp.getDescription(), pp.getUpdatedBy(), pp.getCategory());
            }
        }
        realm.close();
        return locationItem;
    }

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
        groupNameInput = findViewById(R.id.a_create_group_name);
        saveButton = findViewById(R.id.a_create_group_save);
        backImage = findViewById(R.id.a_create_group_back);
        userId = FirebaseAuth.getInstance().getUid();
        // Read once at creation; createGroup later takes location_id from it.
        userData = loadUserData();
    }

    /**
     * Passes the new group's id and normalized name with intentType "inviteGroup", then finishes
     * so Back does not return to the creation form.
     */
    private void openInviteMembers() {
        Intent i = new Intent(ACreateGroup.this, AGroupMemberPosts.class);
        i.putExtra("groupid", groupId);
        i.putExtra("intentType", "inviteGroup");
        i.putExtra("groupname", groupName);
        startActivity(i);
        finish();
    }

    private void setClickListeners() {
        saveButton.setOnClickListener(v -> validateAndSave());
        backImage.setOnClickListener(v -> finish());
    }

    /**
     * Only spaces are replaced. Examples: "My Club" becomes "my_club" and goes on to the existence
     * check; " club" becomes "_club", is rejected, and the field is cleared; an empty field gives
     * "Enter Group Name". A trailing space is accepted, so "club " becomes "club_".
     */
    private void validateAndSave() {
        hideKeyboard();
        String message = null;
        groupName = groupNameInput.getText().toString().replaceAll(" ", "_").toLowerCase();
        if (groupName.length() == 0) {
            message = "Enter Group Name";
        } else if (groupName.startsWith("_")) {
            showSnackbar("Enter valid Group name");
            groupNameInput.getText().clear();
            return;
        } else if (isInternetAvailable()) {
            checkGroupNameExists();
            return;
        } else {
            message = "Internet Unavailable";
        }
        showSnackbar(message);
    }

    private void createGroup() {
        // The display name is stored exactly as typed, while groupname holds the normalized form
        // used for the uniqueness check.
        final String name = groupNameInput.getText().toString();
        if (userId != null) {
            // The id is the user id followed by a 12-digit timestamp with one-second resolution.
            groupId = userId + generateGroupId();
            // The transaction only writes, so all three documents are committed together or none
            // are. Failure dismisses progress and shows the exception message.
            FirebaseFirestore.getInstance().runTransaction(transaction -> {
                //Create group
                Map<String, Object> docData = new HashMap<>();
                docData.put("groupname", groupName);
                docData.put("groupdisplayname", name);
                docData.put("admin", userId);
                // The member counter starts at 0 even though the owner's user entry is written
                // below.
                docData.put("members", 0);
                docData.put("groupid", groupId);
                docData.put("location_id", userData.getLocationId());
                docData.put("timestamp", FieldValue.serverTimestamp());
                docData.put("version", "PP " + getResources().getString(R.string.version));
                transaction.set(FirebaseFirestore.getInstance().collection("groups").document(groupId), docData);

                //Create group user
                Map<String, Object> docData0 = new HashMap<>();
                docData0.put("userid", userId);
                docData0.put("timestamp", FieldValue.serverTimestamp());
                transaction.set(FirebaseFirestore.getInstance().collection("groups").document(groupId).collection("users").document(userId), docData0);

                //Create User group
                Map<String, Object> docData1 = new HashMap<>();
                docData1.put("groupid", groupId);
                docData1.put("timestamp", FieldValue.serverTimestamp());
                transaction.set(FirebaseFirestore.getInstance().collection("users").document(userId).collection("groups").document(groupId), docData1);

                return null;
            }).addOnSuccessListener(task -> {
                dismissProgress();
                openInviteMembers();
            }).addOnFailureListener(e -> {
                dismissProgress();
                showSnackbar(e.getLocalizedMessage());
            });
        } else {
            // There is no signed-in user id, so nothing is written.
            dismissProgress();
            showSnackbar("Please try again later...");
        }
    }

    private void showSnackbar(String errorMessage) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_SHORT);
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    private void showProgress() {
        try {
            if(!this.getSupportFragmentManager().isStateSaved()) {
                loadingFragment.setCancelable(false);
                loadingFragment.show(this.getSupportFragmentManager(), loadingFragment.getTag());
            }
        } catch (Exception ignored) { }
    }

    /**
     * Formats the current time as yyMMddHHmmss in the device's time zone.
     */
    private String generateGroupId() {
        long date = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        return sdf.format(date);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_create_group);
        bindViews();
        setClickListeners();
    }
}
