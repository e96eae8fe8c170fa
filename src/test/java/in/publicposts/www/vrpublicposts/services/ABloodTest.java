/*
 * Robolectric tests drive the blood donor screen against records written with Store.put and a
 * location saved in Realm, then read back its views, dialogs and started intents. Each test signs
 * in with a fresh key, then saves or leaves out the user's location and writes donor users. It
 * then opens ABlood and picks a group, and checks the donor rows, the empty-result dialog or the
 * location picker. pickGroup answers the group picker, and shared() answers the share chooser,
 * which has one target because signIn registers a chat app.
 */
package in.publicposts.www.vrpublicposts.services;

import static in.publicposts.www.vrpublicposts.Store.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResolveInfo;

import java.time.Duration;
import java.util.Date;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.Store;
import in.publicposts.www.vrpublicposts.auth.ABloodRegister;
import in.publicposts.www.vrpublicposts.home.AHome;
import in.publicposts.www.vrpublicposts.realm.PublicPostRealm;

import io.realm.Realm;

/** Finding blood donors: location and blood group pickers, widening from assembly to city, and each donor row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ABloodTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private String uid;
    private String key;

    @Before
    public void signIn() {
        // The key comes from nanoTime, so each test's location and donor ids are new and records
        // left by other tests or runs stay out of its queries.
        uid = Store.signIn("Bina");
        key = "k" + System.nanoTime();
        put("users/" + uid, "userid", uid, "username", "bina");
        // Registers one activity for plain-text ACTION_SEND so the share chooser has a target;
        // shared() clicks it as item 0 and checks its package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"),
                ShadowResolveInfo.newResolveInfo("Chat", "com.example.chat", "com.example.chat.Share"));
    }

    /** The user's location as the location picker of the app saves it: assembly KEYa in parliament KEYp in city KEYc. */
    private void saveLocation() {
        Realm realm = Realm.getDefaultInstance();
        // The ids are the per-test key with suffixes a, p and c; donors reuse them to fall in the
        // same assembly, parliament and city.
        realm.executeTransaction(r -> r.insertOrUpdate(new PublicPostRealm(uid, null, null, key + "a", "GUNTUR WEST",
                "assembly", key + "a", key + "p", key + "c", "state", "country", null, null, null, null, 0, 0, 0)));
        realm.close();
    }

    /**
     * The shown name is name_ plus the id's last two characters, so key+"d1" shows as name_d1 and
     * key+"d23" as name_23; the timestamp orders donors, newest first as the last test shows.
     */
    private static void donor(String id, String group, String phone, String assembly, String parliament, String city, long time) {
        put("users/" + id, "userid", id, "username", "name_" + id.substring(id.length() - 2), "blood_group", group,
                "phone_number", phone, "location_id", assembly, "assembly", assembly, "parliament", parliament,
                "city", city, "timestamp", new Date(time));
    }

    /** Picks a blood group in the picker that is showing and submits it. */
    private static void pickGroup(int index) {
        // The group picker is a platform AlertDialog, unlike the AppCompat dialogs cast elsewhere,
        // so each cast must match its dialog. Per the assertions, index 2 gives B+ and index 0
        // gives A+.
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(picker.getListView()).performItemClick(index);
        picker.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    private static Intent shared() {
        // After a share click the latest dialog is the chooser; item 0 is the chat target
        // registered in signIn.
        androidx.appcompat.app.AlertDialog chooser = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(chooser.getListView()).performItemClick(0);
        Intent sent = Screens.nextStarted();
        assertEquals("com.example.chat", sent.getPackage());
        return sent;
    }

    @Test
    public void donorsWidenFromAssemblyToCityAndRowsCallAndShare() throws Exception {
        saveLocation();
        put("location/" + key + "a", "location_id", key + "a", "location_name", "GUNTUR WEST", "location_type", "assembly");
        // Six donors, one per filter: d1 is in the saved assembly, d2 too but with an empty phone,
        // d3 shares only the parliament, d4 only the city, d5 is O-, d6 is in another city.
        donor(key + "d1", "B+", "919876543210", key + "a", key + "p", key + "c", 3000);
        donor(key + "d2", "B+", "", key + "a", key + "p", key + "c", 2900);
        donor(key + "d3", "B+", "919800000003", key + "x", key + "p", key + "c", 2000);
        donor(key + "d4", "B+", "919800000004", key + "y", key + "q", key + "c", 1000);
        donor(key + "d5", "O-", "919800000005", key + "a", key + "p", key + "c", 4000);
        donor(key + "d6", "B+", "919800000006", key + "z", key + "q", key + "other", 5000);

        // A volunteer invite link opens the home screen with type "blood", which starts this screen.
        Screens.open(new Intent(app, AHome.class).putExtra("type", "blood"));
        // Home starts ABlood instead of showing donors itself, so the started intent is taken and
        // opened as the screen under test.
        ABlood screen = Screens.open(Screens.nextStarted());
        // The label comes from the Realm location saved above.
        assertEquals("GUNTUR WEST", ((TextView) screen.findViewById(R.id.a_blood_location)).getText().toString());
        pickGroup(2);
        assertEquals("B+", ((TextView) screen.findViewById(R.id.a_blood_group)).getText().toString());
        RecyclerView list = screen.findViewById(R.id.a_blood_rv);
        // Three rows, d1, d3 and d4: d3 and d4 lie outside the assembly, so the search widened to
        // parliament and city, while d2, d5 and d6 were left out.
        assertEquals(3, list.getAdapter().getItemCount());
        String texts = Screens.texts(screen);
        // d1's row shows its assembly's name under the donor name, from the location record put
        // before the screen opened.
        assertTrue(texts, texts.contains("name_d1\nGUNTUR WEST") && texts.contains("name_d3") && texts.contains("name_d4"));
        // The order d1, d3, d4 fits both assembly before parliament before city and newest first,
        // so it doesn't tell them apart.
        assertTrue(texts.indexOf("name_d1") < texts.indexOf("name_d3") && texts.indexOf("name_d3") < texts.indexOf("name_d4"));
        // Visible because this user's record has no is_blood_volunteer flag; the second test sets
        // it and expects GONE.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.a_blood_volunteer).getVisibility());
        // Waits up to 50 rounds of 20 ms for the third row's photo, which loads after binding; if
        // it never arrives the loop just ends and the screenshot is taken without it.
        for (int i = 0; i < 50 && ((ImageView) list.getChildAt(2).findViewById(R.id.rv_blood_donation_pp)).getDrawable() == null; i++) {
            Thread.sleep(20);
            Screens.idle();
        }
        Screens.png(screen, "blood_donors");

        // Row 0 is d1; its call button dials the stored number with a plus in front.
        list.getChildAt(0).findViewById(R.id.rv_blood_donation_call).performClick();
        Intent dial = Screens.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+919876543210", dial.getDataString());

        // This share names the Shared Board, while the invite from the empty result in the next
        // test names the Community Board.
        list.getChildAt(0).findViewById(R.id.rv_blood_donation_share).performClick();
        Screens.idle();
        String message = shared().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message, message.startsWith("Volunteer for Blood Donations on Shared Board."));

        screen.findViewById(R.id.a_blood_volunteer).performClick();
        assertEquals(ABloodRegister.class.getName(), Screens.nextStarted().getComponent().getClassName());
    }

    @Test
    public void noDonorsOffersInviteAndRegister() {
        saveLocation();
        // Rewrites the user with the volunteer flag set, which hides the volunteer button.
        put("users/" + uid, "userid", uid, "username", "bina", "is_blood_volunteer", true);
        ABlood screen = Screens.open(new Intent(app, ABlood.class));
        assertEquals(View.GONE, screen.findViewById(R.id.a_blood_volunteer).getVisibility());
        // No donors were written for this key, so the picked group leaves the list empty and the
        // No Users Found dialog appears.
        pickGroup(7);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(dialog).contains("No Users Found!"));
        // The positive button of that dialog shares an invite.
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        String message = shared().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message, message.startsWith("Volunteer for Blood Donations on Community Board."));

        // Tapping the group label opens the picker again.
        screen.findViewById(R.id.a_blood_group).performClick();
        pickGroup(7);
        dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button opens registration and finishes this screen.
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(ABloodRegister.class.getName(), Screens.nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutSavedLocationThePickerSearchesAndSetsIt() {
        // A location marked valid whose assembly, parliament and city match the donor below; its
        // name holds the key upper-cased.
        put("location/" + key + "m", "location_id", key + "m", "location_name", key.toUpperCase() + " MANDAL",
                "location_type", "assembly", "assembly", key + "m", "parliament", key + "p", "city", key + "c", "valid", true);
        donor(key + "d7", "A+", "919800000007", key + "m", key + "p", key + "c", 1000);

        // With no location saved in Realm, the screen opens the location picker at once and shows
        // city not found.
        ABlood screen = Screens.open(new Intent(app, ABlood.class));
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(screen).contains("city not found"));
        ((EditText) picker.findViewById(R.id.new_post_location_search_edit_text)).setText(key);
        // Advances the main looper's clock by 600 ms so a search posted with a delay after typing
        // gets to run; plain idling doesn't move time forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Screens.idle();
        RecyclerView found = picker.findViewById(R.id.new_post_location_rv);
        // Picking the first result closes the picker and sets the location that the donor query
        // then uses.
        found.getChildAt(0).findViewById(R.id.rv_b_select_location_name).performClick();
        Screens.idle();
        assertTrue(!picker.isShowing());
        assertEquals(key.toUpperCase() + " MANDAL", ((TextView) screen.findViewById(R.id.a_blood_location)).getText().toString());
        pickGroup(0);
        assertTrue(Screens.texts(screen).contains("name_d7"));
    }

    @Test
    public void aReusedDonorRowShowsItsOwnDonor() {
        saveLocation();
        // Fourteen B+ donors, d10 to d23, with timestamps of 1000 times their number, so d23 at
        // 23000 is newest and d10 at 10000 oldest.
        for (int i = 10; i < 24; i++) donor(key + "d" + i, "B+", "9198000000" + i, key + "a", key + "p", key + "c", 1000L * i);
        ABlood screen = Screens.open(new Intent(app, ABlood.class));
        pickGroup(2);
        RecyclerView list = screen.findViewById(R.id.a_blood_rv);
        // Keeps the first row's holder and name view so the same objects can be checked after
        // rebinding.
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        TextView name = first.itemView.findViewById(R.id.rv_blood_donation_name);
        String shown = name.getText().toString();
        // The row is reused for the last donor, not shown yet so its name is still looked up, and back.
        list.getAdapter().bindViewHolder(first, list.getAdapter().getItemCount() - 1);
        list.getAdapter().bindViewHolder(first, 0);
        // Idling lets any name lookup started by the rebinds finish; the row must still show d23,
        // not the d10 it was bound to in between.
        Screens.idle();
        // name_23 shows that the newest donor heads the list.
        assertEquals("name_23", shown);
        assertEquals(shown, name.getText().toString());
    }
}
