// Stand-in for Firebase Authentication's FacebookAuthProvider (com.google.firebase.auth): credentials from Facebook access tokens.
package com.google.firebase.auth;

public class FacebookAuthProvider {

    /**
     * Package-private here, while Firebase makes PROVIDER_ID public.
     */
    static final String PROVIDER_ID = "facebook.com";

    /** A credential for the access token of a Facebook login. */
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, accessToken);
    }
}
