/*
 * Builds the text, column and tappable row views used on interior pages, plus a Disclosure card
 * whose heading row shows or hides a content view. Rows mark their trailing chevron with a tag,
 * and Disclosure.toggle finds the chevron by that same string to rotate it. Disclosure also runs
 * an optional onExpand callback once, on the first expansion after it is set.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class InnerUi {
    static TextView text(Context context, String lang, String value, int sp, boolean bold) {
        AdaptiveUi.Text view = new AdaptiveUi.Text(context);
        view.setTextLocale(MarketPresentation.locale(lang));
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(InnerSurface.INK);
        view.setIncludeFontPadding(true);
        // Adds 3dp of extra spacing to each line while keeping the line-height multiplier at 1.
        view.setLineSpacing(AdaptiveUi.dp(context, 3), 1f);
        // Weight comes from the font family, medium or regular, rather than from a bold style, so
        // the style stays NORMAL.
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        return view;
    }

    static LinearLayout column(Context context) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    static LinearLayout row(Context context, String lang, String title, String detail, String iconName, Runnable action) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(AdaptiveUi.dp(context, 60));
        row.setPadding(AdaptiveUi.dp(context, 12), AdaptiveUi.dp(context, 12),
                AdaptiveUi.dp(context, 12), AdaptiveUi.dp(context, 12));
        // iconName and detail must not be null. An empty string leaves out the icon or the
        // subtitle instead.
        if (!iconName.isEmpty()) {
            row.addView(new ShopStyle.Icon(context, iconName, InnerSurface.INK),
                    new LinearLayout.LayoutParams(AdaptiveUi.dp(context, 22), AdaptiveUi.dp(context, 22)));
        }
        LinearLayout texts = column(context);
        // The start padding separates the text from the icon only when an icon exists. The end
        // padding keeps the text off the chevron.
        texts.setPadding(iconName.isEmpty() ? 0 : AdaptiveUi.dp(context, 12), 0, AdaptiveUi.dp(context, 10), 0);
        texts.addView(text(context, lang, title, 14, true));
        if (!detail.isEmpty()) {
            TextView subtitle = text(context, lang, detail, 12, false);
            subtitle.setTextColor(0xff66636e);
            texts.addView(subtitle);
        }
        // Zero width with weight 1 gives the text column all the width left after the icon and
        // chevron, which pushes the chevron to the end.
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ShopStyle.Icon chevron = new ShopStyle.Icon(context, "chevron", 0xff66636e);
        // Disclosure.toggle looks up the chevron by this exact tag. If the tags differ,
        // findViewWithTag returns null and the rotation call throws.
        chevron.setTag("inner-row-chevron");
        row.addView(chevron, new LinearLayout.LayoutParams(AdaptiveUi.dp(context, 16), AdaptiveUi.dp(context, 16)));
        row.setFocusable(true);
        row.setClickable(true);
        // The second card background is the ripple mask, which keeps the pressed effect inside the
        // 12dp rounded corners.
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x12000000), ShopStyle.bg(context, InnerSurface.CARD, 12), ShopStyle.bg(context, InnerSurface.CARD, 12)));
        row.setOnClickListener(view -> action.run());
        return row;
    }

    static Disclosure disclosure(Context context, String lang, String title, String subtitle, View contentView) {
        return new Disclosure(context, lang, title, subtitle, contentView);
    }

    /**
     * A vertical card that holds a heading row and a content view that starts hidden. The expanded
     * field tracks which of the two states is showing.
     */
    static final class Disclosure extends LinearLayout {
        final View heading;
        final View contents;
        boolean expanded;
        Runnable onExpand;

        Disclosure(Context context, String lang, String title, String subtitle, View content) {
            super(context);
            contents = content;
            setOrientation(VERTICAL);
            setBackground(ShopStyle.bg(context, InnerSurface.CARD, 14));
            heading = row(context, lang, title, subtitle, "", this::toggle);
            heading.setTag("inner-disclosure-toggle");
            addView(heading);
            content.setVisibility(GONE);
            addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Presents the heading to accessibility services as a button, with an expand or
            // collapse action that matches the current state.
            heading.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(
                        View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(Button.class.getName());
                    info.addAction(expanded
                            ? AccessibilityNodeInfo.AccessibilityAction.ACTION_COLLAPSE
                            : AccessibilityNodeInfo.AccessibilityAction.ACTION_EXPAND);
                }

                @Override
                public boolean performAccessibilityAction(
                        View host, int action, Bundle arguments) {
                    // Because && binds tighter than ||, only an expand while collapsed or a
                    // collapse while expanded calls toggle. Any other action goes to the default
                    // handling.
                    if (action == AccessibilityNodeInfo.ACTION_EXPAND && !expanded
                            || action == AccessibilityNodeInfo.ACTION_COLLAPSE && expanded) {
                        toggle();
                        return true;
                    }
                    return super.performAccessibilityAction(host, action, arguments);
                }
            });
        }

        /**
         * Called from a row click or from an accessibility action. Each call flips the state, so
         * two calls return it to where it started.
         */
        void toggle() {
            expanded = !expanded;
            contents.setVisibility(expanded ? VISIBLE : GONE);
            heading.findViewWithTag("inner-row-chevron")
                    .setRotation(expanded ? 90f : 0f);
            if (expanded && onExpand != null) {
                // The callback is cleared before it runs, so it fires once even if it toggles
                // again or the card is expanded later. Collapsing never runs it.
                Runnable expand = onExpand;
                onExpand = null;
                expand.run();
            }
            requestLayout();
        }
    }

    /**
     * The private constructor keeps this class a holder of static members only.
     */
    private InnerUi() {
    }
}
