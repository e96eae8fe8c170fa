/*
 * Drives the post composer under Robolectric from start to upload. Each test signs in, seeds a
 * city and an assembly location in the store, and opens ANewPost the way other screens do. Tests
 * walk through the gallery chooser, the crop screen, and the location, group and topic pickers. A
 * post click should finish the screen and start the upload service with the choices as extras. The
 * handle helper then runs that service's onHandleIntent on a worker thread while the main looper
 * is idled. This lets the test check the written post document, the stored image files, the
 * notification and the lists the post appears in.
 */
package in.publicposts.www.vrpublicposts.newpost;

import static in.publicposts.www.vrpublicposts.Store.done;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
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
import in.publicposts.www.vrpublicposts.auth.ALogin;
import in.publicposts.www.vrpublicposts.groups.ACreateGroup;
import in.publicposts.www.vrpublicposts.home.ASelectLocation;
import in.publicposts.www.vrpublicposts.posts.ALocationPosts;
import in.publicposts.www.vrpublicposts.posts.ATopicPosts;
import in.publicposts.www.vrpublicposts.posts.AUserPosts;
import in.publicposts.www.vrpublicposts.realm.PublicPostRealm;
import io.realm.Realm;

/** Composing a post: picture from the gallery through the crop screen, the pickers, and the upload that follows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ANewPostTest {

    /**
     * Application context that every intent in these tests is built from.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private String uid, city, place;

    @Before
    public void setUp() {
        // The city and place ids are built from the signed-in uid, so the documents seeded here
        // are keyed to this test's user.
        uid = Store.signIn("writer");
        city = "CITY" + uid;
        place = "PLACE" + uid;
        Store.put("location/" + city, "location_id", city, "location_name", "HILL TOWN", "location_type", "city", "city", city,
                "state", "ST", "country", "IN", "valid", true);
        // The assembly location names the city in its "city" field, so a lookup by city finds both
        // documents; the location picker test counts exactly these 2.
        Store.put("location/" + place, "location_id", place, "location_name", "MAIN ROAD", "location_type", "assembly",
                "assembly", place, "city", city, "state", "ST", "country", "IN", "valid", true);
        Store.put("users/" + uid, "username", "writer" + uid, "userid", uid);
    }

    @Test
    public void postFromLocationScreenIsUploadedAndShowsInItsLists() throws Exception {
        Screens.open(new Intent(app, ALocationPosts.class).putExtra("location_id", place)).findViewById(R.id.a_location_posts_new_post).performClick();
        // The intent the location screen started is opened as the composer, so the location_id it
        // carried is what names the location.
        ANewPost screen = Screens.open(Screens.nextStarted());
        assertEquals("MAIN ROAD", text(screen, R.id.a_new_post_location_name));
        pickPicture(screen);

        // A new topic: typed in the topic picker, offered as "STREET_LIGHTS", created through the sheet.
        screen.findViewById(R.id.a_new_post_topic_btn).performClick();
        Screens.idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.new_post_topics_search_edit_text)).setText("street lights");
        // Gives the main looper 600 ms so the typed search has been handled before the "create new
        // topic" offer is read.
        Screens.idleFor(600);
        // The typed "street lights" is offered upper-cased, with the space turned into an
        // underscore, and shown in quotes.
        assertEquals("\"STREET_LIGHTS\"", ((TextView) picker.findViewById(R.id.new_post_topics_create_new_topic)).getText().toString());
        picker.findViewById(R.id.new_post_topics_create_new_topic_rl).performClick();
        Screens.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.b_create_topic_create_btn).performClick();
        Screens.idle();
        assertEquals("#STREET_LIGHTS", text(screen, R.id.a_new_post_topic_name));
        // The topic is found by city rather than by id, because its id is generated; it must start
        // with the uid, exist under topics/, and point its location_id at the city, not the place.
        DocumentSnapshot topic = done(FirebaseFirestore.getInstance().collection("topics").whereEqualTo("city", city).get()).getDocuments().get(0);
        String topicId = topic.getString("id");
        assertTrue(topicId.startsWith(uid) && Store.get("topics/" + topicId).exists());
        assertEquals("STREET_LIGHTS", topic.getString("name"));
        assertEquals(city, topic.getString("location_id"));

        ((EditText) screen.findViewById(R.id.a_new_post_desc)).setText("Lights are out on main road");
        // Saves a screenshot of the filled-in composer and prints its path.
        System.out.println("Saved " + Screens.png(screen, "new_post").getAbsolutePath());
        screen.findViewById(R.id.a_new_post_post_btn).performClick();
        // A post click finishes the composer and hands the work to a started service; the postid
        // extra is fourteen digits followed by the uid.
        assertTrue(screen.isFinishing());
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        String postId = upload.getStringExtra("postid");
        assertTrue(postId.matches("\\d{14}" + uid));

        // Runs the upload service on the captured intent so the post document and image files
        // exist before they are read back.
        handle(upload);
        DocumentSnapshot post = Store.get("posts/" + postId);
        String[] expected = {"desc", "Lights are out on main road", "userid", uid, "location_id", place, "assembly", place,
                "city", city, "country", "IN", "topicId", topicId, "topic", "STREET_LIGHTS", "type", "photo", "inputType", "gallery"};
        // expected holds flat key/value pairs, so the loop steps by 2, and the key doubles as the
        // failure message.
        for (int i = 0; i < expected.length; i += 2) assertEquals(expected[i], expected[i + 1], post.getString(expected[i]));
        assertNull(post.getString("groupid"));
        assertTrue(post.getBoolean("valid") && post.getLong("likes") == 0 && post.getTimestamp("timestamp") != null);
        File big = new File(Uri.parse(post.getString("bigurl")).getPath());
        File small = new File(Uri.parse(post.getString("smallurl")).getPath());
        assertEquals(postId + "big", big.getName());
        assertEquals(postId + "small", small.getName());
        // Both images are stored as files named after the post id; the small one must hold data
        // and be smaller than the big one.
        assertTrue(small.length() > 0 && small.length() < big.length());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The upload service posts notification id 1, whose title reports completion.
        assertEquals("Upload Complete", shadowOf(notifications).getNotification(1).extras.getString("android.title"));

        // The new post shows in its location's, topic's and author's lists.
        Intent[] lists = {new Intent(app, ALocationPosts.class).putExtra("location_id", place),
                new Intent(app, ATopicPosts.class).putExtra("topicId", topicId), new Intent(app, AUserPosts.class).putExtra("userid", uid)};
        for (Intent list : lists) {
            Activity shown = Screens.open(list);
            // Each list screen gets 600 ms of looper time to load before its texts are searched;
            // the texts themselves are the failure message.
            Screens.idleFor(600);
            assertTrue(Screens.texts(shown), Screens.texts(shown).contains("Lights are out on main road"));
        }
    }

    @Test
    public void postFromTopicScreenCarriesTheTopicAndTheKeptLocation() throws Exception {
        // The topic document carries only id, name and city, which is enough for the topic screen
        // and the composer to name it.
        Store.put("topics/T" + uid, "id", "T" + uid, "name", "WATER", "city", city);
        Screens.open(new Intent(app, ATopicPosts.class).putExtra("topicId", "T" + uid)).findViewById(R.id.a_topic_posts_new_post).performClick();
        // The location kept for the user when it was chosen, as the location picker keeps it.
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.insertOrUpdate(new PublicPostRealm(uid, null, null, place, "MAIN ROAD", "assembly", place,
                null, city, null, "IN", null, null, null, null, 0, 0, 0)));
        realm.close();
        ANewPost screen = Screens.open(Screens.nextStarted());
        assertEquals("#WATER", text(screen, R.id.a_new_post_topic_name));
        assertEquals("MAIN ROAD", text(screen, R.id.a_new_post_location_name));
        pickPicture(screen);
        screen.findViewById(R.id.a_new_post_post_btn).performClick();
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The upload intent carries the topic from the topic screen and the location from the kept
        // record; desc is absent because no text was typed.
        assertEquals("WATER", upload.getStringExtra("topic"));
        assertEquals("T" + uid, upload.getStringExtra("topicId"));
        assertEquals(place, upload.getStringExtra("location_id"));
        assertNull(upload.getStringExtra("desc"));
    }

    @Test
    public void pickersAndAPostWithoutPicture() {
        ANewPost screen = Screens.open(new Intent(app, ANewPost.class).putExtra("location_id", place));
        // Posting without a picture shows a prompt and starts no service.
        screen.findViewById(R.id.a_new_post_post_btn).performClick();
        Screens.idle();
        assertTrue(Screens.texts(screen).contains("Select Image"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Location picker: the city's valid locations; choosing one names it.
        screen.findViewById(R.id.a_new_post_location_btn).performClick();
        Screens.idle();
        // Both seeded locations list the city, so the picker shows 2 rows.
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.new_post_location_rv)).getAdapter().getItemCount());
        pick("HILL TOWN");
        assertEquals("HILL TOWN", text(screen, R.id.a_new_post_location_name));

        // Group picker: no groups offers to create one; with a group, choosing it names it.
        screen.findViewById(R.id.a_new_post_group_btn).performClick();
        Screens.idle();
        AlertDialog none = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(none).contains("You are not in any group yet..."));
        // With no groups, the dialog's positive button opens group creation; the dialog is then
        // dismissed so the next picker becomes the latest dialog.
        none.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals(ACreateGroup.class.getName(), Screens.nextStarted().getComponent().getClassName());
        none.dismiss();
        Store.put("groups/G" + uid, "groupid", "G" + uid, "groupname", "roadwatch");
        // Membership is read from the user's groups subcollection, and the group's name from
        // groups/, so both documents are written.
        Store.put("users/" + uid + "/groups/G" + uid, "groupid", "G" + uid);
        screen.findViewById(R.id.a_new_post_group_btn).performClick();
        pick("roadwatch");
        assertEquals("@roadwatch", text(screen, R.id.a_new_post_group_name));

        // Topic picker: the city's topics of this hour; choosing one names it.
        Long hour = Long.valueOf(new java.text.SimpleDateFormat("yyyyMMddHH", java.util.Locale.getDefault()).format(new java.util.Date()));
        Store.put("topics/T" + uid, "id", "T" + uid, "name", "WATER", "city", city, "hour", hour, "hourCount", 3);
        screen.findViewById(R.id.a_new_post_topic_btn).performClick();
        pick("WATER");
        assertEquals("#WATER", text(screen, R.id.a_new_post_topic_name));

        // A new topic needs the city's location document: without it nothing is created and the topic stays.
        Store.ref("location/" + city).delete();
        screen.findViewById(R.id.a_new_post_topic_btn).performClick();
        Screens.idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.new_post_topics_search_edit_text)).setText("potholes");
        Screens.idleFor(600);
        picker.findViewById(R.id.new_post_topics_create_new_topic_rl).performClick();
        Screens.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.b_create_topic_create_btn).performClick();
        Screens.idle();
        assertTrue(done(FirebaseFirestore.getInstance().collection("topics").whereEqualTo("name", "POTHOLES").get()).isEmpty());
        assertEquals("#WATER", text(screen, R.id.a_new_post_topic_name));
    }

    @Test
    public void startWithoutALocationOrFromASharedImage() {
        // No location given and none kept for this user: the user picks one first.
        assertTrue(Screens.open(new Intent(app, ANewPost.class)).isFinishing());
        assertEquals(ASelectLocation.class.getName(), Screens.nextStarted().getComponent().getClassName());

        // An image shared from another app goes straight to the crop screen; other shared types close it.
        Uri shared = Uri.fromFile(new File(app.getFilesDir(), "shared.png"));
        Intent send = new Intent(app, ANewPost.class).setAction(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, shared).putExtra("location_id", place);
        // A shared image with a location goes straight to the crop screen with the shared URI as
        // its source.
        Intent crop = shadowOf(Screens.<ANewPost>open(send)).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(shared, crop.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE));
        // The same intent with a text type makes the composer finish instead.
        assertTrue(Screens.open(new Intent(send).setType("text/plain")).isFinishing());
    }

    /** Picks a picture in the gallery (a file of the app), then crops it on the crop screen. */
    private void pickPicture(ANewPost screen) throws Exception {
        // Opening the composer for posting starts a chooser for a picture, which the test answers
        // itself.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        File picture = new File(app.getFilesDir(), "gallery.png");
        // Writes a real 300×200 PNG into app storage, so both the crop screen and the upload have
        // a file to read.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFC83C28);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The crop intent is opened as a real CropImageActivity; clicking "Crop" sets its result,
        // which is handed back to the composer as its activity result.
        CropImageActivity cropScreen = Screens.open(crop);
        Screens.clickText(cropScreen.getWindow().getDecorView(), "Crop");
        shadowOf(screen).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        assertFalse(screen.isFinishing());
        // The cropped picture may reach the ImageView only after work off the main thread, so this
        // polls up to 50 times with 20 ms sleeps and idles the looper between tries.
        for (int i = 0; i < 50 && ((ImageView) screen.findViewById(R.id.a_new_post_image)).getDrawable() == null; i++) {
            Thread.sleep(20);
            Screens.idle();
        }
    }

    /**
     * Idles, clicks the text in the latest dialog (failing if it is not found), then idles again
     * so the choice reaches the composer.
     */
    private static void pick(String text) {
        Screens.idle();
        assertTrue(Screens.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        Screens.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Hands the intents to the upload service one after another on its own thread, as Android does, while the main looper runs. */
    private static void handle(Intent... uploads) throws InterruptedException {
        // The service is built and created through Robolectric, but onHandleIntent is called
        // directly, so the intents are handled in the order given.
        SUploadImageServices service = Robolectric.buildIntentService(SUploadImageServices.class).create().get();
        Thread worker = new Thread(() -> {
            for (Intent upload : uploads) service.onHandleIntent(upload);
        });
        worker.start();
        // The main looper is idled between short joins, so callbacks the worker posts to it can
        // run; at most 500 rounds of a 10 ms join bound the wait.
        for (int i = 0; i < 500 && worker.isAlive(); i++) {
            Screens.idle();
            worker.join(10);
        }
        // Fails if the worker is still running after the wait; a final idle then flushes what it
        // posted last.
        assertFalse(worker.isAlive());
        Screens.idle();
    }

    @Test
    public void uploadsInARowKeepTheirOwnValues() throws Exception {
        // A tiny 30×20 PNG keeps two uploads quick.
        File picture = new File(app.getFilesDir(), "row.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String[] descs = {"first", "second"};
        Intent[] uploads = new Intent[2];
        for (int i = 0; i < 2; i++) {
            // Both intents share the same file but differ in desc and postid ("0" and "1" before
            // the uid), so a value carried from one upload into the next would show in the second
            // post.
            uploads[i] = new Intent(app, SUploadImageServices.class).putExtra("desc", descs[i]).putExtra("postid", i + uid)
                    .putExtra("filepath", Uri.fromFile(picture).toString()).putExtra("userid", uid)
                    .putExtra("location_id", place).putExtra("inputType", "gallery");
        }
        handle(uploads);
        assertEquals("first", Store.get("posts/0" + uid).getString("desc"));
        assertEquals("second", Store.get("posts/1" + uid).getString("desc"));
    }

    @Test
    public void topicPickerListsTopicsEachTimeAndWaitsForTheLocation() throws Exception {
        // The topic gets the current hour so that it is listed when the picker opens.
        Long hour = Long.valueOf(new java.text.SimpleDateFormat("yyyyMMddHH", java.util.Locale.getDefault()).format(new java.util.Date()));
        Store.put("topics/T" + uid, "id", "T" + uid, "name", "WATER", "city", city, "hour", hour, "hourCount", 3);
        ANewPost screen = Screens.open(new Intent(app, ANewPost.class).putExtra("location_id", place));
        // Opens and dismisses the picker twice; WATER must be listed both times.
        for (int i = 0; i < 2; i++) {
            screen.findViewById(R.id.a_new_post_topic_btn).performClick();
            Screens.idle();
            Dialog picker = ShadowDialog.getLatestDialog();
            assertTrue(Screens.texts(picker), Screens.texts(picker).contains("WATER"));
            picker.dismiss();
        }

        // A location id with no location behind it: the picker stays shut and the post carries no made-up location.
        ANewPost lost = Screens.open(new Intent(app, ANewPost.class).putExtra("location_id", "NOWHERE" + uid));
        pickPicture(lost);
        Dialog before = ShadowDialog.getLatestDialog();
        lost.findViewById(R.id.a_new_post_topic_btn).performClick();
        Screens.idle();
        // The picker does not open, because the latest dialog is unchanged; a "Location not found"
        // message shows instead.
        assertTrue(before == ShadowDialog.getLatestDialog() && Screens.texts(lost).contains("Location not found"));
        lost.findViewById(R.id.a_new_post_post_btn).performClick();
        // The upload still starts, but with no location_id extra.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("location_id"));
    }

    @Test
    public void signedOutOpensOnlySignIn() {
        FirebaseAuth.getInstance().signOut();
        // Signed out, the composer finishes and starts only the sign-in screen; the null next
        // intent proves nothing else was started.
        assertTrue(Screens.open(new Intent(app, ANewPost.class)).isFinishing());
        assertEquals(ALogin.class.getName(), Screens.nextStarted().getComponent().getClassName());
        assertNull(Screens.nextStarted());
    }

    @Test
    public void groupPickerLeavesOutAGroupWithoutId() {
        ANewPost screen = Screens.open(new Intent(app, ANewPost.class).putExtra("location_id", place));
        // A group document without a groupid field, linked from the user's groups, is left out.
        Store.put("groups/X" + uid, "groupname", "ghost");
        Store.put("users/" + uid + "/groups/X" + uid, "groupid", "X" + uid);
        screen.findViewById(R.id.a_new_post_group_btn).performClick();
        Screens.idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The one row in the group list is the empty-state "Nothing found" row.
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) picker.findViewById(R.id.b_new_post_group_rv)).getAdapter().getItemCount());
        assertTrue(Screens.texts(picker).contains("Nothing found"));
        picker.dismiss();

        // A well-formed group added afterwards is listed and can be chosen.
        Store.put("groups/G" + uid, "groupid", "G" + uid, "groupname", "roadwatch");
        Store.put("users/" + uid + "/groups/G" + uid, "groupid", "G" + uid);
        screen.findViewById(R.id.a_new_post_group_btn).performClick();
        pick("roadwatch");
        assertEquals("@roadwatch", text(screen, R.id.a_new_post_group_name));
    }
}
