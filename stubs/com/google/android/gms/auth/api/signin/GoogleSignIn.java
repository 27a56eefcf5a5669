// Stand-in for Play services' GoogleSignIn (com.google.android.gms.auth.api.signin): reads sign-in results and keeps the tokens it issued.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the result Intent of SignInStandInActivity into an account. The accounts it handed out
 * are kept per Application by id token, so that Firebase Auth can check a token as the sign-in
 * service would.
 */
public final class GoogleSignIn {

    /** The status code of a sign-in the user cancelled. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private static Application owner;
    private static final Map<String, GoogleSignInAccount> issued = new HashMap<>();
    private static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // The options are ignored here; the real client uses them for the scopes and tokens it
        // requests.
        return new GoogleSignInClient(activity);
    }

    /** The account of the last sign-in in this Application, or null after sign-out. */
    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        forCurrentApplication();
        return lastAccount;
    }

    /**
     * Reads the account from the extras of SignInStandInActivity's result; without an id token
     * the sign-in was cancelled and the Task fails with an ApiException.
     */
    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra(SignInStandInActivity.EXTRA_ID_TOKEN);
        if (idToken == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        forCurrentApplication();
        lastAccount = new GoogleSignInAccount(idToken,
                data.getStringExtra(SignInStandInActivity.EXTRA_EMAIL),
                data.getStringExtra(SignInStandInActivity.EXTRA_DISPLAY_NAME));
        issued.put(idToken, lastAccount);
        return Tasks.forResult(lastAccount);
    }

    /** The account an id token was issued for in this Application, or null for an unknown token. */
    public static synchronized GoogleSignInAccount findIssuedAccount(String idToken) {
        forCurrentApplication();
        return issued.get(idToken);
    }

    static synchronized void signOut() {
        forCurrentApplication();
        lastAccount = null;
    }

    /** Starts afresh when the running Application is a new one. */
    private static void forCurrentApplication() {
        Application app = ActivityThread.currentApplication();
        // A new Application forgets the last account here, unlike Play services, which keep the
        // signed-in account across app restarts.
        if (app != owner) {
            owner = app;
            issued.clear();
            lastAccount = null;
        }
    }
}
