/*
 * Drives the home screen, the study-tip list and LearnCourseActivity under Robolectric against
 * data seeded into the realtime database. Each test signs a user in, writes groups with group,
 * articles with article and notes directly, and starts an activity. It then presses views and
 * checks the next started intent, database values read back, toasts, shown dialogs and cached
 * preferences. The view helpers search the tree depth-first, so picks by index, such as the third
 * "See All", follow layout order. assertStarted calls idle before it takes the next started
 * intent, so work posted by a click runs before the check.
 */
package com.app.conqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.model.Article;
import app.model.Note;
import app.model.Notification;
import app.model.StudyGroup;
import app.model.UserAccount;

/** Home screen jobs J11–J18: dashboard, tabs and shortcuts, profile dialogs, articles, drawer, rating, deep links. */
public class HomeTest extends AppTest {

    /** J11: groups preview (two rows), notes, tips, stories and quotes rows; token and topics; opening a group and a note. */
    @Test
    public void dashboardShowsTheUsersContentAndOpensIt() {
        // The user has both a username and a phone, so no profile dialog is expected; the user
        // without them gets two.
        UserAccount user = signIn("ann@example.com", "Ann", "+4415550001");
        // Only g1 gets an extra member id, which gives it two members while g2 and g3 have one;
        // the member-count check below depends on this.
        group(user, "g1", "Physics", "bob");
        group(user, "g2", "Maths");
        group(user, "g3", "History");
        // The note is stored under personalNotes/<uid>/p1, so it shows as the first row of the
        // notes list, where its title is checked.
        Note note = new Note("Ann", 1000L, "Waves", "Amplitude", null, user.userId, false, false);
        FirebaseDatabase.getInstance().getReference("personalNotes/" + user.userId + "/p1").setValue(note);
        // The tip has one slide path and the story none; the quotes article has two images, which
        // is why the pager reports two pages.
        article("tips/t1", "Sleep well", "u1");
        article("stories/s1", "Brave climb");
        article("quotes/q1", "Quotes", "q1.png", "q2.png");

        HomeActivity home = start(HomeActivity.class, intent(HomeActivity.class));

        assertEquals("Hi, Ann", ((Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // The messaging token is expected to be copied to users/<uid>/token on start.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read("users/" + user.userId + "/token"));
        Set<String> topics = FirebaseMessaging.getInstance().getSubscribedTopics();
        // One Group-<id> topic is expected per joined group, plus all_users and has_friends, while
        // no_friends must be absent for this user.
        assertTrue(topics.containsAll(Arrays.asList("all_users", "Group-g1", "Group-g2", "Group-g3", "has_friends")));
        assertFalse(topics.contains("no_friends"));
        RecyclerView groups = home.findViewById(R.id.recyclerView);
        // Three groups are seeded but the preview holds two rows.
        assertEquals(2, groups.getAdapter().getItemCount());
        assertEquals("Waves", firstRowText(home, R.id.recyclerViewNote));
        assertEquals("Sleep well", firstRowText(home, R.id.recyclerViewStudyTips));
        assertEquals("Brave climb", firstRowText(home, R.id.recyclerViewStories));
        assertEquals(2, ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount());

        // Which group lands first is not fixed, so the expected count is derived from the opened
        // group: g1 gives 2 (the user plus the extra member), and any other group gives 1.
        View row = groups.getChildAt(0);
        row.findViewById(R.id.bt_join).performClick();
        idle();
        StudyGroup opened = (StudyGroup) nextStarted(home).getSerializableExtra("GroupObj");
        assertEquals(((TextView) row.findViewById(R.id.name)).getText().toString(), opened.groupName);
        long members = opened.groupID.equals("g1") ? 2 : 1;
        // The -1 default makes a missing groupMemberCount fail instead of matching.
        assertEquals(members, prefs().getLong("groupMemberCount", -1));

        ((RecyclerView) home.findViewById(R.id.recyclerViewNote)).getChildAt(0).findViewById(R.id.lyt_parent).performClick();
        // A tap on a note row opens CreateNoteActivity in view mode, carrying the note object.
        Intent view = nextStarted(home);
        assertEquals(CreateNoteActivity.class.getName(), view.getComponent().getClassName());
        assertTrue(view.getBooleanExtra("isView", false));
        assertEquals("Waves", ((Note) view.getSerializableExtra("noteObj")).title);
    }

    /** J12: the tabs, the layout shortcuts and the menu; Search Groups hands over the user's group ids; Back stays. */
    @Test
    public void tabsShortcutsAndMenuOpenTheirScreens() {
        UserAccount user = signIn("ann@example.com", "Ann", "+4415550001");
        group(user, "g1", "Physics");
        HomeActivity home = start(HomeActivity.class, intent(HomeActivity.class));

        // Tab 1 opens the group list and tab 2 the notes list; reselecting tab 0 starts
        // HomeActivity again.
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        assertStarted(home, DisplayGroupListActivity.class);
        tabs.getTabAt(2).select();
        assertStarted(home, DisplayNotesActivity.class);
        tabs.getTabAt(0).select();
        assertStarted(home, HomeActivity.class);

        // withText returns matches in pre-order, so indexes 0, 1 and 2 are the groups, notes and
        // tips links in layout order; another "See All" placed above them would shift these
        // indexes.
        List<View> seeAll = withText(home.getWindow().getDecorView(), "See All");
        seeAll.get(0).performClick();
        assertStarted(home, DisplayGroupListActivity.class);
        seeAll.get(1).performClick();
        assertStarted(home, DisplayNotesActivity.class);
        seeAll.get(2).performClick();
        assertStarted(home, DisplayTipListActivity.class);
        withText(home.getWindow().getDecorView(), "Create Note").get(0).performClick();
        // With a default of true, this passes only if isView is present and false, so the shortcut
        // opens the editor rather than the viewer.
        assertFalse(assertStarted(home, CreateNoteActivity.class).getBooleanExtra("isView", true));
        withText(home.getWindow().getDecorView(), "Install").get(0).performClick();
        // Install opens a market: URI.
        assertEquals("market", nextStarted(home).getData().getScheme());

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_add_group, 0);
        assertStarted(home, CreateGroup.class);
        toolbar.getMenu().performIdentifierAction(R.id.action_search_group, 0);
        Intent search = assertStarted(home, SearchGroupActivity.class);
        // The search screen receives the ids of the user's groups as a serialized list, here only
        // g1.
        assertEquals(Arrays.asList("g1"), search.getSerializableExtra("SubscribedGroupList"));

        // Back on the home screen neither finishes it nor starts anything.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertNull(nextStarted(home));
    }

    /** J13: a user without username and phone gets both dialogs; the username is required and saved. */
    @Test
    public void userWithoutUsernameOrPhoneCompletesTheProfile() {
        // A null username and a null phone trigger both profile dialogs.
        UserAccount user = signIn("ann@example.com", null, null);
        HomeActivity home = start(HomeActivity.class, intent(HomeActivity.class));

        // Both dialogs are shown at once; the first one shown holds the username field and the
        // save button.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_no_groups).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_no_notes).getVisibility());
        Dialog info = ShadowDialog.getShownDialogs().get(0);
        // Saving with an empty username shows a toast and leaves the dialog open.
        info.findViewById(R.id.bt_save).performClick();
        assertEquals("Please enter username", latestToast());
        assertTrue(info.isShowing());

        ((EditText) info.findViewById(R.id.username)).setText("Ann");
        info.findViewById(R.id.bt_save).performClick();
        idle();
        assertFalse(info.isShowing());
        assertEquals("Ann", read("users/" + user.userId + "/username"));
        // The saved record also carries this areaOfInterest, though the test never entered one.
        assertEquals("Computer Science", read("users/" + user.userId + "/areaOfInterest"));
        // The cached currentUser preference is JSON text, so the new username is checked as a
        // substring.
        assertTrue(prefs().getString("currentUser", "").contains("\"username\":\"Ann\""));
        withText(home.getWindow().getDecorView(), "Create Group").get(0).performClick();
        assertStarted(home, CreateGroup.class);
    }

    /** J14: a tip card opens its slides, each shown whole; a card without slides opens nothing; the quotes pager moves after 3 s. */
    @Test
    public void tipCardOpensItsSlides() {
        signIn("ann@example.com", "Ann", "+4415550001");
        // The tip has two slides and the story none.
        article("tips/t1", "Sleep well", "s1.png", "s2.png");
        article("stories/s1", "Brave climb");
        article("quotes/q1", "Quotes", "q1.png", "q2.png");
        HomeActivity home = start(HomeActivity.class, intent(HomeActivity.class));

        ((RecyclerView) home.findViewById(R.id.recyclerViewStories)).getChildAt(0)
                .findViewById(R.id.category_parent_layout).performClick();
        // A card without slides starts nothing.
        assertNull(nextStarted(home));
        ((RecyclerView) home.findViewById(R.id.recyclerViewStudyTips)).getChildAt(0)
                .findViewById(R.id.category_parent_layout).performClick();
        // The intent the home screen started is used to create the slide screen.
        LearnCourseActivity course = start(LearnCourseActivity.class, assertStarted(home, LearnCourseActivity.class));
        assertEquals("Sleep well", course.getSupportActionBar().getTitle());
        ViewPager slides = course.findViewById(R.id.pager);
        assertEquals(2, slides.getAdapter().getCount());
        // FIT_CENTER scaling shows each slide image whole.
        assertEquals(ImageView.ScaleType.FIT_CENTER, ((ImageView) slides.getChildAt(0).findViewById(R.id.image)).getScaleType());

        // Advancing the clock by 3000 ms moves the quotes pager on the home screen from page 0 to
        // page 1.
        idleFor(3000);
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
    }

    /** J15: the study-tip list shows the tips and an ad slot; a tap opens the tip; Back goes home. */
    @Test
    public void studyTipListOpensATip() {
        signIn("ann@example.com", "Ann", "+4415550001");
        Article tip = article("tips/t1", "Sleep well", "s1.png");
        DisplayTipListActivity list = start(DisplayTipListActivity.class, intent(DisplayTipListActivity.class));

        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // One tip plus one ad slot gives two items.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Sleep well", firstRowText(list, R.id.recyclerView));
        rows.getChildAt(0).findViewById(R.id.tip_parent_layout).performClick();
        Article opened = (Article) assertStarted(list, LearnCourseActivity.class).getSerializableExtra("articleObj");
        assertEquals(tip.imagePaths, opened.imagePaths);
        // Back from the list starts HomeActivity rather than only finishing.
        list.onBackPressed();
        assertStarted(list, HomeActivity.class);
    }

    /** J16: drawer items Profile, Contact Us, Privacy Policy and Share App. */
    @Test
    public void drawerItemsOpenTheirTargets() {
        UserAccount user = signIn("ann@example.com", "Ann", "+4415550001");
        group(user, "g1", "Physics");
        HomeActivity home = start(HomeActivity.class, intent(HomeActivity.class));

        drawer(home, R.id.nav_profile);
        // The profile screen gets the user's groups as a serialized list.
        List<?> groups = (List<?>) assertStarted(home, ViewProfileActivity.class).getSerializableExtra("groupList");
        assertEquals("Physics", ((StudyGroup) groups.get(0)).groupName);
        drawer(home, R.id.nav_contact_us);
        // Contact Us starts a chooser that wraps a mailto intent in EXTRA_INTENT, with the
        // feedback address as the first recipient.
        Intent mail = nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Privacy Policy opens a fixed page with ACTION_VIEW.
        drawer(home, R.id.nav_privacy_policy);
        Intent privacy = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://privacy-policy.example/p/privacy-policy.html", privacy.getDataString());
        drawer(home, R.id.nav_share_app);
        // Share App also wraps its intent in a chooser; the shared text is the download-link
        // string resource.
        Intent share = nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(home.getString(R.string.share_download_link), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** J17: the drawer's rate dialog (Rate now asks for feedback by e-mail) and the prompt on a return from a group. */
    @Test
    public void ratePromptsAskForFeedback() {
        signIn("ann@example.com", "Ann", "+4415550001");
        HomeActivity home = start(HomeActivity.class, intent(HomeActivity.class));
        // The rate item shows a dialog instead of starting a screen.
        drawer(home, R.id.nav_rate_us);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // Rate now closes the dialog, shows a feedback toast and starts a chooser around an
        // ACTION_SENDTO intent.
        rate.findViewById(R.id.bt_rate_now).performClick();
        assertFalse(rate.isShowing());
        assertEquals("Please tell us what we can improve", latestToast());
        assertEquals(Intent.ACTION_SENDTO, ((Intent) nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Starting home with showAppRater true shows the rater prompt; the count of two includes
        // the drawer's rate dialog shown earlier.
        start(HomeActivity.class, intent(HomeActivity.class).putExtra("showAppRater", true));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_send_feedback).performClick();
        // Send feedback on the prompt starts a chooser directly.
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(home).getAction());
    }

    /** J18: launch extras refuse a group the user is not in, open a tip, a story, the share chooser or a URL. */
    @Test
    public void deepLinksOpenWhatTheyName() {
        UserAccount user = signIn("ann@example.com", "Ann", "+4415550001");
        group(user, "g1", "Physics");
        // g9 is not among the user's groups, so opening this notification is refused with a toast
        // and the home screen is started again.
        Notification notif = new Notification();
        notif.groupId = "g9";
        HomeActivity home = start(HomeActivity.class, intent(HomeActivity.class)
                .putExtra("fromNotification", true).putExtra("clickedNotif", notif));
        assertEquals("You don't have access to the group", latestToast());
        assertStarted(home, HomeActivity.class);

        article("tips/t1", "Sleep well", "s1.png");
        // articleId is written after the article because article never sets it; click_action names
        // a category and this id, so tips_42 opens the tip and stories_7 the story.
        put("tips/t1/articleId", "42");
        article("stories/s1", "Brave climb", "b1.png");
        put("stories/s1/articleId", "7");
        home = start(HomeActivity.class, intent(HomeActivity.class).putExtra("click_action", "tips_42"));
        assertEquals("Sleep well", ((Article) assertStarted(home, LearnCourseActivity.class).getSerializableExtra("articleObj")).articleName);
        home = start(HomeActivity.class, intent(HomeActivity.class).putExtra("click_action", "stories_7"));
        assertEquals("Brave climb", ((Article) assertStarted(home, LearnCourseActivity.class).getSerializableExtra("articleObj")).articleName);
        // click_action share starts a chooser around ACTION_SEND.
        home = start(HomeActivity.class, intent(HomeActivity.class).putExtra("click_action", "share"));
        assertEquals(Intent.ACTION_SEND, ((Intent) nextStarted(home).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A URL as click_action opens exactly that address as a browsable view intent.
        home = start(HomeActivity.class, intent(HomeActivity.class).putExtra("click_action", "https://example.org/x"));
        Intent browse = nextStarted(home);
        assertEquals("https://example.org/x", browse.getDataString());
        assertTrue(browse.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    /** Puts group gid with the user (and others) as members, under studyGroups and the user's studyGroups. */
    static void group(UserAccount user, String gid, String name, String... others) {
        Map<String, Object> members = new HashMap<>();
        members.put(user.userId, member(user.userId, user.username));
        for (String other : others) {
            members.put(other, member(other, other));
        }
        Map<String, Object> group = new HashMap<>();
        group.put("groupID", gid);
        group.put("groupName", name);
        group.put("createdById", user.userId);
        group.put("members", members);
        put("studyGroups/" + gid, group);
        put("users/" + user.userId + "/studyGroups/" + gid, group);
    }

    /**
     * A member record holds only userId and username.
     */
    private static Map<String, Object> member(String uid, String name) {
        Map<String, Object> member = new HashMap<>();
        member.put("userId", uid);
        member.put("username", name);
        return member;
    }

    /**
     * Writes an article with the given name and slide paths and returns the same object for later
     * comparison. imageName is always "random" and articleId stays unset, so tests that link by id
     * write it afterwards. With no slides, imagePaths is an empty list, not null.
     */
    private static Article article(String path, String name, String... slides) {
        Article article = new Article();
        article.articleName = name;
        article.imageName = "random";
        article.imagePaths = new ArrayList<>(Arrays.asList(slides));
        FirebaseDatabase.getInstance().getReference(path).setValue(article);
        return article;
    }


    /**
     * Fires a drawer menu item the way a tap would, without opening the drawer, then lets posted
     * work run.
     */
    private static void drawer(HomeActivity home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /**
     * Returns the intent so callers can check its extras; the class-name comparison fails the test
     * when a different screen opened.
     */
    private static Intent assertStarted(android.app.Activity from, Class<?> screen) {
        idle();
        Intent started = nextStarted(from);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    /** The text of the first TextView with text in the first row of a list. */
    private static String firstRowText(android.app.Activity activity, int list) {
        // getChildAt(0) is the first laid-out row, the first visible item of the list.
        return firstText(((RecyclerView) activity.findViewById(list)).getChildAt(0));
    }

    /**
     * Searches in pre-order: the first TextView with non-empty text wins, empty TextViews and
     * non-text views are passed over, and null means nothing was found.
     */
    private static String firstText(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = firstText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Collects every TextView whose text equals the given text exactly, in pre-order, hidden views
     * included.
     */
    private static List<View> withText(View view, String text) {
        List<View> found = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(withText(((ViewGroup) view).getChildAt(i), text));
            }
        }
        return found;
    }
}
