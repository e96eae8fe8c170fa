package in.publicposts.www.vrpublicposts.auth;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.c_2;

import com.firebase.ui.auth.g_2;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.x;
import com.google.firebase.firestore.o;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.home.AHome;

import java.util.Arrays;
import java.util.List;

/**
 * Sign-in entry: starts the sign-in flow, then routes to home when a users record exists for the
 * new user, or to registration when it does not.
 */
public class ALogin extends c_2 {

    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_login);

        List<com.firebase.ui.auth.c_2.b_2> providers = Arrays.asList(
                new com.firebase.ui.auth.c_2.b_2.d_2().b(),
                new com.firebase.ui.auth.c_2.b_2.c_3().b(),
                new com.firebase.ui.auth.c_2.b_2.e_2().b()
        );

        com.firebase.ui.auth.c_2.c_3 builder = com.firebase.ui.auth.c_2.e().b();
        builder.d(false, false);
        final com.firebase.ui.auth.c_2.c_3 signInBuilder = (com.firebase.ui.auth.c_2.c_3) builder.c(providers);
        signInBuilder.e(R.drawable.logo);
        signInBuilder.f(R.style.LoginThemeLight);

        signInBuilder.g("https://site.example/terms-and-conditions",
                "https://site.example/privacy-policy");

        // Request code 1 must match the check in onActivityResult.
        startActivityForResult(signInBuilder.a(), 1);
    }

    private void checkUserExists() {
        if (userId != null) {
            o.f()
                    .a("users")
                    .B(userId)
                    .f()
                    .i(doc -> {
                        if (doc.b()) {
                            // Both targets finish this activity, so Back does not return to
                            // sign-in.
                            openHome();
                        } else {
                            openRegister();
                        }
                    })
                    .f(e -> showSnackbar(e.getLocalizedMessage()));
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
        Snackbar snackbar = Snackbar.Y(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        TextView textView = (snackbar.C()).findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.O();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final g_2 response = g_2.g(data);

        // A result of OK with no current user falls through to the generic retry message.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            x user = FirebaseAuth.getInstance().g();
            if (user != null) {
                userId = user.X0();
                checkUserExists();
                return;
            }
        } else if (response != null && response.i() != null) {
            showSnackbar(response.i().getLocalizedMessage());
            return;
        }
        showSnackbar("Please Try Again...");
    }
}
