/*
 * Builds a home feed of photo posts for the user's saved location from two sources that share the
 * same lists and adapter. Ranked queries ask Firestore for posts in a location and an hour or day
 * window below a points bound, and store each new post id in Realm. The feed reads those rows
 * back, highest points first, and fetches each post to show it. A chronological pager walks city,
 * then state, then country posts with a timestamp cursor; it runs on each refresh, when the store
 * has no unseen rows, and when a page leaves fewer than three items. Scrolling marks the last
 * visible post seen, records a view and loads more near the end, while a live Realm query asks for
 * more ranked windows when fewer than 30 unseen rows remain. All setup runs on the first onResume,
 * after onCreateView has made the lists, adapter and Realm instance.
 */
package in.publicposts.www.vrpublicposts.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdsManager;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.messaging.FirebaseMessaging;

import app.adapters.FeedAdapter;

import app.models.FeedItem;
import app.models.LocationItem;
import app.models.Post;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.realm.GroupRealm;
import in.publicposts.www.vrpublicposts.realm.PublicPostRealm;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every loader adds a Post to postList and a FeedItem wrapping it to feedItems in the same step,
 * after checking postIds, so the three lists grow together and are cleared together only by
 * refreshFeed.
 */
public class HomeFragment extends Fragment implements NativeAdsManager.Listener {
    /**
     * Firebase Auth uid read in initViews; it may be null, and view counting and seen marking then
     * do nothing.
     */
    private String userId;
    /**
     * URLs queued for Glide prefetch; every loader adds the post's large image URL and preLoad
     * empties the list.
     */
    private ArrayList<String> imageUrls;
    /**
     * Keys of ranked Firestore queries still in flight, each locationValue + timeType + timeValue.
     * Scroll loading and the store top-up in loadSavedPosts both wait until it is empty.
     */
    private ArrayList<String> pendingQueries;
    /**
     * Adapter item count, refreshed on every scroll event before the load check reads it.
     */
    private int totalItemCount = 0;
    /**
     * Last visible adapter position; it is also the position setImageAsSeen records.
     */
    private int lastVisibleIndex = 0;
    /**
     * Load trigger bound, set to lastVisibleIndex + 10 on each scroll: with the last visible row
     * at 5 the bound is 15, so a list of 12 items (12 <= 15) asks for more.
     */
    private int loadMore = 10;
    /**
     * Location id of the stored user row; loadLocalCachedPosts and loadSavedPosts only read rows
     * with this location_id. onResume sets it before refreshFeed.
     */
    private String locationId;
    /**
     * True after the first onResume, which runs the one-time setup whether or not a location was
     * found.
     */
    private Boolean loaded = Boolean.FALSE;
    /**
     * True between onResume and onPause; checkFollowingCount moves the pager only while it is
     * true.
     */
    private Boolean resumed = Boolean.FALSE;
    /**
     * Set from currentTimeKey on every refreshFeed. Stored rows carry it, and loadSavedPosts and
     * getMinPoints filter on it.
     */
    private Long loginTime;
    /**
     * Level of the chronological pager: city, state, or any other value for country. Empty pages
     * move it forward, and refreshFeed does not reset it, so a refresh goes on at the level last
     * reached.
     */
    private String sortType = "city";
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    /**
     * Made once and reused when the view is recreated; it is built over feedItems.
     */
    private FeedAdapter adapter;
    private ArrayList<FeedItem> feedItems;
    /**
     * Posts in the order they were added; markPostSeen and incrementPostViews look posts up here
     * by the index FeedAdapter.postIndex gives.
     */
    private ArrayList<Post> postList;
    /**
     * Opened in initViews on the first view and closed in onDestroy; holds the GroupRealm rows of
     * ranked post ids and the PublicPostRealm user location row.
     */
    private Realm realm;
    private FirebaseFirestore firestore;
    /**
     * Post ids already in the feed; each loader checks it before adding, so overlapping loads
     * never add a post twice.
     */
    private ArrayList<String> postIds;
    private LinearLayoutManager layoutManager;
    /**
     * Saved location read in onResume; when it is null the feed setup is skipped.
     */
    private LocationItem locationItem;
    /**
     * Cursor of the chronological pager: the timestamp of the oldest post taken so far at the
     * current level. Null means the next page is a first page of the newest posts; it is reset on
     * refresh and when a level runs out.
     */
    private Date timestamp = null;
    /**
     * Keys of ranked queries that came back empty. refreshFeed does not clear it, so a window
     * found empty stays skipped while this fragment lives.
     */
    private ArrayList<String> arr;

    /**
     * Adapter positions already counted as viewed since the last refresh, so each position is
     * counted once.
     */
    private ArrayList<Integer> shownPositions;

    /**
     * Local time as a 14-digit number in year, month, day, hour, minute, second order, so within
     * one time zone a later call gives a larger key.
     */
    private Long currentTimeKey(){

        long timeInMilli = System.currentTimeMillis();
        String str = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(timeInMilli);
        return Long.valueOf(str);
    }

    /**
     * Pull to refresh reloads the whole feed only when online; offline, the spinner is stopped
     * here, since nothing else would stop it.
     */
    private void initRefreshListener() {
        swipeRefresh.setOnRefreshListener(() -> {
            if (Boolean.TRUE.equals(isNetworkAvailable())) {
                refreshFeed();
            }else {
                snackbar("Internet unavailable!");
                swipeRefresh.setRefreshing(false);
            }
        });
    }


    /**
     * Each call prefetches only URLs added since the previous call. The list is cleared even when
     * getActivity() returns null, so those URLs are not retried.
     */
    private void preLoad() {
        if (getActivity() != null) {
            /*
             * pre-fetch the images to show them when swiped on
             */

            for (int i = 0; i < imageUrls.size(); i++) {
                // DiskCacheStrategy.ALL keeps the fetched image in Glide's disk cache, so the row
                // can show it without a new download.
                Glide.with(getActivity().getApplicationContext()).load(imageUrls.get(i))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                        .preload();
            }

        }

        imageUrls.clear();
    }

    /**
     * Adds a new scroll listener on each call; onResume calls it on its first run and initViews on
     * later view creations, so each RecyclerView gets one.
     */
    private void microRecyclerScroll() {

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The counts are read first because both setImageAsSeen and recyclerScrollTwo use
                // them in this same event.
                totalItemCount = layoutManager.getItemCount();
                lastVisibleIndex = layoutManager.findLastVisibleItemPosition();
                loadMore = lastVisibleIndex + 10;
                setImageAsSeen();
                recyclerScrollTwo();
            }
        });
    }

    /**
     * Loads from the local store, not Firestore directly. With lastVisibleIndex 20 the bound is
     * 30, so a list of 30 items or fewer triggers loading while one of 31 does not.
     */
    private void recyclerScrollTwo() {
        // load more once the end of the list is near and no query is pending
        if (totalItemCount <= loadMore && pendingQueries.size() == 0) {
            if (Boolean.TRUE.equals(isNetworkAvailable())) {
                loadLocalCachedPosts();

            }else {
                snackbar("Internet unavailable!");
            }
        }
    }

    /**
     * Only the position that is last visible at a scroll event is recorded, so positions passed
     * between two events may go uncounted. A position for which FeedAdapter.postIndex gives -1 is
     * recorded but causes no write.
     */
    private void setImageAsSeen(){

        if (!shownPositions.contains(lastVisibleIndex)) {
            shownPositions.add(lastVisibleIndex);
            if (FeedAdapter.postIndex(lastVisibleIndex) != -1) {
                incrementPostViews(FeedAdapter.postIndex(lastVisibleIndex));
                markPostSeen(FeedAdapter.postIndex(lastVisibleIndex));
            }
        }
    }

    /**
     * Marks the stored GroupRealm row for the post seen, which drops it from the unseen queries in
     * loadSavedPosts and loadLocalCachedPosts and makes the live query in loadSavedPosts fire.
     * Posts from the chronological pager have no row, so nothing changes for them. The row is
     * matched by postid alone.
     */
    private void markPostSeen(int position) {

        // An index outside postList, a null post or a post without id ends the call without
        // writing.
        if (postList == null) return;

        if (postList.size() <= position) return;

        if (postList.get(position) == null) return;

        final String postId = postList.get(position).getPostId();

        if (postId == null) return;

        if (userId == null) return;

        realm.executeTransaction(realm -> {

            RealmQuery<GroupRealm> query = realm.where(GroupRealm.class);
            query.equalTo("postid", postId);
            GroupRealm savedPost = query.findFirst();

            if (savedPost != null) {

                savedPost.setSeen(true);
            }
        });

    }

    /**
     * Keeps a live query over this session's unseen stored rows; Realm calls the listener whenever
     * those results change, for example when a ranked query inserts rows or markPostSeen sets
     * seen. It must run after refreshFeed has set loginTime, since the filter takes the value it
     * has at this moment.
     */
    private void loadSavedPosts() {

        RealmQuery<GroupRealm> query = realm.where(GroupRealm.class);
        query.equalTo("userid", userId);
        query.equalTo("location_id", locationId);
        query.equalTo("login_time", loginTime);
        query.equalTo("seen", false);
        RealmResults<GroupRealm> list = query.findAll();

        list.addChangeListener(savedPosts -> {

            // An empty feed is refilled from the store as soon as the results change.
            if (postList.size() == 0) {

                if (Boolean.TRUE.equals(isNetworkAvailable())) {

                    loadLocalCachedPosts();

                }else {
                    snackbar("Internet unavailable!");
                }
            }

            // Tops the store up only when fewer than 30 unseen rows remain and no ranked query is
            // in flight; the queries it issues fill pendingQueries, so later changes do nothing
            // until all of them complete. arr holds remembered empty keys from any source, so once
            // it holds seven the older windows of weeklyRef are asked for instead.
            if (savedPosts.size() < 30 && pendingQueries.size() == 0){
                if (arr.size() < 7) {
                    dailyWeekly();
                }else {
                    weeklyRef();
                }
            }

        });
    }

    /**
     * Records the view as the document posts/{postId}/views/{userId} holding the user id and
     * today's day key. set replaces the document, so repeat views by one user leave one document
     * whose day is the latest.
     */
    private void incrementPostViews(int position) {

        if (postList == null) return;

        if (postList.size() <= position) return;

        if (postList.get(position) == null) return;

        final String postId = postList.get(position).getPostId();

        if (postId == null) return;

        if (userId == null) return;

        final Map<String, Object> map = new HashMap<>();
        map.put("userid", userId);
        map.put("day", formatDayKey(0));

        FirebaseFirestore
                .getInstance()
                .collection("posts")
                .document(postId)
                .collection("views")
                .document(userId)
                .set(map);
    }

    /**
     * Clears the feed state and starts over from the store, the ranked queries and the
     * chronological pager. sortType and arr are kept across refreshes.
     */
    private void refreshFeed () {
        shownPositions.clear();
        feedItems.clear();
        postIds.clear();
        postList.clear();
        pendingQueries.clear();
        // A null cursor makes the pager begin again with the newest posts.
        timestamp = null;
        adapter.notifyDataSetChanged();

        if (feedItems.isEmpty() && pendingQueries.size() == 0) {
            // loginTime is set before any query starts, so the rows stored by the queries below
            // and the bounds from getMinPoints use the new value.
            loginTime = currentTimeKey();
            checkFollowingCount();
            // checkCountries sends the first ranked queries without a points bound, while
            // loadLocalCachedPosts and checkSortType fill the screen from stored rows and the
            // newest posts in the meantime.
            loadLocalCachedPosts();
            checkCountries();
            checkSortType();


        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Fills the stored user row's assembly name from the location collection when the loaded
     * location lacks it. Only the Realm row changes; locationItem keeps its null name. With
     * limit(1) the loop body runs at most once.
     */
    private void fetchAssemblyName() {

        if (locationItem == null) return;
        if (locationItem.getAssemblyName() != null) return;

        String assemblyId = locationItem.getAssemblyId();

        if (assemblyId == null) return;

        FirebaseFirestore
                .getInstance()
                .collection("location")
                .whereEqualTo("location_id", assemblyId)
                .limit(1)
                .get()
                .addOnSuccessListener(doc -> {
                    if (doc.isEmpty()) return;

                    for (DocumentSnapshot pic : doc) {

                        String locationName = pic.getString("location_name");

                        if (locationName == null) return;

                        realm.executeTransaction(realm -> {

                            RealmQuery<PublicPostRealm> query = realm.where(PublicPostRealm.class);
                            query.equalTo("userid", userId);
                            PublicPostRealm userLocation = query.findFirst();

                            if (userLocation != null) {
                                userLocation.setAssemblyName(locationName);
                            }
                        });
                    }
                });

    }

    /**
     * Does the same as fetchAssemblyName for the city name, looked up by the city id.
     */
    private void fetchCityName() {

        if (locationItem == null) return;
        if (locationItem.getCityName() != null) return;

        String cityId = locationItem.getCityId();

        if (cityId == null) return;

        FirebaseFirestore
                .getInstance()
                .collection("location")
                .whereEqualTo("location_id", cityId)
                .limit(1)
                .get()
                .addOnSuccessListener(doc -> {
                    if (doc.isEmpty()) return;

                    for (DocumentSnapshot pic : doc) {

                        String locationName = pic.getString("location_name");

                        if (locationName == null) return;

                        realm.executeTransaction(realm -> {

                            RealmQuery<PublicPostRealm> query = realm.where(PublicPostRealm.class);
                            query.equalTo("userid", userId);
                            PublicPostRealm userLocation = query.findFirst();

                            if (userLocation != null) {
                                userLocation.setCityName(locationName);
                            }
                        });
                    }
                });

    }

    /**
     * Subscribes to one Firebase Messaging topic per non-null location id, from assembly up to
     * country.
     */
    private void subscribeLocationTopics() {

        if (locationItem == null) return;

        String assemblyId = locationItem.getAssemblyId();
        String cityId = locationItem.getCityId();
        String stateId = locationItem.getStateId();
        String countryId = locationItem.getCountryId();

        if (assemblyId != null) {
            FirebaseMessaging.getInstance().subscribeToTopic(assemblyId);
        }

        if (cityId != null) {
            FirebaseMessaging.getInstance().subscribeToTopic(cityId);
        }

        if (stateId != null) {
            FirebaseMessaging.getInstance().subscribeToTopic(stateId);
        }

        if (countryId != null) {
            FirebaseMessaging.getInstance().subscribeToTopic(countryId);
        }

    }

    /**
     * Reads the user document and unsubscribes from the topic named by its pro_userid field; a
     * missing document or field does nothing.
     */
    private void subscribeUserTopic() {
        if (userId == null) return;

        FirebaseFirestore
                .getInstance()
                .collection("users")
                .document(userId)
                .get()
                .addOnSuccessListener(doc -> {

                    if (!doc.exists()) return;

                    String proUserId = doc.getString("pro_userid");

                    if (proUserId == null) return;

                    FirebaseMessaging.getInstance().unsubscribeFromTopic(proUserId);

                });
    }


    /**
     * Only connected WIFI or MOBILE entries count; any other network type reports unavailable. A
     * null from getActivity() also reports unavailable.
     */
    private boolean isNetworkAvailable() {

        FragmentActivity ctx = getActivity();

        if (ctx == null) return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) return false;

        boolean connected3g = false;
        boolean connectedWifi = false;

        for (NetworkInfo info : connectivityManager.getAllNetworkInfo()) {
            if (info.getTypeName().equalsIgnoreCase("WIFI"))
                if (info.isConnected())
                    connectedWifi = true;
            if (info.getTypeName().equalsIgnoreCase("MOBILE"))
                if (info.isConnected())
                    connected3g = true;
        }

        return connected3g || connectedWifi;
    }

    /**
     * Key for the hour i hours from now, as a 10-digit number in year, month, day, hour order.
     * Calendar.add crosses day ends, so formatHourKey(-1) just after midnight gives hour 23 of the
     * previous day.
     */
    private Long formatHourKey(int i) {
        final Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHH", Locale.getDefault());
        calendar.add(Calendar.HOUR_OF_DAY, i);
        String str = format.format(new Date(calendar.getTimeInMillis()));
        return Long.valueOf(str);
    }

    /**
     * Starts a refresh's ranked queries: eleven windows over assembly, parliament, city, state and
     * country, each with Long.MAX_VALUE as the points bound, so only the limit caps them. The
     * three city hour windows and the city window three days back pass rememberEmpty false, so an
     * empty result there is not added to arr. It needs a non-null locationItem.
     */
    private void checkCountries() {

        // areaId holds the assembly id and parliamentId holds the parliament id; they feed the
        // assembly and parliament queries.
        String areaId = locationItem.getAssemblyId();
        String cityId = locationItem.getCityId();
        String stateId = locationItem.getStateId();
        String countryId = locationItem.getCountryId();
        String parliamentId = locationItem.getParliamentId();
        // The current hour and the two before it.
        Long hour1 = formatHourKey(0);
        Long hour2 = formatHourKey(-1);
        Long hour3 = formatHourKey(-2);

        Long day0 = formatDayKey(0);
        Long day1 = formatDayKey(-1);
        Long day2 = formatDayKey(-2);
        Long day3 = formatDayKey(-3);

        Long max = Long.MAX_VALUE;
        String t = "hour";
        String dayType = "day";
        String vc = "city";

        String t1 = "assembly";

        String v = "country";

        String vs = "state";

        String vk = "parliament";

        queryRankedPosts(day0, dayType, max, 10, t1, areaId, true);
        queryRankedPosts(hour1, t, max, 10, vc, cityId, false);
        queryRankedPosts(hour2, t, max, 8, vc, cityId, false);
        queryRankedPosts(hour3, t, max, 5, vc, cityId, false);

        queryRankedPosts(day0, dayType, max, 10, vc, cityId, true);
        queryRankedPosts(day0, dayType, max, 10, vk, parliamentId, true);
        queryRankedPosts(day1, dayType, max, 8, vc, cityId, true);
        queryRankedPosts(day2, dayType, max, 5, vc, cityId, true);
        queryRankedPosts(day3, dayType, max, 5, vc, cityId, false);

        queryRankedPosts(day0, dayType, max, 15, vs, stateId, true);
        queryRankedPosts(day0, dayType, max, 10, v, countryId, true);
    }

    /**
     * Sends the user to the first page of the host pager when the user document's following count
     * is below 3. A missing document or field, or a fragment no longer resumed, leaves the pager
     * alone.
     */
    private void checkFollowingCount() {

        if (userId == null) return;

        FirebaseFirestore
                .getInstance()
                .collection("users")
                .document(userId)
                .get()
                .addOnSuccessListener(doc_se -> {

                    if (!doc_se.exists()) return;

                    Long following = doc_se.getLong("following");

                    if (!resumed) return;

                    if (following == null) return;

                    if (following < 3) {

                        FragmentActivity activity = getActivity();

                        if (activity == null) return;

                        // The pager is looked up in the host activity's layout, not in this
                        // fragment's view.
                        ViewPager viewPager = activity.findViewById(R.id.f_home_main_vp);
                        viewPager.setCurrentItem(0);
                    }

                });
    }

    /**
     * Key for the day i days from today, as an 8-digit number in year, month, day order.
     * Calendar.add crosses month and year ends, so formatDayKey(-1) on the first of a month gives
     * the last day of the previous month.
     */
    private Long formatDayKey(int i) {
        final Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        calendar.add(Calendar.DAY_OF_YEAR, i);
        String str = sdf.format(new Date(calendar.getTimeInMillis()));
        return Long.valueOf(str);

    }

    /**
     * Asks for the next batch of seven day windows: city for today and the two days before, and
     * assembly, parliament, state and country for today. A window is skipped once its key is in
     * arr.
     */
    private void dailyWeekly() {

        String areaId = locationItem.getAssemblyId();
        String cityId = locationItem.getCityId();
        String stateId = locationItem.getStateId();
        String countryId = locationItem.getCountryId();
        String parliameId = locationItem.getParliamentId();

        // Keys are built as in queryRankedPosts, locationValue + "day" + day key. With a null id
        // the key begins with null and is never in arr, but queryRankedPosts then returns at once,
        // so nothing is sent.
        String version = cityId + "day" + formatDayKey(0);
        String vNew = parliameId + "day" + formatDayKey(0);
        String vAss = areaId + "day" + formatDayKey(0);
        String vL = cityId + "day" + formatDayKey(-1);
        String vR = cityId + "day" + formatDayKey(-2);

        String vS = stateId + "day" + formatDayKey(0);
        String vC = countryId + "day" + formatDayKey(0);

        if (!arr.contains(version) ) {
            Long day0 = formatDayKey(0);
            // getMinPoints gives the lowest points already stored for this window in this session,
            // so the query asks only for posts below it: with stored rows at 40, 25 and 12 the
            // bound is 12, and with none it is Long.MAX_VALUE.
            Long max = getMinPoints("day", day0, cityId);
            String vcl = "city";
            String typ = "day";
            queryRankedPosts(day0 , typ, max, 10, vcl, cityId, true);
        }

        if (!arr.contains(vAss) ) {

            Long day1 = formatDayKey(0);
            Long max = getMinPoints("day", day1, areaId);
            String ass = "assembly";
            String typ = "day";
            queryRankedPosts(day1, typ, max, 10, ass, areaId, true);
        }

        if (!arr.contains(vNew) ) {

            Long day1 = formatDayKey(0);
            Long max = getMinPoints("day", day1, parliameId);
            String ass = "parliament";
            String typ = "day";
            queryRankedPosts(day1, typ, max, 10, ass, parliameId, true);
        }

        if (!arr.contains(vL) ) {

            Long day2 = formatDayKey(-1);
            Long max = getMinPoints("day", day2, cityId);
            String vcl = "city";
            String typ = "day";
            queryRankedPosts(day2, typ, max, 5, vcl, cityId, true);
        }

        if (!arr.contains(vR) ) {

            Long day3 = formatDayKey(-2);
            Long max = getMinPoints("day", day3, cityId);
            String vcl = "city";
            String typ = "day";
            queryRankedPosts(day3, typ, max, 10, vcl, cityId, true);
        }

        if (!arr.contains(vS) ) {

            Long day4 = formatDayKey(0);
            Long max = getMinPoints("day", day4, stateId);
            String vCs = "state";
            String typ = "day";
            queryRankedPosts(day4, typ, max, 10, vCs, stateId, true);
        }

        if (!arr.contains(vC) ) {

            Long day5 = formatDayKey(0);
            Long max = getMinPoints("day", day5, countryId);
            String vCc = "country";
            String typ = "day";
            queryRankedPosts(day5, typ, max, 5, vCc, countryId, true);
        }
    }

    /**
     * Reaches further back: the city windows three to six days ago, five posts each, plus a state
     * and a country window.
     */
    private void weeklyRef() {

        String cityId = locationItem.getCityId();
        String stateId = locationItem.getStateId();
        String countryId = locationItem.getCountryId();

        String vO = cityId + "day" + formatDayKey(-3);
        String vP = cityId + "day" + formatDayKey(-4);
        String vQ = cityId + "day" + formatDayKey(-5);
        String vU = cityId + "day" + formatDayKey(-6);

        String vV = stateId + "day" + formatDayKey(-1);
        String vW = countryId + "day" + formatDayKey(-1);

        // Each block follows the pattern of dailyWeekly: skip a remembered empty window, otherwise
        // ask for posts below the lowest stored points.
        if (!arr.contains(vO) ) {

            Long day3 = formatDayKey(-3);
            Long max = getMinPoints("day", day3, cityId);
            String vcl = "city";
            String typ = "day";
            queryRankedPosts(day3, typ, max, 5, vcl, cityId, true);
        }

        if (!arr.contains(vP) ) {

            Long day4 = formatDayKey(-4);
            Long max = getMinPoints("day", day4, cityId);
            String cl = "city";
            String typ = "day";
            queryRankedPosts(day4, typ, max, 5, cl, cityId, true);
        }

        if (!arr.contains(vQ) ) {

            Long day5 = formatDayKey(-5);
            Long max = getMinPoints("day", day5, cityId);
            String vcl = "city";
            String typ = "day";
            queryRankedPosts(day5, typ, max, 5, vcl, cityId, true);
        }

        if (!arr.contains(vU) ) {

            Long day6 = formatDayKey(-6);
            Long max = getMinPoints("day", day6, cityId);
            String vcl = "city";
            String typ = "day";
            queryRankedPosts(day6, typ, max, 5, vcl, cityId, true);
        }

        if (!arr.contains(vV) ) {

            Long day1 = formatDayKey(0);
            Long max = getMinPoints("day", day1, stateId);
            String vCs = "state";
            String typ = "day";
            queryRankedPosts(day1, typ, max, 10, vCs, stateId, true);
        }

        if (!arr.contains(vW) ) {

            Long day2 = formatDayKey(0);
            Long max = getMinPoints("day", day2, countryId);
            String vCc = "country";
            String typ = "day";
            queryRankedPosts(day2, typ, max, 5, vCc, countryId, true);
        }

    }
    /**
     * Looks up this session's stored rows for one window, matched by user, time type, time key,
     * location value and loginTime, and takes the first in ascending order of points, which is the
     * lowest. Long.MAX_VALUE means nothing is stored yet, so the next query has no bound short of
     * that value.
     */
    private Long getMinPoints(String _timetype, Long start, String value) {

        RealmQuery<GroupRealm> query = realm.where(GroupRealm.class);
        query.equalTo("userid", userId);
        query.equalTo("timeType", _timetype);
        query.equalTo("timeValue", start);
        query.equalTo("value", value);
        query.equalTo("login_time", loginTime);
        query.sort("points", Sort.ASCENDING);
        GroupRealm k = query.findFirst();

        // The row's points are kept in its groupId field (Realm field "points").
        if (k != null)
            return k.getGroupId();

        else
            return Long.MAX_VALUE;

    }

    /**
     * Returns null when the location id, name or city id is missing, after starting location
     * selection. onResume skips feed setup on null.
     */
    private LocationItem loadUserLocation() {

        LocationItem d = new LocationItem();

        if (userId != null) {

            RealmQuery<PublicPostRealm> q = realm.where(PublicPostRealm.class);
            q.equalTo("userid", userId);
            PublicPostRealm user = q.findFirst();

            if (user != null) {
                d = new LocationItem(user.getLink(), user.getStatus(), user.getImage(), user.getPostId(), user.getCreatedBy(), user.getDescription(), user.getUpdatedBy(), user.getCategory());
            } else {
                redirectToLocationSelect();
                return null;
            }
        }

        // A usable location needs a location id, a location name and a city id; the city id also
        // drives the first level of the chronological pager.
        if (d.getLocationId() != null &&
                d.getLocationName() != null &&
                d.getCityId() != null) {

            return d;
        }
        redirectToLocationSelect();

        return null;
    }

    /**
     * Sends one ranked Firestore query for photo posts where locationType equals locationValue,
     * timeType equals timeValue and points are below minPoints, up to limit posts, and stores each
     * new post id as a GroupRealm row. A null argument ends the call before the key is added, so
     * nothing is left pending.
     */
    private void queryRankedPosts(Long timeValue, String timeType, Long minPoints, int limit, String locationType, String locationValue, Boolean rememberEmpty) {

        if (timeValue == null) return;
        if (timeType == null) return;
        if (minPoints == null) return;
        if (locationValue == null) return;

        String key;

        if (locationType == null) return;

        // pending until the query finishes; empty results are remembered in arr
        key = locationValue + timeType + timeValue;

        // Each key added here is removed on success, on an empty result and on failure, so an
        // empty pendingQueries means nothing is pending. It is a list: when checkCountries and dailyWeekly
        // issue the same key together, each completion removes one copy and the count still
        // balances.
        pendingQueries.add(key);

        FirebaseFirestore
                .getInstance()
                .collection("posts")
                .whereEqualTo("type", "photo")
                .whereEqualTo(locationType, locationValue)
                .whereEqualTo(timeType, timeValue)
                .whereLessThan("points", minPoints)
                .limit(limit)
                .get()
                .addOnSuccessListener(docs -> {

            if (!docs.isEmpty()) {

                // A post already stored for this user is left as it is, keeping its points,
                // loginTime and seen flag; only new ids are inserted, each in its own transaction.
                for (DocumentSnapshot doc : docs) {
                    String ids = doc.getString("postid");

                    RealmQuery<GroupRealm> query = realm.where(GroupRealm.class);
                    query.equalTo("userid", userId);
                    query.equalTo("postid", ids);
                    query.limit(1);
                    GroupRealm c = query.findFirst();

                    if (c == null && ids != null) {

                        // The row gets this query's window and the current loginTime alongside the
                        // document's day and points.
                        GroupRealm r = new GroupRealm(userId, locationId, ids, doc.getLong("day"), doc.getLong("points"), timeValue, timeType, locationType, locationValue, loginTime);

                        realm.executeTransaction(realm -> {

                            realm.insertOrUpdate(r);
                        });
                    }
                }
                pendingQueries.remove(key);
            }else {

                pendingQueries.remove(key);
                // Only empty results are remembered, and only if rememberEmpty is true. Failures are
                // not remembered, so a failed window is requested again later.
                if (!arr.contains(key) && rememberEmpty) {
                    arr.add(key);
                }
            }

        }).addOnFailureListener(e -> pendingQueries.remove(key));

    }

    /**
     * Fetches each stored post from Firestore by its postid field and appends it when it arrives.
     * Rows stay unseen until scrolled to, so a later call may read the same rows again; the
     * postIds test here, and again in the callback where two calls may overlap, keeps each post
     * once.
     */
    private void showSavedPosts(RealmResults<GroupRealm> savedPosts) {

        ArrayList<String> shownIds = new ArrayList<>();

        for (int i = 0; i < savedPosts.size(); i++) {

            if (!savedPosts.isValid() && !savedPosts.isLoaded()) return;

            GroupRealm savedPost = savedPosts.get(i);

            if (savedPost == null) return;

            if (!savedPost.isValid() && !savedPost.isLoaded()) return;

            String savedId = savedPost.getPostId();

            if (savedId != null && !postIds.contains(savedId)) {

                firestore
                        .collection("posts")
                        .whereEqualTo("postid", savedId)
                        .get()
                        .addOnSuccessListener(docs -> {

                            if (!docs.isEmpty()) {

                                for (DocumentSnapshot doc : docs.getDocuments()) {

                                    String id = doc.getString("postid");

                                    if (!postIds.contains(id)) {

                                        postIds.add(id);
                                        String picUrl = doc.getString("bigurl");
                                        Post post = new Post(picUrl, doc.getString("smallurl"), doc.getString("desc"), id, doc.getString("userid"), doc.getString("groupid"), doc.getString("type"), doc.getLong("views"), doc.getLong("likes"), doc.getLong("shares"), doc.getDate("timestamp"), doc.getString("topic"), null, doc.getString("topicId"));
                                        shownIds.add(id);
                                        postList.add(post);
                                        imageUrls.add(picUrl);
                                        feedItems.add(new FeedItem(0, post));
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                                // Prefetch runs once per returned query, after its posts were
                                // queued.
                                preLoad();
                            }
                        });
            }
        }

        if (shownIds.size() == 0) {
            checkSortType();
        }

        swipeRefresh.setRefreshing(false);
    }

    /**
     * Reads up to 10 unseen stored rows for this user and location, highest points first, from any
     * session, since login_time is not filtered here. With none, the chronological pager and the
     * older windows of weeklyRef are tried instead.
     */
    private void loadLocalCachedPosts() {

        RealmQuery<GroupRealm> query = realm.where(GroupRealm.class);
        query.equalTo("userid", userId);
        query.equalTo("location_id", locationId);
        query.equalTo("seen", false);
        query.sort("points", Sort.DESCENDING);
        query.limit(10L);
        RealmResults<GroupRealm> savedPosts = query.findAll();

        if (savedPosts != null) {
            if (savedPosts.size() != 0) {
                showSavedPosts(savedPosts);
            } else {
                checkSortType();
                weeklyRef();
            }
        }

        // Stops the refresh spinner even though the Firestore fetches started above may still be
        // running.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Opens ASelectLocation and finishes the host activity. Nothing happens when getActivity()
     * returns null.
     */
    private void redirectToLocationSelect() {

        if (getActivity() != null) {
            snackbar("Please select a Location");
            Intent intent = new Intent(getActivity(), ASelectLocation.class);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * First page at city level: the 3 newest city photo posts. The cursor ends at the oldest
     * non-null timestamp among them, since they arrive newest first.
     */
    private void loadInitialCityPosts() {

        if (locationItem.getCityId() == null) return;

        firestore
                .collection("posts")
                .whereEqualTo("city", locationItem.getCityId())
                .whereEqualTo("type", "photo")
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(3)
                .get()
                .addOnSuccessListener(docs -> {

                    // No city posts at all: reset the cursor and fall through to the first page of
                    // the state level.
                    if (docs.isEmpty()) {

                        timestamp = null;
                        sortType = "state";
                        checkSortType();

                    } else {

                        for (DocumentSnapshot doc : docs.getDocuments()) {

                            String id = doc.getString("postid");
                            Date _timestamp = doc.getDate("timestamp");
                            if (_timestamp != null) {
                                // A post already shown still moves the cursor, so a page made only
                                // of shown posts still advances and the pager cannot repeat one
                                // page.
                                timestamp = _timestamp;
                            }

                            if (!postIds.contains(id)) {

                                postIds.add(id);
                                String picUrl = doc.getString("bigurl");
                                Post post = new Post(picUrl, doc.getString("smallurl"), doc.getString("desc"), id, doc.getString("userid"), doc.getString("groupid"), doc.getString("type"), doc.getLong("views"), doc.getLong("likes"), doc.getLong("shares"), doc.getDate("timestamp"), doc.getString("topic"), null, doc.getString("topicId"));
                                postList.add(post);
                                imageUrls.add(picUrl);
                                feedItems.add(new FeedItem(0, post));
                                adapter.notifyDataSetChanged();

                            }

                        }

                        preLoad();

                        // Fewer than three items in the whole feed means the next, older page is
                        // asked for right away; the test counts all feed items, not this page.
                        if (feedItems.size() < 3) {

                            checkSortType();

                        }
                    }
                    

                }).addOnFailureListener(e -> snackbar(e.getLocalizedMessage()));

    }

    /**
     * Shows the message with white text; nothing happens when getActivity() returns null.
     */
    private void snackbar(String xx) {

        if (getActivity() != null) {

        Snackbar snackbar = Snackbar.make(
                getActivity()
                .findViewById(android.R.id.content), xx, Snackbar.LENGTH_SHORT
        );
        View sbv = snackbar.getView();
        TextView tvw = (TextView) sbv.findViewById(R.id.snackbar_text);
        tvw.setTextColor(Color.WHITE);
        snackbar.show();

        }
    }

    /**
     * Next city page: up to 5 posts older than the cursor, newest first. A null cursor means a
     * first page is needed instead.
     */
    private void loadCities() {

        if (locationItem == null) return;

        if (timestamp == null) {
            loadInitialCityPosts();
            return;
        }
        if (locationItem.getCityId() == null) return;
        if (timestamp == null) return;

        firestore
                .collection("posts")
                .whereEqualTo("type", "photo")
                .whereEqualTo("city", locationItem.getCityId())
                .whereLessThan("timestamp", timestamp)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(5)
                .get()
                .addOnSuccessListener(docs -> {

                    // The city level has run out: switch to state and start from its newest posts.
                    if (docs.isEmpty()) {

                        timestamp = null;
                        sortType = "state";
                        checkSortType();

                    } else {

                        for (DocumentSnapshot doc : docs.getDocuments()) {

                            String id = doc.getString("postid");
                            Date _timestamp = doc.getDate("timestamp");

                            if (_timestamp != null) {
                                timestamp = _timestamp;
                            }

                            if (!postIds.contains(id)) {

                                postIds.add(id);
                                String picUrl = doc.getString("bigurl");
                                Post post = new Post(picUrl, doc.getString("smallurl"), doc.getString("desc"), id, doc.getString("userid"), doc.getString("groupid"), doc.getString("type"), doc.getLong("views"), doc.getLong("likes"), doc.getLong("shares"), _timestamp, doc.getString("topic"), null, doc.getString("topicId"));
                                postList.add(post);
                                imageUrls.add(picUrl);
                                feedItems.add(new FeedItem(0, post));
                                adapter.notifyDataSetChanged();

                            }
                        }

                        preLoad();

                        if (feedItems.size() < 3) {
                            checkSortType();
                        }

                    }

                }).addOnFailureListener(e -> snackbar(e.getLocalizedMessage()));
    }

    /**
     * Dispatches the chronological pager by level; an empty page at city or state moves sortType
     * on and calls back here, so the chain goes city, state, country.
     */
    private void checkSortType() {

        switch (sortType) {

            case "city":
                loadCities();
                break;

            case "state":
                checkStates();
                break;

            default:
                // Neither country loader calls back here on an empty page, so the chain stops at
                // this level.
                loadCountryPosts();
                break;

        }


    }

    /**
     * First page at state level, built like loadInitialCityPosts; when empty it moves to country.
     */
    private void loadInitialStatePosts() {

        if (locationItem.getStateId() == null) return;

        firestore
                .collection("posts")
                .whereEqualTo("type", "photo")
                .whereEqualTo("state", locationItem.getStateId())
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(3)
                .get()
                .addOnSuccessListener((docs -> {

                    if (docs.isEmpty()) {

                        timestamp = null;
                        sortType = "country";
                        checkSortType();
                    } else {

                        for (DocumentSnapshot doc : docs.getDocuments()) {

                            String id = doc.getString("postid");
                            Date _timestamp = doc.getDate("timestamp");

                            if (_timestamp != null) {
                                timestamp = _timestamp;
                            }

                            if (!postIds.contains(id)) {

                                postIds.add(id);
                                String picUrl = doc.getString("bigurl");
                                Post post = new Post(picUrl, doc.getString("smallurl"), doc.getString("desc"), id, doc.getString("userid"), doc.getString("groupid"), doc.getString("type"), doc.getLong("views"), doc.getLong("likes"), doc.getLong("shares"), doc.getDate("timestamp"), doc.getString("topic"), null, doc.getString("topicId"));
                                postList.add(post);
                                imageUrls.add(picUrl);
                                feedItems.add(new FeedItem(0, post));
                                adapter.notifyDataSetChanged();

                            }

                        }

                        preLoad();

                        if (feedItems.size() < 3) {
                            checkSortType();
                        }

                    }

                })).addOnFailureListener(e -> snackbar(e.getLocalizedMessage()));

    }

    /**
     * Next state page of up to 5 posts older than the cursor, built like loadCities; when empty it
     * moves to country.
     */
    private void checkStates() {

        if (locationItem == null) return;

        if (timestamp == null) {
            loadInitialStatePosts();
            return;
        }

        if (locationItem.getStateId() == null) return;

        if (timestamp == null) return;

        firestore
                .collection("posts")
                .whereEqualTo("type", "photo")
                .whereEqualTo("state", locationItem.getStateId())
                .whereLessThan("timestamp", timestamp)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(5)
                .get()
                .addOnSuccessListener(docs -> {

                    if (docs.isEmpty()) {

                        timestamp = null;
                        sortType = "country";
                        checkSortType();

                    } else {

                        for (DocumentSnapshot doc : docs.getDocuments()) {

                            String id = doc.getString("postid");
                            Date _timestamp = doc.getDate("timestamp");

                            if (_timestamp != null) {
                                timestamp = _timestamp;
                            }

                            if (!postIds.contains(id)) {

                                postIds.add(id);
                                String picUrl = doc.getString("bigurl");
                                Post post = new Post(picUrl, doc.getString("smallurl"), doc.getString("desc"), id, doc.getString("userid"), doc.getString("groupid"), doc.getString("type"), doc.getLong("views"), doc.getLong("likes"), doc.getLong("shares"), _timestamp, doc.getString("topic"), null, doc.getString("topicId"));
                                postList.add(post);
                                imageUrls.add(picUrl);
                                feedItems.add(new FeedItem(0, post));
                                adapter.notifyDataSetChanged();

                            }

                        }

                        preLoad();

                        if (feedItems.size() < 3) {
                            checkSortType();
                        }

                    }

                }).addOnFailureListener(e -> snackbar(e.getLocalizedMessage()));
    }

    /**
     * First country page of the 3 newest posts; an empty page does nothing, and a feed still below
     * three items asks for the next page.
     */
    private void loadInitialCountryPosts() {

        if (locationItem.getCountryId() == null) return;

        firestore
                .collection("posts")
                .whereEqualTo("type", "photo")
                .whereEqualTo("country", locationItem.getCountryId())
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(3)
                .get()
                .addOnSuccessListener(docs -> {

                    if (!docs.isEmpty()) {

                        for (DocumentSnapshot doc : docs.getDocuments()) {

                            String id = doc.getString("postid");
                            Date _timestamp = doc.getDate("timestamp");

                            if (_timestamp != null) {
                                timestamp = _timestamp;
                            }

                            if (!postIds.contains(id)) {

                                postIds.add(id);
                                String picUrl = doc.getString("bigurl");
                                Post post = new Post(picUrl, doc.getString("smallurl"), doc.getString("desc"), id, doc.getString("userid"), doc.getString("groupid"), doc.getString("type"), doc.getLong("views"), doc.getLong("likes"), doc.getLong("shares"), doc.getDate("timestamp"), doc.getString("topic"), null, doc.getString("topicId"));
                                postList.add(post);
                                imageUrls.add(picUrl);
                                feedItems.add(new FeedItem(0, post));
                                adapter.notifyDataSetChanged();

                            }

                        }

                        preLoad();

                        if (feedItems.size() < 3) {
                            checkSortType();
                        }

                    }

                }).addOnFailureListener(e -> snackbar(e.getLocalizedMessage()));
    }

    /**
     * Next country page of up to 5 posts older than the cursor. It adds what it finds and stops;
     * later pages come from scroll loading when the store has no unseen rows.
     */
    private void loadCountryPosts() {

        if (locationItem == null) return;

        if (timestamp == null) {
            loadInitialCountryPosts();
            return;
        }

        if (locationItem.getCountryId() == null) return;

        if (timestamp == null) return;

        firestore
                .collection("posts")
                .whereEqualTo("type", "photo")
                .whereEqualTo("country", locationItem.getCountryId())
                .whereLessThan("timestamp", timestamp)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(5)
                .get()
                .addOnSuccessListener(docs -> {

                    if (!docs.isEmpty()) {

                        for (DocumentSnapshot doc : docs.getDocuments()) {

                            String id = doc.getString("postid");
                            Date _timestamp = doc.getDate("timestamp");

                            if (_timestamp != null) {
                                timestamp = _timestamp;
                            }

                            if (!postIds.contains(id)) {

                                postIds.add(id);
                                String picUrl = doc.getString("bigurl");

                                Post post = new Post(picUrl, doc.getString("smallurl"), doc.getString("desc"), id, doc.getString("userid"), doc.getString("groupid"), doc.getString("type"), doc.getLong("views"), doc.getLong("likes"), doc.getLong("shares"), _timestamp, doc.getString("topic"), null, doc.getString("topicId"));

                                postList.add(post);
                                imageUrls.add(picUrl);
                                feedItems.add(new FeedItem(0, post));
                                adapter.notifyDataSetChanged();
                            }
                        }
                        preLoad();
                    }
                }).addOnFailureListener(e -> snackbar(e.getLocalizedMessage()));
    }

    /**
     * Ad load results are not handled here; the manager is handed to FeedAdapter in initViews.
     */
    @Override
    public void onAdsLoaded() {
    }

    /**
     * Ad load errors are ignored.
     */
    @Override
    public void onAdError(AdError adError) {
    }

    /**
     * The lists, ads manager and adapter are made on the first call only. A view made again on
     * this fragment gets a new layout manager and the same adapter, so it shows the feed so far.
     */
    private void initViews(View view) {

        // user
        userId = FirebaseAuth.getInstance().getUid();

        // firebase
        firestore = FirebaseFirestore.getInstance();

        // ui
        swipeRefresh = view.findViewById(R.id.f_home_srl);
        recyclerView = view.findViewById(R.id.f_home_rv);

        // The early return keeps the lists, Realm instance and ads manager from the first call;
        // replacing the lists here would leave the adapter holding the old feedItems.
        if (adapter != null) {
            layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            // onResume adds the scroll listener only on its first run.
            if (loaded) microRecyclerScroll();
            return;
        }

        // list
        imageUrls = new ArrayList<>();
        feedItems = new ArrayList<>();
        postList = new ArrayList<>();

        shownPositions = new ArrayList<>();
        postIds = new ArrayList<>();
        pendingQueries = new ArrayList<>();
        arr = new ArrayList<>();

        // realm
        realm = Realm.getDefaultInstance();

        // With no activity yet the adapter stays null, so the next call runs this setup again.
        if (getActivity() != null) {
            if (adapter == null) {

                // Requests 10 native ads with all media cached; FeedAdapter receives the manager.
                NativeAdsManager manager = new NativeAdsManager(getActivity(), "YOUR_PLACEMENT_ID", 10);
                manager.loadAds(NativeAdBase.MediaCacheFlag.ALL);
                manager.setListener(this);
    
                layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                adapter = new FeedAdapter(feedItems, getActivity(), getActivity().getApplicationContext(), manager);
    
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
            }

        }



    }

    /**
     * Each created view goes through initViews, which chooses between first setup and reattaching,
     * and gets its own refresh listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_home, container, false);
        initViews(view);
        initRefreshListener();

        return view;
    }

    /**
     * Setup runs on the first resume only. locationId is set before refreshFeed because the store
     * reads filter on it, and loadSavedPosts follows refreshFeed so its query uses the loginTime
     * that refresh set. loaded becomes true even without a location, after the user was sent to
     * pick one.
     */
    @Override
    public void onResume() {
        super.onResume();

        resumed = true;

        if (!loaded){

            locationItem = loadUserLocation();
            microRecyclerScroll();

            if (locationItem != null) {
                locationId = locationItem.getLocationId();

                refreshFeed();
                loadSavedPosts();
                fetchAssemblyName();
                fetchCityName();
                subscribeLocationTopics();
                subscribeUserTopic();
            }

            loaded = true;
        }
    }

    /**
     * Blocks the pager switch in checkFollowingCount while the fragment is not in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Closes the Realm instance opened in initViews; it is opened once per fragment, matching this
     * single close.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.removeAllChangeListeners();
        realm.close();
    }

}
