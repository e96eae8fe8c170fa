/*
 * Exercises the home screen and the location picker: routing from intent extras, tabs and back,
 * the checks for sign-in and a saved location, joining a group from an invite, and
 * LocationHelper's single fix. Each test gets a fresh signed-in user and suffix n from @Before,
 * and builds its places, saved location or posts through HomeData before opening a screen. home
 * opens AHome with optional type and value extras. started takes the next started intent and
 * asserts its class, so each routing check uses up exactly one started screen, and a null from
 * Screens.nextStarted shows nothing more was started.
 */
package in.publicposts.www.vrpublicposts.home;

import static in.publicposts.www.vrpublicposts.Store.get;
import static in.publicposts.www.vrpublicposts.Store.put;
import static in.publicposts.www.vrpublicposts.home.HomeData.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;


import app.dialog.ProfileSheet;
import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.auth.ALogin;
import in.publicposts.www.vrpublicposts.newpost.ANewPost;
import in.publicposts.www.vrpublicposts.posts.AGroupMemberPosts;
import in.publicposts.www.vrpublicposts.posts.ATopicPosts;
import in.publicposts.www.vrpublicposts.posts.AUserPosts;
import in.publicposts.www.vrpublicposts.realm.GroupRealm;
import in.publicposts.www.vrpublicposts.realm.PublicPostRealm;
import in.publicposts.www.vrpublicposts.search.ASearch;
import io.realm.Realm;

/** The home screen, its routing and joining a group, and picking a location. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest {

    /**
     * n is a nanosecond clock reading used as the suffix of every id, and uid is the user signed
     * in for the test.
     */
    String uid, n;

    @Before
    public void signIn() {
        n = "" + System.nanoTime();
        uid = HomeData.user(n);
    }

    static AHome home(String type, String value) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AHome.class);
        // With no type the intent carries no extras at all, which is the plain launch.
        return Screens.open(type == null ? open : open.putExtra("type", type).putExtra("value", value));
    }

    /** The screen the app started last, checked by its class, and its intent. */
    static Intent started(Class<? extends Activity> screen) {
        // Screens.nextStarted hands out started screens one at a time, so each call checks the
        // next one in order.
        Intent next = Screens.nextStarted();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void pickingALocationSavesItAndOpensHome() throws Exception {
        HomeData.places(n);
        ASelectLocation select = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ASelectLocation.class));
        EditText search = select.findViewById(R.id.a_select_location_et);
        RecyclerView list = select.findViewById(R.id.a_select_location_rv);
        // Typing the pin code 5{n} finds assembly A{n} through its pin_code list, and the first
        // row shows its name.
        search.setText("5" + n);
        Screens.idle();
        assertEquals("pin code", "GACHIBOWLI " + n, ((TextView) HomeData.row(list, 0).findViewById(R.id.rv_select_location_name)).getText());
        // The lower-case name leads to the same assembly, which shows that the name search ignores
        // case.
        search.setText("gachibowli " + n);
        Screens.idle();
        Screens.png(select, "select_location");
        HomeData.row(list, 0).performClick();
        Screens.idle();
        // Choosing the row copies the place onto the user's document and saves a Realm record for
        // the uid, checked here by its parliament P{n}.
        DocumentSnapshot user = get(db().collection("users").document(uid));
        assertEquals("A" + n, user.getString("location_id"));
        assertEquals("GACHIBOWLI " + n, user.getString("location_name"));
        assertEquals("C" + n, user.getString("city"));
        Realm realm = Realm.getDefaultInstance();
        assertEquals("P" + n, realm.where(PublicPostRealm.class).equalTo("userid", uid).findFirst().getParliament());
        realm.close();
        AHome home = Screens.open(started(AHome.class));
        Screens.png(home, "home");
        // Opening home writes a non-empty fcmtoken onto the user's document.
        assertTrue(get(db().collection("users").document(uid)).getString("fcmtoken").length() > 0);
        // The names of the places are looked up once and head the tabs from then on.
        TabLayout tabs = home(null, null).findViewById(R.id.f_home_main_tab_layout);
        // Tab 2 carries the assembly's name and tab 3 the city's name, both taken from the
        // location documents.
        assertEquals("GACHIBOWLI " + n, tabs.getTabAt(2).getText().toString());
        assertEquals("HYDERABAD " + n, tabs.getTabAt(3).getText().toString());
    }

    @Test
    public void theFirstFixOfAnyProviderIsHandedOn() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // An array holds the received fix because the anonymous class can only capture effectively
        // final locals.
        Location[] got = {null};
        LocationHelper.LocationCallback keep = new LocationHelper.LocationCallback() {
            @Override
            void onLocation(Location location) {
                got[0] = location;
            }
        };
        // With GPS and network both off, requestLocation registers no listener.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        new LocationHelper().requestLocation(RuntimeEnvironment.getApplication(), keep);
        assertTrue("no provider, no request", shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // With network on, the simulated fix at latitude 17.44 reaches the callback. The listener
        // is then gone, so one request yields one location.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        new LocationHelper().requestLocation(RuntimeEnvironment.getApplication(), keep);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(17.44);
        shadowOf(locations).simulateLocation(fix);
        Screens.idle();
        assertEquals(17.44, got[0].getLatitude(), 0.001);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void homeTabsBackNewPostAndOldSeenPostsPurged() {
        HomeData.settle(uid, n);
        Realm realm = Realm.getDefaultInstance();
        // Two seen-post records, one with a past day and one with a far future day. Each record's
        // postid is s, the day and n, which the lookups below use.
        for (long day : new long[]{20200101L, 29990101L}) {
            GroupRealm seen = new GroupRealm(uid, "A" + n, "s" + day + n, day, 1L, day, "day", "city", "C" + n, 1L);
            seen.setVerified(true);
            realm.executeTransaction(r -> r.insertOrUpdate(seen));
        }
        AHome home = home(null, null);
        // Opening home deleted the past record and kept the future one.
        assertEquals(null, realm.where(GroupRealm.class).equalTo("postid", "s20200101" + n).findFirst());
        assertTrue(realm.where(GroupRealm.class).equalTo("postid", "s29990101" + n).findFirst() != null);
        realm.close();
        TabLayout tabs = home.findViewById(R.id.home_tabs_activity);
        // Five tabs. From tab 3, back returns to tab 0, and back on tab 0 finishes the screen.
        assertEquals(5, tabs.getTabCount());
        tabs.getTabAt(3).select();
        Screens.idle();
        home.onBackPressed();
        assertEquals(0, tabs.getSelectedTabPosition());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        home = home(null, null);
        // New post first asks for storage permission. Once it is granted in the shadow app and the
        // result reported back, ANewPost starts.
        home.findViewById(R.id.f_home_new_post).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals("android.permission.READ_EXTERNAL_STORAGE", asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Screens.idle();
        started(ANewPost.class);
    }

    @Test
    public void homeNeedsASignedInUserWithALocation() {
        // Android never shows a screen that finishes while it is created.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AHome.class);
        // The user is signed in but has no saved location, so AHome finishes during create and
        // starts ASelectLocation exactly once.
        assertTrue(Robolectric.buildActivity(AHome.class, open).create().get().isFinishing());
        started(ASelectLocation.class);
        assertEquals("one location screen", null, Screens.nextStarted());
        // Signed out, AHome starts ALogin and nothing more, not the location screen as well.
        FirebaseAuth.getInstance().signOut();
        Robolectric.buildActivity(AHome.class, open).create();
        started(ALogin.class);
        assertEquals("sign-in alone", null, Screens.nextStarted());
    }

    @Test
    public void notificationsOpenTheirScreens() {
        HomeData.settle(uid, n);
        // topic, userPosts and searchGroup pass value on as topicId, userid and searchType.
        // trending moves the pager to page 1, and an unknown type starts no screen.
        home("topic", "t" + n);
        assertEquals("t" + n, started(ATopicPosts.class).getStringExtra("topicId"));
        home("userPosts", "u" + n);
        assertEquals("u" + n, started(AUserPosts.class).getStringExtra("userid"));
        home("searchGroup", "group");
        assertEquals("group", started(ASearch.class).getStringExtra("searchType"));
        AHome home = home("trending", null);
        assertEquals(1, ((ViewPager) home.findViewById(R.id.home_view_pager_activity)).getCurrentItem());
        home("other", "x");
        assertEquals(null, Screens.nextStarted());
    }

    @Test
    public void anInviteJoinsTheGroupOnce() {
        HomeData.settle(uid, n);
        put(db().collection("groups").document("g" + n), "groupid", "g" + n, "groupname", "walkers" + n);
        AHome home = home("joinGroup", "g" + n);
        DialogFragment sheet = null;
        // The sheet is found among the fragments by type. If none is shown it stays null and the
        // next line fails.
        for (Fragment shown : home.getSupportFragmentManager().getFragments()) if (shown instanceof ProfileSheet) sheet = (ProfileSheet) shown;
        assertTrue(Screens.texts(sheet.getDialog()).contains("walkers" + n + "\nJoin this Group?"));
        // Tapping yes writes both membership documents and opens AGroupMemberPosts with the group
        // id.
        sheet.getDialog().findViewById(R.id.b_profile_yes).performClick();
        Screens.idle();
        assertEquals("g" + n, started(AGroupMemberPosts.class).getStringExtra("groupid"));
        assertEquals(uid, get(db().collection("groups").document("g" + n).collection("users").document(uid)).getString("userid"));
        assertEquals("g" + n, get(db().collection("users").document(uid).collection("groups").document("g" + n)).getString("groupid"));
        // A second invite to the group just joined opens AGroupMemberPosts again.
        home("joinGroup", "g" + n);
        started(AGroupMemberPosts.class);
    }

    @Test
    public void aLetterTypedWhileASearchRunsIsSearchedToo() {
        HomeData.places(n);
        ASelectLocation select = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ASelectLocation.class));
        EditText search = select.findViewById(R.id.a_select_location_et);
        RecyclerView list = select.findViewById(R.id.a_select_location_rv);
        search.setText("gachibowli " + n);
        // The search by name answers; the one by pin code is still running.
        for (int i = 0; i < 20 && list.getAdapter().getItemViewType(0) == 0; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("a place row", 1, list.getAdapter().getItemViewType(0));
        // Appending x makes the text match no place. Once all searches finish, the list shows its
        // empty row of type 0, so the later text was searched, not dropped.
        search.append("x");
        Screens.idle();
        assertEquals("no place is named so: the empty list's row", 0, list.getAdapter().getItemViewType(0));
    }
}
