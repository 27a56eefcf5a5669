/*
 * Both directions go through animateHeight, which drives the view's LayoutParams.height with a
 * ValueAnimator over 300 ms and restores the original height setting at the end. expand measures
 * the target height itself, since a GONE view has none; collapse starts from the current laid-out
 * height.
 */
package app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Opens and closes a view by animating its height. Callers tell the state by visibility alone, so
 * an open view ends VISIBLE and a closed one GONE.
 */
public class ExpandCollapseUtils {

    private static final long DURATION = 300;

    /**
     * Makes the view VISIBLE at once and grows it from 0 to its full height.
     */
    public static void expand(View view) {
        view.setVisibility(View.VISIBLE);

        // The full height is measured within the parent's width, once the parent has one.
        View parent = (View) view.getParent();
        // Without a laid-out parent the width is unbounded, so wrapping text measures as one line
        // and the height can come out short.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        if (parent != null && parent.getWidth() > 0) {
            // The width is capped at the parent's inner width: 1080 less 32 and 32 of padding
            // gives 1016.
            widthSpec = View.MeasureSpec.makeMeasureSpec(
                    parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight(), View.MeasureSpec.AT_MOST);
        }
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        animateHeight(view, 0, view.getMeasuredHeight(), View.VISIBLE);
    }

    /**
     * Shrinks the view to height 0 and then makes it GONE.
     */
    public static void collapse(View view) {
        animateHeight(view, view.getHeight(), 0, View.GONE);
    }

    /**
     * Animates the height through the layout params, then gives the view back its own height
     * setting and the given visibility.
     */
    private static void animateHeight(final View view, int from, int to, final int endVisibility) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        // Kept so that a view set to WRAP_CONTENT or MATCH_PARENT returns to that setting, not to
        // a fixed pixel height, once the animation ends.
        final int ownHeight = params.height;
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The shared params object is changed in place, and requestLayout makes the parent
                // lay out again with each new height.
                params.height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                params.height = ownHeight;
                view.setVisibility(endVisibility);
                view.requestLayout();
            }
        });
        animator.start();
    }
}
