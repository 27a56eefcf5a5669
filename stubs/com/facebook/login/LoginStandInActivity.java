// Stand-in for the Facebook login screen (com.facebook.login): the service is not rebuilt, so it is cancelled at once.
package com.facebook.login;

import android.app.Activity;
import android.os.Bundle;

/**
 * What LoginButton starts for result, with REQUEST_CODE. It finishes at once with
 * RESULT_CANCELED. A test logs in by handing back, in its place, RESULT_OK with these extras
 * (the access token is required), or an error with EXTRA_ERROR.
 */
public class LoginStandInActivity extends Activity {

    public static final int REQUEST_CODE = 0xface;
    /** The requested permissions, a String[] in the starting Intent. */
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "accessToken";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
