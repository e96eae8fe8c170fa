/*
 * Robolectric tests of AMain, the launch screen that checks the network and automatic time and
 * then routes the signed-in user to registration, home or sign-in by their profile. routeOf writes
 * one profile field, opens AMain and reads the screen it started. Each test begins online through
 * Screens.onlineDevice and reads started screens in order through Screens.nextStarted.
 */
package in.publicposts.www.vrpublicposts.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.auth.ALogin;
import in.publicposts.www.vrpublicposts.auth.ARegister;
import in.publicposts.www.vrpublicposts.home.AHome;

@RunWith(RobolectricTestRunner.class)
public class AMainTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * A null field writes nothing, so the user has no profile; otherwise set replaces the whole
     * document with that single field, so each call sees only the field it wrote.
     */
    private String routeOf(String uid, String field, Object value) {
        if (field != null) FirebaseFirestore.getInstance().collection("users").document(uid).set(Collections.singletonMap(field, value));
        Screens.idle();
        Screens.open(new Intent(app, AMain.class));
        return Screens.nextStarted().getComponent().getClassName();
    }

    @Test
    public void routesByProfileAndItsValidFlag() {
        Screens.onlineDevice();
        String uid = FirebaseAuth.getInstance().signIn("main" + System.nanoTime() + "@mail.example", "Ann").getUid();
        // No profile leads to registration, a profile with userid or with valid true leads to
        // home, and valid false leads to sign-in.
        assertEquals(ARegister.class.getName(), routeOf(uid, null, null));
        assertEquals(AHome.class.getName(), routeOf(uid, "userid", uid));
        assertEquals(AHome.class.getName(), routeOf(uid, "valid", true));
        assertEquals(ALogin.class.getName(), routeOf(uid, "valid", false));
        // Routing on valid false also signs the user out.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void noNetworkOrManualTimeWaitsForRetry() {
        Screens.onlineDevice();
        // Every network is marked disconnected, so AMain shows the retry view and its message.
        for (NetworkInfo info : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        FirebaseAuth.getInstance().signOut();
        AMain main = Screens.open(new Intent(app, AMain.class));
        View retry = main.findViewById(R.id.a_main_retry);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertTrue(Screens.texts(main).contains("Please connect to Internet and try again"));

        Screens.onlineDevice();
        // With the network back but automatic time off, retry shows a dialog, keeps the retry view
        // and starts nothing.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        retry.performClick();
        Screens.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertNull(Screens.nextStarted());

        // With automatic time on, retry goes on; no one is signed in, so it reaches sign-in.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        retry.performClick();
        Screens.idle();
        assertEquals(ALogin.class.getName(), Screens.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aCancelledUpdateFlowRoutesOnceWhenTheScreenResumes() {
        Screens.onlineDevice();
        String uid = FirebaseAuth.getInstance().signIn("upd" + System.nanoTime() + "@mail.example", "Ann").getUid();
        FirebaseFirestore.getInstance().collection("users").document(uid).set(Collections.singletonMap("userid", uid));
        Screens.idle();
        ActivityController<AMain> main = Robolectric.buildActivity(AMain.class, new Intent(app, AMain.class)).create().start();
        // Android hands the update flow's result over just before the screen resumes.
        main.get().onActivityResult(1, Activity.RESULT_CANCELED, null);
        main.postCreate(null).resume();
        Screens.idle();
        assertEquals(AHome.class.getName(), Screens.nextStarted().getComponent().getClassName());
        // A second started screen would mean routing ran twice, once for the result and once on
        // resume.
        assertNull(Screens.nextStarted());
    }
}
