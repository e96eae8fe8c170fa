/*
 * A stand-in for FirebaseMessagingService of Firebase Cloud Messaging: a Service that takes a message
 * as the intent com.google.firebase.MESSAGING_EVENT whose extras are its fields ("from" and the data
 * keys), and hands it to onMessageReceived on a worker thread. A message sent to "/topics/<name>" is
 * handed on only when this install is subscribed to that topic.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * This stub never calls onNewToken, while Firebase Cloud Messaging calls it when this
     * install's token is made or changed.
     */
    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executor.execute(() -> {
            if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())
                    && intent.getExtras() != null) {
                String from = intent.getStringExtra("from");
                if (from == null || !from.startsWith("/topics/")
                        || FirebaseMessaging.isSubscribed(this, from.substring("/topics/".length()))) {
                    onMessageReceived(new RemoteMessage(intent.getExtras()));
                }
            }
            new Handler(Looper.getMainLooper()).post(() -> stopSelf(startId));
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
