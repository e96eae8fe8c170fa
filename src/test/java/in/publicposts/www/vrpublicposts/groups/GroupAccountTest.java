/*
 * Drives the group profile, the admin's edit screen and the photo-change screen under Robolectric,
 * then checks what each screen shows and what it writes back to the store. A @Before method signs
 * in an admin and writes one group document, whose id every test reads from gid. Each test opens
 * screens by that id, taps views, idles the main looper through Screens, and re-reads stored
 * documents to confirm the effect. The photo test must run its steps in order: permission answer,
 * chooser result, a real cropper activity, then the save tap, because each screen is only started
 * by the step before it.
 */
package in.publicposts.www.vrpublicposts.groups;

import static in.publicposts.www.vrpublicposts.Store.get;
import static in.publicposts.www.vrpublicposts.Store.open;
import static in.publicposts.www.vrpublicposts.Store.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.Store;

/** The group's profile, the admin's edit screen and the group photo through the crop stand-in and Storage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GroupAccountTest {

    /**
     * Id of the group written before each test. It is built from the uid plus System.nanoTime(),
     * so every test gets a group id that earlier tests did not use.
     */
    private String gid;

    @Before
    public void groupOfSignedInAdmin() {
        String uid = Store.signIn("Ada");
        gid = uid + System.nanoTime();
        // members is 1500 so that the profile test can check its short form "1.5 K". The about,
        // website and address values are the texts that test expects on screen.
        put("groups/" + gid, "groupid", gid, "groupname", "hill_walkers", "admin", uid, "members", 1500L,
                "about", "Walks every Sunday", "website", "walkers.example.org", "address", "Main Street 1");
    }

    @Test
    public void groupProfileShowsTheGroupAndOpensItsPhoto() throws Exception {
        AGroupAccount profile = open(AGroupAccount.class, gid);
        // Screens.texts gathers the screen's visible text. Each expected value must appear as is,
        // the member count only in its short form.
        for (String shown : new String[]{"hill_walkers", "1.5 K", "Walks every Sunday", "walkers.example.org", "Main Street 1"})
            assertTrue(shown, Screens.texts(profile).contains(shown));
        Screens.png(profile, "group_account");
        // The group has no grouppp field yet, so tapping the photo shows "Invalid Image" in place
        // of opening a viewer. The looper is idled so the message is posted before the texts are
        // read.
        profile.findViewById(R.id.a_group_account_pp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.texts(profile).contains("Invalid Image"));

        // After grouppp is set, a newly opened profile is tapped so it reads the updated document.
        // It hands the photo's url on as the "url" extra of the next started screen.
        Store.ref("groups/" + gid).update("grouppp", "file:///photo.jpg");
        open(AGroupAccount.class, gid).findViewById(R.id.a_group_account_pp).performClick();
        assertEquals("file:///photo.jpg", Screens.nextStarted().getStringExtra("url"));
    }

    /**
     * Depth-first search for the first EditText in a view tree. It returns the view itself if it
     * is one, otherwise the first match among its children in child order, or null when the tree
     * holds none. The loop condition re-checks instanceof, so a leaf view ends the search without
     * a bad cast.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Taps a row, types into its dialog and taps "Check"; returns the dialog's field. */
    private EditText answer(Activity screen, int row, String text) {
        screen.findViewById(row).performClick();
        // The dialog opened by the row tap is taken as the latest one shown. The cast expects the
        // androidx AlertDialog, not the platform one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = field(dialog.getWindow().getDecorView());
        input.setText(text);
        // Taps the positive button, then idles, so any check the screen makes against the store
        // has answered before the caller reads the field's error or the dialog's state.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        return input;
    }

    @Test
    public void adminEditsWebsiteAndNameUnderTheirRules() throws Exception {
        // A second group already named taken_name, so the name check finds a clash. Its id only
        // has to differ from gid.
        put("groups/x" + gid, "groupname", "taken_name");
        AGroupAdminAccount admin = open(AGroupAdminAccount.class, gid);
        assertTrue(Screens.texts(admin).contains("hill_walkers"));
        Screens.png(admin, "group_admin_account");

        // An invalid website sets an error on the field and keeps the dialog showing. A valid one
        // closes it, and the last checks show it was saved.
        assertEquals("Enter valid Website", answer(admin, R.id.a_group_admin_account_website_ll, "not a site").getError());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        answer(admin, R.id.a_group_admin_account_website_ll, "walk.example.com");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // "Taken Name" clashes with the stored taken_name, and "Hill Runners" is later stored as
        // hill_runners. So the name is lower-cased, with spaces turned to underscores, both before
        // the lookup and before saving.
        assertEquals("Group Name already taken...", answer(admin, R.id.a_group_admin_account_groupname_ll, "Taken Name").getError());
        // A leading space plus a single letter fails the name rule. The expected message ends in a
        // space, exactly as the screen sets it.
        assertEquals("Enter valid Group Name ", answer(admin, R.id.a_group_admin_account_groupname_ll, " x").getError());
        answer(admin, R.id.a_group_admin_account_groupname_ll, "Hill Runners");

        // The document is read again after all the edits: only the accepted website and name
        // reached it, and the screen shows the new name.
        assertEquals("walk.example.com", get("groups/" + gid).getString("website"));
        assertEquals("hill_runners", get("groups/" + gid).getString("groupname"));
        assertTrue(Screens.texts(admin).contains("hill_runners"));
    }

    @Test
    public void groupPhotoIsCroppedUploadedAndSetOnTheGroup() throws Exception {
        AGroupAdminAccount admin = open(AGroupAdminAccount.class, gid);
        admin.findViewById(R.id.a_group_admin_account_change_photo).performClick();
        // Change photo first asks for READ_EXTERNAL_STORAGE. The test answers that request by hand
        // with code 333 and result 0 (granted), after which the screen starts AChangeGroupPP,
        // opened here from the started intent.
        assertEquals("android.permission.READ_EXTERNAL_STORAGE", shadowOf(admin).getLastRequestedPermission().requestedPermissions[0]);
        admin.onRequestPermissionsResult(333, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, new int[]{0});
        AChangeGroupPP change = Screens.open(Screens.nextStarted());

        // A 300 by 200 solid-colour bitmap written as PNG to the app cache becomes the file the
        // chooser returns.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0, 150, 136));
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity shadow = shadowOf(change);
        // The change screen starts a chooser for a result on its own. The test answers it with
        // RESULT_OK and the picked file's Uri as data.
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked image leads to a crop request with the cropper's request code. The cropper is
        // built from that same intent so it loads the picked file.
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ((ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        shadow.receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Twenty rounds of 50 ms give about one second for the preview to load before its layout
        // is checked.
        for (int i = 0; i < 20; i++) { // Glide decodes on its own threads
            Thread.sleep(50);
            Screens.idle();
        }
        // The preview layout becomes visible only once the cropped image has loaded.
        assertEquals(View.VISIBLE, change.findViewById(R.id.a_change_pp_ll).getVisibility());
        Screens.png(change, "change_group_pp");

        // Save uploads the photo and finishes the screen. The group's grouppp then holds a url
        // containing grouppp/ and the gid, and the stored photo exists.
        change.findViewById(R.id.a_change_pp_save).performClick();
        Screens.idle();
        assertTrue(change.isFinishing());
        assertTrue(get("groups/" + gid).getString("grouppp").contains("grouppp/" + gid));
        assertTrue(Store.hasGroupPhoto(gid));
    }
}
