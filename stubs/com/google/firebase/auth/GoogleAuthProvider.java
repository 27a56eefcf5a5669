// Stand-in for Firebase Authentication's GoogleAuthProvider (com.google.firebase.auth): credentials from Google id tokens.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    /**
     * Package-private here, while Firebase makes PROVIDER_ID public.
     */
    static final String PROVIDER_ID = "google.com";

    /** A credential for the id token of a Google sign-in; the access token is not used. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, idToken);
    }
}
