/*
 * A stand-in for the sign-in screens of FirebaseUI Auth: a plain screen where an email and a name are
 * typed. Signing in signs that email account in through the FirebaseAuth stand-in and returns
 * RESULT_OK; an email that is empty or not an address is refused on its field; back returns
 * RESULT_CANCELED. Its views: email android.R.id.text1, name android.R.id.text2, button android.R.id.button1.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

public class SignInActivity extends Activity {

    static final String EXTRA_LOGO = "logo";
    static final String EXTRA_THEME = "theme";
    static final String EXTRA_TOS_URL = "tos_url";
    static final String EXTRA_PRIVACY_POLICY_URL = "privacy_policy_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent.getIntExtra(EXTRA_THEME, 0) != 0) {
            setTheme(intent.getIntExtra(EXTRA_THEME, 0));
        }
        super.onCreate(savedInstanceState);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        if (intent.getIntExtra(EXTRA_LOGO, 0) != 0) {
            ImageView logo = new ImageView(this);
            logo.setImageResource(intent.getIntExtra(EXTRA_LOGO, 0));
            logo.setAdjustViewBounds(true);
            logo.setMaxHeight(padding * 6);
            layout.addView(logo);
        }
        final EditText email = new EditText(this);
        email.setId(android.R.id.text1);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(email);
        final EditText name = new EditText(this);
        name.setId(android.R.id.text2);
        name.setHint("Name");
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        layout.addView(name);
        Button signIn = new Button(this);
        signIn.setId(android.R.id.button1);
        signIn.setText("Sign in");
        layout.addView(signIn);
        if (intent.getStringExtra(EXTRA_TOS_URL) != null) {
            TextView terms = new TextView(this);
            terms.setAutoLinkMask(Linkify.WEB_URLS);
            terms.setText("By signing in you agree to the Terms of Service (" + intent.getStringExtra(EXTRA_TOS_URL)
                    + ") and the Privacy Policy (" + intent.getStringExtra(EXTRA_PRIVACY_POLICY_URL) + ").");
            layout.addView(terms);
        }
        setContentView(layout);

        signIn.setOnClickListener(view -> {
            String address = email.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                email.setError("Enter your email address");
                return;
            }
            // No password is asked for or checked, unlike the real email flow, so any well-formed
            // address signs in.
            FirebaseAuth.getInstance().signIn(address, name.getText().toString().trim());
            // The success response carries nothing but a null error, while FirebaseUI's also names
            // the provider and the email.
            setResult(RESULT_OK, new Intent().putExtra(IdpResponse.EXTRA, new IdpResponse(null)));
            finish();
        });
    }
}
