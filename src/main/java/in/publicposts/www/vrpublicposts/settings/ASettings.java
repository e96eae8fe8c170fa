/*
 * Presents a settings list in which each entry triggers one action. The actions are: open AAbout
 * or the intro, open the terms or privacy pages through a browser chooser, show a coming-soon
 * notice for languages, delete the app's cache directory, or log out after a confirmation.
 * onCreate sets the layout and then calls initViews, which looks up the views and the FirebaseAuth
 * instance; setListeners then wires each entry. Logging out closes the activities in this task's
 * affinity, signs out of Firebase and starts ALogin.
 */
package in.publicposts.www.vrpublicposts.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.auth.ALogin;

import java.io.IOException;

public class ASettings extends AppCompatActivity {

    /**
     * Obtained in initViews so the logout handler can sign out.
     */
    private FirebaseAuth auth;

    private TextView languageView;
    private TextView privacyView;
    private TextView introView;
    private TextView aboutView;
    private TextView logoutView;
    private TextView termsView;
    private TextView clearCacheView;
    private ImageView backButton;

    private void openTermsAndConditions() {

        final Intent browserIntent = new Intent(Intent.ACTION_VIEW);

        browserIntent.setData(Uri.parse("https://site.example/terms-and-conditions"));

        final Intent i = Intent.createChooser(browserIntent, "Open website using");

        // The plain view intent is checked for a handler before the chooser is started; without
        // one the user only sees a snackbar.
        if (browserIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(i);
        } else {
            showSnackbar("Not supported");
        }

    }

    private void showLogoutDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(ASettings.this, R.style.AlertDialogThemeLight);

        builder.setTitle("Are you sure you want to log out?");
        // Null listeners here; the real click handlers are attached to the button views once the
        // dialog has been shown.
        builder.setPositiveButton("Logout", null);
        builder.setNegativeButton("Cancel", null);

        final AlertDialog dialog = builder.show();

        // Runs after the dialog is shown above, so the button views exist. Changing their
        // color or listeners earlier has no target.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);

        // Outside taps are ignored, so only the two buttons or the back key close the dialog.
        dialog.setCanceledOnTouchOutside(false);

        // Listeners are set on the buttons directly after the dialog is shown
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Setting the button's own click listener bypasses the dialog's built-in dismissal, so
            // the dialog is dismissed here by hand.
            dialog.dismiss();
            // finishAffinity closes this activity and the activities below it in the task that
            // share its affinity, so the login screen started next cannot be backed out of into
            // signed-in screens.
            androidx.core.app.ActivityCompat.finishAffinity(ASettings.this);
            auth.signOut();
            startActivity(new Intent(ASettings.this, ALogin.class));
        });

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(view -> dialog.dismiss());
    }

    private void setListeners() {

        backButton.setOnClickListener(v -> finish());

        languageView.setOnClickListener(v -> showLanguageComingSoon());

        introView.setOnClickListener(v -> openIntro());

        termsView.setOnClickListener(v -> openTermsAndConditions());

        aboutView.setOnClickListener(v -> openAbout());

        logoutView.setOnClickListener(v-> showLogoutDialog());

        privacyView.setOnClickListener(v-> openPrivacyPolicy());

        clearCacheView.setOnClickListener(v-> clearCache());

    }

    private void openAbout(){
        startActivity(new Intent(ASettings.this, AAbout.class));
    }

    private void clearCache(){

        try {
            // deleteDirectory removes the cache directory itself along with its contents. The
            // snackbar below is shown even when an IOException was thrown and only logged.
            org.apache.commons.io.FileUtils.deleteDirectory(getApplicationContext().getCacheDir());
        } catch (final IOException e) {
            e.printStackTrace();
        }
        showSnackbar("Cache Cleared");
    }

    private void initViews() {

        logoutView = findViewById(R.id.a_settings_logout);
        aboutView = findViewById(R.id.a_settings_about);
        termsView = findViewById(R.id.a_settings_tc);
        backButton = findViewById(R.id.a_settings_back);
        languageView = findViewById(R.id.a_settings_language);
        privacyView = findViewById(R.id.a_settings_pp);
        introView = findViewById(R.id.a_settings_intro);
        clearCacheView = findViewById(R.id.a_settings_clear_cache);

        // Kept in a field so the logout confirmation can call signOut on it.
        auth = FirebaseAuth.getInstance();
    }

    private void openIntro() {
        startActivity(new Intent(ASettings.this, AAppIntro.class));
        // Finishing here means leaving the intro does not return to settings; AAppIntro goes on to
        // AHome instead.
        finish();
    }

    private void showLanguageComingSoon() {
        showSnackbar("Regional Languages coming soon...");
    }

    private void openPrivacyPolicy() {

        final Intent browserIntent = new Intent(Intent.ACTION_VIEW);

        browserIntent.setData(Uri.parse("https://site.example/privacy-policy"));

        final Intent i = Intent.createChooser(browserIntent, "Open website using");

        if (browserIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(i);
        } else {
            showSnackbar("Not supported");
        }

    }

    private void showSnackbar(final String message) {

        final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                message, Snackbar.LENGTH_SHORT);

        final View snackBarView = snackbar.getView();

        final TextView snackTextView = snackBarView.findViewById(R.id.snackbar_text);

        snackTextView.setTextColor(Color.WHITE);

        snackbar.show();

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before initViews looks up the views, and initViews must run
        // before setListeners, which uses every one of those fields.
        setContentView(R.layout.a_settings);

        initViews();

        setListeners();

    }
}
