/*
 * Drives the profile view and edit screens and the admin article screen under Robolectric. setUp
 * signs a user in and links them to one study group in three places: the group's name, its member
 * entry and the user's own group list. The same group goes to the profile screens as the groupList
 * extra. Tests seed data under users/<id>/, start an activity, tap buttons or menu items, then
 * check toasts, started intents, stored values and the saved currentUser preference. Admin buttons
 * are found by their visible text through press.
 */
package com.app.conqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.app.conqr.activity.AdminActivity;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.model.StudyGroup;
import app.model.UserAccount;

/** Own profile (J56, J57) and the admin screen for stories, quotes and their slides (J58, J59). */
public class ProfileAdminTest extends AppTest {

    private UserAccount user;
    /**
     * One-group list passed as the serializable groupList extra; the edit test expects the member
     * entry under this group to change as well.
     */
    private ArrayList<StudyGroup> groups = new ArrayList<>();

    @Before
    public void setUp() {
        user = signIn("ann@example.com", "Ann", "+15550001");
        StudyGroup group = new StudyGroup("Physics", "Optics", "Lenses", true);
        group.groupID = "g1";
        groups.add(group);
        // Group name, member entry and the user's group link are all written, so the group can be
        // reached from the group side and from the user side.
        put("studyGroups/g1/groupName", "Optics");
        put("studyGroups/g1/members/" + user.userId + "/username", "Ann");
        put("users/" + user.userId + "/studyGroups/g1/groupID", "g1");
    }

    @Test
    public void showsProfileWithCounts() {
        // Each put creates one record: two answers, two chats (one with a fileUri), one chat
        // reply, one note and one question.
        String home = "users/" + user.userId + "/";
        put(home + "areaOfInterest", "Physics");
        put(home + "answers/g1/a1/text", "Yes");
        put(home + "answers/g1/a2/text", "No");
        put(home + "chats/g1/c1/fileUri", "file:///notes.pdf");
        put(home + "chats/g1/c2/message", "Hi");
        put(home + "chatReplies/g1/r1/message", "Hello");
        put(home + "notes/g1/n1/title", "Lenses");
        put(home + "questions/g1/q1/title", "Why?");

        ViewProfileActivity activity = start(ViewProfileActivity.class,
                intent(ViewProfileActivity.class).putExtra("groupList", (Serializable) groups));

        assertEquals("Ann", text(activity, R.id.username));
        assertEquals("ann@example.com", text(activity, R.id.userEmail));
        assertEquals("+15550001", text(activity, R.id.phoneNumber));
        assertEquals("Physics", text(activity, R.id.userAreaOfInterest));
        assertEquals("2", text(activity, R.id.noOfAnswers));
        // Posts count 3: the two chats plus the one reply; resources count only the chat with a
        // fileUri.
        assertEquals("3", text(activity, R.id.noOfPosts));
        assertEquals("1", text(activity, R.id.noOfResources));
        assertEquals("1", text(activity, R.id.noOfNotes));
        assertEquals("1", text(activity, R.id.noOfQuestions));
        // The one group comes from the user's studyGroups link.
        assertEquals("1", text(activity, R.id.noOfGroups));

        click(activity, R.id.edit_profile);
        Intent edit = nextStarted(activity);
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen gets the same groupList it was handed.
        assertEquals(groups.size(), ((List<?>) edit.getSerializableExtra("groupList")).size());
    }

    @Test
    public void profileOpensWithNothingCountedWhenTheUserNodeIsGone() {
        // Writing null removes the user's whole node, so nothing is left to count.
        put("users/" + user.userId, null);

        ViewProfileActivity activity = start(ViewProfileActivity.class,
                intent(ViewProfileActivity.class).putExtra("groupList", (Serializable) groups));

        // The content still shows, and the group count reads 0 even though groupList holds one
        // group, so the count comes from the user node.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nested_content).getVisibility());
        assertEquals("0", text(activity, R.id.noOfGroups));
    }

    @Test
    public void editsProfileInUserAndGroupMemberEntries() {
        EditProfileActivity activity = start(EditProfileActivity.class,
                intent(EditProfileActivity.class).putExtra("groupList", (Serializable) groups));
        assertEquals("Ann", ((EditText) activity.findViewById(R.id.username)).getText().toString());

        ((EditText) activity.findViewById(R.id.username)).setText("Annie ");
        ((EditText) activity.findViewById(R.id.phoneNumber)).setText("+15550002");
        ((Spinner) activity.findViewById(R.id.areaOfInterest)).setSelection(3);
        // The options-menu done action starts the save; idle lets the writes and the toast
        // complete.
        shadowOf(activity).clickMenuItem(R.id.action_done);
        idle();

        assertEquals("Successfully edited profile", latestToast());
        assertEquals(ViewProfileActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The trailing space typed above is trimmed before saving.
        assertEquals("Annie", read("users/" + user.userId + "/username"));
        assertEquals("Physics", read("users/" + user.userId + "/areaOfInterest"));
        assertEquals("Annie", read("studyGroups/g1/members/" + user.userId + "/username"));
        assertEquals("Physics", read("studyGroups/g1/members/" + user.userId + "/areaOfInterest"));
        // The stored session copy in shared preferences is rewritten as JSON with the new name and
        // phone and the same userId.
        UserAccount saved = new Gson().fromJson(prefs()
                .getString("currentUser", null), UserAccount.class);
        assertEquals("Annie", saved.username);
        assertEquals("+15550002", saved.phone);
        assertEquals(user.userId, saved.userId);
    }

    @Test
    public void blankUsernameIsRefused() {
        EditProfileActivity activity = start(EditProfileActivity.class,
                intent(EditProfileActivity.class).putExtra("groupList", (Serializable) groups));

        ((EditText) activity.findViewById(R.id.username)).setText("   ");
        shadowOf(activity).clickMenuItem(R.id.action_done);
        idle();

        // Whitespace-only counts as blank: nothing is written and the form stays visible.
        assertEquals("Username is required.", latestToast());
        assertEquals("Ann", read("users/" + user.userId + "/username"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_layout).getVisibility());
    }

    @Test
    public void createsStoryAndQuote() {
        AdminActivity activity = startAdmin();

        // Same two fields, different buttons: the story is stored under stories and the tip under
        // quotes.
        createArticle(activity, "Habits", "ad_1", "Create Story");
        assertEquals("Story Created", latestToast());
        createArticle(activity, "Focus", "ad_2", "Create Tip");
        assertEquals("Tip Created", latestToast());

        // Keys are generated, so only checks that there is exactly one record and returns it.
        Map<String, Object> story = only((Map) read("stories"));
        assertEquals("Habits", story.get("articleName"));
        assertEquals("ad_1", story.get("imageName"));
        Map<String, Object> quote = only((Map) read("quotes"));
        assertEquals("Focus", quote.get("articleName"));
        assertEquals("ad_2", quote.get("imageName"));
    }

    @Test
    public void attachesSlidesInOrderToTheCreatedStory() {
        AdminActivity activity = startAdmin();
        createArticle(activity, "Habits", "ad_1", "Create Story");
        // Uploaded in the order 1, 10, 2; the expected 1, 2, 10 is numeric order, not text order
        // or upload order.
        String first = upload("slides/habits/Slide1.JPG", new byte[] {1});
        String tenth = upload("slides/habits/Slide10.JPG", new byte[] {1});
        String second = upload("slides/habits/Slide2.JPG", new byte[] {1});

        ((EditText) activity.findViewById(R.id.resourceText)).setText("slides/habits");
        // Get Image URLs reads the folder typed into resourceText and has to succeed before Update
        // Story writes those URLs onto the story created above.
        press(activity, "Get Image URLs");
        assertEquals("Call successful", latestToast());
        press(activity, "Update Story");

        assertEquals("Article Updated", latestToast());
        Map<String, Object> story = only((Map) read("stories"));
        assertEquals("Habits", story.get("articleName"));
        assertEquals(Arrays.asList(first, second, tenth), story.get("imagePaths"));
    }

    @Test
    public void updateStoryBeforeAnyCreateRestoresTheForm() {
        AdminActivity activity = startAdmin();

        // No story has been created in this activity yet, so the update has nothing to attach to.
        press(activity, "Update Story");

        assertEquals("Story not found", latestToast());
        // After the failure the form is visible again and the progress view is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lyt_progress).getVisibility());
    }

    private AdminActivity startAdmin() {
        // Starts the admin screen by its full class name in the app's package.
        return start(AdminActivity.class, new Intent().setClassName("com.app.conqr", "com.app.conqr.activity.AdminActivity"));
    }

    /**
     * Fills the name and image fields, then taps the button with the given label.
     */
    private static void createArticle(Activity activity, String name, String image, String button) {
        ((EditText) activity.findViewById(R.id.articleNameText)).setText(name);
        ((EditText) activity.findViewById(R.id.articleImageText)).setText(image);
        press(activity, button);
    }

    /** Taps the view showing this text. */
    private static void press(Activity activity, String label) {
        List<View> found = new ArrayList<>();
        // Fills the list with views whose shown text matches label; the cast is there because the
        // method takes an ArrayList.
        activity.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, label, View.FIND_VIEWS_WITH_TEXT);
        // Fails with the label as message when no view shows it; only the first match is tapped.
        assertTrue(label, found.size() > 0);
        found.get(0).performClick();
        // Lets the tap's database writes and toasts finish before the caller checks them.
        idle();
    }

    /**
     * Asserts exactly one record and returns its field map.
     */
    private static Map<String, Object> only(Map<String, Map<String, Object>> records) {
        assertEquals(1, records.size());
        return records.values().iterator().next();
    }

}
