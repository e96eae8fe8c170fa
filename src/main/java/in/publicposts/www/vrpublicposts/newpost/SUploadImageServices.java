/*
 * Uploads one photo post per intent in the background. onHandleIntent copies the extras into
 * fields and shows a notification. fetchLocation then looks up the location document and passes
 * its fields to uploadPost, which compresses the selected image twice, uploads both copies to
 * Firebase Storage, fetches their download URLs and writes the post document to Firestore.
 * Progress and results share one notification, id 1, on the "Upload" channel, so each message
 * replaces the last. Because the Firebase callbacks run later, onHandleIntent blocks on the
 * finished task, which each ending path below completes, so intents are handled one at a time.
 */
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
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.google.firebase.storage.StorageReference;

import in.publicposts.www.vrpublicposts.R;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class SUploadImageServices extends IntentService {

    /**
     * Per-intent values copied from the extras. The asynchronous callbacks read them after
     * onHandleIntent has started waiting.
     */
    private String groupId, userId,locationId,desc,postId,topic,topicId,inputType;
    private Uri fileUri;
    /**
     * Filled by the download-URL callbacks and read when the post document is built.
     */
    private String bigUrl,smallUrl;
    private Bitmap bitmap = null;
    /**
     * Completed when the current intent's upload has ended either way; onHandleIntent waits for it, so
     * the next intent does not overwrite the fields above while callbacks still read them.
     */
    private TaskCompletionSource<Void> finished;

    /**
     * The string names the worker thread that IntentService runs onHandleIntent on.
     */
    public SUploadImageServices() {
        super("Upload Image Intent Service");
    }

    private String timeStamp() {
        long millis = System.currentTimeMillis();
        // Fourteen digits, year through second, in the device's default time zone.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(millis);
    }
    private Long dayStamp(){
        long millis = System.currentTimeMillis();
        // The date is parsed to a Long so that posts can be compared and ordered numerically by
        // day.
        return Long.valueOf(new SimpleDateFormat("yyyyMMdd",Locale.getDefault()).format(millis));
    }
    private Long hourStamp(){
        long millis = System.currentTimeMillis();
        return Long.valueOf(new SimpleDateFormat("yyyyMMddHH",Locale.getDefault()).format(millis));
    }
    private Long weekStamp(){
        // WEEK_OF_YEAR follows the default locale's rules for the first day of the week.
        int week = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The week number is not zero-padded, so week 7 appends one digit to the year and week 12
        // appends two.
        return Long.valueOf(""+year+week);
    }
    private void updateProgress(Integer p) {
        // The "Upload" channel must already exist on Android O and later; onHandleIntent creates
        // it before any upload starts.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(SUploadImageServices.this, "Upload");
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setAutoCancel(true);
        builder.setContentTitle("Uploading");
        builder.setContentText("Uploading Image");
        // Determinate bar out of 100, e.g. p = 80 fills four fifths. Reusing id 1 updates the same
        // notification, and setOnlyAlertOnce keeps repeated updates silent.
        builder.setProgress(100, p, false);
        builder.setOngoing(false);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        NotificationManagerCompat.from(SUploadImageServices.this).notify(1, builder.build());
    }

    private void showInitialNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(SUploadImageServices.this, "Upload");
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setAutoCancel(true);
        builder.setContentTitle("Uploading");
        builder.setContentText("Initialising Image Upload");
        // Indeterminate bar, shown until the first progress event arrives.
        builder.setProgress(100, 0, true);
        builder.setOngoing(false);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        NotificationManagerCompat.from(SUploadImageServices.this).notify(1, builder.build());
    }

    private void showNotification(String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(SUploadImageServices.this, "Upload");
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setColor(getResources().getColor(R.color.colorPrimaryDark));
        builder.setAutoCancel(true);
        builder.setContentTitle(message);
        // A zero maximum removes the progress bar, leaving only the message as the title.
        builder.setProgress(0, 0, false);
        builder.setOngoing(false);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        NotificationManagerCompat.from(SUploadImageServices.this).notify(1, builder.build());
    }

    private void uploadPost(String assembly,String parliament,String city,String state,String country) {
        // A missing post id or file ends the job at once, so onHandleIntent stops waiting.
        if (postId == null || fileUri == null) finished.trySetResult(null);
        if (postId != null && fileUri != null) {
            StorageReference storageReference = FirebaseStorage.getInstance().getReference();
            // Both copies sit under posts/ and are named by the post id plus "big" or "small", so
            // reusing a post id replaces its earlier images.
            StorageReference bigRef = storageReference.child("posts").child(postId + "big");
            StorageReference smallReference = storageReference.child("posts").child(postId + "small");
            // Load the selected image
            bitmap = null;
            try {
                // Reading can throw for an unreadable URI. The exception message is shown and
                // bitmap stays null, which the else branch below handles.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), fileUri);
            } catch (Exception e) {
                showNotification(e.getLocalizedMessage());
            }
            if (bitmap != null) {
                // Create big image
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Quality 50 of 100. Both copies keep the full pixel size and differ only in JPEG
                // compression.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                byte[] bytes = stream.toByteArray();
                UploadTask bigUploadTask = bigRef.putBytes(bytes);
                // Create small image
                ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                // Quality 0 is the strongest compression. This upload starts at once and runs
                // alongside the big one.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 0, stream1);
                byte[] bytes1 = stream1.toByteArray();
                UploadTask smallUploadTask = smallReference.putBytes(bytes1);
                // Check both progress and calculate final progress
                bigUploadTask.addOnProgressListener(bigSnapshot -> {
                    double percent_big = 100.0 * bigSnapshot.getBytesTransferred() / bigSnapshot.getTotalByteCount();
                    smallUploadTask.addOnProgressListener(smallSnapshot -> {
                        double percent_small = 100.0 * smallSnapshot.getBytesTransferred() / smallSnapshot.getTotalByteCount();
                        int final_p = (int) ((percent_big + percent_small) / 2);
                        updateProgress(final_p);
                    });
                });
                // Get Big URI
                bigUploadTask.continueWithTask(bigTask -> {
                    if (!bigTask.isSuccessful()) {
                        Exception ex = bigTask.getException();
                        if (ex != null) {
                            showNotification(ex.getLocalizedMessage());
                        } else {
                            showNotification("Failed to Upload");
                        }
                    }
                    return bigRef.getDownloadUrl();
                }).addOnCompleteListener(bigUrlTask -> {
                    if (bigUrlTask.isSuccessful()) {
                        Uri big = bigUrlTask.getResult();
                        // A null result leaves bigUrl unchanged.
                        if (big != null) {
                            bigUrl = big.toString();
                        }
                        //Get Small URL
                        smallUploadTask.continueWithTask(smallTask -> {
                            if (!smallTask.isSuccessful()) {
                                Exception ex = smallTask.getException();
                                if (ex != null) {
                                    showNotification(ex.getLocalizedMessage());
                                } else {
                                    showNotification("Failed to Upload");
                                }
                            }
                            return smallReference.getDownloadUrl();
                        }).addOnCompleteListener(smallUrlTask -> {
                            if (smallUrlTask.isSuccessful()) {
                                // Store in database
                                Uri small = smallUrlTask.getResult();
                                if (small != null) {
                                    smallUrl = small.toString();
                                }
                                // The document combines intent values, location fields and
                                // counters that start at zero. Assembly, parliament, topic and
                                // topicId are left out when null, while the other fields are
                                // stored even if null.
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
                                // The server assigns this timestamp, while time, day, week and
                                // hour come from the device clock.
                                data.put("timestamp", com.google.firebase.firestore.FieldValue.serverTimestamp());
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
                                // The post id doubles as the document id, and set without merge
                                // replaces any existing document with that id.
                                FirebaseFirestore.getInstance().collection("posts").document(postId).set(data).addOnSuccessListener(aVoid -> {
                                    showNotification("Upload Complete");
                                    // Completing the task releases the wait in onHandleIntent, so
                                    // the next intent can reuse the fields.
                                    finished.trySetResult(null);
                                }).addOnFailureListener(e -> {
                                    showNotification(e.getLocalizedMessage());
                                    finished.trySetResult(null);
                                });
                            } else {
                                showNotification("Please try again later...");
                                finished.trySetResult(null);
                            }
                        });
                    } else {
                        Exception ex = bigUrlTask.getException();
                        if (ex != null) {
                            showNotification(ex.getLocalizedMessage());
                        } else {
                            showNotification("Failed to Upload");
                        }
                        // The small upload's result is never read on this path; the job ends here.
                        finished.trySetResult(null);
                    }
                });
            } else {
                showNotification("Please try again later...");
                finished.trySetResult(null);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // Creating a channel that already exists with this id does nothing, so calling this once
        // per intent is harmless.
        NotificationChannel notificationChannel = new NotificationChannel("Upload", "Upload", NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private void fetchLocation(){
        // limit(1) means the loop below runs at most once, so uploadPost is called exactly once
        // per successful lookup.
        FirebaseFirestore.getInstance().collection("location").whereEqualTo("location_id",locationId).limit(1L)
                .get().addOnSuccessListener(queryDocumentSnapshots -> {
                    if (queryDocumentSnapshots.size()>0){
                        for (QueryDocumentSnapshot location:queryDocumentSnapshots){
                            // Get Location Details
                            String assembly = location.getString("assembly");
                            String parliament = location.getString("parliament");
                            String city = location.getString("city");
                            String state = location.getString("state");
                            String country = location.getString("country");
                            uploadPost(assembly,parliament,city,state,country);
                        }
                    }else{
                        // With no matching location, the post is still written: assembly and
                        // parliament are left out, and city, state and country are stored as null.
                        uploadPost(null,null,null,null,null);
                    }
        }).addOnFailureListener(e -> {
            showNotification(e.getLocalizedMessage());
            // A failed lookup ends the job without uploading anything.
            finished.trySetResult(null);
        });
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A fresh source for each intent, created before any callback could complete it.
        finished = new TaskCompletionSource<>();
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
        // Notification channels exist only from Android O, and the notifications below need this
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        showInitialNotification();
        // This returns immediately; the Firebase work continues in callbacks.
        fetchLocation();
        try {
            // Blocks the worker thread, not the main thread where Firebase delivers its listeners,
            // so those callbacks can still run and complete the task. The shown code only ever
            // sets a result, so waking up means the job has ended; an interruption simply ends the
            // handling.
            Tasks.await(finished.getTask());
        } catch (ExecutionException | InterruptedException ignored) {
        }
    }
}
