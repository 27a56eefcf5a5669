/*
 * A single static hook that gives the com.firebase.client library the application context rather
 * than the caller's, so the client holds a context that lives as long as the app.
 */
package app.util;

import android.content.Context;

import com.firebase.client.Firebase;

/**
 * Prepares the legacy database client for the screens that write through it.
 */
public class AppInitializer {

    /**
     * Gives the client the application context. Screens call this in every onCreate, so a repeated
     * call only sets the same context again.
     */
    public static void initialize(Context context) {
        Firebase.setAndroidContext(context.getApplicationContext());
    }
}
