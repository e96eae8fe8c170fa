/*
 * Helpers that move a Robolectric app forward as a user would: set up a connected device, drain
 * the main looper, pick up started activities, read and click on-screen text, and save
 * screenshots. Most actions are followed by idle(), because the app's callbacks sit queued on the
 * main looper and run only when it is driven. nextStarted() takes each started intent off a queue,
 * so tests read starts in the order the app made them. assertFollowButtonKeepsToItsRow drives a
 * feed adapter directly through its ViewHolder calls.
 */
package in.publicposts.www.vrpublicposts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Drives the app's screens in tests as a user would see them: runs what is queued, follows started screens, shows and saves what is on screen. */
public final class Screens {

    private Screens() {
    }

    /**
     * A device as the app expects one: the manifest's content providers started as Android starts them with the app
     * (Robolectric starts none), Wi-Fi connected (a network named as Android names it) and automatic time on.
     */
    public static void onlineDevice() {
        // FirebaseInitProvider sets up the default Firebase app that the getInstance() calls of
        // Auth, Firestore and Storage need.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Context app = RuntimeEnvironment.getApplication();
        // AUTO_TIME of 1 reports the device clock as set automatically.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    NetworkInfo.State.CONNECTED);
            // getTypeName() reads this field; setting it by reflection makes each network report
            // WIFI or MOBILE.
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(manager).setNetworkInfo(type, info);
        }
    }

    /** Runs what the main looper has queued, including tasks that the stand-ins complete there, until it is quiet. */
    public static void idle() {
        // Each round runs everything due now. If that leaves the looper quiet, it advances 100 ms
        // so short postDelayed work fires, and returns only if that was quiet too. After 50
        // rounds, at most 5 s of looper time, it returns even if work is still queued.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                if (shadowOf(Looper.getMainLooper()).isIdle()) return;
            }
        }
    }

    /** The next screen any part of the app started, or null. */
    public static Intent nextStarted() {
        // Each call removes the intent it returns, so two calls give two different starts.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the screen an intent names and brings it to the front, as Android does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            // The intent must name a component; an implicit intent makes getComponent() null and
            // this throws NullPointerException.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, post-create and resume and makes
            // it visible, like a launch.
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible text views of a screen, one a line. */
    public static String texts(Activity activity) {
        List<String> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return String.join("\n", found);
    }

    /** The texts of the visible text views of a dialog, one a line. */
    public static String texts(android.app.Dialog dialog) {
        List<String> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), found);
        return String.join("\n", found);
    }

    private static void collect(View view, List<String> found) {
        // A view that is not VISIBLE hides its whole subtree. Empty texts are skipped, and texts
        // come in depth-first order, parent before children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** Clicks the text view showing exactly this text under root (or its nearest clickable parent); false when none shows it. */
    public static boolean clickText(View root, String text) {
        // contentEquals needs the whole text to match exactly.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            View target = root;
            while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
            return target.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Depth first; the first match ends the search with the result of its click.
                if (clickText(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Lets this much time pass on the main looper (timers such as a 500 ms debounce fire), then runs what is queued. */
    public static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        idle();
    }

    /** Draws the screen into target/screens/NAME.png (under @GraphicsMode(NATIVE) it shows what a person sees). */
    public static File png(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Before layout the decor view can be 0 by 0, and createBitmap throws on a zero size, so
        // the bitmap is at least 1 by 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A pull to refresh as the user makes it: the spinner shows and the screen's listener runs. */
    public static void pull(SwipeRefreshLayout layout) {
        layout.setRefreshing(true);
        // setRefreshing(true) only shows the spinner and does not call the listener, so the
        // private mListener is read by reflection and called; with no listener set this throws
        // NullPointerException.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    /**
     * Binds one reused row of a feed to a stranger's post (row 0), a followed author's (row 1) and back,
     * then follows from it: the row's follow button keeps to the post the row shows.
     */
    public static void assertFollowButtonKeepsToItsRow(RecyclerView list, int followButton) {
        // View type 0 is used for every position bound below, so all of them must use that row
        // layout.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        TextView follow = row.itemView.findViewById(followButton);
        list.getAdapter().bindViewHolder(row, 0);
        idle();
        assertEquals(View.VISIBLE, follow.getVisibility());
        list.getAdapter().bindViewHolder(row, 1);
        // No idle before this check: the button must hide as soon as the row binds a followed
        // author's post.
        assertEquals("hidden while the state of a followed author loads", View.GONE, follow.getVisibility());
        list.getAdapter().bindViewHolder(row, 0);
        idle();
        // The follow lookup started by binding position 1 completes during this idle and must
        // leave the row alone, since it now shows position 0.
        assertEquals("the late lookup of the followed author leaves the row alone", View.VISIBLE, follow.getVisibility());
        follow.performClick();
        idle();
        // Binding another post and then position 0 again, with no idle before the last check,
        // shows that the follow made from this row is already known for that author.
        list.getAdapter().bindViewHolder(row, 3);
        idle();
        assertEquals(View.VISIBLE, follow.getVisibility());
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals("author followed from this row", View.GONE, follow.getVisibility());
    }
}
