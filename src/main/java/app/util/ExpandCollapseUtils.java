package app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Opens and closes a view by animating its height. Callers tell the state by visibility alone, so
 * an open view is VISIBLE and a closed one GONE.
 */
public class ExpandCollapseUtils {

    private static final long DURATION = 300;

    // The animation each view is running, so that a new one stops it and starts where it was.
    private static final Map<View, ValueAnimator> running = new WeakHashMap<>();

    /**
     * Makes the view VISIBLE at once and grows it to its full height. An open view stays open.
     */
    public static void expand(View view) {
        int from = view.getVisibility() == View.VISIBLE ? view.getHeight() : 0;
        stop(view);
        view.setVisibility(View.VISIBLE);

        // The full height is measured within the parent's width, once the parent has one.
        View parent = (View) view.getParent();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        if (parent != null && parent.getWidth() > 0) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(
                    parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight(), View.MeasureSpec.AT_MOST);
        }
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        animateHeight(view, from, view.getMeasuredHeight(), false);
    }

    /**
     * Shrinks the view to height 0 and then makes it GONE.
     */
    public static void collapse(View view) {
        int from = view.getVisibility() == View.GONE ? 0 : view.getHeight();
        stop(view);
        animateHeight(view, from, 0, true);
    }

    private static void stop(View view) {
        ValueAnimator animator = running.remove(view);
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * Animates the height through the layout params and gives the view back its own height
     * setting at the end, also when a newer animation stops this one.
     */
    private static void animateHeight(final View view, int from, int to, final boolean hideAtEnd) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        final int ownHeight = params.height;
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (running.get(view) == animation) {
                    running.remove(view);
                }
                params.height = ownHeight;
                if (hideAtEnd && !cancelled) {
                    view.setVisibility(View.GONE);
                }
                view.requestLayout();
            }
        });
        running.put(view, animator);
        animator.start();
    }
}
