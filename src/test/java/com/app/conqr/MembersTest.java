/*
 * Tests group member management: removing members on EditGroupMemberActivity, adding one by e-mail
 * through a dialog, and adding through ShowContactsActivity from contacts or typed numbers, with
 * an SMS invite for unregistered numbers. openMembers signs the admin in, builds the group with
 * GroupTest.group and seeds groupMemberCount with the member total. It then opens
 * InsideGroupActivity and follows its edit-members item to the member screen. Tests check database
 * paths, chat lines, topics, toasts, the member count and the next started screen. Only
 * openContacts registers Contacts as the contacts provider, so its rows exist only in those tests.
 */
package com.app.conqr;

import static com.app.conqr.GroupTest.follow;
import static com.app.conqr.GroupTest.group;
import static com.app.conqr.GroupTest.row;
import static com.app.conqr.GroupTest.select;
import static com.app.conqr.GroupTest.user;
import static com.app.conqr.GroupTest.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import app.model.StudyGroup;
import app.model.UserAccount;

/** Group members: list and remove, add by e-mail, add from contacts or numbers with an SMS invite (J31-J33). */
public class MembersTest extends AppTest {

    /** The phone's contacts, as the host's contacts provider serves them: one row per number. */
    public static class Contacts extends ContentProvider {
        /**
         * Returns the same two contacts for any query, ignoring uri, selection and order. Each
         * requested column is filled by name: the contact-id column takes the id, the display-name
         * column the name, and any other column the number. A projection of display name and
         * number therefore yields each contact's name and number; projection must not be null.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String[][] rows = {{"1", "Bob", "+15550002"}, {"2", "Dora", "+15550003"}};
            for (String[] contact : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = projection[i].equals(Phone.CONTACT_ID) ? contact[0]
                            : projection[i].equals(Phone.DISPLAY_NAME) ? contact[1] : contact[2];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider is read-only: writes change nothing and report no rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The group built by the latest openMembers call.
     */
    private StudyGroup group;

    /** Signs the admin in and opens the member settings the way the group menu does. */
    private EditGroupMemberActivity openMembers(String phone, UserAccount... others) {
        // The admin is always at index 0, followed by the other members in order.
        UserAccount[] members = new UserAccount[others.length + 1];
        members[0] = signIn("ann@mail.org", "Ann", phone);
        System.arraycopy(others, 0, members, 1, others.length);
        group = group("g1", "Optics", "Physics", true, members);
        // groupMemberCount starts at the member total, so adds and removes show as changes: the
        // admin plus two others gives 3, and one removal gives 2.
        prefs().edit()
                .putLong("groupMemberCount", members.length).commit();
        InsideGroupActivity inside = start(InsideGroupActivity.class,
                with(intent(InsideGroupActivity.class), "GroupObj", group));
        select(inside, R.id.edit_members);
        // follow turns the started intent into the member settings screen.
        return follow(nextStarted(inside));
    }

    private long memberCount() {
        // -1 means the count was never stored.
        return prefs().getLong("groupMemberCount", -1);
    }

    /**
     * Depth-first search for the first view of the given type; a null text matches any such view.
     * A non-null text casts the view to TextView, so text may only be given with TextView types.
     */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The e-mail goes into the first EditText of the latest dialog, which GroupTest.answerYes then
     * confirms.
     */
    private static void addByEmail(Activity screen, String email) {
        click(screen, R.id.addMember);
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText(email);
        GroupTest.answerYes();
    }

    @Test
    public void adminRemovesAMember() {
        EditGroupMemberActivity screen = openMembers(null, user("u2", "Bob", null), user("u3", "Cid", null));
        View root = screen.getWindow().getDecorView();
        // The list holds the two other members; the admin has no row here.
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) screen.findViewById(R.id.recyclerView))
                .getAdapter().getItemCount());
        View bob = row(root, R.id.recyclerView, 0);
        assertEquals("Bob", text(bob, R.id.username));
        // Removal asks for confirmation, which answerYes gives.
        bob.findViewById(R.id.btn_remove).performClick();
        GroupTest.answerYes();

        assertEquals("Removed Bob", latestToast());
        // The removed member leaves both the group's members and their own studyGroups, while
        // their name is kept under oldMembers.
        assertNull(read("studyGroups/g1/members/u2"));
        assertNull(read("users/u2/studyGroups/g1"));
        assertEquals("Bob", read("studyGroups/g1/oldMembers/u2/username"));
        Map<?, ?> notices = (Map<?, ?>) read("users/u2/notifications");
        // The removed member gets a notification whose subtag is Removed.
        assertEquals("Removed", ((Map<?, ?>) notices.values().iterator().next()).get("subtag"));
        assertTrue(GroupTest.chatSays("g1", "Bob has been removed from the group"));
        // Three members minus one.
        assertEquals(2, memberCount());
        // The admin stays in the group, and so on its topic.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("Group-g1"));
        // The screen restarts itself, and the new one lists a single member.
        Intent next = nextStarted(screen);
        assertEquals(EditGroupMemberActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) follow(next).findViewById(R.id.recyclerView))
                .getAdapter().getItemCount());
    }

    @Test
    public void memberIsAddedByARegisteredEmailOnly() {
        EditGroupMemberActivity screen = openMembers(null);
        // u2 is created after the group, so it is registered but not a member.
        user("u2", "Bob", null);

        // The admin's own e-mail and an unregistered e-mail are both refused, and no screen
        // starts.
        addByEmail(screen, "ann@mail.org");
        assertEquals("Sorry, you cannot enter your email id", latestToast());
        addByEmail(screen, "nobody@mail.org");
        assertEquals("Entered email is not registered with the app", latestToast());
        assertNull(nextStarted(screen));

        // A registered e-mail adds that user under both paths, posts a chat line, keeps the topic,
        // raises the count from 1 to 2 and restarts the screen.
        addByEmail(screen, "bob@mail.org");
        assertEquals("Added Bob to Optics", latestToast());
        assertEquals("bob@mail.org", read("studyGroups/g1/members/u2/email"));
        assertEquals("Optics", read("users/u2/studyGroups/g1/groupName"));
        assertTrue(GroupTest.chatSays("g1", "Bob has been added to the group"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("Group-g1"));
        assertEquals(2, memberCount());
        assertEquals(EditGroupMemberActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void aMemberIsNotAddedAgainByEmail() {
        EditGroupMemberActivity screen = openMembers(null, user("u2", "Bob", null));
        addByEmail(screen, "bob@mail.org");
        assertEquals("Bob is already a member of the group", latestToast());
        // A duplicate add changes nothing: the count stays 2, no notifications node is written and
        // no screen starts.
        assertEquals(2, memberCount());
        assertNull(read("notifications"));
        assertNull(nextStarted(screen));
    }

    /**
     * Opens ShowContactsActivity from the member settings, with contacts allowed. Cid joined by search,
     * so his member record has no phone; Bob is registered but not yet a member.
     */
    private ShowContactsActivity openContacts() {
        // Contacts permission is granted and Contacts is registered under the contacts authority
        // before the screen opens, so the query is answered by the two rows above.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Unlike the e-mail tests, the admin has a phone here, and Add Member is expected to start
        // ShowContactsActivity instead of showing the e-mail dialog.
        EditGroupMemberActivity members = openMembers("+15550001", user("u3", "Cid", null));
        // u2's phone matches the first contact's number, which makes that contact registered; the
        // second contact's number belongs to no user.
        user("u2", "Bob", "+15550002");
        click(members, R.id.addMember);
        return follow(nextStarted(members));
    }

    @Test
    public void contactsAreAddedAndTheUnregisteredInvitedBySms() {
        ShowContactsActivity contacts = openContacts();
        View root = contacts.getWindow().getDecorView();

        assertEquals("Bob", text(row(root, R.id.recyclerViewContacts, 0), R.id.username));
        // Both contacts are selected before the single add button is pressed.
        row(root, R.id.recyclerViewContacts, 0).findViewById(R.id.btn_add).performClick();
        row(root, R.id.recyclerViewContacts, 1).findViewById(R.id.btn_add).performClick();
        find(root, Button.class, "Add Selected Contacts").performClick();
        idle();

        // The registered contact is added with its phone, taking the count from 2 to 3.
        assertEquals("Added Bob to Optics", latestToast());
        assertEquals("+15550002", read("studyGroups/g1/members/u2/phone"));
        assertEquals("Optics", read("users/u2/studyGroups/g1/groupName"));
        assertEquals(3, memberCount());
        Dialog invite = ShadowDialog.getLatestDialog();
        // The invite dialog lists the unregistered contact by name.
        assertEquals("Dora", text(invite.getWindow().getDecorView(), R.id.unregisteredPhones).trim());
        invite.findViewById(R.id.bt_send_invite).performClick();
        Intent sms = nextStarted(contacts);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Each invited number is followed by "; ", so one number gives smsto:<number>; with the
        // trailing separator.
        assertEquals("smsto:+15550003; ", sms.getData().toString());
        assertTrue(sms.getStringExtra("sms_body").startsWith(context.getString(R.string.study_group_invite)));
        // After 3000 ms the screen opens the member settings again, and the invite dialog is
        // closed.
        idleFor(3000);
        assertEquals(EditGroupMemberActivity.class.getName(), nextStarted(contacts).getComponent().getClassName());
        assertFalse(invite.isShowing());
    }

    @Test
    public void searchIsTypedWithContactsDenied() {
        EditGroupMemberActivity members = openMembers("+15550001");
        click(members, R.id.addMember);
        ShowContactsActivity contacts = follow(nextStarted(members));
        // Here no permission is granted and no provider is registered; the permission result is
        // delivered by hand as a denial under request code 111.
        contacts.onRequestPermissionsResult(111, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals("You have disabled a contacts permission", latestToast());
        ((EditText) contacts.findViewById(R.id.contactText)).setText("Bo");
        idle();
        // With contacts denied, the search field still accepts typed text.
        assertEquals("Bo", text(contacts, R.id.contactText));
    }

    /** The own number is refused when typed with its country code apart. */
    @Test
    public void typedNumbersAreCheckedAndAdded() {
        ShowContactsActivity contacts = openContacts();
        View root = contacts.getWindow().getDecorView();
        find(root, Button.class, "Enter Number").performClick();
        EditText code = contacts.findViewById(R.id.countryCodeText);
        EditText number = contacts.findViewById(R.id.phoneNumberText);

        // The first try fails because the country code lacks a plus; the number keeps its space.
        number.setText("555 0002");
        code.setText("1");
        find(root, Button.class, "Add").performClick();
        assertTrue(latestToast().startsWith("Enter country code in the format"));
        // "+1" joined with "5550001" gives the admin's own "+15550001", which is refused.
        number.setText("5550001");
        code.setText("+1");
        find(root, Button.class, "Add").performClick();
        assertEquals("You cannot enter your mobile number", latestToast());
        // The space is dropped: "+1" and "555 0002" become "+15550002" in the typed-number list.
        number.setText("555 0002");
        find(root, Button.class, "Add").performClick();
        assertEquals("+15550002", text(row(root, R.id.recyclerViewPhone, 0), R.id.phoneNumber));

        // Add Members adds the registered user with that number and reopens the member settings.
        find(root, Button.class, "Add Members").performClick();
        idle();
        assertEquals("Added Bob to Optics", latestToast());
        assertEquals("+15550002", read("studyGroups/g1/members/u2/phone"));
        assertEquals(EditGroupMemberActivity.class.getName(), nextStarted(contacts).getComponent().getClassName());
    }
}
