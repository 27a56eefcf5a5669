// Stand-in for the Google sign-in screen (com.google.android.gms.auth.api.signin): the service is not rebuilt, so it is cancelled at once.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;

/**
 * Finishes at once with RESULT_CANCELED. A test signs in by handing back, in its place, a result
 * Intent with these extras (the id token is required).
 */
public class SignInStandInActivity extends Activity {

    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "displayName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always cancels, whereas the real sign-in screen returns an account on success.
        setResult(RESULT_CANCELED);
        finish();
    }
}
