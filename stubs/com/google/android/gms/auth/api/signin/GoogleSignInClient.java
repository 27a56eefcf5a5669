// Stand-in for Play services' GoogleSignInClient (com.google.android.gms.auth.api.signin): starts the sign-in stand-in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class GoogleSignInClient {

    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    /** Opens SignInStandInActivity in the sign-in service's place. */
    public Intent getSignInIntent() {
        // Targets SignInStandInActivity, not Play services' own sign-in screen.
        return new Intent(activity, SignInStandInActivity.class);
    }
}
