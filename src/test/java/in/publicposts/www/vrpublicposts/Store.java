/*
 * Writes and reads Firestore documents and Storage objects for tests, waiting on each call by
 * idling the main looper until its task has settled. Paths are split into alternating collection
 * and document names, so tests can name documents as plain strings. signIn prepares the device
 * through Screens.onlineDevice before any Firebase instance is touched.
 */
package in.publicposts.www.vrpublicposts;

import android.content.Intent;
import android.graphics.Bitmap;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/** Test data, put into and read from the Firestore and Storage stand-ins as the app does. */
public final class Store {

    private Store() {
    }

    /** An online device with a freshly signed-in user; returns the user's id. */
    public static String signIn(String name) {
        Screens.onlineDevice();
        // The nanoTime suffix gives each call its own email, so each call makes a new account.
        return FirebaseAuth.getInstance().signIn(name + System.nanoTime() + "@example.org", name).getUid();
    }

    /** The document at a path such as "groups/g1/users/u1". */
    public static DocumentReference ref(String path) {
        // Segments alternate collection and document, so a path needs an even count: with an odd
        // count such as groups/g1/users, parts[i + 1] throws ArrayIndexOutOfBoundsException.
        String[] parts = path.split("/");
        DocumentReference ref = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) ref = ref.collection(parts[i]).document(parts[i + 1]);
        return ref;
    }

    public static void put(String path, Object... keyValues) {
        put(ref(path), keyValues);
    }

    /** Writes a document from key/value pairs and idles until it is stored. */
    public static void put(DocumentReference ref, Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key and value. A non-String key throws ClassCastException, and an
        // odd count throws on the missing value. A repeated key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        // set() without merge options replaces the whole document, dropping any field the map
        // lacks.
        ref.set(map);
        Screens.idle();
    }

    public static DocumentSnapshot get(String path) {
        return get(ref(path));
    }

    public static DocumentSnapshot get(DocumentReference ref) {
        return done(ref.get());
    }

    /** Idles until a task of the stand-ins is done; its result. */
    public static <T> T done(Task<T> task) {
        Screens.idle();
        // getResult() throws if the task is still pending after idling or has failed, so a failing
        // read or write surfaces here.
        return task.getResult();
    }

    /** A small JPEG stored as the group's photo, where AChangeGroupPP puts it. */
    public static void groupPhoto(String gid) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 40, jpeg);
        FirebaseStorage.getInstance().getReference().child("grouppp").child(gid).putBytes(jpeg.toByteArray());
        Screens.idle();
    }

    public static boolean hasGroupPhoto(String gid) {
        Task<?> url = FirebaseStorage.getInstance().getReference().child("grouppp").child(gid).getDownloadUrl();
        Screens.idle();
        // A download URL only resolves for an object that exists, so success means the photo is
        // stored.
        return url.isSuccessful();
    }

    public static <T extends AppCompatActivity> T open(Class<T> screen, String gid) {
        return Screens.open(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("groupid", gid));
    }

    /** The class name of the next screen started. */
    public static String next() {
        // Throws NullPointerException when nothing was started.
        return Screens.nextStarted().getComponent().getClassName();
    }
}
