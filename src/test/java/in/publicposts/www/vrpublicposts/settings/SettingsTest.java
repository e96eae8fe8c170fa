/*
 * Robolectric tests open each settings screen directly, click its views and check the intent each
 * click started, the dialogs and texts shown, and what changed in the cache folder, sign-in state
 * or Firestore. Clicks go through click(), which idles and then takes the next started intent, so
 * null means the click started nothing. Sign-ins use an address made unique with nanoTime, so the
 * feedback query for that user finds only what the test wrote.
 */
package in.publicposts.www.vrpublicposts.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResolveInfo;

import java.io.File;
import java.util.List;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.auth.ALogin;
import in.publicposts.www.vrpublicposts.home.AHome;

/** The settings screens: settings, about, feedback and the intro pager. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private <T extends Activity> T open(Class<T> screen) {
        return Screens.open(new Intent(app, screen));
    }

    /** Clicks the view and returns the intent that the click started, or null. */
    private static Intent click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Screens.idle();
        return Screens.nextStarted();
    }

    /**
     * Throws NullPointerException for an implicit intent, so use it only where a named screen is
     * expected.
     */
    private static String screenOf(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void settingsClearsCacheOpensAboutAndIntroAndLogsOut() throws Exception {
        FirebaseAuth.getInstance().signIn("settings" + System.nanoTime() + "@mail.example", "Ann");
        // A file in the app's cache folder, which clearing the cache must delete.
        File cached = new File(app.getCacheDir(), "image.jpg");
        assertTrue(cached.createNewFile());
        ASettings settings = open(ASettings.class);
        // Clearing the cache starts no screen.
        assertNull(click(settings, R.id.a_settings_clear_cache));
        assertFalse(cached.exists());
        assertTrue(Screens.texts(settings).contains("Cache Cleared"));
        assertEquals(AAbout.class.getName(), screenOf(click(settings, R.id.a_settings_about)));

        // Logout asks first: the negative button keeps the user, the positive one signs out and
        // starts the login screen.
        click(settings, R.id.a_settings_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        click(settings, R.id.a_settings_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(ALogin.class.getName(), screenOf(Screens.nextStarted()));

        // A fresh settings screen, opened with nobody signed in, still offers the intro, and
        // starting it finishes settings.
        ASettings again = open(ASettings.class);
        assertEquals(AAppIntro.class.getName(), screenOf(click(again, R.id.a_settings_intro)));
        assertTrue(again.isFinishing());
    }

    @Test
    public void aboutCardsDialBrowseMapAndMail() {
        // Registers a browser for the site's view intent; the website card starts an intent that
        // carries that view intent in EXTRA_INTENT, which the test unwraps.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://website.example")),
                ShadowResolveInfo.newResolveInfo("Browser", "com.example.browser", "com.example.browser.View"));
        AAbout about = open(AAbout.class);
        Intent dial = click(about, R.id.a_about_phno);
        // Action and data are joined into one string so a mismatch shows both.
        assertEquals(Intent.ACTION_DIAL + " tel:+15550100123", dial.getAction() + " " + dial.getDataString());
        Intent web = click(about, R.id.a_about_website).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://website.example", web.getDataString());
        Intent map = click(about, R.id.a_about_address);
        assertEquals("http://maps.google.com/maps?daddr=10.123456,20.12345", map.getDataString());
        // The map link is sent to the maps app's package, not to any handler.
        assertEquals("com.google.android.apps.maps", map.getPackage());
        Intent mail = click(about, R.id.a_about_email);
        assertEquals(Intent.ACTION_SENDTO + " mailto:feedback@contact.example", mail.getAction() + " " + mail.getDataString());
        assertEquals("Feedback from the app", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private List<DocumentSnapshot> feedbackOf(String uid) {
        // Reads feedback back by user id; idling lets the query task finish, since getResult on an
        // unfinished Task throws.
        Task<QuerySnapshot> read = FirebaseFirestore.getInstance().collection("feedback").whereEqualTo("userid", uid).get();
        Screens.idle();
        return read.getResult().getDocuments();
    }

    @Test
    public void feedbackIsStoredUnderTheUser() {
        Screens.onlineDevice();
        String uid = FirebaseAuth.getInstance().signIn("feedback" + System.nanoTime() + "@mail.example", "Ann").getUid();
        AFeedback feedback = open(AFeedback.class);
        ((EditText) feedback.findViewById(R.id.a_feedback_content)).setText("Please add a dark theme");
        feedback.findViewById(R.id.a_feedback_send).performClick();
        // Runs the pending fragment transaction now so the loading fragment's view exists before
        // idling lets the send finish.
        feedback.getSupportFragmentManager().executePendingTransactions();
        View loading = feedback.getSupportFragmentManager().getFragments().get(0).requireView();
        assertEquals("Sending Feedback...", ((TextView) loading.findViewById(R.id.f_custom_loading_tv)).getText().toString());
        Screens.idle();
        DocumentSnapshot sent = feedbackOf(uid).get(0);
        assertEquals("Please add a dark theme", sent.getString("content"));
        // New feedback is stored unviewed, with the app's version string after PP.
        assertEquals(Boolean.FALSE, sent.getBoolean("viewed"));
        assertEquals("PP " + app.getString(R.string.version), sent.getString("version"));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void feedbackRefusesEmptyTextAndNoNetwork() {
        Screens.onlineDevice();
        String uid = FirebaseAuth.getInstance().signIn("feedback" + System.nanoTime() + "@mail.example", "Ann").getUid();
        AFeedback feedback = open(AFeedback.class);
        EditText content = feedback.findViewById(R.id.a_feedback_content);
        click(feedback, R.id.a_feedback_send);
        // getError gives a CharSequence; valueOf makes it a String so it can equal the expected
        // text.
        assertEquals("Enter feedback", String.valueOf(content.getError()));
        // Marks every network disconnected through its shadow, so the screen finds no connection.
        for (NetworkInfo info : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        content.setText("Hello");
        click(feedback, R.id.a_feedback_send);
        assertTrue(Screens.texts(feedback).contains("Internet Unavailable..."));
        // Nothing reached Firestore, and the screen stays open for another try.
        assertTrue(feedbackOf(uid).isEmpty());
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void introNextWalksSevenPagesThenStartsHome() {
        AAppIntro intro = open(AAppIntro.class);
        // Seven dots, one per page.
        assertEquals(7, ((ViewGroup) intro.findViewById(R.id.a_app_into_layout_dots)).getChildCount());
        // Six Next clicks move from page 1 to page 7 without starting anything.
        for (int page = 1; page < 7; page++) assertNull(click(intro, R.id.a_app_intro_next));
        // On the last page Next shows the start text and Skip is hidden.
        assertEquals(intro.getString(R.string.start), ((TextView) intro.findViewById(R.id.a_app_intro_next)).getText().toString());
        assertEquals(View.GONE, intro.findViewById(R.id.a_app_intro_skip).getVisibility());
        assertEquals(AHome.class.getName(), screenOf(click(intro, R.id.a_app_intro_next)));
        assertTrue(intro.isFinishing());
        // Skip on a fresh intro also goes straight home.
        assertEquals(AHome.class.getName(), screenOf(click(open(AAppIntro.class), R.id.a_app_intro_skip)));
    }

    @Test
    public void aboutWithoutMailOrPhoneAppSaysSo() {
        // With activity checks on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves; the screen must catch it and show a hint, and no intent is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AAbout about = open(AAbout.class);
        assertNull(click(about, R.id.a_about_email));
        assertTrue(Screens.texts(about).contains("Please install an email application"));
        assertNull(click(about, R.id.a_about_phno));
        assertTrue(Screens.texts(about).contains("Please install a phone application"));
    }
}
