package com.garneria.mobile.beta;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Bottom sheet of tappable actions, each an icon, a title and a one-line description. Works from
 * any Activity, so the chat and club screens use it too.
 */
final class ActionSheet {
    static final class Item {
        final String icon;
        final String label;
        final String detail;
        final Runnable action;
        String tag;
        boolean destructive;

        /**
         * icon is a ShopStyle glyph name; detail may be "" to leave out the description line.
         */
        Item(String icon, String label, String detail, Runnable action) {
            this.icon = icon;
            this.label = label;
            this.detail = detail;
            this.action = action;
        }

        /** Tags the row view, so it can be found with findViewWithTag. */
        Item tag(String value) {
            tag = value;
            return this;
        }

        /** Draws the row in the destructive red of AppDialogs. */
        Item destructive() {
            destructive = true;
            return this;
        }
    }

    static Dialog show(Activity activity, String lang, String title, Item... items) {
        return show(activity, lang, title, "", items);
    }

    /**
     * Shows the sheet and returns its dialog. Tapping a row dismisses the sheet first and then
     * runs the row's action, so an action may open another dialog.
     */
    static Dialog show(Activity activity, String lang, String title, String message, Item... items) {
        Dialog dialog = new Dialog(activity);
        // Must come before setContentView; the title bar is hidden but the title names the window.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setTitle(title);
        SheetLayout.Panel panel = new SheetLayout.Panel(activity);
        panel.setTag("action-sheet");
        panel.setPadding(AdaptiveUi.dp(activity, 16), AdaptiveUi.dp(activity, 10),
                AdaptiveUi.dp(activity, 16), AdaptiveUi.dp(activity, 14));
        panel.setBackground(MaisonUi.shape(activity, 0xFFFFFDF8, 24, true));
        View handle = new View(activity);
        handle.setBackground(MaisonUi.shape(activity, 0xFFD8D3C6, 3, false));
        LinearLayout.LayoutParams handleParam = new LinearLayout.LayoutParams(
                AdaptiveUi.dp(activity, 32), AdaptiveUi.dp(activity, 4));
        handleParam.gravity = Gravity.CENTER_HORIZONTAL;
        handleParam.bottomMargin = AdaptiveUi.dp(activity, 12);
        panel.addView(handle, handleParam);
        TextView heading = InnerUi.text(activity, lang, title, 18, true);
        heading.setPadding(AdaptiveUi.dp(activity, 4), 0, AdaptiveUi.dp(activity, 4), AdaptiveUi.dp(activity, 10));
        panel.addView(heading);
        // An empty message adds no line at all.
        if (!message.isEmpty()) {
            TextView note = InnerUi.text(activity, lang, message, 12, false);
            note.setTextColor(MaisonUi.MUTED);
            note.setPadding(AdaptiveUi.dp(activity, 4), 0, AdaptiveUi.dp(activity, 4), AdaptiveUi.dp(activity, 12));
            panel.addView(note);
        }
        LinearLayout rows = InnerUi.column(activity);
        for (Item item : items) {
            LinearLayout row = InnerUi.row(activity, lang, item.label, item.detail, item.icon, () -> {
                dialog.dismiss();
                item.action.run();
            });
            row.setTag(item.tag);
            // Actions run in place, so the row needs no disclosure chevron.
            row.findViewWithTag("inner-row-chevron").setVisibility(View.GONE);
            if (item.destructive) {
                // The icon's colour is fixed when it is made, so a red one takes its place.
                int texts = item.icon.isEmpty() ? 0 : 1;
                if (texts == 1) {
                    View icon = row.getChildAt(0);
                    row.removeViewAt(0);
                    row.addView(new ShopStyle.Icon(activity, item.icon, ShopStyle.RED), 0, icon.getLayoutParams());
                }
                ((TextView) ((LinearLayout) row.getChildAt(texts)).getChildAt(0)).setTextColor(ShopStyle.RED);
            }
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.bottomMargin = AdaptiveUi.dp(activity, 6);
            rows.addView(row, param);
        }
        ScrollView scroller = new ScrollView(activity);
        panel.scroller = scroller;
        scroller.setVerticalScrollBarEnabled(false);
        scroller.addView(rows, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(scroller, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button cancel = InnerControls.button(activity,
                DetailCopy.choose(lang, "取消", "取消", "Cancel", "Cancelar", "Annuler", "Abbrechen"),
                false, dialog::dismiss);
        InnerControls.quiet(cancel);
        cancel.setTextLocale(MarketPresentation.locale(lang));
        cancel.setTag("action-sheet-cancel");
        LinearLayout.LayoutParams cancelParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelParam.topMargin = AdaptiveUi.dp(activity, 4);
        panel.addView(cancel, cancelParam);
        dialog.setContentView(new SheetLayout.Viewport(activity, panel));
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent background lets the panel's rounded corners show through the dim.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setDimAmount(0.36f);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
        dialog.show();
        if (window != null) {
            // Sized after show(): the screen width, at most 600 dp on tablets.
            window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels,
                    AdaptiveUi.dp(activity, 600)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private ActionSheet() {
    }
}
