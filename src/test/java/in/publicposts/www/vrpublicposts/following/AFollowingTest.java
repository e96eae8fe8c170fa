/*
 * Tests the grid AFollowing shows. For each user the signed-in account follows there is one cell
 * with that user's newest post and name, and clicking it opens that user's posts. Data goes
 * through Store.put into users, the account's following subcollection and posts. Pictures are
 * one-colour PNGs in the cache dir, so the centre pixel tells which post was loaded. Native
 * graphics and a fixed 360x640dp xhdpi screen give cells real sizes, and the grid is also captured
 * as a PNG.
 */
package in.publicposts.www.vrpublicposts.following;

import static in.publicposts.www.vrpublicposts.Store.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.Store;
import in.publicposts.www.vrpublicposts.posts.AUserPosts;
import in.publicposts.www.vrpublicposts.search.ASearch;
import android.widget.TextView;

/** The grid of the newest post of each followed user (AFollowing, which no screen starts: run by its intent). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AFollowingTest {

    /**
     * Id of the signed-in account that follows the users written by each test.
     */
    private String uid;

    @Before
    public void signIn() {
        uid = Store.signIn("Farah");
    }

    /**
     * Writes a 40x40 bitmap filled with one colour as a PNG and returns its file URI. A post's
     * bigurl then points at a local picture whose centre pixel is known.
     */
    private static String picture(String name, int colour) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return android.net.Uri.fromFile(file).toString();
    }

    @Test
    public void gridShowsNewestPostOfEachFollowedUserInSquaresAndOpensTheirPosts() throws Exception {
        // nanoTime suffixes keep each test's users apart from those of other tests.
        String anil = "an" + System.nanoTime();
        String bala = "ba" + System.nanoTime();
        put("users/" + anil, "userid", anil, "username", "anil");
        put("users/" + bala, "userid", bala, "username", "bala");
        put("users/" + uid + "/following/" + anil, "userid", anil);
        put("users/" + uid + "/following/" + bala, "userid", bala);
        // Anil has two posts with timestamps 1000 and 2000 ms, and only the later one (0xFF2E7D32)
        // is expected in the grid.
        put("posts/" + anil + "old", "postid", anil + "old", "userid", anil, "bigurl", picture(anil + "old", 0xFFC62828),
                "timestamp", new Date(1000));
        put("posts/" + anil + "new", "postid", anil + "new", "userid", anil, "bigurl", picture(anil + "new", 0xFF2E7D32),
                "timestamp", new Date(2000));
        put("posts/" + bala + "p", "postid", bala + "p", "userid", bala, "bigurl", picture(bala, 0xFF1565C0),
                "timestamp", new Date(1500));
        // Ten more followed users, each with one post, sort after these two: the grid takes 10 and then pages on.
        for (int i = 0; i < 10; i++) {
            String more = "zz" + anil + i;
            put("users/" + uid + "/following/" + more, "userid", more);
            put("posts/" + more, "postid", more, "userid", more, "bigurl", picture(more, 0xFF1565C0), "timestamp", new Date(i));
        }

        AFollowing screen = Screens.open(new Intent(RuntimeEnvironment.getApplication(), AFollowing.class));
        RecyclerView grid = screen.findViewById(R.id.f_following_rv);
        // Scrolling down loads the next page. The 2 named users plus the 10 extra ones give 12
        // cells.
        grid.scrollBy(0, 200);
        Screens.idle();
        assertEquals(12, grid.getAdapter().getItemCount());
        // Back at the top, so the first cells are laid out for the name and picture checks.
        grid.scrollToPosition(0);
        Screens.idle();
        String texts = Screens.texts(screen);
        assertTrue(texts, texts.contains("anil") && texts.contains("bala"));

        View anilCell = grid.getChildAt(0);
        ImageView image = anilCell.findViewById(R.id.rv_following_image);
        // The picture arrives asynchronously, so this polls at most 50 times, 20 ms apart, until a
        // bitmap is set.
        for (int i = 0; i < 50 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            Screens.idle();
        }
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The centre pixel must be the newer post's colour, not the older post's 0xFFC62828.
        assertEquals(0xFF2E7D32, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        // Cells must be square with a positive width.
        assertTrue(image.getWidth() > 0 && image.getHeight() == image.getWidth());
        Screens.png(screen, "following_grid");

        // Clicking the cell's layout should start AUserPosts with that user's id in the userid
        // extra.
        anilCell.findViewById(R.id.rv_following_rl).performClick();
        Intent opened = Screens.nextStarted();
        assertEquals(AUserPosts.class.getName(), opened.getComponent().getClassName());
        assertEquals(anil, opened.getStringExtra("userid"));
    }

    @Test
    public void followingNobodyOffersSearch() {
        // With nobody followed, a dialog offers search. Its positive button starts ASearch and the
        // grid stays empty.
        AFollowing screen = Screens.open(new Intent(RuntimeEnvironment.getApplication(), AFollowing.class));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(dialog).contains("You are not following anyone..."));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ASearch.class.getName(), Screens.nextStarted().getComponent().getClassName());
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.f_following_rv)).getAdapter().getItemCount());
    }

    @Test
    public void aReusedCellShowsItsOwnAuthor() throws Exception {
        String anil = "an" + System.nanoTime();
        String bala = "ba" + System.nanoTime();
        // Only anil has a picture, so only anil's name is kept: bala's is looked up at every bind.
        put("users/" + anil, "userid", anil, "username", "anil", "pp", picture(anil + "pp", 0xFF2E7D32));
        put("users/" + bala, "userid", bala, "username", "bala");
        put("users/" + uid + "/following/" + anil, "userid", anil);
        put("users/" + uid + "/following/" + bala, "userid", bala);
        put("posts/" + anil, "postid", anil, "userid", anil, "bigurl", picture(anil, 0xFF2E7D32), "timestamp", new Date(2000));
        put("posts/" + bala, "postid", bala, "userid", bala, "bigurl", picture(bala, 0xFF1565C0), "timestamp", new Date(1000));
        AFollowing screen = Screens.open(new Intent(RuntimeEnvironment.getApplication(), AFollowing.class));
        RecyclerView grid = screen.findViewById(R.id.f_following_rv);
        // The test does not rely on cell order: a is anil's adapter position, found from the name
        // bound at position 0.
        int a = "anil".contentEquals(((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rv_following_name)).getText()) ? 0 : 1;
        RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(a);
        // Binding anil's cell to bala's row and back imitates a recycled view. Anil's name must
        // win over bala's lookup, which may still be pending.
        grid.getAdapter().bindViewHolder(cell, 1 - a);
        grid.getAdapter().bindViewHolder(cell, a);
        Screens.idle();
        assertEquals("anil", ((TextView) cell.itemView.findViewById(R.id.rv_following_name)).getText().toString());
    }
}
