/*
 * Holds no state and adds no logic, so the result and any exception are exactly those of
 * ContextCompat.checkSelfPermission.
 */
package app.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Checks runtime permissions for the screens that ask for them.
 */
public class PermissionChecker {

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED, as ContextCompat does.
     */
    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
