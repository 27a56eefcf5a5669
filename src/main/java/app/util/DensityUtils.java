/*
 * Stateless static helpers. The two arrow methods agree on 180 degrees for expanded and 0 for
 * collapsed, so a row set on bind and later tapped turns between the same two angles.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

/**
 * Small view helpers shared by the screens: status bar colour, drawable images, dp sizes and the
 * expand arrow of expandable rows.
 */
public class DensityUtils {

    // How long the expand arrow takes to turn, in milliseconds.
    private static final long ARROW_DURATION = 200;

    /**
     * Colours the status bar with a colour resource, e.g. R.color.colorPrimary.
     */
    public static void setSystemBarColor(Activity activity, int colorRes) {
        // setStatusBarColor takes effect only when the window draws the system bar backgrounds, so
        // the flag is added first.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }

    /**
     * Shows a drawable resource. 0, what getIdentifier returns for an unknown name, leaves the view
     * empty.
     */
    public static void loadImage(Context context, ImageView imageView, int drawableRes) {
        if (drawableRes == 0) {
            imageView.setImageDrawable(null);
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, drawableRes));
        }
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 4 dp at density 2.625 is 10.5, which becomes 11.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Turns the arrow up for an expanded row and down otherwise. Without animate it is set at once,
     * as a recycled row needs on bind.
     */
    public static void setExpandButtonState(boolean expanded, ImageButton button, boolean animate) {
        if (animate) {
            animateExpandButton(expanded, button);
        } else {
            // Cancelling first stops a rotation still running from an earlier bind from
            // overwriting the angle set here.
            button.animate().cancel();
            button.setRotation(expanded ? 180f : 0f);
        }
    }

    /**
     * Turns the arrow to the state a tap has just chosen.
     */
    public static void animateExpandButton(boolean expand, View button) {
        // rotation animates to an absolute angle. A repeated tap in the same state changes
        // nothing, and a tap mid-turn goes on from the current angle.
        button.animate().setDuration(ARROW_DURATION).rotation(expand ? 180f : 0f);
    }
}
