/*
 * Builds the views for the atelier screens: icon badges, caption rows, feature tiles, tappable
 * route rows and an empty-state page, plus Grid, a layout that fits as many equal-width columns as
 * the width allows. The builders take the MainActivity for its text, column and dp helpers, and
 * they wire each clickable view to a Runnable from the caller. Grid must be measured before it is
 * laid out, because onLayout reuses the column count, cell width and row heights that onMeasure
 * stores.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AtelierUi {
    static final int SLATE = BrandPalette.ACCENT_BLUE;
    static final int AMBER = BrandPalette.ACCENT_GOLD;
    static final int ROSE = BrandPalette.ACCENT_VIOLET;

    /**
     * Delegates to AdaptiveUi.dp; Grid calls it because it has only a Context, not the activity.
     */
    static int dp(Context context, int value) { return AdaptiveUi.dp(context, value); }

    static View badge(Context context, String icon, int tint) {
        FrameLayout badge = new FrameLayout(context);
        // The background uses the soft partner of the tint from BrandPalette.softFor, for example
        // BLUE_SOFT behind an ACCENT_BLUE icon.
        badge.setBackground(ShopStyle.bg(context, BrandPalette.softFor(tint), 14));
        badge.addView(new ShopStyle.Icon(context, icon, tint),
                new FrameLayout.LayoutParams(dp(context, 24), dp(context, 24), Gravity.CENTER));
        // The badge is hidden from accessibility; the tile or row that holds it carries the title
        // as text or as its content description.
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return badge;
    }

    static LinearLayout caption(MainActivity a, String value, String icon) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(new ShopStyle.Icon(a, icon, AMBER), new LinearLayout.LayoutParams(a.dp(15), a.dp(15)));
        TextView text = a.text(value, 11, false); text.setTextColor(BrandPalette.MUTED); text.setPadding(a.dp(6), 0, 0, 0);
        // Zero width with weight 1 lets the caption text take whatever width the icon leaves.
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    static View feature(MainActivity a, String title, String icon, int tint, String tag, Runnable open) {
        LinearLayout item = a.column(); item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setPadding(a.dp(3), a.dp(10), a.dp(3), a.dp(9)); item.setMinimumHeight(a.dp(84));
        // Focusable, with the title as content description, so the tile is announced as one item.
        item.setTag(tag); item.setFocusable(true); item.setContentDescription(title); SocialUi.quiet(item);
        item.addView(badge(a, icon, tint), new LinearLayout.LayoutParams(a.dp(40), a.dp(40)));
        TextView text = a.text(title, 11, false); text.setGravity(Gravity.CENTER); text.setPadding(0, a.dp(9), 0, 0);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the title spans the tile and centres
        // under the badge.
        item.addView(text, new LinearLayout.LayoutParams(-1, -2)); item.setOnClickListener(ignored -> open.run()); return item;
    }

    static View route(MainActivity a, String title, String detail, String icon, int tint, String tag, Runnable open) {
        LinearLayout row = new LinearLayout(a); row.setTag(tag); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(a.dp(12), a.dp(16), a.dp(12), a.dp(16)); row.setMinimumHeight(a.dp(82));
        SocialUi.quiet(row); row.addView(badge(a, icon, tint), new LinearLayout.LayoutParams(a.dp(46), a.dp(46)));
        LinearLayout copy = a.column(); copy.setPadding(a.dp(14), 0, a.dp(8), 0); copy.addView(a.text(title, 16, true));
        TextView subtitle = a.text(detail, 12, false); subtitle.setTextColor(BrandPalette.MUTED); subtitle.setPadding(0, a.dp(5), 0, 0); copy.addView(subtitle);
        // The copy column takes all the width between the badge and the trailing chevron.
        row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1)); row.addView(new ShopStyle.Icon(a, "chevron", BrandPalette.MUTED), new LinearLayout.LayoutParams(a.dp(16), a.dp(16)));
        row.setFocusable(true); row.setOnClickListener(ignored -> open.run()); return row;
    }

    static View empty(MainActivity a, String title, String detail, String icon, String actionLabel, Runnable action) {
        LinearLayout page = a.column(); page.setGravity(Gravity.CENTER_HORIZONTAL);
        page.setPadding(a.dp(16), a.dp(28), a.dp(16), a.dp(26)); page.setTag("atelier-empty");
        page.addView(new MaisonCommerce.EmptyArt(a, icon), new LinearLayout.LayoutParams(a.dp(128), a.dp(100)));
        TextView heading = a.text(title, 20, true); heading.setGravity(Gravity.CENTER); heading.setPadding(0, a.dp(22), 0, a.dp(10));
        page.addView(heading, new LinearLayout.LayoutParams(-1, -2)); TextView message = a.text(detail, 13, false);
        message.setTextColor(BrandPalette.MUTED); message.setGravity(Gravity.CENTER); page.addView(message, new LinearLayout.LayoutParams(-1, -2));
        // With no action, no button is added and actionLabel is ignored.
        if (action != null) {
            Button button = SocialUi.action(a, a.lang, actionLabel, true, action); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.topMargin = a.dp(22); params.gravity = Gravity.CENTER_HORIZONTAL; page.addView(button, params);
        }
        return page;
    }

    /**
     * Places children in rows of equal-width cells; each row is as tall as its tallest child, and
     * rows are separated by gap.
     */
    static final class Grid extends ViewGroup {
        /**
         * maximum caps the column count and minimum is the smallest cell width; both, like gap,
         * are in dp. square makes each cell as tall as it is wide.
         */
        final int maximum; final int minimum; final int gap; final boolean square;
        /**
         * Written by onMeasure and read by onLayout; heights holds one entry per row.
         */
        int columns; int cellWidth; final java.util.ArrayList<Integer> heights = new java.util.ArrayList<>();
        Grid(Context context, int maximum, int minimum, int gap, boolean square) {
            super(context); this.maximum = maximum; this.minimum = minimum; this.gap = gap; this.square = square;
        }
        void cell(View child) { addView(child, new ViewGroup.LayoutParams(-1, -2)); }
        @Override protected void onMeasure(int width, int height) {
            int measured = MeasureSpec.getSize(width); int spacing = dp(getContext(), gap);
            int available = Math.max(1, measured - getPaddingLeft() - getPaddingRight());
            // Adding one spacing to the width accounts for n cells needing only n-1 gaps. Example:
            // 1000 px available, 16 px spacing and a 160 px minimum give 1016 / 176 = 5 columns,
            // then maximum caps it; at least one column is kept even when the width is too small.
            columns = Math.max(1, Math.min(maximum, (available + spacing) / (dp(getContext(), minimum) + spacing)));
            // With 4 columns, cellWidth is (1000 - 3 * 16) / 4 = 238; leftover pixels from the
            // division stay unused.
            cellWidth = Math.max(1, (available - spacing * (columns - 1)) / columns); heights.clear();
            int used = getPaddingTop() + getPaddingBottom();
            for (int start = 0; start < getChildCount(); start += columns) {
                int rowHeight = 0;
                for (int index = start; index < Math.min(start + columns, getChildCount()); index++) {
                    View child = getChildAt(index);
                    // Children get exactly cellWidth; square cells also get that height, and other
                    // children choose their own height.
                    child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), square ? MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                }
                // Spacing is added only between rows, not after the last one.
                heights.add(rowHeight); used += rowHeight + (start + columns < getChildCount() ? spacing : 0);
            }
            setMeasuredDimension(resolveSize(measured, width), resolveSize(used, height));
        }
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int y = getPaddingTop(); int spacing = dp(getContext(), gap); boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
            for (int index = 0; index < getChildCount(); index++) {
                int column = index % columns; int row = index / columns;
                // In right-to-left layouts the column index is mirrored, so the first child sits
                // at the right edge.
                int x = getPaddingLeft() + (rtl ? columns - 1 - column : column) * (cellWidth + spacing); View child = getChildAt(index);
                child.layout(x, y, x + cellWidth, y + child.getMeasuredHeight());
                // y moves down at the end of each row, or after the last child, by that row's
                // stored height.
                if (column == columns - 1 || index == getChildCount() - 1) y += heights.get(row) + spacing;
            }
        }
    }

    private AtelierUi() {}
}
