/*
 * Bottom sheet that shows a topic name and, when its create button is tapped, writes a new topic
 * document to Firestore, then reports the result to its host activity. The tap looks up one
 * location document by locationId and builds a LocationItem from it. It passes that item to
 * saveTopic, which assembles the fields and stores them under an id built from the user id and the
 * current time. Every path ends in one onTopicResult call. The new id is reported on success. Null
 * is reported when the user id or location id is missing, when no location matches, or when either
 * Firestore call fails.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.models.LocationItem;
import in.publicposts.www.vrpublicposts.R;

public class CreateTopicSheet extends BottomSheetDialogFragment {
    private final String groupName;
    private final String locationId;
    /**
     * Set to the host activity in onAttach, and stays null when the host does not implement
     * CreateTopicListener.
     */
    private CreateTopicSheet.CreateTopicListener listener;

    /**
     * Read once, when the sheet object is built; it is null when no user is signed in, which makes
     * saveTopic report a null id.
     */
    private final String uid = FirebaseAuth.getInstance().getUid();

    public CreateTopicSheet(String groupName, String locationId) {
        this.groupName = groupName;
        this.locationId = locationId;
    }

    /**
     * Used by the framework when it re-creates the sheet, e.g. after a rotation; without the
     * constructor arguments the sheet then closes itself in onCreate.
     */
    public CreateTopicSheet() {
        this(null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-created by the framework: what the sheet was made with is gone, so it closes.
        if (groupName == null) dismiss();
    }

    /**
     * Current local time as a ten-digit number ordered from year down to hour, so later hours
     * compare greater; getDate does the same with eight digits down to the day.
     */
    private Long getHour(){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", Locale.getDefault());
        calendar.add(Calendar.HOUR_OF_DAY,0);
        return Long.valueOf(sdf.format(new Date(calendar.getTimeInMillis())));
    }

    private Long getDate(){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        calendar.add(Calendar.DAY_OF_YEAR,0);
        return Long.valueOf(sdf.format(new Date(calendar.getTimeInMillis())));
    }

    /**
     * Receives the shown name together with the stored topic id, or null as the id for any
     * failure.
     */
    public interface CreateTopicListener {
        void onTopicResult(String name, String topicId);
    }

    private void saveTopic(LocationItem locationItem){
        if(uid != null && locationId != null) {
            // The id is the user id followed by fourteen digits of local time down to the second,
            // so two topics by one user in the same second share an id and the later set()
            // replaces the first.
            String topicId = uid + getTimestampId();
            // save new topic
            Map<String, Object> place = new HashMap<>();
            // Assembly and parliament are left out of the document when absent, while city, state
            // and country are written even when null.
            if(locationItem.getAssembly() != null) {
                place.put("assembly",locationItem.getAssembly());
            }
            if(locationItem.getParliament() != null) {
                place.put("parliament",locationItem.getParliament());
            }
            place.put("location_id",locationId);
            place.put("id",topicId);
            place.put("name",groupName);
            place.put("userid",uid);
            place.put("city",locationItem.getCity());
            place.put("state",locationItem.getState());
            place.put("country",locationItem.getCountry());
            // The server fills in timestamp, hour and day come from the device clock, and both
            // counters start at zero.
            place.put("timestamp",FieldValue.serverTimestamp());
            place.put("hour",getHour());
            place.put("day",getDate());
            place.put("dayCount", 0);
            place.put("hourCount",0);
            place.put("version","PP "+requireContext().getString(R.string.version));

            FirebaseFirestore.getInstance().collection("topics").document(topicId).set(place).addOnSuccessListener(unused -> listener.onTopicResult(groupName,topicId)).addOnFailureListener(e -> listener.onTopicResult(groupName,null));
        } else {
            listener.onTopicResult(groupName, null);
        }
    }

    private String getTimestampId(){
        final long timestamp = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return sdf.format(timestamp);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (CreateTopicSheet.CreateTopicListener) context;
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.b_create_new_topic, container, false);

        // Get UI Elements
        TextView topicNameLbl = v.findViewById(R.id.b_create_topic_name);
        TextView createBtn = v.findViewById(R.id.b_create_topic_create_btn);
        TextView error = v.findViewById(R.id.b_create_topic_error);
        ProgressBar pb = v.findViewById(R.id.b_create_topic_pb);

        topicNameLbl.setText(groupName);

        // Work starts only while the label reads exactly CREATE TOPIC; the label is replaced and
        // the progress bar shown before the location query runs.
        createBtn.setOnClickListener(view -> {if(createBtn.getText().toString().equals("CREATE TOPIC")){
            createBtn.setText(requireContext().getString(R.string.CREATING));
            pb.setVisibility(View.VISIBLE);
            error.setVisibility(View.VISIBLE);
            // With limit(1) the result holds at most one snapshot, so the loop below calls
            // saveTopic at most once.
            FirebaseFirestore.getInstance().collection("location").whereEqualTo("location_id",locationId).limit(1L).get().addOnSuccessListener(result -> {
               if(!result.isEmpty()){
                   for(QueryDocumentSnapshot r: result) {
                       saveTopic(new LocationItem(r.getString("location_id"),r.getString("location_name"),r.getString("location_type"),r.getString("assembly"),r.getString("parliament"),r.getString("city"),r.getString("state"),r.getString("country")));
                   }
               } else {
                   listener.onTopicResult(groupName,null);
               }
            }).addOnFailureListener(unused -> {listener.onTopicResult(groupName,null);});
        }});

        return v;
    }
}
