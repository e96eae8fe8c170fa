/*
 * Drives the home screen's feed of posts under Robolectric and checks what each action on a post
 * row shows and writes to Firestore. Each test signs up a reader and a post author under one fresh
 * suffix and opens the home screen. It then finds the row at adapter position 0 through row(),
 * clicks that row's views, and runs the queued callbacks with Screens.idle(). Written documents
 * are read back through Store.get(). The like sound is observed by setting the MediaPlayer media
 * info and capturing the player the app creates.
 */
package app.adapters;

import static in.publicposts.www.vrpublicposts.Store.get;
import static in.publicposts.www.vrpublicposts.home.HomeData.db;
import static in.publicposts.www.vrpublicposts.home.HomeData.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.Store;
import in.publicposts.www.vrpublicposts.home.AHome;
import in.publicposts.www.vrpublicposts.home.HomeData;
import in.publicposts.www.vrpublicposts.posts.ASinglePost;

/** The actions of a post row in the For You feed, as the home screen shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeedAdapterTest {

    /**
     * n is a nanoTime suffix shared by every id a test writes, so documents left by earlier tests
     * in the same store never match; me is the signed-in reader and author is the one who wrote
     * the post.
     */
    String me, author, n;

    @Before
    public void signIn() {
        n = "" + System.nanoTime();
        author = HomeData.user(n + "a");
        me = HomeData.user(n);
        HomeData.settle(me, n);
        post("p" + n, author, "lake " + n, n, 5, 10);
    }

    /**
     * Row 0 must already be laid out: findViewHolderForAdapterPosition returns null otherwise, and
     * this throws NullPointerException.
     */
    static View row(AHome home) {
        return ((RecyclerView) home.findViewById(R.id.f_home_rv)).findViewHolderForAdapterPosition(0).itemView;
    }

    static AHome home() {
        return Screens.open(new Intent(RuntimeEnvironment.getApplication(), AHome.class));
    }

    @Test
    public void likeFollowAndReportAreWrittenForThePost() {
        // The one-slot array lets the create listener below hand out the player the app makes when
        // a post is liked.
        MediaPlayer[] sound = {null};
        // MediaInfo(300, 0) gives every sound a 300 ms length and no preparation delay, so a
        // started sound plays at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound[0] = player);
        AHome home = home();
        View row = row(home);
        assertEquals("Hari " + n + "a", ((TextView) row.findViewById(R.id.rv_posts_name)).getText().toString());
        row.findViewById(R.id.rv_posts_like).performClick();
        Screens.idle();
        // The like raises the count shown on the row from nothing to 1 and starts the captured
        // player.
        assertEquals("1", ((TextView) row.findViewById(R.id.rv_posts_like_count)).getText().toString());
        assertTrue(sound[0].isPlaying());
        // The like is stored in the post's like subcollection under the liker's id, so one user
        // holds at most one like document per post.
        assertEquals(me, get(db().collection("posts").document("p" + n).collection("like").document(me)).getString("userid"));

        TextView follow = row.findViewById(R.id.rv_posts_follow);
        assertEquals(View.VISIBLE, follow.getVisibility());
        follow.performClick();
        Screens.idle();
        // Following hides the button and writes both sides: a following entry under the reader and
        // a followers entry under the author.
        assertEquals(View.GONE, follow.getVisibility());
        assertTrue(get(db().collection("users").document(me).collection("following").document(author)).exists());
        assertTrue(get(db().collection("users").document(author).collection("followers").document(me)).exists());

        row.findViewById(R.id.rv_posts_report).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing the positive button with no reason selected must not write a report.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // The report id is the post id followed by the reporter's id, so a second report by the
        // same user on the same post lands on the same document.
        DocumentReference report = db().collection("reports").document("p" + n + me);
        assertFalse("no reason chosen, nothing sent", get(report).exists());
        row.findViewById(R.id.rv_posts_report).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the reason list is the one saved as False News; the report also names the
        // post's author in toUserid.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals("False News", get(report).getString("reason"));
        assertEquals(author, get(report).getString("toUserid"));
    }

    @Test
    public void aSharedLinkOpensThePostInTheApp() throws Exception {
        ComponentName messenger = new ComponentName("org.example.chat", "org.example.chat.Send");
        // An activity accepting ACTION_SEND of text/plain is registered so the app's share list
        // offers exactly one target, clicked as item 0.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(messenger);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(messenger, filter);
        AHome home = home();
        row(home).findViewById(R.id.rv_posts_share).performClick();
        Screens.idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent shared = Screens.nextStarted();
        assertEquals("org.example.chat", shared.getPackage());
        // The shared text carries the post's text on its first line and a link to the post on its
        // second; text[1] is later opened as a VIEW intent aimed at the home screen.
        String[] text = shared.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        assertEquals("lake " + n, text[0]);
        // Sharing also records one document in the post's share subcollection.
        assertEquals(1, Store.done(db().collection("posts").document("p" + n).collection("share").get()).size());

        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(text[1]), RuntimeEnvironment.getApplication(), AHome.class);
        Screens.open(open);
        Intent single = Screens.nextStarted();
        // The home screen passes the link on by starting ASinglePost with the post id taken from
        // it.
        assertEquals(ASinglePost.class.getName(), single.getComponent().getClassName());
        assertEquals("p" + n, single.getStringExtra("postid"));
    }

    @Test
    public void aPostWithoutImageIsDropped() {
        // set() replaces the whole post document, so the rewritten post has no image URL fields,
        // though it still names its author, type, city and time.
        Store.put(db().collection("posts").document("p" + n), "postid", "p" + n, "userid", author, "type", "photo",
                "city", "C" + n, "timestamp", new java.util.Date(), "day", 0L, "points", 0L);
        AHome home = home();
        // With the post dropped the adapter holds one row, and the post's id is written to a
        // notfound document of the same id.
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.f_home_rv)).getAdapter().getItemCount());
        assertEquals("p" + n, get(db().collection("notfound").document("p" + n)).getString("postid"));
    }

    @Test
    public void aPostWithoutImagePastTheAdRowIsDroppedAndTheListTold() {
        post("b" + n, author, "b " + n, n, 4, 20);
        post("z" + n, author, "z " + n, n, 3, 30);
        // Only z loses its bigurl field; the other two posts stay complete.
        Store.done(db().collection("posts").document("z" + n).update("bigurl", FieldValue.delete()));
        RecyclerView list = home().findViewById(R.id.f_home_rv);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // told follows what the adapter reports to observers: onChanged takes the full count
        // again, onItemRangeRemoved subtracts the removed rows. Starting from the count at
        // opening, a removal of 1 row must bring it down to the real count.
        int[] told = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = adapter.getItemCount();
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                told[0] -= count;
            }
        });
        // Scrolling 3000 px binds the rows further down the list, which is where z is met without
        // its image.
        list.scrollBy(0, 3000);
        Screens.idle();
        assertTrue(get(db().collection("notfound").document("z" + n)).exists());
        assertEquals(2, adapter.getItemCount());
        // Three posts less the dropped one leave 2 rows; told also reaching 2 shows the removal
        // was announced to the list and not only made in the data.
        assertEquals("rows the list was told of", 2, told[0]);
    }

    @Test
    public void aRecycledRowShowsTheFollowButtonOfItsOwnPost() {
        String followed = "f" + n;
        post("p2" + n, followed, "two " + n, n, 4, 20);
        post("p3" + n, "o" + n, "three " + n, n, 3, 30);
        // The reader follows the author of p2 before the feed opens; the shared check then rebinds
        // one row between posts of followed and unfollowed authors.
        Store.put(db().collection("users").document(me).collection("following").document(followed), "userid", followed);
        RecyclerView list = home().findViewById(R.id.f_home_rv);
        Screens.assertFollowButtonKeepsToItsRow(list, R.id.rv_posts_follow);
    }

    @Test
    public void theLikeSoundIsReleasedOnceItHasPlayed() {
        MediaPlayer[] sound = {null};
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound[0] = player);
        row(home()).findViewById(R.id.rv_posts_like).performClick();
        // 1000 ms of looper time runs past the 300 ms length set above, so playback completes; END
        // is the state a MediaPlayer reaches after release().
        Screens.idleFor(1000);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound[0]).getState());
    }
}
