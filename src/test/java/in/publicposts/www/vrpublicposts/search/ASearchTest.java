/*
 * Robolectric tests for the search screen, which passes typed text to its user, topic, group and
 * location tabs. Each test signs in and seeds one item of each kind named after a fresh key, opens
 * ASearch and then types, clicks or sends search events straight to the tab fragments. Typing goes
 * through type(), which moves the main looper past the input pause so the tabs receive the text
 * before the lists are read. The checks cover the default lists, the results, the no-results
 * messages, the screen each row opens, tabs whose views are made again and searches that arrive
 * while one is still running.
 */
package in.publicposts.www.vrpublicposts.search;

import static in.publicposts.www.vrpublicposts.Store.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.Store;
import in.publicposts.www.vrpublicposts.posts.AGroupPosts;
import in.publicposts.www.vrpublicposts.posts.ALocationPosts;
import in.publicposts.www.vrpublicposts.posts.ATopicPosts;
import in.publicposts.www.vrpublicposts.posts.AUserPosts;
import in.publicposts.www.vrpublicposts.realm.UserRealm;

import app.models.TopicEvent;
import io.realm.Realm;

/** The search screen handing the typed text to its four tabs (users, topics, groups, locations). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ASearchTest {

    /**
     * Id of the signed-in user; the Realm check at the end of the first test looks it up.
     */
    private String uid;
    /**
     * "zq" plus nanoTime gives a name unlikely to match anything already stored, so each tab finds
     * exactly the seeded item.
     */
    private String key;

    @Before
    public void signIn() {
        uid = Store.signIn("Sita");
        key = "zq" + System.nanoTime();
    }

    /** Types into the search box and lets the 500 ms pause pass. */
    private static void type(ASearch screen, String text) {
        ((EditText) screen.findViewById(R.id.a_search_et)).setText(text);
        // 600 ms is chosen to lie past the 500 ms pause, so the search has been handed on before
        // the lists are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Screens.idle();
    }

    /** Clicks the first row of a tab's list; it must start the expected screen. */
    private static Intent openFirst(ASearch screen, int list, int row, Class<?> expected) {
        RecyclerView rv = screen.findViewById(list);
        // Clicks the clickable layout inside the list's first child row.
        rv.getChildAt(0).findViewById(row).performClick();
        Intent started = Screens.nextStarted();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    private static String text(ASearch screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** One user, topic, group and location named after the key, the first three ranked at the top of their tab. */
    private void putOneOfEach() {
        // A rank above 4,000,000,000, plus up to 999,999 from nanoTime, puts the seeded user,
        // topic and group above the others in the default lists; it is past the int range, so it
        // is kept as a long.
        long top = 4_000_000_000L + System.nanoTime() % 1_000_000;
        // Today's date as an eight-digit yyyyMMdd number, so that the topic counts as one of
        // today's topics.
        long today = Long.parseLong(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
        put("users/" + key + "u", "userid", key + "u", "username", key + "_user", "followers", top);
        // Topic names are stored in upper case, as are location names below.
        put("topics/" + key + "t", "id", key + "t", "name", key.toUpperCase() + " FAIR", "day", today, "dayCount", top);
        put("groups/" + key + "g", "groupid", key + "g", "groupname", key + "_club", "members", top);
        // The location has no rank, which is why it only appears once text is typed.
        put("location/" + key + "l", "location_id", key + "l", "location_name", key.toUpperCase() + " NAGAR",
                "location_type", "assembly", "valid", true);
    }

    /** All four tabs show the key's user, topic, group and location, and only those. */
    private void assertFoundByKey(ASearch screen) {
        String texts = Screens.texts(screen);
        for (String shown : new String[]{key + "_user", key.toUpperCase() + " FAIR", key + "_club", key.toUpperCase() + " NAGAR"})
            assertTrue(shown + " in " + texts, texts.contains(shown));
        // The seeded key must match, so no tab may show its no-results message.
        assertFalse(texts, texts.contains("No results found"));
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.f_search_user_rv)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.f_search_group_rv)).getAdapter().getItemCount());
    }

    @Test
    public void typedTextReachesAllFourTabsAndRowsOpenTheirScreens() throws Exception {
        putOneOfEach();

        // searchType "group" opens the third tab, index 2 in the order users, topics, groups,
        // locations.
        ActivityController<ASearch> controller = Robolectric.buildActivity(ASearch.class,
                new Intent(RuntimeEnvironment.getApplication(), ASearch.class).putExtra("searchType", "group")).setup();
        Screens.idle();
        ASearch screen = controller.get();
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.a_search_vp)).getCurrentItem());
        // Default lists: most followed users, today's topics, biggest groups; locations wait for text.
        String texts = Screens.texts(screen);
        for (String shown : new String[]{"USER", "LOCATION", key + "_user", key.toUpperCase() + " FAIR", key + "_club"})
            assertTrue(shown + " in " + texts, texts.contains(shown));
        // Before any text is typed, the location tab has nothing to show.
        assertFalse(texts.contains(key.toUpperCase() + " NAGAR"));

        // Upper-cases the first six characters, so the typed text differs in case from the stored
        // names; user and group are still expected to be found, one row each.
        type(screen, key.toUpperCase().substring(0, 6) + key.substring(6));
        texts = Screens.texts(screen);
        assertTrue(texts, texts.contains(key.toUpperCase() + " NAGAR"));
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.f_search_user_rv)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.f_search_group_rv)).getAdapter().getItemCount());
        Screens.png(screen, "search_group_tab");

        // Each tab's first row opens its screen with the item's id as the extra.
        assertEquals(key + "u", openFirst(screen, R.id.f_search_user_rv, R.id.rv_user_search_rl, AUserPosts.class)
                .getStringExtra("userid"));
        assertEquals(key + "t", openFirst(screen, R.id.f_search_topic_rv, R.id.rv_search_topics_ll, ATopicPosts.class)
                .getStringExtra("topicId"));
        assertEquals(key + "g", openFirst(screen, R.id.f_search_group_rv, R.id.rv_search_groups_rl, AGroupPosts.class)
                .getStringExtra("groupid"));
        assertEquals(key + "l", openFirst(screen, R.id.f_search_location_rv, R.id.rv_select_location_rl, ALocationPosts.class)
                .getStringExtra("location_id"));

        // The no-results messages echo the text. The user and group tabs show it as typed, and the
        // topic and location tabs show it in upper case.
        type(screen, key + "none");
        assertEquals("No results found for \"" + key + "none\"", text(screen, R.id.f_search_user_text));
        assertEquals("No results found for \"" + key.toUpperCase() + "NONE\"", text(screen, R.id.f_search_topics_text));
        assertEquals("No results found for \"" + key + "none\"", text(screen, R.id.f_search_group_text));
        assertEquals("No results found for \"" + key.toUpperCase() + "NONE\"", text(screen, R.id.f_search_location_text));

        // Clearing the text brings back the default lists and removes the no-results messages.
        type(screen, "");
        texts = Screens.texts(screen);
        assertTrue(texts, texts.contains(key + "_user") && texts.contains(key + "_club"));
        assertFalse(texts.contains("No results found"));

        // After the screen is destroyed, Realm must still hold the signed-in user's record under
        // userId.
        controller.pause().stop().destroy();
        Realm realm = Realm.getDefaultInstance();
        assertNotNull(realm.where(UserRealm.class).equalTo("userId", uid).findFirst());
        realm.close();
    }

    @Test
    public void tabsWorkAgainWhenTheirViewsAreMadeAnew() {
        putOneOfEach();
        ASearch screen = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ASearch.class));
        FragmentManager fragments = screen.getSupportFragmentManager();
        // The list is copied because each transaction changes the fragment manager's fragment list
        // while the loop runs.
        for (Fragment tab : new ArrayList<>(fragments.getFragments())) {
            // Only the search package's own tab fragments are detached and attached again; any
            // other fragment is left alone.
            if (tab.getClass().getPackage() != ASearch.class.getPackage()) continue;
            fragments.beginTransaction().detach(tab).commitNow();
            fragments.beginTransaction().attach(tab).commitNow();
        }
        Screens.idle();
        String texts = Screens.texts(screen);
        for (String shown : new String[]{key + "_user", key.toUpperCase() + " FAIR", key + "_club"})
            assertTrue(shown + " in " + texts, texts.contains(shown));
        // After the views are remade, typing must still reach every tab.
        type(screen, key);
        assertFoundByKey(screen);
    }

    @Test
    public void aSearchArrivingWhileTheLastRunsIsShownWhenItEnds() {
        putOneOfEach();
        ASearch screen = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ASearch.class));
        // Two searches handed to each tab back to back, as EventBus hands over events queued while a query runs.
        for (Fragment tab : screen.getSupportFragmentManager().getFragments()) {
            // A search that finds nothing is followed at once by one that matches, and each tab
            // must end up showing the later search.
            for (String text : new String[]{key + "none", key}) {
                TopicEvent typed = new TopicEvent("search", text);
                if (tab instanceof UserSearchFragment) ((UserSearchFragment) tab).onMessageEvent(typed);
                if (tab instanceof TopicSearchFragment) ((TopicSearchFragment) tab).onMessageEvent(typed);
                if (tab instanceof GroupSearchFragment) ((GroupSearchFragment) tab).onMessageEvent(typed);
                if (tab instanceof LocationSearchFragment) ((LocationSearchFragment) tab).onMessageEvent(typed);
            }
        }
        // Lets both searches finish before the tabs are read.
        Screens.idle();
        assertFoundByKey(screen);
    }
}
