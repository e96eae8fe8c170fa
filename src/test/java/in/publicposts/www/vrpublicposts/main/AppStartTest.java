package in.publicposts.www.vrpublicposts.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.auth.ALogin;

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

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        Activity first = Screens.open(launch);
        assertEquals(AMain.class, first.getClass());

        Activity reached = Screens.open(Screens.nextStarted());
        assertEquals(ALogin.class, reached.getClass());
        System.out.println("Start reached " + reached.getClass().getSimpleName() + ":\n" + Screens.texts(reached));
        System.out.println("Saved " + Screens.png(reached, "start").getAbsolutePath());
    }
}
