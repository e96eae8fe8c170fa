/*
 * Lets the signed-in user sign up as a blood donor volunteer or withdraw. onCreate binds the
 * views, wires the handlers and prefills the form from the user's Firestore document. The user
 * picks a group from a fixed list and submits, which writes the volunteer flag, group, phone
 * number and a server timestamp. After a successful write, a yes/no sheet asks whether to invite
 * others. Yes builds a short dynamic link and shares it, first through one fixed package and
 * otherwise through a dialog of plain-text apps. No closes the screen. The bloodGroup field
 * carries the choice from the picker to the save.
 */
package in.publicposts.www.vrpublicposts.auth;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.dynamiclinks.DynamicLink.SocialMetaTagParameters;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import app.models.ShareTarget;
import app.dialog.YesNoSheet;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.more.LoadingFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The yes/no sheet shown after a successful save reports the user's answer back through onAnswer.
 */
public class ABloodRegister extends AppCompatActivity implements YesNoSheet.YesNoListener {

    private EditText phoneEditText;
    private TextView bloodGroupText, disableVolunteerText, messageText;
    private Button updateButton;
    /**
     * bloodGroup holds only a group chosen in the picker during this visit. The stored group shown
     * by loadUserData does not set it, so submitting without picking opens the picker.
     */
    private String bloodGroup, userId;
    /**
     * The loading dialog is created once and reused for each save. It is made non-cancelable so it
     * stays up while the write is pending.
     */
    private LoadingFragment progressDialog;
    private YesNoSheet volunteerDialog;
    private ImageView backButton;

    private void bindViews() {
        backButton = findViewById(R.id.a_blood_register_back);
        bloodGroupText = findViewById(R.id.a_blood_register_blood_group);
        phoneEditText = findViewById(R.id.a_blood_register_phone_number);
        messageText = findViewById(R.id.a_blood_register_msg);
        disableVolunteerText = findViewById(R.id.a_blood_register_disable_volunteer);
        updateButton = findViewById(R.id.a_blood_register_update);
        CardView call = findViewById(R.id.a_blood_register_cv);
        userId = FirebaseAuth.getInstance().getUid();
        progressDialog = new LoadingFragment();
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_blood_register);
        bindViews();
        setListeners();
        loadUserData();
    }

    private void setListeners() {
        backButton.setOnClickListener(v -> finish());
        bloodGroupText.setOnClickListener(v -> showBloodGroupDialog());
        updateButton.setOnClickListener(v -> updateVolunteer());
        messageText.setOnClickListener(v -> openPrivacyPolicy());
        disableVolunteerText.setOnClickListener(v -> disableVolunteer());
    }

    /**
     * Opens the privacy page through a chooser when some app can view it. Otherwise a snackbar
     * says it is not supported.
     */
    private void openPrivacyPolicy() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://site.example/privacy-policy"));
        Intent openInChooser = Intent.createChooser(intent, "Open website using");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(openInChooser);
        } else {
            showSnackbar("Not supported");
        }
    }

    private void updateVolunteer() {
        //Check if UserId is not null
        if (userId == null) {
            return;
        }
        //Check if blood group is selected
        if (bloodGroup == null) {
            // The picker does not save anything. After choosing, the user has to tap update again
            // to write the record.
            showBloodGroupDialog();
            return;
        }
        saveBloodVolunteer();
    }

    /**
     * The id is checked again because the write targets users/<id>. A Firestore update on a
     * document that does not exist fails, which reaches the failure listener and shows its
     * message.
     */
    private void saveBloodVolunteer() {
        if (userId == null) {
            return;
        }

        // Showing a dialog fragment can throw after the activity state is saved. The exception is
        // swallowed, so the write still goes ahead, just without the loading dialog.
        try {
            progressDialog.show(getSupportFragmentManager(), progressDialog.getTag());
        } catch (Exception e) {
            //No task
        }

        Map<String, Object> map = new HashMap<>();
        map.put("is_blood_volunteer", true);
        map.put("blood_group", bloodGroup);
        // The phone number is stored exactly as typed, and an empty field is stored as an empty
        // string.
        map.put("phone_number", phoneEditText.getText().toString());
        // serverTimestamp is filled in by the server at write time, not taken from the device
        // clock.
        map.put("blood_timestamp", FieldValue.serverTimestamp());

        FirebaseFirestore.getInstance()
                .collection("users")
                .document(userId)
                .update(map)
                .addOnSuccessListener(unused -> {
                    progressDialog.dismiss();
                    // This sheet is the one onAnswer checks for. It is made non-cancelable so the
                    // flow continues only through an answer.
                    volunteerDialog = new YesNoSheet("Thank you for signing up for the noble cause!", "Invite Now", "Dismiss");
                    volunteerDialog.setCancelable(false);
                    volunteerDialog.show(getSupportFragmentManager(), volunteerDialog.getTag());
                })
                .addOnFailureListener(e -> {
                    progressDialog.dismiss();
                    showSnackbar(e.getLocalizedMessage());
                });
    }

    /**
     * Targets one fixed package directly. resolveActivity returns null when that package cannot
     * take the intent, and then the generic share dialog is used instead.
     */
    private void shareViaWhatsapp(String shareMessage) {
        Intent waIntent = new Intent();
        waIntent.setAction(Intent.ACTION_SEND);
        waIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        waIntent.setType("text/plain");
        waIntent.setPackage("com.whatsapp");
        if (waIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(waIntent);
        } else {
            showShareDialog(shareMessage);
        }
    }

    /**
     * Lists the activities that accept a plain-text send. info and infoList are filled in the same
     * order, so the tapped index picks the matching ResolveInfo, and setting its package sends the
     * text straight to that app.
     */
    private void showShareDialog(String msg) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, msg);

        List<ResolveInfo> info = getPackageManager().queryIntentActivities(share, 0);
        List<ShareTarget> infoList = new ArrayList<>();
        for (ResolveInfo resolveInfo : info) {
            ShareTarget shareTarget = new ShareTarget(
                    resolveInfo.loadLabel(getPackageManager()).toString(),
                    resolveInfo.loadIcon(getPackageManager()),
                    null
            );
            infoList.add(shareTarget);
        }

        ArrayAdapter<ShareTarget> adapter = new ArrayAdapter<ShareTarget>(this, R.layout.rv_share, R.id.rv_share_tv, infoList) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView name = view.findViewById(R.id.rv_share_tv);
                ImageView icon = view.findViewById(R.id.rv_share_iv);

                name.setText(infoList.get(position).getLabel());
                // The icons load through the application context, so these requests are tied to
                // the app rather than to this activity's lifecycle.
                com.bumptech.glide.Glide.with(getApplicationContext())
                        .load(infoList.get(position).getIcon())
                        .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                        .into(icon);
                return view;
            }
        };

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Share via");
        builder.setAdapter(adapter, (dialog, item) -> {
            String packageName = info.get(item).activityInfo.packageName;
            share.setPackage(packageName);
            startActivity(share);
        });
        builder.create().show();
    }

    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        TextView textView = (snackbar.getView()).findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * The list starts with nothing checked (-1). A tap only records the choice in a one-element
     * array the lambdas can write to, and Submit copies it into bloodGroup and the label. For
     * example, tapping the fifth item (which = 4) records "AB+". Submitting with nothing checked,
     * or closing the dialog, changes nothing.
     */
    private void showBloodGroupDialog() {
        final String[] items = {"A+", "A-", "B+", "B-", "AB+", "AB-", "O+", "O-"};
        final String[] selectedItem = new String[1];
        selectedItem[0] = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(ABloodRegister.this, R.style.AlertDialogThemeLight);
        builder.setTitle("Select Blood Group")
                .setSingleChoiceItems(items, -1, (dialog, which) -> selectedItem[0] = items[which])
                .setPositiveButton("Submit", (dialog, which) -> {
                    if (selectedItem[0] != null) {
                        bloodGroup = selectedItem[0];
                        bloodGroupText.setText(selectedItem[0]);
                    }
                });
        AlertDialog dialog = builder.create();
        // The positive button can be fetched only once the dialog is showing, so its bold typeface
        // is applied in the show listener.
        dialog.setOnShowListener(dialogInterface -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        });
        dialog.show();
    }

    /**
     * All three keys set by saveBloodVolunteer are deleted. The screen closes only on success. A
     * failed write leaves it open with no message.
     */
    private void disableVolunteer() {
        if (userId == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("is_blood_volunteer", FieldValue.delete());
        map.put("blood_group", FieldValue.delete());
        map.put("blood_timestamp", FieldValue.delete());

        FirebaseFirestore.getInstance()
                .collection("users")
                .document(userId)
                .update(map)
                .addOnSuccessListener(unused -> {
                    finish();
                });
    }

    /**
     * Builds a deep link carrying type=blood and the user's id. It wraps that in a short dynamic
     * link with a store fallback for Android, preview title and description, and forced redirect,
     * then shares the result.
     */
    private void createShareLink() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("deeplink.example")
                .appendQueryParameter("type", "blood")
                .appendQueryParameter("userid", userId);

        com.google.firebase.dynamiclinks.DynamicLink.Builder shareLinkBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink();
        shareLinkBuilder.setLink(builder.build());
        shareLinkBuilder.setDomainUriPrefix("https://links.example");

        com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters.Builder androidParameters = new com.google.firebase.dynamiclinks.DynamicLink.AndroidParameters.Builder();
        androidParameters.setFallbackUrl(Uri.parse("https://play.google.com/store/apps/details?id=in.publicposts.www.vrpublicposts"));
        shareLinkBuilder.setAndroidParameters(androidParameters.build());

        SocialMetaTagParameters.Builder socialParams = new SocialMetaTagParameters.Builder();
        socialParams.setTitle("Volunteer for Blood Donations");
        socialParams.setDescription("Click on this link to know more.");
        shareLinkBuilder.setSocialMetaTagParameters(socialParams.build());

        com.google.firebase.dynamiclinks.DynamicLink.NavigationInfoParameters.Builder linkAnalytics = new com.google.firebase.dynamiclinks.DynamicLink.NavigationInfoParameters.Builder();
        linkAnalytics.setForcedRedirectEnabled(true);
        shareLinkBuilder.setNavigationInfoParameters(linkAnalytics.build());

        // SHORT asks for the shorter link suffix. If the task fails or has no result, nothing is
        // shared and no message appears.
        shareLinkBuilder.buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        Uri link = task.getResult().getShortLink();
                        String msg;
                        if (link != null) {
                            msg = "Volunteer for Blood Donations on Public Posts.\nSign up now for the noble cause!\n" + link.toString();
                        } else {
                            msg = "Volunteer for Blood Donations near you now on Public Posts\n\n" +
                                    getResources().getString(R.string.invite_friends) + "\n" +
                                    getResources().getString(R.string.playStoreFullLink);
                        }
                        shareViaWhatsapp(msg);
                    }
                });
    }

    /**
     * Prefills the form from the stored document. The withdraw option appears only when the
     * volunteer flag is true. The phone number is inserted with the cursor after its last
     * character, and the stored group is shown in the label only.
     */
    private void loadUserData() {
        if (userId == null) {
            return;
        }
        FirebaseFirestore.getInstance()
                .collection("users")
                .document(userId)
                .get()
                .addOnSuccessListener(userSnapshot -> {
                    // A null snapshot or a missing document leaves the form as laid out.
                    if (userSnapshot == null) {
                        return;
                    }
                    if (!userSnapshot.exists()) {
                        return;
                    }
                    Boolean isVolunteer = userSnapshot.getBoolean("is_blood_volunteer");
                    String phoneNmumber = userSnapshot.getString("phone_number");
                    // This local shadows the field of the same name, so the stored group is
                    // displayed but not kept for the next save.
                    String bloodGroup = userSnapshot.getString("blood_group");
                    if (isVolunteer != null && isVolunteer) {
                        disableVolunteerText.setVisibility(View.VISIBLE);
                    }
                    if (phoneNmumber != null) {
                        phoneEditText.setText(phoneNmumber);
                        // For example, a ten-digit number gives pos 10, which puts the cursor at
                        // the end of the text.
                        int pos = phoneEditText.getText().toString().length();
                        phoneEditText.setSelection(pos);
                    }
                    if (bloodGroup != null) {
                        bloodGroupText.setText(bloodGroup);
                    }
                });
    }

    @Override
    public void onAnswer(String s) {
        if (volunteerDialog != null) {
            if (s.equals("yes")) {
                volunteerDialog.dismiss();
                createShareLink();
            } else if (s.equals("no")) {
                volunteerDialog.dismiss();
                finish();
            }
        }
    }
}
