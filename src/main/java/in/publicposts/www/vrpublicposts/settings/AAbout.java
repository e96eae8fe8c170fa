/*
 * Shows an about screen with a logo loaded through Glide and four cards, each of which hands off
 * to another app through an implicit intent: dialling a number, opening a website through a
 * chooser, getting directions to fixed coordinates, or composing a feedback email. onCreate sets
 * the layout, then initViews looks up the views, then setListeners attaches the click handlers, so
 * the card fields are non-null only after initViews has run. When no app can take one of these
 * intents, the handler shows a short snackbar instead.
 */
package in.publicposts.www.vrpublicposts.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;

import in.publicposts.www.vrpublicposts.R;

public class AAbout extends AppCompatActivity {

    private ImageView backButton;
    private CardView phoneCard;
    private CardView websiteCard;
    private CardView emailCard;
    private CardView addressCard;

    private void sendFeedbackEmail() {

        // ACTION_SENDTO with a mailto URI limits the apps that can resolve it to email clients,
        // and the subject extra fills in the new message.
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from the app");

        emailIntent.setData(Uri.parse("mailto:feedback@contact.example"));

        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // startActivity throws ActivityNotFoundException when no installed app handles mailto, and
        // that is caught here so it becomes a message rather than a crash.
        try {
            startActivity(emailIntent);
        } catch (final ActivityNotFoundException e) {
            showSnackbar("Please install an email application");
        }
    }

    private void initViews() {

        backButton = findViewById(R.id.a_about_back);
        final ImageView pp = findViewById(R.id.a_about_pp);
        phoneCard = findViewById(R.id.a_about_phno);
        websiteCard = findViewById(R.id.a_about_website);
        emailCard = findViewById(R.id.a_about_email);
        addressCard = findViewById(R.id.a_about_address);

        // Passing the application context ties this Glide request to the application's lifetime
        // rather than to this activity's.
        Glide.with(getApplicationContext()).load(R.drawable.logo).into(pp);
    }

    private void openMaps() {

        final String lat = "10.123456";
        final String lng = "20.12345";

        // The coordinates are joined as "lat,lng" into the daddr query parameter of the maps URL.
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr=" + lat + "," + lng));

        // Pinning the intent to one package makes startActivity throw when that app is absent,
        // which sends control into the fallback below.
        intent.setPackage("com.google.android.apps.maps");

        try {
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            // Google Maps missing: let any app handle the maps link
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr=" + lat + "," + lng)));
            } catch (final ActivityNotFoundException inner) {
                // Reached only when neither the pinned app nor any other handler accepts the link.
                showSnackbar("Please install a maps application");
            }
        }

    }

    private void setListeners() {

        backButton.setOnClickListener(view -> finish());

        phoneCard.setOnClickListener(view -> dialPhone());

        websiteCard.setOnClickListener(view -> openWebsite());

        addressCard.setOnClickListener(view -> openMaps());

        emailCard.setOnClickListener(view -> sendFeedbackEmail());

    }

    private void dialPhone() {

        // ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
        // no call permission is involved.
        final Intent intent = new Intent(Intent.ACTION_DIAL);

        intent.setData(Uri.parse("tel:" + "+15550100123"));

        try {
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            showSnackbar("Please install a phone application");
        }

    }

    private void showSnackbar(final String message) {

        // Anchors on the activity's content root, so it works with any layout set by
        // setContentView.
        final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                message, Snackbar.LENGTH_SHORT);

        final View snackBarView = snackbar.getView();

        // The snackbar's own text view is found by its id so that its colour can be forced to
        // white.
        final TextView snackTextView = snackBarView.findViewById(R.id.snackbar_text);

        snackTextView.setTextColor(Color.WHITE);

        snackbar.show();

    }

    private void openWebsite() {

        final Intent browserIntent = new Intent(Intent.ACTION_VIEW);

        browserIntent.setData(Uri.parse("http://website.example"));

        final Intent i = Intent.createChooser(browserIntent, "Open website using");

        // Only the plain view intent is resolved; the chooser that wraps it is started only when
        // some app can handle the URL.
        if (browserIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(i);
        } else {
            showSnackbar("Not supported");
        }

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, because findViewById finds nothing without it,
        // and initViews must run before setListeners, which dereferences the fields.
        setContentView(R.layout.a_about);

        initViews();

        setListeners();

    }
}
