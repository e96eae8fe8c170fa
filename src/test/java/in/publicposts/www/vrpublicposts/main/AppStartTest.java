/*
 * Two start-up checks: one follows the manifest's launch intent to AMain and on to sign-in, and
 * the other checks the database key that the application keeps in shared preferences.
 */
package in.publicposts.www.vrpublicposts.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.auth.ALogin;

import java.util.Arrays;

/**
 * The start: Android creates the application class of the manifest, then opens its launcher screen,
 * on a device with network and automatic time. Prints the texts of the screen it reaches and saves
 * target/screens/start.png. `mvn -B test -Dtest=AppStartTest` runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void startReachesSignInWhenSignedOut() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Screens.onlineDevice();
        FirebaseAuth.getInstance().signOut();

        // A null intent would mean the manifest declares no launcher screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        Activity first = Screens.open(launch);
        assertEquals(AMain.class, first.getClass());

        // AMain only starts the next screen; Screens.open runs it, so its texts and image can be
        // taken.
        Activity reached = Screens.open(Screens.nextStarted());
        assertEquals(ALogin.class, reached.getClass());
        System.out.println("Start reached " + reached.getClass().getSimpleName() + ":\n" + Screens.texts(reached));
        System.out.println("Saved " + Screens.png(reached, "start").getAbsolutePath());
    }

    @Test
    public void startKeepsOneRandomDatabaseKeyForTheInstall() {
        Application app = RuntimeEnvironment.getApplication();
        // The application's onCreate already ran when Robolectric set it up, so the key must exist
        // before the test does anything.
        SharedPreferences keys = app.getSharedPreferences("realm", Context.MODE_PRIVATE);
        String key = keys.getString("key", null);
        assertNotNull(key);
        // The key is stored as Base64 without line breaks; decoded, it must be 64 bytes and must
        // differ from a zero-filled array.
        byte[] bytes = Base64.decode(key, Base64.NO_WRAP);
        assertEquals(64, bytes.length);
        assertFalse(Arrays.equals(new byte[64], bytes));
        // A second onCreate must keep the stored key rather than write a new one.
        app.onCreate();
        assertEquals(key, keys.getString("key", null));
    }
}
