/*
 * Spaces RecyclerView grid items and, when hasDivider is set, paints a horizontal line above each
 * one. getItemOffsets takes the column from the adapter position modulo spanCount and splits the
 * horizontal spacing so that edge items and gaps between items all get one full spacing. With
 * dividers it reserves dividerHeight extra space on top, and onDraw paints the line_horizontal
 * drawable into that band across the full screen width.
 */
package io.github.tellerel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.github.tellerel.R;

public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private final int dividerHeight;
    private final boolean hasDivider;
    private final int spanCount;
    private final int spacing;
    private final int screenWidth;
    private final Drawable divider;

    public GridItemDecoration(Context context, int spanCount, int spacing, boolean hasDivider) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.divider = ContextCompat.getDrawable(context, R.drawable.line_horizontal);
        this.hasDivider = hasDivider;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        // 2 dp rounded to whole pixels; density 2.75 gives 5.5, which rounds to 6.
        dividerHeight = Math.round(density * 2f);
        screenWidth = metrics.widthPixels;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        // With spacing 12 and spanCount 3, columns get left/right offsets 12/4, 8/8 and 4/12, so
        // each gap between neighbours adds up to 12.
        outRect.left = Math.round((float) (spacing * (spanCount - column)) / spanCount);
        outRect.right = Math.round((float) (spacing * (column + 1)) / spanCount);
        if (hasDivider) {
            outRect.top = spacing + dividerHeight;
            outRect.bottom = spacing;
        } else {
            // Without dividers each vertical side gets spacing minus a third by integer division,
            // so spacing 12 gives 8.
            outRect.top = spacing - spacing / 3;
            outRect.bottom = spacing - spacing / 3;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (hasDivider) {
                // The child's top minus its margin and the whole top offset is the top of its
                // decorated area, so the line fills the first dividerHeight pixels there and
                // leaves one spacing between line and item.
                int top = child.getTop() - params.topMargin - spacing - dividerHeight;
                int bottom = top + dividerHeight;
                divider.setBounds(0, top, screenWidth, bottom);
                divider.draw(c);
            }
        }
    }
}
