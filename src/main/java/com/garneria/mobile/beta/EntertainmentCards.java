package com.garneria.mobile.beta;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The light-hearted part of a version-2 customer report: style notes that are just for fun and
 * play no part in the assessment. All text, the notice saying so included, comes from the report.
 */
final class EntertainmentCards {
    /**
     * Draws nothing unless report.entertainment exists in the one known version,
     * "garneria-entertainment-1", and has at least one item {title, text}.
     */
    static void render(MainActivity a, LinearLayout c, JSONObject report) {
        JSONObject section = report.optJSONObject("entertainment");
        if (section == null || !"garneria-entertainment-1".equals(section.optString("version"))) return;
        JSONArray items = section.optJSONArray("items");
        if (items == null || items.length() == 0) return;
        LinearLayout card = a.card();
        card.setTag("report-entertainment");
        card.addView(a.text(section.optString("title"), 17, true));
        a.note(card, section.optString("notice"));
        // At most four items; null entries still use up a slot.
        for (int i = 0; i < Math.min(4, items.length()); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            NativePages.divider(a, card);
            TextView title = a.text(item.optString("title"), 15, true);
            title.setPadding(0, a.dp(10), 0, 0);
            card.addView(title);
            a.note(card, item.optString("text"));
        }
        a.addCard(c, card);
    }

    private EntertainmentCards() {}
}
