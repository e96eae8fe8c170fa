/*
 * Lets the user pick a location from a list filled from the Firestore "location" collection. On
 * start it looks up the signed-in user's stored post record in Realm. If that record has a city,
 * every valid location of that city is listed. Otherwise it checks location permissions and
 * settings, asks LocationHelper for a fix, turns the fix into a postal code and writes that code
 * into the search field. Typing in the field starts a pair of queries, one by name prefix and one
 * by pin code, and both fill the shared locations and locationIds lists. The searching and
 * pinSearching flags allow only one pair in flight, and searchChangedText searches any text typed
 * while a pair ran.
 */
package in.publicposts.www.vrpublicposts.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import app.adapters.SelectLocationAdapter;
import app.dialog.YesNoSheet;
import app.models.LocationItem;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.more.CustomLoadingFragment;
import in.publicposts.www.vrpublicposts.realm.PublicPostRealm;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Receives the answer of the GPS prompt through onAnswer as a YesNoSheet listener.
 */
public class ASelectLocation extends AppCompatActivity implements YesNoSheet.YesNoListener {

    private FirebaseFirestore firestore;
    private EditText searchField;
    private SelectLocationAdapter locationAdapter;
    /**
     * Backing list of the adapter; every query adds to it and the adapter is told after each
     * change.
     */
    private ArrayList<LocationItem> locations;
    /**
     * Holds the location_id of each entry added to locations, so a place returned by both queries
     * of a pair, or twice by the city query, is listed only once.
     */
    private ArrayList<String> locationIds;
    private String userId;
    private Realm realm;
    private LocationManager locationManager;
    private ImageView backButton;
    private TextView getMyLocationView;
    /**
     * True from the start of searchByName until its success or failure listener runs; pinSearching
     * does the same for searchByPinCode.
     */
    private Boolean searching = false;
    private Boolean pinSearching = false;
    private YesNoSheet gpsDialog;
    private CustomLoadingFragment loadingDialog;
    /**
     * City taken from the stored post record; when it is null, the device location is used
     * instead.
     */
    private String city;

    private void setClickListeners() {

        backButton.setOnClickListener(v -> finish());

        getMyLocationView.setOnClickListener(v -> checkPermissionsAndLocation());

    }

    /**
     * Checks the permissions one at a time and requests only the first missing one, each with its
     * own request code (111, 222, 333). onRequestPermissionsResult calls this method again on a
     * grant, so the chain moves on to the next check. With all permissions granted, a location
     * mode of off leads to the GPS check; otherwise a fix is requested straight away.
     */
    private void checkPermissionsAndLocation() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                "android.permission.ACCESS_FINE_LOCATION")
                != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                    111);
        } else if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                "android.permission.ACCESS_COARSE_LOCATION")
                != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION"},
                    222);
        } else if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                "android.permission.ACCESS_NETWORK_STATE") !=
                PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_NETWORK_STATE"},
                    333);
        } else if (!isLocationEnabled(ASelectLocation.this)) {
            checkGpsEnabled();
        }else {
            requestLocationUpdate();
        }
    }

    private void searchByName(String locationName) {
        searching = true;

        locations.clear();
        locationAdapter.notifyDataSetChanged();

        firestore.collection("location")
                .whereEqualTo("valid", true)
                .orderBy("location_name", Query.Direction.ASCENDING)
                .startAt(locationName)
                .endAt(locationName+"\uf8ff")
                .limit(10)
                .get().addOnSuccessListener(queryDocumentSnapshots -> {

                    // An empty result adds nothing, but the flag is still cleared below so that
                    // typed text can be searched again.
                    if (!queryDocumentSnapshots.isEmpty()) {
                        for (DocumentSnapshot doc : queryDocumentSnapshots.getDocuments()) {

                            String locationId = doc.getString("location_id");

                            LocationItem locationItem = new LocationItem(locationId,
                                    doc.getString("location_name"),
                                    doc.getString("location_type"),
                                    doc.getString("assembly"),
                                    doc.getString("parliament"),
                                    doc.getString("city"),
                                    doc.getString("state"),
                                    doc.getString("country"));


                            if (!locationIds.contains(locationId)) {
                                locationIds.add(locationId);
                                locations.add(locationItem);
                            }

                        }

                        locationAdapter.notifyDataSetChanged();

                    }

                    // Success and failure both end the same way: the flag is cleared first,
                    // because searchChangedText returns while it is set.
                    searching = false;
                    searchChangedText(locationName);
                }).addOnFailureListener(e -> {
                    searching = false;
                    searchChangedText(locationName);

                });
    }

    /**
     * Only a document whose pin_code array holds an element equal to the whole typed text matches,
     * so a partly typed code finds nothing here.
     */
    private void searchByPinCode(String locationName) {
        pinSearching = true;

        locations.clear();
        locationAdapter.notifyDataSetChanged();

        firestore.collection("location")
                .whereEqualTo("valid", true)
                .whereArrayContains("pin_code", locationName)
                .limit(10)
                .get().addOnSuccessListener(queryDocumentSnapshots -> {

                    if (!queryDocumentSnapshots.isEmpty()) {
                        for (DocumentSnapshot doc : queryDocumentSnapshots.getDocuments()) {

                            String locationId = doc.getString("location_id");

                            LocationItem locationItem = new LocationItem(locationId,
                                    doc.getString("location_name"),
                                    doc.getString("location_type"),
                                    doc.getString("assembly"),
                                    doc.getString("parliament"),
                                    doc.getString("city"),
                                    doc.getString("state"),
                                    doc.getString("country"));


                            if (!locationIds.contains(locationId)) {
                                locationIds.add(locationId);
                                locations.add(locationItem);
                            }

                        }

                        locationAdapter.notifyDataSetChanged();

                    }

                    pinSearching = false;
                    searchChangedText(locationName);
                }).addOnFailureListener(e -> {
            pinSearching = false;
            searchChangedText(locationName);

                });
    }

    /**
     * Once both searches of a pair have ended, text typed meanwhile (which started no pair of its
     * own) is searched now, in place of the results for the text searched before.
     */
    private void searchChangedText(String searchedText) {
        String text = searchField.getText().toString().toUpperCase();
        // Whichever query of the pair finishes first returns here, so only the last one acts. For
        // example, "HY" is being searched when "D" is typed: no new pair starts, and when both
        // end, "HYD" differs from "HY", so the lists are cleared and "HYD" is searched.
        if (searching || pinSearching || text.equals(searchedText)) {
            return;
        }
        locations.clear();
        locationIds.clear();
        locationAdapter.notifyDataSetChanged();
        // A field cleared while a pair ran only empties the list; it starts no query.
        if (text.length() != 0) {
            searchByName(text);
            searchByPinCode(text);
        }
    }

    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message,
                Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        // Colours the Snackbar's own message view white.
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Shows a dialog the user cannot cancel. Any exception from showing it is swallowed, so
     * callers go on without it.
     */
    private void showLoadingDialog() {
        try {
            loadingDialog = new CustomLoadingFragment("Fetching your Location");
            loadingDialog.setCancelable(false);
            loadingDialog.show(getSupportFragmentManager(), loadingDialog.getTag());
        } catch (Exception ex) {
        }
    }

    /**
     * Only one pair of searches runs at a time. While either flag is set, the lists are not
     * cleared, so onTextChanged starts nothing new for the extra keystrokes; searchChangedText
     * searches the text they left once the pair has ended.
     */
    private void setupSearchWatcher() {
        // setText from fetchPostalCode also fires this watcher, so a geocoded postal code runs the
        // same pair of searches as typed text.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (!searching && !pinSearching) {

                    // Old results are dropped before each edit unless a pair is running. While a
                    // pair runs they are kept, and searchChangedText clears them once it ends.
                    locations.clear();
                    locationIds.clear();
                }

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // No pair of searches is running. Empty input never queries.
                if (!searching && !pinSearching && charSequence.length() != 0) {

                    // Keeps the cursor at the end of the text, including after it is replaced by
                    // setText.
                    searchField.setSelection(searchField.getText().length());

                    searchByName(charSequence.toString().toUpperCase());
                    searchByPinCode(charSequence.toString().toUpperCase());

                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Refreshes the list after each edit, which covers a clear made in
                // beforeTextChanged.
                locationAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Only the first address from the Geocoder is used. Its postal code is written into the search
     * field, which starts the searches through the watcher. The loading dialog is closed in every
     * outcome: a result, no address, or an exception such as a failed geocoder lookup.
     */
    private void fetchPostalCode(Double latitude, Double longitude) {
        try {
            List<Address> addresses;

            Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());

            addresses = geocoder.getFromLocation(latitude, longitude, 1);

            if (addresses != null && addresses.size() > 0) {

                // can get more details such as Country Name, Feature Name, etc.

                String city = addresses.get(0).getLocality();

                String postalCode = addresses.get(0).getPostalCode();

                searchField.setText(postalCode);

            }

            dismissLoadingDialog();

        } catch (Exception e) {

            dismissLoadingDialog();
        }
    }

    private void dismissLoadingDialog() {
        try {
            loadingDialog.dismiss();
        } catch (Exception ex) {
        }
    }

    private void checkGpsEnabled() {

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Checks the GPS provider itself, not the overall location mode read by isLocationEnabled.
        // If GPS is off, the user is asked, and the answer arrives in onAnswer.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            gpsDialog = new YesNoSheet("Enable GPS to fetch relevant locations around you?",
                    "TURN ON", "NO");
            gpsDialog.show(getSupportFragmentManager(), gpsDialog.getTag());

        } else {

            requestLocationUpdate();
        }
    }

    /**
     * Lists every valid location of the stored city, sorted by name and with no limit. A failure
     * is shown to the user as a snackbar carrying the error message.
     */
    private void loadCityLocations() {

        if (city == null) {
            return;
        }

        FirebaseFirestore.getInstance().collection("location")
                .whereEqualTo("city", city)
                .whereEqualTo("valid", true)
                .orderBy("location_name", Query.Direction.ASCENDING)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {

                    if (!queryDocumentSnapshots.getDocuments().isEmpty()) {

                        for (DocumentSnapshot document : queryDocumentSnapshots.getDocuments()) {

                            String locationId = document.getString("location_id");

                            LocationItem locationItem = new LocationItem(locationId,
                                    document.getString("location_name"),
                                    document.getString("location_type"),
                                    document.getString("assembly"),
                                    document.getString("parliament"),
                                    document.getString("city"),
                                    document.getString("state"),
                                    document.getString("country"));

                            if (!locationIds.contains(locationId)) {
                                locationIds.add(locationId);
                                locations.add(locationItem);
                            }

                        }

                        locationAdapter.notifyDataSetChanged();
                    }

                }).addOnFailureListener(e -> showSnackbar(e.getLocalizedMessage()));
    }

    private void requestLocationUpdate() {

        // The dialog opened here is closed by fetchPostalCode, or by the callback below when it
        // receives null.
        showLoadingDialog();

        LocationHelper.LocationCallback locationCallback = new LocationHelper.LocationCallback() {
            @Override
            void onLocation(Location location) {
                if (location == null) {
                    // no location could be determined
                    dismissLoadingDialog();
                    return;
                }

                // A fix from the timeout arrives on the timer's thread; the search field is set on
                // the main thread.
                runOnUiThread(() -> fetchPostalCode(location.getLatitude(), location.getLongitude()));

            }
        };

        new LocationHelper().requestLocation(this, locationCallback);
    }

    /**
     * Returns one field of the current user's stored location, looked up by its Firestore field
     * name. It returns null for a null field name, when no user is signed in, or for a name not in
     * the switch. When Realm has no record for the user, the getter of the no-argument
     * LocationItem supplies the value. Each call runs its own Realm query.
     */
    private String getLocationField(String locationField) {

        if (locationField == null) {
            return null;
        }

        LocationItem locationItem = new LocationItem();

        if (userId == null) {
            return null;
        }

        // Matches the first PublicPostRealm row whose userid equals the signed-in user's id.
        RealmQuery realmQuery = realm.where(PublicPostRealm.class);
        realmQuery.equalTo("userid", userId);

        PublicPostRealm publicPostRealm = (PublicPostRealm) realmQuery.findFirst();

        if (publicPostRealm != null) {

            locationItem = new LocationItem(
                    publicPostRealm.getLocationId(), publicPostRealm.getLocationName(),
                    publicPostRealm.getLocationType(), publicPostRealm.getAssembly(),
                    publicPostRealm.getParliament(), publicPostRealm.getCity(),
                    publicPostRealm.getState(), publicPostRealm.getCountry());
        }

        switch (locationField) {
            case "location_id":
                return locationItem.getLocationId();
            case "location_type":
                return locationItem.getLocationType();
            case "location_name":
                return locationItem.getLocationName();
            case "assembly":
                return locationItem.getAssembly();
            case "parliament":
                return locationItem.getParliament();
            case "city":
                return locationItem.getCity();
            case "state":
                return locationItem.getState();
            case "country":
                return locationItem.getCountry();
        }

        return null;
    }

    private void initViews() {

        firestore = FirebaseFirestore.getInstance();
        searchField = findViewById(R.id.a_select_location_et);
        RecyclerView locationsRecyclerView = findViewById(R.id.a_select_location_rv);
        backButton = findViewById(R.id.a_select_location_back);
        getMyLocationView = findViewById(R.id.a_select_location_get_my_location);

        // Lists and adapter are created before getLocationField, loadCityLocations and
        // checkPermissionsAndLocation run below, because the callbacks of those calls write into
        // them.
        locations = new ArrayList<>();
        locationIds = new ArrayList<>();

        userId = FirebaseAuth.getInstance().getUid();

        // Opened here and closed in onDestroy; getLocationField needs it before the city is read
        // below.
        realm = Realm.getDefaultInstance();

        locationAdapter = new SelectLocationAdapter(locations, ASelectLocation.this);

        locationsRecyclerView.setLayoutManager(new LinearLayoutManager(ASelectLocation.this));
        locationsRecyclerView.setAdapter(locationAdapter);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        String assembly = getLocationField("assembly");

        city = getLocationField("city");
        // A stored city selects the city list; with no city, or no stored record, device location
        // is used instead.
        if (city != null) {
            loadCityLocations();
        } else {
            checkPermissionsAndLocation();
        }


    }

    private boolean isLocationEnabled(Context context) {

        int locationMode = 0;
        try {
            // A LOCATION_MODE setting that cannot be found counts as location off.
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 256 is the request code that onAnswer uses to open the location settings screen. Only a
        // cancelled result is acted on: the location mode is read again, and a fix is requested
        // only if it is now on.
        if (requestCode == 256) {

            if (resultCode == RESULT_CANCELED) {

                if (isLocationEnabled(ASelectLocation.this)) {
                    requestLocationUpdate();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_select_location);

        initViews();

        setClickListeners();

        setupSearchWatcher();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        realm.removeAllChangeListeners();
        // Releases the Realm instance opened in initViews.
        realm.close();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode){

            case 111:{
                // An empty grantResults, as from an interrupted request, counts as a denial. A
                // grant re-runs the checks so that the next missing permission is requested.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    checkPermissionsAndLocation();

                }else {
                    showSnackbar("Enable Permission for read your Storage...");
                }
                return;
            }

            case 222:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    checkPermissionsAndLocation();

                }else {
                    showSnackbar("Enable Permission for read your Storage...");
                }
                return;
            }

            case 333:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    checkPermissionsAndLocation();

                }else {
                    showSnackbar("Enable Permission for read your Storage...");
                }
            }

        }

    }

    @Override
    public void onAnswer(String answer) {

        if (gpsDialog != null) {
            // "yes" opens the system location settings, whose result comes back to
            // onActivityResult with code 256; any other answer just closes the sheet. Answers are
            // ignored if no GPS prompt was ever created.
            if (answer.equals("yes")) {

                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 256);

            }else {
                gpsDialog.dismiss();
            }
        }

    }

}
