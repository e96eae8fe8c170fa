/*
 * Turns Firebase data messages into grouped notifications that open AMain when tapped.
 * onMessageReceived reads the id2, type2, url2 and title2 fields, derives a numeric notification
 * id from the post id, and creates the matching channel on Android 8.0 and later. It then posts a
 * picture notification plus a group summary, through showLargeNotification on Android 7.0 and
 * later or showNotificationPair below that. Messages without id2, or with an unrecognised type2,
 * post nothing. The tap intent carries type and value extras, which AMain forwards to home.
 */
package in.publicposts.www.vrpublicposts.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.main.AMain;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class SFirebaseMessagingService extends FirebaseMessagingService {

    // falls back to the app logo when the image cannot be loaded
    private Bitmap downloadBitmap(String url) {
        // Runs synchronously and blocks the calling thread until the image arrives; FCM delivers
        // onMessageReceived off the main thread, so the network call is permitted there.
        try {
            URL urln = new URL(url);
            HttpURLConnection con = (HttpURLConnection) urln.openConnection();
            con.setDoInput(true);
            con.connect();
            Bitmap bmp = BitmapFactory.decodeStream(con.getInputStream());
            return bmp;
        } catch (Exception e) {
            return BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        }
    }

    private void showLargeNotification(String title, String message, String url, Integer notId, String type, String id, String sumId, String sumText, Integer sumNotId) {
        // CLEAR_TOP with SINGLE_TOP brings an existing AMain forward through onNewIntent instead
        // of stacking another copy.
        Intent in = new Intent(this, AMain.class);
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("value", id);
        in.putExtras(bundle);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using notId as the request code keeps a distinct PendingIntent per notification id, so
        // each tap carries its own extras. FLAG_IMMUTABLE is required from Android 12 for intents
        // that need not be filled in.
        PendingIntent intent = PendingIntent.getActivity(this, notId, in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // The inbox style belongs to the summary notification, showing the latest message line
        // with sumText as its summary.
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        inboxStyle.setBigContentTitle(title);
        inboxStyle.addLine(message);
        inboxStyle.setSummaryText(sumText);

        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        // With no url, the logo serves as both the large icon and the big picture.
        if (url != null) {
            bmp = downloadBitmap(url);
        }

        // sumId is used as the channel id; on Android 8.0 and later it matches a channel created
        // in onMessageReceived.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, sumId);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_name);
        notificationBuilder.setLargeIcon(bmp);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(intent);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle();
        bigPicture.bigPicture(bmp);
        // Passing null hides the large icon when the notification is expanded, leaving just the
        // big picture.
        bigPicture.bigLargeIcon(null);
        notificationBuilder.setStyle(bigPicture);
        // The group key is the summary text, so each type forms its own bundle together with the
        // summary posted under sumNotId.
        notificationBuilder.setGroup(sumText);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);


        // Group summary for the bundle. A fixed sumNotId per type makes each new message replace
        // the previous summary rather than add another.
        NotificationCompat.Builder back = new NotificationCompat.Builder(this, sumId);
        back.setSmallIcon(R.drawable.ic_stat_name);
        back.setContentText(message);
        back.setContentTitle(title);
        back.setAutoCancel(true);
        back.setContentIntent(intent);
        back.setStyle(inboxStyle);
        back.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        back.setGroup(sumText);
        back.setGroupSummary(true);
        back.setPriority(NotificationCompat.PRIORITY_MAX);
        Notification notif = back.build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The child is posted under its per-message id and the summary under the type's fixed id.
        notificationManager.notify(notId, notificationBuilder.build());
        notificationManager.notify(sumNotId, notif);
    }

    private void showNotificationPair(String title, String message, String url, Integer not_id, String type, String id, String channelId, String summary) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        inboxStyle.setBigContentTitle(title);
        inboxStyle.addLine(message);
        inboxStyle.setSummaryText("New Notifications");

        Intent intent = new Intent(this, AMain.class);
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("value", id);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call here reuse one PendingIntent
        // and replace its extras with the latest type and value.
        PendingIntent pendingIntent = PendingIntent.getActivity(SFirebaseMessagingService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The logo bitmap is kept apart from the downloaded image because the summary uses it as
        // its large icon.
        Bitmap bitmap_large = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        Bitmap bmp = bitmap_large;
        if (url != null) {
            bmp = downloadBitmap(url);
        }
        NotificationCompat.Builder back = new NotificationCompat.Builder(SFirebaseMessagingService.this, channelId);
        back.setSmallIcon(R.drawable.ic_stat_name);
        back.setContentTitle(title);
        back.setContentText(message);
        back.setLargeIcon(bmp);
        back.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        back.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        back.setContentIntent(pendingIntent);
        back.setAutoCancel(true);
        back.setGroup(summary);

        NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle();
        bigPicture.bigPicture(bmp);
        bigPicture.bigLargeIcon(null);
        back.setStyle(bigPicture);

        Notification mainNotification = back.build();

        NotificationCompat.Builder summary_b = new NotificationCompat.Builder(SFirebaseMessagingService.this, channelId);
        summary_b.setSmallIcon(R.drawable.ic_stat_name);
        summary_b.setLargeIcon(bitmap_large);
        summary_b.setContentIntent(pendingIntent);
        summary_b.setAutoCancel(true);
        summary_b.setPriority(NotificationCompat.PRIORITY_MAX);
        summary_b.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        summary_b.setStyle(inboxStyle);
        summary_b.setGroup(summary);
        summary_b.setGroupSummary(true);

        Notification summaryNotification = summary_b.build();
        try {
            notificationManager.notify(not_id, mainNotification);
            // Summary id 1 is used for every type on this path, so the latest message's summary
            // replaces any earlier one.
            notificationManager.notify(1, summaryNotification);
        } catch (Exception ignored) {

        }
    }

    private void createFollowersChannel() {
        // NotificationChannel exists only from API 26, which is why the caller checks for Android
        // 8.0. Re-creating an existing channel keeps the importance already in place, so calling
        // this on every message is harmless.
        NotificationChannel followersChannel = new NotificationChannel("Followers", "Follower Notifications", NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(followersChannel);
        }
    }

    private void createFollowingChannel() {
        NotificationChannel followingsChannel = new NotificationChannel("Following", "Following Posts Notifications", NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(followingsChannel);
        }
    }

    private void createGroupChannel() {
        NotificationChannel groupChannel = new NotificationChannel("Group", "Group Notifications", NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(groupChannel);
        }
    }

    private void createLikesChannel() {
        // Likes and shares use IMPORTANCE_LOW, so they arrive without sound or heads-up display,
        // unlike the high-importance channels.
        NotificationChannel likesChannel = new NotificationChannel("Likes", "Like Notifications", NotificationManager.IMPORTANCE_LOW);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(likesChannel);
        }
    }

    private void createOtherChannel() {
        NotificationChannel otherChannel = new NotificationChannel("Other", "Other Notifications", NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(otherChannel);
        }
    }

    private void createPopularChannel() {
        NotificationChannel popChannel = new NotificationChannel("Popular", "Popular Notifications", NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(popChannel);
        }
    }

    private void createSharesChannel() {
        NotificationChannel sharesChannel = new NotificationChannel("Shares", "Share Notifications", NotificationManager.IMPORTANCE_LOW);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(sharesChannel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        String postId = data.get("id2");
        // A message without id2 is ignored entirely.
        if (postId == null) return;
        String type = data.get("type2");
        String url = data.get("url2");
        String title = data.get("title2");
        String channelId;
        String groupText = "Click on this notification to know more...";
        // base notification id derived from the first 14 characters of the id
        String val = postId.substring(0, 14);
        // BigInteger reads the bytes as one big-endian signed number, and intValue keeps only its
        // low 32 bits. As a result, only the last four bytes of the prefix shape mainId, and the
        // value can be negative.
        BigInteger fol = new BigInteger(val.getBytes());
        int mainId = fol.intValue();
        // The channel ids created here match the channelId chosen below for the same type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ("likes".equals(type)) {
                createLikesChannel();
            } else if ("shares".equals(type)) {
                createSharesChannel();
            } else if ("new_follower".equals(type)) {
                createFollowersChannel();
            } else if ("group".equals(type)) {
                createGroupChannel();
            } else if ("popular".equals(type)) {
                createPopularChannel();
            } else if ("following".equals(type)) {
                createFollowingChannel();
            } else if ("other".equals(type)) {
                createOtherChannel();
            }
        }

        // Each type adds its own offset to mainId, for example mainId + 1 for followers and mainId
        // + 2 for group, so the same post id under different types gets different notification
        // ids; a repeat of the same type and id replaces the earlier notification.
        if ("new_follower".equals(type)) {
            int not_id = mainId + 1;
            String summary = "Follower Notifications";
            channelId = "Followers";
            // Bundled notifications with summaries appear as groups from Android 7.0; older
            // versions take showNotificationPair, which always uses summary id 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                showLargeNotification(title, groupText, url, not_id, type, postId, channelId, summary, 1);
            } else {
                showNotificationPair(title, groupText, url, not_id, type, postId, channelId, summary);
            }
        } else if ("group".equals(type)) {
            int not_id = mainId + 2;
            String summary = "Group Notifications";
            channelId = "Group";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                showLargeNotification(title, groupText, url, not_id, type, postId, channelId, summary, 2);
            } else {
                showNotificationPair(title, groupText, url, not_id, type, postId, channelId, summary);
            }
        } else if ("likes".equals(type)) {
            String summary = "Like Notifications";
            // likes and shares are rewritten to "post" before the tap intent is built, so home
            // receives type post for them; the channel choice above already used the original
            // type.
            type = "post";
            int not_id = mainId + 3;
            channelId = "Likes";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                showLargeNotification(title, groupText, url, not_id, type, postId, channelId, summary, 3);
            } else {
                showNotificationPair(title, groupText, url, not_id, type, postId, channelId, summary);
            }
        } else if ("shares".equals(type)) {
            String summary = "Share Notifications";
            type = "post";
            int not_id = mainId + 4;
            channelId = "Shares";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                showLargeNotification(title, groupText, url, not_id, type, postId, channelId, summary, 4);
            } else {
                showNotificationPair(title, groupText, url, not_id, type, postId, channelId, summary);
            }
        } else if ("popular".equals(type)) {
            String summary = "Popular Notifications";
            int not_id = mainId + 4;
            channelId = "Popular";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                showLargeNotification(title, groupText, url, not_id, type, postId, channelId, summary, 4);
            } else {
                showNotificationPair(title, groupText, url, not_id, type, postId, channelId, summary);
            }
        } else if ("following".equals(type)) {
            String summary = "Following Notifications";
            int not_id = mainId + 5;
            channelId = "Following";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                showLargeNotification(title, groupText, url, not_id, type, postId, channelId, summary, 5);
            } else {
                showNotificationPair(title, groupText, url, not_id, type, postId, channelId, summary);
            }
        } else if ("other".equals(type)) {
            String summary = "Other Notifications";
            int not_id = mainId + 6;
            channelId = "Other";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                showLargeNotification(title, groupText, url, not_id, type, postId, channelId, summary, 5);
            } else {
                showNotificationPair(title, groupText, url, not_id, type, postId, channelId, summary);
            }
        }

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}
