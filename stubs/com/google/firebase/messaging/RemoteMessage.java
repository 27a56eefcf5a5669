// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging): a push message.
package com.google.firebase.messaging;

import java.util.Map;

/** A push message: its data map and an optional notification. */
public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    /** Builds a message as the push server would deliver it; notification may be null. */
    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /** The title and body shown for a notification message. */
    public static class Notification {

        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
