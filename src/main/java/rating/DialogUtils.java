package rating;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;

import com.app.conqr.HomeActivity;
import com.app.conqr.R;

/**
 * Asks the user to rate the app. The dialog's buttons close it and hand the tap to HomeActivity's
 * rateNow and sendFeedback handlers.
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

        final HomeActivity home = (HomeActivity) activity;
        dialog.findViewById(R.id.bt_rate_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                home.rateNow(v);
            }
        });
        dialog.findViewById(R.id.bt_send_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                home.sendFeedback(v);
            }
        });
        dialog.show();
    }
}
