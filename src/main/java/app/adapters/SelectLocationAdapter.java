/*
 * Lists locations to choose from; tapping one saves it as the signed-in user's location and then
 * opens the home screen. The save runs as a fixed chain. saveLocationRemote updates the user's
 * Firestore document with the location fields. On success, unsubscribeTopicsAndSave reads the
 * previously stored location from Realm and unsubscribes from its assembly, city, state and
 * country messaging topics. saveLocationLocal then writes the new location into Realm, and
 * openHome finishes the current activity and those below it with the same affinity before starting
 * AHome. The saving flag makes a tap that arrives while a chain runs show a message instead of
 * starting another.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;

import app.models.LocationItem;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.home.AHome;
import in.publicposts.www.vrpublicposts.realm.PublicPostRealm;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectLocationAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {

    /**
     * Read on every count, type and bind; an empty list gives one placeholder row.
     */
    private final List<LocationItem> locations;
    private final Context context;
    /**
     * Set true when the remote save starts and reset only by saveLocationLocal or a missing user,
     * so taps stay blocked until the local write finishes.
     */
    private Boolean saving = false;
    /**
     * Read once at construction; null when nobody is signed in, in which case both save steps show
     * a snackbar instead of saving.
     */
    private final String currentUserId = FirebaseAuth.getInstance().getUid();

    public SelectLocationAdapter(ArrayList<LocationItem> locations, Context context) {
        this.locations = locations;
        this.context = context;
    }

    //empty holder
    static class EmptyHolder extends RecyclerView.ViewHolder {

        EmptyHolder(View itemView) {
            super(itemView);
        }

    }

    //location holder
    static class LocationHolder extends RecyclerView.ViewHolder {

        final RelativeLayout rowLayout;
        final TextView nameView, typeView;

        LocationHolder(View itemView) {
            super(itemView);
            rowLayout = itemView.findViewById(R.id.rv_select_location_rl);
            nameView = itemView.findViewById(R.id.rv_select_location_name);
            typeView = itemView.findViewById(R.id.rv_select_location_type);
        }
    }

    //save location on cloud firestore
    private void saveLocationRemote(LocationItem location) {

        if(currentUserId != null) {

            // Set before the Firestore call, so taps during the network round trip are refused.
            saving = true;

            Toast.makeText(context,"Please wait while we save", Toast.LENGTH_LONG).show();

            // update changes only these fields of the existing user document and leaves its other
            // fields as they are.
            Map<String, Object> userMap = new HashMap<>();
            userMap.put("location_name", location.getName());
            userMap.put("location_id", location.getId());
            userMap.put("location_type", location.getType());
            userMap.put("assembly", location.getAssembly());
            userMap.put("parliament", location.getParliament());
            userMap.put("city", location.getCity());
            userMap.put("state", location.getState());
            userMap.put("country", location.getCountry());

            FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(currentUserId)
                    .update(userMap)
                    .addOnSuccessListener(task -> unsubscribeTopicsAndSave(location));
        }else{
            saving = false;
            //show error
            showSnackbar("Please try again later...");
        }
    }

    //save location in local database
    private void saveLocationLocal(LocationItem location) {

        Realm realm = Realm.getDefaultInstance();

        if(currentUserId != null) {

            //create new realm object
            PublicPostRealm realmPost = new PublicPostRealm(
                    currentUserId,
                    null,
                    null,
                    location.getId(),
                    location.getName(),
                    location.getType(),
                    location.getAssembly(),
                    location.getParliament(),
                    location.getCity(),
                    location.getState(),
                    location.getCountry(),
                    null,
                    null,
                    null,
                    null,
                    0,
                    0,
                    0);

            //local database
            realm.executeTransaction(realmApi -> {
                //save object to database
                realmApi.insertOrUpdate(realmPost);
            });
            // Reset only after the transaction has committed, since executeTransaction runs
            // synchronously on this thread, so a new tap can start a fresh save.
            saving = false;
            realm.close();
            openHome();
        }else{
            saving = false;
            //show error
            showSnackbar("Please try again later...");
        }
    }

    private void openHome() {

        // Needs context to be an Activity, as showSnackbar does too.
        androidx.core.app.ActivityCompat.finishAffinity((Activity) context);
        //start activity
        Intent intent = new Intent(context, AHome.class);
        context.startActivity(intent);
    }

    //show snackbar with message
    private void showSnackbar(String text) {
        // Anchored to the activity's content view, with the message text set to white.
        Snackbar snackbar = Snackbar.make(((Activity) context).findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT);
        View view = snackbar.getView();
        TextView tv = view.findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * Unsubscribing has to happen before saveLocationLocal, because getSavedLocation reads the
     * stored record that the local save is about to replace.
     */
    private void unsubscribeTopicsAndSave(LocationItem location) {

        //topics of the previously saved location
        LocationItem savedLocation = getSavedLocation();
        // With no complete stored location there are no old topics to leave, so the new location
        // is saved straight away.
        if (savedLocation == null) {
            saveLocationLocal(location);
            return;
        }
        String assembly = savedLocation.getAssembly();
        String city = savedLocation.getCity();
        String state = savedLocation.getState();
        String country = savedLocation.getCountry();

        // Each topic is unsubscribed only when its name is present.
        if (assembly != null) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(assembly);
        }
        if (city != null) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(city);
        }
        if (state != null) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(state);
        }
        if (country != null) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(country);
        }

        //save location to local database
        saveLocationLocal(location);
    }

    //get saved location from realm database
    private LocationItem getSavedLocation() {
        // Starts from an empty item so location is never null and the completeness check below
        // needs no null guard.
        LocationItem location = new LocationItem();
        if(currentUserId != null) {
            //realm query
            Realm realm = Realm.getDefaultInstance();
            RealmQuery<PublicPostRealm> query = realm.where(PublicPostRealm.class);
            // Finds the current user's record by its "userid" field and keeps only the first
            // match.
            query.equalTo("userid", currentUserId);
            PublicPostRealm postRealm = query.findFirst();
            if (postRealm != null) {
                location = new LocationItem(
                        postRealm.getLink(), postRealm.getStatus(), postRealm.getImage(), postRealm.getPostId(),
                        postRealm.getCreatedBy(), postRealm.getDescription(), postRealm.getUpdatedBy(), postRealm.getCategory()
                );
            }
            realm.close();
        }
        // Returns a location only when its id, name and city are all present. Example: a record
        // with an id and name but no city gives null, and no topics are unsubscribed.
        if (location.getId() != null && location.getName() != null && location.getCity() != null) {
            return location;
        }
        return null;
    }

    //view type
    @Override
    public int getItemViewType(int position) {
        // Type 0 is used only for the single placeholder row of an empty list.
        if(locations.size() == 0){
            return 0;
        }else{
            return 1;
        }
    }

    //item count
    @Override
    public int getItemCount() {
        // Example: no locations gives 1 (the placeholder row), and 7 locations gives 7.
        if(locations.size() == 0){
            return 1;
        }else{
            return locations.size();
        }
    }

    //bind objects to holder
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {

        if(holder.getItemViewType() == 1) {

            final LocationItem location = locations.get(pos);
            LocationHolder viewHolder = (LocationHolder) holder;

            //name
            viewHolder.nameView.setText(location.getName());
            //type
            viewHolder.typeView.setText(location.getType());

            //location onClick
            viewHolder.rowLayout.setOnClickListener(v -> {
                // A tap during a running save only shows the wait message; the location it carries
                // is not queued.
                if(!saving) {
                    saveLocationRemote(location);
                }else{
                    showSnackbar("Please wait while we save...");
                }
            });
        }
    }

    //create view holders
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        // Type 0 inflates rv_users_empty. Any other type gets the location row that
        // onBindViewHolder casts to LocationHolder.
        if (viewType == 0) {       //no user holder
            View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_users_empty, parent, false);
            holder = new EmptyHolder(v1);
        }else {         //location holder
            View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_select_location, parent, false);
            holder = new LocationHolder(v1);
        }
        return holder;
    }
}
