/*
 * Exercises the login screen, sign-up and password reset under Robolectric. Tests open
 * MainActivity through a launcher intent, fill fields with type and press visible views by their
 * text with clickText. They end with assertHome, which checks that HomeActivity started and that
 * the cached user has the expected id and username. Google and Facebook sign-in are driven by
 * taking the activity the button started for a result and feeding it a result intent with a token,
 * an e-mail and a name. account seeds an e-mail user, then signs out and clears preferences, so
 * the screen starts logged out while the user record exists.
 */
package com.app.conqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.login.LoginStandInActivity;
import com.google.android.gms.auth.api.signin.SignInStandInActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import app.model.UserAccount;

/** J1–J6 and J10: the login screen's sign-in routes, sign-up, password reset and resumed sign-in. */
public class LoginTest extends AppTest {

    /**
     * E-mail sign-in of a registered but signed-out user lands on the home screen with that user
     * cached.
     */
    @Test
    public void emailSignInOpensHome() {
        UserAccount ann = account();
        MainActivity main = start(MainActivity.class, launcher());
        // The e-mail form starts hidden and clickText only finds shown views, so this link must be
        // pressed before Log In can be found.
        clickText(main, "Sign in with email instead");
        type(main, R.id.usernameEditText, "ann@example.org");
        type(main, R.id.passwordEditText, "secret123");
        clickText(main, "Log In");

        assertHome(main, ann.userId, "Ann");
    }

    /**
     * Pressing Enter in the password field submits the form just as Log In does.
     */
    @Test
    public void enterWithWrongPasswordShowsErrorAndKeepsForm() {
        account();
        MainActivity main = start(MainActivity.class, launcher());
        clickText(main, "Sign in with email instead");
        type(main, R.id.usernameEditText, "ann@example.org");
        type(main, R.id.passwordEditText, "wrong-one");
        // Only the key-down event is sent, and that is enough to submit.
        main.findViewById(R.id.passwordEditText).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();

        assertEquals("The password is wrong.", latestToast());
        // A failed login starts no screen and keeps both the main layout and the e-mail section
        // shown.
        assertNull(nextStarted(main));
        assertShown(main, R.id.main_layout);
        assertShown(main, R.id.section_email_login);
    }

    /**
     * Send Code fills the code field with six characters, and Verify then signs in.
     */
    @Test
    public void phoneCodeSignInOpensHome() {
        MainActivity main = start(MainActivity.class, launcher());
        type(main, R.id.countryCode, "+1");
        type(main, R.id.phoneNumber, "5550100");
        clickText(main, "Send Code");
        assertEquals(6, text(main, R.id.verificationCode).length());
        clickText(main, "Verify");

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The stored phone is the country code joined to the number: "+1" and "5550100" give
        // "+15550100".
        assertEquals("+15550100", read("users/" + uid + "/phone"));
        // A phone sign-in caches no username.
        assertEquals("+15550100", assertHome(main, uid, null).phone);
    }

    @Test
    public void phoneSignInRefusesBadCountryCodeAndWrongCode() {
        MainActivity main = start(MainActivity.class, launcher());
        // A country code without a leading plus is refused, and the code section stays hidden.
        type(main, R.id.countryCode, "1");
        type(main, R.id.phoneNumber, "5550100");
        clickText(main, "Send Code");
        assertTrue(latestToast().startsWith("Enter country code in the format"));
        assertEquals(View.GONE, main.findViewById(R.id.section_verify_otp).getVisibility());

        type(main, R.id.countryCode, "+1");
        clickText(main, "Send Code");
        // A seven-character code is refused: no user is signed in and no screen is started.
        type(main, R.id.verificationCode, "1234567");
        clickText(main, "Verify");

        assertEquals("The verification code is wrong.", latestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(nextStarted(main));
        assertShown(main, R.id.main_layout);
    }

    @Test
    public void googleSignInOpensHome() {
        MainActivity main = start(MainActivity.class, launcher());
        click(main, R.id.googleSignInBtn);
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SignInStandInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // The button starts the sign-in activity for a result under this request code.
        assertEquals(9001, signIn.requestCode);

        // A successful result carries the id token, e-mail and display name; the e-mail ends up in
        // the user record and the name in the cache.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra(SignInStandInActivity.EXTRA_ID_TOKEN, "google-token")
                .putExtra(SignInStandInActivity.EXTRA_EMAIL, "bob@example.org")
                .putExtra(SignInStandInActivity.EXTRA_DISPLAY_NAME, "Bob"));
        idle();

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("bob@example.org", read("users/" + uid + "/email"));
        assertHome(main, uid, "Bob");
    }

    @Test
    public void facebookSignInOpensHome() {
        MainActivity main = start(MainActivity.class, launcher());
        click(main, R.id.facebookSignInBtn);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        // Facebook login follows the same pattern under LoginStandInActivity's request code.
        assertEquals(LoginStandInActivity.REQUEST_CODE, login.requestCode);

        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra(LoginStandInActivity.EXTRA_ACCESS_TOKEN, "facebook-token")
                .putExtra(LoginStandInActivity.EXTRA_EMAIL, "cy@example.org")
                .putExtra(LoginStandInActivity.EXTRA_NAME, "Cy"));
        idle();

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("cy@example.org", read("users/" + uid + "/email"));
        assertHome(main, uid, "Cy");
    }

    @Test
    public void cancelledGoogleAndFacebookResultsRestoreTheForm() {
        MainActivity main = start(MainActivity.class, launcher());
        click(main, R.id.googleSignInBtn);
        // A cancelled Google result shows a toast containing this number, hides the progress
        // layout and brings the form back.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(latestToast().contains("12501"));
        assertShown(main, R.id.main_layout);
        assertEquals(View.GONE, main.findViewById(R.id.lyt_progress).getVisibility());

        click(main, R.id.facebookSignInBtn);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertShown(main, R.id.main_layout);
        // A cancelled Facebook result leaves no signed-in user and no cached currentUser.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(prefs().getString("currentUser", null));
    }

    @Test
    public void signUpCreatesAccountAndOpensHome() {
        MainActivity main = start(MainActivity.class, launcher());
        click(main, R.id.signUpText);
        // The intent started by the sign-up link is used to create the sign-up screen.
        SignUpActivity signUp = start(SignUpActivity.class, nextStarted(main));
        type(signUp, R.id.username, "Dee");
        type(signUp, R.id.email, "dee@example.org");
        type(signUp, R.id.password, "secret123");
        click(signUp, R.id.signUpBtn);

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Sign-up writes the username and e-mail into users/<uid> before it opens home.
        assertEquals("Dee", read("users/" + uid + "/username"));
        assertEquals("dee@example.org", read("users/" + uid + "/email"));
        assertHome(signUp, uid, "Dee");
    }

    @Test
    public void emptyFieldsAreRefused() {
        MainActivity main = start(MainActivity.class, launcher());
        // With every field empty, each form refuses with its own toast and no one is signed in.
        clickText(main, "Send Code");
        assertEquals("Please enter a valid phone number.", latestToast());
        clickText(main, "Sign in with email instead");
        clickText(main, "Log In");
        assertEquals("Email and password are required.", latestToast());

        // Sign-up with an e-mail and a password but no username is refused.
        SignUpActivity signUp = start(SignUpActivity.class, intent(SignUpActivity.class));
        type(signUp, R.id.email, "dee@example.org");
        type(signUp, R.id.password, "secret123");
        click(signUp, R.id.signUpBtn);
        assertEquals("Username, email and password are required.", latestToast());

        PasswordResetActivity reset = start(PasswordResetActivity.class, intent(PasswordResetActivity.class));
        clickText(reset, "Send Reset Link");
        assertEquals("Please enter your email", latestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void passwordResetSendsLinkOnlyForKnownEmail() {
        account();
        MainActivity main = start(MainActivity.class, launcher());
        clickText(main, "Sign in with email instead");
        click(main, R.id.forgot_password);
        // The reset screen is reached from the forgot-password link inside the e-mail section.
        PasswordResetActivity reset = start(PasswordResetActivity.class, nextStarted(main));
        assertEquals("Reset Password", reset.getSupportActionBar().getTitle());

        type(reset, R.id.email, "ann@example.org");
        clickText(reset, "Send Reset Link");
        assertEquals("Reset password link sent to ann@example.org", latestToast());
        // An e-mail with no account gets an error toast instead of a link.
        type(reset, R.id.email, "bob@example.org");
        clickText(reset, "Send Reset Link");
        assertEquals("There is no account with this email address.", latestToast());
    }

    @Test
    public void signedInUserGoesStraightHome() {
        UserAccount ann = signIn("ann@example.org", "Ann", "+15550100");
        // areaOfInterest is written after sign-in, so its presence in the cache shows the user is
        // read from the database on launch.
        put("users/" + ann.userId + "/areaOfInterest", "Science");
        MainActivity main = start(MainActivity.class, launcher());

        // A signed-in user never sees the login layout.
        assertEquals(View.GONE, main.findViewById(R.id.main_layout).getVisibility());
        assertEquals("Science", assertHome(main, ann.userId, "Ann").areaOfInterest);
    }

    /** An e-mail account with its users/<uid> record, signed out and with nothing cached. */
    private UserAccount account() {
        UserAccount ann = signIn("ann@example.org", "Ann", "+15550100");
        FirebaseAuth.getInstance().signOut();
        prefs().edit().clear().commit();
        return ann;
    }

    /**
     * An explicit MAIN/LAUNCHER intent for MainActivity, as the launcher would send.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.app.conqr", "com.app.conqr.MainActivity");
    }

    /** Checks that HomeActivity opened next and returns the user cached for it. */
    private UserAccount assertHome(Activity from, String uid, String username) {
        // Fails when no screen, or a different one, started next.
        assertEquals(HomeActivity.class.getName(), nextStarted(from).getComponent().getClassName());
        UserAccount cached = cachedUser();
        assertEquals(uid, cached.userId);
        assertEquals(username, cached.username);
        return cached;
    }

    private static void assertShown(Activity activity, int id) {
        // isShown is true only when the view and all its ancestors are visible.
        assertTrue(activity.findViewById(id).isShown());
    }

    /**
     * Sets the text directly, so no key events or focus changes happen.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks the shown view with that text, as buttons without an id are found by a user. */
    static void clickText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("no shown view \"" + text + "\"", view != null);
        view.performClick();
        idle();
    }

    /**
     * Hidden subtrees are skipped at their root, and the first shown TextView in pre-order whose
     * characters match exactly is returned; contentEquals compares characters only, so styled text
     * still matches.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
