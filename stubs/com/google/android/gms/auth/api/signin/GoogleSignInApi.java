// Stand-in for Play services' GoogleSignInApi (com.google.android.gms.auth.api.signin): sign-out through a GoogleApiClient.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {

    /** Forgets the last signed-in account and reports success. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        // The client is ignored, unlike Play services, which signs out through it.
        GoogleSignIn.signOut();
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
