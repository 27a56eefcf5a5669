package rating;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;

import com.app.conqr.R;

/**
 * Asks the user to rate the app. The dialog's buttons call the activity's rateNow and sendFeedback
 * handlers through android:onClick, so the activity passed in must have both.
 */
public class DialogUtils {

    // Every this many returns from a group, the rate dialog is shown.
    private static final int RETURNS_PER_REQUEST = 5;

    /**
     * Counts the calls in its own preferences and shows the rate dialog on every fifth one.
     */
    public static void showAppRater(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("appRater", Context.MODE_PRIVATE);
        int count = prefs.getInt("returnCount", 0) + 1;
        prefs.edit().putInt("returnCount", count).apply();
        if (count % RETURNS_PER_REQUEST == 0) {
            showRateDialog(activity);
        }
    }

    public static void showRateDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_app);
        dialog.setCancelable(true);

        // A button reports its click to the accessibility delegate right after its onClick
        // handler has run, so the dialog closes once the activity has handled the tap.
        View.AccessibilityDelegate closeAfterClick = new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                super.sendAccessibilityEvent(host, eventType);
                if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                    dialog.dismiss();
                }
            }
        };
        dialog.findViewById(R.id.bt_rate_now).setAccessibilityDelegate(closeAfterClick);
        dialog.findViewById(R.id.bt_send_feedback).setAccessibilityDelegate(closeAfterClick);
        dialog.show();
    }
}
