/*
 * Rotates screens that show bottom sheets or a loading fragment and counts what their fragment
 * manager holds afterwards. rotate() calls recreate(), which tears the activity down and builds it
 * again as a configuration change does, so the fragment manager restores its fragments. After
 * idling, rotate() counts the fragments of one class. Each test keeps the ActivityController it
 * built, so the same screen can be recreated, and writes its data first through Store or HomeData.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.Store;
import in.publicposts.www.vrpublicposts.home.AHome;
import in.publicposts.www.vrpublicposts.home.HomeData;
import in.publicposts.www.vrpublicposts.more.CustomLoadingFragment;
import in.publicposts.www.vrpublicposts.newpost.ANewPost;
import in.publicposts.www.vrpublicposts.posts.AGroupMemberPosts;
import in.publicposts.www.vrpublicposts.settings.AFeedback;

/** The sheets and the loader while the screen showing them rotates: Android makes them again, and they close. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SheetsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Rotates the screen and returns how many fragments of a type it then shows. */
    private static int rotate(ActivityController<? extends AppCompatActivity> screen, Class<?> type) {
        screen.recreate();
        Screens.idle();
        int count = 0;
        List<Fragment> shown = screen.get().getSupportFragmentManager().getFragments();
        // isInstance also counts subclasses, and fragments restored by Android are counted alike
        // with ones the new screen added.
        for (Fragment fragment : shown) if (type.isInstance(fragment)) count++;
        return count;
    }

    @Test
    public void joinSheetsCloseWhenHomeRotates() {
        String n = "" + System.nanoTime();
        String uid = HomeData.user(n);
        HomeData.settle(uid, n);
        Store.put("groups/g" + n, "groupid", "g" + n, "groupname", "walkers" + n);
        // The joinGroup type and the group id extra make the home screen ask about joining that
        // group as soon as it opens.
        ActivityController<AHome> home = Robolectric.buildActivity(AHome.class,
                new Intent(app, AHome.class).putExtra("type", "joinGroup").putExtra("value", "g" + n)).setup();
        Screens.idle();
        // The invite asks again from the new screen; the sheet Android made again has closed.
        assertEquals(1, rotate(home, ProfileSheet.class));

        // Clicks yes on every ProfileSheet present; after the rotation above there is exactly one.
        for (Fragment fragment : home.get().getSupportFragmentManager().getFragments())
            if (fragment instanceof ProfileSheet) ((ProfileSheet) fragment).getDialog().findViewById(R.id.b_profile_yes).performClick();
        // Commits the fragment changes the click queued, so the next rotation starts from the
        // state after yes.
        home.get().getSupportFragmentManager().executePendingTransactions();
        assertEquals(0, rotate(home, ContinueSheet.class));
    }

    @Test
    public void inviteSheetClosesWhenTheGroupScreenRotates() {
        String uid = Store.signIn("Ivo");
        String gid = "grp" + System.nanoTime();
        // The signed-in user is the group's admin, and the inviteGroup intent type makes the group
        // screen ask with a YesNoSheet.
        Store.put("groups/" + gid, "groupid", gid, "groupname", "garden_club", "admin", uid);
        ActivityController<AGroupMemberPosts> feed = Robolectric.buildActivity(AGroupMemberPosts.class,
                new Intent(app, AGroupMemberPosts.class).putExtra("groupid", gid).putExtra("intentType", "inviteGroup")).setup();
        Screens.idle();
        // The new screen asks again; the sheet Android made again closes without closing the screen.
        assertEquals(1, rotate(feed, YesNoSheet.class));
        assertFalse(feed.get().isFinishing());
    }

    @Test
    public void topicSheetAndLoaderCloseWhenTheirScreenRotates() {
        Store.signIn("Lena");
        ActivityController<ANewPost> newPost = Robolectric.buildActivity(ANewPost.class).setup();
        Screens.idle();
        // The sheet is shown directly by the test, not by the screen's own code, and must still be
        // gone after the rotation.
        new CreateTopicSheet("STREET_LIGHTS", "C1").show(newPost.get().getSupportFragmentManager(), null);
        Screens.idle();
        assertEquals(0, rotate(newPost, CreateTopicSheet.class));

        ActivityController<AFeedback> feedback = Robolectric.buildActivity(AFeedback.class).setup();
        ((EditText) feedback.get().findViewById(R.id.a_feedback_content)).setText("Please add a dark theme");
        // Sending shows the CustomLoadingFragment; executePendingTransactions adds it before the
        // rotation, so the count of 0 tests a loader that was really there.
        feedback.get().findViewById(R.id.a_feedback_send).performClick();
        feedback.get().getSupportFragmentManager().executePendingTransactions();
        assertEquals(0, rotate(feedback, CustomLoadingFragment.class));
        // The form is still on screen once the loader has gone.
        assertTrue(feedback.get().findViewById(R.id.a_feedback_content).isShown());
    }
}
