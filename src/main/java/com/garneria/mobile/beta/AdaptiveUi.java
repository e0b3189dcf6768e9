package com.garneria.mobile.beta;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.os.Build;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.IntSupplier;

/**
 * Layout primitives shared by every screen: density, the text and button bases, the responsive
 * grid, the media frame, edge-to-edge insets and the scroll page.
 */
final class AdaptiveUi {
    static int dp(Context context, int value) { return MaisonUi.dp(context, value); }

    /**
     * Base of all app text. Long German and French words may hyphenate instead of overflowing
     * narrow grid cells and tab labels.
     */
    static class Text extends TextView {
        Text(Context context) {
            super(context);
            setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
        }
    }

    /** Base of every app button; MaisonUi.apply gives it its look. */
    static class Action extends Button {
        Action(Context context) { super(context); }
    }

    /**
     * Keeps its height at width × ratio, capped at maxDp. For example, a 170 dp wide frame with
     * ratio .96 and a 208 dp cap is 163 dp tall. Children sized MATCH_PARENT fill it exactly.
     */
    static final class Media extends FrameLayout {
        final float ratio;
        final int maximum;

        Media(Context context, float ratio, int maxDp) {
            super(context);
            this.ratio = ratio;
            maximum = dp(context, maxDp);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // An unspecified width has no size to scale, so the frame takes its cap.
            int height = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? maximum
                    : Math.min(maximum, Math.round(MeasureSpec.getSize(widthSpec) * ratio));
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Lays its cells out in rows of equal-width columns, rebuilding the rows whenever the
     * available width yields a different column count (1 to maxColumns). The minimum cell width
     * is read again on every measure, so a supplier that follows the font scale takes effect.
     */
    static final class Grid extends LinearLayout {
        final ArrayList<View> cells = new ArrayList<View>();
        final int maxColumns;
        final IntSupplier minimum;
        final int gap;
        int columns = -1;

        Grid(Context context, int maxColumns, IntSupplier minCellWidthPx, int gapDp) {
            super(context);
            this.maxColumns = maxColumns;
            minimum = minCellWidthPx;
            gap = dp(context, gapDp);
            setOrientation(VERTICAL);
        }

        /**
         * Cells keep insertion order, and that order fills the rows left to right.
         */
        void cell(View value) {
            cells.add(value);
            columns = -1;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // At least 1, so a zero or unspecified width still gives one column. Example: 400px
            // wide, 130px cells and 3px gaps give (400 + 3) / (130 + 3) = 3 columns.
            int width = Math.max(1, MeasureSpec.getSize(widthMeasureSpec)
                    - getPaddingLeft() - getPaddingRight());
            int next = Math.max(1, Math.min(maxColumns, (width + gap)
                    / Math.max(1, minimum.getAsInt() + gap)));
            if (next != columns) {
                // Detaching the cells drops focus, so it is restored after the rebuild.
                View focused = findFocus();
                // Each cell must leave its old row first, since a view can have only one parent.
                for (View value : cells) {
                    if (value.getParent() instanceof ViewGroup)
                        ((ViewGroup) value.getParent()).removeView(value);
                }
                removeAllViews();
                columns = next;
                for (int start = 0; start < cells.size(); start += columns) {
                    LinearLayout row = new LinearLayout(getContext());
                    row.setBaselineAligned(false);
                    row.setGravity(Gravity.TOP);
                    for (int column = 0; column < columns; column++) {
                        int index = start + column;
                        // A short last row is padded with Space views, so its cells keep the same
                        // width as cells in full rows.
                        View value = index < cells.size() ? cells.get(index) : new Space(getContext());
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                                0, LayoutParams.MATCH_PARENT, 1);
                        if (column < columns - 1) param.rightMargin = gap;
                        row.addView(value, param);
                    }
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    if (start + columns < cells.size()) param.bottomMargin = gap;
                    addView(row, param);
                }
                if (focused != null) focused.post(focused::requestFocus);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    static void insets(Activity activity, View root) {
        insets(activity.getWindow(), root);
    }

    /**
     * Draws the window edge to edge and pads root by its current padding plus the system bars,
     * the display cutout and, from API 30, the keyboard, so the bottom controls stay reachable.
     */
    static void insets(Window window, View root) {
        // Without this, insets are not delivered to the root on API 30+.
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false);
        int left = root.getPaddingLeft(), top = root.getPaddingTop();
        int right = root.getPaddingRight(), bottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((view, edges) -> {
            int l, t, r, b;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = edges.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets ime = edges.getInsets(WindowInsets.Type.ime());
                l = bars.left; t = bars.top; r = bars.right; b = Math.max(bars.bottom, ime.bottom);
            } else {
                l = edges.getSystemWindowInsetLeft(); t = edges.getSystemWindowInsetTop();
                r = edges.getSystemWindowInsetRight(); b = edges.getSystemWindowInsetBottom();
            }
            view.setPadding(left + l, top + t, right + r, bottom + b);
            return edges;
        });
    }

    /**
     * Vertical page scroller whose direct child is the page. A page without padding gets the page
     * margins: 16 dp at the sides, widened on large screens so the content stays at most 720 dp
     * wide (a 1000 dp wide tablet gets 140 dp).
     */
    static ScrollView page(Activity activity, LinearLayout child) {
        ScrollView page = new ScrollView(activity);
        page.setFillViewport(true);
        if (child.getPaddingLeft() == 0 && child.getPaddingTop() == 0
                && child.getPaddingRight() == 0 && child.getPaddingBottom() == 0) {
            int side = dp(activity, Math.max(16,
                    (activity.getResources().getConfiguration().screenWidthDp - 720) / 2));
            child.setPadding(side, dp(activity, 12), side, dp(activity, 24));
        }
        page.addView(child, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return page;
    }

    private AdaptiveUi() {
    }
}
