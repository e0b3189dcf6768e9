/*
 * Builds one tappable settings row: a tinted square holding an icon chosen by keyword, a title
 * with an optional subtitle, and a trailing chevron. The whole row runs the given action on click.
 * icon does the keyword lookup, and row calls it with the id rather than the title.
 */
package com.garneria.mobile.beta;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MaisonSettings {

    private MaisonSettings() { }

    /**
     * Keywords are checked in a fixed order and the first hit wins, so order settles overlaps:
     * "privacy-update" gives "shield" because privacy is tested before update. Both
     * "brand-identity" and legal or terms map to "journal", and anything unmatched falls back to
     * "settings". title must be non-null.
     */
    static String icon(String title) {
        if (title.contains("condition")) return "condition";
        if (title.contains("brand-identity")) return "journal";
        if (title.contains("currency")) return "currency";
        if (title.contains("language") || title.contains("region")) return "globe";
        if (title.contains("profile")) return "profile";
        if (title.contains("notification") || title.contains("push")) return "bell";
        if (title.contains("privacy") || title.contains("security")) return "shield";
        if (title.contains("update") || title.contains("version")) return "update";
        if (title.contains("contact") || title.contains("support")) return "support";
        if (title.contains("draft") || title.contains("clear")) return "draft";
        if (title.contains("legal") || title.contains("terms")) return "journal";
        return "settings";
    }

    static View row(final MainActivity activity, String title, String sub, final String id, final Runnable action) {
        final LinearLayout row = new LinearLayout(activity);
        // Tagging with the id gives each row a lookup key separate from its visible title.
        row.setTag(id);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(activity.dp(60));
        row.setPadding(activity.dp(14), activity.dp(11), activity.dp(14), activity.dp(11));
        InnerSurface.touch(activity, row, MaisonUi.WHITE, 0);

        // The shield key is drawn with the "privacy" glyph.
        String icon = icon(id).equals("shield") ? "privacy" : icon(id);
        FrameLayout mark = new FrameLayout(activity);
        mark.setBackground(AccountEdition.surface(activity, 0xfffff4c7, 11, false));
        mark.addView(new ShopStyle.Icon(activity, icon, MaisonUi.INK), new FrameLayout.LayoutParams(activity.dp(20), activity.dp(20), Gravity.CENTER));
        LinearLayout.LayoutParams marker = new LinearLayout.LayoutParams(activity.dp(34), activity.dp(34));
        marker.rightMargin = activity.dp(12);
        row.addView(mark, marker);

        LinearLayout copy = activity.column();
        TextView titleView = activity.text(title, 14, true);
        titleView.setTextColor(MaisonUi.INK);
        copy.addView(titleView);
        // sub must be non-null. An empty string drops the subtitle view and leaves the content
        // description as the bare title.
        if (!sub.isEmpty()) {
            TextView subView = activity.text(sub, 12, false);
            // Only the currency row tags its subtitle, which gives that text its own key apart
            // from the row tag.
            if (id.equals("settings-currency")) subView.setTag("display-currency-current");
            subView.setTextColor(0xff656059);
            subView.setPadding(0, activity.dp(5), activity.dp(9), 0);
            copy.addView(subView);
        }
        // Zero width with weight 1 lets the text column take whatever width the marker and chevron
        // leave.
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(new ShopStyle.Icon(activity, "chevron", MaisonUi.MUTED), new LinearLayout.LayoutParams(activity.dp(15), activity.dp(15)));
        row.setFocusable(true);
        // Reads as title then subtitle, e.g. "Currency" and "EUR" give "Currency. EUR".
        row.setContentDescription(title + (sub.isEmpty() ? "" : ". " + sub));
        row.setOnClickListener(view -> action.run());
        return row;
    }
}
