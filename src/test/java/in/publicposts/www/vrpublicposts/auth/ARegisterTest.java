/*
 * Tests the registration screen ARegister against Firestore. A signed-in account types a display
 * name and saves. The test then checks either the profile written under its uid or the error shown
 * on the name field. Every name and email carries a per-instance tag, so usernames saved by other
 * tests or runs cannot collide with these.
 */
package in.publicposts.www.vrpublicposts.auth;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.settings.AAppIntro;

@RunWith(RobolectricTestRunner.class)
public class ARegisterTest {

    /**
     * Base 36 keeps the tag short and lowercase. For example, nanoTime 1000 gives "rs" (27·36 +
     * 28).
     */
    private final String tag = Long.toString(System.nanoTime(), 36);
    private String uid;

    private ARegister openSignedIn() {
        Screens.onlineDevice();
        uid = FirebaseAuth.getInstance().signIn("reg" + tag + "@mail.example", "Ann").getUid();
        return Screens.open(new Intent(RuntimeEnvironment.getApplication(), ARegister.class));
    }

    /** Types the name, saves, and returns the error the name field then shows. */
    private String save(ARegister register, String name) {
        EditText field = register.findViewById(R.id.a_register_username);
        field.setText(name);
        register.findViewById(R.id.a_register_save).performClick();
        Screens.idle();
        // A null error means the name passed validation and the save went ahead.
        return field.getError() == null ? null : field.getError().toString();
    }

    private DocumentSnapshot profile() {
        Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().collection("users").document(uid).get();
        Screens.idle();
        return read.getResult();
    }

    @Test
    public void registerStoresProfileThenOpensIntro() {
        ARegister register = openSignedIn();
        assertNull(save(register, "Ann Lee " + tag));
        DocumentSnapshot user = profile();
        // The username is the display name lowercased with spaces turned to underscores, so "Ann
        // Lee rs" becomes "ann_lee_rs".
        assertEquals("ann_lee_" + tag, user.getString("username"));
        assertEquals("Ann Lee " + tag, user.getString("displayname"));
        assertEquals("reg" + tag + "@mail.example", user.getString("email"));
        assertEquals(uid, user.getString("userid"));
        assertEquals(Boolean.TRUE, user.getBoolean("valid"));
        // The version field is the app's version string resource prefixed with "PP ".
        assertEquals("PP " + register.getString(R.string.version), user.getString("version"));
        assertEquals(AAppIntro.class.getName(), Screens.nextStarted().getComponent().getClassName());
        assertTrue(register.isFinishing());
    }

    @Test
    public void emptyLeadingSpaceAndTakenNamesAreRefused() {
        // Another user already holds "taken_<tag>". Typing "Taken <tag>" maps to that same
        // username, so it must be refused.
        FirebaseFirestore.getInstance().collection("users").document("other" + tag)
                .set(Collections.singletonMap("username", "taken_" + tag));
        ARegister register = openSignedIn();
        assertEquals("Enter valid Username", save(register, ""));
        // A leading space is refused even though the rest would be a valid name.
        assertEquals("Enter valid Username", save(register, " ann"));
        assertEquals("Username already exists", save(register, "Taken " + tag));
        assertFalse(profile().exists());
        assertFalse(register.isFinishing());
    }
}
