/*
 * Converts a dp spacing to pixels once, then gives every cell the same inset on all four sides.
 */
package com.galbetra.FrasesDeLluvia;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/** Leaves a gap of the given size (in dp) between the cells of a grid. */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpace;

    public SpacingItemDecoration(Context context, float spaceDp) {
        float space = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spaceDp,
                context.getResources().getDisplayMetrics());
        // Each cell takes half the gap on every side, so two neighbours add up to the full gap;
        // for example, 8dp at density 2 is 16px, which gives 8px per side, 16px between cells and
        // 8px at the outer edges.
        halfSpace = Math.round(space / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpace, halfSpace, halfSpace, halfSpace);
    }
}
