/*
 * Builds the small views of a posts screen: icon and text buttons, dividers, selectable tab and
 * topic chips, and a square add-photo tile. Most factories style a widget from InnerUi,
 * InnerControls, ShopStyle or AdaptiveUi, set its locale or content description, and wire a
 * Runnable to the click. Every factory returns the view for the caller to place, except line,
 * which adds itself to the given parent. Tab and topic chips show selection through the view's
 * selected state, so callers toggle them with setSelected rather than rebuilding them.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SocialUi {
    static int dp(Context context, int value) { return AdaptiveUi.dp(context, value); }
    static TextView text(Context context, String lang, String value, int size, boolean bold) {
        return InnerUi.text(context, lang, value, size, bold);
    }
    /**
     * The ripple has no content layer, so the view looks blank at rest. The white rounded shape
     * serves only as the mask that limits the low-alpha black ripple to an 8-radius outline.
     */
    static void quiet(View view) {
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x10000000), null, ShopStyle.bg(view.getContext(), Color.WHITE, 8)));
    }
    /**
     * Only "plus" is drawn by the local Mark view; every other name goes to InnerControls.icon and
     * then gets the same quiet ripple. Both paths give at least a 44dp touch target, and click
     * must be non-null or the tap throws.
     */
    static View icon(Context context, String name, String description, Runnable click) {
        if (name.equals("plus")) {
            FrameLayout button = new FrameLayout(context);
            button.setContentDescription(description);
            button.setMinimumHeight(dp(context, 44));
            button.setMinimumWidth(dp(context, 44));
            button.setFocusable(true);
            button.setClickable(true);
            button.addView(new Mark(context, name), new FrameLayout.LayoutParams(
                    dp(context, 22), dp(context, 22), Gravity.CENTER));
            quiet(button);
            button.setOnClickListener(ignored -> click.run());
            return button;
        }
        // The false flag is passed through to InnerControls as is.
        InnerControls.IconButton button = InnerControls.icon(context, name, description, false, click);
        quiet(button);
        return button;
    }

    /**
     * Draws one glyph through ShopStyle.drawFittedIcon across its full bounds.
     */
    static final class Mark extends View {
        final String kind;
        Mark(Context context, String kind) {
            super(context);
            this.kind = kind;
            // Hidden from accessibility because the enclosing button already carries the content
            // description, so screen readers announce it once.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Any kind other than "plus" draws the "edit" glyph. In this class Mark is only
            // created with "plus".
            ShopStyle.drawFittedIcon(canvas, 0, 0, getWidth(), getHeight(), kind.equals("plus") ? "plus" : "edit",
                    0xff211f24, false);
        }
    }
    /**
     * The text locale is set from lang so the label is shaped for that language. Only non-primary
     * buttons get InnerControls' quiet look, so primary buttons keep InnerControls' default
     * styling.
     */
    static Button action(Context context, String lang, String label, boolean primary, Runnable click) {
        Button button = InnerControls.button(context, label, primary, click);
        button.setTextLocale(MarketPresentation.locale(lang));
        if (!primary) InnerControls.quiet(button);
        return button;
    }
    /**
     * Adds a full-width, 1dp rule. top and bottom are dp values, so line(ctx, p, 8, 4) gives
     * margins of 8dp and 4dp after conversion.
     */
    static void line(Context context, LinearLayout parent, int top, int bottom) {
        View divider = new View(context);
        divider.setBackgroundColor(0xffeae8e1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(context, 1));
        params.topMargin = dp(context, top); params.bottomMargin = dp(context, bottom);
        parent.addView(divider, params);
    }

    /**
     * Both the text colors and the backgrounds depend on the selected state, so calling
     * setSelected later restyles the chip with no other call.
     */
    static TextView tab(Context context, String lang, String value, boolean selected, Runnable click) {
        TextView tab = new AdaptiveUi.Text(context);
        tab.setTextLocale(MarketPresentation.locale(lang)); tab.setText(value); tab.setTextSize(13);
        // A ColorStateList takes the first state set that matches. The empty set matches
        // everything, so it must stay last or selected chips would show grey text.
        tab.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_selected}, new int[0]},
                new int[]{0xff211f24, 0xff66636e}));
        tab.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        tab.setGravity(Gravity.CENTER); tab.setMinimumHeight(dp(context, 44));
        tab.setMinimumWidth(dp(context, 44)); tab.setSelected(selected);
        tab.setFocusable(true); tab.setOnClickListener(ignored -> click.run());
        // The same first-match order applies here: selected uses the filled 18-radius shape,
        // anything else a white 13-radius one.
        android.graphics.drawable.StateListDrawable shape = new android.graphics.drawable.StateListDrawable();
        shape.addState(new int[]{android.R.attr.state_selected}, ShopStyle.bg(context, 0xffffd326, 18));
        shape.addState(new int[0], ShopStyle.bg(context, Color.WHITE, 13));
        android.graphics.drawable.RippleDrawable ripple = new android.graphics.drawable.RippleDrawable(
                ColorStateList.valueOf(0x13000000), shape, ShopStyle.bg(context, Color.WHITE, 18));
        // The 4dp top and bottom inset makes the drawn pill shorter than the 44dp touch height
        // while keeping the full area clickable.
        tab.setBackground(new android.graphics.drawable.InsetDrawable(ripple, 0, dp(context, 4), 0, dp(context, 4)));
        tab.setPadding(dp(context, 13), dp(context, 10), dp(context, 13), dp(context, 10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        // Wrap-content size with a 7dp right gap, for chips laid out in a horizontal row.
        params.rightMargin = dp(context, 7); tab.setLayoutParams(params); return tab;
    }

    /**
     * A topic chip is a tab with an optional leading icon. An empty icon string gives a plain tab,
     * and a null one throws on isEmpty.
     */
    static TextView topic(Context context, String lang, String icon, String value,
            boolean selected, Runnable click) {
        TextView chip = tab(context, lang, value, selected, click);
        if (!icon.isEmpty()) {
            // The icon name is first mapped through CircleEditorial.icon before the drawable is
            // built, and it sits on the left of the label with 6dp padding.
            chip.setCompoundDrawables(new MaisonUi.IconDrawable(context, CircleEditorial.icon(icon),
                    0xff211f24), null, null, null);
            chip.setCompoundDrawablePadding(dp(context, 6));
        }
        return chip;
    }

    /**
     * Makes the height equal the measured width spec's size, whatever the parent asks for height.
     * In a 120px-wide grid cell it measures 120 by 120.
     */
    static final class Square extends FrameLayout {
        Square(Context context) { super(context); }
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthSpec), MeasureSpec.EXACTLY));
        }
    }

    /**
     * count is only displayed, never checked, so a value above 6 still renders as "7 / 6".
     */
    static View addPhoto(Context context, String lang, int count, Runnable click) {
        // The fixed tag lets other code find this tile with findViewWithTag.
        Square photo = new Square(context); photo.setTag("club-add-photo");
        photo.setBackground(ShopStyle.bg(context, 0xfff6f4ed, 10));
        // The spoken label joins the translated word and the count, for example lang "en" and
        // count 2 give "Photos 2 / 6".
        photo.setContentDescription(SocialCopy.t(lang, "photos") + " " + count + " / 6");
        photo.setFocusable(true); photo.setClickable(true);
        LinearLayout inner = new LinearLayout(context); inner.setOrientation(LinearLayout.VERTICAL);
        inner.setGravity(Gravity.CENTER); inner.setPadding(dp(context, 4), dp(context, 6),
                dp(context, 4), dp(context, 6));
        inner.addView(new ShopStyle.Icon(context, "camera", 0xff211f24), new LinearLayout.LayoutParams(
                dp(context, 25), dp(context, 25)));
        TextView label = text(context, lang, count + " / 6", 11, false); label.setTextColor(0xff66636e);
        label.setGravity(Gravity.CENTER); label.setPadding(0, dp(context, 6), 0, 0); inner.addView(label);
        // The inner column fills the square so its CENTER gravity centers the camera and count in
        // the tile.
        photo.addView(inner, new FrameLayout.LayoutParams(-1, -1));
        photo.setOnClickListener(ignored -> click.run()); return photo;
    }

    private SocialUi() {}
}
