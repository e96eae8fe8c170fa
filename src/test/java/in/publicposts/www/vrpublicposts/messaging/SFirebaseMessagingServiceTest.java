/*
 * Robolectric tests of SFirebaseMessagingService. receive builds a data message with the keys id2,
 * type2 and title2, hands it to the service, and finds the notification it posted by the id the
 * service is expected to use. The checks cover each type's channel, the tap intent into AMain, and
 * messages that must post nothing.
 */
package in.publicposts.www.vrpublicposts.messaging;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.util.Collections;

import in.publicposts.www.vrpublicposts.Screens;
import in.publicposts.www.vrpublicposts.home.AHome;
import in.publicposts.www.vrpublicposts.main.AMain;

@RunWith(RobolectricTestRunner.class)
public class SFirebaseMessagingServiceTest {

    private final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);

    /** Hands the service a data message and returns the notification it posts for it, or null. */
    private Notification receive(String id, String type, int offset) {
        Bundle data = new Bundle();
        if (id != null) data.putString("id2", id);
        data.putString("type2", type);
        data.putString("title2", "Ann: " + type);
        Robolectric.setupService(SFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // The notification id is the bytes of the first 14 characters read as one big-endian
        // number, cut to its low 32 bits by intValue, plus the type's offset; an id shorter than
        // 14 characters would throw here. A null id returns null without a lookup.
        return id == null ? null : shadowOf(manager).getNotification(new BigInteger(id.substring(0, 14).getBytes()).intValue() + offset);
    }

    @Test
    public void likeNotificationTapOpensThePostThroughMain() {
        // Likes use offset 3.
        Notification like = receive("postAAAAAAAAAAAAAAAA", "likes", 3);
        assertEquals("Likes", like.getChannelId());
        assertEquals("Ann: likes", like.extras.getString(Notification.EXTRA_TITLE));
        // The tap goes through AMain rather than straight to the post.
        Intent tap = shadowOf(like.contentIntent).getSavedIntent();
        assertEquals(AMain.class.getName(), tap.getComponent().getClassName());

        Screens.onlineDevice();
        String uid = FirebaseAuth.getInstance().signIn("push" + System.nanoTime() + "@mail.example", "Ann").getUid();
        // A valid profile makes AMain route to home, which gets the post to open as type "post"
        // and value id.
        FirebaseFirestore.getInstance().collection("users").document(uid).set(Collections.singletonMap("valid", true));
        Screens.open(tap);
        Intent home = Screens.nextStarted();
        assertEquals(AHome.class.getName(), home.getComponent().getClassName());
        assertEquals("post", home.getStringExtra("type"));
        assertEquals("postAAAAAAAAAAAAAAAA", home.getStringExtra("value"));
    }

    @Test
    public void eachTypeGoesToItsOwnChannel() {
        // Each case holds the type, the expected channel and the id offset; shares and popular
        // share offset 4 but have distinct ids.
        String[][] cases = {{"new_follower", "Followers", "1"}, {"group", "Group", "2"}, {"shares", "Shares", "4"},
                {"popular", "Popular", "4"}, {"following", "Following", "5"}, {"other", "Other", "6"}};
        for (int i = 0; i < cases.length; i++) {
            Notification posted = receive("id" + i + "BBBBBBBBBBBBBBBBBB", cases[i][0], Integer.parseInt(cases[i][2]));
            assertEquals(cases[i][1], posted.getChannelId());
            // Shares open the shared post, so their tap intent carries type "post"; the others
            // carry their own type.
            assertEquals(cases[i][0].equals("shares") ? "post" : cases[i][0],
                    shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("type"));
        }
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("Shares").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("Followers").getImportance());
        int posted = shadowOf(manager).size();
        // An unknown type posts nothing at its id, and a message without an id adds no
        // notification, so the count stays the same.
        assertNull(receive("idXCCCCCCCCCCCCCCCCCC", "unknown", 0));
        receive(null, "likes", 0);
        assertEquals(posted, shadowOf(manager).size());
    }
}
