/*
 * Receives Firebase Cloud Messaging messages and posts a system notification for those meant for
 * the signed-in user. onMessageReceived copies the data payload into a reused Notification object,
 * turning absent keys into empty text. It reads the cached user from the preferences MainActivity
 * writes and filters by target, sender and tag before calling showNotification. showNotification
 * picks the tap action: HomeActivity for share, tips and stories actions, a view intent for any
 * other non-empty click_action, or HomeActivity with the Notification when groupId and tagId are
 * both set.
 */
package com.app.conqr;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Map;
import java.util.Random;

import app.model.Notification;
import app.model.UserAccount;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private NotificationManager notificationManager;
    private Map<String,String> data;
    Random random=new Random();
    /**
     * One instance is reused for every message. onMessageReceived resets each field to the payload
     * value or to empty text.
     */
    private Notification notificationData = new Notification();

    public void showNotification(String notificationDetails, String text, String clickAction, Notification clickedNotif) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notify_001");

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();

        // clickAction is never null here because onMessageReceived replaces a missing key with
        // empty text. Empty text means no action intent is set.
        if (!clickAction.equals("")) {
            Intent actionIntent;
            // "share" must match exactly, while any action containing "tips" or "stories", such as
            // "daily_tips", opens HomeActivity with the action. Anything else is parsed as a URI
            // and opened with ACTION_VIEW.
            if (clickAction.equals("share") || clickAction.contains("tips") || clickAction.contains("stories")) {
                actionIntent = new Intent(this.getApplicationContext(), HomeActivity.class);
                actionIntent.putExtra("click_action", (Serializable) clickAction);
                actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // A random request code keeps this message's PendingIntent apart from those of
                // earlier notifications.
                builder.setContentIntent(PendingIntent.getActivity(this,
                        random.nextInt(), actionIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT));
            } else {
                actionIntent = new Intent();
                actionIntent.setAction(Intent.ACTION_VIEW);
                actionIntent.setData(Uri.parse(clickAction));
                builder.setContentIntent(PendingIntent.getActivity(this, 0, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            }

        }

        // Runs after the click-action block, so when both ids are present this content intent
        // replaces the one set there.
        if (!clickedNotif.groupId.equals("") && !clickedNotif.tagId.equals("")){
            Intent notificationIntent = new Intent(this.getApplicationContext(), HomeActivity.class);
            notificationIntent.putExtra("clickedNotif", clickedNotif);
            notificationIntent.putExtra("fromNotification", true);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this,
                    random.nextInt(), notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT));
        }

        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(text);
        builder.setContentText(notificationDetails);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setAutoCancel(true);
        builder.setStyle(bigText);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O. The channel id set here replaces the one passed to
        // the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("Your_channel_id", "Conqr notification", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId("Your_channel_id");
        }
        // A random id posts each message as a new notification instead of replacing the previous
        // one.
        notificationManager.notify(random.nextInt(), builder.build());

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        data = remoteMessage.getData();
        Log.i("data map", data.toString());
        notificationData.groupId = data.get("groupId") != null ? data.get("groupId") : "";
        notificationData.targetUserId = data.get("targetUserId") != null ? data.get("targetUserId") : "";
        notificationData.tag = data.get("tag") != null ? data.get("tag") : "";
        notificationData.subtag = data.get("subtag") != null ? data.get("subtag") : "";
        notificationData.senderId = data.get("senderId") != null ? data.get("senderId") : "";
        String clickAction = data.get("click_action") != null ? data.get("click_action") : "";
        notificationData.tagId = data.get("tagId") != null ? data.get("tagId") : "";
        notificationData.childTagId = data.get("childTagId") != null ? data.get("childTagId") : "";

        SharedPreferences prefs = getSharedPreferences("currentUserInfo",MODE_PRIVATE);
        Gson gson =  new Gson();
        String userJson  = prefs.getString("currentUser",null);
        UserAccount currentUser = gson.fromJson(userJson, UserAccount.class);
        // None is stored before login, and logout stores "null": no message is for this device then.
        if (currentUser == null) {
            return;
        }
        String currentUserId = currentUser.userId;

        // A message is shown when it has no target or targets this user, was not sent by this
        // user, and does not carry the chat tag. For example, target "", sender "u2", current user
        // "u1" and tag "group" passes.
        if ((notificationData.targetUserId.equals("") || currentUserId.equals(notificationData.targetUserId))
        && !notificationData.senderId.equals(currentUserId)
        && (!notificationData.tag.equals(getResources().getString(R.string.chat_tag)))) {
            // A data-only message has no notification part; its title and text then come in the
            // data, named as in app.model.Notification like the keys above.
            RemoteMessage.Notification shown = remoteMessage.getNotification();
            showNotification(shown != null ? shown.getBody() : data.get("message"),
                    shown != null ? shown.getTitle() : data.get("title"), clickAction, notificationData);
        }
    }
}
