/*
 * Robolectric tests that open each post screen on seeded store documents, act on it the way a user
 * would, and then check both what the screen shows and what was written back. setUp signs a reader
 * in and seeds an author and a place whose ids are built from the reader's id, so every run writes
 * its own documents. post() writes posts with a chosen age and point count, so the expected order
 * in each list can be worked out in advance. The helpers click, report, pages, remakeViews and
 * online drive the screen, then call Screens.idle so queued callbacks finish before the assertions
 * read anything.
 */
package in.publicposts.www.vrpublicposts.posts;

import static in.publicposts.www.vrpublicposts.Store.done;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Date;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.Store;
import in.publicposts.www.vrpublicposts.newpost.ANewPost;
import com.google.firebase.firestore.FieldValue;

/** The post screens: one post, who liked and shared it, a user's posts, my posts, a topic's and a location's posts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PostsTest {

    /**
     * Application context used to build intents, to find the files dir and to reach the
     * connectivity service.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * me is the signed-in reader's id; author and place are derived from it, so they change with
     * every sign-in.
     */
    private String me, author, place;

    @Before
    public void setUp() {
        // The id returned here keys every document the test writes.
        me = Store.signIn("reader");
        // The like sound: Robolectric's media player plays only sources it is told about.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Prefixing the reader's id keeps this author apart from authors written by other runs.
        author = "AUTHOR" + me;
        place = "PLACE" + me;
        Store.put("users/" + me, "username", "reader" + me, "userid", me);
        // The author has 9 followers and the place as assembly, which makes him one of the place's
        // top users in the location tests.
        Store.put("users/" + author, "username", "author" + me, "userid", author, "followers", 9, "assembly", place);
        // MAIN ROAD is the name the post screens are expected to show for any post whose
        // location_id is place.
        Store.put("location/" + place, "location_id", place, "location_name", "MAIN ROAD", "location_type", "assembly");
    }

    @Test
    public void singlePostLikeFollowReportShareAndItsScreens() throws Exception {
        // Lets the post's groupid resolve to a name, which the screen shows as "@roadwatch".
        Store.put("groups/G" + me, "groupid", "G" + me, "groupname", "roadwatch");
        // With post()'s defaults this post has likes 2 and views 5, which is where the expected
        // "2" and "5" below come from.
        String post = post(author, "Broken bridge", 100, 7, "topicId", "T" + me, "topic", "BRIDGES", "groupid", "G" + me);
        Activity screen = Screens.open(new Intent(app, ASinglePost.class).putExtra("postid", post));
        String shown = Screens.texts(screen);
        // Topic and group names are expected with "#" and "@" in front; "follow" shows because the
        // reader does not follow the author yet.
        for (String text : new String[]{"author" + me, "Broken bridge", "#BRIDGES", "@roadwatch", "MAIN ROAD", "follow", "2", "5"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        // Opening the screen counts as a view, recorded under the post's views collection with the
        // reader's id as the document id.
        assertEquals(me, Store.get("posts/" + post + "/views/" + me).getString("userid"));
        // The screenshot's path is printed so the rendered screen can be looked at after the run.
        System.out.println("Saved " + Screens.png(screen, "single_post").getAbsolutePath());

        // Liking raises the shown count from the stored 2 to 3 and writes a like document keyed by
        // the reader.
        click(screen, R.id.b_single_post_like);
        assertEquals("3", text(screen, R.id.b_single_post_like_count));
        assertEquals(me, Store.get("posts/" + post + "/like/" + me).getString("userid"));

        // Following writes both sides of the link, one under the reader's following and one under
        // the author's followers, and then hides the button.
        click(screen, R.id.b_single_post_follow);
        assertEquals(View.GONE, screen.findViewById(R.id.b_single_post_follow).getVisibility());
        assertEquals(author, Store.get("users/" + me + "/following/" + author).getString("userid"));
        assertEquals(me, Store.get("users/" + author + "/followers/" + me).getString("userid"));

        // Item 1 of the report list is expected to be "False News"; the saved report also names
        // the post's author as toUserid.
        report(screen, R.id.b_single_post_report, 1);
        QuerySnapshot reports = done(FirebaseFirestore.getInstance().collection("reports").whereEqualTo("postid", post).get());
        assertEquals("False News", reports.getDocuments().get(0).getString("reason"));
        assertEquals(author, reports.getDocuments().get(0).getString("toUserid"));

        // Sharing opens a "Share via" chooser and records exactly one document in the post's share
        // collection.
        click(screen, R.id.b_single_post_share);
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog()).contains("Share via"));
        assertEquals(1, done(Store.ref("posts/" + post).collection("share").get()).size());

        // The like count opens the list of likers, which must include the reader who just liked;
        // the share count works the same way.
        click(screen, R.id.b_single_post_like_count);
        assertTrue(Screens.texts(Screens.open(Screens.nextStarted())).contains("reader" + me));
        click(screen, R.id.b_single_post_share_count);
        assertTrue(Screens.texts(Screens.open(Screens.nextStarted())).contains("reader" + me));
        // links and opened are parallel arrays. Each entry of opened holds three words: the
        // screen's simple class name, the extra's key and the extra's value.
        int[] links = {R.id.b_single_post_pp, R.id.b_single_post_topic_text, R.id.b_single_post_location_text, R.id.b_single_post_group_name};
        String[] opened = {"AUserPosts userid " + author, "ATopicPosts topicId T" + me, "ALocationPosts location_id " + place, "AGroupPosts groupid G" + me};
        for (int i = 0; i < links.length; i++) {
            click(screen, links[i]);
            Intent next = Screens.nextStarted();
            // For example "AUserPosts userid AUTHOR…" splits into the class to expect, the extra's
            // name and its value.
            String[] want = opened[i].split(" ");
            // The opened screens are in the same package as this test, so the package name is
            // taken from the test class.
            assertEquals(getClass().getPackage().getName() + "." + want[0], next.getComponent().getClassName());
            assertEquals(want[2], next.getStringExtra(want[1]));
        }

        // A post id that no post has closes the screen; a post nobody liked says so.
        assertTrue(Screens.open(new Intent(app, ASinglePost.class).putExtra("postid", "none" + me)).isFinishing());
        // A likes list for a post id with no post is expected to raise a dialog rather than an
        // empty list.
        Screens.open(new Intent(app, APostLikes.class).putExtra("postid", "none" + me));
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void userPostsFollowAndUnfollow() throws Exception {
        // This post is 1 minute old and the others are 20 to 60 minutes old, so "Market day" is
        // the first row.
        String post = post(author, "Market day", 1, 0);
        for (int i = 2; i <= 6; i++) post(author, "Older " + i, 10 * i, 0);
        Activity screen = Screens.open(new Intent(app, AUserPosts.class).putExtra("userid", author));
        assertEquals("Market day", ((TextView) screen.findViewById(R.id.rv_user_posts_desc)).getText().toString());
        // A first page of 4 does not fill the list, so the next page follows at once: 6 posts and the ad slots at 2 and 5.
        assertEquals(8, ((RecyclerView) screen.findViewById(R.id.a_user_posts_rv)).getAdapter().getItemCount());
        // The row's own like and report.
        click(screen, R.id.rv_user_posts_like);
        // Same 2-to-3 step as on the single post: the row starts from the stored likes of 2.
        assertEquals("3", text(screen, R.id.rv_user_posts_like_count));
        assertTrue(Store.get("posts/" + post + "/like/" + me).exists());
        // Reason 0 is expected to be "Spam".
        report(screen, R.id.rv_user_posts_report, 0);
        assertTrue(Screens.texts(screen).contains("Feedback sent!"));
        assertEquals("Spam", done(FirebaseFirestore.getInstance().collection("reports").whereEqualTo("postid", post).get())
                .getDocuments().get(0).getString("reason"));

        // The follow button toggles. The first click writes both link documents, and the second
        // click deletes both again.
        assertEquals("follow", text(screen, R.id.user_posts_follow));
        click(screen, R.id.user_posts_follow);
        assertEquals("following", text(screen, R.id.user_posts_follow));
        assertTrue(Store.get("users/" + me + "/following/" + author).exists());
        assertTrue(Store.get("users/" + author + "/followers/" + me).exists());
        click(screen, R.id.user_posts_follow);
        assertEquals("follow", text(screen, R.id.user_posts_follow));
        assertFalse(Store.get("users/" + me + "/following/" + author).exists());
        assertFalse(Store.get("users/" + author + "/followers/" + me).exists());

        // On one's own posts there is nothing to follow.
        Activity own = Screens.open(new Intent(app, AUserPosts.class).putExtra("userid", me));
        // Opening one's own user posts hides the follow button entirely.
        assertEquals(View.GONE, own.findViewById(R.id.user_posts_follow).getVisibility());
    }

    @Test
    public void myPostsEditAndDelete() throws Exception {
        // With no posts, the screen shows a dialog that outlives the finished activity; its
        // positive button leads to ANewPost.
        Screens.open(new Intent(app, AMyPosts.class)).finish();
        androidx.appcompat.app.AlertDialog none = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(none).contains("You have not posted yet..."));
        none.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(ANewPost.class.getName(), Screens.nextStarted().getComponent().getClassName());

        // A post owned by the reader, so the more menu offers edit and delete.
        String post = post(me, "Old words", 100, 0);
        // Images are stored under posts as the post id plus "big" and plus "small", and deleting
        // the post must remove both.
        StorageReference images = FirebaseStorage.getInstance().getReference().child("posts");
        images.child(post + "big").putBytes(new byte[]{1, 2});
        images.child(post + "small").putBytes(new byte[]{1});
        Activity screen = Screens.open(new Intent(app, AMyPosts.class));
        assertTrue(Screens.texts(screen).contains("Old words"));

        click(screen, R.id.rv_my_posts_more);
        Screens.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Edit Description");
        androidx.appcompat.app.AlertDialog edit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The edit dialog's custom view holds the input as its first child, already filled in with
        // the current description.
        EditText input = (EditText) ((android.view.ViewGroup) edit.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("Old words", input.getText().toString());
        input.setText("New words");
        edit.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets the description update reach the store before it is read back.
        Screens.idle();
        assertEquals("New words", Store.get("posts/" + post).getString("desc"));

        click(screen, R.id.rv_my_posts_more);
        Screens.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete Post");
        Screens.idle();
        assertFalse(Store.get("posts/" + post).exists());
        // The test looks for the image bytes as files under the app's files dir, and both must be
        // gone after the delete.
        File folder = new File(app.getFilesDir(), "firebase-storage/posts");
        assertFalse(new File(folder, post + "big").exists() || new File(folder, post + "small").exists());
        // The deleted row also leaves the list.
        assertFalse(Screens.texts(screen).contains("New words"));
    }

    @Test
    public void topicPostsPageByTimeAndByPoints() throws Exception {
        String topic = "T" + me;
        Store.put("topics/" + topic, "id", topic, "name", "WATER");
        // Post i is i minutes old and has i points. "Water 1" is therefore the newest post and
        // "Water 12" has the most points.
        for (int i = 1; i <= 12; i++) post(author, "Water " + i, i, i, "topicId", topic);
        Activity screen = Screens.open(new Intent(app, ATopicPosts.class).putExtra("topicId", topic));
        // Moves the clock on 600 ms so that delayed work on the screen runs before the lists are
        // read.
        Screens.idleFor(600);
        assertEquals("WATER", text(screen, R.id.a_topic_posts_text));
        RecyclerView latest = screen.findViewById(R.id.f_topic_posts_latest_rv);
        RecyclerView popular = screen.findViewById(R.id.f_topic_posts_popular_rv);
        // Newest first in LATEST (the one posted 1 minute ago), most points first in POPULAR.
        assertEquals("Water 1", firstDesc(latest));
        assertEquals("Water 12", firstDesc(popular));
        // 10 posts plus 3 ad slots make the 13 rows of the first page, and all 12 posts plus the
        // same 3 slots make 15 once the list is scrolled.
        pages(latest, 13, 15);
        pages(popular, 13, 15);

        // An empty topic offers to post in it.
        Screens.open(new Intent(app, ATopicPosts.class).putExtra("topicId", "EMPTY" + me));
        Screens.idleFor(600);
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog()).contains("This Topic has no Posts yet..."));
    }

    @Test
    public void locationTopUsersAndLatestPosts() throws Exception {
        // This user has 50 followers and the same assembly, so he ranks above the author's 9. The
        // reader has no assembly, so the list has exactly 2 rows.
        Store.put("users/U" + me, "username", "top" + me, "userid", "U" + me, "followers", 50, "assembly", place);
        // post() sets location_id and assembly to place, so all 12 posts belong to this location;
        // post 1 is the newest.
        for (int i = 1; i <= 12; i++) post(author, "Road works " + i, i, 0);
        Activity screen = Screens.open(new Intent(app, ALocationPosts.class).putExtra("location_id", place));
        Screens.idleFor(600);
        assertEquals("MAIN ROAD", text(screen, R.id.a_location_posts_name));
        RecyclerView users = screen.findViewById(R.id.f_location_top_users_rv);
        assertEquals(2, users.getAdapter().getItemCount());
        // Row 0 of the top users is the user with the most followers.
        assertEquals("top" + me, ((TextView) users.getLayoutManager().findViewByPosition(0).findViewById(R.id.rv_top_user_name)).getText().toString());
        assertEquals("Road works 1", firstDesc(screen.findViewById(R.id.f_location_posts_latest_rv)));
        pages(screen.findViewById(R.id.f_location_posts_latest_rv), 13, 15);
    }

    /** A post as the upload service writes it, made minutesAgo minutes ago; returns its id. */
    private String post(String user, String desc, int minutesAgo, int points, Object... more) {
        // nanoTime keeps ids apart within a run, even for posts written back to back.
        String id = "P" + System.nanoTime();
        // The fields alternate name and value. Defaults of views 5, likes 2 and shares 0 are the
        // starting counts that the tests' assertions assume.
        Object[] fields = {"postid", id, "userid", user, "type", "photo", "desc", desc, "bigurl", "file:///none/" + id,
                "smallurl", "file:///none/" + id, "location_id", place, "assembly", place, "views", 5, "likes", 2, "shares", 0,
                "points", points, "timestamp", new Timestamp(new Date(System.currentTimeMillis() - minutesAgo * 60000L))};
        // The caller's extra name-value pairs go after the defaults, for example topicId or
        // groupid.
        Object[] all = java.util.Arrays.copyOf(fields, fields.length + more.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        Store.put("posts/" + id, all);
        return id;
    }

    /** The list shows the first page, and the rest once it is scrolled; rows count the ad slots among the posts (13 for 10). */
    private static void pages(RecyclerView list, int first, int all) {
        assertEquals(first, list.getAdapter().getItemCount());
        // Scrolling 2000 px down reaches the end of the list, which is what asks for the next
        // page.
        list.scrollBy(0, 2000);
        Screens.idle();
        assertEquals(all, list.getAdapter().getItemCount());
    }

    /** Reports the post for the reason at this place in the list. */
    private static void report(Activity screen, int button, int reason) {
        click(screen, button);
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the reason by its position in the dialog's list before confirming with the
        // positive button.
        shadowOf(report).clickOnItem(reason);
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after each click lets the click's store writes and their callbacks finish before
        // the caller asserts.
        Screens.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String firstDesc(RecyclerView list) {
        // Row 0 must be laid out; findViewByPosition gives null for a row that is off screen.
        return ((TextView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.rv_posts_desc)).getText().toString();
    }

    @Test
    public void singlePostWithoutCountsTakesLikeShareAndReport() throws Exception {
        // This post is written without views, likes, shares, points or place, so the screen has to
        // treat the missing counts as 0.
        String post = "P" + System.nanoTime();
        Store.put("posts/" + post, "postid", post, "userid", author, "type", "photo", "desc", "No counts yet",
                "bigurl", "file:///none/" + post, "smallurl", "file:///none/" + post,
                "timestamp", new Timestamp(new Date()));
        Activity screen = Screens.open(new Intent(app, ASinglePost.class).putExtra("postid", post));
        // The missing likes field shows as 0, and a like makes it 1.
        assertEquals("0", text(screen, R.id.b_single_post_like_count));
        click(screen, R.id.b_single_post_like);
        assertEquals("1", text(screen, R.id.b_single_post_like_count));
        click(screen, R.id.b_single_post_share);
        assertEquals(1, done(Store.ref("posts/" + post).collection("share").get()).size());
        // The share chooser is dismissed so the report dialog becomes the latest alert dialog that
        // report() picks up.
        ShadowDialog.getLatestDialog().dismiss();
        report(screen, R.id.b_single_post_report, 2);
        assertTrue(Screens.texts(screen).contains("Feedback sent!"));
        // The failure message must not appear when the report is saved.
        assertFalse(Screens.texts(screen).contains("Please try again later.."));
    }

    @Test
    public void myPostsRefreshAndPagingOfflineAndWhileAPageIsOnItsWay() throws Exception {
        // The 12 posts are 1 to 12 minutes old; my posts has no ad slots, so the row count equals
        // the post count.
        for (int i = 1; i <= 12; i++) post(me, "Mine " + i, i, 0);
        Activity screen = Screens.open(new Intent(app, AMyPosts.class));
        RecyclerView list = screen.findViewById(R.id.a_my_posts_rv);
        SwipeRefreshLayout refresh = screen.findViewById(R.id.a_my_posts_srl);
        assertEquals(12, list.getAdapter().getItemCount());

        // Offline, a pull to refresh keeps the list and stops the spinner.
        online(false);
        // The pull is made while every network is marked disconnected.
        Screens.pull(refresh);
        assertFalse(refresh.isRefreshing());
        assertEquals(12, list.getAdapter().getItemCount());
        // A scroll offline does not keep paging off once the network is back.
        post(me, "Mine 13", 13, 0);
        // Scrolling to the end while offline asks for a page that cannot come. After going back
        // online, the small scroll up must page again and bring in "Mine 13".
        list.scrollBy(0, 100000);
        Screens.idle();
        online(true);
        list.scrollBy(0, -200);
        Screens.idle();
        assertEquals(13, list.getAdapter().getItemCount());

        // A page still on its way when the list is refreshed is not put ahead of the fresh first page.
        post(me, "Mine 14", 14, 0);
        list.scrollBy(0, 200);
        Screens.pull(refresh);
        Screens.idle();
        list.scrollToPosition(0);
        Screens.idle();
        // The newest post, "Mine 1", must still head the list once the late page and the refresh
        // have both landed.
        assertEquals("Mine 1", ((TextView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.rv_my_post_desc)).getText().toString());
    }

    @Test
    public void popularPagesOnPastPostsOfEqualPoints() throws Exception {
        String topic = "T" + me;
        Store.put("topics/" + topic, "id", topic, "name", "ROADS");
        // All 13 posts have 7 points, so paging by points must move on by time among equal scores.
        // That gives 13 rows at first and 13 posts plus 4 ad slots, 17 rows, after scrolling.
        for (int i = 1; i <= 13; i++) post(author, "Pothole " + i, i, 7, "topicId", topic);
        Activity screen = Screens.open(new Intent(app, ATopicPosts.class).putExtra("topicId", topic));
        Screens.idleFor(600);
        pages(screen.findViewById(R.id.f_topic_posts_popular_rv), 13, 17);
    }

    @Test
    public void pagesKeepTheirListsWhenTheirViewsAreMadeAgain() throws Exception {
        String topic = "T" + me;
        Store.put("topics/" + topic, "id", topic, "name", "WATER");
        for (int i = 1; i <= 3; i++) post(author, "Water " + i, i, i, "topicId", topic);
        AppCompatActivity topics = Screens.open(new Intent(app, ATopicPosts.class).putExtra("topicId", topic));
        Screens.idleFor(600);
        // The lists must fill their new views from what they had already loaded.
        remakeViews(topics);
        // Water 1 is the newest of the three and Water 3 has the most points.
        assertEquals("Water 1", firstDesc(topics.findViewById(R.id.f_topic_posts_latest_rv)));
        assertEquals("Water 3", firstDesc(topics.findViewById(R.id.f_topic_posts_popular_rv)));

        // A second user of the place, so the top users list has 2 rows: this user and the author.
        Store.put("users/U" + me, "username", "top" + me, "userid", "U" + me, "followers", 50, "assembly", place);
        AppCompatActivity location = Screens.open(new Intent(app, ALocationPosts.class).putExtra("location_id", place));
        Screens.idleFor(600);
        remakeViews(location);
        RecyclerView users = location.findViewById(R.id.f_location_top_users_rv);
        assertEquals(2, users.getAdapter().getItemCount());
        assertEquals("Water 1", firstDesc(location.findViewById(R.id.f_location_posts_latest_rv)));
        // A refresh of the new view shows what it loads.
        Store.put("users/V" + me, "username", "next" + me, "userid", "V" + me, "followers", 5, "assembly", place);
        Screens.pull(location.findViewById(R.id.f_location_top_users_srl));
        Screens.idle();
        assertEquals(3, users.getAdapter().getItemCount());
    }

    /** Destroys the views of the screen's pages and makes them again on the same fragments, as the back stack does. */
    private static void remakeViews(AppCompatActivity screen) {
        FragmentManager pages = screen.getSupportFragmentManager();
        for (Fragment page : pages.getFragments()) {
            // commitNow runs each detach and attach at once, so the view is destroyed and created
            // again on the same fragment object.
            pages.beginTransaction().detach(page).commitNow();
            pages.beginTransaction().attach(page).commitNow();
        }
        Screens.idle();
    }

    private void online(boolean connected) {
        // Starts from an online device. For offline, every reported network is then marked
        // disconnected.
        Screens.onlineDevice();
        if (connected) return;
        for (NetworkInfo info : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
    }

    @Test
    public void myPostsShareAPostWithoutShareCount() throws Exception {
        String post = post(me, "Lone post", 10, 0);
        // Deleting the shares field checks that sharing still records a share when the count is
        // missing.
        Store.ref("posts/" + post).update("shares", FieldValue.delete());
        Activity screen = Screens.open(new Intent(app, AMyPosts.class));
        click(screen, R.id.rv_my_post_share);
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog()).contains("Share via"));
        assertEquals(1, done(Store.ref("posts/" + post).collection("share").get()).size());
    }

    @Test
    public void userPostsRowReusedBeforeItsLookupsAnswer() throws Exception {
        // The group and the second location are looked up only by the oldest post, so they would
        // show on the reused row if a late lookup landed there.
        Store.put("groups/G" + me, "groupid", "G" + me, "groupname", "roadwatch");
        Store.put("location/R" + me, "location_id", "R" + me, "location_name", "RIVER SIDE", "location_type", "assembly");
        post(author, "Market day", 1, 0);
        for (int i = 2; i <= 5; i++) post(author, "Older " + i, 10 * i, 0);
        // The sixth and oldest post sits at position 7, after posts at 0, 1, 3, 4 and 6 and ad
        // slots at 2 and 5. It has a group, its own location and a like by the reader.
        String far = post(author, "Oldest", 100, 0, "groupid", "G" + me, "location_id", "R" + me);
        Store.put("posts/" + far + "/like/" + me, "userid", me);
        Activity screen = Screens.open(new Intent(app, AUserPosts.class).putExtra("userid", author));
        RecyclerView list = screen.findViewById(R.id.a_user_posts_rv);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // The first row is reused for the oldest post (at 7, after the ad slots 2 and 5) and back while its
        // group, place and like are still being looked up.
        list.getAdapter().bindViewHolder(first, 7);
        list.getAdapter().bindViewHolder(first, 0);
        Screens.idle();
        assertEquals("Market day", ((TextView) first.itemView.findViewById(R.id.rv_user_posts_desc)).getText().toString());
        // After the lookups answer, the row must still show row 0's data: no group, the place's
        // name and an empty heart.
        assertEquals(View.GONE, first.itemView.findViewById(R.id.rv_user_posts_group_text).getVisibility());
        assertEquals("MAIN ROAD", ((TextView) first.itemView.findViewById(R.id.rv_user_posts_location_text)).getText().toString());
        assertEquals(R.drawable.ic_heart_empty, shadowOf(((android.widget.ImageView) first.itemView.findViewById(R.id.rv_user_posts_like)).getDrawable()).getCreatedFromResId());

        // The same on my posts (no ad slots there).
        Store.put("posts/" + far, "postid", far, "userid", me, "type", "photo", "desc", "Oldest", "bigurl", "file:///none/" + far, "groupid", "G" + me,
                "location_id", "R" + me, "timestamp", new Timestamp(new Date(System.currentTimeMillis() - 100 * 60000L)));
        post(me, "Mine", 1, 0);
        // Five newer posts by the reader put the oldest one at position 5 of my posts.
        for (int i = 2; i <= 5; i++) post(me, "Mine " + i, 10 * i, 0);
        list = Screens.open(new Intent(app, AMyPosts.class)).findViewById(R.id.a_my_posts_rv);
        first = list.findViewHolderForAdapterPosition(0);
        list.getAdapter().bindViewHolder(first, 5);
        list.getAdapter().bindViewHolder(first, 0);
        Screens.idle();
        assertEquals("Mine", ((TextView) first.itemView.findViewById(R.id.rv_my_post_desc)).getText().toString());
        assertEquals(View.GONE, first.itemView.findViewById(R.id.rv_my_post_group_text).getVisibility());
        assertEquals("MAIN ROAD", ((TextView) first.itemView.findViewById(R.id.rv_my_posts_location_text)).getText().toString());
        assertEquals(R.drawable.ic_heart_empty, shadowOf(((android.widget.ImageView) first.itemView.findViewById(R.id.rv_my_post_like)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void userPostsDropPostsWithoutImage() throws Exception {
        String[] descs = {"First", "Second", "No image 1", "No image 2", "Fifth", "Sixth"};
        String[] ids = new String[descs.length];
        for (int i = 0; i < descs.length; i++) ids[i] = post(author, descs[i], i + 1, 0);
        // The third and fourth posts lose their large image URL and must be left out of the list.
        Store.ref("posts/" + ids[2]).update("bigurl", FieldValue.delete());
        Store.ref("posts/" + ids[3]).update("bigurl", FieldValue.delete());
        Activity screen = Screens.open(new Intent(app, AUserPosts.class).putExtra("userid", author));
        RecyclerView list = screen.findViewById(R.id.a_user_posts_rv);
        // Scrolling to the end loads every post, including those after the dropped ones.
        list.scrollBy(0, 5000);
        Screens.idle();
        // Each post dropped for lacking an image is recorded under notfound with its post id.
        assertTrue(Store.get("notfound/" + ids[2]).exists() && Store.get("notfound/" + ids[3]).exists());
        java.util.List<String> shown = new java.util.ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        // Every position is bound into a fresh holder. Ad rows have no description view, so the
        // null check skips them and only post rows are collected.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            TextView desc = row.itemView.findViewById(R.id.rv_user_posts_desc);
            if (desc != null) shown.add(desc.getText().toString());
        }
        assertEquals(java.util.Arrays.asList("First", "Second", "Fifth", "Sixth"), shown);
    }

    @Test
    public void userPostsReachTheLastOfAFewPosts() throws Exception {
        // Three posts are fewer than one page, so the list must reach the last of them without a
        // further page.
        for (int i = 1; i <= 3; i++) post(author, "Short " + i, i, 0);
        Activity screen = Screens.open(new Intent(app, AUserPosts.class).putExtra("userid", author));
        RecyclerView list = screen.findViewById(R.id.a_user_posts_rv);
        list.scrollBy(0, 5000);
        Screens.idle();
        // The screen's text is passed as the message so that a failure shows what was on screen.
        assertTrue(Screens.texts(screen), Screens.texts(screen).contains("Short 3"));
    }
}
