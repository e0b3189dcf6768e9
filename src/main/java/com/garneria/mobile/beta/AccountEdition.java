package com.garneria.mobile.beta;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shared styling and copy of the account, messenger, circle and profile screens.
 */
final class AccountEdition {
    /**
     * Arguments follow the language order cn, zh, en, es, fr, de; an unknown code gives en.
     */
    static String copy(String lang, String cn, String zh, String en, String es, String fr, String de) {
        return DetailCopy.choose(lang, cn, zh, en, es, fr, de);
    }

    /** A fresh drawable each call, so callers may change its corners. */
    static GradientDrawable surface(Context context, int color, int radiusDp, boolean border) {
        return MaisonUi.shape(context, color, radiusDp, border);
    }

    static View empty(MainActivity activity, String art, String title, String body, String action, Runnable listener) {
        return AppSurfaces.empty(activity, art, title, body, action, listener);
    }

    static View feature(MainActivity activity, String title, String icon, String tag, Runnable open) {
        return AtelierUi.feature(activity, title, icon, AtelierUi.AMBER, tag, open);
    }

    /** view must belong to the MainActivity, as the profile cells do. */
    static void touch(View view, int fill, int radiusDp) {
        AppSurfaces.touch((MainActivity) view.getContext(), view, fill, radiusDp);
    }

    /**
     * An inline loading block for a list: a spinner above the given title. A polite live region
     * lets screen readers announce it without cutting off speech.
     */
    static View loading(MainActivity activity, String title) {
        LinearLayout box = activity.column();
        box.setGravity(Gravity.CENTER);
        box.setPadding(activity.dp(24), activity.dp(30), activity.dp(24), activity.dp(30));
        ProgressBar progress = new ProgressBar(activity);
        progress.setIndeterminateTintList(ColorStateList.valueOf(0xffffd326));
        box.addView(progress, new LinearLayout.LayoutParams(activity.dp(28), activity.dp(28)));
        TextView message = activity.text(title, 14, false);
        message.setTextColor(MaisonUi.MUTED);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, activity.dp(14), 0, 0);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        box.addView(message);
        return box;
    }

    /**
     * Letter avatar: the name's initial in gold on an ink circle, as in the chat header. The 28 dp
     * radius keeps it round up to 56 dp.
     */
    static TextView avatar(MainActivity activity, String lang, String name, int textSp) {
        TextView view = activity.text(initial(name), textSp, true);
        view.setTextLocale(MarketPresentation.locale(lang));
        view.setTextColor(0xffffd326);
        view.setGravity(Gravity.CENTER);
        view.setBackground(ShopStyle.bg(activity, 0xff211f24, 28));
        return view;
    }

    /**
     * The first character of the trimmed name, upper-cased; a surrogate pair stays whole, so an
     * emoji or a rare CJK name keeps its glyph. An empty name gives "?".
     */
    static String initial(String name) {
        String value = name == null ? "" : name.trim();
        if (value.isEmpty()) return "?";
        return value.substring(0, Character.charCount(value.codePointAt(0))).toUpperCase(Locale.ROOT);
    }

    /**
     * Shrinks a secondary action to a compact pill while keeping a 44 dp touch height.
     */
    static void compactAction(Button button) {
        Context context = button.getContext();
        // TextView and View keep separate minimums, so both are set.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(MaisonUi.dp(context, 44));
        button.setMinimumHeight(MaisonUi.dp(context, 44));
        button.setPadding(MaisonUi.dp(context, 12), MaisonUi.dp(context, 6),
                MaisonUi.dp(context, 12), MaisonUi.dp(context, 6));
        button.setTextSize(13);
        button.setStateListAnimator(null);
    }

    private AccountEdition() {
    }
}
