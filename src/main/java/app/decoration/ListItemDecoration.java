/*
 * Adds a fixed 4 dp gap above each row except the first, or to its left for a horizontal list. The
 * gap is converted to pixels once in the constructor, using the screen density.
 */
package app.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a small gap between the items of a list, so that rows do not touch. Only the first
 * ListItemDecoration added to a list gives space, so adding it again does not widen the gaps.
 */
public class ListItemDecoration extends RecyclerView.ItemDecoration {

    private static final int SPACE_DP = 4;

    private final int space;
    private final int orientation;

    /**
     * orientation is the list's: LinearLayoutManager.VERTICAL or HORIZONTAL.
     */
    public ListItemDecoration(Context context, int orientation) {
        this.space = Math.round(SPACE_DP * context.getResources().getDisplayMetrics().density);
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Position 0 and rows without an adapter position get no offset. An instance that is not
        // the first ListItemDecoration on the list gives none either.
        if (parent.getChildAdapterPosition(view) <= 0 || !isFirstOfItsKind(parent)) {
            return;
        }
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.top = space;
        } else {
            outRect.left = space;
        }
    }

    private boolean isFirstOfItsKind(RecyclerView parent) {
        // Scans in the order decorations were added and answers at the first ListItemDecoration
        // found, so only that one returns true.
        for (int i = 0; i < parent.getItemDecorationCount(); i++) {
            if (parent.getItemDecorationAt(i) instanceof ListItemDecoration) {
                return parent.getItemDecorationAt(i) == this;
            }
        }
        return false;
    }
}
