// Stand-in for the Facebook SDK's AccessToken (com.facebook): a login's token and the identity it was issued for.
package com.facebook;

import android.app.ActivityThread;
import android.app.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * A token from a Facebook login. The tokens handed out are kept per Application, so that Firebase
 * Auth can check a token and learn its e-mail and name as Facebook would tell it.
 */
public final class AccessToken {

    private static Application owner;
    private static final Map<String, AccessToken> issued = new HashMap<>();
    private static AccessToken current;

    private final String token;
    private final String email;
    private final String name;

    AccessToken(String token, String email, String name) {
        this.token = token;
        this.email = email;
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    /** The token of the logged-in user, or null after logout. */
    public static synchronized AccessToken getCurrentAccessToken() {
        forCurrentApplication();
        return current;
    }

    /** Makes the token the logged-in one (null logs out); a new token is recorded as issued. */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        forCurrentApplication();
        current = token;
        if (token != null) {
            issued.put(token.token, token);
        }
    }

    /** The token issued in this Application with that text, or null for an unknown one. */
    public static synchronized AccessToken findIssuedToken(String token) {
        forCurrentApplication();
        return issued.get(token);
    }

    /** Starts afresh when the running Application is a new one. */
    private static void forCurrentApplication() {
        Application app = ActivityThread.currentApplication();
        // A new Application drops the current token in this stub, unlike the Facebook SDK, which
        // restores it from its cache when the app starts again.
        if (app != owner) {
            owner = app;
            issued.clear();
            current = null;
        }
    }
}
