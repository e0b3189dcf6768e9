/*
 * Static helpers that build small, reusable content pieces for MainActivity screens: status pills,
 * titled section cards, empty-state blocks, tappable stat cells, selectable fact cells and ripple
 * backgrounds. Each helper either returns a new view or appends one to the row it is given, and
 * none keeps any state between calls.
 */
package com.garneria.mobile.beta;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AppSurfaces {
    private AppSurfaces() {
    }

    static String t(MainActivity activity, String key) {
        return ExperienceCopy.t(activity.lang, key);
    }

    /**
     * An active pill gets darker text on a tinted fill. Setting a non-null click listener later
     * turns the pill into a touch target at least 44 tall and 44 wide with a ripple.
     */
    static TextView pill(final MainActivity activity, String value, final boolean active) {
        TextView view = new AdaptiveUi.Text(activity) {
            @Override
            public void setOnClickListener(View.OnClickListener listener) {
                super.setOnClickListener(listener);
                if (listener != null) {
                    setMinHeight(activity.dp(44));
                    setMinimumWidth(activity.dp(44));
                    setFocusable(true);
                    // The ripple is inset 5 vertically, so the visible pill stays shorter than its
                    // touch area.
                    setBackground(new InsetDrawable(
                            new RippleDrawable(
                                    ColorStateList.valueOf(0x16000000),
                                    ShopStyle.bg(activity, active ? 0xFFFFD326 : Color.WHITE,
                                            18),
                                    ShopStyle.bg(activity, Color.WHITE, 18)),
                            0, activity.dp(5), 0, activity.dp(5)));
                    // Padding is set again after the background changes, because a drawable that
                    // reports padding can replace the view's padding.
                    setPadding(activity.dp(11), activity.dp(4),
                            activity.dp(11), activity.dp(4));
                }
            }
        };
        view.setText(value);
        view.setTextLocale(MarketPresentation.locale(activity.lang));
        view.setTextSize(12);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setGravity(Gravity.CENTER);
        view.setPadding(activity.dp(11), activity.dp(4), activity.dp(11), activity.dp(4));
        view.setMinHeight(activity.dp(28));
        view.setTextColor(active ? 0xFF211F24 : 0xFF66636E);
        view.setBackground(ShopStyle.bg(activity, active ? 0xFFFFF4BD : 0xFFF2F1ED, 8));
        view.setSelected(active);
        return view;
    }

    static LinearLayout section(MainActivity activity, String title) {
        LinearLayout box = activity.card();
        TextView label = activity.text(title, 17, true);
        label.setPadding(0, 0, 0, activity.dp(14));
        box.addView(label);
        return box;
    }

    /**
     * body and action must not be null because isEmpty() is called on them. An empty body skips
     * the description, and the button appears only when there is both a listener and non-empty
     * action text.
     */
    static View empty(MainActivity activity, String artKey, String title, String body, String action, Runnable listener) {
        LinearLayout box = activity.column();
        box.setGravity(Gravity.CENTER);
        box.setPadding(activity.dp(24), activity.dp(30), activity.dp(24), activity.dp(30));
        box.setBackground(ShopStyle.bg(activity, Color.WHITE, 16));
        View illustration = new MaisonCommerce.EmptyArt(activity, artKey);
        box.addView(illustration, new LinearLayout.LayoutParams(activity.dp(128),
                activity.dp(100)));
        TextView heading = activity.text(title, 17, true);
        heading.setGravity(Gravity.CENTER);
        heading.setPadding(0, activity.dp(18), 0, activity.dp(8));
        box.addView(heading);
        if (!body.isEmpty()) {
            TextView copy = activity.text(body, 13, false);
            copy.setTextColor(0xFF66636E);
            copy.setGravity(Gravity.CENTER);
            copy.setLineSpacing(activity.dp(3), 1);
            box.addView(copy);
        }
        if (listener != null && !action.isEmpty()) {
            Button cta = activity.button(action, true, listener);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = activity.dp(20);
            box.addView(cta, params);
        }
        return box;
    }

    /**
     * The listener runs on every click and must be non-null. Grid rows place the cell themselves;
     * any other row gives it an equal weighted share of the width.
     */
    static void stat(MainActivity activity, LinearLayout row, String number, String label, String tag, Runnable listener) {
        LinearLayout cell = activity.column();
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(activity.dp(4), activity.dp(10), activity.dp(4), activity.dp(10));
        TextView value = activity.text(number, 22, true);
        value.setGravity(Gravity.CENTER);
        cell.addView(value);
        TextView text = activity.text(label, 12, false);
        text.setTextColor(0xFF66636E);
        text.setGravity(Gravity.CENTER);
        text.setMaxLines(Integer.MAX_VALUE);
        text.setPadding(0, activity.dp(6), 0, 0);
        cell.addView(text);
        cell.setMinimumHeight(activity.dp(72));
        cell.setTag(tag);
        // Screen readers hear the label before the number.
        cell.setContentDescription(label + " " + number);
        cell.setOnClickListener(clicked -> listener.run());
        if (row instanceof AdaptiveUi.Grid) {
            ((AdaptiveUi.Grid) row).cell(cell);
        } else {
            row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
        }
    }

    static void fact(MainActivity activity, LinearLayout row, String label, String value) {
        LinearLayout cell = activity.column();
        TextView caption = activity.text(label, 11, false);
        caption.setTextColor(0xFF66636E);
        cell.addView(caption);
        TextView fact = activity.text(value, 14, true);
        // The value shows up to three lines, and its text can be selected for copying.
        fact.setMaxLines(3);
        fact.setPadding(0, activity.dp(6), 0, activity.dp(8));
        fact.setTextIsSelectable(true);
        cell.addView(fact);
        // Each fact takes an equal weighted share of the row's width.
        row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
    }

    static void touch(MainActivity activity, View view, int color, int radius) {
        // The mask uses the same radius as the fill, so the ripple stays inside the rounded shape.
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x16000000),
                ShopStyle.bg(activity, color, radius),
                ShopStyle.bg(activity, Color.WHITE, radius)));
    }
}
