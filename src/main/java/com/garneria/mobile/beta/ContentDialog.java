/*
 * Builds and shows a centered dialog with a title, a scrollable body from the caller and a row of
 * two buttons, sized so the buttons stay reachable when the soft keyboard shrinks the window. show
 * assembles a FitLayout panel holding the title, a ScrollView around the body and an Actions row,
 * then gives the panel the dialog's Window. FitLayout listens for global layout changes and
 * re-measures whenever the height from ContentField.visibleHeight changes. It gives the scroll
 * only the height left after padding, title and buttons, and drops the title when that remainder
 * gets small. Actions places the buttons side by side or stacks them, depending on whether their
 * estimated text widths fit.
 */
package com.garneria.mobile.beta;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class ContentDialog {
    static Dialog show(MainActivity activity, String title, View body, String neutralText, String primaryText, Runnable primary) {
        Dialog dialog = new Dialog(activity);
        FitLayout panel = new FitLayout(activity);
        panel.setTag("content-dialog");
        panel.setPadding(activity.dp(18), activity.dp(18), activity.dp(18), activity.dp(14));
        panel.setBackground(ShopStyle.bg(activity, -1, 18));

        TextView header = activity.text(title, 19, true);
        header.setPadding(0, 0, 0, activity.dp(12));
        header.setTag("content-dialog-title");

        ScrollView scroll = new ScrollView(activity);
        scroll.setTag("content-dialog-scroll");
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setPadding(0, 0, 0, activity.dp(8));
        // The -1 and -2 values are MATCH_PARENT and WRAP_CONTENT, so the body fills the width and
        // keeps its natural height inside the scroll.
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));

        Actions buttons = new Actions(activity);
        buttons.setTag("content-dialog-actions");
        Button cancel = activity.button(neutralText, false, dialog::dismiss);
        // The dialog is dismissed before primary runs, so the dismiss listener's keyboard hide has
        // already been triggered when the callback starts.
        Button confirm = activity.button(primaryText, true, () -> {
            dialog.dismiss();
            primary.run();
        });
        cancel.setTag("content-dialog-cancel");
        confirm.setTag("content-dialog-confirm");
        buttons.addView(cancel);
        buttons.addView(confirm);
        // The order matters: FitLayout.onMeasure reads child 0 as the title, 1 as the scroll and 2
        // as the actions.
        panel.addView(header);
        panel.addView(scroll);
        panel.addView(buttons);

        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        // refreshViewport uses this to re-apply the width cap, and it skips resizing when the
        // dialog has no window.
        panel.window = window;
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Clearing FLAG_ALT_FOCUSABLE_IM lets fields in the body open the keyboard.
            // ADJUST_RESIZE shrinks the window for the keyboard so FitLayout sees less height, and
            // ALWAYS_HIDDEN keeps the keyboard closed when the dialog opens.
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialog.setOnDismissListener(ignored -> ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(panel.getWindowToken(), 0));
        }
        // The panel takes focus itself, so no field in the body starts focused.
        panel.setFocusableInTouchMode(true);
        panel.requestFocus();
        dialog.show();
        // Gravity and size are set after show(). For example, with widthPixels 1000, dp(24)
        // yielding 72 and dp(600) yielding 1800, the width is min(928, 1800) = 928.
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            int max = activity.getResources().getDisplayMetrics().widthPixels - activity.dp(24);
            window.setLayout(Math.min(max, activity.dp(600)), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    /** Prioritizes confirmable actions while a visible keyboard reduces the viewport. */
    static final class FitLayout extends ViewGroup {
        private final MainActivity activity;
        Window window;
        /**
         * Last height seen by refreshViewport, so a layout pass is requested only when that height
         * changes.
         */
        private int lastVisible;
        /**
         * Kept in a field so the same listener instance can be removed again on detach.
         */
        private final ViewTreeObserver.OnGlobalLayoutListener fit = this::refreshViewport;

        FitLayout(MainActivity activity) {
            super(activity);
            this.activity = activity;
        }

        /**
         * Runs on every global layout. It resets the window width, as after a screen width change,
         * only when the width differs, and calls requestLayout only on a real height change,
         * because each layout fires this listener again.
         */
        private void refreshViewport() {
            int visible = ContentField.visibleHeight(this);
            if (window != null) {
                int width = Math.min(getResources().getDisplayMetrics().widthPixels - activity.dp(24),
                    activity.dp(600));
                if (window.getAttributes().width != width) {
                    window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                }
            }
            if (visible != lastVisible) { lastVisible = visible; requestLayout(); }
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            getViewTreeObserver().addOnGlobalLayoutListener(fit);
        }

        @Override protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnGlobalLayoutListener(fit);
            super.onDetachedFromWindow();
        }

        @Override protected LayoutParams generateDefaultLayoutParams() {
            return new LayoutParams(-1, -2);
        }

        /**
         * The height budget is the visible height minus dp(24), floored at dp(120) and capped by
         * the parent's limit unless that limit is UNSPECIFIED. Below dp(320) the top and bottom
         * padding shrink to dp(8).
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int contentWidth = Math.max(1, width - getPaddingLeft() - getPaddingRight());
            int visible = Math.max(activity.dp(120),
                ContentField.visibleHeight(this) - activity.dp(24));
            if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
                visible = Math.min(visible, MeasureSpec.getSize(heightSpec));
            }
            View title = getChildAt(0), scroll = getChildAt(1), actions = getChildAt(2);
            boolean compact = visible < activity.dp(320);
            int top = compact ? activity.dp(8) : activity.dp(18), bottom = compact ? activity.dp(8) : activity.dp(14);
            if (getPaddingTop() != top || getPaddingBottom() != bottom)
                setPadding(getPaddingLeft(), top, getPaddingRight(), bottom);
            title.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            actions.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Height left for the scroll once padding, buttons and title are taken out.
            int available = visible - getPaddingTop() - getPaddingBottom()
                - actions.getMeasuredHeight() - title.getMeasuredHeight();
            // With a budget of 600, visible/3 is 200, so the title hides when less than 200
            // remains, or less than dp(80) if that is smaller.
            boolean hideTitle = available < Math.min(activity.dp(80), visible / 3);
            if (title.getVisibility() != (hideTitle ? GONE : VISIBLE))
                title.setVisibility(hideTitle ? GONE : VISIBLE);
            // Re-measuring to an exact height of 0 keeps the hidden title's old height out of the
            // sums below.
            if (hideTitle) title.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            // Integer.MIN_VALUE is the AT_MOST mode bits, so a short body keeps its own height and
            // a long one is capped and scrolls.
            scroll.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, visible - getPaddingTop() - getPaddingBottom()
                    - title.getMeasuredHeight() - actions.getMeasuredHeight()), Integer.MIN_VALUE));
            setMeasuredDimension(width, getPaddingTop() + getPaddingBottom()
                + title.getMeasuredHeight() + scroll.getMeasuredHeight() + actions.getMeasuredHeight());
        }

        /**
         * Stacks the children top to bottom in index order at their measured heights; a hidden
         * title measures 0 and takes no space.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int y = getPaddingTop();
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                child.layout(getPaddingLeft(), y, right - left - getPaddingRight(),
                    y + child.getMeasuredHeight());
                y += child.getMeasuredHeight();
            }
        }
    }

    /** Keeps confirmation actions in view on narrow touch screens and large fonts. */
    static final class Actions extends LinearLayout {
        private final MainActivity activity;
        /**
         * Stays null until the first measure, so that pass always installs layout params.
         */
        private Boolean stacked;

        Actions(MainActivity activity) {
            super(activity);
            this.activity = activity;
            setPadding(0, activity.dp(8), 0, 0);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int available = MeasureSpec.getSize(widthSpec);
            int[] widths = new int[getChildCount()];
            int total = 0;
            for (int index = 0; index < getChildCount(); index++) {
                // Every child is cast to Button, so only buttons may be added. Each width estimate
                // is text width plus compound padding plus dp(8), at least dp(48).
                Button button = (Button) getChildAt(index);
                widths[index] = Math.max(activity.dp(48), Math.round(button.getPaint()
                    .measureText(button.getText().toString())) + button.getCompoundPaddingLeft()
                    + button.getCompoundPaddingRight() + activity.dp(8));
                total += widths[index];
            }
            // With estimates of 300 and 350 and a dp(8) gap of 24, the row needs 674, so an
            // available width of 600 stacks the buttons.
            boolean vertical = available < total + activity.dp(8) * (getChildCount() - 1);
            // Params are replaced only when the orientation flips, because setLayoutParams
            // requests another layout.
            if (stacked == null || stacked != vertical) {
                stacked = vertical;
                setOrientation(vertical ? VERTICAL : HORIZONTAL);
                for (int index = 0; index < getChildCount(); index++) {
                    // In a row each button has width 0 and a weight equal to its estimate, so
                    // spare width is shared in proportion. When stacked each button fills the
                    // width with no weight. The first button gets the gap as a right margin in a
                    // row and as a bottom margin when stacked.
                    LayoutParams params = new LayoutParams(
                        vertical ? -1 : 0, -2, vertical ? 0 : widths[index]);
                    params.rightMargin = index == 0 ? (vertical ? 0 : activity.dp(8)) : 0;
                    params.bottomMargin = index == 0 ? (vertical ? activity.dp(6) : 0) : 0;
                    getChildAt(index).setLayoutParams(params);
                }
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
