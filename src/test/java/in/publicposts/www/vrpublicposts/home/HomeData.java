/*
 * Writes the documents and device records that the home tests start from, all with ids built from
 * a caller-given suffix n so tests do not collide. places writes an assembly and its city under
 * location. settle also saves the user's copy of that assembly in Realm. post writes a photo post
 * tied to the same place ids, user signs someone in with a users document, and row brings a list
 * position on screen before its view is read.
 */
package in.publicposts.www.vrpublicposts.home;

import static in.publicposts.www.vrpublicposts.Store.put;

import com.google.firebase.firestore.FirebaseFirestore;


import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.Store;
import in.publicposts.www.vrpublicposts.realm.PublicPostRealm;
import io.realm.Realm;

/** Data of the home tests, put in through the Firestore API the app calls: places, users and posts with fresh ids. */
public final class HomeData {

    private HomeData() {
    }

    /** Signs in a fresh user with a users document; returns the uid. */
    public static String user(String n) {
        String uid = Store.signIn("Hari " + n);
        // Every test user gets fixed counts: following 5 and followers 0.
        put(db().collection("users").document(uid), "userid", uid, "username", "Hari " + n, "following", 5L, "followers", 0L);
        return uid;
    }

    public static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }

    /** The row at a position of a list on screen, scrolled into view. */
    public static android.view.View row(androidx.recyclerview.widget.RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the list
        // is scrolled and the looper idled first.
        list.scrollToPosition(position);
        Screens.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** An assembly A{n} (pin code 5{n}) in city C{n}, state S{n}, country IN, and the city itself. */
    public static void places(String n) {
        // Every field that names a place carries the same suffix, so A, P, C, S and K plus n link
        // assembly, parliament, city, state and country. pin_code is a one-item list: for n = 7 it
        // is ["57"].
        put(db().collection("location").document("A" + n), "location_id", "A" + n, "location_name", "GACHIBOWLI " + n,
                "location_type", "assembly", "assembly", "A" + n, "parliament", "P" + n, "city", "C" + n, "state", "S" + n,
                "country", "K" + n, "valid", true, "pin_code", Arrays.asList("5" + n));
        put(db().collection("location").document("C" + n), "location_id", "C" + n, "location_name", "HYDERABAD " + n,
                "location_type", "city", "city", "C" + n, "state", "S" + n, "country", "K" + n, "valid", true);
    }

    /** The places of n, with the user's copy of assembly A{n} saved on the device as SelectLocationAdapter saves it. */
    public static void settle(String uid, String n) {
        places(n);
        Realm realm = Realm.getDefaultInstance();
        // The record is keyed by uid and repeats A{n}'s name and ids. The nulls and trailing zeros
        // leave the remaining fields unset.
        realm.executeTransaction(r -> r.insertOrUpdate(new PublicPostRealm(uid, null, null, "A" + n, "GACHIBOWLI " + n,
                "assembly", "A" + n, "P" + n, "C" + n, "S" + n, "K" + n, null, null, null, null, 0, 0, 0)));
        realm.close();
    }

    /** A photo post of today in assembly A{n} as the upload service writes it. */
    public static void post(String id, String author, String desc, String n, long points, long minutesAgo) {
        // minutesAgo is turned into milliseconds: 90 minutes back is 5,400,000 ms before now.
        Date time = new Date(System.currentTimeMillis() - minutesAgo * 60000);
        // day and hour are the same time formatted as yyyyMMdd and yyyyMMddHH in the default
        // locale, then parsed to Long. They agree with timestamp and sort in time order.
        put(db().collection("posts").document(id), "postid", id, "userid", author, "desc", desc, "type", "photo",
                "bigurl", "file:///" + id + ".jpg", "smallurl", "file:///" + id + ".jpg", "location_id", "A" + n,
                "assembly", "A" + n, "parliament", "P" + n, "city", "C" + n, "state", "S" + n, "country", "K" + n,
                "timestamp", time, "likes", 0L, "views", 0L, "shares", 0L, "points", points,
                "day", Long.valueOf(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(time)),
                "hour", Long.valueOf(new SimpleDateFormat("yyyyMMddHH", Locale.getDefault()).format(time)));
    }
}
