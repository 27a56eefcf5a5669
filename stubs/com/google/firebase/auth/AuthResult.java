// Stand-in for Firebase Authentication's AuthResult (com.google.firebase.auth): the outcome of a sign-in.
package com.google.firebase.auth;

/** The account a successful sign-in, sign-up or link ended with. */
public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    /**
     * There is no getAdditionalUserInfo or getCredential here, unlike Firebase.
     */
    public FirebaseUser getUser() {
        return user;
    }
}
