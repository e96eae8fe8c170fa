package in.publicposts.www.vrpublicposts.newpost;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;
import androidx.core.app.i_2;
import androidx.core.app.l_2;

import com.google.firebase.firestore.h_2;
import com.google.firebase.firestore.o;
import com.google.firebase.storage.d_2;
import com.google.firebase.storage.j0;
import com.google.firebase.storage.k_2;

import in.publicposts.www.vrpublicposts.R;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Background upload of one image post. It reads the intent extras, looks up the location, uploads
 * two JPEG copies and then writes the post document. All notifications use channel "Upload" and id
 * 1, so each one replaces the previous one.
 */
public class SUploadImageServices extends IntentService {

    /**
     * These are set per intent in onHandleIntent and read later from asynchronous callbacks.
     */
    private String groupId, userId,locationId,desc,postId,topic,topicId,inputType;
    private Uri fileUri;
    private String bigUrl,smallUrl;
    private Bitmap bitmap = null;

    public SUploadImageServices() {
        super("Upload Image Intent Service");
    }

    /**
     * Fourteen digits of local time, from year down to second.
     */
    private String timeStamp() {
        long millis = System.currentTimeMillis();
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(millis);
    }
    /**
     * Numeric year, month and day in the default time zone.
     */
    private Long dayStamp(){
        long millis = System.currentTimeMillis();
        return Long.valueOf(new SimpleDateFormat("yyyyMMdd",Locale.getDefault()).format(millis));
    }
    private Long hourStamp(){
        long millis = System.currentTimeMillis();
        return Long.valueOf(new SimpleDateFormat("yyyyMMddHH",Locale.getDefault()).format(millis));
    }
    /**
     * Year digits followed directly by the week-of-year digits from the default calendar.
     */
    private Long weekStamp(){
        int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        return Long.valueOf(""+year+week);
    }
    /**
     * Replaces the current upload notification with the given overall percentage.
     */
    private void updateProgress(Integer p) {
        i_2.d_2 builder = new i_2.d_2(SUploadImageServices.this, "Upload");
        builder.A(R.drawable.ic_stat_name);
        builder.f(true);
        builder.l("Uploading");
        builder.k("Uploading Image");
        builder.y(100, p, false);
        builder.v(false);
        builder.w(true);
        builder.x(-1);
        l_2.a(SUploadImageServices.this).c(1, builder.b());
    }

    /**
     * First notification, shown before the location lookup starts, so the user sees the upload
     * begin.
     */
    private void showInitialNotification() {
        i_2.d_2 builder = new i_2.d_2(SUploadImageServices.this, "Upload");
        builder.A(R.drawable.ic_stat_name);
        builder.f(true);
        builder.l("Uploading");
        builder.k("Initialising Image Upload");
        builder.y(100, 0, true);
        builder.v(false);
        builder.w(true);
        builder.x(1);
        l_2.a(SUploadImageServices.this).c(1, builder.b());
    }

    /**
     * Final or error message. It replaces the progress notification because it uses the same id.
     */
    private void showNotification(String message) {
        i_2.d_2 builder = new i_2.d_2(SUploadImageServices.this, "Upload");
        builder.A(R.drawable.ic_stat_name);
        builder.i(getResources().getColor(R.color.colorPrimaryDark));
        builder.f(true);
        builder.l(message);
        builder.y(0, 0, false);
        builder.v(false);
        builder.w(true);
        builder.x(1);
        l_2.a(SUploadImageServices.this).c(1, builder.b());
    }

    /**
     * Does nothing unless both postId and fileUri are set. Location values may be null. Null
     * assembly, parliament and topic fields are left out, but city, state and country are stored
     * even when they are null.
     */
    private void uploadPost(String assembly,String parliament,String city,String state,String country) {
        if (postId != null && fileUri != null) {
            k_2 storageReference = d_2.d().i();
            // Both files are named from postId, the same id used for the post document.
            k_2 bigRef = storageReference.f("posts").f(postId + "big");
            k_2 smallReference = storageReference.f("posts").f(postId + "small");
            // Load the selected image
            try {
                // Any decode failure leaves bitmap unset and leads to the "try again" message
                // below.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), fileUri);
            } catch (Exception e) {
                showNotification(e.getLocalizedMessage());
            }
            if (bitmap != null) {
                // Create big image
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Both copies keep the same pixel size. Only the JPEG quality differs: 50 here and
                // 0 for the small copy.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                byte[] bytes = stream.toByteArray();
                com.google.firebase.storage.c0 bigUploadTask = bigRef.B(bytes);
                // Create small image
                ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 0, stream1);
                byte[] bytes1 = stream1.toByteArray();
                j0 smallUploadTask = smallReference.B(bytes1);
                // Check both progress and calculate final progress
                bigUploadTask.D((com.google.firebase.storage.h_2<j0.b_2>) taskSnapshot -> {
                    double percent_big = 100.0 * taskSnapshot.b() / taskSnapshot.c();
                    smallUploadTask.D(taskSnapshot1 -> {
                        double percent_small = 100.0 * taskSnapshot1.b() / taskSnapshot1.c();
                        // The average of the two percentages. For example, big at 60 and small at
                        // 100 gives 80.
                        int final_p = (int) ((percent_big + percent_small) / 2);
                        updateProgress(final_p);
                    });
                });
                // Get Big URI
                bigUploadTask.m(task -> {
                    if (!task.t()) {
                        Exception ex = task.o();
                        if (ex != null) {
                            showNotification(ex.getLocalizedMessage());
                        } else {
                            showNotification("Failed to Upload");
                        }
                    }
                    return bigRef.k();
                }).c(task -> {
                    if (task.t()) {
                        Uri big = (Uri) task.p();
                        if (big != null) {
                            bigUrl = big.toString();
                        }
                        //Get Small URL
                        smallUploadTask.m(task1 -> {
                            if (!task1.t() && !task1.t()) {
                                Exception ex = task1.o();
                                if (ex != null) {
                                    showNotification(ex.getLocalizedMessage());
                                } else {
                                    showNotification("Failed to Upload");
                                }
                            }
                            return smallReference.k();
                        }).c(task1 -> {
                            if (task1.t()) {
                                // Store in database
                                Uri small = task1.p();
                                if (small != null) {
                                    smallUrl = small.toString();
                                }
                                // Counters start at zero. The day, week and hour stamps are taken
                                // at write time, not at the moment the image was picked.
                                Map<String, Object> data = new HashMap<>();
                                data.put("bigurl", bigUrl);
                                data.put("smallurl", smallUrl);
                                data.put("desc", desc);
                                data.put("postid", postId);
                                data.put("location_id", locationId);
                                if (assembly != null) {
                                    data.put("assembly", assembly);
                                }
                                if (parliament != null) {
                                    data.put("parliament", parliament);
                                }
                                if (topic != null){
                                    data.put("topic",topic);
                                }
                                if (topicId != null){
                                    data.put("topicId",topicId);
                                }
                                data.put("userid", userId);
                                data.put("type", "photo");
                                data.put("inputType",inputType);
                                data.put("timestamp", com.google.firebase.firestore.l_2.c());
                                data.put("groupid", groupId);
                                data.put("city", city);
                                data.put("state", state);
                                data.put("country", country);
                                data.put("likes", 0);
                                data.put("views", 0);
                                data.put("shares", 0);
                                data.put("time", timeStamp());
                                data.put("day",dayStamp());
                                data.put("week",weekStamp());
                                data.put("hour",hourStamp());
                                data.put("points",0);
                                data.put("version","PP "+getResources().getString(R.string.version));
                                data.put("valid",true);
                                o.f().a("posts").B(postId).o(data).i(aVoid -> {
                                    showNotification("Upload Complete");
                                }).f(e -> {
                                    showNotification(e.getLocalizedMessage());
                                });
                            } else {
                                showNotification("Please try again later...");
                            }
                        });
                    } else {
                        Exception ex = task.o();
                        if (ex != null) {
                            showNotification(ex.getLocalizedMessage());
                        } else {
                            showNotification("Failed to Upload");
                        }
                    }
                });
            } else {
                showNotification("Please try again later...");
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // Channel id "Upload" must match the id used by the builders above. On API 26 and later,
        // notifications need an existing channel.
        NotificationChannel notificationChannel = new NotificationChannel("Upload", "Upload", NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Finds the location document by location_id. With no match, the post is still uploaded with
     * null location values. If the query fails, nothing is uploaded.
     */
    private void fetchLocation(){
        o.f().a("location").x("location_id",locationId).k(1L)
                .d().i(queryDocumentSnapshots -> {
                    if (queryDocumentSnapshots.size()>0){
                        for (h_2 d:queryDocumentSnapshots){
                            // Get Location Details
                            String assembly = d.m("assembly");
                            String parliament = d.m("parliament");
                            String city = d.m("city");
                            String state = d.m("state");
                            String country = d.m("country");
                            uploadPost(assembly,parliament,city,state,country);
                        }
                    }else{
                        uploadPost(null,null,null,null,null);
                    }
        }).f(e -> {
            showNotification(e.getLocalizedMessage());
        });
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every field is refreshed from the extras. "filepath" holds the image as a Uri string.
        if (intent != null && intent.getExtras() != null) {
            desc = intent.getExtras().getString("desc");
            groupId = intent.getExtras().getString("groupid");
            postId = intent.getExtras().getString("postid");
            userId = intent.getExtras().getString("userid");
            locationId = intent.getExtras().getString("location_id");
            String p = intent.getExtras().getString("filepath");
            fileUri = Uri.parse(p);
            topic = intent.getExtras().getString("topic");
            topicId = intent.getExtras().getString("topicId");
            inputType = intent.getExtras().getString("inputType");
        } else {
            showNotification("Please try again later...");
        }
        // The channel has to exist before the first notification below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        showInitialNotification();
        fetchLocation();
    }
}
