// Stand-in for Play services' GoogleSignInOptions (com.google.android.gms.auth.api.signin): what a Google sign-in asks for.
package com.google.android.gms.auth.api.signin;

/**
 * The stand-in always hands back the id token, e-mail and name its result Intent carries, so the
 * options request nothing further.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        /**
         * Returns empty options; everything requested on the builder is dropped, unlike Play
         * services.
         */
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
