/*
 * Static styling helpers for commerce screens, built on MainActivity's dp() and text() and on
 * ShopStyle.bg. They make rounded backgrounds with an optional 1dp border, a search field with an
 * icon, filter chips, tabs underlined by a custom drawable, bordered icon buttons and muted notes.
 * filter() and tab() create a view and then call select() or tabSelected(), which reset color,
 * typeface and background and can be called again when the selection changes. Chips and tabs get a
 * 48dp minimum height.
 */
package com.garneria.mobile.beta;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CommerceUi {
    static final int INK = 0xff211f24;
    static final int MUTED = 0xff66636e;
    static final int LINE = 0xffe4e5ec;
    static final int IVORY = 0xfff6f7fa;

    private CommerceUi() {}

    /**
     * Adds a 1dp LINE stroke to the ShopStyle.bg drawable when border is set.
     */
    static GradientDrawable surface(MainActivity activity, int color, int radius, boolean border) {
        GradientDrawable drawable = ShopStyle.bg(activity, color, radius);
        if (border) {
            drawable.setStroke(activity.dp(1), LINE);
        }
        return drawable;
    }

    static void search(MainActivity activity, EditText input) {
        input.setMinimumHeight(activity.dp(48));
        input.setTextSize(14);
        input.setPadding(activity.dp(14), activity.dp(11),
                activity.dp(14), activity.dp(11));
        input.setBackground(surface(activity, 0xffffffff, 10, true));
        // The search icon is placed on the left.
        input.setCompoundDrawables(new MaisonUi.IconDrawable(activity, "search", MUTED), null, null, null);
        input.setCompoundDrawablePadding(activity.dp(10));
    }

    static TextView filter(MainActivity activity, String label, boolean selected) {
        TextView view = activity.text(label, 12, selected);
        view.setGravity(Gravity.CENTER);
        view.setMinimumHeight(activity.dp(48));
        view.setPadding(activity.dp(14), activity.dp(9),
                activity.dp(14), activity.dp(9));
        view.setFocusable(true);
        select(activity, view, selected);
        return view;
    }

    /**
     * Selected chips get the same fill the selected TabLine uses and no border; unselected chips
     * are white with a border. The text stays INK in both states.
     */
    static void select(MainActivity activity, TextView view, boolean selected) {
        view.setSelected(selected);
        view.setTypeface(Typeface.create("sans-serif", selected ? Typeface.BOLD : Typeface.NORMAL));
        view.setTextColor(INK);
        view.setBackground(surface(activity, selected ? 0xffffd326 : 0xffffffff, 9, !selected));
    }

    static TextView tab(MainActivity activity, String label, boolean selected) {
        TextView view = activity.text(label, 13, selected);
        view.setGravity(Gravity.CENTER);
        view.setMinimumHeight(activity.dp(48));
        view.setPadding(activity.dp(14), activity.dp(11),
                activity.dp(14), activity.dp(11));
        view.setFocusable(true);
        tabSelected(activity, view, selected);
        return view;
    }

    static void tabSelected(MainActivity activity, TextView view, boolean selected) {
        view.setSelected(selected);
        view.setTextColor(selected ? INK : MUTED);
        view.setTypeface(Typeface.create("sans-serif", selected ? Typeface.BOLD : Typeface.NORMAL));
        // A new TabLine is made for each call because its selected flag is final.
        view.setBackground(new TabLine(activity, selected));
    }

    static View icon(MainActivity activity, String kind, String label, Runnable action) {
        View view = InnerControls.icon(activity, kind, label, false, action);
        view.setBackground(surface(activity, 0xffffffff, 10, true));
        return view;
    }

    static void note(MainActivity activity, LinearLayout parent, String label) {
        // Null or blank labels add nothing, so callers can pass optional text.
        if (label == null || label.trim().isEmpty()) {
            return;
        }
        TextView note = activity.text(label, 11, false);
        note.setTextColor(MUTED);
        // Adds 2dp of extra line spacing.
        note.setLineSpacing(activity.dp(2), 1f);
        note.setPadding(0, activity.dp(6), 0, 0);
        parent.addView(note);
    }

    /**
     * Draws only a strip along the bottom edge across the full width: 3dp when selected, 1dp
     * otherwise.
     */
    private static final class TabLine extends Drawable {
        private final MainActivity activity;
        private final boolean selected;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        TabLine(MainActivity activity, boolean selected) {
            this.activity = activity;
            this.selected = selected;
        }

        @Override
        public void draw(Canvas canvas) {
            int alpha = paint.getAlpha();
            // setColor also replaces the paint's alpha, so the saved alpha is restored to keep a
            // value given to setAlpha in effect.
            paint.setColor(selected ? 0xffffd326 : LINE);
            paint.setAlpha(alpha);
            float height = activity.dp(selected ? 3 : 1);
            canvas.drawRect(getBounds().left, getBounds().bottom - height,
                    getBounds().right, getBounds().bottom, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because most of the bounds stays undrawn.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
