/*
 * Builds a rate-the-app dialog from dialog_rate_app, without a title and cancelable, and wires its
 * two buttons to HomeActivity. showAppRater simply calls showRateDialog. The activity passed in
 * must be a HomeActivity, because it is cast before the buttons are wired.
 */
package rating;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.app.conqr.HomeActivity;
import com.app.conqr.R;

/**
 * Asks the user to rate the app. The dialog's buttons close it and hand the tap to HomeActivity's
 * rateNow and sendFeedback handlers.
 */
public class DialogUtils {

    /**
     * Shows the rate dialog when the user comes back from a group.
     */
    public static void showAppRater(Activity activity) {
        showRateDialog(activity);
    }

    public static void showRateDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_app);
        dialog.setCancelable(true);

        // Any other Activity makes this cast throw ClassCastException before the dialog is shown.
        final HomeActivity home = (HomeActivity) activity;
        dialog.findViewById(R.id.bt_rate_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button dismisses the dialog before calling the handler, so the dialog is
                // closed whatever the handler then does.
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
