/*
 * Feeds push messages straight into MyFirebaseMessagingService.onMessageReceived and reads back
 * what the notification manager holds. Tap handling is checked two ways: the saved intent of a
 * posted notification, and a launcher intent with extras passed through MainActivity, HomeActivity
 * and InsideGroupActivity by starting each screen's next started intent. The removal tests write a
 * notification record under the user, with group g1 open and the faked running-task list reporting
 * InsideGroupActivity on top. Signing in first is what lets a message post anything.
 */
package com.app.conqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.Note;
import app.model.Notification;
import app.model.StudyGroup;
import app.model.UserAccount;

/** Push message jobs J19–J21: the posted notification, what its tap opens, and removal from a group. */
public class PushTest extends AppTest {

    /** J19: a message for this user posts a notification on its channel whose tap opens the group's item. */
    @Test
    public void messageForThisUserPostsANotification() {
        UserAccount user = signIn("ann@example.com", "Ann", "+4415550001");
        // Targets this user from another sender, with both a data payload and a notification
        // payload.
        receive(message(user.userId, "bob", "note", "g1", "n1"));

        List<android.app.Notification> posted = notifications();
        assertEquals(1, posted.size());
        android.app.Notification shown = posted.get(0);
        // Title and text come from the notification payload built in message().
        assertEquals("Physics", shadowOf(shown).getContentTitle().toString());
        assertEquals("Bob posted a note", shadowOf(shown).getContentText().toString());
        // The channel id is a fixed string.
        assertEquals("Your_channel_id", shown.getChannelId());
        // getSavedIntent returns the intent the PendingIntent wraps, so its extras are checked
        // without firing it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        // The data becomes a serialized Notification whose groupId and tagId match the message.
        Notification target = (Notification) tap.getSerializableExtra("clickedNotif");
        assertEquals("g1", target.groupId);
        assertEquals("n1", target.tagId);
    }

    /** J19's rule: a message for another user, from this user, or with the chat tag posts nothing. */
    @Test
    public void messageForAnotherUserFromSelfOrChatPostsNothing() {
        UserAccount user = signIn("ann@example.com", "Ann", "+4415550001");
        // Three rejected cases: another target, a sender equal to the user, and the chat tag,
        // which posts nothing even with an empty target.
        receive(message("someone-else", "bob", "note", "g1", "n1"));
        receive(message(user.userId, user.userId, "note", "g1", "n1"));
        receive(message("", "bob", "chat", "g1", "c1"));
        assertTrue(notifications().isEmpty());
    }

    /** J19: a data-only message takes its title and text from the data. */
    @Test
    public void dataOnlyMessagePostsItsTitleAndText() {
        UserAccount user = signIn("ann@example.com", "Ann", "+4415550001");
        Map<String, String> data = new HashMap<>();
        data.put("targetUserId", user.userId);
        data.put("senderId", "bob");
        data.put("title", "Physics");
        data.put("message", "Bob posted a note");
        // A null notification payload makes the message data-only, so the title and message keys
        // supply the text.
        receive(new RemoteMessage(data, null));

        android.app.Notification shown = notifications().get(0);
        assertEquals("Physics", shadowOf(shown).getContentTitle().toString());
        assertEquals("Bob posted a note", shadowOf(shown).getContentText().toString());
    }

    /** J19 before login: with no user stored, a message posts nothing. */
    @Test
    public void messageWithNoUserStoredPostsNothing() {
        // No signIn, so no user is stored; the same message posts nothing.
        receive(message("", "bob", "note", "g1", "n1"));
        assertTrue(notifications().isEmpty());
    }

    /** J20: the tray tap with the app in the background (launcher extras) opens the group on the Notes tab and the note. */
    @Test
    public void trayTapOpensTheNotedItem() {
        UserAccount user = signIn("ann@example.com", "Ann", "+4415550001");
        HomeTest.group(user, "g1", "Physics");
        Note note = new Note("Ann", 1000L, "Waves", "Amplitude", "g1", user.userId, true, false);
        note.noteId = "n1";
        // Stored at notes/g1/n1, the place the tagId extra points to.
        FirebaseDatabase.getInstance().getReference("notes/g1/n1").setValue(note);

        // The tray tap arrives as a launcher intent carrying the message data as plain extras.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.app.conqr", "com.app.conqr.MainActivity")
                .putExtra("groupId", "g1").putExtra("tagId", "n1").putExtra("tag", "note");
        // Each start uses the previous screen's next started intent, so main, home and group must
        // run in this order.
        MainActivity main = start(MainActivity.class, launch);
        HomeActivity home = start(HomeActivity.class, nextStarted(main));
        InsideGroupActivity group = start(InsideGroupActivity.class, nextStarted(home));

        assertEquals("Notes", group.getSupportActionBar().getSubtitle());
        // The note opens in the fragment tagged FragmentAddNote on the group screen.
        View opened = group.getSupportFragmentManager().findFragmentByTag("FragmentAddNote").getView();
        assertEquals("Waves", ((TextView) opened.findViewById(R.id.titleText)).getText().toString());
        // The group screen's intent carries no clickedNotif.
        assertNull(group.getIntent().getSerializableExtra("clickedNotif"));
    }

    /** J21: a "Removed" record for the open group sends the user home; one for another group is only consumed. */
    @Test
    public void removalFromTheOpenGroupSendsTheUserHome() {
        UserAccount user = signIn("ann@example.com", "Ann", "+4415550001");
        HomeTest.group(user, "g1", "Physics");
        HomeActivity home = start(HomeActivity.class, intent(HomeActivity.class));
        // Home is started first; openGroup then puts the group screen on top and sets the task
        // list.
        openGroup(user);

        // A removal for another group is deleted from the store but starts nothing.
        removed(user, "r1", "g2");
        assertNull(read("users/" + user.userId + "/notifications/r1"));
        assertNull(nextStarted(home));
        // A removal for the open group is also deleted, leaving no notifications, and starts
        // HomeActivity.
        removed(user, "r2", "g1");
        assertNull(read("users/" + user.userId + "/notifications"));
        assertEquals(HomeActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    /** J21 with two home screens alive (tab 0 starts a new one on top): the removal sends the user home once. */
    @Test
    public void removalWithTwoHomeScreensSendsTheUserHomeOnce() {
        UserAccount user = signIn("ann@example.com", "Ann", "+4415550001");
        HomeTest.group(user, "g1", "Physics");
        start(HomeActivity.class, intent(HomeActivity.class));
        // Two home screens exist; only the second one's started intents are checked.
        HomeActivity home = start(HomeActivity.class, intent(HomeActivity.class));
        openGroup(user);

        removed(user, "r1", "g1");
        assertEquals(HomeActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        // A second nextStarted finds nothing, so home was started once.
        assertNull(nextStarted(home));
    }

    /**
     * Opens group g1 on top. getRunningTasks is the system's answer (on a device: the app's own task); the test
     * gives it as the host.
     */
    private void openGroup(UserAccount user) {
        StudyGroup physics = new StudyGroup();
        physics.groupID = "g1";
        physics.groupName = "Physics";
        physics.createdById = user.userId;
        start(InsideGroupActivity.class, intent(InsideGroupActivity.class).putExtra("GroupObj", physics));
        // One task whose top activity is the group screen; setTasks makes getRunningTasks return
        // it.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, InsideGroupActivity.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Writes the record EditGroupMemberActivity leaves for a removed member. */
    private static void removed(UserAccount user, String nid, String gid) {
        // Tag group with subtag Removed; gid decides whether it matches the open group.
        Notification record = new Notification("Physics", "You have been removed", "group", gid, "bob", user.userId, 1000L, nid);
        record.subtag = "Removed";
        FirebaseDatabase.getInstance().getReference("users/" + user.userId + "/notifications/" + nid).setValue(record);
        // Lets listeners react to the write before the test checks.
        idle();
    }

    private static RemoteMessage message(String target, String sender, String tag, String groupId, String tagId) {
        Map<String, String> data = new HashMap<>();
        data.put("targetUserId", target);
        data.put("senderId", sender);
        data.put("tag", tag);
        data.put("groupId", groupId);
        data.put("tagId", tagId);
        // Both payloads are set, so the shown title and text come from the notification part.
        return new RemoteMessage(data, new RemoteMessage.Notification("Physics", "Bob posted a note"));
    }

    private static void receive(RemoteMessage message) {
        // setupService creates the service and runs its onCreate; every call uses a fresh
        // instance.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
    }

    private List<android.app.Notification> notifications() {
        // All notifications posted so far, whatever their ids.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
