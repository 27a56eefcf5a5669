// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging): topic subscriptions kept in-process.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

/** Records the topics the running Application is subscribed to. */
public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final Application app;
    private final Set<String> topics = new HashSet<>();

    private FirebaseMessaging(Application app) {
        this.app = app;
    }

    /** The instance of the running Application. */
    public static synchronized FirebaseMessaging getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new FirebaseMessaging(app);
        }
        return instance;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    /** The topics subscribed to, as the push server would know them. */
    public synchronized Set<String> getSubscribedTopics() {
        return new HashSet<>(topics);
    }
}
