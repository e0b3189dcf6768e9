/*
 * Supplies a shared look for the app's screens: a fixed colour palette, dp conversion, state-aware
 * button backgrounds, and builders for text, the editorial campaign card and category tiles.
 * Button styling puts a StateListDrawable inside a RippleDrawable whose mask is a rounded white
 * shape, which keeps ripples inside the 14 or 16 dp corners. dark and icon restyle buttons after
 * or instead of apply. Icon buttons draw their glyph through IconDrawable, which hands painting to
 * ShopStyle.drawFittedIcon while honouring alpha and colour filters.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

final class MaisonUi {
    static final int PAPER = 0xfff6f7fa;
    static final int WHITE = 0xffffffff;
    static final int INK = 0xff211f24;
    static final int MUTED = 0xff66636e;
    static final int LINE = 0xffe4e5ec;
    static final int GOLD = 0xff795800;
    static final int YELLOW = 0xffffd326;

    /**
     * Rounds to the nearest pixel, e.g. 48 dp at density 2.75 gives 132 px. Very small values can
     * round to 0.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable shape(Context context, int color, int radius, boolean line) {
        GradientDrawable rectangle = ShopStyle.bg(context, color, radius);
        // The optional outline is always 1 dp in LINE, and callers may overwrite it with
        // setStroke.
        if (line) rectangle.setStroke(dp(context, 1), LINE);
        return rectangle;
    }

    static void apply(Button button, boolean primary) {
        Context context = button.getContext();
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setIncludeFontPadding(false);
        button.setLetterSpacing(0.005f);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        // Unlimited lines let long labels wrap instead of being cut off.
        button.setMaxLines(Integer.MAX_VALUE);
        button.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
        button.setElevation(0);
        // With elevation and the state animator cleared, pressing the button neither lifts it nor
        // adds a shadow.
        button.setStateListAnimator(null);
        // A StateListDrawable uses the first state set that matches. Disabled is therefore tested
        // before pressed, and pressed before focused. The empty set must stay last as the
        // fallback, because moving it up would hide every state after it.
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{-android.R.attr.state_enabled}, shape(context, 0xffedeef2, 14, false));
        // Secondary buttons keep their outline in both the pressed and resting states, while
        // primary ones stay borderless there.
        state.addState(new int[]{android.R.attr.state_pressed}, shape(context, primary ? 0xffe6b900 : PAPER, 14, !primary));
        GradientDrawable focus = shape(context, primary ? YELLOW : WHITE, 14, true);
        // Replaces the 1 dp LINE outline with a 2 dp INK ring. Math.max keeps it at least one
        // pixel if rounding gives 0.
        focus.setStroke(Math.max(1, dp(context, 2)), INK);
        state.addState(new int[]{android.R.attr.state_focused}, focus);
        state.addState(new int[]{}, shape(context, primary ? YELLOW : WHITE, 14, !primary));
        // The third argument is the ripple mask. Only its shape matters, and it limits the ripple
        // to the rounded corners.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x19211f24), state, shape(context, WHITE, 14, false)));
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, new int[]{}}, new int[]{0xff76717e, INK}));
        // Clearing compound drawables removes any glyph left by icon when a button is restyled.
        button.setCompoundDrawables(null, null, null, null);
    }

    /**
     * Runs apply first for typography, sizing and padding, then replaces only the background and
     * text colours. Calling apply afterwards would undo the dark look.
     */
    static void dark(Button button) {
        apply(button, true);
        Context context = button.getContext();
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{-android.R.attr.state_enabled}, shape(context, 0xffedeef2, 14, false));
        state.addState(new int[]{android.R.attr.state_pressed}, shape(context, 0xff3a363f, 14, false));
        GradientDrawable focus = shape(context, INK, 14, false);
        focus.setStroke(Math.max(1, dp(context, 2)), YELLOW);
        state.addState(new int[]{android.R.attr.state_focused}, focus);
        state.addState(new int[]{}, shape(context, INK, 14, false));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33ffffff), state, shape(context, WHITE, 14, false)));
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, new int[]{}}, new int[]{0xff76717e, WHITE}));
    }

    /**
     * Blanks the label and shows only an IconDrawable. Padding of 13 dp on each side around the 22
     * dp icon bounds gives 13 + 22 + 13 = 48 dp, matching the minimum width and height.
     */
    static void icon(Button button, String name) {
        button.setText("");
        Context context = button.getContext();
        StateListDrawable state = new StateListDrawable();
        GradientDrawable focus = shape(context, PAPER, 16, true);
        focus.setStroke(Math.max(1, dp(context, 2)), INK);
        state.addState(new int[]{android.R.attr.state_focused}, focus);
        state.addState(new int[]{}, shape(context, PAPER, 16, false));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x19211f24), state, shape(context, WHITE, 16, false)));
        button.setMinWidth(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setPadding(dp(context, 13), dp(context, 13), dp(context, 13), dp(context, 13));
        button.setCompoundDrawables(new IconDrawable(context, name, INK), null, null, null);
        button.setGravity(Gravity.CENTER);
    }

    static TextView eyebrow(MainActivity activity, String value) {
        TextView view = activity.text(value, 10, true);
        view.setLetterSpacing(0.14f);
        view.setTextColor(GOLD);
        return view;
    }

    static TextView display(MainActivity activity, String value, int size) {
        TextView view = activity.text(value, size, true);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setLineSpacing(activity.dp(3), 1);
        return view;
    }

    static void gap(LinearLayout layout, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(layout.getContext(), top);
        layout.addView(child, params);
    }

    static View artwork(Context context, int height) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(PAPER);
        try (InputStream source = context.getAssets().open("maison-materials-v1.webp")) {
            image.setImageDrawable(Drawable.createFromStream(source, null));
        } catch (IOException ignored) {
            // A missing asset leaves the paper background.
        }
        // The image is hidden from accessibility services, so screen readers skip it.
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        image.setMinimumHeight(dp(context, height));
        return image;
    }

    static View campaign(MainActivity activity, String title, String body, String actionText, Runnable action) {
        LinearLayout card = activity.column();
        card.setTag("maison-editorial");
        card.setBackground(shape(activity, WHITE, 18, true));
        // Clipping to the outline trims the artwork's square corners to the card's 18 dp rounded
        // background.
        card.setClipToOutline(true);
        card.addView(artwork(activity, 120), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(120)));

        LinearLayout copy = activity.column();
        copy.setPadding(activity.dp(22), activity.dp(18), activity.dp(22), activity.dp(18));
        copy.addView(eyebrow(activity, "THE EXAMPLE EDIT"));
        TextView heading = display(activity, title, 24);
        gap(copy, heading, 9);
        TextView detail = activity.text(body, 13, false);
        detail.setTextColor(MUTED);
        gap(copy, detail, 9);
        // With a null action no link row is built and actionText is ignored.
        if (action != null) {
            LinearLayout link = new LinearLayout(activity);
            link.setGravity(Gravity.CENTER_VERTICAL);
            link.addView(activity.text(actionText, 13, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            link.addView(new ShopStyle.Icon(activity, "arrow", INK), new LinearLayout.LayoutParams(activity.dp(20), activity.dp(20)));
            // Gives the tappable link a 48 dp minimum height whatever the text size.
            link.setMinimumHeight(activity.dp(48));
            link.setFocusable(true);
            link.setOnClickListener(view -> action.run());
            gap(copy, link, 8);
        }
        card.addView(copy);
        return card;
    }

    static View category(MainActivity activity, String name) {
        FrameLayout image = new FrameLayout(activity);
        // The icon is drawn in the tone from BrandPalette.toneFor, and the tile is filled with
        // softFor of that tone, both keyed by name.
        int tone = BrandPalette.toneFor(name);
        image.setBackground(shape(activity, BrandPalette.softFor(tone), 18, false));
        image.addView(new ShopStyle.Icon(activity, name, tone), new FrameLayout.LayoutParams(activity.dp(28), activity.dp(28), Gravity.CENTER));
        return image;
    }

    private MaisonUi() { }

    /** Draws a named ShopStyle icon, honouring alpha and color filter. */
    static final class IconDrawable extends Drawable {
        final Context c;
        final String kind;
        final int ink;
        /**
         * This paint is used only for the offscreen layer that applies alpha and the colour
         * filter.
         */
        private final Paint effect = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * 255 means fully opaque. Together with a null filter, it lets draw skip the layer.
         */
        private int opacity = 255;
        private ColorFilter filter;

        IconDrawable(Context context, String kind, int ink) {
            this.c = context;
            this.kind = kind;
            this.ink = ink;
            // Sets default bounds of 22 dp square. These are needed because setCompoundDrawables
            // keeps whatever bounds the drawable already has.
            setBounds(0, 0, dp(context, 22), dp(context, 22));
        }

        @Override public void draw(Canvas canvas) {
            // Saving first means restoreToCount below pops both this save and any layer pushed in
            // between.
            int checkpoint = canvas.save();
            // Only when alpha or a filter is set is the icon drawn into an offscreen layer. That
            // layer is then composited through effect, so alpha and filter apply to the whole
            // glyph at once. Otherwise the icon paints directly.
            if (opacity != 255 || filter != null) {
                effect.setAlpha(opacity);
                effect.setColorFilter(filter);
                canvas.saveLayer(new RectF(getBounds()), effect);
            }
            ShopStyle.drawFittedIcon(canvas, getBounds().left, getBounds().top, getBounds().width(), getBounds().height(), kind, ink, false);
            canvas.restoreToCount(checkpoint);
        }

        @Override public void setAlpha(int alpha) {
            // Clamps to 0..255 and invalidates only on a real change, e.g. 300 becomes 255 and
            // triggers no redraw if the drawable is already opaque.
            alpha = Math.max(0, Math.min(255, alpha));
            if (opacity != alpha) { opacity = alpha; invalidateSelf(); }
        }
        @Override public int getAlpha() { return opacity; }
        @Override public ColorFilter getColorFilter() { return filter; }
        @Override public void setColorFilter(ColorFilter value) { filter = value; invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
