/*
 * Lets a signed-in user build an image post. The image comes from a share intent, the gallery or
 * the camera and passes through a cropping screen; the user can then attach a location, a group
 * and a topic before everything goes to an upload service. onCreate binds views and checks login,
 * then handleIncomingIntent starts getting the image and preloads any location, group or topic
 * named in the intent extras, while onActivityResult receives the picked and cropped images.
 * Picker dialogs backed by Firestore call back into this activity, which writes the choices into
 * fields that submitPost reads. The pickerDialog, searchTimer and isSearching fields are shared by
 * all three pickers, and each new picker replaces the previous pickerDialog reference.
 */
package in.publicposts.www.vrpublicposts.newpost;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.models.GroupItem;
import app.models.LocationItem;
import app.models.Topic;
import app.dialog.CreateTopicSheet;
import app.adapters.GroupSelectAdapter;
import app.adapters.LocationAdapter;
import app.adapters.TopicAdapter;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.auth.ALogin;
import in.publicposts.www.vrpublicposts.groups.ACreateGroup;
import in.publicposts.www.vrpublicposts.home.ASelectLocation;
import in.publicposts.www.vrpublicposts.realm.PublicPostRealm;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Serves as the listener for the location, group and topic adapters and for the topic creation
 * sheet. Each callback stores the chosen id and name in fields and dismisses pickerDialog; the
 * create-topic path also dismisses the sheet.
 */
public class ANewPost extends AppCompatActivity implements LocationAdapter.LocationSelectListener,GroupSelectAdapter.GroupSelectListener, CreateTopicSheet.CreateTopicListener, TopicAdapter.TopicSelectListener {
    private ImageView imageView;
    /**
     * The name labels show the current selections. createTopicText lives inside the topic picker
     * dialog and is replaced each time that picker is built.
     */
    private TextView groupButton,locationButton,tncText,topicButton,groupNameText,topicNameText,locationNameText,createTopicText;

    /**
     * locationId holds the Firestore location_id. country holds the location_type value, or the
     * profile record's image field. city is the value every topic and location query filters on.
     */
    private String locationId,groupId,groupName,postId,locationName;
    private String userId,description,country,city,topicId,topicName;
    private EditText descEdit;
    private RelativeLayout createTopicLayout;
    private Button postBtn;
    private RelativeLayout contentLayout;
    private ImageView backView;
    /**
     * True while a location or topic search query is in flight. Debounced searches are skipped
     * while it is set, and both the success and failure listeners reset it.
     */
    private Boolean isSearching =false;

    private GroupSelectAdapter groupAdapter;
    /**
     * userGroups holds only the group ids from the user's membership subcollection. groupList
     * holds the full items fetched for those ids and backs the group adapter.
     */
    private ArrayList<GroupItem> userGroups,groupList;

    private ArrayList<LocationItem> locationList;
    private LocationAdapter locationAdapter;

    /**
     * Sent to the upload service. It becomes camera when the picker result carries no data URI,
     * and it keeps the gallery default for shared images.
     */
    private String inputType = "gallery";
    /**
     * Normalized topic search text, with underscores and upper case. The create-topic row passes
     * it to CreateTopicSheet.
     */
    private String topicQuery = null;
    /**
     * FileProvider URI of the file the camera was asked to write. It becomes the image when the
     * picker result has no data URI.
     */
    private Uri cameraUri = null;
    /**
     * Holds whichever picker dialog was built last; every selection callback dismisses it.
     */
    private AlertDialog pickerDialog;
    /**
     * Starts as the raw picked or shared image. It is replaced by the cropped image's URI once
     * cropping succeeds, and submitPost refuses to post while it is null.
     */
    private Uri imageUri = null;
    private ArrayList<Topic> topicList;
    /**
     * Kept alongside topicList so that a topic whose name is already listed is skipped when
     * several queries fill the same list.
     */
    private ArrayList<String> topicNames;
    private TopicAdapter topicAdapter;
    /**
     * One debounce timer shared by the location and topic search boxes; each keystroke cancels the
     * pending one.
     */
    private CountDownTimer searchTimer = null;
    private CreateTopicSheet topicCreateDialog;

    // GET DAY KEY
    private Long getDayKey() {
        // Formats the current local time as yyyyMMdd and parses it into an eight-digit number,
        // which is compared with the topics dayCount field. The device's default time zone decides
        // which day is current.
        long timeStamp = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String hourKey = sdf.format(timeStamp);
        return Long.valueOf(hourKey);
    }

    /**
     * Second stage of topic loading. It fetches up to size topics of the current city whose
     * dayCount equals today's key, ordered by hourCount descending. remaining starts at size and
     * drops by the number of documents returned, not by how many were new after name
     * deduplication. For example, size 16 with 6 documents returned passes 10 to loadTopicsByDay,
     * while 16 documents returned ends the chain.
     */
    private void loadTopicsByDayCount(int size) {
        if (city == null) {
            showMessage("Location not found");
            return;
        }
        Long dayKey = getDayKey();
        FirebaseFirestore.getInstance()
                .collection("topics")
                .whereEqualTo("city", city)
                .whereEqualTo("dayCount", dayKey)
                .orderBy("hourCount", Query.Direction.DESCENDING)
                .limit((long) size)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    int remaining = size;

                    if (!queryDocumentSnapshots.getDocuments().isEmpty()) {
                        int loadedSize = queryDocumentSnapshots.size();

                        for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                            String name = documentSnapshot.getString("name");
                            String id = documentSnapshot.getString("id");

                            Topic topic = new Topic(id, name);
                            // Topics are deduplicated by name across all loading stages, so a
                            // topic already added by the hour query is not listed again.
                            if (!topicNames.contains(name)) {
                                topicNames.add(name);
                                topicList.add(topic);
                            }
                        }

                        topicAdapter.notifyDataSetChanged();
                        remaining = size - loadedSize;
                    }

                    // A query limit must be positive
                    if (remaining > 0) {
                        loadTopicsByDay(remaining);
                    }
                });
    }
    /**
     * Turns the groupId from the intent into a display name by querying the groups collection on
     * its groupid field. A missing group, or one without a groupname, clears groupId, so null is
     * what reaches the upload service.
     */
    private void loadGroupName() {
        FirebaseFirestore.getInstance()
                .collection("groups")
                .whereEqualTo("groupid",groupId)
                .limit(1)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    if (!queryDocumentSnapshots.isEmpty()) {
                        for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots) {
                            String name = documentSnapshot.getString("groupname");
                            if(name != null) {
                                // Same "@name" format as onGroupSelected uses.
                                groupName = "@" + name;
                                groupNameText.setText(groupName);
                            }else {
                                groupId = null;
                            }
                        }
                    }else  {
                        groupId = null;
                    }
                });
    }
    /**
     * Reads the user's saved location from the local Realm PublicPostRealm record keyed by userid;
     * this path runs when the intent names no location. The record's link, status, image and
     * description values are copied into locationId, locationName, country and city. Location
     * selection is opened, and this activity finished, when there is no record, when userId is
     * null, or when locationId, locationName or country stays null. city is not part of that
     * check.
     */
    private void loadLocationFromProfile () {
        Realm realm = Realm.getDefaultInstance();

        String location_link;
        String location_name;
        String country_name;
        String city_name;

        if(userId != null) {
            RealmQuery<PublicPostRealm> publicPostRealmRealmQuery = realm.where(PublicPostRealm.class);
            publicPostRealmRealmQuery.equalTo("userid", userId);
            PublicPostRealm publicPostRealm = publicPostRealmRealmQuery.findFirst();
            if(publicPostRealm != null) {
                location_link = publicPostRealm.getLink();
                location_name = publicPostRealm.getStatus();
                country_name = publicPostRealm.getImage();
                city_name = publicPostRealm.getDescription();

                locationId = location_link;
                locationName = location_name;
                country = country_name;
                city = city_name;
            } else {
                openLocationSelection();
            }
        }

        // The Realm instance is closed after the record's values have been copied into String
        // fields, so later code does not read the Realm object.
        realm.close();

        if (locationId != null && locationName != null && country != null) {
            locationNameText.setText(locationName);
        } else {
            openLocationSelection();
        }
    }

    /**
     * Looks up the location_id given by the intent. city is taken from the document even when it
     * has no location_name; in that case only locationId is cleared. location_type goes into
     * country, as in onLocationSelected.
     */
    private void loadLocationById() {
        FirebaseFirestore.getInstance()
                .collection("location")
                .whereEqualTo("location_id",locationId)
                .limit(1)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    if (!queryDocumentSnapshots.isEmpty()) {
                        for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots) {
                            String name = documentSnapshot.getString("location_name");
                            city = documentSnapshot.getString("city");
                            if(name != null) {
                                locationName = name;
                                country = documentSnapshot.getString("location_type");
                                locationNameText.setText(name);
                            }else {
                                locationId = null;
                            }
                        }
                    }else  {
                        locationId = null;
                    }
                });
    }
    /**
     * Fetches each membership's group document by id. Each document found adds a GroupItem and
     * refreshes the adapter, so items appear in whatever order the responses arrive. Null ids are
     * skipped and missing documents add nothing. The local groupName and groupId here shadow the
     * fields and do not change the current selection.
     */
    private void loadGroupDetails() {
        if (!userGroups.isEmpty()) {
            for ( int i=0;i<userGroups.size();i++ ) {
                String groupId = userGroups.get(i).getGroupId();
                if (groupId != null) {
                    FirebaseFirestore.getInstance()
                            .collection("groups")
                            .document(groupId)
                            .get()
                            .addOnSuccessListener(documentSnapshot -> {
                                if (documentSnapshot.exists()) {
                                    String groupName = documentSnapshot.getString("groupname");
                                    String groupPic = documentSnapshot.getString("grouppp");
                                    String groupId2 = documentSnapshot.getString("groupid");

                                    GroupItem groupItem = new GroupItem(groupName, groupPic, groupId2);
                                    groupList.add(groupItem);
                                    groupAdapter.notifyDataSetChanged();
                                }
                            });
                }
            }
        }
    }
    /**
     * Reads the user's groups subcollection and needs a non-null userId, which showGroupPicker
     * checks. If there are entries, their ids are collected, the picker built by showGroupPicker
     * is shown, and the group details are loaded into it. If there are none, the picker is never
     * shown and a prompt offers to create a group instead.
     */
    private void loadUserGroups() {
        FirebaseFirestore.getInstance()
                .collection("users")
                .document(userId)
                .collection("groups")
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    if (!queryDocumentSnapshots.getDocuments().isEmpty()) {
                        for (DocumentSnapshot qds : queryDocumentSnapshots.getDocuments()) {
                            GroupItem groupItem = new GroupItem(null, null, qds.getString("groupid"), "group");
                            userGroups.add(groupItem);
                        }
                        // Any exception from showing the dialog is ignored, and the group details
                        // still load.
                        try {
                            pickerDialog.show();
                        }catch (Exception e) {

                        }
                        loadGroupDetails();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ANewPost.this, R.style.AlertDialogThemeLight);
                        builder.setMessage("You are not in any group yet...");
                        builder.setPositiveButton("Create Now?", null);
                        builder.setNegativeButton("No", null);
                        AlertDialog alertDialog = builder.show();

                        // The buttons exist once the dialog is shown. Setting a
                        // click listener after show() replaces the default handling, so "Create
                        // Now?" opens group creation without dismissing this dialog.
                        final Button okBT = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        okBT.setTextColor(Color.BLUE);
                        alertDialog.setCanceledOnTouchOutside(false);
                        Button cancelBT = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        okBT.setOnClickListener(v -> startActivity(new Intent(ANewPost.this, ACreateGroup.class)));
                        cancelBT.setOnClickListener(v -> alertDialog.dismiss());
                    }
                });
    }
    // GET HOUR KEY
    private Long getHourKey() {

        // Builds a ten-digit yyyyMMddHH number in the default time zone, which is compared with
        // the topics hour field.
        long timeStamp = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", Locale.getDefault());
        String hourKey = sdf.format(timeStamp);
        return Long.valueOf(hourKey);
    }
    /**
     * Entry point of the suggested topic list. It fetches up to 10 topics of the current city
     * tagged with the current hour, ordered by hourCount descending, then asks
     * loadTopicsByDayCount for the rest of 20. With 4 documents this hour, 16 are requested by
     * dayCount; with none, remainingToFetch stays 20. This query returns at most 10 documents, so
     * the next stage always asks for at least 10.
     */
    private void loadTopicsForHour() {
        if (city == null) {
            showMessage("Location not found");
            return;
        }
        Long hourKey = getHourKey();
        FirebaseFirestore.getInstance()
                .collection("topics")
                .whereEqualTo("city", city)
                .whereEqualTo("hour", hourKey)
                .orderBy("hourCount", Query.Direction.DESCENDING)
                .limit(10)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    int remainingToFetch = 20;

                    if (!queryDocumentSnapshots.getDocuments().isEmpty()) {
                        int loadedCount = queryDocumentSnapshots.size();
                        for (DocumentSnapshot qds : queryDocumentSnapshots.getDocuments()) {
                            String name = qds.getString("name");
                            String id = qds.getString("id");
                            Topic topic = new Topic(id, name);
                            if (!topicNames.contains(name)) {
                                topicNames.add(name);
                                topicList.add(topic);
                            }
                        }
                        topicAdapter.notifyDataSetChanged();
                        remainingToFetch = 20 - loadedCount;
                    }
                    loadTopicsByDayCount(remainingToFetch);
                });
    }
    /**
     * Chooses where the image comes from and which selections are preloaded. An ACTION_SEND with
     * an image MIME type goes straight to cropping, a send of any other type calls finish(), and
     * any other launch opens the picker. finish() does not return, so the location, group and
     * topic extras below are still processed in every case.
     */
    private void handleIncomingIntent() {

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        String location_id  = intent.getStringExtra("location_id");

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                cropSharedImage(intent);
            } else {
                finish();
            }
        } else {
            pickImage();
        }

        // A location_id extra takes priority over the saved profile location. Without one,
        // loadLocationFromProfile may redirect to location selection.
        if (location_id != null) {
            locationId = location_id;
            loadLocationById();
        } else {
            loadLocationFromProfile();
        }

        String groupIdFromIntent = intent.getStringExtra("groupid");
        if (groupIdFromIntent != null) {
            groupId = intent.getStringExtra("groupid");
            if (groupId != null) {
                loadGroupName();
            }
        }

        String topicIdFromIntent = intent.getStringExtra("topic_id");
        if (topicIdFromIntent != null) {
            topicId = intent.getStringExtra("topic_id");
            if (topicId != null) {
                loadTopicName();
            }
        }
    }
    /**
     * Resolves the topic_id extra to a name through the topics id field. It shows "#name" and
     * reveals the label, or clears topicId when no usable name is found.
     */
    private void loadTopicName() {
        FirebaseFirestore.getInstance()
                .collection("topics")
                .whereEqualTo("id",topicId)
                .limit(1)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    if (!queryDocumentSnapshots.isEmpty()) {
                        for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots) {
                            String name = documentSnapshot.getString("name");
                            if(name != null) {
                                topicName = name;
                                String topicText = "#" + topicName;
                                topicNameText.setText(topicText);
                                topicNameText.setVisibility(View.VISIBLE);
                            }else {
                                topicId = null;
                            }
                        }
                    }else  {
                        topicId = null;
                    }
                });
    }

    /**
     * Uses the shared image's EXTRA_STREAM URI as the crop source, and inputType keeps its gallery
     * default. Without a stream URI the normal picker opens instead.
     */
    private void cropSharedImage(Intent intent) {
        Uri sharedImage = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        imageUri = sharedImage;
        if (imageUri != null) {
            CropImage.ActivityBuilder startCrop = CropImage.activity(imageUri);
            startCrop.setGuidelines(CropImageView.Guidelines.ON);
            startCrop.start(ANewPost.this);
        } else {
            pickImage();
        }
    }
    /**
     * Returns true when any network whose type name is WIFI or MOBILE (ignoring case) is
     * connected; other network types do not count. A null ConnectivityManager gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifiConnected = false;
        boolean mobileConnected = false;
        if (connectivityManager != null) {
            NetworkInfo[] infoAvailableNetworks = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo network : infoAvailableNetworks) {
                if (network.getTypeName().equalsIgnoreCase("WIFI"))
                    if (network.isConnected())
                        wifiConnected = true;
                if (network.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (network.isConnected())
                        mobileConnected = true;
            }
        }
        return wifiConnected || mobileConnected;
    }
    /**
     * Binds the views, reads the current Firebase uid and creates the empty lists that the pickers
     * fill.
     */
    private void bindViews() {
        imageView = findViewById(R.id.a_new_post_image);
        groupButton = findViewById(R.id.a_new_post_group_btn);
        locationButton = findViewById(R.id.a_new_post_location_btn);
        tncText = findViewById(R.id.a_new_post_tnc);
        topicButton = findViewById(R.id.a_new_post_topic_btn);
        postBtn = findViewById(R.id.a_new_post_post_btn);
        descEdit = findViewById(R.id.a_new_post_desc);
        groupNameText = findViewById(R.id.a_new_post_group_name);
        topicNameText = findViewById(R.id.a_new_post_topic_name);
        locationNameText = findViewById(R.id.a_new_post_location_name);
        backView = findViewById(R.id.a_new_post_back);
        userId = FirebaseAuth.getInstance().getUid();
        contentLayout = findViewById(R.id.a_new_post_layout);
        userGroups = new ArrayList<>();
        groupList = new ArrayList<>();
        locationList = new ArrayList<>();
        topicList = new ArrayList<>();
        topicNames = new ArrayList<>();
        userId = FirebaseAuth.getInstance().getUid();
        // finish() does not stop onCreate, so onCreate checks isFinishing() before
        // handleIncomingIntent.
        requireLogin();
    }
    /**
     * Builds the group picker each time with fresh lists and a new adapter, but does not show it.
     * loadUserGroups shows it only when the user belongs to at least one group. Without a uid only
     * a message appears and the dialog stays hidden.
     */
    private void showGroupPicker() {
        userGroups.clear();
        groupList.clear();
        ImageView groupBackView;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogThemeLight);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.b_new_post_select_group, null);
        builder.setView(dialogView);
        groupBackView = dialogView.findViewById(R.id.b_new_post_group_back);
        TextView groupText = dialogView.findViewById(R.id.b_new_post_group_name);
        RecyclerView groupRv = dialogView.findViewById(R.id.b_new_post_group_rv);

        groupAdapter = new GroupSelectAdapter(groupList, ANewPost.this, getApplicationContext());
        groupRv.setLayoutManager(new LinearLayoutManager(ANewPost.this,LinearLayoutManager.VERTICAL,false));
        groupRv.setAdapter(groupAdapter);

        pickerDialog = builder.create();
        groupText.setText(R.string.select_your_group);
        if(userId != null) {
            loadUserGroups();
        }else {
            showMessage("Please try again later...");
        }

        groupBackView.setOnClickListener(v -> pickerDialog.dismiss());
    }
    /**
     * Builds and shows the location picker. It first lists the location documents marked valid for
     * the current city, ordered by name ascending, keeping entries that have both an id and a
     * name. Typing replaces that list with prefix search results from searchLocations. The search
     * is debounced, so the query runs 500 ms after the last change.
     */
    private void showLocationPicker() {

        locationList.clear();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogThemeLight);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.b_new_post_location, null);
        builder.setView(dialogView);
        ImageView locationCancelBtn = dialogView.findViewById(R.id.new_post_location_back);
        EditText locationSearchEdit = dialogView.findViewById(R.id.new_post_location_search_edit_text);
        RecyclerView locationRv = dialogView.findViewById(R.id.new_post_location_rv);

        locationAdapter = new LocationAdapter(locationList, this);
        locationRv.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        locationRv.setAdapter(locationAdapter);

        pickerDialog = builder.create();
        String hint = getResources().getString(R.string.Search_for_Locations);

        locationSearchEdit.setHint(hint);
        locationSearchEdit.setHintTextColor(Color.BLACK);

        if(city != null) {
            FirebaseFirestore.getInstance()
                    .collection("location")
                    .whereEqualTo("valid",true)
                    .whereEqualTo("city",city)
                    .orderBy("location_name", Query.Direction.ASCENDING)
                    .get()
                    .addOnSuccessListener(snapshots -> {
                        if (!snapshots.getDocuments().isEmpty()) {
                            for (DocumentSnapshot documentSnapshot : snapshots.getDocuments()) {
                                String loc_id = documentSnapshot.getString("location_id");
                                String loc_name = documentSnapshot.getString("location_name");
                                String loc_type = documentSnapshot.getString("location_type");
                                String city = documentSnapshot.getString("city");

                                if (loc_id != null && loc_name != null) {
                                    LocationItem f = new LocationItem(loc_id, loc_name, loc_type, city);
                                    locationList.add(f);
                                }
                            }
                            locationAdapter.notifyDataSetChanged();
                        } else {
                            showMessage("Locations not found");
                        }
                    })
                    .addOnFailureListener(e -> showMessage(e.getLocalizedMessage()));
        }else {
            showMessage("city not found");
        }

        try {
            pickerDialog.show();
        }catch (Exception e) {

        }

        locationCancelBtn.setOnClickListener(v -> pickerDialog.dismiss());
        locationSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // The list is emptied before each edit so search results replace the earlier
                // entries. onFinish treats an empty list as the sign that a search is still
                // needed.
                locationList.clear();
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {

                if (s != null) {
                    // Cancelling the pending timer restarts the 500 ms wait, so typing "abc"
                    // quickly triggers one search for "ABC" rather than three.
                    if (searchTimer != null) {
                        searchTimer.cancel();

                    }
                    searchTimer = new CountDownTimer(500, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // not using
                        }

                        @Override
                        public void onFinish() {
                            // Skips the search while another is running or while results are
                            // already listed. The text is upper-cased and Firestore string ranges
                            // are case-sensitive, so only names stored in upper case fall inside
                            // the prefix range.
                            if (isSearching || locationList.size() != 0) {
                                return;
                            } else {
                                searchLocations(s.toString().toUpperCase());
                            }
                        }
                    }.start();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Refreshes the adapter after each edit so the cleared list shows at once.
                locationAdapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * Builds and shows the topic picker, loads the suggested topics, and wires up search and topic
     * creation. This guard checks country and locationId, while the topic queries themselves need
     * city and show "Location not found" when it is null.
     */
    private void showTopicPicker() {

        // Topics need the location, so the picker opens only once it has loaded.
        if (country == null || locationId == null) {
            showMessage("Location not found");
            return;
        }

        topicList.clear();
        topicNames.clear();
        ImageView topicBackView;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogThemeLight);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.b_new_post_topics, null);
        builder.setView(dialogView);
        topicBackView = dialogView.findViewById(R.id.new_post_topics_back);
        EditText topicEdit = dialogView.findViewById(R.id.new_post_topics_search_edit_text);
        createTopicText = dialogView.findViewById(R.id.new_post_topics_create_new_topic);
        createTopicLayout = dialogView.findViewById(R.id.new_post_topics_create_new_topic_rl);
        RecyclerView topicRv = dialogView.findViewById(R.id.new_post_topics_rv);

        topicAdapter = new TopicAdapter(topicList, this);
        topicRv.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        topicRv.setAdapter(topicAdapter);

        try {
            pickerDialog = builder.create();
        }catch (Exception e) {
            showMessage("Unable to create dialog " + e.getLocalizedMessage());
        }

        String hint = "Search for Topics";
        topicEdit.setHint(hint);
        topicEdit.setHintTextColor(Color.BLACK);

        try {
            pickerDialog.show();
        }catch (Exception e) {
            showMessage("Unable to show dialog " + e.getLocalizedMessage());
        }

        loadTopicsForHour();

        topicBackView.setOnClickListener(v -> pickerDialog.dismiss());
        // Requests capitalised input; the search text is upper-cased anyway in onFinish.
        topicEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // The create row passes the topicQuery stored by the latest search, which can differ from
        // the text currently in the box.
        createTopicLayout.setOnClickListener(v -> openCreateTopicDialog(topicQuery));
        topicEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                topicList.clear();
                topicNames.clear();
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {

                if (searchTimer != null) {
                    searchTimer.cancel();
                }
                searchTimer = new CountDownTimer(500, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        // An empty box shows an error instead of searching. Otherwise spaces
                        // become underscores and letters become upper case, so "street food" is
                        // searched as "STREET_FOOD".
                        if (s.length() == 0) {
                            topicEdit.setError("Enter valid topic");
                            topicEdit.requestFocus();
                            return;
                        } else {
                            if (topicList.size()!=0 || isSearching) {
                                return;
                            } else {
                                topicQuery = s.toString().replaceAll(" ", "_").toUpperCase();
                                searchTopics(topicQuery);
                            }
                        }
                    }
                }.start();
            }
            @Override
            public void afterTextChanged(Editable s) {
                topicAdapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * Hands the post to SUploadImageServices as a started service through extras, including the
     * cropped image URI as a string. It finishes this activity right after starting the service.
     * groupId, topicId, topicName and description may be null. It needs a non-null imageUri, which
     * submitPost checks.
     */
    private void startUploadService() {

        Intent intent  = new Intent(this, SUploadImageServices.class);
        intent.putExtra("desc",description);
        intent.putExtra("filepath",imageUri.toString());
        intent.putExtra("groupid",groupId);
        intent.putExtra("postid",postId);
        intent.putExtra("userid",userId);
        intent.putExtra("location_id",locationId);
        intent.putExtra("topic",topicName);
        intent.putExtra("topicId",topicId);
        intent.putExtra("inputType",inputType);
        startService(intent);
        finish();
    }
    /**
     * The post id is the 14-digit local timestamp key followed by the uid. An empty description is
     * sent as null. When there is no uid nothing happens and no message is shown.
     */
    private void submitPost() {
        if(imageUri == null) {
            showMessage("Select Image");
        }else {
            if (userId != null) {
                postId = getTimestampKey() + userId;
                description = descEdit.getText().toString();
                if (description.isEmpty()) {
                    description = null;
                }
                startUploadService();
            }
        }
    }
    /**
     * Prefix search over all location names, not limited to the current city. Appending a very
     * high character to s gives an end bound, so every name beginning with s falls inside the
     * range; results are capped at 15. Unlike the initial list, entries here also need a
     * location_type. Empty results show a message.
     */
    private void searchLocations(String s) {
        isSearching = true;

        FirebaseFirestore.getInstance()
                .collection("location")
                .orderBy("location_name", Query.Direction.ASCENDING)
                .startAt(s)
                .endAt(s + "\uf8ff")
                .limit(15)
                .get()
                .addOnSuccessListener(snapshots -> {
                    if (!snapshots.getDocuments().isEmpty()) {
                        for (DocumentSnapshot documentSnapshot : snapshots.getDocuments()) {
                            String loc_id = documentSnapshot.getString("location_id");
                            String loc_name = documentSnapshot.getString("location_name");
                            String loc_type = documentSnapshot.getString("location_type");
                            String city = documentSnapshot.getString("city");
                            if (loc_id != null && loc_name != null && loc_type !=  null) {
                                LocationItem f = new LocationItem(loc_id, loc_name, loc_type, city);
                                locationList.add(f);
                            }
                        }
                        locationAdapter.notifyDataSetChanged();
                    } else {
                        showMessage("No Locations Found...");
                    }
                    isSearching = false;
                })
                .addOnFailureListener(e -> {
                    isSearching = false;
                });
    }
    /**
     * Prefix search for topics in the current city, up to 10 ordered by name. When no listed name
     * equals q exactly, the create-topic row shows the quoted query; when one does, the row is
     * hidden. When there are no results at all, the row is always shown.
     */
    private void searchTopics(String q) {
        if (city == null) {
            showMessage("Location not found");
            return;
        }
        isSearching = true;

        FirebaseFirestore.getInstance()
                .collection("topics")
                .whereEqualTo("city", city)
                .orderBy("name", Query.Direction.ASCENDING)
                .startAt(q)
                .endAt(q + "\uf8ff")
                .limit(10)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    if (!queryDocumentSnapshots.getDocuments().isEmpty()) {
                        for (DocumentSnapshot qds : queryDocumentSnapshots.getDocuments()) {
                            String name = qds.getString("name");
                            String id = qds.getString("id");
                            Topic topic = new Topic(id, name);
                            if (!topicNames.contains(name)) {
                                topicNames.add(name);
                                topicList.add(topic);
                            }
                        }
                        topicAdapter.notifyDataSetChanged();
                        if (!topicNames.contains(q)){
                            topicQuery = q;
                            String quotedQuery = "\"" + q + "\"";
                            createTopicText.setText(quotedQuery);
                            createTopicLayout.setVisibility(View.VISIBLE);
                        } else{
                            createTopicLayout.setVisibility(View.GONE);
                        }
                        isSearching = false;
                    } else {
                        isSearching = false;
                        topicQuery = q;
                        String quotedQuery = "\"" + q + "\"";
                        createTopicText.setText(quotedQuery);
                        createTopicLayout.setVisibility(View.VISIBLE);
                    }
                })
                .addOnFailureListener(e -> {
                    isSearching = false;
                    showMessage(e.getLocalizedMessage());
                });
    }

    /**
     * Sends the user to the location screen and closes this activity.
     */
    private void openLocationSelection() {
        startActivity(new Intent(this, ASelectLocation.class));
        finish();
    }
    /**
     * When no Firebase user is signed in, opens the login screen and finishes this activity;
     * onCreate checks isFinishing() afterwards.
     */
    private void requireLogin() {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            startActivity(new Intent(ANewPost.this, ALogin.class));
            finish();
        }
    }
    /**
     * Opens a chooser with a gallery pick and, as an extra option, camera capture; the result
     * comes back with request code 2. The camera intent gets a FileProvider URI for a new file
     * only when a camera app exists and the file can be created. Otherwise it gets no
     * EXTRA_OUTPUT, and cameraUri keeps its previous value, which is null on first use.
     */
    private void pickImage() {
        Intent pickIntent = new Intent();
        pickIntent.setType("image/*");
        pickIntent.setAction(Intent.ACTION_PICK);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                cameraUri = FileProvider.getUriForFile(this,
                        "in.publicposts.www.vrpublicposts",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            }
        }

        Intent chooserIntent = Intent.createChooser(pickIntent, "Select or Capture your Image");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
        startActivityForResult(chooserIntent, 2);
    }
    /**
     * Creates an empty .jpg in the app's external Pictures directory. createTempFile adds a unique
     * part between the timestamped prefix and the suffix, so the names do not collide.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }
    /**
     * Shows a short Snackbar with white text on the activity's content root.
     */
    private void showMessage(String message) {
        Snackbar snackbar = Snackbar
                .make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Opens a CreateTopicSheet for the query in the current city; its result arrives in
     * onTopicResult.
     */
    private void openCreateTopicDialog(String query) {
        if (city != null) {
            topicCreateDialog = new CreateTopicSheet(query,city);
            topicCreateDialog.show(getSupportFragmentManager(),topicCreateDialog.getTag());
        } else {
            showMessage("Please Select your Location");
        }
    }
    /**
     * Opens the terms page through a chooser when some app can view it, and otherwise shows a
     * message.
     */
    private void openTermsPage() {
        Intent webPageIntent;
        webPageIntent= new Intent(Intent.ACTION_VIEW);
        webPageIntent.setData(Uri.parse("https://legal.example/terms-and-conditions"));

        Intent openInChooser = Intent.createChooser(webPageIntent, "Open website using");
        if (webPageIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(openInChooser);
        }else {
            showMessage("Not supported");
        }
    }

    /**
     * Last stage of topic loading. It fetches up to size topics of the current city ordered by day
     * descending, whatever their day value, skipping names already listed. When this query returns
     * nothing, the create row shows the no-topics text. A null city ends the chain without a
     * message.
     */
    private void loadTopicsByDay(int size) {
        if (city == null) {
            return;
        }
        FirebaseFirestore.getInstance()
                .collection("topics")
                .whereEqualTo("city",city)
                .orderBy("day", Query.Direction.DESCENDING)
                .limit((long) size)
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    if (!queryDocumentSnapshots.getDocuments().isEmpty()) {
                        for (DocumentSnapshot qds : queryDocumentSnapshots.getDocuments()) {
                            String name = qds.getString("name");
                            String id = qds.getString("id");
                            Topic topic = new Topic(id,name);
                            if (!topicNames.contains(name)){
                                topicNames.add(name);
                                topicList.add(topic);
                            }
                        }
                        topicAdapter.notifyDataSetChanged();
                    } else {
                        createTopicText.setText(R.string.no_topics_found);
                        createTopicLayout.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Returns a 14-digit local timestamp in yyyyMMddHHmmss form, used as the postId prefix.
     */
    private String getTimestampKey() {
        long timeStamp = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String hourKey = sdf.format(timeStamp);
        return hourKey;
    }

    /**
     * Topic adapter callback. It stores the id and name only when both are present, but it always
     * dismisses the picker.
     */
    @Override
    public void onTopicSelected(String name, String id) {
        if(name !=null && id !=null) {
            topicId = id;
            topicName = name;
            String topicText ="#" + topicName;
            topicNameText.setText(topicText);
            topicNameText.setVisibility(View.VISIBLE);
        }
        pickerDialog.dismiss();
    }

    /**
     * Create-topic sheet callback. A complete result sets the topic and closes the sheet; the
     * picker closes in every case.
     */
    @Override
    public void onTopicResult(String title, String topicid) {
        if(title != null && topicid != null) {
            topicId = topicid;
            topicName = title;
            String topicText ="#" + topicName;
            topicNameText.setText(topicText);
            topicNameText.setVisibility(View.VISIBLE);
            topicCreateDialog.dismiss();
        }
        pickerDialog.dismiss();
    }

    /**
     * Location adapter callback. It needs id, name and type together, and it dismisses the picker
     * in every case.
     */
    @Override
    public void onLocationSelected(final String location_id, final String location_name, final String location_type, final String city) {
        // The location type is kept in country, as in loadLocationById.
        // city is not changed here.
        if(location_id!=null && location_name!=null && location_type!=null) {
            locationId = location_id;
            locationName = location_name;
            country = location_type;
            locationNameText.setText(location_name);
        }
        pickerDialog.dismiss();
    }

    /**
     * Group adapter callback. It needs a non-empty name and an id, and it dismisses the picker in
     * every case.
     */
    @Override
    public void onGroupSelected(String name, String id) {
        if (name != null) {
            if (!name.isEmpty() && id != null) {
                groupId = id;
                groupName = "@" + name;
                groupNameText.setText(groupName);
            }
        }
        pickerDialog.dismiss();
    }

    /**
     * Handles the two request codes in turn. For code 2, a data URI means a gallery pick, while no
     * data or no data URI means the camera wrote to cameraUri. Any resulting image goes to the
     * crop screen; with none, the activity finishes. A successful crop replaces imageUri with the
     * cropped file and shows the form, and a cancelled crop finishes. Finally, any result that
     * leaves imageUri null closes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK) {
            if(data !=null) {
                if (data.getData() != null) {
                    inputType = "gallery";
                    imageUri = data.getData();
                } else {
                    inputType = "camera";
                    imageUri = cameraUri;
                }
            }else {
                inputType = "camera";
                imageUri = cameraUri;
            }
            if (imageUri != null) {
                CropImage.ActivityBuilder startCrop = CropImage.activity(imageUri);
                startCrop.setGuidelines(CropImageView.Guidelines.ON);
                startCrop.start(ANewPost.this);
            } else {
                finish();
            }
        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                imageUri = result.getUri();
                contentLayout.setVisibility(View.VISIBLE);
                // Glide loads the cropped image into the preview and caches it on disk.
                RequestBuilder<Drawable> requestBuilder =
                        Glide.with(getApplicationContext())
                                .load(imageUri)
                                .diskCacheStrategy(DiskCacheStrategy.ALL);
                requestBuilder.into(imageView);
            } else {
                finish();
            }
        }
        if (imageUri == null) {
            finish();
        }
    }

    /**
     * Back asks for confirmation first. Only Discard runs the normal back action, which finishes
     * the activity, and touching outside does not close the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogThemeLight);
        builder.setMessage("Are you sure you want to Discard this post?");
        builder.setPositiveButton("Discard", null);
        builder.setNegativeButton("Cancel", null);
        AlertDialog alertDialog = builder.show();

        final Button okBT = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okBT.setTextColor(Color.RED);
        alertDialog.setCanceledOnTouchOutside(false);
        Button cancelBT = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        okBT.setOnClickListener(v -> super.onBackPressed());
        cancelBT.setOnClickListener(v -> alertDialog.dismiss());
    }

    /**
     * The login check in bindViews may finish the activity. The isFinishing() check then skips
     * intent handling and image picking.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_new_post);
        bindViews();
        if (isFinishing()) return;
        handleIncomingIntent();
    }

    /**
     * Listeners are attached on every resume, replacing the earlier ones. The group, topic,
     * location and post buttons first check for a network, while the image, terms and back views
     * work offline.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        imageView.setOnClickListener(v->pickImage());
        tncText.setOnClickListener(v-> openTermsPage());
        backView.setOnClickListener(v->finish());
        groupButton.setOnClickListener(v->{
            if(isNetworkAvailable()) {
                showGroupPicker();
            }else {
                showMessage("Internet Unavailable");
            }
        });
        topicButton.setOnClickListener(v->{
            if(isNetworkAvailable()) {
                showTopicPicker();
            }else {
                showMessage("Internet Unavailable");
            }
        });
        locationButton.setOnClickListener(v->{
            if(isNetworkAvailable()) {
                showLocationPicker();
            }else {
                showMessage("Internet Unavailable");
            }
        });
        postBtn.setOnClickListener(v->{
            if(isNetworkAvailable()) {
                submitPost();
            }else {
                showMessage("Internet Unavailable");
            }
        });
    }
}
