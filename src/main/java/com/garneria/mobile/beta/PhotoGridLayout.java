/*
 * Lays out children in up to three equal columns, choosing the column count from the available
 * width and the widest minimum any PhotoTile asks for. Each measure pass recomputes the cell
 * width, places each child by its index into a row and column, and sets gaps on all but the last
 * column before GridLayout measures.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;

final class PhotoGridLayout extends GridLayout {
    private final int gap;
    PhotoGridLayout(Context context) {
        super(context);
        setColumnCount(3);
        // The gap is 6 dp in pixels, used both between columns and below each row.
        gap = Math.round(getResources().getDisplayMetrics().density * 6f);
        setTag("native-photo-grid");
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int minimum = Math.round(112f * getResources().getDisplayMetrics().density);
        for (int index = 0; index < getChildCount(); index++)
            if (getChildAt(index) instanceof PhotoTile)
                minimum = Math.max(minimum, ((PhotoTile) getChildAt(index)).minimumCellWidth());
        // Fits as many minimum-width cells plus gaps as possible, from 1 to 3; 360 px available,
        // minimum 112 and gap 6 give 366/118 = 3 columns.
        int columns = Math.max(1, Math.min(3, (available + gap) / Math.max(1, minimum + gap)));
        // The leftover width is shared evenly: (360 − 2×6) / 3 = 116 px per cell.
        int cell = Math.max(1, (available - gap * (columns - 1)) / columns);
        boolean changed = getColumnCount() != columns;
        // The count is raised before the specs are reassigned and lowered only after them, so no
        // child's column ever lies beyond the current count.
        if (columns > getColumnCount()) setColumnCount(columns);
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            GridLayout.LayoutParams params = (GridLayout.LayoutParams) child.getLayoutParams();
            int column = index % columns;
            int right = column == columns - 1 ? 0 : gap;
            // Tiles size their own height; other children become square cells.
            int height = child instanceof PhotoTile ? LayoutParams.WRAP_CONTENT : cell;
            // Params are replaced only when something differs, so a steady layout does not call
            // setLayoutParams on every measure.
            if (changed || params.width != cell || params.height != height
                || params.rightMargin != right || params.bottomMargin != gap) {
                params.rowSpec = spec(index / columns);
                params.columnSpec = spec(column);
                params.width = cell;
                params.height = height;
                params.rightMargin = right;
                params.bottomMargin = gap;
                params.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
                child.setLayoutParams(params);
            }
        }
        if (columns < getColumnCount()) setColumnCount(columns);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
