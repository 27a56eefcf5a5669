// Stand-in for the Facebook SDK's CallbackManager (com.facebook): hands login results to the registered callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;
import com.facebook.login.LoginStandInActivity;

import java.util.HashMap;
import java.util.Map;

/** Routes an activity result to the FacebookCallback registered for its request code. */
public class CallbackManager {

    private final Map<Integer, FacebookCallback<LoginResult>> callbacks = new HashMap<>();

    private CallbackManager() {
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Used by LoginButton to have its login results delivered to the callback. */
    public void registerCallback(int requestCode, FacebookCallback<LoginResult> callback) {
        callbacks.put(requestCode, callback);
    }

    /**
     * Reads a result of LoginStandInActivity: an error extra gives onError, RESULT_OK with an
     * access token gives onSuccess, anything else onCancel. False for a request code no callback
     * is registered for.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        String error = data == null ? null : data.getStringExtra(LoginStandInActivity.EXTRA_ERROR);
        String token = data == null ? null : data.getStringExtra(LoginStandInActivity.EXTRA_ACCESS_TOKEN);
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK && token != null) {
            // This token carries e-mail and name from the extras but no user id, permissions or
            // expiry, which the SDK's AccessToken has.
            AccessToken accessToken = new AccessToken(token,
                    data.getStringExtra(LoginStandInActivity.EXTRA_EMAIL),
                    data.getStringExtra(LoginStandInActivity.EXTRA_NAME));
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
