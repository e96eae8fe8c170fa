/*
 * Tests creating a group on ACreateGroup and listing groups in MyGroupsFragment, both driven
 * through their views with data written and read through Store. A save writes the group document,
 * a membership in the group's users subcollection and one under the user's groups, then opens
 * AGroupMemberPosts in invite mode. The fragment is hosted in a bare FragmentActivity. It lists
 * only the user's groups whose documents exist and offers joining or creating one when there are
 * none. The last test also checks that overlapping refreshes and a rebuilt view do not duplicate
 * rows.
 */
package in.publicposts.www.vrpublicposts.groups;

import static in.publicposts.www.vrpublicposts.Store.get;
import static in.publicposts.www.vrpublicposts.Store.next;
import static in.publicposts.www.vrpublicposts.Store.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.Store;
import in.publicposts.www.vrpublicposts.posts.AGroupMemberPosts;
import in.publicposts.www.vrpublicposts.search.ASearch;

/** My groups (the tab's fragment) and creating a group, driven through their screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CreateGroupTest {

    /**
     * Id of the signed-in account, expected as admin and first member of every group it creates.
     */
    private String uid;

    @Before
    public void signIn() {
        uid = Store.signIn("Grace");
    }

    /** Types a name and saves; a snackbar is read before its time runs out. */
    private ACreateGroup typeAndSave(String name) {
        ACreateGroup screen = Store.open(ACreateGroup.class, null);
        ((EditText) screen.findViewById(R.id.a_create_group_name)).setText(name);
        screen.findViewById(R.id.a_create_group_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void createGroupWritesGroupAndMembershipsThenOpensInvite() throws Exception {
        String name = "Club " + System.nanoTime();
        ACreateGroup screen = typeAndSave(name);
        Screens.png(screen, "create_group");

        Intent next = Screens.nextStarted();
        assertEquals(AGroupMemberPosts.class.getName(), next.getComponent().getClassName());
        assertEquals("inviteGroup", next.getStringExtra("intentType"));
        String gid = next.getStringExtra("groupid");
        // The group id must be the uid followed by exactly 12 more characters. Only the prefix and
        // length are checked.
        assertTrue(gid.startsWith(uid) && gid.length() == uid.length() + 12);
        assertTrue(screen.isFinishing());
        DocumentSnapshot group = get("groups/" + gid);
        // The stored groupname is the display name with spaces turned to underscores and
        // lowercased, so "Club 42" gives "club_42".
        assertEquals(name.replace(" ", "_").toLowerCase(), group.getString("groupname"));
        assertEquals(name, group.getString("groupdisplayname"));
        assertEquals(uid, group.getString("admin"));
        // members is expected to be 0 even though the creator is written as a member.
        assertEquals(Long.valueOf(0), group.getLong("members"));
        assertEquals(uid, get("groups/" + gid + "/users/" + uid).getString("userid"));
        assertEquals(gid, get("users/" + uid + "/groups/" + gid).getString("groupid"));
    }

    @Test
    public void createGroupRefusesEmptyInvalidAndTakenNames() {
        // An empty name and a name with a leading space get different messages, and the second
        // also clears the field.
        assertTrue(Screens.texts(typeAndSave("")).contains("Enter Group Name"));
        ACreateGroup leading = typeAndSave(" lead");
        assertTrue(Screens.texts(leading).contains("Enter valid Group name"));
        assertEquals("", ((EditText) leading.findViewById(R.id.a_create_group_name)).getText().toString());

        String taken = "taken_" + System.nanoTime();
        put("groups/other" + taken, "groupname", taken);
        // "taken_123" typed as "TAKEN 123" normalises back to the stored groupname, so it is
        // refused and no screen is started.
        assertTrue(Screens.texts(typeAndSave(taken.replace("_", " ").toUpperCase())).contains("Group name already exists."));
        assertNull(Screens.nextStarted());
    }

    private FragmentActivity myGroups() {
        // A plain FragmentActivity hosts the fragment in android.R.id.content. commitNow adds it
        // synchronously, so its views exist on return.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyGroupsFragment()).commitNow();
        Screens.idle();
        return host;
    }

    @Test
    public void myGroupsListsTheUsersGroupsAndOpensOne() throws Exception {
        String gid = "grp" + System.nanoTime();
        put("users/" + uid + "/groups/" + gid, "groupid", gid);
        put("groups/" + gid, "groupid", gid, "groupname", "chess_club");
        // This membership points at a group document that was never written. The list must still
        // show one row, so such entries are dropped.
        put("users/" + uid + "/groups/gone" + gid, "groupid", "gone" + gid);

        FragmentActivity host = myGroups();
        RecyclerView list = host.findViewById(R.id.f_my_groups_rv);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(Screens.texts(host).contains("chess_club"));
        Screens.png(host, "my_groups");
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = Screens.nextStarted();
        assertEquals(AGroupMemberPosts.class.getName(), open.getComponent().getClassName());
        assertEquals(gid, open.getStringExtra("groupid"));
    }

    @Test
    public void myGroupsWithNoGroupOffersJoinOrCreate() {
        FragmentActivity host = myGroups();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The empty-list dialog's positive button must close it and start ASearch with searchType
        // "group".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        Intent search = Screens.nextStarted();
        assertEquals(ASearch.class.getName(), search.getComponent().getClassName());
        assertEquals("group", search.getStringExtra("searchType"));
        // The create button must start ACreateGroup, compared by class name.
        host.findViewById(R.id.f_my_groups_create).performClick();
        assertEquals(ACreateGroup.class.getName(), next());
    }

    @Test
    public void createGroupSignedOutEndsTheProgress() {
        // Signed out, the save cannot complete, yet the progress fragment must be removed and a
        // retry message shown.
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
        ACreateGroup screen = typeAndSave("Club " + System.nanoTime());
        Screens.idle();
        assertTrue(screen.getSupportFragmentManager().getFragments().isEmpty());
        assertTrue(Screens.texts(screen).contains("Please try again later..."));
    }

    @Test
    public void myGroupsKeepsItsRowsWhenRefreshedTwiceOrItsViewIsMadeAgain() {
        String gid = "grp" + System.nanoTime();
        put("users/" + uid + "/groups/" + gid, "groupid", gid);
        put("groups/" + gid, "groupid", gid, "groupname", "chess_club");
        FragmentActivity host = myGroups();
        MyGroupsFragment groups = (MyGroupsFragment) host.getSupportFragmentManager().getFragments().get(0);
        // The listener is read from SwipeRefreshLayout's private mListener so a pull can be fired
        // without a gesture.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(host.findViewById(R.id.f_my_groups_srl), "mListener");
        refresh.onRefresh();
        // The ids arrive and the group reads go out; a second pull comes before they return.
        for (int i = 0; i < 10 && (Boolean) ReflectionHelpers.getField(groups, "loading"); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // This second refresh lands while the first is still loading, at most 10 tasks in. One
        // group must still give exactly one row.
        refresh.onRefresh();
        Screens.idle();
        RecyclerView list = host.findViewById(R.id.f_my_groups_rv);
        assertEquals(1, list.getAdapter().getItemCount());

        // Detach and attach rebuild the fragment's view. The new list must still hold the one row
        // with the group's name.
        host.getSupportFragmentManager().beginTransaction().detach(groups).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(groups).commitNow();
        Screens.idle();
        list = host.findViewById(R.id.f_my_groups_rv);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(Screens.texts(host).contains("chess_club"));
    }
}
