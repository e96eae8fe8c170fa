/*
 * Shows a list of blood donors for a chosen blood group near a chosen location, read from
 * Firestore, with a picker for each choice and a prompt to invite or register when nobody is
 * found. A saved location is read from Realm when the screen opens; picking a new one fetches its
 * full record and restarts the search. Each search first asks for users whose location field
 * matches the narrowest level and loads later pages on scroll. When a page comes back short, the
 * search widens from assembly to parliament to city. The widening, the paging and the location
 * search all share the isLoading and noMoreUsers flags.
 */
package in.publicposts.www.vrpublicposts.services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import app.models.LocationItem;
import app.models.ShareTarget;
import app.adapters.BloodDonationAdapter;
import app.adapters.LocationAdapter;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.auth.ABloodRegister;
import in.publicposts.www.vrpublicposts.realm.PublicPostRealm;

import app.models.BloodDonationItem;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ABlood extends AppCompatActivity implements LocationAdapter.LocationSelectListener {

    /**
     * View references are bound once in initViews, which must run before setListeners and anything
     * that touches the views.
     */
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView backButton;
    private TextView volunteerText, locationText, bloodGroupText;

    /**
     * Holds the location picker so that onLocationSelected and the back arrow can dismiss the same
     * dialog that showLocationPicker opened.
     */
    private androidx.appcompat.app.AlertDialog locationDialog;

    /**
     * Shared guard for user paging and for the debounced location search; both set it while a
     * Firestore query is in flight.
     */
    private Boolean isLoading = true;
    /**
     * Set once the widest level, or a page with no results, is reached; loadUsers then stops
     * querying and only offers the empty-list dialog.
     */
    private Boolean noMoreUsers = false;
    /**
     * The adapter is built over this same list, so it is cleared and appended to in place, never
     * replaced, and then notifyDataSetChanged is called.
     */
    private ArrayList<BloodDonationItem> users;
    /**
     * Ids already added to users; widening the level reruns the query from the newest record, so
     * the same donor can come back and is skipped here.
     */
    private ArrayList<String> seenUserIds;
    private ArrayList<LocationItem> locations;
    private BloodDonationAdapter userAdapter;
    private LinearLayoutManager layoutManager;
    private LocationAdapter locationAdapter;
    private LocationItem selectedLocation;
    /**
     * True only between onResume and onPause; it keeps showNoUsersDialog from opening a dialog
     * while the screen is not in front.
     */
    private Boolean isActive = false;
    /**
     * Pending debounce timer for the location search box; each keystroke cancels the last one.
     */
    private CountDownTimer searchTimer = null;

    private String currentUserId;
    /**
     * locationKey is used as a Firestore field name in the user queries (for example "assembly"),
     * and locationValue is the value that field must equal; both change as nextLocationLevel
     * widens the search.
     */
    private String locationValue, locationName, locationKey, bloodGroup, city;
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views and Realm must exist before listeners, the saved location must be
        // loaded before refreshUsers decides whether to show the location picker.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_blood);
        initViews();
        setListeners();
        loadSavedLocation();
        checkVolunteer();
        refreshUsers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any failure while releasing the Realm instance is ignored so that teardown always
        // finishes.
        try {
            realm.removeAllChangeListeners();
            realm.close();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    private void initViews() {
        recyclerView = findViewById(R.id.a_blood_rv);
        swipeRefresh = findViewById(R.id.a_blood_srl);
        backButton = findViewById(R.id.a_blood_back);
        volunteerText = findViewById(R.id.a_blood_volunteer);
        locationText = findViewById(R.id.a_blood_location);
        bloodGroupText = findViewById(R.id.a_blood_group);
        users = new ArrayList<>();
        seenUserIds = new ArrayList<>();
        locations = new ArrayList<>();
        currentUserId = FirebaseAuth.getInstance().getUid();
        // This Realm instance stays open for the activity's life and is closed in onDestroy.
        realm = Realm.getDefaultInstance();
        // On a fresh activity userAdapter is always null, so this block runs once per create and
        // wires the manager and adapter to the list.
        if (userAdapter == null) {
            layoutManager = new LinearLayoutManager(this);
            userAdapter = new BloodDonationAdapter(users, this, getApplicationContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(userAdapter);
        }
    }

    private void setListeners() {
        backButton.setOnClickListener(view -> finish());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with 15 items loaded and the last visible position at 10, the threshold
                // is 10 + 5 = 15, and 15 <= 15 starts the next page; at position 9 the threshold
                // of 14 does not.
                int totalItemCount = layoutManager.getItemCount();
                int offsetcount = 5;
                int loadThreshold = layoutManager.findLastVisibleItemPosition() + offsetcount;
                if (!isLoading) {
                    if (totalItemCount <= loadThreshold) {
                        try {
                            if (!users.isEmpty()) {
                                if (isInternetAvailable()) {
                                    isLoading = false;
                                    if (!noMoreUsers) {
                                        // Pages by timestamp: the next query asks for records
                                        // older than the last loaded one, which relies on users
                                        // being kept newest-first.
                                        loadMoreUsers(users.get(users.size() - 1).getTimestamp());
                                    }
                                } else {
                                    showSnackbar("Please connect to Internet and try again");
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
        volunteerText.setOnClickListener(view -> openRegister());
        locationText.setOnClickListener(view -> showLocationPicker());
        bloodGroupText.setOnClickListener(view -> selectBloodGroup());
        swipeRefresh.setOnRefreshListener(this::refreshUsers);
    }

    private void showLocationPicker() {
        // Clears earlier results so that the list in the new dialog starts empty and the
        // empty-list check in the search timer can trigger.
        locations.clear();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ABlood.this, R.style.AlertDialogThemeLight);
        View postlocation = getLayoutInflater().inflate(R.layout.b_new_post_location, null);
        builder.setView(postlocation);

        ImageView back = postlocation.findViewById(R.id.new_post_location_back);
        EditText search = postlocation.findViewById(R.id.new_post_location_search_edit_text);
        RecyclerView rv = postlocation.findViewById(R.id.new_post_location_rv);

        // A new adapter is made each time the picker opens, over the shared locations list, with
        // this activity as the selection listener.
        locationAdapter = new LocationAdapter(locations, ABlood.this);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rv.setAdapter(locationAdapter);

        locationDialog = builder.create();

        search.setHint(getResources().getString(R.string.Search_for_Locations));
        search.setHintTextColor(Color.BLACK);

        // Without a known city, no starting list is loaded and the user must type to search.
        if (city != null) {
            FirebaseFirestore.getInstance().collection("location")
                    .whereEqualTo("valid", true)
                    .whereEqualTo("city", city)
                    .orderBy("location_name", Query.Direction.ASCENDING)
                    .get().addOnSuccessListener(snapshot -> {
                        if (!snapshot.getDocuments().isEmpty()) {
                            for (DocumentSnapshot document : snapshot.getDocuments()) {
                                String location_id = document.getString("location_id");
                                String location_name = document.getString("location_name");
                                String location_type = document.getString("location_type");
                                String cityf = document.getString("city");
                                // Entries without an id or a name are skipped; location_type and
                                // city may still be null here.
                                if (location_id != null && location_name != null) {
                                    LocationItem locationItem = new LocationItem(location_id, location_name, location_type, cityf);
                                    locations.add(locationItem);
                                }
                            }
                            locationAdapter.notifyDataSetChanged();
                        } else {
                            showSnackbar("Locations not found");
                        }
                    })
                    .addOnFailureListener(e -> showSnackbar(e.getLocalizedMessage()));
        } else {
            showSnackbar("city not found");
        }

        // A failure to show the dialog is ignored.
        try {
            locationDialog.show();
        } catch (Exception e) {
        }

        back.setOnClickListener(v -> locationDialog.dismiss());

        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                locationAdapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Clearing before each edit means every result set reflects only the latest text,
                // and lets the size check in onFinish pass.
                locations.clear();
            }

            @Override
            public void onTextChanged(CharSequence input, int start, int before, int count) {
                if (input != null) {
                    if (searchTimer != null) searchTimer.cancel();
                    // Debounce typing before querying
                    searchTimer = new CountDownTimer(500, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            // Skips the search if a query is still running or results are already
                            // listed; with isLoading shared, a user-page load in progress also
                            // blocks it.
                            if (!isLoading && locations.size() == 0) {
                                // The text is upper-cased, so the prefix match only finds
                                // location_name values that begin with the upper-cased text.
                                searchLocations(input.toString().toUpperCase());
                            }
                        }
                    };
                    searchTimer.start();
                }
            }
        });
    }

    private void searchLocations(String input) {
        // Set before the query so that a timer firing meanwhile does not start a second search;
        // both listeners reset it.
        isLoading = true;
        // Prefix match on location_name
        FirebaseFirestore.getInstance().collection("location")
                .whereEqualTo("valid", true)
                .orderBy("location_name", Query.Direction.ASCENDING)
                .startAt(input)
                .endAt(input + "\uf8ff")
                .limit(15)
                .get().addOnSuccessListener(snapshot -> {
                    // Appends to locations, which beforeTextChanged cleared, and shows at most 15
                    // matches.
                    if (!snapshot.getDocuments().isEmpty()) {
                        for (DocumentSnapshot document : snapshot.getDocuments()) {
                            String location_id = document.getString("location_id");
                            String location_name = document.getString("location_name");
                            String location_type = document.getString("location_type");
                            String cityf = document.getString("city");
                            // Unlike the city list, this also drops entries without a
                            // location_type, since that value later becomes the query field name.
                            if (location_id != null && location_name != null && location_type != null) {
                                LocationItem locationItem = new LocationItem(location_id, location_name, location_type, cityf);
                                locations.add(locationItem);
                            }
                        }
                        locationAdapter.notifyDataSetChanged();
                    } else {
                        showSnackbar("No Locations Found...");
                    }
                    isLoading = false;
                }).addOnFailureListener(e -> isLoading = false);
    }

    @Override
    public void onLocationSelected(String location_id, String location_name, String location_type, String city) {
        // Only a complete selection is applied; the dialog is dismissed either way.
        if (location_id != null && location_name != null && location_type != null && city != null) {
            locationValue = location_id;
            locationName = location_name;
            locationKey = location_type;
            this.city = city;
            // The picker row carries only four values, so the full record is fetched to get the
            // assembly, parliament, state and country needed for widening.
            loadLocation(location_id);
        }
        locationDialog.dismiss();
    }

    private void loadLocation(String location_id) {
        // Checks the field, not the argument; onLocationSelected sets it just before the call.
        if (locationValue == null) return;
        FirebaseFirestore.getInstance().collection("location")
                .whereEqualTo("location_id", location_id)
                .limit(1).get().addOnSuccessListener(documents -> {
                    // With limit(1) the loop runs at most once; a missing record leaves
                    // selectedLocation unchanged and no refresh happens.
                    if (documents.isEmpty()) return;
                    for (DocumentSnapshot document : documents) {
                        selectedLocation = new LocationItem(
                                document.getString("location_id"),
                                document.getString("location_name"),
                                document.getString("location_type"),
                                document.getString("assembly"),
                                document.getString("parliament"),
                                document.getString("city"),
                                document.getString("state"),
                                document.getString("country")
                        );
                    }
                    // Restarts the search with the new location, which in turn asks for a blood
                    // group if none is chosen yet.
                    refreshUsers();
                });
    }

    private void openRegister() {
        startActivity(new Intent(ABlood.this, ABloodRegister.class));
    }

    private void showShareChooser(String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        // Finds every activity that accepts plain-text ACTION_SEND, to build a custom chooser.
        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(shareIntent, 0);
        List<ShareTarget> targets = new ArrayList<>();
        for (ResolveInfo resInfo : resInfos) {
            // Targets are added in the same order as resInfos, so a tapped row index can be used
            // to look up its package in resInfos.
            targets.add(new ShareTarget(
                    resInfo.loadLabel(getPackageManager()).toString(),
                    resInfo.loadIcon(getPackageManager()),
                    null));
        }
        ArrayAdapter<ShareTarget> adapter = new ArrayAdapter<ShareTarget>(this, R.layout.rv_share, R.id.rv_share_tv, targets) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Calls the parent to inflate or reuse the row, then fills in the label and icon
                // itself.
                View view = super.getView(position, convertView, parent);
                TextView tv = view.findViewById(R.id.rv_share_tv);
                ImageView iv = view.findViewById(R.id.rv_share_iv);
                tv.setText(targets.get(position).getName());
                Glide.with(getApplicationContext())
                        .load(targets.get(position).getIcon())
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                        .into(iv);
                return view;
            }
        };
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Share via");
        builder.setAdapter(adapter, (dialog, which) -> {
            // Pins the intent to the chosen app and launches it directly.
            String packageName = resInfos.get(which).activityInfo.packageName;
            shareIntent.setPackage(packageName);
            startActivity(shareIntent);
        });
        builder.create().show();
    }

    private void shareViaWhatsApp(String text) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");
        // Limits the intent to one messaging app's package; if no activity resolves, the custom
        // chooser is shown instead.
        shareIntent.setPackage("com.whatsapp");
        if (shareIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(shareIntent);
        } else {
            showShareChooser(text);
        }
    }

    private void inviteVolunteers() {
        Uri.Builder builder = new Uri.Builder();
        // The deep link carries the link type and the current user id as query parameters.
        builder.scheme("https")
                .authority("www.community-board.example")
                .appendQueryParameter("type", "blood")
                .appendQueryParameter("userid", currentUserId);
        DynamicLink.Builder dlp = FirebaseDynamicLinks.getInstance().createDynamicLink();
        dlp.setLink(builder.build());
        dlp.setDomainUriPrefix("https://links.community-board.example");
        DynamicLink.AndroidParameters.Builder androidParams = new DynamicLink.AndroidParameters.Builder();
        androidParams.setFallbackUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.example.communityboard"));
        dlp.setAndroidParameters(androidParams.build());
        DynamicLink.SocialMetaTagParameters.Builder socialParams = new DynamicLink.SocialMetaTagParameters.Builder();
        socialParams.setTitle("Volunteer for Blood Donations");
        socialParams.setDescription("Click on this link to know more.");
        dlp.setSocialMetaTagParameters(socialParams.build());
        DynamicLink.NavigationInfoParameters.Builder navigationParams = new DynamicLink.NavigationInfoParameters.Builder();
        navigationParams.setForcedRedirectEnabled(true);
        dlp.setNavigationInfoParameters(navigationParams.build());
        // Builds a short link asynchronously; if the task fails nothing is shared.
        dlp.buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT).addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                Uri shortLink = task.getResult().getShortLink();
                // If the result has no short link, a message built from string resources is used
                // instead.
                String msg = shortLink != null ? "Volunteer for Blood Donations on Community Board.\n" +
                        "Sign up now for the noble cause!\n" + shortLink.toString()
                        : "Volunteer for Blood Donations near you now on Community Board\n\n" +
                        getResources().getString(R.string.invite_friends) +
                        "\n" +
                        getResources().getString(R.string.playStoreFullLink);
                shareViaWhatsApp(msg);
            }
        });
    }

    private void loadSavedLocation() {
        // Without a signed-in user, no saved record is looked up and selectedLocation stays null,
        // which leads refreshUsers to open the picker.
        if (currentUserId == null) return;
        RealmQuery<PublicPostRealm> query = realm.where(PublicPostRealm.class);
        query.equalTo("userid", currentUserId);
        // Takes the first Realm record for this user and copies its location fields into a new
        // LocationItem.
        PublicPostRealm realmuser = query.findFirst();
        if (realmuser != null) {
            selectedLocation = new LocationItem(realmuser.getLocationId(), realmuser.getLocationName(), realmuser.getLocationType(),
                    realmuser.getAssembly(), realmuser.getParliament(), realmuser.getCity(), realmuser.getState(), realmuser.getCountry());
        }
    }

    private void refreshUsers() {
        // Resets paging and results before each new search; the spinner is hidden on every early
        // return.
        swipeRefresh.setRefreshing(true);
        noMoreUsers = false;
        isLoading = false;
        users.clear();
        seenUserIds.clear();
        locations.clear();
        userAdapter.notifyDataSetChanged();
        if (!isInternetAvailable()) {
            showSnackbar("Please connect to Internet and try again");
            hideRefresh();
            return;
        }
        // The checks run in turn, location, then location fields, then blood group, and each opens
        // the dialog that supplies the missing value; the dialog's callback calls refreshUsers
        // again.
        if (selectedLocation == null) {
            hideRefresh();
            showLocationPicker();
            return;
        }
        // Reads the selected location again, so each refresh starts at its own level and undoes
        // any earlier widening.
        locationValue = selectedLocation.getLocationId();
        locationKey = selectedLocation.getLocationType();
        locationName = selectedLocation.getLocationName();
        locationText.setText(locationName);
        city = selectedLocation.getCity();
        if (locationValue == null || locationKey == null) {
            hideRefresh();
            showLocationPicker();
            return;
        }
        // With both location and blood group known, the first page is requested.
        if (bloodGroup == null) {
            hideRefresh();
            selectBloodGroup();
        } else {
            loadUsers();
        }
    }

    private void hideRefresh() {
        swipeRefresh.setRefreshing(false);
    }

    private void loadUsers() {
        // Also the exit of the widening chain: once nextLocationLevel sets noMoreUsers, this
        // returns and shows the invite dialog if no one was found.
        if (locationValue == null || locationKey == null || bloodGroup == null || noMoreUsers) {
            hideRefresh();
            if (users.isEmpty()) {
                showNoUsersDialog();
            }
            return;
        }

        isLoading = true;
        FirebaseFirestore.getInstance().collection("users")
                .whereEqualTo("blood_group", bloodGroup)
                .whereEqualTo(locationKey, locationValue)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .limit(15)
                .get().addOnSuccessListener(snapshot -> {
                    // Counted before filtering, so skipped duplicates and entries without a phone
                    // number still count toward the page size.
                    int count = snapshot.size();

                    if (!snapshot.isEmpty()) {
                        for (DocumentSnapshot document : snapshot.getDocuments()) {
                            String userid = document.getString("userid");
                            String phone_number = document.getString("phone_number");

                            // Skips ids already shown and users with no phone number.
                            if (!seenUserIds.contains(userid) && phone_number != null && !phone_number.isEmpty()) {
                                BloodDonationItem user = new BloodDonationItem(
                                        userid,
                                        document.getString("location_id"),
                                        phone_number,
                                        document.getDate("timestamp")
                                );
                                seenUserIds.add(userid);
                                users.add(user);
                            }
                        }
                        userAdapter.notifyDataSetChanged();
                    }

                    isLoading = false;
                    hideRefresh();

                    // A page with fewer than 15 results means this level is used up. Example: an
                    // assembly query with 8 results switches to parliament and queries again; 15
                    // results stay at the current level.
                    if (count < 15) {
                        nextLocationLevel();
                    }
                })
                .addOnFailureListener(e -> {
                    hideRefresh();
                    isLoading = false;
                    showSnackbar(e.getLocalizedMessage());
                });
    }

    private void loadMoreUsers(Date timestamp) {
        if (locationValue == null || locationKey == null || bloodGroup == null || timestamp == null) {
            return;
        }

        isLoading = true;

        // Same filters as loadUsers plus a timestamp bound, so this returns the next 10 older
        // records at the current level.
        FirebaseFirestore.getInstance().collection("users")
                .whereEqualTo("blood_group", bloodGroup)
                .whereEqualTo(locationKey, locationValue)
                .orderBy("timestamp", Query.Direction.DESCENDING)
                .whereLessThan("timestamp", timestamp)
                .limit(10)
                .get().addOnSuccessListener(snapshot -> {
                    int size = snapshot.size();

                    if (!snapshot.isEmpty()) {
                        if (snapshot.size() == 0) noMoreUsers = true;

                        for (DocumentSnapshot document : snapshot.getDocuments()) {
                            String userid = document.getString("userid");
                            String phone_number = document.getString("phone_number");

                            if (!seenUserIds.contains(userid) && phone_number != null && !phone_number.isEmpty()) {
                                BloodDonationItem user = new BloodDonationItem(
                                        userid,
                                        document.getString("location_id"),
                                        phone_number,
                                        document.getDate("timestamp")
                                );
                                seenUserIds.add(userid);
                                users.add(user);
                            }
                        }

                        userAdapter.notifyDataSetChanged();
                    }

                    isLoading = false;

                    // A short page widens the level the same way as loadUsers, where results start
                    // again from the newest and seenUserIds filters out repeats.
                    if (size < 10) {
                        nextLocationLevel();
                    }
                })
                .addOnFailureListener(e -> {
                    isLoading = false;
                    showSnackbar(e.getLocalizedMessage());
                });
    }

    // Widens the search from assembly to parliament to city
    private void nextLocationLevel() {
        // Steps the query field and value one level wider using selectedLocation; when the current
        // level is city or any other name, the search is marked finished instead.
        if (locationKey == null) return;

        if ("assembly".equals(locationKey)) {
            locationKey = "parliament";
            locationValue = selectedLocation.getParliament();
        } else if ("parliament".equals(locationKey)) {
            locationKey = "city";
            locationValue = selectedLocation.getCity();
        } else {
            noMoreUsers = true;
        }

        // Runs the query at the new level, or, after noMoreUsers is set, ends the chain in
        // loadUsers.
        loadUsers();
    }

    private void checkVolunteer() {
        if (currentUserId == null) return;
        // Reads the current user's own record to decide whether to show the volunteer prompt.
        FirebaseFirestore.getInstance().collection("users").document(currentUserId).get().addOnSuccessListener(document -> {
            if (document == null || !document.exists()) return;
            Boolean is_volunteer = document.getBoolean("is_blood_volunteer");
            // The prompt is shown only when the field is missing; a stored false leaves it hidden.
            if (is_volunteer == null) {
                volunteerText.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showNoUsersDialog() {
        if (!isActive) return;
        try {
            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(ABlood.this, R.style.AlertDialogThemeLight);
            builder.setTitle("No Users Found!");
            // Null listeners here; the handlers are set on the buttons after show, because
            // getButton returns them only once the dialog is shown.
            builder.setPositiveButton("Invite Now?", null);
            builder.setNegativeButton("Register Now?", null);

            final androidx.appcompat.app.AlertDialog dialog = builder.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(getResources().getColor(R.color.green));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setTextColor(getResources().getColor(R.color.blue));

            Button okBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            okBtn.setTextSize(16f);
            // Setting the button's own click listener stops the dialog from closing by itself, so
            // each handler dismisses it first.
            okBtn.setOnClickListener(view -> {
                dialog.dismiss();
                inviteVolunteers();
            });
            Button noBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            noBtn.setOnClickListener(view -> {
                dialog.dismiss();
                openRegisterAndFinish();
            });
        } catch (Exception e) {
        }
    }

    private void openRegisterAndFinish() {
        // Opens registration and closes this screen, unlike openRegister, which keeps it on the
        // back stack.
        startActivity(new Intent(this, ABloodRegister.class));
        finish();
    }

    private void selectBloodGroup() {
        String[] bloodGroups = {"A+", "A-", "B+", "B-", "AB+", "AB-", "O+", "O-"};
        // A one-element array lets the selection lambda store the chosen value while the variable
        // itself stays final.
        final String[] selectedBloodGroup = {null};
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogThemeLight);
        builder.setTitle("Select Blood Group")
                .setSingleChoiceItems(bloodGroups, -1, (dialog, which) -> selectedBloodGroup[0] = bloodGroups[which])
                .setPositiveButton("Submit", (dialog, which) -> {
                    if (selectedBloodGroup[0] != null) {
                        bloodGroup = selectedBloodGroup[0];
                        bloodGroupText.setText(selectedBloodGroup[0]);
                        refreshUsers();
                    }
                });
        AlertDialog dialog = builder.create();
        // The Submit button exists only after the dialog is shown, so it is styled from the show
        // listener.
        dialog.setOnShowListener(d -> {
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        });
        dialog.show();
    }

    private boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifiConnected = false;
        boolean mobileConnected = false;
        if (connectivityManager != null) {
            // Returns true as soon as any network whose type name is WIFI or MOBILE reports
            // connected; a missing manager gives false.
            for (NetworkInfo nif : connectivityManager.getAllNetworkInfo()) {
                if (nif.getTypeName().equalsIgnoreCase("WIFI"))
                    if (nif.isConnected())
                        wifiConnected = true;
                if (nif.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (nif.isConnected())
                        mobileConnected = true;
            }
        }
        return wifiConnected || mobileConnected;
    }

    private void showSnackbar(String message) {
        // Anchors the snackbar to the activity's content view and forces its text to white.
        Snackbar sb = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        TextView tv = sb.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        sb.show();
    }
}
