// Stand-in for Firebase Authentication's AuthCredential (com.google.firebase.auth): what a sign-in presents.
package com.google.firebase.auth;

/** A credential for one sign-in provider: its id and the token the provider issued. */
public class AuthCredential {

    /**
     * There is no public getProvider here, unlike Firebase.
     */
    final String provider;
    final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }
}
