/*
 * A stand-in for FirebaseMessaging of Firebase Cloud Messaging (its servers can't be had here): the
 * topics this install is subscribed to, kept in the app's preferences. The FirebaseMessagingService
 * stand-in hands on a topic message only when its topic is subscribed.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final String TOPICS = "topics";

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Any topic string is stored as given, and the task is already complete; FirebaseMessaging
     * rejects topic names outside its allowed pattern with IllegalArgumentException.
     */
    public Task<Void> subscribeToTopic(String topic) {
        return updateTopics(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return updateTopics(topic, false);
    }

    private synchronized Task<Void> updateTopics(String topic, boolean subscribe) {
        SharedPreferences preferences = preferences(FirebaseApp.getInstance().getApplicationContext());
        Set<String> topics = new HashSet<>(preferences.getStringSet(TOPICS, Collections.emptySet()));
        if (subscribe) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        preferences.edit().putStringSet(TOPICS, topics).apply();
        return Tasks.forResult(null);
    }

    static boolean isSubscribed(Context context, String topic) {
        return preferences(context).getStringSet(TOPICS, Collections.emptySet()).contains(topic);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }
}
