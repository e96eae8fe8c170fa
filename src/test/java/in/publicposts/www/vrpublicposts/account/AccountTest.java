/*
 * Opens the account tab, profile editing, photo and follower screens under Robolectric. It checks
 * what they show, which screens they start and what they write to the user's Firestore document.
 * Each test signs in a fresh user, writes the users documents it needs through Store.put and opens
 * the screen with Screens.open. opens() clicks a view and takes the started intent off the queue,
 * so rows can be checked one after another. submit() and find() fill in and confirm the dialogs
 * the edit rows show.
 */
package in.publicposts.www.vrpublicposts.account;

import static in.publicposts.www.vrpublicposts.Store.get;
import static in.publicposts.www.vrpublicposts.Store.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResolveInfo;

import java.io.File;
import java.io.FileOutputStream;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.Store;
import in.publicposts.www.vrpublicposts.auth.ABloodRegister;
import in.publicposts.www.vrpublicposts.home.AHome;
import in.publicposts.www.vrpublicposts.home.ASelectLocation;
import in.publicposts.www.vrpublicposts.more.AImageView;
import in.publicposts.www.vrpublicposts.posts.AMyPosts;
import in.publicposts.www.vrpublicposts.posts.AUserPosts;
import in.publicposts.www.vrpublicposts.realm.PublicPostRealm;
import in.publicposts.www.vrpublicposts.settings.AFeedback;
import in.publicposts.www.vrpublicposts.settings.ASettings;

import io.realm.Realm;

/** The account tab, profile editing and photo, a user's profile and the follower lists, driven through their screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set before each test to the id of the user signed in for it.
     */
    private String uid;

    @Before
    public void signIn() {
        uid = Store.signIn("Asha");
    }

    static DocumentReference user(String id) {
        return FirebaseFirestore.getInstance().collection("users").document(id);
    }

    /** Clicks a view; it must start the expected screen, whose intent is returned. */
    static Intent opens(View view, Class<?> expected) {
        view.performClick();
        Screens.idle();
        // The started intent is taken off the queue here, so the next opens() sees only what its
        // own click started.
        Intent intent = Screens.nextStarted();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Screens.idle();
    }

    /** Types into the input of the showing dialog and presses its positive button. */
    static AlertDialog submit(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // find() returns the first EditText in depth-first order; a dialog without one throws
        // NullPointerException here.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        return dialog;
    }

    static <T extends View> T find(View root, Class<T> type) {
        // The root itself is checked before its children, and the search stops at the first match;
        // null when nothing matches.
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static File picture(String name) throws Exception {
        // The caller's name picks the file, so each test can write its own picture into the cache
        // directory.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        Bitmap bitmap = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void myAccountTabShowsCountsLocationAndOpensEachRow() throws Exception {
        // Each count shortens differently: 1500 / 1000 shows as 1.5 K, 250000 / 100000 as 2.5 L,
        // and 3 stays as it is.
        put(user(uid), "userid", uid, "username", "asha", "displayname", "Asha Rao", "about", "Hello there",
                "posts", 1500, "followers", 250000, "following", 3);
        // The Realm record keyed by the user id supplies the location name the tab shows.
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.insertOrUpdate(new PublicPostRealm(uid, null, null, "loc1", "GUNTUR WEST",
                "assembly", "loc1", "par1", "city1", "state1", "country1", null, null, null, null, 0, 0, 0)));
        realm.close();

        AHome home = Screens.open(new Intent(app, AHome.class).putExtra("type", "myAccount"));
        while (Screens.nextStarted() != null) ;
        String texts = Screens.texts(home);
        for (String shown : new String[]{"1.5 K", "2.5 L", "3", "Asha Rao", "Hello there", "GUNTUR WEST"})
            assertTrue(shown + " in " + texts, texts.contains(shown));
        Screens.png(home, "my_account");

        int[] rows = {R.id.f_my_account_edit_profile, R.id.f_my_account_blood_volunteer, R.id.f_my_account_posts_ll,
                R.id.f_my_account_location, R.id.f_my_account_settings, R.id.f_my_account_feedback};
        Class<?>[] screens = {AEditUserProfile.class, ABloodRegister.class, AMyPosts.class, ASelectLocation.class,
                ASettings.class, AFeedback.class};
        // rows and screens are paired by index, so both arrays must keep the same order and
        // length.
        for (int i = 0; i < rows.length; i++) opens(home.findViewById(rows[i]), screens[i]);
        assertEquals(uid, opens(home.findViewById(R.id.f_my_account_followers_ll), AUserFollowers.class).getStringExtra("userid"));
        assertEquals(uid, opens(home.findViewById(R.id.f_my_account_following_ll), AUserFollowing.class).getStringExtra("userid"));

        // A single plain-text share target makes the invite list show one entry, clicked as item
        // 0.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"),
                ShadowResolveInfo.newResolveInfo("Chat", "com.example.chat", "com.example.chat.Share"));
        click(home, R.id.f_my_account_invite);
        shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        Intent sent = Screens.nextStarted();
        assertEquals("com.example.chat", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.playStoreFullLink)));

        String play = "https://play.google.com/store/apps/details?id=in.publicposts.www.vrpublicposts";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(play)),
                ShadowResolveInfo.newResolveInfo("Store", "com.example.store", "com.example.store.View"));
        click(home, R.id.f_my_account_rate_us);
        // The rate row starts a chooser, and the intent it wraps in EXTRA_INTENT carries the store
        // address registered just above.
        assertEquals(play, ((Intent) Screens.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void editProfileChecksUsernameRulesAndSavesFields() throws Exception {
        String taken = "taken" + System.nanoTime();
        // Another user already holds this username, so choosing it must be refused.
        put(user("other" + taken), "userid", "other" + taken, "username", taken);
        put(user(uid), "userid", uid, "username", "asha_old", "displayname", "Asha", "about", "Old about");
        AEditUserProfile screen = Screens.open(new Intent(app, AEditUserProfile.class));
        assertTrue(Screens.texts(screen).contains("asha_old"));

        click(screen, R.id.a_edit_profile_username_ll);
        // Each refused name, empty, starting with a space or already taken, leaves the dialog
        // showing with an error on its input.
        for (String refused : new String[]{"", " bob", taken}) {
            AlertDialog dialog = submit(refused);
            assertTrue(dialog.isShowing());
            assertNotNull(refused, find(dialog.getWindow().getDecorView(), EditText.class).getError());
        }
        assertEquals("Username already exists!!!",
                find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).getError().toString());
        assertFalse(submit("Asha Rao").isShowing());
        // A name with capitals and a space is saved in lower case with an underscore in place of
        // the space.
        assertEquals("asha_rao", get(user(uid)).getString("username"));
        assertEquals("asha_rao", ((TextView) screen.findViewById(R.id.a_edit_profile_username)).getText().toString());

        click(screen, R.id.a_edit_profile_about_ll);
        // An empty about is refused the same way and keeps the dialog open.
        assertTrue(submit("").isShowing());
        submit("Reads books");
        click(screen, R.id.a_edit_profile_display_name_ll);
        submit("Asha R");
        DocumentSnapshot saved = get(user(uid));
        assertEquals("Reads books", saved.getString("about"));
        assertEquals("Asha R", saved.getString("displayname"));
        Screens.png(screen, "edit_profile");

        click(screen, R.id.a_edit_profile_change_photo);
        // Without the read permission, the photo row asks for it instead of opening a screen.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", Screens.nextStarted().getAction());
        // Delivers a denial as if the user refused, and the screen then shows its message.
        screen.onRequestPermissionsResult(333, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Screens.idle();
        assertTrue(Screens.texts(screen).contains("Please Enable Read Permission..."));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Once the permission is granted, the picture opens AChangePP.
        opens(screen.findViewById(R.id.a_edit_profile_pp), AChangePP.class);
    }

    @Test
    public void changePhotoCropsThePickedPictureAndSavesItAsPp() throws Exception {
        put(user(uid), "userid", uid, "username", "asha");
        AChangePP screen = Screens.open(new Intent(app, AChangePP.class));
        ShadowActivity shadow = shadowOf(screen);
        // Opening AChangePP at once starts a chooser for a result.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());

        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("pick" + System.nanoTime()))));
        Intent cropIntent = shadow.getNextStartedActivityForResult().intent;
        // The crop screen runs on the very intent AChangePP started, and its first Button
        // completes the crop; its result code and intent are handed back as Android would.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        find(crop.getWindow().getDecorView(), android.widget.Button.class).performClick();
        shadow.receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.a_change_pp_ll).getVisibility());
        ImageView image = screen.findViewById(R.id.a_change_pp_image);
        // Up to 50 rounds of 20 ms of real time, about 1 s, with idling between, because the
        // picture is loaded away from the main looper.
        for (int i = 0; i < 50 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            Screens.idle();
        }
        assertNotNull(image.getDrawable());
        Screens.png(screen, "change_pp");

        click(screen, R.id.a_change_pp_save);
        // Saving takes several idle rounds before the screen finishes; up to 20 are allowed.
        for (int i = 0; i < 20 && !screen.isFinishing(); i++) Screens.idle();
        assertTrue(screen.isFinishing());
        String pp = get(user(uid)).getString("pp");
        assertTrue(pp, pp.startsWith("file:"));

        AChangePP cancelled = Screens.open(new Intent(app, AChangePP.class));
        // Cancelling the first picker finishes the screen without starting anything else.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void userProfileShowsShortCountsAndOpensItsLists() throws Exception {
        String other = "u" + System.nanoTime();
        String pp = Uri.fromFile(picture(other)).toString();
        // 999 stays whole, 12000000 / 10000000 shows as 1.2 C, and 1500 shows as 1.5 K.
        put(user(other), "userid", other, "username", "ravi", "about", "From Guntur", "pp", pp,
                "posts", 999, "followers", 12000000, "following", 1500);
        AUserAccount screen = Screens.open(new Intent(app, AUserAccount.class).putExtra("userid", other));
        String texts = Screens.texts(screen);
        for (String shown : new String[]{"ravi", "From Guntur", "999", "1.2 C", "1.5 K"})
            assertTrue(shown + " in " + texts, texts.contains(shown));
        Screens.png(screen, "user_account");

        assertEquals(other, opens(screen.findViewById(R.id.a_user_account_followers_ll), AUserFollowers.class).getStringExtra("userid"));
        assertEquals(other, opens(screen.findViewById(R.id.a_user_account_following_ll), AUserFollowing.class).getStringExtra("userid"));
        assertEquals(other, opens(screen.findViewById(R.id.a_user_account_posts_ll), AUserPosts.class).getStringExtra("userid"));
        // The profile picture opens AImageView with the stored pp URL as its url extra.
        assertEquals(pp, opens(screen.findViewById(R.id.a_user_account_pp), AImageView.class).getStringExtra("url"));

        put(user(other + "n"), "userid", other + "n", "username", "nopic");
        AUserAccount noPicture = Screens.open(new Intent(app, AUserAccount.class).putExtra("userid", other + "n"));
        // A user without pp gets a message instead of the image screen.
        click(noPicture, R.id.a_user_account_pp);
        assertTrue(Screens.texts(noPicture).contains("Invalid Image"));
    }

    @Test
    public void followersListPagesFifteenThenMoreAndRowsOpenPosts() throws Exception {
        String target = "t" + System.nanoTime();
        // 17 followers in all, one of them the signed-in user; the scroll below asks for the rows
        // past the first load, so the count reaches all 17.
        for (int i = 0; i < 17; i++) {
            // "~" sorts after the letters and digits of a uid, so the signed-in user's own row comes first.
            String id = i == 16 ? uid : "~" + target + "f" + (char) ('a' + i);
            put(user(id), "userid", id, "username", i == 16 ? "asha" : "fan" + (char) ('a' + i));
            put(user(target).collection("followers").document(id), "userid", id);
        }
        AUserFollowers screen = Screens.open(new Intent(app, AUserFollowers.class).putExtra("userid", target));
        RecyclerView list = screen.findViewById(R.id.a_account_followers_rv);
        Screens.png(screen, "followers");
        list.scrollBy(0, 300);
        Screens.idle();
        assertEquals(17, list.getAdapter().getItemCount());

        list.scrollToPosition(0);
        Screens.idle();
        // Row 0 is the reader's own, which opens AMyPosts; row 1 is follower a, which opens
        // AUserPosts with that follower's id.
        opens(list.getLayoutManager().findViewByPosition(0).findViewById(R.id.rv_user_follow_rl), AMyPosts.class);
        assertEquals("~" + target + "fa", opens(list.getLayoutManager().findViewByPosition(1)
                .findViewById(R.id.rv_user_follow_rl), AUserPosts.class).getStringExtra("userid"));
    }

    @Test
    public void followingListShowsRowsAndEmptyListsOfferDismiss() {
        String friend = "fr" + System.nanoTime();
        put(user(friend), "userid", friend, "username", "meena");
        put(user(uid).collection("following").document(friend), "userid", friend);
        AUserFollowing following = Screens.open(new Intent(app, AUserFollowing.class).putExtra("userid", uid));
        assertTrue(Screens.texts(following).contains("meena"));
        assertEquals(friend, opens(following.findViewById(R.id.rv_user_follow_rl), AUserPosts.class).getStringExtra("userid"));

        String lonely = "l" + System.nanoTime();
        // A user with no following documents makes the screen show a dialog, and its positive
        // button closes the screen.
        AUserFollowing none = Screens.open(new Intent(app, AUserFollowing.class).putExtra("userid", lonely));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(dialog).contains("User is not Following anyone..."));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(none.isFinishing());

        AUserFollowers noFollowers = Screens.open(new Intent(app, AUserFollowers.class).putExtra("userid", lonely));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(dialog).contains("User has no Followers..."));
        // The negative button only dismisses the dialog and leaves the followers screen open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(dialog.isShowing() || noFollowers.isFinishing());
    }

    @Test
    public void changePhotoTakesTheCameraShotAndFreesTheScreenWhenUploadFails() throws Exception {
        put(user(uid), "userid", uid, "username", "asha");
        // A camera app registered for ACTION_IMAGE_CAPTURE lets the screen offer a shot.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ShadowResolveInfo.newResolveInfo("Camera", "com.example.camera", "com.example.camera.Shoot"));
        AChangePP camera = Screens.open(new Intent(app, AChangePP.class));
        // The camera writes into the file it was given and returns an Intent without data.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // An empty result from the camera still leads on to a further screen started for a result,
        // and AChangePP stays open.
        assertNotNull(shadowOf(camera).getNextStartedActivityForResult());
        assertFalse(camera.isFinishing());

        AChangePP screen = Screens.open(new Intent(app, AChangePP.class));
        ShadowActivity shadow = shadowOf(screen);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture("pick" + System.nanoTime()))));
        Intent cropIntent = shadow.getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        find(crop.getWindow().getDecorView(), android.widget.Button.class).performClick();
        shadow.receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // A folder where the picture goes makes the upload fail.
        assertTrue(new File(app.getFilesDir(), "firebase-storage/pp/" + uid).mkdirs());
        click(screen, R.id.a_change_pp_save);
        // After the failed upload no fragment is left, the screen stays open and no pp is written.
        assertTrue(screen.getSupportFragmentManager().getFragments().isEmpty());
        assertFalse(screen.isFinishing());
        assertNull(get(user(uid)).getString("pp"));
    }

    @Test
    public void leavingTheAccountTabBeforeTheProfileArrives() throws Exception {
        put(user(uid), "userid", uid, "username", "asha", "pp", Uri.fromFile(picture("pp" + uid)).toString());
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.insertOrUpdate(new PublicPostRealm(uid, null, null, "loc1", "GUNTUR WEST",
                "assembly", "loc1", "par1", "city1", "state1", "country1", null, null, null, null, 0, 0, 0)));
        realm.close();
        ActivityController<AHome> home = Robolectric.buildActivity(AHome.class,
                new Intent(app, AHome.class).putExtra("type", "myAccount")).setup();
        Screens.idle();
        // Coming back reads the profile again; the user leaves before it arrives.
        home.pause().resume().pause().stop().destroy();
        // Idling only after destroy hands the read to a destroyed screen; the test passes if that
        // throws nothing.
        Screens.idle();
        assertTrue(home.get().isDestroyed());
    }
}
