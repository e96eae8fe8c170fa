/*
 * Collects a username for the signed-in Firebase user and writes that user's profile document to
 * Firestore. onCreate wipes the default Realm, reads the sign-in provider from the ID token to
 * prefill fields, and wires the save button. A save first checks the uid and the network. For
 * "password" accounts it then refreshes the user and requires a verified email. It then normalises
 * the username, checks that no other user holds it, writes users/{uid} and opens the intro screen.
 * The fields for phone, email, photo URL, token and names are filled by these earlier steps and
 * read by saveUserToFirestore, and the verify sheet reports back through onAnswer.
 */
package in.publicposts.www.vrpublicposts.auth;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;

import app.dialog.YesNoSheet;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.more.LoadingFragment;
import in.publicposts.www.vrpublicposts.settings.AAppIntro;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ARegister extends AppCompatActivity implements YesNoSheet.YesNoListener {
    /**
     * True only between onResume and onPause; openAppIntro reads it so navigation is skipped while
     * the activity is in the background.
     */
    private Boolean resumed =false;
    private String username;
    private String phoneNumber;
    private String userId;
    private String displayName;
    private String emailAddress;
    private String fcmToken;
    private String profilePicUrl;
    private EditText usernameField;
    private Button saveButton;
    /**
     * Created only by showVerifyDialog; onAnswer ignores answers while it is still null.
     */
    private YesNoSheet verifyDialog;
    private LoadingFragment progressDialog;
    private FirebaseUser currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_register);
        initViews();
        // Runs before the prefill and before any save, so the new account starts with an empty
        // local Realm.
        clearRealmCache();
        prefillFromProvider();
        setupSaveButton();
    }

    private void initViews() {
        usernameField = findViewById(R.id.a_register_username);
        saveButton = findViewById(R.id.a_register_save);
        final ImageView logoView =findViewById(R.id.a_register_logo);
        com.bumptech.glide.Glide.with(getApplicationContext()).load(R.drawable.logo).circleCrop().centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(logoView);

        userId = FirebaseAuth.getInstance().getUid();
        currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if(currentUser!=null){
            phoneNumber = currentUser.getPhoneNumber();
            emailAddress =currentUser.getEmail();
        }

        progressDialog = new LoadingFragment();
        progressDialog.setCancelable(false);

    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed=true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed=false;
    }

    /**
     * Deletes every object in the default Realm in one transaction, then closes the instance
     * opened here.
     */
    private void clearRealmCache() {
        final io.realm.Realm realm = io.realm.Realm.getDefaultInstance();
        realm.executeTransaction(transactionRealm -> transactionRealm.deleteAll());
        realm.close();
    }

    /**
     * The provider arrives asynchronously. "google.com" puts the Google display name in the field
     * with the cursor at its end and takes that account's email and photo URL. "phone" re-reads
     * the phone number. "password" sends a verification email and opens the verify sheet if the
     * address is still unverified. A null provider changes nothing.
     */
    private void prefillFromProvider(){
        getProviderId(providerId -> {

        if ("google.com".equals(providerId)) {
            GoogleSignInAccount googleSignInAccount = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(this);
            if (googleSignInAccount != null) {
                if (googleSignInAccount.getDisplayName() != null) {
                    usernameField.setText(googleSignInAccount.getDisplayName());
                    usernameField.setSelection(usernameField.getText().length());
                }
                if (googleSignInAccount.getEmail() != null)
                    emailAddress = googleSignInAccount.getEmail();

                if (googleSignInAccount.getPhotoUrl() != null)
                    profilePicUrl = googleSignInAccount.getPhotoUrl().toString();
            }

        } else if ("phone".equals(providerId)) {
            if (currentUser != null)
                phoneNumber = currentUser.getPhoneNumber();

        } else if ("password".equals(providerId)) {
            if (currentUser != null) {
                if (!currentUser.isEmailVerified()) {
                    currentUser.sendEmailVerification();
                    checkVerificationStatus();
                }
            }
        }
        });
    }

    /**
     * Email/password users must be verified before saving; every other provider, null included,
     * goes straight to validation.
     */
    private void proceedWithRegistration(){
        getProviderId(providerId -> {
        if("password".equals(providerId)){
            if (currentUser != null) {
                // reload refreshes the user from the server, because isEmailVerified otherwise
                // reports the state cached at sign-in.
                currentUser.reload().addOnSuccessListener(aVoid -> {
                    if (!currentUser.isEmailVerified()) {
                        // Still unverified, so another email is sent and the save stops until the
                        // next tap.
                        sendVerificationEmail();
                    } else {
                        validateUsernameAndSave();
                    }
                }).addOnFailureListener(e -> showSnackbar(e.getLocalizedMessage()));
            }else{
                showSnackbar("Please try again...");
            }

        }else{
            validateUsernameAndSave();
        }
        });
    }

    /**
     * Reopens the verify sheet after each failed check; with onAnswer this repeats until the
     * address is verified or the user chooses to sign out.
     */
    private void checkVerificationStatus() {
        if (currentUser != null) {
            currentUser.reload().addOnSuccessListener(aVoid -> {
                if (!currentUser.isEmailVerified()) {
                    showVerifyDialog();
                }
            }).addOnFailureListener(e -> showSnackbar(e.getLocalizedMessage()));
        } else {
            showSnackbar("Please try again...");
        }
    }

    private void showVerifyDialog(){
        this.verifyDialog = new YesNoSheet("Please Verify your Email...", "Verified?", "Didn't Receive Email?");
        verifyDialog.setCancelable(false);
        verifyDialog.show(getSupportFragmentManager(), verifyDialog.getTag());
    }

    /**
     * Dereferences currentUser without a check; its only caller has already checked it for null.
     */
    private void sendVerificationEmail(){
        currentUser.sendEmailVerification()
                .addOnSuccessListener(aVoid -> showSnackbar("Verification Email sent."))
                .addOnFailureListener(e -> showSnackbar(e.getLocalizedMessage()));
    }

    /**
     * The progress dialog is shown first and must be dismissed on every path that does not reach
     * saveUserToFirestore's success.
     */
    private void validateUsernameAndSave() {
        showProgress();

        // The token request is not awaited: fcmToken gets the value once this task succeeds, and
        // saveUserToFirestore writes whatever the field holds when it runs.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(instanceIdResult -> fcmToken = instanceIdResult.getToken());

        displayName = usernameField.getText().toString();
        // Only space characters are replaced, then the text is lowercased: "John Doe" keeps
        // displayName "John Doe" and gives username "john_doe".
        username = usernameField.getText().toString().replaceAll(" ", "_").toLowerCase();

        // A leading space becomes "_", so " ann" ("_ann") is rejected just like empty input.
        if (TextUtils.isEmpty(username) || username.startsWith("_")) {
            progressDialog.dismiss();
            usernameField.getText().clear();
            usernameField.setError("Enter valid Username");
            usernameField.requestFocus();

        } else {
            // limit(1) is enough because only the existence of a matching document matters.
            FirebaseFirestore.getInstance()
                    .collection("users")
                    .whereEqualTo("username", username)
                    .limit(1L)
                    .get()
                    .addOnSuccessListener(queryDocumentSnapshots -> {
                        if (!queryDocumentSnapshots.isEmpty()) {
                            progressDialog.dismiss();
                            usernameField.setError("Username already exists");
                            usernameField.requestFocus();

                        } else {
                            saveUserToFirestore();
                        }
                    }).addOnFailureListener(e -> {
                progressDialog.dismiss();
                usernameField.setError(e.getLocalizedMessage());
                usernameField.requestFocus();
            });
        }
    }

    /**
     * The document id is the auth uid. Counters start at 0, and the email, photo URL, phone and
     * token may be null when their source gave nothing.
     */
    private void saveUserToFirestore() {
        if (currentUser != null && userId != null) {
            final Map<String, Object> user = new HashMap<>();
            user.put("username", username);
            user.put("displayname", displayName);
            user.put("userid", userId);

            user.put("followers", 0);
            user.put("following", 0);
            user.put("posts", 0);

            user.put("valid", true);
            user.put("points", 0);
            user.put("day", getTodayDate());
            user.put("fcmtoken", fcmToken);

            user.put("wallet", 0);
            // The server fills in its own time when it writes, so the device clock does not affect
            // this field.
            user.put("timestamp", FieldValue.serverTimestamp());
            user.put("verified", false);
            user.put("email", emailAddress);
            user.put("pp", profilePicUrl);
            user.put("phno", phoneNumber);
            user.put("version", "PP " + getResources().getString(R.string.version));

            FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(userId)
                    .set(user)
                    .addOnSuccessListener(aVoid -> openAppIntro())
                    .addOnFailureListener(e -> {
                        showSnackbar(e.getLocalizedMessage());
                        progressDialog.dismiss();
                    });

        } else {
            showSnackbar("Please try again later...");
            progressDialog.dismiss();
        }

    }

    /**
     * Formats the current local date as eight digits, year then month then day, and parses them as
     * a Long, so a later day always gives a larger number. Adding 0 days leaves the calendar
     * unchanged.
     */
    private Long getTodayDate() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 0);
        return Long.valueOf(sdf.format(new Date(calendar.getTimeInMillis())));
    }

    /**
     * When paused, it returns without navigating, and the activity stays on this screen with the
     * progress dialog still open.
     */
    private void openAppIntro() {
        if(!resumed)
            return;
        startActivity(new Intent(ARegister.this, AAppIntro.class));
        finish();
    }

    /**
     * Signs out before opening the login screen, so that screen starts with no current user.
     */
    private void signOutToLogin() {
        FirebaseAuth.getInstance().signOut();
        startActivity(new Intent(ARegister.this, ALogin.class));
        finish();
    }

    private void setupSaveButton(){
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing uid is read again here, so a later tap can continue once auth has a
                // user.
                if(userId==null){
                    showSnackbar("Please Try again Later...");
                    userId = FirebaseAuth.getInstance().getUid();
                }else{
                    if(!isNetworkAvailable()){
                        showSnackbar("Internet unavailable!");
                    }else{
                        proceedWithRegistration();
                    }
                }
            }
        });
    }

    /**
     * Hands null to the listener when there is no current user or no token result is available.
     * prefillFromProvider and proceedWithRegistration both treat that as "not a known provider".
     */
    private void getProviderId(OnSuccessListener<String> providerListener){
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            // The token may have to be refreshed over the network, so its result is read once the
            // task completes.
            user.getIdToken(false).addOnCompleteListener(task -> {
            final GetTokenResult info = task.isSuccessful() ? task.getResult() : null;
            if (info != null) {
                providerListener.onSuccess(info.getSignInProvider());
                return;
            }
            providerListener.onSuccess(null);
            });
            return;
        }
        providerListener.onSuccess(null);
    }

    /**
     * Any exception from show is swallowed, so registration carries on without the dialog.
     */
    private void showProgress() {
        try {
            progressDialog.show(getSupportFragmentManager(), progressDialog.getTag());
        } catch (Exception e) {

        }
    }

    /**
     * Anchors to the activity's content view and forces white message text.
     */
    private void showSnackbar(final String s) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), s, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * "yes" closes the sheet and checks again, which reopens it if the address is still
     * unverified; "no" signs out to the login screen. Any other answer is ignored.
     */
    @Override
    public void onAnswer(String answer) {
        if (verifyDialog != null) {
            if (answer.equals("yes")) {
                verifyDialog.dismiss();
                checkVerificationStatus();
            } else if (answer.equals("no")) {
                verifyDialog.dismiss();
                signOutToLogin();
            }
        }
    }

    /**
     * Returns true only when a WIFI or MOBILE network reports connected; other network types do
     * not count.
     */
    private boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        boolean wifiAvailable = false;
        boolean mobileAvailable = false;
        if (connectivityManager != null) {
            final NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo inf : networkInfo) {
                if (inf.getTypeName().equalsIgnoreCase("WIFI")) {
                    if (inf.isConnected())
                        wifiAvailable = true;
                }
                if (inf.getTypeName().equalsIgnoreCase("MOBILE")) {
                    if (inf.isConnected())
                        mobileAvailable = true;
                }
            }
        }
        return wifiAvailable || mobileAvailable;
    }
}
