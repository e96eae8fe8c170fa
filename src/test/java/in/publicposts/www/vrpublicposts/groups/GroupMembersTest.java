/*
 * Checks the group member list and the admin's member manager against a two-member group written
 * through Store: a signed-in admin and a second user who never signs in. join writes the three
 * documents that make up a membership, and the removal tests assert on those same paths
 * afterwards. remove opens a fresh manager on each call, finds a row by its shown name, taps
 * Remove and confirms. Each call therefore sees the store as the previous call left it.
 */
package in.publicposts.www.vrpublicposts.groups;

import static in.publicposts.www.vrpublicposts.Store.get;
import static in.publicposts.www.vrpublicposts.Store.open;
import static in.publicposts.www.vrpublicposts.Store.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.Store;
import in.publicposts.www.vrpublicposts.posts.AMyPosts;
import in.publicposts.www.vrpublicposts.posts.AUserPosts;

/** The member list of a group and the admin's member manager. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GroupMembersTest {

    /**
     * admin is the signed-in uid and member is a made-up uid. gid is derived from admin plus a
     * nanosecond clock, so each test has its own group.
     */
    private String admin, member, gid;

    /**
     * A membership is written in both directions: the user is listed under the group's users, and
     * the group under the user's groups. The removal checks look at both.
     */
    private void join(String uid, String name) {
        put("users/" + uid, "userid", uid, "username", name);
        put("groups/" + gid + "/users/" + uid, "userid", uid);
        put("users/" + uid + "/groups/" + gid, "groupid", gid);
    }

    @Before
    public void groupWithAdminAndMember() {
        admin = Store.signIn("Mona");
        member = "member" + System.nanoTime();
        gid = admin + System.nanoTime();
        put("groups/" + gid, "groupid", gid, "groupname", "readers", "admin", admin);
        join(admin, "Mona");
        join(member, "Nils");
    }

    @Test
    public void memberListShowsMembersAndOpensTheirPosts() throws Exception {
        AGroupMembersList screen = open(AGroupMembersList.class, gid);
        RecyclerView list = screen.findViewById(R.id.a_group_members_rv);
        // One row for each users entry under the group.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(Screens.texts(screen).contains("Mona") && Screens.texts(screen).contains("Nils"));
        Screens.png(screen, "group_members");
        // Tapping a row opens that user's posts: the admin's own row opens AMyPosts, and the other
        // member's row opens AUserPosts with that uid as userid. The check accepts either screen
        // for each row, so row order does not matter.
        for (int i = 0; i < 2; i++) {
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent opened = Screens.nextStarted();
            assertTrue(opened.getComponent().getClassName().equals(AMyPosts.class.getName())
                    || member.equals(opened.getStringExtra("userid")) && opened.getComponent().getClassName().equals(AUserPosts.class.getName()));
        }
    }

    /** Taps "Remove" on the manager's row of a name and confirms "Delete this User?". */
    private AGroupAdminMembersManager remove(String name) {
        // Opened again on each call, so the list reflects the store after earlier removals.
        AGroupAdminMembersManager screen = open(AGroupAdminMembersManager.class, gid);
        RecyclerView list = screen.findViewById(R.id.a_group_admin_member_manager_rv);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // Rows are matched on the exact shown name. contentEquals compares the String with the
            // TextView's CharSequence.
            if (name.contentEquals(((TextView) row.itemView.findViewById(R.id.rv_group_members_manager_name)).getText())) {
                row.itemView.findViewById(R.id.rv_group_members_manager_remove).performClick();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                Screens.idle();
                return screen;
            }
        }
        // No row with that name means the manager did not list the user.
        throw new AssertionError("no row of " + name);
    }

    @Test
    public void adminRemovesAMemberButCannotLeaveWhileOthersRemain() throws Exception {
        // The admin trying to leave while Nils remains only gets a toast, and the group document
        // stays.
        remove("Mona");
        assertEquals("Admin can only exit when there are no other members in the group", ShadowToast.getTextOfLatestToast());
        assertTrue(get("groups/" + gid).exists());

        // Removing Nils deletes both of his membership documents and his row on screen.
        AGroupAdminMembersManager screen = remove("Nils");
        Screens.png(screen, "group_members_manager");
        assertFalse(get("groups/" + gid + "/users/" + member).exists());
        assertFalse(get("users/" + member + "/groups/" + gid).exists());
        assertFalse(Screens.texts(screen).contains("Nils"));
    }

    @Test
    public void lastAdminRemovingThemselfDeletesTheGroupAndItsPhoto() throws Exception {
        // Deleting Nils's entry under the group leaves the admin as its only member, which is the
        // case where leaving is allowed.
        Store.ref("groups/" + gid + "/users/" + member).delete();
        // Gives the group a stored photo, so the last assertion can show it is removed.
        Store.groupPhoto(gid);
        remove("Mona");
        // The last admin leaving deletes the group and their own link to it, records the deletion
        // under deletedGroups with their uid, and removes the photo.
        assertFalse(get("groups/" + gid).exists());
        assertFalse(get("users/" + admin + "/groups/" + gid).exists());
        assertEquals(admin, get("deletedGroups/" + gid).getString("userid"));
        assertFalse(Store.hasGroupPhoto(gid));
    }
}
