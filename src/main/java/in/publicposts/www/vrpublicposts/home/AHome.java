/*
 * Hosts the five-tab home screen and sends incoming requests to other screens. onCreate sends
 * signed-out users to login, builds the tabs, starts a Play in-app update check, prunes old seen
 * group rows from Realm and stores the FCM token. Only if a complete stored record for the user is
 * found does it route the intent's "type"/"value" extras and any Firebase dynamic link through
 * navigateTo. Joining a group runs as a chain of calls: a membership read, then a join sheet, then
 * onChoice showing a ContinueSheet, then onContinue writing both membership documents in a
 * transaction, then opening the group's member posts. The realm field opened in initViews is
 * shared by the prune step and closed in onDestroy.
 */
package in.publicposts.www.vrpublicposts.home;

import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.iid.FirebaseInstanceId;

import app.models.LocationItem;
import app.dialog.ContinueSheet;
import app.dialog.ProfileSheet;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.account.AEditUserProfile;
import in.publicposts.www.vrpublicposts.account.AUserAccount;
import in.publicposts.www.vrpublicposts.account.MyAccountFragment;
import in.publicposts.www.vrpublicposts.auth.ABloodRegister;
import in.publicposts.www.vrpublicposts.auth.ALogin;
import in.publicposts.www.vrpublicposts.groups.ACreateGroup;
import in.publicposts.www.vrpublicposts.groups.MyGroupsFragment;
import in.publicposts.www.vrpublicposts.more.SectionsPagerAdapter;
import in.publicposts.www.vrpublicposts.newpost.ANewPost;
import in.publicposts.www.vrpublicposts.posts.AGroupMemberPosts;
import in.publicposts.www.vrpublicposts.posts.AGroupPosts;
import in.publicposts.www.vrpublicposts.posts.ALocationPosts;
import in.publicposts.www.vrpublicposts.posts.AMyPosts;
import in.publicposts.www.vrpublicposts.posts.ASinglePost;
import in.publicposts.www.vrpublicposts.posts.ATopicPosts;
import in.publicposts.www.vrpublicposts.posts.AUserPosts;
import in.publicposts.www.vrpublicposts.realm.PublicPostRealm;
import in.publicposts.www.vrpublicposts.search.ASearch;
import in.publicposts.www.vrpublicposts.services.ABlood;
import in.publicposts.www.vrpublicposts.settings.AAbout;
import in.publicposts.www.vrpublicposts.settings.AFeedback;
import in.publicposts.www.vrpublicposts.settings.ASettings;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Implements both sheet listener interfaces so the two bottom sheets shown while joining a group
 * can report their choices back through onChoice and onContinue.
 */
public class AHome extends AppCompatActivity implements ProfileSheet.ProfileListener, ContinueSheet.ContinueListener {

    /**
     * Opened in initViews, used by deleteOldSeenPosts and closed in onDestroy; loadUserFromRealm
     * opens and closes its own instance instead.
     */
    private Realm realm;
    private ViewPager viewPager;
    /**
     * Set only in onChoice, so it stays null until the user agrees to join a group;
     * dismissBottomSheet checks for that.
     */
    private ContinueSheet bottomSheet;
    private TabLayout tabLayout;
    /**
     * userId is read once in initViews and later used by loadUserFromRealm; type and value hold
     * the last intent extras.
     */
    private String type, value, userId;
    private AppUpdateManager appUpdateManager;
    /**
     * Kept in a field so onDestroy can unregister the same listener instance that setupInAppUpdate
     * registered.
     */
    private InstallStateUpdatedListener updateListener;

    private void showUpdateDownloadedSnackbar() {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "An update has just been downloaded.", Snackbar.LENGTH_INDEFINITE);
        // LENGTH_INDEFINITE keeps the bar up until the user acts; RESTART calls completeUpdate to
        // install the downloaded flexible update.
        snackbar.setAction("RESTART", view -> appUpdateManager.completeUpdate());
        snackbar.setActionTextColor(getResources().getColor(R.color.blue));
        snackbar.show();
    }

    private void addUserToGroup(String groupId, String userId) {
        if (userId != null && groupId != null) {
            // Writes two membership documents, one under the group and one under the user.
            // Both are written in the transaction, so the group opens only once both are stored.
            // checkGroupMembership later reads the user-side one.
            FirebaseFirestore.getInstance().runTransaction(task -> {
                Map<String, Object> map2 = new HashMap<>();
                map2.put("userid", userId);
                map2.put("timestamp", FieldValue.serverTimestamp());
                // The document id is the user id, and set replaces the whole document, so joining
                // twice leaves one membership entry with a newer timestamp rather than a
                // duplicate.
                task.set(FirebaseFirestore.getInstance().collection("groups").document(groupId).collection("users").document(userId), map2);

                Map<String, Object> map3 = new HashMap<>();
                map3.put("groupid", groupId);
                map3.put("timestamp", FieldValue.serverTimestamp());
                task.set(FirebaseFirestore.getInstance().collection("users").document(userId).collection("groups").document(groupId), map3);

                return null;
            }).addOnSuccessListener(command -> openGroupPosts(groupId)).addOnFailureListener(command -> {
                dismissBottomSheet();
                showSnackbar(command.getLocalizedMessage());
            });
        } else {
            // With a missing id no write is tried and the waiting sheet is simply closed.
            dismissBottomSheet();
        }
    }

    private void openSelectLocation() {
        startActivity(new Intent(this, ASelectLocation.class));
        // finish removes the home screen from the back stack, so Back from the location picker
        // does not return here.
        finish();
    }

    private void setupTabs() {

        int blueColor = ContextCompat.getColor(this, R.color.blue);
        int blackColor = ContextCompat.getColor(this, R.color.blackish);

        // The order of addFragment sets the tab positions 0 to 4; navigateTo and onTabReselected
        // hard-code those positions (1 trending, 2 services, 3 groups, 4 account), so a reorder
        // must update them too.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        sectionsPagerAdapter.addFragment(new HomeMainFragment());
        sectionsPagerAdapter.addFragment(new TrendingFragment());
        sectionsPagerAdapter.addFragment(new ServicesFragment());
        sectionsPagerAdapter.addFragment(new MyGroupsFragment());
        sectionsPagerAdapter.addFragment(new MyAccountFragment());

        viewPager.setAdapter(sectionsPagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
        // requireNonNull throws at once if a tab position does not exist, for example if fewer
        // fragments were added.
        Objects.requireNonNull(tabLayout.getTabAt(0)).setIcon(R.drawable.ic_home_black);
        Objects.requireNonNull(tabLayout.getTabAt(1)).setIcon(R.drawable.ic_trending_black);
        Objects.requireNonNull(tabLayout.getTabAt(2)).setIcon(R.drawable.ic_search_black);
        Objects.requireNonNull(tabLayout.getTabAt(3)).setIcon(R.drawable.ic_group_black);
        Objects.requireNonNull(tabLayout.getTabAt(4)).setIcon(R.drawable.ic_account_black);

        viewPager.setCurrentItem(0);

        // The start state is tinted by hand: tab 0, the current item, is blue and the other four
        // are black.
        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(0)).getIcon()).setColorFilter(blueColor, PorterDuff.Mode.SRC_IN);
        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(1)).getIcon()).setColorFilter(blackColor, PorterDuff.Mode.SRC_IN);
        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(2)).getIcon()).setColorFilter(blackColor, PorterDuff.Mode.SRC_IN);
        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(3)).getIcon()).setColorFilter(blackColor, PorterDuff.Mode.SRC_IN);
        Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(4)).getIcon()).setColorFilter(blackColor, PorterDuff.Mode.SRC_IN);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // tab tapped again: scroll its lists back to the top
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // These ids belong to views inside the fragments; findViewById searches the whole
                // activity tree, which holds them because initViews keeps all five pages alive.
                // Positions 2 and 4 have no scroll action.
                if (tab.getPosition() == 0) {
                    ((RecyclerView) findViewById(R.id.f_home_rv)).scrollToPosition(0);
                    ((RecyclerView) findViewById(R.id.f_top_users_rv)).scrollToPosition(0);
                    ((RecyclerView) findViewById(R.id.f_my_assembly_rv)).scrollToPosition(0);
                    ((RecyclerView) findViewById(R.id.f_my_city_rv)).scrollToPosition(0);
                } else if (tab.getPosition() == 1) {
                    ((RecyclerView) findViewById(R.id.f_trending_rv)).scrollToPosition(0);
                } else if (tab.getPosition() == 3) {
                    ((RecyclerView) findViewById(R.id.f_my_groups_rv)).scrollToPosition(0);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // The tab being left always goes back to black.
                Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(tab.getPosition())).getIcon()).setColorFilter(blackColor, PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 is blackened first and the chosen tab is then painted blue, so when tab 0
                // itself is chosen the second call leaves it blue; swapping the two lines would
                // leave it black.
                Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(0)).getIcon()).setColorFilter(blackColor, PorterDuff.Mode.SRC_IN);
                Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(tab.getPosition())).getIcon()).setColorFilter(blueColor, PorterDuff.Mode.SRC_IN);
            }
        });

    }

    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        // snackbar_text is the Material Snackbar's message view; its text is set to white.
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    private void startUpdateFlow(AppUpdateInfo result) {
        try {
            // Request code 1 is used; onActivityResult only passes results on to super, so a
            // declined update is not acted on here.
            appUpdateManager.startUpdateFlowForResult(result, AppUpdateType.FLEXIBLE, this, 1);
        } catch (IntentSender.SendIntentException e) {
            showSnackbar(e.getLocalizedMessage());
        }
    }

    /**
     * The listener is registered before the update info is requested, so a DOWNLOADED state from a
     * flow started here reaches the snackbar. A flow starts only when an update is available and
     * the flexible type is allowed; the immediate type is never requested.
     */
    private void setupInAppUpdate() {

        // install status 11: update downloaded
        updateListener = state -> {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateDownloadedSnackbar();
            }
        };

        // availability 2: update available; update type 0: flexible
        appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.registerListener(updateListener);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(result -> {
            if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (result.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    startUpdateFlow(result);
                }
            }
        });

    }

    /**
     * Reads the membership document that addUserToGroup writes under the user. Only a successful
     * read leads anywhere: an existing document opens the group posts, and a missing one leads to
     * the join dialog.
     */
    private void checkGroupMembership(String groupId) {

        String myUserId = FirebaseAuth.getInstance().getUid();
        if (myUserId != null && groupId != null) {

            FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(myUserId)
                    .collection("groups")
                    .document(groupId)
                    .get()
                    .addOnSuccessListener(document -> {
                        if (document.exists()) {
                            openGroupPosts(groupId);
                        } else {
                            showJoinGroupDialog(groupId);
                        }
                    });

        } else {
            // Reached when no user is signed in or no group id was given.
            showSnackbar("Please try again later...");
        }

    }

    private void redirectIfNotLoggedIn() {
        // finish does not end onCreate, so initViews and the later steps still run after this
        // returns.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            startActivity(new Intent(this, ALogin.class));
            finish();
        }
    }

    /**
     * Removes GroupRealm rows that are marked seen and whose day number falls before the cutoff
     * from getDateSevenDaysAgo.
     */
    private void deleteOldSeenPosts() {
        try {
            // The lambda's realm parameter shadows the field; it is the realm the transaction runs
            // on.
            realm.executeTransaction(realm -> {
                RealmResults<in.publicposts.www.vrpublicposts.realm.GroupRealm> postRealms =
                        realm.where(in.publicposts.www.vrpublicposts.realm.GroupRealm.class)
                                .lessThan("day", getDateSevenDaysAgo())
                                .equalTo("seen", true)
                                .findAll();
                if (postRealms.isLoaded()) {
                    if (postRealms.isValid()) {
                        postRealms.deleteAllFromRealm();
                    }
                }
            });
        } catch (Exception ignore) {
        }
    }

    private void dismissBottomSheet() {
        if (bottomSheet != null)
            bottomSheet.dismiss();
    }

    /**
     * The link's "type" and "value" query parameters go through the same navigateTo as intent
     * extras; for example, type "group" with value G opens AGroupPosts with groupid G.
     */
    private void handleDynamicLink() {
        // Passing this ties the success listener to the activity, so it is removed when the
        // activity stops.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(this, pendingDynamicLinkData -> {
            if (pendingDynamicLinkData != null) {
                Uri deepLink = pendingDynamicLinkData.getLink();
                if (deepLink != null) {
                    navigateTo(deepLink.getQueryParameter("type"), deepLink.getQueryParameter("value"));
                }
            }
        });
    }

    /**
     * Both this and handleDynamicLink run from onCreate, so an intent that carries extras and also
     * a dynamic link can start two screens.
     */
    private void handleIntentExtras() {
        type = getIntent().getStringExtra("type");
        value = getIntent().getStringExtra("value");
        navigateTo(type, value);
    }

    /**
     * Returns an item built from the first PublicPostRealm row whose userid matches the signed-in
     * user, or null after sending the user to the location picker; onCreate skips all routing on
     * null.
     */
    private LocationItem loadUserFromRealm() {

        // This instance is closed below, so every field is copied into the LocationItem through
        // its getters before the close, since a managed Realm object cannot be read once its Realm
        // is closed.
        Realm realm = Realm.getDefaultInstance();
        LocationItem locationItem = new LocationItem();

        if (userId != null) {

            RealmQuery<PublicPostRealm> getPublicPosts = realm.where(PublicPostRealm.class);
            getPublicPosts.equalTo("userid", userId);

            PublicPostRealm publicPostRealm = getPublicPosts.findFirst();
            if (publicPostRealm != null) {

                locationItem = new LocationItem(
                        publicPostRealm.getLink(),
                        publicPostRealm.getStatus(),
                        publicPostRealm.getImage(),
                        publicPostRealm.getPostId(),
                        publicPostRealm.getCreatedBy(),
                        publicPostRealm.getDescription(),
                        publicPostRealm.getUpdatedBy(),
                        publicPostRealm.getCategory());
            } else {
                openSelectLocation();
            }

        }

        realm.close();

        // Description, updatedBy and image must all be non-null for the stored record to count as
        // complete.
        if (locationItem.getDescription() != null && locationItem.getUpdatedBy() != null && locationItem.getImage() != null) {
            return locationItem;
        } else {
            // Not when this screen has already been finished for the sign-in screen (no user) or
            // for the location screen (no stored record) above.
            if (!isFinishing()) openSelectLocation();
            return null;
        }

    }

    /**
     * Subtracts seven days from now and formats the result as yyyyMMdd, so the value is Y*10000 +
     * M*100 + D. Later days always give larger numbers, even across a month end: month 1 day 31
     * gives ...0131, below month 2 day 1, which gives ...0201.
     */
    private Long getDateSevenDaysAgo() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        calendar.add(Calendar.DAY_OF_YEAR, -7);
        return Long.valueOf(simpleDateFormat.format(new Date(calendar.getTimeInMillis())));
    }

    /**
     * Maps a type string to a destination, with value carrying the id. Cases that return early
     * either start their own activity or switch tabs; the rest share the startActivity at the end;
     * a null or unknown type does nothing.
     */
    private void navigateTo(String type, String value) {

        if (type != null) {
            Intent intent;

            switch (type) {
                // For example, "likes" with value P opens ASinglePost with postid P, the same as
                // "post".
                case "post":
                case "likes":
                case "shares":
                case "popular":
                    intent = new Intent(this, ASinglePost.class);
                    intent.putExtra("postid", value);
                    break;

                case "topic":
                    intent = new Intent(this, ATopicPosts.class);
                    intent.putExtra("topicId", value);
                    break;

                case "new_follower":
                case "user":
                case "invite":
                    intent = new Intent(this, AUserAccount.class);
                    intent.putExtra("userid", value);
                    startActivity(intent);
                    return;

                case "following":
                case "userPosts":
                    intent = new Intent(this, AUserPosts.class);
                    intent.putExtra("userid", value);
                    startActivity(intent);
                    return;

                case "newPost":
                    intent = new Intent(this, ANewPost.class);
                    break;

                case "settings":
                case "privacy":
                    intent = new Intent(this, ASettings.class);
                    break;

                case "myAccount":
                    // Position 4 is the account tab in setupTabs; true animates the page change.
                    viewPager.setCurrentItem(4, true);
                    return;

                case "editProfile":
                    intent = new Intent(this, AEditUserProfile.class);
                    break;

                case "about":
                    intent = new Intent(this, AAbout.class);
                    break;

                case "feedback":
                    intent = new Intent(this, AFeedback.class);
                    break;

                case "searchUser":
                case "search":
                    intent = new Intent(this, ASearch.class);
                    break;

                case "searchTopic":
                case "searchGroup":
                case "searchLocation":
                    intent = new Intent(this, ASearch.class);
                    // For these three types, value carries the search type rather than an id.
                    intent.putExtra("searchType", value);
                    break;

                case "groupList":
                    viewPager.setCurrentItem(3, true);
                    return;

                case "group":
                    intent = new Intent(this, AGroupPosts.class);
                    intent.putExtra("groupid", value);
                    break;

                case "newGroup":
                case "createGroup":
                    intent = new Intent(this, ACreateGroup.class);
                    break;

                case "joinGroup":
                    // Does not open the group directly; the membership check decides between the
                    // posts screen and the join dialog.
                    checkGroupMembership(value);
                    return;

                case "location":
                case "assembly":
                case "city":
                    intent = new Intent(this, ALocationPosts.class);
                    intent.putExtra("location_id", value);
                    break;

                case "myPosts":
                    intent = new Intent(this, AMyPosts.class);
                    break;

                case "trending":
                    viewPager.setCurrentItem(1, true);
                    return;

                case "servicesList":
                    viewPager.setCurrentItem(2, true);
                    return;

                case "blood":
                    intent = new Intent(this, ABlood.class);
                    break;

                case "bloodRegister":
                    intent = new Intent(this, ABloodRegister.class);
                    break;

                default:
                    return;
            }

            startActivity(intent);

        }

    }

    private void openGroupPosts(String groupId) {
        // Reached both from a successful join and from a membership check that finds the user
        // already in the group, when no sheet exists; dismissBottomSheet handles that null case.
        dismissBottomSheet();
        Intent openGroup = new Intent(this, AGroupMemberPosts.class);
        openGroup.putExtra("groupid", groupId);
        startActivity(openGroup);
    }

    private void registerFcmToken() {
        // update changes only the fcmtoken field and, in Firestore, needs the user document to
        // exist already; no failure listener is attached.
        String myUserId = FirebaseAuth.getInstance().getUid();
        if (myUserId != null) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult -> {
                String fcmToken = instanceIdResult.getToken();
                Map<String, Object> token = new HashMap<>();
                token.put("fcmtoken", fcmToken);
                FirebaseFirestore.getInstance()
                        .collection("users")
                        .document(myUserId)
                        .update(token);
            });
        }
    }

    /**
     * Must run before deleteOldSeenPosts and loadUserFromRealm, which depend on the realm and
     * userId fields set here.
     */
    private void initViews() {

        userId = FirebaseAuth.getInstance().getUid();
        viewPager = findViewById(R.id.home_view_pager_activity);
        // A limit of 4 with five pages keeps every fragment alive, which the lookups in
        // onTabReselected depend on.
        viewPager.setOffscreenPageLimit(4);
        tabLayout = findViewById(R.id.home_tabs_activity);
        setupTabs();

        realm = Realm.getDefaultInstance();

    }

    /**
     * Loads the group's name and photo for the join sheet; no sheet appears if the group document
     * does not exist or the read fails. The user's answer comes back through onChoice.
     */
    private void showJoinGroupDialog(String groupId) {
        FirebaseFirestore.getInstance()
                .collection("groups")
                .document(groupId)
                .get()
                .addOnSuccessListener(document -> {
                    if (document.exists()) {

                        String groupPhoto = document.getString("grouppp");
                        String groupName = document.getString("groupname");

                        ProfileSheet profileSheet = new ProfileSheet(
                                getApplicationContext(),
                                groupId,
                                groupPhoto,
                                groupName,
                                "Join this Group?",
                                "JOIN NOW",
                                "LATER");
                        profileSheet.show(getSupportFragmentManager(), profileSheet.getTag());
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result of the update flow started with request code 1 arrives here and is only
        // passed on to super.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back on the first tab closes the screen; on any other tab it returns to tab 0 first.
        if (tabLayout.getSelectedTabPosition() == 0) {
            finish();
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps run in this order because initViews sets the fields that the later steps read.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_home);
        redirectIfNotLoggedIn();
        initViews();
        setupInAppUpdate();
        deleteOldSeenPosts();
        registerFcmToken();
        // Null means the location picker is opening or the screen is finishing, so extras and
        // links are not routed.
        if (loadUserFromRealm() != null) {
            handleIntentExtras();
            handleDynamicLink();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All steps share one try, so an exception in any step skips the ones after it;
        // deleteDirectory removes the whole cache directory, including the directory itself.
        try {
            realm.close();
            appUpdateManager.unregisterListener(updateListener);
            org.apache.commons.io.FileUtils.deleteDirectory(getApplicationContext().getCacheDir());
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // install status 11: update downloaded
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(result -> {
            if (result.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateDownloadedSnackbar();
            }
        });
    }

    @Override
    public void onChoice(String action, String groupId) {
        // Only "yes" is acted on. The waiting sheet is made not cancelable so it stays open while
        // the join write runs, and it is kept in bottomSheet so later steps can close it.
        if (action.equals("yes")) {
            bottomSheet = new ContinueSheet("Please wait while we add you to the group!", groupId);
            bottomSheet.setCancelable(false);
            bottomSheet.show(getSupportFragmentManager(), bottomSheet.getTag());
        }
    }

    @Override
    public void onContinue(String action, String groupId) {
        // "continue" starts the join write for the signed-in user; any other action, or a missing
        // id, just closes the waiting sheet.
        if (action.equals("continue")) {

            String myUserId = FirebaseAuth.getInstance().getUid();
            if (myUserId != null && groupId != null) {
                addUserToGroup(groupId, myUserId);
            } else {
                dismissBottomSheet();
            }

        } else {
            dismissBottomSheet();
        }
    }
}
