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

/**
 * Screen that completes a signed-in user's profile. It prefills the fields from the sign-in
 * provider, rejects a username that is already stored, and then writes one document under "users"
 * whose id is userId.
 */
public class ARegister extends AppCompatActivity implements YesNoSheet.YesNoListener {
    /**
     * True only between onResume and onPause. openAppIntro reads it so that a save finishing in
     * the background does not start the next screen.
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
    private YesNoSheet verifyDialog;
    private LoadingFragment progressDialog;
    private FirebaseUser currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_register);
        // Must run before prefillFromProvider, which writes into usernameField and reads
        // currentUser. Both are set here.
        initViews();
        clearRealmCache();
        prefillFromProvider();
        setupSaveButton();
    }

    private void initViews() {
        usernameField = findViewById(R.id.a_register_username);
        saveButton = findViewById(R.id.a_register_save);
        final ImageView logoView =findViewById(R.id.a_register_logo);
        com.bumptech.glide.Glide.t(getApplicationContext()).r(R.drawable.logo).e().d()
                .i(DiskCacheStrategy.a).F0(logoView);

        userId = FirebaseAuth.getInstance().a();
        currentUser = FirebaseAuth.getInstance().g();
        if(currentUser!=null){
            phoneNumber = currentUser.U0();
            emailAddress =currentUser.R0();
        }

        progressDialog = new LoadingFragment();
        progressDialog.M1(false);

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

    private void clearRealmCache() {
        final io.realm.Realm realm = io.realm.Realm.L();
        realm.J(transactionRealm -> transactionRealm.h());
        realm.close();
    }

    /**
     * The branch depends on the provider id string from getProviderId. A null id or any provider
     * other than the three named leaves the values initViews set.
     */
    private void prefillFromProvider(){
        final String providerId = getProviderId();

        // Google account values replace the earlier phone, email and picture values only when the
        // account supplies them. Null fields keep what initViews read.
        if ("google.com".equals(providerId)) {
            GoogleSignInAccount googleSignInAccount = com.google.android.gms.auth.api.signin.GoogleSignIn.b(this);
            if (googleSignInAccount != null) {
                if (googleSignInAccount.Q0() != null) {
                    usernameField.setText(googleSignInAccount.Q0());
                    // Puts the cursor after the prefilled name so that typing adds to it.
                    usernameField.setSelection(usernameField.getText().length());
                }
                if (googleSignInAccount.R0() != null)
                    emailAddress = googleSignInAccount.R0();

                if (googleSignInAccount.W0() != null)
                    profilePicUrl = googleSignInAccount.W0().toString();
            }

        } else if ("phone".equals(providerId)) {
            if (currentUser != null)
                phoneNumber = currentUser.U0();

        } else if ("password".equals(providerId)) {
            if (currentUser != null) {
                if (!currentUser.G()) {
                    currentUser.c1();
                    checkVerificationStatus();
                }
            }
        }
    }

    /**
     * For "password" accounts the save runs only from inside the callback below, so it waits on
     * that request. Every other provider saves at once.
     */
    private void proceedWithRegistration(){
        if("password".equals(getProviderId())){
            if (currentUser != null) {
                currentUser.b1().i(aVoid -> {
                    if (!currentUser.G()) {
                        sendVerificationEmail();
                    } else {
                        validateUsernameAndSave();
                    }
                }).f(e -> showSnackbar(e.getLocalizedMessage()));
            }else{
                showSnackbar("Please try again...");
            }

        }else{
            validateUsernameAndSave();
        }
    }

    /**
     * This only decides whether to show the verify dialog and never saves. After verifying, the
     * user has to press save again.
     */
    private void checkVerificationStatus() {
        if (currentUser != null) {
            currentUser.b1().i(aVoid -> {
                if (!currentUser.G()) {
                    showVerifyDialog();
                }
            }).f(e -> showSnackbar(e.getLocalizedMessage()));
        } else {
            showSnackbar("Please try again...");
        }
    }

    private void showVerifyDialog(){
        // The answers come back through onAnswer as "yes" or "no".
        this.verifyDialog = new YesNoSheet("Please Verify your Email...", "Verified?", "Didn't Receive Email?");
        verifyDialog.M1(false);
        verifyDialog.P1(N(), verifyDialog.Q());
    }

    private void sendVerificationEmail(){
        currentUser.c1()
                .i(aVoid -> showSnackbar("Verification Email sent."))
                .f(e -> showSnackbar(e.getLocalizedMessage()));
    }

    private void validateUsernameAndSave() {
        showProgress();

        FirebaseInstanceId.b().c()
                .i(instanceIdResult -> fcmToken = instanceIdResult.a());

        displayName = usernameField.getText().toString();
        // The username is derived from the typed text, while displayName keeps it as typed. For
        // example, "Ann Lee" is stored as displayName "Ann Lee" and username "ann_lee".
        username = usernameField.getText().toString().replaceAll(" ", "_").toLowerCase();

        // Rejects an empty name and any name starting with "_". A name typed with a leading space
        // counts, because the space has already become "_".
        if (TextUtils.isEmpty(username) || username.startsWith("_")) {
            progressDialog.G1();
            usernameField.setError("Enter valid Username");
            usernameField.getText().clear();
            usernameField.requestFocus();

        } else {
            FirebaseFirestore.f()
                    .a("users")
                    .x("username", username)
                    .k(1L)
                    .d()
                    .i(queryDocumentSnapshots -> {
                        // Any returned document with this username means the name is taken.
                        if (!queryDocumentSnapshots.isEmpty()) {
                            progressDialog.G1();
                            usernameField.setError("Username already exists");
                            usernameField.requestFocus();

                        } else {
                            saveUserToFirestore();
                        }
                    }).f(e -> {
                progressDialog.G1();
                usernameField.setError(e.getLocalizedMessage());
                usernameField.requestFocus();
            });
        }
    }

    private void saveUserToFirestore() {
        // Nothing is written unless both currentUser and userId are set. Otherwise the user gets a
        // retry message.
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
            // The date is stored as a number with an 8-digit year-month-day layout, so comparing
            // two values compares the dates.
            user.put("day", getTodayDate());
            user.put("fcmtoken", fcmToken);

            user.put("wallet", 0);
            user.put("timestamp", FieldValue.c());
            user.put("verified", false);
            user.put("email", emailAddress);
            user.put("pp", profilePicUrl);
            user.put("phno", phoneNumber);
            // The version is stored as "PP " followed by the version string resource.
            user.put("version", "PP " + getResources().getString(R.string.version));

            FirebaseFirestore.f()
                    .a("users")
                    .B(userId)
                    .o(user)
                    .i(aVoid -> openAppIntro())
                    .f(e -> {
                        showSnackbar(e.getLocalizedMessage());
                        progressDialog.G1();
                    });

        } else {
            showSnackbar("Please try again later...");
            progressDialog.G1();
        }

    }

    /**
     * Formats the local calendar date as yyyyMMdd in the default locale and parses it to a Long.
     */
    private Long getTodayDate() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        final Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 0);
        return Long.valueOf(sdf.format(new Date(tomorrow.getTimeInMillis())));
    }

    private void openAppIntro() {
        // When the screen is not in the foreground, nothing happens and this activity stays open.
        if(!resumed)
            return;
        startActivity(new Intent(ARegister.this, AAppIntro.class));
        finish();
    }

    /**
     * Reached only through the "no" answer of the verify dialog.
     */
    private void signOutToLogin() {
        FirebaseAuth.getInstance().p();
        startActivity(new Intent(ARegister.this, ALogin.class));
        finish();
    }

    private void setupSaveButton(){
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no user id, the click only shows a message and reads the id again. The user
                // has to press save a second time.
                if(userId==null){
                    showSnackbar("Please Try again Later...");
                    userId = FirebaseAuth.getInstance().a();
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
     * Returns null when there is no current user or no token result is available.
     * prefillFromProvider and proceedWithRegistration both treat that as "not a known provider".
     */
    private String getProviderId(){
        final FirebaseUser user = FirebaseAuth.getInstance().g();
        if (user != null) {
            final GetTokenResult info =user.S0(false).p();
            if (info != null) {
                return info.b();
            }
        }
        return null;
    }

    /**
     * Any exception from showing the progress dialog is swallowed, so validation still goes ahead
     * without it.
     */
    private void showProgress() {
        try {
            progressDialog.P1(N(), progressDialog.Q());
        } catch (Exception e) {

        }
    }

    private void showSnackbar(final String s) {
        Snackbar snackbar = Snackbar.Y(findViewById(android.R.id.content), s, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.C();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.O();
    }

    /**
     * Ignores any answer other than "yes" or "no", and any answer that arrives before the dialog
     * was created.
     */
    @Override
    public void onAnswer(String answer) {
        if (verifyDialog != null) {
            if (answer.equals("yes")) {
                verifyDialog.G1();
                checkVerificationStatus();
            } else if (answer.equals("no")) {
                verifyDialog.G1();
                signOutToLogin();
            }
        }
    }

    /**
     * Only connected networks whose type name is WIFI or MOBILE count. Any other type makes this
     * return false.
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
