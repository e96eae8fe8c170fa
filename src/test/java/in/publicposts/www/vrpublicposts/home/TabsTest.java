/*
 * Robolectric tests that drive the home screen AHome through its outer tabs and the four inner
 * pages of its main tab, after seeding data through HomeData and Store. Each test gets a fresh
 * suffix n from signIn, so every id, name and place it writes, such as "A" + n and "C" + n,
 * belongs to that test alone, and older data can't leak into its lists. Lists are read with texts,
 * which binds every adapter position itself instead of reading on-screen children. The feed checks
 * share assertViewedAtEnd, which expects three posts and an ad row at position 2. Screens.idle
 * after each step runs queued work before anything is asserted.
 */
package in.publicposts.www.vrpublicposts.home;

import static in.publicposts.www.vrpublicposts.Store.get;
import static in.publicposts.www.vrpublicposts.Store.put;
import static in.publicposts.www.vrpublicposts.home.HomeData.db;
import static in.publicposts.www.vrpublicposts.home.HomeData.post;
import static in.publicposts.www.vrpublicposts.home.HomeData.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.Store;
import in.publicposts.www.vrpublicposts.auth.ABloodRegister;
import in.publicposts.www.vrpublicposts.newpost.ANewPost;
import in.publicposts.www.vrpublicposts.posts.ALocationPosts;
import in.publicposts.www.vrpublicposts.posts.ATopicPosts;
import in.publicposts.www.vrpublicposts.realm.GroupRealm;
import io.realm.Realm;

/** The home tabs: the For You, Assembly and City feeds, Public Stars, Trending and Services. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TabsTest {

    /**
     * uid is the signed-in user's id and n the per-test suffix; signIn sets both before each test.
     */
    String uid, n;
    /**
     * The current day and hour as numbers made of their digits (yyyyMMdd and yyyyMMddHH), the form
     * the seeded "day" and "hour" fields take, so a record written with them counts as today's and
     * this hour's. Both are taken once, when the test instance is made.
     */
    Long today = Long.valueOf(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
    Long hour = Long.valueOf(new SimpleDateFormat("yyyyMMddHH", Locale.getDefault()).format(new Date()));

    @Before
    public void signIn() {
        // System.nanoTime gives a suffix no earlier run shares, so ids built from it never meet
        // data that other tests left behind.
        n = "" + System.nanoTime();
        uid = HomeData.user(n);
        HomeData.settle(uid, n);
    }

    /** The home screen on one of its five tabs. */
    static AHome home(int tab) {
        // Setting the page and then idling lets the chosen tab's fragment load before the caller
        // looks at it; as the tests use them, tab 0 is the main tab with the feeds, 1 is Trending
        // and 2 is Services.
        AHome home = Screens.open(new Intent(RuntimeEnvironment.getApplication(), AHome.class));
        ((ViewPager) home.findViewById(R.id.home_view_pager_activity)).setCurrentItem(tab);
        Screens.idle();
        return home;
    }

    /** The texts of the rows a list holds, top to bottom, each row bound as the list binds it; rows without the view are left out. */
    static List<String> texts(RecyclerView list, int textId) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> found = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder of each position's own view type is bound directly, so rows scrolled
            // away or never laid out are still read, each bound exactly as the adapter would bind
            // it.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            TextView text = row.itemView.findViewById(textId);
            // Ad rows have no post text view, so a feed of three posts and one ad yields three
            // texts.
            if (text != null) found.add(text.getText().toString());
        }
        return found;
    }

    /**
     * The post descriptions of a feed list, with ad rows dropped.
     */
    static List<String> rows(AHome home, int listId) {
        return texts(home.findViewById(listId), R.id.rv_posts_desc);
    }

    @Test
    public void forYouShowsTodaysPlacePostsByPointsAndRecordsViews() throws Exception {
        // The fifth argument is the post's points; p3 sits at n + "x", another place, so it must
        // not appear.
        post("p1" + n, uid, "low " + n, n, 3, 30);
        post("p2" + n, uid, "high " + n, n, 40, 10);
        post("p3" + n, uid, "elsewhere " + n, n + "x", 90, 5);
        post("p4" + n, uid, "mid " + n, n, 20, 20);
        AHome home = home(0);
        Screens.png(home, "for_you");
        // The order follows points, highest first: 40, then 20, then 3.
        assertEquals(Arrays.asList("high " + n, "mid " + n, "low " + n), rows(home, R.id.f_home_rv));
        RecyclerView list = home.findViewById(R.id.f_home_rv);
        // With the ad at position 2, the last row, at 3, is the lowest-scoring post, p1.
        assertViewedAtEnd(list, "p1" + n);
        // The post is also marked seen in the device's cache, so For You shows it no more.
        assertEquals(1, Realm.getDefaultInstance().where(GroupRealm.class).equalTo("postid", "p1" + n).equalTo("seen", true).findAll().size());
        // The scroll to the end moved the list off its top; selecting the already selected outer
        // tab is expected to bring it back to offset 0.
        assertTrue(list.computeVerticalScrollOffset() > 0);
        ((TabLayout) home.findViewById(R.id.home_tabs_activity)).getTabAt(0).select();
        Screens.idle();
        assertEquals(0, list.computeVerticalScrollOffset());
    }

    @Test
    public void assemblyAndCityTabsShowTheNewestPlacePosts() throws Exception {
        // Points here don't follow age, while the Assembly and City pages order by the last
        // argument: 10 before 30 before 50, newest first whatever the points.
        post("p1" + n, uid, "older " + n, n, 50, 30);
        post("p2" + n, uid, "newer " + n, n, 1, 10);
        post("p3" + n, uid, "oldest " + n, n, 1, 50);
        AHome home = home(0);
        ((ViewPager) home.findViewById(R.id.f_home_main_vp)).setCurrentItem(2);
        Screens.idle();
        Screens.png(home, "assembly");
        // The third row is an ad's place; the ads stand-in loads none and it stays empty.
        assertEquals(Arrays.asList("newer " + n, "older " + n, "oldest " + n), rows(home, R.id.f_my_assembly_rv));
        RecyclerView list = home.findViewById(R.id.f_my_assembly_rv);
        // Builds and binds the row at the ad's position by hand, as texts does, to check that its
        // ad layout is hidden when nothing fills it.
        RecyclerView.ViewHolder ad = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(2));
        list.getAdapter().bindViewHolder(ad, 2);
        assertEquals(View.GONE, ad.itemView.findViewById(R.id.native_ad_ll).getVisibility());
        assertViewedAtEnd(list, "p3" + n);
        ((ViewPager) home.findViewById(R.id.f_home_main_vp)).setCurrentItem(3);
        Screens.idle();
        assertEquals(Arrays.asList("newer " + n, "older " + n, "oldest " + n), rows(home, R.id.f_my_city_rv));
        // Removes the view that the Assembly check just recorded for p3, so the next check proves
        // the City page records its own.
        db().collection("posts").document("p3" + n).collection("views").document(uid).delete();
        assertViewedAtEnd(home.findViewById(R.id.f_my_city_rv), "p3" + n);
    }

    /** Scrolls a feed to its end, past the ad row at 2: the row shown last, at 3, is the third post, and its view is recorded. */
    void assertViewedAtEnd(RecyclerView list, String postId) {
        // 3000 pixels is far past the four rows, so the list rests at its end.
        list.scrollBy(0, 3000);
        Screens.idle();
        assertEquals(3, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        // The view record is stored under the post's views at the user's id and holds that id as
        // userid.
        assertEquals(uid, Store.get(db().collection("posts").document(postId).collection("views").document(uid)).getString("userid"));
    }

    @Test
    public void fewFollowsOpenPublicStarsWithoutTheNewPostButton() {
        // The user follows only two people; with that, the main tab is expected to open on page 0,
        // Public Stars, and to hide the new-post button.
        Store.put(db().collection("users").document(uid), "userid", uid, "following", 2L);
        AHome home = home(0);
        assertEquals(0, ((ViewPager) home.findViewById(R.id.f_home_main_vp)).getCurrentItem());
        assertEquals(View.GONE, home.findViewById(R.id.f_home_new_post).getVisibility());
    }

    @Test
    public void anEmptyPlaceOffersToPostThere() {
        // No posts are seeded for this test's place, so the Assembly page finds none and a dialog
        // offers to post there.
        AHome home = home(0);
        ((ViewPager) home.findViewById(R.id.f_home_main_vp)).setCurrentItem(2);
        Screens.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This Location has no Posts yet...", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = Screens.nextStarted();
        assertEquals(ANewPost.class.getName(), next.getComponent().getClassName());
        // The new-post screen gets the user's assembly id, "A" + n, as its place.
        assertEquals("A" + n, next.getStringExtra("location_id"));
    }

    @Test
    public void publicStarsRankTodaysCityUsersAndFollowFromARow() throws Exception {
        // The user's own 7 points appear in the header, and with following at 4 the follow-people
        // prompt stays visible.
        put(db().collection("users").document(uid), "userid", uid, "username", "me", "following", 4L, "points", 7L, "day", today);
        put(db().collection("users").document("u1" + n), "userid", "u1" + n, "username", "Asha", "city", "C" + n, "day", today, "points", 9L);
        put(db().collection("users").document("u2" + n), "userid", "u2" + n, "username", "Ravi", "city", "C" + n, "day", today, "points", 30L);
        // Old has the most points, but they are from a past day and don't rank it; it comes after
        // today's users, placed by its one follower.
        put(db().collection("users").document("u3" + n), "userid", "u3" + n, "username", "Old", "city", "C" + n, "day", 20200101L, "points", 99L, "followers", 1L);
        AHome home = home(0);
        ((ViewPager) home.findViewById(R.id.f_home_main_vp)).setCurrentItem(0);
        Screens.idle();
        Screens.png(home, "public_stars");
        assertEquals("7", ((TextView) home.findViewById(R.id.f_top_users_my_points)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.f_top_users_follow_people).getVisibility());
        RecyclerView list = home.findViewById(R.id.f_top_users_rv);
        List<String> names = texts(list, R.id.rv_top_user_name);
        // today's points first, then the city's users by followers
        assertEquals(Arrays.asList("Ravi", "Asha", "Old"), names);
        // The click on Asha's follow button must write both sides of the link: Asha under the
        // user's following, and the user under Asha's followers.
        row(list, names.indexOf("Asha")).findViewById(R.id.rv_top_user_follow).performClick();
        Screens.idle();
        assertTrue(get(db().collection("users").document(uid).collection("following").document("u1" + n)).exists());
        assertTrue(get(db().collection("users").document("u1" + n).collection("followers").document(uid)).exists());
    }

    @Test
    public void trendingListsEachTopicOnceAndOpensIt() throws Exception {
        // t1 and t2 share one name but count for the city and for the country, so that name must
        // show once; t3 adds roads, for two names in all.
        put(db().collection("topics").document("t1" + n), "id", "t1" + n, "name", "rain" + n, "city", "C" + n, "day", today, "hour", hour, "dayCount", 3L, "hourCount", 1L);
        put(db().collection("topics").document("t2" + n), "id", "t2" + n, "name", "rain" + n, "country", "K" + n, "day", today, "hour", hour, "dayCount", 1L, "hourCount", 1L);
        put(db().collection("topics").document("t3" + n), "id", "t3" + n, "name", "roads" + n, "assembly", "A" + n, "day", today, "hour", hour, "dayCount", 2L, "hourCount", 0L);
        AHome home = home(1);
        Screens.png(home, "trending");
        RecyclerView list = home.findViewById(R.id.f_trending_rv);
        List<String> names = texts(list, R.id.rv_search_topics_name);
        assertEquals(names.toString(), 2, names.size());
        // The click opens the topic's posts screen and passes the topic's id, not its name.
        row(list, names.indexOf("roads" + n)).performClick();
        Intent topic = Screens.nextStarted();
        assertEquals(ATopicPosts.class.getName(), topic.getComponent().getClassName());
        assertEquals("t3" + n, topic.getStringExtra("topicId"));
    }

    @Test
    public void servicesOpenTheUsersPlacesAndBloodSignUp() throws Exception {
        // Outer tab 2 is Services, whose grid holds 12 entries.
        AHome home = home(2);
        Screens.png(home, "services");
        RecyclerView grid = home.findViewById(R.id.f_services_rv);
        assertEquals(12, grid.getAdapter().getItemCount());
        // Entry 1 opens the posts of the user's assembly and entry 2 those of the city, each
        // passed as location_id; entry 3 opens blood sign-up.
        row(grid, 1).performClick();
        Intent assembly = Screens.nextStarted();
        assertEquals(ALocationPosts.class.getName(), assembly.getComponent().getClassName());
        assertEquals("A" + n, assembly.getStringExtra("location_id"));
        row(grid, 2).performClick();
        assertEquals("C" + n, Screens.nextStarted().getStringExtra("location_id"));
        row(grid, 3).performClick();
        assertEquals(ABloodRegister.class.getName(), Screens.nextStarted().getComponent().getClassName());
        // Entry 11 starts no screen and shows a Coming Soon text instead.
        row(grid, 11).performClick();
        Screens.idle();
        assertEquals(null, Screens.nextStarted());
        assertTrue(Screens.texts(home).contains("Coming Soon..."));
    }

    @Test
    public void feedViewsMadeAgainOnTheSameFragmentsShowWhatWasLoaded() throws Exception {
        // The same three posts as the Assembly test, plus one more city user so Public Stars has a
        // row.
        post("p1" + n, uid, "older " + n, n, 50, 30);
        post("p2" + n, uid, "newer " + n, n, 1, 10);
        post("p3" + n, uid, "oldest " + n, n, 1, 50);
        put(db().collection("users").document(uid), "userid", uid, "username", "me", "following", 5L, "points", 7L, "day", today);
        put(db().collection("users").document("u1" + n), "userid", "u1" + n, "username", "Asha", "city", "C" + n, "day", today, "points", 9L);
        AHome home = home(0);
        ViewPager pager = home.findViewById(R.id.f_home_main_vp);
        // Visits Public Stars, Assembly, City and For You, so each page loads its list before the
        // views are thrown away.
        for (int tab : new int[]{0, 2, 3, 1}) {
            pager.setCurrentItem(tab);
            Screens.idle();
        }
        List<String> forYou = rows(home, R.id.f_home_rv);
        assertEquals(3, forYou.size());
        // The home tab's view is destroyed and made again on the same fragments, as the back stack does.
        FragmentManager manager = home.getSupportFragmentManager();
        Fragment main = null;
        // Finds the main tab's fragment among those the activity holds; detach and attach with
        // commitNow destroy and remake its view at once, while the fragment object itself lives
        // on.
        for (Fragment page : manager.getFragments()) if (page instanceof HomeMainFragment) main = page;
        manager.beginTransaction().detach(main).commitNow();
        manager.beginTransaction().attach(main).commitNow();
        Screens.idle();
        // The old pager view is gone, so it is looked up again.
        pager = home.findViewById(R.id.f_home_main_vp);
        assertEquals("For You", ((TabLayout) home.findViewById(R.id.f_home_main_tab_layout)).getTabAt(1).getText().toString());
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(Arrays.asList("newer " + n, "older " + n, "oldest " + n), rows(home, R.id.f_my_assembly_rv));
        assertEquals(Arrays.asList("newer " + n, "older " + n, "oldest " + n), rows(home, R.id.f_my_city_rv));
        assertEquals(forYou, rows(home, R.id.f_home_rv));
        assertEquals(Arrays.asList("Asha"), texts(home.findViewById(R.id.f_top_users_rv), R.id.rv_top_user_name));
        assertEquals("7", ((TextView) home.findViewById(R.id.f_top_users_my_points)).getText().toString());
        // Clears the view record, so the remade Assembly list must record it again when it is
        // scrolled.
        db().collection("posts").document("p3" + n).collection("views").document(uid).delete();
        assertViewedAtEnd(home.findViewById(R.id.f_my_assembly_rv), "p3" + n);
    }

    @Test
    public void aRefreshedPlaceFeedPagesPastItsFirstPageAgain() {
        // Twelve posts in this place, with last arguments 1 to 12.
        for (int i = 1; i <= 12; i++) post("p" + i + n, uid, "post " + i + " " + n, n, 1, i);
        AHome home = home(0);
        ViewPager pager = home.findViewById(R.id.f_home_main_vp);
        int[][] tabs = {{2, R.id.f_my_assembly_rv, R.id.f_my_assembly_srl}, {3, R.id.f_my_city_rv, R.id.f_my_city_srl}};
        for (int[] tab : tabs) {
            pager.setCurrentItem(tab[0]);
            Screens.idle();
            scrollToEnd(home.findViewById(tab[1]));
            // All 12 rows appear only after scrolling, while a refresh brings back 10: the first
            // page holds 10 and the next page the other 2.
            assertEquals(12, rows(home, tab[1]).size());
            // The pull on the page's SwipeRefreshLayout reloads only the first page; the second
            // scroll checks that paging still goes on after a refresh.
            Screens.pull(home.findViewById(tab[2]));
            Screens.idle();
            assertEquals(10, rows(home, tab[1]).size());
            scrollToEnd(home.findViewById(tab[1]));
            assertEquals(12, rows(home, tab[1]).size());
        }
    }

    /** Scrolls a feed down until it ends, each scroll letting the next page in. */
    static void scrollToEnd(RecyclerView list) {
        // Six rounds are more than two pages need; requestLayout lets the rows added by the last
        // page load be laid out before the next scroll reaches them.
        for (int i = 0; i < 6; i++) {
            list.requestLayout();
            Screens.idle();
            list.scrollBy(0, 100000);
            Screens.idle();
        }
    }

    @Test
    public void trendingAndServicesShowTheirListsWhenTheirViewsAreMadeAgain() {
        // One topic for the user's assembly, so Trending has exactly one row.
        put(db().collection("topics").document("t1" + n), "id", "t1" + n, "name", "roads" + n, "assembly", "A" + n, "day", today, "dayCount", 2L);
        AHome home = home(1);
        ((ViewPager) home.findViewById(R.id.home_view_pager_activity)).setCurrentItem(2);
        Screens.idle();
        for (Fragment tab : home.getSupportFragmentManager().getFragments()) {
            // Only those two fragments get their views destroyed and remade.
            if (!(tab instanceof TrendingFragment || tab instanceof ServicesFragment)) continue;
            home.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
            home.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        }
        Screens.idle();
        assertEquals(Arrays.asList("roads" + n), texts(home.findViewById(R.id.f_trending_rv), R.id.rv_search_topics_name));
        assertEquals(12, ((RecyclerView) home.findViewById(R.id.f_services_rv)).getAdapter().getItemCount());
    }

    @Test
    public void aPullThatFindsTopicsStopsTheSpinner() {
        for (int i = 0; i < 3; i++) {
            // Hour keys for now, one hour ago and two hours ago: each step of i takes off 3600000
            // ms, one hour.
            Long hourKey = Long.valueOf(new SimpleDateFormat("yyyyMMddHH", Locale.getDefault()).format(new Date(System.currentTimeMillis() - i * 3600000L)));
            put(db().collection("topics").document("h" + i + n), "id", "h" + i + n, "name", "walk" + i + n, "assembly", "A" + n, "city", "C" + n,
                    "state", "S" + n, "country", "K" + n, "day", today, "hour", hourKey, "dayCount", 1L, "hourCount", 1L);
        }
        AHome home = home(1);
        SwipeRefreshLayout pull = home.findViewById(R.id.f_trending_srl);
        Screens.pull(pull);
        Screens.idle();
        // All three topics must show after the pull, and the spinner must stop once the load has
        // found them.
        assertEquals(3, texts(home.findViewById(R.id.f_trending_rv), R.id.rv_search_topics_name).size());
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void reusedRowsShowTheirOwnTopicNameAndFollowState() {
        // t5 has no name, while t6 does.
        put(db().collection("topics").document("t5" + n), "id", "t5" + n, "assembly", "A" + n, "day", today, "hour", hour, "dayCount", 5L, "hourCount", 5L);
        put(db().collection("topics").document("t6" + n), "id", "t6" + n, "name", "bridges" + n, "assembly", "A" + n, "day", today, "hour", hour, "dayCount", 1L, "hourCount", 1L);
        RecyclerView topics = home(1).findViewById(R.id.f_trending_rv);
        // With two topics, the named one sits at 0 or 1, so 1 - named is the nameless one.
        int named = texts(topics, R.id.rv_search_topics_name).indexOf("bridges" + n);
        RecyclerView.ViewHolder row = topics.getAdapter().createViewHolder(topics, 1);
        // The nameless topic is bound into the holder first and the named one after it, so the
        // name view must be shown again rather than left as the nameless row set it.
        topics.getAdapter().bindViewHolder(row, 1 - named);
        topics.getAdapter().bindViewHolder(row, named);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.rv_search_topics_name).getVisibility());

        put(db().collection("users").document(uid), "userid", uid, "username", "me", "following", 4L, "points", 7L, "day", today);
        // 25 stars with points 100 down to 76, so s0 ranks first and s24 last; only s0 is
        // followed.
        for (int i = 0; i < 25; i++) {
            put(db().collection("users").document("s" + i + n), "userid", "s" + i + n, "username", "Star" + i, "city", "C" + n, "day", today, "points", 100L - i);
        }
        put(db().collection("users").document(uid).collection("following").document("s0" + n), "userid", "s0" + n);
        AHome home = home(0);
        ((ViewPager) home.findViewById(R.id.f_home_main_vp)).setCurrentItem(0);
        Screens.idle();
        RecyclerView stars = home.findViewById(R.id.f_top_users_rv);
        // Position 0 is on screen, so its holder exists.
        RecyclerView.ViewHolder first = stars.findViewHolderForAdapterPosition(0);
        // The followed first star's row is reused for the last star, whose follow state is still looked up, and back.
        stars.getAdapter().bindViewHolder(first, 24);
        stars.getAdapter().bindViewHolder(first, 0);
        Screens.idle();
        assertEquals("Star0", ((TextView) first.itemView.findViewById(R.id.rv_top_user_name)).getText().toString());
        assertEquals(View.GONE, first.itemView.findViewById(R.id.rv_top_user_follow).getVisibility());
    }
}
