/*
 * Sizes a sheet whose height is capped at 88% of the screen. Viewport, a ScrollView holding one
 * Panel, works out the height available and stores it in panel.availableHeight before measuring
 * its child, so Panel reads it during the same pass. Panel stacks its children vertically. When it
 * has a scroller child, the fixed children are measured first and the scroller gets the height
 * that remains. If fewer than 96dp would remain, wholeScroll is set, the scroller takes its full
 * height and the outer Viewport scrolls the whole panel.
 */
package com.garneria.mobile.beta;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class SheetLayout {
    /**
     * Converts dp to pixels with rounding; at density 2.75, 96dp becomes 264 pixels.
     */
    static int dp(final Activity activity, final int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    static final class Viewport extends ScrollView {
        final Activity host;
        final Panel panel;

        Viewport(final Activity activity, final Panel sheet) {
            super(activity);
            host = activity;
            panel = sheet;
            setTag("sheet-viewport");
            setFillViewport(false);
            setVerticalScrollBarEnabled(false);
            setClipToPadding(false);
            setBackground(MaisonUi.shape(activity, -520, 24, true));
            // Clips content to the outline of the background shape, so children follow its edges.
            setClipToOutline(true);
            addView(sheet, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        @Override protected void onMeasure(final int widthSpec, final int heightSpec) {
            // With heightPixels 2000 the cap is 1760; an AT_MOST 1500 spec gives 1500 available,
            // and an UNSPECIFIED spec gives 1760.
            final int cap = Math.round(host.getResources().getDisplayMetrics().heightPixels * 0.88f);
            final int mode = MeasureSpec.getMode(heightSpec);
            final int available = mode == MeasureSpec.UNSPECIFIED ? cap
                    : Math.min(cap, MeasureSpec.getSize(heightSpec));
            // Kept at least 1 so Panel always uses this value instead of its own 88% fallback.
            panel.availableHeight = Math.max(1, available);
            // An EXACTLY spec is passed through uncapped; otherwise the child may be no taller
            // than the available height.
            final int viewportHeight = mode == MeasureSpec.EXACTLY ? heightSpec
                    : MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST);
            super.onMeasure(widthSpec, viewportHeight);
        }
    }

    static final class Panel extends LinearLayout {
        final Activity host;
        ScrollView scroller;
        boolean wholeScroll;
        int availableHeight;
        Panel(final Activity activity) {
            super(activity);
            host = activity;
            setOrientation(VERTICAL);
        }
        @Override protected void onMeasure(final int widthSpec, final int heightSpec) {
            // Without a scroller the panel measures like a plain vertical LinearLayout.
            if (scroller == null) { super.onMeasure(widthSpec, heightSpec); return; }
            final int maximumWidth = dp(host, 600);
            // An unspecified width becomes the screen width, but no more than 600dp.
            final int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                    ? Math.min(host.getResources().getDisplayMetrics().widthPixels, maximumWidth)
                    : MeasureSpec.getSize(widthSpec);
            final int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            // availableHeight is zero until a Viewport has measured this panel, so it then falls
            // back to 88% of the screen.
            final int cap = availableHeight > 0 ? availableHeight
                    : Math.round(host.getResources().getDisplayMetrics().heightPixels * .88f);
            final int constrainedHeight = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                    ? cap : Math.min(cap, MeasureSpec.getSize(heightSpec));
            int requested = getPaddingTop() + getPaddingBottom();
            for (int index = 0; index < getChildCount(); ++index) {
                final View child = getChildAt(index);
                if (child == scroller || child.getVisibility() == GONE) continue;
                final LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) child.getLayoutParams();
                // Each fixed child gets the exact width and an unspecified height, so it reports
                // its natural height; margins and padding are subtracted from the width.
                measureChildWithMargins(child, childWidth, 0,
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
                final int occupied = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
                requested += occupied;
            }
            final LinearLayout.LayoutParams scrollParams=(LinearLayout.LayoutParams) scroller.getLayoutParams();
            // For example, a 1500 limit, 900 of fixed content and 20 of scroller margins leave
            // 580, never below zero.
            final int scrollAvailable = Math.max(0, constrainedHeight - requested
                    - scrollParams.topMargin - scrollParams.bottomMargin);
            // At density 3, 96dp is 288: with 1300 of fixed content and a 1500 limit, 1588 > 1500,
            // so the whole panel scrolls instead of the scroller alone.
            wholeScroll = dp(host, 96) + requested > constrainedHeight;
            // The width spec respects the scroller's own width parameter and margins. In
            // whole-scroll mode the height is left unspecified, so the scroller shows all its
            // content.
            scroller.measure(getChildMeasureSpec(childWidth,
                    getPaddingLeft() + getPaddingRight() + scrollParams.leftMargin + scrollParams.rightMargin,
                    scrollParams.width),
                    MeasureSpec.makeMeasureSpec(wholeScroll ? 0 : scrollAvailable,
                            wholeScroll ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST));
            requested += scrollParams.topMargin + scroller.getMeasuredHeight() + scrollParams.bottomMargin;
            // In whole-scroll mode the height can exceed the limit, which is what lets the
            // Viewport scroll the panel.
            setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(requested, heightSpec));
        }
        /**
         * Children are stacked in order with their vertical margins; weights and vertical gravity
         * are not applied, and GONE children take no space.
         */
        @Override protected void onLayout(final boolean changed, final int left, final int top,
                                    final int right, final int bottom) {
            int cursor = getPaddingTop();
            final int contentRight = right - left - getPaddingRight();
            final int innerWidth = contentRight - getPaddingLeft();
            for (int index = 0; index < getChildCount(); ++index) {
                final View child = getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                final LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) child.getLayoutParams();
                final int childTop = cursor + params.topMargin;
                int x = getPaddingLeft() + params.leftMargin;
                // A negative gravity, LinearLayout's unset value, is treated as START, and START
                // or END is turned into left or right by the layout direction.
                final int horizontalGravity = Gravity.getAbsoluteGravity(
                        params.gravity < 0 ? Gravity.START : params.gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
                // For example, an inner width of 1000, no margins and a 400 wide child give x =
                // paddingLeft + 300.
                if (horizontalGravity == Gravity.CENTER_HORIZONTAL)
                    x = getPaddingLeft() + params.leftMargin + (innerWidth - params.leftMargin
                            - params.rightMargin - child.getMeasuredWidth()) / 2;
                else if (horizontalGravity == Gravity.RIGHT)
                    x = right - left - getPaddingRight() - params.rightMargin - child.getMeasuredWidth();
                child.layout(x, childTop, x + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
                cursor = childTop + child.getMeasuredHeight() + params.bottomMargin;
            }
        }
    }

    private SheetLayout() { }
}
