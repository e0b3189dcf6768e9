/*
 * Shared colors and small view builders for interior pages. page() makes a tagged, titled vertical
 * root on the canvas color, and loading() reuses it to show a centered spinner above translated
 * loading text. touch() gives any view a pressed ripple over a rounded fill.
 */
package com.garneria.mobile.beta;

import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class InnerSurface {
    /**
     * Colors are ARGB ints, and the leading 0xff makes each of these fully opaque.
     */
    static final int CANVAS = 0xfff8f6f0;
    static final int CARD = 0xffffffff;
    static final int INK = 0xff211f24;
    static final int MUTED = 0xff656059;
    static final int ACCENT = 0xffffd326;
    static final int TINT = 0xfffff4c7;
    static final int RULE = 0xffe7e2d6;

    static LinearLayout page(MainActivity activity, String title, String tag) {
        LinearLayout page = activity.column();
        page.setTag(tag);
        NativePages.name(page, title);
        page.setBackgroundColor(CANVAS);
        return page;
    }

    /**
     * Builds on page(), so the loading view carries the given tag and title like any other page
     * root.
     */
    static View loading(MainActivity activity, String title, String tag) {
        LinearLayout page = page(activity, title, tag);
        page.setGravity(Gravity.CENTER);
        page.setPadding(activity.dp(24), activity.dp(24), activity.dp(24), activity.dp(24));
        ProgressBar progress = new ProgressBar(activity);
        progress.setIndeterminateTintList(ColorStateList.valueOf(ACCENT));
        page.addView(progress, new LinearLayout.LayoutParams(activity.dp(28), activity.dp(28)));
        TextView message = activity.text(DetailCopy.choose(activity.lang, "正在读取…", "正在讀取…", "Loading…", "Cargando…", "Chargement…", "Wird geladen…"), 14, false);
        message.setTextColor(MUTED);
        message.setPadding(0, activity.dp(14), 0, 0);
        message.setGravity(Gravity.CENTER);
        // A polite live region lets screen readers announce the loading text without interrupting
        // speech already in progress.
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.addView(message);
        return page;
    }

    static void touch(MainActivity activity, View view, int fill, int radius) {
        // The ripple color is INK's RGB at alpha 0x21 (33 of 255, about 13%). With a null mask,
        // the ripple is masked by the rounded fill layer, so it keeps that shape.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x21211f24), ShopStyle.bg(activity, fill, radius), null));
    }

    /**
     * The private constructor keeps this class a holder of static members only.
     */
    private InnerSurface() {
    }
}
