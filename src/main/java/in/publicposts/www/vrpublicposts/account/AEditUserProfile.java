/*
 * Shows and edits the signed-in user's profile, which is stored in the users document keyed by
 * their uid: picture, about text, username and display name. onCreate binds views, loads all four
 * fields once and attaches listeners; onResume reloads only the picture, so a picture changed in
 * AChangePP shows on return. Tapping the picture or its label asks for storage read permission and
 * then opens AChangePP. Each text field is edited in its own dialog whose Check button validates
 * input before writing the one changed field, and the username is first checked for uniqueness
 * with a query. Reads and writes are skipped when no user is signed in.
 */
package in.publicposts.www.vrpublicposts.account;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import in.publicposts.www.vrpublicposts.R;

import java.util.HashMap;
import java.util.Map;

public class AEditUserProfile extends AppCompatActivity {

    private ImageView backButton;
    private ImageView profileImage;
    private TextView changePhotoText;
    private TextView aboutText;
    private TextView usernameText;
    private TextView displayNameText;
    /**
     * Null when nobody is signed in; every load and every save checks it first.
     */
    private String userId;
    private FirebaseFirestore firestore;
    private LinearLayout aboutLayout, usernameLayout, displayNameLayout;

    /**
     * Opens the picture screen at once if read access is already granted; otherwise it requests
     * access with code 333, and onRequestPermissionsResult continues from there.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 333);
        } else openChangePictureScreen();
    }

    private void openChangePictureScreen() {
        Intent intent = new Intent(this, AChangePP.class);
        startActivity(intent);
    }

    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        TextView tv = (snackbar.getView().findViewById(R.id.snackbar_text));
        tv.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Check is registered with a null listener and given its own listener after show, so a click
     * no longer closes the dialog by itself; it closes on a successful save or when userId is
     * null, and stays open on invalid or taken names.
     */
    private void showUsernameDialog() {
        EditText post = new EditText(this);
        post.setHintTextColor(getResources().getColor(R.color.blackish));
        post.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogThemeLight);
        alert.setTitle("Enter Username!");
        alert.setView(post);
        alert.setPositiveButton("Check", null);
        alert.setNegativeButton("Cancel", null);
        AlertDialog dialog = alert.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(Color.BLUE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    // Input is normalized before the checks: each space becomes an underscore and
                    // letters go lower case, so "Blue Sky" becomes "blue_sky" and " sky" becomes
                    // "_sky", which is then rejected.
                    String postCommentText = String.valueOf(post.getText()).replaceAll(" ", "_").toLowerCase();

                    if (userId != null) {
                        // Empty names and names starting with an underscore are rejected; the
                        // field is cleared and the dialog stays open.
                        if (TextUtils.isEmpty(postCommentText) || postCommentText.startsWith("_")) {
                            post.getText().clear();
                            post.setError("Enter valid Username ");
                            post.requestFocus();
                        } else {
                            // limit(1) is enough because any match means the name is taken,
                            // including when it already belongs to this user.
                            firestore.collection("users")
                                    .whereEqualTo("username", postCommentText)
                                    .limit(1)
                                    .get()
                                    .addOnSuccessListener(documentSnapshot -> {
                                        if (!documentSnapshot.isEmpty()) {
                                            post.setError("Username already exists!!!");
                                            post.requestFocus();
                                        } else {
                                            Map<String, Object> map = new HashMap<>();
                                            map.put("username", postCommentText);
                                            // The write isn't awaited: the label, snackbar and
                                            // dismissal happen right away whatever the write's
                                            // outcome.
                                            firestore.collection("users").document(userId).update(map);
                                            usernameText.setText(postCommentText);
                                            showSnackbar("Username changed!");
                                            // The keyboard is hidden using the EditText's window
                                            // token before dismissal so it doesn't stay up over
                                            // the activity.
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            if (imm != null) {
                                                imm.hideSoftInputFromWindow(post.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                            }
                                            dialog.dismiss();
                                        }
                                    }).addOnFailureListener(e -> showSnackbar(e.getLocalizedMessage()));
                        }
                    } else {
                        dialog.dismiss();
                    }
                });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setOnClickListener(v -> {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(post.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    dialog.dismiss();
                });
    }

    private void setListeners() {
        backButton.setOnClickListener(view -> {
            finish();
        });

        profileImage.setOnClickListener(v -> {
            requestStoragePermission();
        });
        changePhotoText.setOnClickListener(v -> {
            requestStoragePermission();
        });
        aboutLayout.setOnClickListener(v -> showAboutDialog());
        usernameLayout.setOnClickListener(v -> showUsernameDialog());
        displayNameLayout.setOnClickListener(v -> showDisplayNameDialog());
    }

    /**
     * Any non-empty text is saved as typed with no trimming, so whitespace alone passes; empty
     * text sets an error, and the return keeps the dialog open.
     */
    private void showAboutDialog() {
        EditText post = new EditText(this);
        post.setHintTextColor(getResources().getColor(R.color.blackish));
        post.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogThemeLight);
        alert.setTitle("Enter About you");
        alert.setView(post);
        alert.setPositiveButton("Check", null);
        alert.setNegativeButton("Cancel", null);
        AlertDialog dialog = alert.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(Color.BLUE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String postCommentText = String.valueOf(post.getText());

                    if (userId != null) {
                        if (TextUtils.isEmpty(postCommentText)) {
                            post.setError("Enter About you!");
                            post.requestFocus();
                            return;
                        } else {
                            Map<String, Object> map = new HashMap<>();
                            map.put("about", postCommentText);
                            // As with the username, the update is not awaited before the label
                            // changes.
                            firestore.collection("users").document(userId).update(map);
                            aboutText.setText(postCommentText);
                            showSnackbar("About changed!");
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(post.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    }
                    // Reached after a save or when userId is null; in both cases the dialog
                    // closes.
                    dialog.dismiss();
                });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setOnClickListener(v -> {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(post.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    dialog.dismiss();
                });
    }

    /**
     * Same flow as the about dialog, but it writes the displayname field.
     */
    private void showDisplayNameDialog() {
        EditText post = new EditText(this);
        post.setHintTextColor(getResources().getColor(R.color.blackish));
        post.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogThemeLight);
        alert.setTitle("Enter Display name");
        alert.setView(post);
        alert.setPositiveButton("Check", null);
        alert.setNegativeButton("Cancel", null);

        AlertDialog dialog = alert.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(Color.BLUE);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String postCommentText = String.valueOf(post.getText());

                    if (userId != null) {
                        if (TextUtils.isEmpty(postCommentText)) {
                            post.setError("Enter Display name!");
                            post.requestFocus();
                            return;
                        } else {
                            Map<String, Object> map = new HashMap<>();
                            map.put("displayname", postCommentText);
                            firestore.collection("users").document(userId).update(map);
                            displayNameText.setText(post.getText());
                            showSnackbar("Displayname changed!");
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(post.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }

                    }
                    dialog.dismiss();
                });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setOnClickListener(v -> {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(post.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    dialog.dismiss();
                });
    }

    /**
     * Reads only pp, so returning from AChangePP refreshes the picture without touching the text
     * fields; on first start it runs after loadProfile, so the document is fetched twice. A
     * missing document, a missing field or a failed read leaves the current image.
     */
    private void loadProfilePicture() {
        if (userId != null) {
            firestore.collection("users").document(userId).get()
                    .addOnSuccessListener((documentSnapshot) -> {
                        if (documentSnapshot.exists()) {
                            String documentPP = documentSnapshot.getString("pp");
                            if (documentPP != null) {
                                RequestBuilder builder = Glide
                                        .with(getApplicationContext())
                                        .load(documentPP)
                                        .centerCrop()
                                        .circleCrop()
                                        .placeholder(R.drawable.ic_account_black)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                                builder.into(profileImage);
                            }
                        }
                    });
        }
    }

    /**
     * Fills each view whose field is present, and absent fields keep the layout's text; a failed
     * read only shows a snackbar.
     */
    private void loadProfile() {
        if (userId != null) {
            firestore.collection("users").document(userId).get()
                    .addOnSuccessListener((documentSnapshot) -> {
                        if (documentSnapshot.exists()) {
                            String documentPP = documentSnapshot.getString("pp");
                            String username = documentSnapshot.getString("username");
                            String displayname = documentSnapshot.getString("displayname");
                            String about = documentSnapshot.getString("about");

                            // Same circular, placeholder-backed picture as loadProfilePicture,
                            // built with RequestOptions instead.
                            if (documentPP != null) Glide.with(getApplicationContext()).load(documentPP).apply(RequestOptions.centerCropTransform())
                                    .apply(RequestOptions.circleCropTransform())
                                    .apply(RequestOptions.placeholderOf(R.drawable.ic_account_black)).into(profileImage);

                            if (about != null) {
                                aboutText.setText(about);
                            }

                            if (username != null) {
                                usernameText.setText(username);
                            }

                            if (displayname != null) {
                                displayNameText.setText(displayname);
                            }
                        }
                    }).addOnFailureListener(e -> showSnackbar("Failed to load details..."));
        }

    }

    private void bindViews() {
        backButton = findViewById(R.id.a_edit_profile_back);
        profileImage = findViewById(R.id.a_edit_profile_pp);
        changePhotoText = findViewById(R.id.a_edit_profile_change_photo);
        aboutText = findViewById(R.id.a_edit_profile_about);
        usernameText = findViewById(R.id.a_edit_profile_username);
        displayNameText = findViewById(R.id.a_edit_profile_display_name);

        aboutLayout = findViewById(R.id.a_edit_profile_about_ll);
        usernameLayout = findViewById(R.id.a_edit_profile_username_ll);
        displayNameLayout = findViewById(R.id.a_edit_profile_display_name_ll);

        userId = FirebaseAuth.getInstance().getUid();
        firestore = FirebaseFirestore.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_edit_profile);
        // bindViews must run first because loadProfile and the listeners use the views and the
        // Firestore instance it sets.
        bindViews();
        loadProfile();
        setListeners();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 333) {
            // An empty grantResults, which occurs when the request is interrupted, counts as a
            // denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                openChangePictureScreen();
            } else {
                showSnackbar("Please Enable Read Permission...");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadProfilePicture();
    }
}
