/*
 * Tests ALogin, which starts a sign-in activity for result with request code 1 and then routes on
 * whether the signed-in user has a profile document. The helper plays that round trip by hand: it
 * opens the started screen, then either types an email and confirms it or backs out. It then feeds
 * the screen's result code and intent back to ALogin.
 */
package in.publicposts.www.vrpublicposts.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.home.AHome;

@RunWith(RobolectricTestRunner.class)
public class ALoginTest {

    /** Opens ALogin and hands it back what the sign-in screen it started returns for the email (none: back); returns ALogin. */
    private ALogin signIn(String email) {
        // Android creates the manifest's FirebaseInitProvider at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        ALogin login = Robolectric.buildActivity(ALogin.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        // Opens the screen that ALogin started, so the result comes from its real views.
        Activity screen = Screens.open(Screens.nextStarted());
        if (email != null) {
            ((EditText) screen.findViewById(android.R.id.text1)).setText(email);
            screen.findViewById(android.R.id.button1).performClick();
        }
        // The result is delivered to ALogin by hand, matched to the original request intent.
        shadowOf(login).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Screens.idle();
        return login;
    }

    @Test
    public void signInGoesToRegisterThenHomeOnceProfiled() {
        String email = "login" + System.nanoTime() + "@mail.example";
        // On the first sign-in there is no profile yet, so ALogin finishes and starts ARegister.
        assertTrue(signIn(email).isFinishing());
        assertEquals(ARegister.class.getName(), Screens.nextStarted().getComponent().getClassName());
        String uid = FirebaseAuth.getInstance().getUid();
        // A users document for the uid makes the second sign-in with the same email go to AHome
        // instead.
        FirebaseFirestore.getInstance().collection("users").document(uid).set(Collections.singletonMap("userid", uid));
        signIn(email);
        assertEquals(AHome.class.getName(), Screens.nextStarted().getComponent().getClassName());
    }

    @Test
    public void cancelledSignInAsksToTryAgain() {
        // With no email nothing is confirmed, so ALogin gets a cancel back, shows a retry message
        // and stays open.
        ALogin login = signIn(null);
        assertTrue(Screens.texts(login).contains("Please Try Again..."));
        assertFalse(login.isFinishing());
    }
}
