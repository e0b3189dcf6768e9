/*
 * Builds the app's five-tab bottom navigation bar and the localized strings it shows. bar()
 * returns a Bar; once it holds exactly five Item children, its onMeasure asks each Item's Label
 * for the width of its compact text and sets the child widths from that. Each Item stacks an icon
 * frame over a Label and exposes a single-selection collection item to accessibility. Only tab 3
 * attaches its unread badge to the layout, and unreadCount() adds the count to that item's spoken
 * description. language() chooses the row that compact() and unread() read from.
 */
package com.garneria.mobile.beta;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

final class AppNavigation {
    private AppNavigation() {
    }

    /**
     * The position in the list is the row index used by compact() and unread(); any code not
     * listed, null included, falls back to 2, the "en" row. For example "fr" gives 4 and "pt"
     * gives 2.
     */
    static int language(String code) {
        int resolved = Arrays.asList("cn", "zh", "en", "es", "fr", "de").indexOf(code);
        return resolved >= 0 ? resolved : 2;
    }

    /**
     * Rows follow the order of language() and columns follow the tab index, so tab must be 0 to 4
     * or the lookup throws.
     */
    static String compact(String code, int tab) {
        String[][] labels = {
                {"\u53d1\u73b0", "\u5708\u5b50", "\u53d1\u5e03", "\u6d88\u606f", "\u6211\u7684"},
                {"\u767c\u73fe", "\u5708\u5b50", "\u767c\u4f48", "\u8a0a\u606f", "\u6211\u7684"},
                {"Home", "Circle", "Post", "Inbox", "Me"},
                {"Inicio", "Foro", "Crear", "Chat", "Yo"},
                {"D\u00e9but", "Fil", "Cr\u00e9er", "Bo\u00eete", "Moi"},
                {"Start", "Feed", "Neu", "Post", "Konto"}
        };
        return labels[language(code)][tab];
    }

    static String unread(String code, int number) {
        String[] patterns = {"%d \u6761\u672a\u8bfb", "%d \u5247\u672a\u8b80", "%d unread",
                "%d sin leer", "%d non lus", "%d ungelesen"};
        // Locale.ROOT keeps the number formatting independent of the device locale, so
        // unread("de", 3) yields "3 ungelesen".
        return String.format(Locale.ROOT, patterns[language(code)], number);
    }


    static LinearLayout bar(final MainActivity activity) {
        final LinearLayout navigation = new Bar(activity);
        navigation.setTag("main-navigation");
        navigation.setBaselineAligned(false);
        // Items of different heights line up along the bottom edge; baseline alignment is off so
        // that text baselines do not shift them.
        navigation.setGravity(Gravity.BOTTOM);
        navigation.setPadding(activity.dp(2), activity.dp(6), activity.dp(2), activity.dp(6));
        navigation.setBackgroundColor(Color.WHITE);
        navigation.setElevation(activity.dp(7));
        navigation.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // One row of five columns in single-selection mode; each Item reports its own
                // column through CollectionItemInfo.
                info.setCollectionInfo(AccessibilityNodeInfo.CollectionInfo.obtain(1, 5, false, 1));
            }
        });
        return navigation;
    }

    /** Sizes the five destinations from their compact labels and spreads spare width to the narrowest. */
    static final class Bar extends LinearLayout {
        final MainActivity activity;

        Bar(MainActivity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int available = MeasureSpec.getSize(widthMeasureSpec)
                    - getPaddingLeft() - getPaddingRight();
            int count = getChildCount();
            // The custom widths apply only when the width is bounded and there are exactly five
            // children, and each child is cast to Item. Otherwise the children keep whatever
            // layout params they already have.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && count == 5) {
                int[] widths = new int[count];
                int total = 0;
                for (int i = 0; i < count; i++) {
                    Item item = (Item) getChildAt(i);
                    // Each slot needs at least activity.dp(48) or the bold width of its compact
                    // label, whichever is larger.
                    widths[i] = Math.max(activity.dp(48), item.label.minimumWidth());
                    total += widths[i];
                }
                // If even the minimum widths overflow, all five share the width equally through
                // weight 1.
                if (total > available) {
                    for (int i = 0; i < count; i++) {
                        LayoutParams params = (LayoutParams) getChildAt(i).getLayoutParams();
                        params.width = 0;
                        params.weight = 1;
                    }
                } else {
                    // Spare pixels are handed out one at a time to the current narrowest slot, and
                    // ties go to the lowest index. With widths 60,50,50,70,60 and 300 available,
                    // the 10 spare pixels alternate between slots 1 and 2, giving 60,55,55,70,60.
                    int remainder = available - total;
                    while (remainder > 0) {
                        int smallest = 0;
                        for (int i = 1; i < count; i++) {
                            if (widths[i] < widths[smallest]) {
                                smallest = i;
                            }
                        }
                        widths[smallest]++;
                        remainder--;
                    }
                    for (int i = 0; i < count; i++) {
                        LayoutParams params = (LayoutParams) getChildAt(i).getLayoutParams();
                        params.width = widths[i];
                        params.weight = 0;
                    }
                }
            }
            // The params were changed before this call, so the base LinearLayout measures with the
            // new widths in this same pass.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    static final class Item extends LinearLayout {
        final int index;
        final TabIconView icon;
        final FrameLayout iconFrame;
        final View indicator;
        final TextView badge;
        final Label label;
        final String spoken;
        final MainActivity activity;

        Item(final MainActivity activity, int tab, Runnable action) {
            super(activity);
            this.activity = activity;
            index = tab;
            setTag("main-nav-" + tab);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            setMinimumHeight(activity.dp(56));
            setFocusable(true);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

            String[] routes = {
                    "home", "shop", "ai", "messages", "account"
            };
            // Tabs 0 and 4 take their text from the routes array; tabs 1 to 3 use other copy
            // sources, so their routes entries are not read here.
            final String fullText = tab == 1
                    ? PremiumCopy.t(activity.lang, "circle")
                    : tab == 2 ? MarketCopy.text(activity.lang, "publish")
                    : tab == 3 ? activity.messengerText("messages")
                    : activity.t(routes[tab]);
            // The spoken name differs from the visible text only for tab 0. unreadCount() builds
            // on it.
            spoken = tab == 0 ? ShopCopy.get(activity.lang, "tabHome")
                    : tab == 1 ? PremiumCopy.t(activity.lang, "circle")
                    : fullText;
            setContentDescription(spoken);
            StateListDrawable states = new StateListDrawable();
            // Keyboard focus shows a tinted rounded background and every other state is
            // transparent; the white drawable only bounds the ripple.
            states.addState(new int[]{android.R.attr.state_focused}, ShopStyle.bg(activity, 0xFFFFF4BD, 14));
            states.addState(new int[0], ShopStyle.bg(activity, Color.TRANSPARENT, 14));
            setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x18000000),
                    states,
                    ShopStyle.bg(activity, Color.WHITE, 14)));
            setOnClickListener(v -> action.run());

            // Tab 2 uses icon variant 5 and a larger 26 box, while the other tabs pass their own
            // index.
            icon = new TabIconView(activity, tab == 2 ? 5 : tab, 0xFF211F24);
            icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            iconFrame = new FrameLayout(activity);
            iconFrame.setTag("main-nav-icon-" + tab);
            iconFrame.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            indicator = new View(activity);
            indicator.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams pillParams = new FrameLayout.LayoutParams(-1,
                    activity.dp(32), Gravity.BOTTOM);
            iconFrame.addView(indicator, pillParams);
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                    activity.dp(tab == 2 ? 26 : 25),
                    activity.dp(tab == 2 ? 26 : 25),
                    Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            iconParams.bottomMargin = activity.dp(5);
            iconFrame.addView(icon, iconParams);
            // The badge is first measured with "99+" so that the icon box is tall enough for the
            // widest badge. Only after that is its text cleared and the badge hidden.
            badge = activity.text("99+", 9, true);
            badge.setTag(tab == 3 ? "nav-unread" : "nav-unused-badge-" + tab);
            badge.setTextColor(Color.WHITE);
            badge.setIncludeFontPadding(false);
            badge.setGravity(Gravity.CENTER);
            badge.setSingleLine(true);
            badge.setPadding(activity.dp(4), activity.dp(2),
                    activity.dp(4), activity.dp(2));
            badge.setMinWidth(activity.dp(16));
            badge.setMinHeight(activity.dp(16));
            badge.setBackground(ShopStyle.bg(activity, 0xFFBD3529, 9));
            badge.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2,
                    Gravity.TOP | Gravity.END);
            badge.setLayoutParams(badgeParams);
            badge.measure(MeasureSpec.makeMeasureSpec(activity.dp(48), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int measuredBadgeHeight = activity.dp(25) + badge.getMeasuredHeight();
            // The icon box is activity.dp(25) plus the measured badge height, but never less than
            // activity.dp(32).
            int iconBoxHeight = Math.max(activity.dp(32), measuredBadgeHeight);
            badge.setText("");
            badge.setVisibility(GONE);
            // Only tab 3 adds the badge to the layout; on the other tabs the badge view is built
            // but never attached.
            if (tab == 3) {
                iconFrame.addView(badge, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
            }
            addView(iconFrame, new LayoutParams(activity.dp(48), iconBoxHeight));

            label = new Label(activity, fullText, tab);
            label.setTag("main-nav-label-" + tab);
            addView(label, new LayoutParams(-1, -2));
            setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // The item is announced as a button, and its selected flag and collection
                    // column come from the live isSelected() and index.
                    info.setClassName(Button.class.getName());
                    info.setSelected(isSelected());
                    info.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(
                            0, 1, index, 1, false, isSelected()));
                }
            });
            // This applies the initial indicator background, which setSelected() draws only once
            // the fields are assigned.
            setSelected(false);
        }

        @Override
        public void setSelected(boolean value) {
            super.setSelected(value);
            // indicator is null until this constructor assigns it, so an earlier setSelected()
            // call skips the background.
            if (indicator != null) {
                // Tab 2 always shows a yellow pill with radius 12, whatever its selection. Other
                // tabs are tinted only while selected, with radius 16.
                indicator.setBackground(ShopStyle.bg(activity, index == 2 ? 0xFFFFD326 : value ? 0xFFFFF4BD : Color.TRANSPARENT,
                        index == 2 ? 12 : 16));
            }
        }

        void unreadCount(int count) {
            // Only the spoken description changes here, not the badge. A count of zero or less
            // brings back the plain name.
            setContentDescription(count > 0
                    ? spoken + ", " + AppNavigation.unread(activity.lang, count)
                    : spoken);
        }
    }

    /** Shows the full label when it fits the measured width, otherwise the compact one. */
    static final class Label extends AdaptiveUi.Text {
        final String full;
        final String shorter;

        Label(MainActivity activity, String value, int tab) {
            super(activity);
            full = value;
            // The compact text comes from compact() for the same tab and language.
            shorter = compact(activity.lang, tab);
            setText(full);
            setTextSize(12);
            setTextColor(0xFF66636E);
            setIncludeFontPadding(false);
            setGravity(Gravity.CENTER);
            // Up to two lines without ellipsis, so a full label can wrap rather than being cut
            // off.
            setSingleLine(false);
            setMaxLines(2);
            setEllipsize(null);
            setPadding(activity.dp(1), activity.dp(4),
                    activity.dp(1), activity.dp(2));
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        int minimumWidth() {
            // A copy of the paint is set to bold, so the label's own paint stays unchanged. The 2
            // extra pixels are slack on top of the rounded-up text width and the compound padding.
            Paint paint = new Paint(getPaint());
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            return (int) Math.ceil(paint.measureText(shorter))
                    + getCompoundPaddingLeft() + getCompoundPaddingRight() + 2;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int available = MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft()
                    - getCompoundPaddingRight();
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                    && available > 0) {
                Paint paint = new Paint(getPaint());
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                // The full text is kept only if its bold width fits on one line of the available
                // content width; otherwise the compact text is shown.
                boolean fullFits = paint.measureText(full) <= available;
                String next = fullFits ? full : shorter;
                // setText requests a new layout, so it is called only when the text actually
                // changes. This keeps repeated measure passes from retriggering layout.
                if (!next.contentEquals(getText())) {
                    setText(next);
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
