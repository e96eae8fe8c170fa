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
import androidx.appcompat.app.c_2;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.load.o.j_2;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.l_2;
import com.google.firebase.firestore.o;
import com.google.firebase.m.d_2;
import com.google.firebase.m.e_2;

import f.a.a.a.a.ShareTarget;
import app.dialog.YesNoSheet;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.more.LoadingFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Blood-donor sign-up: the user picks a group, the volunteer flag is saved on the user record, and
 * the user can then share an invite link.
 */
public class ABloodRegister extends c_2 implements YesNoSheet.YesNoListener {

    private EditText phoneEditText;
    private TextView bloodGroupText, disableVolunteerText, messageText;
    private Button updateButton;
    private String bloodGroup, userId;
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
        userId = FirebaseAuth.getInstance().a();
        // Created here so the same loader instance is shown and dismissed across a save.
        progressDialog = new LoadingFragment();
        progressDialog.M1(false);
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

    /**
     * bloodGroup is only assigned by the picker's Submit handler, so saving needs a choice made on
     * this screen. Until then the picker reopens.
     */
    private void updateVolunteer() {
        //Check if UserId is not null
        if (userId == null) {
            return;
        }
        //Check if blood group is selected
        if (bloodGroup == null) {
            showBloodGroupDialog();
            return;
        }
        saveBloodVolunteer();
    }

    private void saveBloodVolunteer() {
        if (userId == null) {
            return;
        }

        // Exceptions from showing the loader are swallowed, so the write below still goes out.
        try {
            progressDialog.P1(N(), progressDialog.Q());
        } catch (Exception e) {
            //No task
        }

        Map<String, Object> map = new HashMap<>();
        map.put("is_blood_volunteer", true);
        map.put("blood_group", bloodGroup);
        // Written together with the flag and group. disableVolunteer overwrites the same three
        // keys.
        map.put("blood_timestamp", l_2.c());

        o.f()
                .a("users")
                .B(userId)
                .s(map)
                .i(unused -> {
                    // Only after a successful write is volunteerDialog created, which is what lets
                    // onAnswer act.
                    progressDialog.G1();
                    volunteerDialog = new YesNoSheet("Thank you for signing up for the noble cause!", "Invite Now", "Dismiss");
                    volunteerDialog.M1(false);
                    volunteerDialog.P1(N(), volunteerDialog.Q());
                })
                .f(e -> {
                    progressDialog.G1();
                    showSnackbar(e.getLocalizedMessage());
                });
    }

    /**
     * Sends straight to one package when it is installed. Otherwise it falls back to the app
     * picker built from every text/plain sender.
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

    private void showShareDialog(String msg) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, msg);

        // infoList keeps the order of info, so the picked position indexes info directly.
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
                com.bumptech.glide.b_2.t(getApplicationContext())
                        .p(infoList.get(position).getIcon())
                        .b(com.bumptech.glide.q.f_2.w0(j_2.a))
                        .F0(icon);
                return view;
            }
        };

        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(this);
        builder.n("Share via");
        builder.c(adapter, (dialog, item) -> {
            String packageName = info.get(item).activityInfo.packageName;
            share.setPackage(packageName);
            startActivity(share);
        });
        builder.a().show();
    }

    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.Y(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        TextView textView = (snackbar.C()).findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.O();
    }

    /**
     * The one-element array lets the click lambda record the choice, which a captured local could
     * not. -1 starts with no row checked.
     */
    private void showBloodGroupDialog() {
        final String[] items = {"A+", "A-", "B+", "B-", "AB+", "AB-", "O+", "O-"};
        final String[] selectedItem = new String[1];
        selectedItem[0] = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(ABloodRegister.this, R.style.AlertDialogThemeLight);
        builder.setTitle("Select Blood Group")
                .setSingleChoiceItems(items, -1, (dialog, which) -> selectedItem[0] = items[which])
                .setPositiveButton("Submit", (dialog, which) -> {
                    // Pressing Submit with nothing checked leaves both the field and the label
                    // unchanged.
                    if (selectedItem[0] != null) {
                        bloodGroup = selectedItem[0];
                        bloodGroupText.setText(selectedItem[0]);
                    }
                });
        AlertDialog dialog = builder.create();
        // The positive button exists only once the dialog is shown, so the bold style is applied
        // in the show listener.
        dialog.setOnShowListener(dialogInterface -> {
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        });
        dialog.show();
    }

    /**
     * All three keys set by saveBloodVolunteer get l_2.a(). The screen closes only on success. A
     * failed write leaves it open with no message.
     */
    private void disableVolunteer() {
        if (userId == null) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("is_blood_volunteer", l_2.a());
        map.put("blood_group", l_2.a());
        map.put("blood_timestamp", l_2.a());

        o.f()
                .a("users")
                .B(userId)
                .s(map)
                .i(unused -> {
                    finish();
                });
    }

    /**
     * The deep link carries type=blood and the user id. The message falls back to the store link
     * when no link comes back, and nothing is shared if the task fails.
     */
    private void createShareLink() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("deeplink.example")
                .appendQueryParameter("type", "blood")
                .appendQueryParameter("userid", userId);

        com.google.firebase.m.b_2 shareLinkBuilder = e_2.c().a();
        shareLinkBuilder.d(builder.build());
        shareLinkBuilder.c("https://links.example");

        com.google.firebase.m.a_2.a_3 androidParameters = new com.google.firebase.m.a_2.a_3();
        androidParameters.b(Uri.parse("https://play.google.com/store/apps/details?id=in.publicposts.www.vrpublicposts"));
        shareLinkBuilder.b(androidParameters.a());

        d_2.a_2 socialParams = new d_2.a_2();
        socialParams.d("Volunteer for Blood Donations");
        socialParams.b("Click on this link to know more.");
        shareLinkBuilder.f(socialParams.a());

        com.google.firebase.m.c_2.a_2 linkAnalytics = new com.google.firebase.m.c_2.a_2();
        linkAnalytics.b(true);
        shareLinkBuilder.e(linkAnalytics.a());

        shareLinkBuilder.a(2)
                .c(task -> {
                    if (task.t() && task.p() != null) {
                        Uri link = task.p().g0();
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

    private void loadUserData() {
        o.f()
                .a("users")
                .B(userId)
                .f()
                .i(userSnapshot -> {
                    // A null snapshot or a false b() leaves the form as laid out.
                    if (userSnapshot == null) {
                        return;
                    }
                    if (!userSnapshot.b()) {
                        return;
                    }
                    Boolean isVolunteer = userSnapshot.g("is_blood_volunteer");
                    String phoneNmumber = userSnapshot.m("phone_number");
                    // This local only fills the label. The bloodGroup field used by
                    // updateVolunteer is left unchanged.
                    String bloodGroup = userSnapshot.m("blood_group");
                    if (isVolunteer != null && isVolunteer) {
                        disableVolunteerText.setVisibility(View.VISIBLE);
                    }
                    if (phoneNmumber != null) {
                        phoneEditText.setText(phoneNmumber);
                        // Moves the cursor after the last loaded digit.
                        int pos = phoneEditText.getText().toString().length();
                        phoneEditText.setSelection(pos);
                    }
                    if (bloodGroup != null) {
                        bloodGroupText.setText(bloodGroup);
                    }
                });
    }

    /**
     * Answers other than "yes" and "no", and any answer before a successful save, are ignored.
     */
    @Override
    public void onAnswer(String s) {
        if (volunteerDialog != null) {
            if (s.equals("yes")) {
                volunteerDialog.G1();
                createShareLink();
            } else if (s.equals("no")) {
                volunteerDialog.G1();
                finish();
            }
        }
    }
}
