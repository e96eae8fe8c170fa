/*
 * Robolectric tests of AImageView, which shows the image at the url extra with the name extra
 * beside it, and closes with a toast when the url is missing.
 */
package in.publicposts.www.vrpublicposts.more;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.Screens;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AImageViewTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheImageWithItsName() throws Exception {
        // A solid 40 by 30 PNG in the cache directory, opened through a file Uri, so the load
        // needs no network.
        File photo = new File(app.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x2E, 0x7D, 0x32));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AImageView screen = Screens.open(new Intent(app, AImageView.class)
                .putExtra("url", Uri.fromFile(photo).toString()).putExtra("name", "Ann Lee"));
        ImageView image = screen.findViewById(R.id.a_image_view_iv);
        // Waits up to 100 rounds of 20 ms, about 2 seconds, idling each time, since the image is
        // set only once its loading finishes and not when the screen opens.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            Screens.idle();
        }
        assertNotNull(image.getDrawable());
        assertEquals("Ann Lee", ((TextView) screen.findViewById(R.id.a_image_view_name)).getText().toString());
    }

    @Test
    public void missingUrlSaysInvalidAndCloses() {
        // No url extra at all.
        AImageView screen = Screens.open(new Intent(app, AImageView.class));
        assertEquals("Invalid Image", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
