// Stand-in for the Facebook SDK's LoginButton (com.facebook.login.widget): a button that starts the login stand-in.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.facebook.login.LoginStandInActivity;

/** On click, starts LoginStandInActivity for result from the Activity that shows the button. */
public class LoginButton extends Button {

    private String[] permissions = new String[0];

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TextUtils.isEmpty(getText())) {
            setText("Log in with Facebook");
        }
    }

    public void setPermissions(String... permissions) {
        this.permissions = permissions;
    }

    /** The login result reaches the callback when the Activity passes it to the manager. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LoginStandInActivity.REQUEST_CODE, callback);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, LoginStandInActivity.class);
        intent.putExtra(LoginStandInActivity.EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, LoginStandInActivity.REQUEST_CODE);
        return true;
    }
}
