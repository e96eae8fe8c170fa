/*
 * Robolectric tests drive the blood-volunteer screen ABloodRegister against the Firestore users
 * collection. Each test signs in a fresh account and may write a profile document keyed by its
 * uid. It then opens the screen, picks a group, presses Sign Up and answers the sheet that
 * follows. The shared profile map starts with only the userid, and tests add entries to it before
 * open writes it, so what the screen finds decides which path it takes. Results are checked by
 * reading the user document back, inspecting the started intent, or asking whether the screen is
 * finishing.
 */
package in.publicposts.www.vrpublicposts.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResolveInfo;

import java.util.HashMap;
import java.util.Map;

import app.dialog.YesNoSheet;
import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.Screens;

@RunWith(RobolectricTestRunner.class)
public class ABloodRegisterTest {

    /**
     * Set in signIn before every test. It keys both the profile document and the userid parameter
     * expected in the invite's deep link.
     */
    private String uid;
    /**
     * JUnit makes a new instance for each test, so entries added in one test never reach another.
     */
    private final Map<String, Object> profile = new HashMap<>();

    @Before
    public void signIn() {
        // Firebase has to be initialised here, before any getInstance call below.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // The nanoTime suffix gives each test its own email, and so its own uid, which keeps
        // documents written by earlier tests out of the way.
        uid = FirebaseAuth.getInstance().signIn("blood" + System.nanoTime() + "@mail.example", "Ann").getUid();
        profile.put("userid", uid);
    }

    /**
     * Passing false leaves the users document absent, which is how the third test reaches the
     * branch where the save is refused.
     */
    private ABloodRegister open(boolean withProfile) {
        if (withProfile) FirebaseFirestore.getInstance().collection("users").document(uid).set(profile);
        return Screens.open(new Intent(RuntimeEnvironment.getApplication(), ABloodRegister.class));
    }

    /** Picks a group in the picker, presses Sign Up, and returns the answer view of the sheet that follows, if any. */
    private TextView signUp(ABloodRegister screen, int row, int answer) {
        // Opens the group picker, chooses the row and confirms it. Row 2 is expected to show as
        // B+, and row 0 and row 6 are also used.
        screen.findViewById(R.id.a_blood_register_blood_group).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(picker).clickOnItem(row);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the picker's result reach the screen before Sign Up reads the chosen group.
        Screens.idle();
        screen.findViewById(R.id.a_blood_register_update).performClick();
        Screens.idle();
        // No fragment means no sheet was shown, as when the save is refused for a missing profile,
        // and callers then get null.
        if (screen.getSupportFragmentManager().getFragments().isEmpty()) return null;
        // The first fragment is taken as the YesNoSheet, and answer selects its yes or its no
        // view.
        return ((YesNoSheet) screen.getSupportFragmentManager().getFragments().get(0)).requireView().findViewById(answer);
    }

    /**
     * Runs pending work so the read task completes before getResult, which throws on a task that
     * is still pending.
     */
    private DocumentSnapshot profile() {
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().collection("users").document(uid).get();
        Screens.idle();
        return read.getResult();
    }

    @Test
    public void signUpSavesGroupAndPhoneThenInvites() {
        ABloodRegister screen = open(true);
        ((EditText) screen.findViewById(R.id.a_blood_register_phone_number)).setText("+15550100999");
        TextView invite = signUp(screen, 2, R.id.b_yes_no_yes);
        assertEquals("B+", ((TextView) screen.findViewById(R.id.a_blood_register_blood_group)).getText().toString());
        DocumentSnapshot user = profile();
        assertEquals(Boolean.TRUE, user.getBoolean("is_blood_volunteer"));
        assertEquals("B+", user.getString("blood_group"));
        assertEquals("+15550100999", user.getString("phone_number"));
        assertNotNull(user.getDate("blood_timestamp"));

        // Registers a resolvable ACTION_SEND text handler in that package, so the share intent
        // fired by the invite can be started.
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setPackage("com.whatsapp"), ShadowResolveInfo.newResolveInfo("Chat", "com.whatsapp", "com.whatsapp.Chat"));
        assertEquals("Invite Now", invite.getText().toString());
        invite.performClick();
        Screens.idle();
        String message = Screens.nextStarted().getStringExtra(Intent.EXTRA_TEXT);
        // Takes the text after the message's last newline, so the link must be the final line of
        // the shared message.
        Uri link = Uri.parse(message.substring(message.lastIndexOf('\n') + 1));
        // Resolving the short link gives the deep link, whose query must carry type=blood and the
        // inviter's uid.
        Uri deepLink = FirebaseDynamicLinks.getInstance().getDynamicLink(new Intent(Intent.ACTION_VIEW, link)).getResult().getLink();
        assertEquals("blood", deepLink.getQueryParameter("type"));
        assertEquals(uid, deepLink.getQueryParameter("userid"));
    }

    @Test
    public void volunteerSeesSavedValuesAndCanDisable() {
        // A stored volunteer profile should make the screen prefill the phone and group and show
        // the disable button.
        profile.put("is_blood_volunteer", true);
        profile.put("blood_group", "O+");
        profile.put("phone_number", "+15550100777");
        ABloodRegister screen = open(true);
        assertEquals("+15550100777", ((EditText) screen.findViewById(R.id.a_blood_register_phone_number)).getText().toString());
        assertEquals("O+", ((TextView) screen.findViewById(R.id.a_blood_register_blood_group)).getText().toString());
        View disable = screen.findViewById(R.id.a_blood_register_disable_volunteer);
        assertEquals(View.VISIBLE, disable.getVisibility());
        disable.performClick();
        Screens.idle();
        // Disabling removes the fields instead of writing false, which is why get returns null
        // rather than FALSE.
        assertNull(profile().get("is_blood_volunteer"));
        assertNull(profile().get("blood_group"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void saveNeedsAGroupAndAProfileAndDismissCloses() {
        ABloodRegister screen = open(false);
        // Saving before any group is picked is expected to pop a dialog.
        screen.findViewById(R.id.a_blood_register_update).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // With no profile document the save shows no sheet, writes nothing and leaves a snackbar.
        assertNull(signUp(screen, 0, R.id.b_yes_no_no));
        assertFalse(profile().exists());
        assertNotNull(screen.findViewById(R.id.snackbar_text));

        // Now that the profile exists, the same flow reaches the sheet. Its no answer reads
        // Dismiss and finishes the screen without starting anything.
        FirebaseFirestore.getInstance().collection("users").document(uid).set(profile);
        TextView dismiss = signUp(screen, 6, R.id.b_yes_no_no);
        assertEquals("Dismiss", dismiss.getText().toString());
        dismiss.performClick();
        Screens.idle();
        assertTrue(screen.isFinishing());
        assertNull(Screens.nextStarted());
    }

    @Test
    public void thankYouSheetClosesWhenTheScreenRotates() {
        FirebaseFirestore.getInstance().collection("users").document(uid).set(profile);
        // Built through an ActivityController so the test can recreate the activity the way a
        // rotation does.
        ActivityController<ABloodRegister> rotated = Robolectric.buildActivity(ABloodRegister.class).setup();
        Screens.idle();
        assertNotNull(signUp(rotated.get(), 2, R.id.b_yes_no_yes));
        // After recreation the sheet must be gone while the new activity stays open.
        rotated.recreate();
        Screens.idle();
        assertTrue(rotated.get().getSupportFragmentManager().getFragments().isEmpty());
        assertFalse(rotated.get().isFinishing());
    }
}
