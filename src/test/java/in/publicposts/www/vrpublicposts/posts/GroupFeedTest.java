/*
 * Drives a group's feed screens under Robolectric, for both a visitor and a member. Each test
 * signs in and creates a fresh group id. The group helper writes the group with a given admin and,
 * for a member, both sides of the membership: the group's users entry and the user's groups entry.
 * The post helper writes photo posts timed some minutes in the past. The tests then tap join,
 * sheet rows, dialogs and post-row buttons, and check the store documents and the screens started.
 * Two tests also check how a broken post and the ad slot shift row positions in the member list.
 */
package in.publicposts.www.vrpublicposts.posts;

import static in.publicposts.www.vrpublicposts.Store.get;
import static in.publicposts.www.vrpublicposts.Store.next;
import static in.publicposts.www.vrpublicposts.Store.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.Store;
import in.publicposts.www.vrpublicposts.groups.AGroupAccount;
import in.publicposts.www.vrpublicposts.groups.AGroupAdminAccount;
import in.publicposts.www.vrpublicposts.groups.AGroupAdminMembersManager;
import in.publicposts.www.vrpublicposts.groups.AGroupMembersList;
import in.publicposts.www.vrpublicposts.newpost.ANewPost;

/** A group's feed for visitors (joining) and members (sheets, invite link, exit, row actions). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GroupFeedTest {

    /**
     * groupSide and userSide are the two documents that together record this user's membership,
     * one under the group and one under the user.
     */
    private String uid, gid, groupSide, userSide;

    @Before
    public void signIn() {
        uid = Store.signIn("Fay");
        // A nanoTime suffix gives each test its own group id, so documents left by other tests do
        // not show in its feed.
        gid = "grp" + System.nanoTime();
        groupSide = "groups/" + gid + "/users/" + uid;
        userSide = "users/" + uid + "/groups/" + gid;
    }

    private void group(String admin, boolean member) {
        put("groups/" + gid, "groupid", gid, "groupname", "garden_club", "admin", admin);
        // A visitor gets only the group document; a member also gets both membership documents.
        if (!member) return;
        put(groupSide, "userid", uid);
        put(userSide, "groupid", gid);
    }

    private String post(String image, long minutesAgo) {
        String pid = "p" + System.nanoTime();
        // The timestamp is minutesAgo × 60000 ms before now, and "Tomatoes <minutes>" in desc lets
        // a test find one post's text; a null image makes the post broken.
        put("posts/" + pid, "postid", pid, "type", "photo", "groupid", gid, "userid", "author", "bigurl", image,
                "desc", "Tomatoes " + minutesAgo, "timestamp", new Timestamp(new Date(System.currentTimeMillis() - minutesAgo * 60000)));
        return pid;
    }

    private <T extends AppCompatActivity> T open(Class<T> screen, String intentType) {
        // intentType may be null for a plain open; "inviteGroup" makes the member feed start with
        // the invite prompt.
        return Screens.open(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("groupid", gid).putExtra("intentType", intentType));
    }

    /** Taps a row of the sheet on top; with a header, first opens the group's sheet from it. */
    private static void tap(AppCompatActivity screen, boolean header, int row) {
        if (header) screen.findViewById(R.id.group_main_select).performClick();
        Screens.idle();
        // The last fragment in the fragment manager is taken as the sheet on top.
        List<Fragment> shown = screen.getSupportFragmentManager().getFragments();
        shown.get(shown.size() - 1).requireView().findViewById(row).performClick();
        Screens.idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    @Test
    public void visitorSeesTheFeedAndJoinsTheGroup() throws Exception {
        group("author", false);
        post("file:///a.jpg", 5);
        AGroupPosts feed = open(AGroupPosts.class, null);
        // A visitor sees the group's name, its posts and a join button.
        assertTrue(Screens.texts(feed).contains("garden_club") && Screens.texts(feed).contains("Tomatoes"));
        assertEquals(View.VISIBLE, feed.findViewById(R.id.a_group_posts_join).getVisibility());
        Screens.png(feed, "group_posts_visitor");
        feed.findViewById(R.id.a_group_posts_groupname).performClick();
        assertEquals(AGroupAccount.class.getName(), next());

        // Joining writes both membership documents, starts the member feed for the same group and
        // finishes the visitor feed; reopened, the visitor feed hides join.
        feed.findViewById(R.id.a_group_posts_join).performClick();
        Screens.idle();
        assertEquals(uid, get(groupSide).getString("userid"));
        assertEquals(gid, get(userSide).getString("groupid"));
        Intent memberFeed = Screens.nextStarted();
        assertEquals(AGroupMemberPosts.class.getName(), memberFeed.getComponent().getClassName());
        assertEquals(gid, memberFeed.getStringExtra("groupid"));
        assertTrue(feed.isFinishing());
        assertEquals(View.GONE, open(AGroupPosts.class, null).findViewById(R.id.a_group_posts_join).getVisibility());
    }

    @Test
    public void adminIsAskedToInviteAndSharesTheGroupLink() throws Exception {
        group(uid, true);
        AGroupMemberPosts feed = open(AGroupMemberPosts.class, "inviteGroup");
        // The "inviteGroup" prompt is answered yes, which starts a chooser wrapping the share
        // intent; the link is the text after its last newline.
        tap(feed, false, R.id.b_yes_no_yes);
        String text = Screens.nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Join our official \"garden_club\" group now:-"));
        Task<PendingDynamicLinkData> link = FirebaseDynamicLinks.getInstance()
                .getDynamicLink(new Intent(Intent.ACTION_VIEW, Uri.parse(text.substring(text.lastIndexOf('\n') + 1))));
        Screens.idle();
        // The resolved link carries type=joinGroup and the group id as value.
        assertEquals("joinGroup", link.getResult().getLink().getQueryParameter("type"));
        assertEquals(gid, link.getResult().getLink().getQueryParameter("value"));

        // The admin's header sheet opens the members manager and the admin account screens.
        tap(feed, true, R.id.b_group_admin_manage);
        assertEquals(AGroupAdminMembersManager.class.getName(), next());
        tap(feed, true, R.id.b_group_admin_account);
        assertEquals(AGroupAdminAccount.class.getName(), next());
    }

    @Test
    public void memberPostsFromTheEmptyFeedOpensMembersAndExits() throws Exception {
        group("author", true);
        AGroupMemberPosts feed = open(AGroupMemberPosts.class, null);
        // An empty member feed opens a dialog at once; accepting it starts the composer with the
        // group id.
        AlertDialog empty = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("There are no Posts in this Group...", shadowOf(empty).getTitle().toString());
        confirm();
        Intent compose = Screens.nextStarted();
        assertEquals(ANewPost.class.getName(), compose.getComponent().getClassName());
        assertEquals(gid, compose.getStringExtra("groupid"));

        tap(feed, true, R.id.b_group_non_admin_members);
        assertEquals(AGroupMembersList.class.getName(), next());
        tap(feed, true, R.id.b_group_non_admin_account);
        assertEquals(AGroupAccount.class.getName(), next());
        // A non-admin's exit deletes both membership documents but leaves the group, and the feed
        // finishes.
        tap(feed, true, R.id.b_group_non_admin_exit);
        confirm();
        assertFalse(get(groupSide).exists() || get(userSide).exists());
        assertTrue(get("groups/" + gid).exists());
        assertTrue(feed.isFinishing());
    }

    @Test
    public void lastAdminExitingDeletesTheGroupAndItsPhoto() throws Exception {
        group(uid, true);
        Store.groupPhoto(gid);
        put("groups/" + gid + "/users/other", "userid", "other");
        // The admin's exit is refused while another member exists under groups/<gid>/users, so the
        // group survives.
        open(AGroupMemberPosts.class, null).onMemberAction("exit");
        confirm();
        assertTrue(get("groups/" + gid).exists());

        // With that member gone, the admin is the last one: exit deletes the group and the user's
        // side, writes deletedGroups/<gid> with the uid, and removes the group photo.
        Store.ref("groups/" + gid + "/users/other").delete();
        open(AGroupMemberPosts.class, null).onMemberAction("exit");
        confirm();
        assertFalse(get("groups/" + gid).exists() || get(userSide).exists());
        assertEquals(uid, get("deletedGroups/" + gid).getString("userid"));
        assertFalse(Store.hasGroupPhoto(gid));
    }

    @Test
    public void postRowsLikeFollowReportAndDropBrokenPosts() throws Exception {
        group("author", true);
        put("users/author", "userid", "author", "username", "Abe");
        String pid = post("file:///a.jpg", 5);
        // A post with no image: the feed writes a notfound/<pid> document and lists only the good
        // post, so the count is 1.
        String broken = post(null, 10);
        AGroupMemberPosts feed = open(AGroupMemberPosts.class, null);
        RecyclerView list = feed.findViewById(R.id.a_group_member_posts_rv);
        assertTrue(get("notfound/" + broken).exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(Screens.texts(feed).contains("Abe"));
        Screens.png(feed, "group_member_posts");

        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Every media source is given empty media info, so a sound a row plays can be prepared
        // under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        row.findViewById(R.id.rv_group_post_like).performClick();
        assertEquals("1", ((TextView) row.findViewById(R.id.rv_group_post_like_count)).getText().toString());
        row.findViewById(R.id.rv_group_post_follow).performClick();
        row.findViewById(R.id.rv_group_post_report).performClick();
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the report list is chosen; confirming it writes the reason "False News" under
        // reports/, keyed by post id plus the user's phone number.
        report.getListView().performItemClick(null, 1, 1);
        confirm();
        assertTrue(get("posts/" + pid + "/like/" + uid).exists());
        assertTrue(get("users/" + uid + "/following/author").exists() && get("users/author/followers/" + uid).exists());
        assertEquals("False News", get("reports/" + pid + FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber()).getString("reason"));
        // Showing the row also recorded a view for this user.
        assertTrue(get("posts/" + pid + "/views/" + uid).exists());

        row.findViewById(R.id.rv_group_post_share).performClick();
        Screens.idle();
        assertEquals("Share via", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // Sharing opens a "Share via" chooser and writes one share document tagged with this user.
        Task<QuerySnapshot> shares = Store.ref("posts/" + pid).collection("share").whereEqualTo("userid", uid).get();
        Screens.idle();
        assertEquals(1, shares.getResult().size());
    }

    @Test
    public void adminWithOtherMembersIsToldWhyTheExitIsRefused() throws Exception {
        group(uid, true);
        put("groups/" + gid + "/users/other", "userid", "other");
        AGroupMemberPosts feed = open(AGroupMemberPosts.class, null);
        feed.onMemberAction("exit");
        confirm();
        // The refusal keeps the feed open and shows why.
        assertFalse(feed.isFinishing());
        assertTrue(Screens.texts(feed).contains("Admin can only exit when there are no other members in the group"));
    }

    @Test
    public void refreshOfflineStopsTheSpinner() throws Exception {
        group("author", true);
        post("file:///a.jpg", 5);
        AGroupPosts visitor = open(AGroupPosts.class, null);
        AGroupMemberPosts member = open(AGroupMemberPosts.class, null);
        // Every network is marked disconnected before the pulls.
        for (NetworkInfo info : ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        for (SwipeRefreshLayout layout : new SwipeRefreshLayout[]{visitor.findViewById(R.id.a_group_posts_srl), member.findViewById(R.id.a_group_member_posts_srl)}) {
            // A pull while offline must end with the spinner stopped, on both the visitor and the
            // member feed.
            Screens.pull(layout);
            assertFalse(layout.isRefreshing());
        }
    }

    @Test
    public void theLastPostShowsPastTheAdSlot() throws Exception {
        group("author", true);
        post("file:///a.jpg", 5);
        post("file:///b.jpg", 10);
        post("file:///c.jpg", 15);
        AGroupMemberPosts feed = open(AGroupMemberPosts.class, null);
        RecyclerView list = feed.findViewById(R.id.a_group_member_posts_rv);
        // Scrolling far past the end brings the last row into view.
        list.scrollBy(0, 3000);
        Screens.idle();
        // Three posts plus the ad slot make four rows, so the last visible position is 3 and the
        // oldest post, "Tomatoes 15", is shown.
        assertEquals(3, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        assertTrue(Screens.texts(feed).contains("Tomatoes 15"));
    }

    @Test
    public void aBrokenPostPastTheAdSlotIsDroppedAtItsRow() throws Exception {
        group("author", true);
        post("file:///a.jpg", 5);
        post("file:///b.jpg", 10);
        String broken = post(null, 15);
        post("file:///c.jpg", 20);
        AGroupMemberPosts feed = open(AGroupMemberPosts.class, null);
        RecyclerView list = feed.findViewById(R.id.a_group_member_posts_rv);
        List<Integer> removed = new ArrayList<>();
        // Records where each removal happens, to check that the broken post is dropped at its own
        // row rather than at its index among posts.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                removed.add(start);
            }
        });
        list.scrollBy(0, 3000);
        Screens.idle();
        assertTrue(get("notfound/" + broken).exists());
        // Four posts plus the ad slot make five rows; the broken post goes at row 3, leaving 4,
        // and the post after it still shows.
        assertEquals("the row it showed in, past the ad slot", Arrays.asList(3), removed);
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(Screens.texts(feed).contains("Tomatoes 20"));
    }

    @Test
    public void aRecycledRowShowsTheFollowButtonOfItsOwnPost() throws Exception {
        group("author", true);
        post("file:///a.jpg", 5);
        // Three posts by different authors; only "fan" is followed, so rows differ in their follow
        // button.
        Store.done(Store.ref("posts/" + post("file:///b.jpg", 10)).update("userid", "fan"));
        Store.done(Store.ref("posts/" + post("file:///c.jpg", 15)).update("userid", "stranger"));
        put("users/" + uid + "/following/fan", "userid", "fan");
        RecyclerView list = open(AGroupMemberPosts.class, null).findViewById(R.id.a_group_member_posts_rv);
        // Scrolls rows through recycling and checks that each row's follow button matches its own
        // post's author.
        Screens.assertFollowButtonKeepsToItsRow(list, R.id.rv_group_post_follow);
    }
}
