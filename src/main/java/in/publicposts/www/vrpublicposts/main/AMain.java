/*
 * Gates app start-up. Once the activity resumes, it checks the network and automatic time. It then
 * asks Play for an immediate update if the Firestore admin record for this build's version marks
 * it immediate; otherwise it routes the signed-in user to home, login or register based on their
 * users document. Each step either calls the next one, shows the retry button, or leaves the
 * activity, so the retry button and onResume both restart the chain at checkConnectivityAndTime.
 * The type and value extras from the launching intent are kept in fields and passed only to home,
 * and the resumed flag blocks navigation from callbacks that finish while paused.
 */
package in.publicposts.www.vrpublicposts.main;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.auth.ALogin;
import in.publicposts.www.vrpublicposts.auth.ARegister;
import in.publicposts.www.vrpublicposts.home.AHome;

public class AMain extends AppCompatActivity {

    /**
     * Extras read by onNewIntent; they are null when the launching intent has none, and they are
     * forwarded unchanged to AHome.
     */
    private String type, value;
    private Button retryButton;
    private FirebaseAuth auth;
    private AppUpdateManager appUpdateManager;
    private InstallStateUpdatedListener installStateListener;
    /**
     * True only between onResume and onPause. The go methods return without navigating while it is
     * false, and since onResume reruns the full check, a result dropped while paused is produced
     * again on return.
     */
    private Boolean resumed = false;

    private void bindRetry() {
        // Hiding the button first keeps it hidden during a rerun that succeeds; every failing
        // branch shows it again.
        retryButton.setOnClickListener(view -> {
            retryButton.setVisibility(View.GONE);
            checkConnectivityAndTime();
        });
    }

    //** METHOD FOR OPEN DATE AND TIME SETTINGS //
    private void openDateSettings() {
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        // Checking resolveActivity avoids an ActivityNotFoundException on devices without a date
        // settings screen and falls back to a text hint.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            showSnackbar("Please enable automatic time in Settings.");
        }
    }

    //**METHOD FOR SHOWING UPDATE SNACK BAR**//
    private void showUpdateSnackbar() {
        // LENGTH_INDEFINITE keeps the prompt up until the user taps RESTART, which asks the update
        // manager to finish installing the downloaded update.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "An update has just been downloaded.", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("RESTART", view -> appUpdateManager.completeUpdate());
        snackbar.setActionTextColor(getResources().getColor(R.color.blue));
        snackbar.show();
    }

    //** METHOD FOR GOING TO HOME//
    private void goHome() {
        // Extras type and value let home open a specific item, for example one from a notification
        // tap; finish removes this screen from the back stack.
        if (!resumed) return;
        Intent intent = new Intent(this, AHome.class);
        intent.putExtra("type", type);
        intent.putExtra("value", value);
        startActivity(intent);
        finish();
    }

    //** METHOD FOR GOING TO LOGIN//
    private void goLogin() {
        if (!resumed) return;
        Intent intent = new Intent(this, ALogin.class);
        startActivity(intent);
        finish();
    }

    //** METHOD FOR GOING TO REGISTER//

    private void goRegister() {
        if (!resumed) return;
        Intent intent = new Intent(this, ARegister.class);
        startActivity(intent);
        finish();
    }

    //** METHOD FOR SHOWING SNACK BAR //
    private void showSnackbar(String text) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT);
        // snackbar_text is the Material library's id for the message view, recoloured here to
        // white.
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    //** METHOD FOR UPDATE
    private void startUpdate(AppUpdateInfo appInfo) {
        try {
            // Request code 1 is what onActivityResult matches to recognise the end of this flow.
            appUpdateManager.startUpdateFlowForResult(appInfo, AppUpdateType.IMMEDIATE, this, 1);
        } catch (IntentSender.SendIntentException e) {
            // If the flow cannot be launched, the user sees the error and start-up continues
            // without updating.
            showSnackbar(e.getLocalizedMessage());
            checkUser();
        }
    }

    //** METHOD FOR CHECKING USER //
    private void checkUser() {
        // With no signed-in user, this goes straight to login without touching Firestore.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            goLogin();
        } else {
            String uid = FirebaseAuth.getInstance().getUid();
            if (uid != null) {
                // The users/<uid> document decides the route: if it is missing, the user goes to
                // register; a valid field of false signs them out; true or an absent valid field
                // both go home.
                FirebaseFirestore.getInstance().collection("users").document(uid).get().addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists()) {
                        Boolean isValid = documentSnapshot.getBoolean("valid");
                        if (isValid != null) {
                            if (!isValid) {
                                signOutAndLogin();
                            } else {
                                goHome();
                            }
                        } else {
                            goHome();
                        }
                    } else {

                        goRegister();
                    }
                }).addOnFailureListener(e -> {
                    // On a read failure the user stays here with the retry button shown, which
                    // reruns the whole chain.
                    retryButton.setVisibility(View.VISIBLE);
                    showSnackbar(e.getLocalizedMessage());
                });
            } else {
                retryButton.setVisibility(View.VISIBLE);
                showSnackbar("Please try again...");
            }
        }
    }

    //**METHOD FOR LOGOUT//
    private void signOutAndLogin() {
        // finishAffinity closes this activity and those below it in the task before signing out,
        // so back cannot return to a signed-in screen; unlike the go methods, this path ignores
        // the resumed flag.
        androidx.core.app.ActivityCompat.finishAffinity(this);
        auth.signOut();
        Intent intent = new Intent(this, ALogin.class);
        startActivity(intent);
    }

    //** METHOD FOR SHOWING AUTO TIME DIALOG //
    private void showAutoTimeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("App requires Automatic Date and Time enabled.");
        // A null listener is passed here and a custom one is attached after show, so the button
        // both dismisses the dialog and opens settings.
        builder.setPositiveButton("Enable Now?", null);
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.blue));
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextSize(16);
        positiveButton.setOnClickListener(view -> {
            dialog.dismiss();
            openDateSettings();
        });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> dialog.dismiss());
    }

    //*** METHD FOR CHECKING CONNECTIVITY AND TIME//
    private void checkConnectivityAndTime() {
        // Order matters: no network stops before the time check, and only when both pass does the
        // update check run. For example, offline shows the snackbar and retry; online with
        // automatic time off shows retry and the dialog.
        if (!isNetworkConnected()) {
            showSnackbar("Please connect to Internet and try again");
            retryButton.setVisibility(View.VISIBLE);
        } else {
            if (!isAutoTimeEnabled(this)) {
                retryButton.setVisibility(View.VISIBLE);
                showAutoTimeDialog();
            } else {
                requestUpdate();
            }
        }
    }

    //** CHECKING THE UPDATE PRIORITY //
    private void checkUpdatePriority(AppUpdateInfo appInfo) {
        String vers = getResources().getString(R.string.version);
        // Reads admin/version/PP/<version string>. Only a priority of exactly "immediate" starts
        // the update; any other value, a missing field or document, or a failed read continues to
        // the user check.
        FirebaseFirestore.getInstance().collection("admin").document("version").collection("PP").document(vers).get().addOnSuccessListener(documentSnapshot -> {
            String priority = documentSnapshot.getString("priority");
            if (priority != null) {
                if ("immediate".equals(priority)) {
                    startUpdate(appInfo);
                } else {
                    checkUser();
                }
            } else {
                checkUser();
            }
        }).addOnFailureListener(e -> checkUser());
    }

    //** REQUESTING UPDATE //
    private void requestUpdate() {
        // Shows the restart snackbar once an install reports DOWNLOADED.
        installStateListener = installState -> {

            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateSnackbar();
            }

        };
        // A new manager is created on every call, because requestUpdate can run again from
        // onResume and retry.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.registerListener(installStateListener);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            // Both conditions are needed: an available update that Play does not allow as
            // IMMEDIATE is skipped, and the user check runs instead.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                checkUpdatePriority(appUpdateInfo);
            } else {
                checkUser();
            }
        });
        // A failed Play query must not block start-up, so it continues to the user check.
        appUpdateInfoTask.addOnFailureListener(e -> checkUser());
    }

    //** METHOD FOR CHECKING NETWORK//
    private boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isWifiConn = false, isMobileConn = false;
        if (connMgr != null) {
            // Only networks whose type name is WIFI or MOBILE count; any other type, connected or
            // not, leaves the result false.
            NetworkInfo[] networkInfo = connMgr.getAllNetworkInfo();
            for (NetworkInfo netInfo : networkInfo) {
                if (netInfo.getTypeName().equalsIgnoreCase("WIFI") && netInfo.isConnected())
                    isWifiConn = true;
                if (netInfo.getTypeName().equalsIgnoreCase("MOBILE") && netInfo.isConnected())
                    isMobileConn = true;
            }
        }
        return isWifiConn || isMobileConn;
    }

    //*** METHOD FOR LOADING NEEDED VIEWS //
    private void initViews() {
        retryButton = (Button) findViewById(R.id.a_main_retry);
        ImageView logo = (ImageView) findViewById(R.id.a_main_logo);
        auth = FirebaseAuth.getInstance();
        FirebaseApp.initializeApp(this);
        AudienceNetworkAds.initialize(this);
        // DiskCacheStrategy.ALL caches both the source image and the cropped result, so later
        // launches skip the transform.
        Glide.with(getApplicationContext()).load(R.drawable.logo).circleCrop().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(logo);
    }

    //** CHECKING TIME AUTO OR NOT //
    private static boolean isAutoTimeEnabled(Context context) {
        // The default of 0 treats a missing setting as disabled, which leads to the dialog asking
        // the user to enable it.
        return android.provider.Settings.Global.getInt(context.getContentResolver(), android.provider.Settings.Global.AUTO_TIME, 0) ==
                1;
    }

    //** ON ACTIVITY RESULT FOR UPDATE //
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // onResume runs next and reruns the whole chain: it asks again for an update that
                // is still due, and checks the user only when none is.
                return;
        }
        // Runs for any other request code.
        checkUser();
    }

    //** ON CREATE //
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_main);
        initViews();
        // Reads the extras of the launching intent the same way as a later intent delivered to
        // this single-top activity from a notification tap.
        onNewIntent(getIntent());
        bindRetry();
    }
    //*** ON DESTROY //
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // appUpdateManager is still null if requestUpdate never ran, for example when the
            // activity is destroyed while offline; the catch absorbs that.
            appUpdateManager.unregisterListener(installStateListener);
        } catch (Exception ignored) {
        }
    }

    //*** ON NEW INTENT //
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        // An intent without extras leaves the previous type and value unchanged.
        if (bundle != null) {
            type = bundle.getString("type");
            value = bundle.getString("value");
        }
    }

    //*** ON PAUSE //
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    //*** ON RESUME //
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Runs the checks on every resume, including after returning from the settings or update
        // screens.
        checkConnectivityAndTime();
    }
}
