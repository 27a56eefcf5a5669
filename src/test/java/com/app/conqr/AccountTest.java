/*
 * Robolectric tests that drive the account screens end to end: linking a phone number from the
 * home dialog or the verification screen, deleting an account from the profile, and logging out.
 * Each test seeds the database and the cached user through AppTest. It then starts each activity
 * from the intent the previous screen started, taps views by id or label, and runs the main
 * looper. Finally it checks toasts, dialog titles, the auth user, database paths, topic
 * subscriptions and the cached prefs. The helpers build a group, find the intent started for a
 * given screen and read a dialog's first line.
 */
package com.app.conqr;

import static com.app.conqr.LoginTest.clickText;
import static com.app.conqr.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginStandInActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInStandInActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Map;

import app.model.StudyGroup;
import app.model.UserAccount;

/** J7–J9: linking a phone number, deleting the account and logging out. */
public class AccountTest extends AppTest {

    @Test
    public void linkPhoneFromHomeDialog() {
        UserAccount ann = signIn("ann@example.org", "Ann", null);
        HomeActivity home = start(HomeActivity.class, intent(HomeActivity.class));
        // After start, the latest dialog on the home screen carries the link-phone button.
        // Clicking it starts the verification screen that the next line picks up.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_link_phone).performClick();
        PhoneVerificationActivity verify = start(PhoneVerificationActivity.class, started(home, PhoneVerificationActivity.class));
        type(verify, R.id.countryCode, "+1");
        type(verify, R.id.phoneNumber, "5550100");
        // The country code and number are joined, so "+1" and "5550100" become the "+15550100"
        // checked below.
        clickText(verify, "Send Code");
        clickText(verify, "Verify");

        // One successful link updates the auth user, users/<uid>/phone and the cached user, and
        // then starts HomeActivity.
        assertEquals("Successfully linked phone number", latestToast());
        assertEquals("+15550100", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        assertEquals("+15550100", read("users/" + ann.userId + "/phone"));
        assertEquals("+15550100", cachedUser().phone);
        assertNotNull(started(verify, HomeActivity.class));
    }

    @Test
    public void linkingANumberOfAnotherAccountShowsDialog() {
        // The number is first verified on another account, so linking it to the second account
        // must be refused.
        phoneUser("bob@example.org", "Bob", "+15550100");
        UserAccount ann = signIn("ann@example.org", "Ann", null);
        PhoneVerificationActivity verify = start(PhoneVerificationActivity.class, intent(PhoneVerificationActivity.class));
        type(verify, R.id.countryCode, "+1");
        type(verify, R.id.phoneNumber, "5550100");
        clickText(verify, "Send Code");
        clickText(verify, "Verify");

        assertEquals("Number already in use", dialogTitle());
        // When the link is refused, neither the auth user nor the database record gets the number.
        assertNull(FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        assertNull(read("users/" + ann.userId + "/phone"));
    }

    @Test
    public void deleteAccountLeavesGroupsAndOpensLogin() {
        UserAccount ann = phoneUser("ann@example.org", "Ann", "+15550100");
        put("studyGroups/g1/members/" + ann.userId + "/username", "Ann");
        put("users/" + ann.userId + "/studyGroups/g1/groupName", "Maths");
        // Subscribed up front so the test can show that deletion unsubscribes from the group's
        // Group-<groupID> topic.
        FirebaseMessaging.getInstance().subscribeToTopic("Group-g1");
        // The user created the group and is its only member, which is the case where deletion goes
        // ahead. The owner test below uses two members.
        PhoneVerificationActivity verify = deleteFromProfile(group(ann.userId, 1));
        clickText(verify, "Verify");

        assertEquals("Account deleted successfully", latestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The cached user is overwritten with the string "null" rather than removed, so getString
        // returns that text and not the default.
        assertEquals("null", prefs().getString("currentUser", null));
        // The users record is kept and flagged inactive, while the group membership paths below
        // are removed.
        assertEquals(true, read("users/" + ann.userId + "/inactive"));
        assertNull(read("studyGroups/g1/members/" + ann.userId));
        assertNull(read("users/" + ann.userId + "/studyGroups/g1"));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("Group-g1"));
        Map<?, ?> chats = (Map<?, ?>) read("chats/g1");
        // The group's chat gets a message announcing the leave. The first child is taken because
        // the test does not know its key.
        assertEquals("Ann left the group", ((Map<?, ?>) chats.values().iterator().next()).get("message"));
        assertNotNull(started(verify, MainActivity.class));
    }

    @Test
    public void ownerOfGroupWithMembersCannotDeleteAccount() {
        UserAccount ann = phoneUser("ann@example.org", "Ann", "+15550100");
        // A creator whose group has 2 members is the blocked case: the dialog appears and nothing
        // is deleted.
        PhoneVerificationActivity verify = deleteFromProfile(group(ann.userId, 2));
        clickText(verify, "Verify");

        assertEquals("Account not deleted", dialogTitle());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_ok).performClick();
        Intent profile = started(verify, ViewProfileActivity.class);
        // The dialog's OK button returns to the profile with the same one-group list it was opened
        // with.
        assertEquals(1, ((ArrayList<?>) profile.getSerializableExtra("groupList")).size());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(read("users/" + ann.userId + "/inactive"));
    }

    @Test
    public void logoutEndsEverySessionAndOpensLogin() {
        signIn("cy@example.org", "Cy", "+15550100");
        // Signing out lets MainActivity sign the same e-mail back in through Google and then
        // Facebook, so logout has a Firebase, a Google and a Facebook session to end.
        FirebaseAuth.getInstance().signOut();
        MainActivity main = start(MainActivity.class, intent(MainActivity.class));
        click(main, R.id.googleSignInBtn);
        // Each sign-in button starts an activity for a result. Feeding back RESULT_OK with a token
        // and the same e-mail completes that provider's sign-in.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(SignInStandInActivity.EXTRA_ID_TOKEN, "google-token")
                        .putExtra(SignInStandInActivity.EXTRA_EMAIL, "cy@example.org"));
        click(main, R.id.facebookSignInBtn);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginStandInActivity.EXTRA_ACCESS_TOKEN, "facebook-token")
                        .putExtra(LoginStandInActivity.EXTRA_EMAIL, "cy@example.org"));
        idle();
        HomeActivity home = start(HomeActivity.class, started(main, HomeActivity.class));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // A token is stored on sign-in, so its absence after logout shows that logout removed it.
        assertNotNull(read("users/" + uid + "/token"));

        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Lets the work logout started finish before the checks below.
        idle();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(GoogleSignIn.getLastSignedInAccount(home));
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(read("users/" + uid + "/token"));
        assertEquals("null", prefs().getString("currentUser", null));
        assertNotNull(started(home, MainActivity.class));
    }

    /** An e-mail account with the phone number verified for it, signed in and cached. */
    private UserAccount phoneUser(String email, String username, String phone) {
        UserAccount user = signIn(email, username, phone);
        FirebaseUser account = FirebaseAuth.getInstance().getCurrentUser();
        // Verifying the phone and linking the credential make the number belong to this auth
        // account, which the delete flow and the duplicate-number test rely on.
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setPhoneNumber(phone)
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        account.linkWithCredential(credential);
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                    }
                }).build());
        // The verification and the link complete only once the main looper runs here.
        idle();
        return user;
    }

    /**
     * The id and name are always g1 and Maths, so they match the paths the delete test seeds. Only
     * the creator and member count vary.
     */
    private static StudyGroup group(String createdBy, long memberCount) {
        StudyGroup group = new StudyGroup();
        group.groupID = "g1";
        group.groupName = "Maths";
        group.createdById = createdBy;
        group.memberCount = memberCount;
        return group;
    }

    /** Opens the profile with the drawer's group list, taps delete and opens the verification screen. */
    private PhoneVerificationActivity deleteFromProfile(StudyGroup group) {
        ArrayList<StudyGroup> groups = new ArrayList<>();
        groups.add(group);
        ViewProfileActivity profile = start(ViewProfileActivity.class,
                intent(ViewProfileActivity.class).putExtra("groupList", groups));
        clickText(profile, "Delete Account");
        // The verification screen is started from the intent the profile started, so it gets
        // whatever extras the profile put on it.
        return start(PhoneVerificationActivity.class, started(profile, PhoneVerificationActivity.class));
    }

    /** The first intent the activity started for that screen. */
    private static Intent started(Activity from, Class<? extends Activity> screen) {
        // Each nextStarted call removes one intent from the queue, so intents for other screens
        // passed on the way are lost to later calls. The method returns null when none match.
        for (Intent next = nextStarted(from); next != null; next = nextStarted(from)) {
            if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** The first line of the latest dialog's layout. */
    private static String dialogTitle() {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // Walks from the content view to its first child, the layout root, and then to that root's
        // first child, which must be a TextView.
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }


}
