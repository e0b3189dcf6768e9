package com.garneria.mobile.beta;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The evidence assessment of a complete report: how far the photos carry the review. It sits
 * below the dark result card. CompleteReportCards translates every text drawn here with the
 * report's locale "ui" table, so apart from the server's own strings it only uses labels that
 * renderer already shows.
 */
final class EvidenceAssessmentCards {
    /**
     * Expects {title, summary, items[{image, part, state, detail}], limitations[]}. Draws nothing
     * when the assessment is absent or has no summary, rows or limitations.
     */
    static void render(MainActivity activity, LinearLayout content, JSONObject assessment) {
        if (assessment == null) return;
        JSONArray items = assessment.optJSONArray("items");
        JSONArray limitations = assessment.optJSONArray("limitations");
        String summary = assessment.optString("summary");
        if (summary.isEmpty() && (items == null || items.length() == 0)
            && (limitations == null || limitations.length() == 0)) return;
        LinearLayout card = activity.card();
        card.setTag("complete-evidence");
        // Without a title of its own, the card takes the result card's kicker, "照片辅助复核".
        TextView heading = activity.text(assessment.optString("title",
            "\u7167\u7247\u8f85\u52a9\u590d\u6838"), 20, true);
        heading.setPadding(0, 0, 0, activity.dp(10));
        card.addView(heading);
        if (!summary.isEmpty()) {
            TextView message = activity.text(summary, 14, false);
            message.setTextIsSelectable(true);
            message.setLineSpacing(activity.dp(3), 1f);
            card.addView(message);
        }
        // At most 12 rows, as with the health rows. Null entries still count toward the limit.
        for (int index = 0; items != null && index < Math.min(12, items.length()); index++) {
            JSONObject row = items.optJSONObject(index);
            if (row == null) continue;
            NativePages.divider(activity, card);
            // "尚未看清" marks a row the photos did not show clearly, as in the observations.
            activity.note(card, row.optString("image") + " \u00b7 " + row.optString("part")
                + ("unclear".equals(row.optString("state")) ? " \u00b7 \u5c1a\u672a\u770b\u6e05" : ""));
            TextView detail = activity.text(row.optString("detail"), 14, false);
            detail.setTextIsSelectable(true);
            detail.setLineSpacing(activity.dp(3), 1f);
            card.addView(detail);
        }
        for (int index = 0; limitations != null && index < Math.min(8, limitations.length()); index++)
            activity.note(card, limitations.optString(index));
        activity.addCard(content, card);
    }

    private EvidenceAssessmentCards() {}
}
