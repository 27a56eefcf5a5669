/*
 * Robolectric tests that drive the study-group screens end to end: create, view, edit, list,
 * search, join, the workspace, the leaderboard, leaving and deleting. Each test first seeds the
 * database with group() and user(), and sets the member count the screens keep in preferences. It
 * then starts a screen with the group in the "GroupObj" extra and acts through menu items, clicks
 * and dialog buttons. follow() carries an Intent from nextStarted() into the next screen. Results
 * are checked through read() paths, toasts, group chat messages and messaging topic subscriptions.
 */
package com.app.conqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.model.StudyGroup;
import app.model.UserAccount;

/** Groups: create, edit, view, list, search and join, workspace, leaderboard, leave, delete (J22-J30). */
public class GroupTest extends AppTest {

    /** Stores a group under studyGroups/<gid> and each member's users/<uid>/studyGroups/<gid>. */
    static StudyGroup group(String gid, String name, String area, boolean open, UserAccount... members) {
        // members[0] becomes createdById, so argument order picks the admin: tests pass Bob first
        // to make Ann a plain member. An empty members array throws ArrayIndexOutOfBoundsException
        // here.
        StudyGroup group = new StudyGroup(area, name, "About " + name, open);
        group.groupID = gid;
        group.createdById = members[0].userId;
        // The map is keyed by userId, so a uid passed twice keeps only its last account.
        Map<String, Object> map = new HashMap<>();
        for (UserAccount m : members) {
            map.put(m.userId, m);
        }
        // The group node is written before its members child because setValue replaces everything
        // at its path; in the other order the group write would wipe the members just stored.
        FirebaseDatabase.getInstance().getReference("studyGroups/" + gid).setValue(group);
        put("studyGroups/" + gid + "/members", map);
        // Each member gets a separate copy under their own user node; tests later change one copy
        // alone to check which one a screen reads.
        for (UserAccount m : members) {
            FirebaseDatabase.getInstance().getReference("users/" + m.userId + "/studyGroups/" + gid).setValue(group);
        }
        // Ends with idle() so a caller can start a screen right after seeding.
        idle();
        return group;
    }

    static UserAccount user(String uid, String name, String phone) {
        UserAccount user = new UserAccount(name, name.toLowerCase() + "@mail.org");
        user.userId = uid;
        user.phone = phone;
        put("users/" + uid + "/username", name);
        put("users/" + uid + "/email", user.email);
        put("users/" + uid + "/phone", phone);
        return user;
    }

    /**
     * Sets the count the screens keep under groupMemberCount. It can differ on purpose from the
     * real members node, as the delete test shows.
     */
    void memberCount(long count) {
        prefs().edit()
                .putLong("groupMemberCount", count).commit();
    }

    /**
     * The -1 default means a later value of 1 or 2 proves a screen wrote the key itself.
     */
    long storedMemberCount() {
        return prefs().getLong("groupMemberCount", -1);
    }

    /**
     * putExtra returns the same Intent, so this can be nested straight into a start() call.
     */
    static Intent with(Intent intent, String key, Serializable value) {
        return intent.putExtra(key, value);
    }

    /**
     * Returns null when the toolbar menu lacks the id, so a later isVisible() would throw
     * NullPointerException.
     */
    static MenuItem item(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Calls the activity's handler directly instead of clicking, then idles so any dialog or
     * Intent it raises is in place.
     */
    static void select(Activity activity, int id) {
        activity.onOptionsItemSelected(item(activity, id));
        idle();
    }

    /** Starts the activity an Intent names, as the system would for the caller. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Intent intent) {
        try {
            // getComponent() is null for an Intent with no explicit class, which throws here. The
            // unchecked cast is only tested at the caller's assignment, where a wrong screen type
            // throws ClassCastException.
            return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            // Wraps the checked exception so a missing class fails the test without every caller
            // declaring it.
            throw new AssertionError(e);
        }
    }

    /**
     * Acts on the most recent dialog only. The cast fails if that dialog is not an androidx
     * AlertDialog.
     */
    static void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static View row(View parent, int listId, int position) {
        RecyclerView list = parent.findViewById(listId);
        // A RecyclerView binds no rows until it has been measured and laid out, so it is forced to
        // a fixed 720 by 4000 pixel size first.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        // Returns the holder only for a bound position; a row beyond the laid-out height gives
        // null and a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text. A hidden match
     * returns false, but the parent loop then keeps checking later siblings.
     */
    static boolean shows(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root.isShown();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean chatSays(String gid, String text) {
        Map<?, ?> chats = (Map<?, ?>) read("chats/" + gid);
        // True when any entry under the group's chats has a message equal to the text; a group
        // with no chats yet gives false.
        return chats != null && chats.values().stream().anyMatch(c -> text.equals(((Map<?, ?>) c).get("message")));
    }

    @Test
    public void createGroupWritesBothCopiesAndOpensIt() {
        UserAccount me = signIn("ann@mail.org", "Ann", null);
        CreateGroup screen = start(CreateGroup.class, intent(CreateGroup.class));

        // Done with an empty name must stop at validation.
        select(screen, R.id.action_done);
        assertEquals("Group Name is required.", latestToast());

        ((EditText) screen.findViewById(R.id.groupName)).setText(" Algebra ");
        ((EditText) screen.findViewById(R.id.groupDescription)).setText("Rings");
        ((Spinner) screen.findViewById(R.id.areaOfInterest)).setSelection(2);
        // One click leaves the box checked, so it starts unchecked.
        screen.findViewById(R.id.isPublic).performClick();
        select(screen, R.id.action_done);

        assertEquals("Created Algebra", latestToast());
        Intent next = nextStarted(screen);
        assertEquals(InsideGroupActivity.class.getName(), next.getComponent().getClassName());
        // The group id is made by the screen, so it is taken from the extra handed to the next
        // screen.
        String gid = ((StudyGroup) next.getSerializableExtra("GroupObj")).groupID;
        Map<?, ?> stored = (Map<?, ?>) read("studyGroups/" + gid);
        assertEquals("Algebra", stored.get("groupName"));
        assertEquals("Mathematics", stored.get("educationalField"));
        assertEquals(true, stored.get("isPublicFlag"));
        assertEquals(me.userId, stored.get("createdById"));
        assertEquals("Ann", read("studyGroups/" + gid + "/members/" + me.userId + "/username"));
        // The user copy must equal the whole group node, not just share its name.
        assertEquals(stored, read("users/" + me.userId + "/studyGroups/" + gid));
        // The creator is the only member, so the stored count is 1.
        assertEquals(1, storedMemberCount());
    }

    @Test
    public void detailsShowTheGroupAndEditKeepsItPublic() {
        UserAccount me = signIn("ann@mail.org", "Ann", null);
        StudyGroup group = group("g1", "Optics", "Physics", true, me, user("u2", "Bob", null));
        // chatCount on the group node is what the details screen shows.
        put("studyGroups/g1/chatCount", 7);
        memberCount(2);
        InsideGroupActivity inside = start(InsideGroupActivity.class, with(intent(InsideGroupActivity.class), "GroupObj", group));
        select(inside, R.id.group_settings);
        ViewGroupActivity details = follow(nextStarted(inside));

        assertEquals("Optics", text(details.getWindow().getDecorView(), R.id.name));
        assertEquals("Physics", text(details.getWindow().getDecorView(), R.id.educationalField));
        assertEquals("Public", text(details.getWindow().getDecorView(), R.id.isPublic));
        assertEquals("2", text(details.getWindow().getDecorView(), R.id.members));
        assertEquals("7", text(details.getWindow().getDecorView(), R.id.chatCount));

        select(details, R.id.edit_group);
        CreateGroup edit = follow(nextStarted(details));
        // The edit form is filled from the group, and the public flag must survive an edit that
        // changes only the name.
        assertTrue(((CheckBox) edit.findViewById(R.id.isPublic)).isChecked());
        assertEquals("Optics", ((EditText) edit.findViewById(R.id.groupName)).getText().toString());
        ((EditText) edit.findViewById(R.id.groupName)).setText("Wave Optics");
        select(edit, R.id.action_done);

        assertEquals("Updated Wave Optics details", latestToast());
        assertEquals(InsideGroupActivity.class.getName(), nextStarted(edit).getComponent().getClassName());
        for (String copy : new String[] {"studyGroups/g1/", "users/" + me.userId + "/studyGroups/g1/"}) {
            assertEquals("Wave Optics", read(copy + "groupName"));
            assertEquals(true, read(copy + "isPublicFlag"));
        }
        // Bob's member entry remaining shows the edit updated fields rather than replacing the
        // group node.
        assertNotNull(read("studyGroups/g1/members/u2"));
        assertTrue(chatSays("g1", "Ann modified the group details"));
    }

    @Test
    public void plainMemberIsOfferedNoEdit() {
        UserAccount me = signIn("ann@mail.org", "Ann", null);
        // Bob is listed first, so he is the admin and Ann is not.
        StudyGroup group = group("g1", "Optics", "Physics", true, user("u2", "Bob", null), me);
        memberCount(2);
        InsideGroupActivity inside = start(InsideGroupActivity.class, with(intent(InsideGroupActivity.class), "GroupObj", group));
        select(inside, R.id.group_settings);
        assertFalse(item(follow(nextStarted(inside)), R.id.edit_group).isVisible());
    }

    @Test
    public void myGroupsAreListedSubscribedAndOpened() {
        UserAccount me = signIn("ann@mail.org", "Ann", null);
        group("g1", "Optics", "Physics", true, me, user("u2", "Bob", null));
        group("g2", "Botany", "Biology", false, me);
        // g3 lacks Ann, so only g1 and g2 may be listed and subscribed.
        group("g3", "Law", "Law", true, user("u3", "Cid", null));
        DisplayGroupListActivity list = start(DisplayGroupListActivity.class, intent(DisplayGroupListActivity.class));

        RecyclerView rows = list.findViewById(R.id.recyclerView);
        assertEquals(3, rows.getAdapter().getItemCount()); // two groups and the ad row at the end
        View optics = row(list.getWindow().getDecorView(), R.id.recyclerView, 0);
        assertEquals("Optics", text(optics, R.id.name));
        // The member count comes from the two seeded members of g1.
        assertEquals("2 Members", text(optics, R.id.members));
        // A group the user already belongs to offers "View" rather than "Join".
        assertEquals("View", text(optics, R.id.bt_join));
        assertEquals("Private", text(row(list.getWindow().getDecorView(), R.id.recyclerView, 1), R.id.isPublic));
        assertEquals(new java.util.HashSet<>(Arrays.asList("Group-g1", "Group-g2")),
                FirebaseMessaging.getInstance().getSubscribedTopics());

        optics.findViewById(R.id.bt_join).performClick();
        idle();
        Intent next = nextStarted(list);
        assertEquals(InsideGroupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Optics", ((StudyGroup) next.getSerializableExtra("GroupObj")).groupName);
        // Opening a group from the list stores its member count for the workspace.
        assertEquals(2, storedMemberCount());
    }

    @Test
    public void myListSkipsAGoneGroupAndOpensAGroupAsListed() {
        UserAccount me = signIn("ann@mail.org", "Ann", null);
        group("g1", "Optics", "Physics", true, user("u2", "Bob", null), me);
        // Only the main node changes, so the name shown proves the list reads each group from
        // studyGroups by id, not from the user's copy.
        put("studyGroups/g1/groupName", "Wave Optics"); // Bob's edit leaves my copy as it was
        // g0 exists only in the user's copy; since it would sort before g1, row 0 being Optics
        // shows it is skipped.
        put("users/" + me.userId + "/studyGroups/g0/groupName", "Gone"); // a group since deleted
        DisplayGroupListActivity list = start(DisplayGroupListActivity.class, intent(DisplayGroupListActivity.class));

        View optics = row(list.getWindow().getDecorView(), R.id.recyclerView, 0);
        assertEquals("Wave Optics", text(optics, R.id.name));
        optics.findViewById(R.id.bt_join).performClick();
        idle();
        assertEquals("Wave Optics", ((StudyGroup) nextStarted(list).getSerializableExtra("GroupObj")).groupName);
    }

    @Test
    public void searchRanksMatchesAndASecondSearchReplacesThem() {
        signIn("ann@mail.org", "Ann", null);
        UserAccount bob = user("u2", "Bob", null);
        group("g1", "Quantum Basics", "Physics", true, bob);
        group("g2", "quantum field", "Physics", true, bob);
        group("g3", "Quantum Chem", "Chemistry", true, bob);
        group("g4", "Optics", "Physics", true, bob);
        // With this count the lowercase "quantum field" is ranked above "Quantum Basics".
        put("studyGroups/g2/answerCount", 2);
        SearchGroupActivity search = start(SearchGroupActivity.class, with(intent(SearchGroupActivity.class),
                "SubscribedGroupList", new ArrayList<>(Arrays.asList("g1"))));
        View root = search.getWindow().getDecorView();

        ((EditText) search.findViewById(R.id.groupName)).setText("quantum");
        ((Spinner) search.findViewById(R.id.areaOfInterest)).setSelection(3);
        // Matching ignores case. g3 also matches the name but is left out, so the area choice
        // filters too, and g4 drops for its name.
        click(search, R.id.search_group);
        RecyclerView rows = search.findViewById(R.id.recyclerView);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("quantum field", text(row(root, R.id.recyclerView, 0), R.id.name));
        assertEquals("Join", text(row(root, R.id.recyclerView, 0), R.id.bt_join));
        assertEquals("View", text(row(root, R.id.recyclerView, 1), R.id.bt_join));

        ((EditText) search.findViewById(R.id.groupName)).setText("optics");
        // The count falling to 1 shows the second search replaces the earlier rows instead of
        // adding to them.
        click(search, R.id.search_group);
        rows = search.findViewById(R.id.recyclerView);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Optics", text(row(root, R.id.recyclerView, 0), R.id.name));
    }

    @Test
    public void aPublicGroupIsJoinedFromSearchAPrivateOneIsNot() {
        UserAccount me = signIn("ann@mail.org", "Ann", null);
        UserAccount bob = user("u2", "Bob", null);
        group("g1", "Closed Circle", "Physics", false, bob);
        group("g2", "Open Circle", "Physics", true, bob);
        SearchGroupActivity search = start(SearchGroupActivity.class, with(intent(SearchGroupActivity.class),
                "SubscribedGroupList", new ArrayList<String>()));
        View root = search.getWindow().getDecorView();
        ((EditText) search.findViewById(R.id.groupName)).setText("circle");
        ((Spinner) search.findViewById(R.id.areaOfInterest)).setSelection(3);
        click(search, R.id.search_group);

        View closed = row(root, R.id.recyclerView, 0);
        View open = row(root, R.id.recyclerView, 1);
        assertEquals("Closed Circle", text(closed, R.id.name));
        closed.findViewById(R.id.bt_join).performClick();
        idle();
        // A private group is refused with a message shown on screen, with no membership write and
        // no new screen.
        assertTrue(shows(root, "Closed Circle is a private group. Only group admin can add you."));
        assertNull(read("studyGroups/g1/members/" + me.userId));
        assertNull(nextStarted(search));

        open.findViewById(R.id.bt_join).performClick();
        idle();
        assertEquals("Joined Open Circle", latestToast());
        assertEquals("Ann", read("studyGroups/g2/members/" + me.userId + "/username"));
        assertEquals("Open Circle", read("users/" + me.userId + "/studyGroups/g2/groupName"));
        assertTrue(chatSays("g2", "Ann joined the group"));
        // Joining stores a count of 2: Bob plus Ann.
        assertEquals(2, storedMemberCount());
        assertEquals(InsideGroupActivity.class.getName(), nextStarted(search).getComponent().getClassName());
    }

    @Test
    public void workspaceHasFourTabsAndOnlyTheAdminSeesTheMemberMenu() {
        UserAccount me = signIn("ann@mail.org", "Ann", null);
        UserAccount bob = user("u2", "Bob", null);
        StudyGroup group = group("g1", "Optics", "Physics", true, me, bob);
        memberCount(2);
        InsideGroupActivity inside = start(InsideGroupActivity.class, with(intent(InsideGroupActivity.class), "GroupObj", group));

        assertEquals(4, ((TabLayout) inside.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals("Optics", inside.getSupportActionBar().getTitle());
        assertEquals("Discuss", inside.getSupportActionBar().getSubtitle());
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("Group-g1"));
        // With a stored count of 2 the admin gets member editing and leaving but no delete.
        assertTrue(item(inside, R.id.edit_members).isVisible());
        assertTrue(item(inside, R.id.leave_group).isVisible());
        assertFalse(item(inside, R.id.delete_group).isVisible());

        // The bookmark toggle starts a fresh workspace in starred mode, whose menu then offers to
        // show all content again and hides the comment box.
        select(inside, R.id.toggle_bookmark);
        InsideGroupActivity starred = follow(nextStarted(inside));
        assertEquals("Show All Content", item(starred, R.id.toggle_bookmark).getTitle());
        assertFalse(starred.findViewById(R.id.comment_layout).isShown());

        // Replacing the stored current user makes the next workspace treat Bob, a non-admin, as
        // signed in.
        prefs().edit()
                .putString("currentUser", new com.google.gson.Gson().toJson(bob)).commit();
        InsideGroupActivity asMember = start(InsideGroupActivity.class, with(intent(InsideGroupActivity.class), "GroupObj", group));
        assertFalse(item(asMember, R.id.edit_members).isVisible());
        // Back leaves for Home and asks it to show the app rater.
        asMember.onBackPressed();
        Intent home = nextStarted(asMember);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("showAppRater", false));
    }

    @Test
    public void leaderboardRanksMembersByWeightedCounts() {
        UserAccount me = signIn("ann@mail.org", "Ann", null);
        StudyGroup group = group("g1", "Optics", "Physics", true, me, user("u2", "Bob", null), user("u3", "Cid", null));
        // Counts are stored as strings. The expected points give Bob 6 from 2 answers and Ann 3
        // from 3 chats, so an answer weighs three times a chat, and Cid with none comes last at 0.
        put("studyGroups/g1/members/" + me.userId + "/chatCount", "3");
        put("studyGroups/g1/members/u2/answerCount", "2");
        memberCount(3);
        InsideGroupActivity inside = start(InsideGroupActivity.class, with(intent(InsideGroupActivity.class), "GroupObj", group));
        select(inside, R.id.leadership_board);
        ViewLeadersActivity leaders = follow(nextStarted(inside));
        View root = leaders.getWindow().getDecorView();

        String[][] expected = {{"1", "Bob", "6"}, {"2", "Ann", "3"}, {"3", "Cid", "0"}};
        int[] medals = {R.id.gold, R.id.silver, R.id.bronze};
        for (int i = 0; i < 3; i++) {
            View row = row(root, R.id.recyclerView, i);
            assertEquals(expected[i][0], text(row, R.id.rank));
            assertEquals(expected[i][1], text(row, R.id.name));
            assertEquals(expected[i][2], text(row, R.id.points));
            // Each of the top three rows shows exactly one medal: the one matching its rank.
            for (int medal : medals) {
                assertEquals(medal == medals[i], row.findViewById(medal).getVisibility() == View.VISIBLE);
            }
        }
    }

    @Test
    public void anAdminLeavesOnlyAfterHandingOver() {
        UserAccount me = signIn("ann@mail.org", "Ann", null);
        StudyGroup group = group("g1", "Optics", "Physics", true, me, user("u2", "Bob", null));
        memberCount(2);
        InsideGroupActivity inside = start(InsideGroupActivity.class, with(intent(InsideGroupActivity.class), "GroupObj", group));
        select(inside, R.id.leave_group);
        // Confirming as an admin with another member opens a handover dialog instead of leaving.
        answerYes();

        Dialog reassign = ShadowDialog.getLatestDialog();
        assertTrue(reassign.isShowing());
        // Nothing is removed before a new admin is picked.
        assertNotNull(read("studyGroups/g1/members/" + me.userId));
        assertEquals(me.userId, read("studyGroups/g1/createdById"));
        View bob = row(reassign.getWindow().getDecorView(), R.id.recyclerView, 0);
        assertEquals("Bob", text(bob, R.id.username));
        // Picking Bob ends the dialog and makes him admin on the group node and on his own copy.
        // Ann is then moved to oldMembers, both chat notices are posted and her topic is dropped.
        bob.findViewById(R.id.lyt_parent).performClick();
        idle();

        assertFalse(reassign.isShowing());
        assertEquals("u2", read("studyGroups/g1/createdById"));
        assertEquals("u2", read("users/u2/studyGroups/g1/createdById"));
        assertNull(read("studyGroups/g1/members/" + me.userId));
        assertNull(read("users/" + me.userId + "/studyGroups/g1"));
        assertEquals("Ann", read("studyGroups/g1/oldMembers/" + me.userId + "/username"));
        assertTrue(chatSays("g1", "Bob is the new Admin"));
        assertTrue(chatSays("g1", "Ann left the group"));
        assertEquals("Removed Ann", latestToast());
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("Group-g1"));
        assertEquals(HomeActivity.class.getName(), nextStarted(inside).getComponent().getClassName());
    }

    @Test
    public void aMemberLeavesAtOnce() {
        UserAccount me = signIn("ann@mail.org", "Ann", null);
        // Bob is admin here, so confirming removes Ann at once with no handover and createdById
        // unchanged.
        StudyGroup group = group("g1", "Optics", "Physics", true, user("u2", "Bob", null), me);
        memberCount(2);
        InsideGroupActivity inside = start(InsideGroupActivity.class, with(intent(InsideGroupActivity.class), "GroupObj", group));
        select(inside, R.id.leave_group);
        answerYes();

        assertEquals("Removed Ann", latestToast());
        assertEquals("u2", read("studyGroups/g1/createdById"));
        assertNull(read("studyGroups/g1/members/" + me.userId));
        assertNull(read("users/" + me.userId + "/studyGroups/g1"));
        assertTrue(chatSays("g1", "Ann left the group"));
        assertEquals(HomeActivity.class.getName(), nextStarted(inside).getComponent().getClassName());
    }

    @Test
    public void aGroupIsDeletedOnlyByItsOnlyMember() {
        UserAccount me = signIn("ann@mail.org", "Ann", null);
        StudyGroup group = group("g1", "Optics", "Physics", true, me, user("u2", "Bob", null));
        // A stored count of 1 makes delete visible, but deletion checks the real members node and
        // refuses while Bob is in it.
        memberCount(1); // Bob joined after this count was stored
        InsideGroupActivity inside = start(InsideGroupActivity.class, with(intent(InsideGroupActivity.class), "GroupObj", group));
        assertTrue(item(inside, R.id.delete_group).isVisible());
        select(inside, R.id.delete_group);
        answerYes();
        assertEquals(context.getString(R.string.GROUP_DLT_ERROR), latestToast());
        assertNotNull(read("studyGroups/g1"));

        // With Bob removed Ann is the only member, so the same steps now delete both the group and
        // her copy.
        put("studyGroups/g1/members/u2", null);
        select(inside, R.id.delete_group);
        answerYes();
        assertEquals("Deleted Optics", latestToast());
        assertNull(read("studyGroups/g1"));
        assertNull(read("users/" + me.userId + "/studyGroups/g1"));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("Group-g1"));
        assertEquals(HomeActivity.class.getName(), nextStarted(inside).getComponent().getClassName());
    }
}
