/*
 * Paints one divider per row, except the last, over the list after its rows are drawn. It uses the
 * theme's listDivider drawable, read once in the constructor. For each attached child it takes the
 * decorated bounds, margins included, and adds the child's translation so the line follows rows
 * that move during item animations. The line is stretched across the list's padded width, or its
 * padded height for a horizontal list. bounds is one Rect reused for every row and frame, so no
 * allocation happens while drawing.
 */
package app.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider between the rows of a list. It takes no space of its own: the
 * line lies on the bottom edge of each row's space (the right edge for a horizontal list), where
 * DividerItemDecoration draws the same line, so the two together and repeated additions still show
 * one line.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int orientation;
    private final Rect bounds = new Rect();

    /**
     * orientation is the list's: LinearLayoutManager.VERTICAL or HORIZONTAL.
     */
    public DividerDecoration(Context context, int orientation) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        this.orientation = orientation;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // A theme without listDivider leaves divider null, and then nothing is drawn at all.
        if (divider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Only between rows: none after the last one.
            if (position == RecyclerView.NO_POSITION || position == state.getItemCount() - 1) {
                continue;
            }
            parent.getDecoratedBoundsWithMargins(child, bounds);
            if (orientation == LinearLayoutManager.VERTICAL) {
                int bottom = bounds.bottom + Math.round(child.getTranslationY());
                // The line reaches up from the row's bottom edge by its intrinsic height. A row
                // ending at 120 px with a 2 px drawable gets top 118 and bottom 120, so it lies
                // inside the row's own space.
                divider.setBounds(parent.getPaddingLeft(), bottom - divider.getIntrinsicHeight(),
                        parent.getWidth() - parent.getPaddingRight(), bottom);
            } else {
                int right = bounds.right + Math.round(child.getTranslationX());
                divider.setBounds(right - divider.getIntrinsicWidth(), parent.getPaddingTop(),
                        right, parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(canvas);
        }
    }
}
