/*
 * Starts the FirebaseUI sign-in flow as soon as the screen is created, offering email, Google and
 * phone providers with the app's logo, theme and terms links. When the flow returns successfully
 * with request code 1, the signed-in user's id decides the next screen. An existing users document
 * leads home and a missing one leads to registration; either way this screen closes. Errors from
 * the flow or the lookup show as a snackbar and leave the user on this screen.
 */
package in.publicposts.www.vrpublicposts.auth;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.firebase.ui.auth.IdpResponse;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.home.AHome;

import java.util.Arrays;
import java.util.List;

public class ALogin extends AppCompatActivity {

    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_login);

        List<com.firebase.ui.auth.AuthUI.IdpConfig> providers = Arrays.asList(
                new com.firebase.ui.auth.AuthUI.IdpConfig.EmailBuilder().build(),
                new com.firebase.ui.auth.AuthUI.IdpConfig.GoogleBuilder().build(),
                new com.firebase.ui.auth.AuthUI.IdpConfig.PhoneBuilder().build()
        );

        com.firebase.ui.auth.AuthUI.SignInIntentBuilder builder = com.firebase.ui.auth.AuthUI.getInstance().createSignInIntentBuilder();
        // Both Smart Lock options, saving credentials and offering hints, are turned off.
        builder.setIsSmartLockEnabled(false, false);
        final com.firebase.ui.auth.AuthUI.SignInIntentBuilder signInBuilder = builder.setAvailableProviders(providers);
        signInBuilder.setLogo(R.drawable.logo);
        signInBuilder.setTheme(R.style.LoginThemeLight);

        signInBuilder.setTosAndPrivacyPolicyUrls("https://site.example/terms-and-conditions",
                "https://site.example/privacy-policy");

        // Request code 1 is the value onActivityResult checks to recognise this flow's result.
        startActivityForResult(signInBuilder.build(), 1);
    }

    /**
     * A successful read of a missing document is not an error: it sends the user to registration.
     * Only a failed read shows the error text.
     */
    private void checkUserExists() {
        if (userId != null) {
            FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(userId)
                    .get()
                    .addOnSuccessListener(doc -> {
                        if (doc.exists()) {
                            openHome();
                        } else {
                            openRegister();
                        }
                    })
                    .addOnFailureListener(e -> showSnackbar(e.getLocalizedMessage()));
        } else {
            showSnackbar("Please try again...");
        }
    }

    private void openHome() {
        startActivity(new Intent(this, AHome.class));
        finish();
    }

    private void openRegister() {
        startActivity(new Intent(this, ARegister.class));
        finish();
    }

    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        TextView textView = (snackbar.getView()).findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // fromResultIntent gives null when no result data comes back, as when the user backs out.
        // Then neither branch matches and the generic retry message shows.
        final IdpResponse response = IdpResponse.fromResultIntent(data);

        // Success is confirmed again through the current user, because only a non-null user
        // supplies the id that the document lookup needs.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                userId = user.getUid();
                checkUserExists();
                return;
            }
        } else if (response != null && response.getError() != null) {
            showSnackbar(response.getError().getLocalizedMessage());
            return;
        }
        showSnackbar("Please Try Again...");
    }
}
