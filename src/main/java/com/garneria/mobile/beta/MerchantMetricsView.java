/*
 * Renders a merchant's trust record from a metrics object: a tier badge and title, a qualification
 * note and a grid of counts. append does the work. With detail false it adds a compact card whose
 * action calls open. open builds a scrollable overlay and calls append again with detail true,
 * which adds operations, basis text, tier rules and a support appeal link.
 */
package com.garneria.mobile.beta;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class MerchantMetricsView {
  static String t(MainActivity activity, String key) { return MerchantTrustCopy.t(activity.lang, key); }
  static void open(MainActivity activity, JSONObject metrics) {
    LinearLayout outer = activity.column();
    NativePages.name(outer, t(activity, "title"));
    append(activity, outer, metrics, true);
    activity.overlay(activity.scroll(outer));
  }
  static void append(MainActivity activity, LinearLayout outer, JSONObject metrics, boolean detail) {
    // A null metrics object adds nothing to outer.
    if (metrics == null) return;
    LinearLayout record = activity.card();
    record.setTag("merchant-record");
    // Clamped to 0–3 so it always maps to one of the copy keys tier0 to tier3; for example 5
    // becomes tier3, and a missing tier reads as 0.
    int tier = Math.max(0, Math.min(3, metrics.optInt("tier")));
    LinearLayout trustRow = new LinearLayout(activity);
    trustRow.setGravity(Gravity.CENTER_VERTICAL);
    trustRow.addView(AtelierUi.badge(activity, "verified", -8824832),
        new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)));
    TextView title = activity.text(t(activity, "tier" + tier), 19, true);
    title.setPadding(activity.dp(12), 0, 0, 0);
    trustRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    record.addView(trustRow);
    activity.note(record, t(activity, metrics.optBoolean("qualification_approved") ? "qualified" : "individual"));
    AtelierUi.Grid grid = new AtelierUi.Grid(activity, 2,
        activity.getResources().getConfiguration().fontScale > 1.3f ? 190 : 130, 10, false);
    // The four fixed counts map to label keys: on_sale to onSale, confirmed_orders to sold,
    // completed_orders to completed, and distinct_completed_buyers to buyers. The views cell
    // follows only when a views object exists.
    for (String key : new String[]{"on_sale", "confirmed_orders", "completed_orders", "distinct_completed_buyers"}) {
      grid.cell(metric(activity, t(activity, key.equals("on_sale") ? "onSale"
          : key.equals("confirmed_orders") ? "sold" : key.equals("completed_orders")
          ? "completed" : "buyers"), metrics.optInt(key)));
    }
    JSONObject views = metrics.optJSONObject("views");
    if (views != null) grid.cell(metric(activity, t(activity, "views"), views.optInt("effective_views")));
    record.addView(grid);
    // The compact form ends here, adding the card with an action that opens the detailed overlay.
    if (!detail) {
      record.addView(SocialUi.action(activity, activity.lang, t(activity, "title") + " ›", false,
          () -> open(activity, metrics)));
      activity.addCard(outer, record);
      return;
    }
    JSONObject operations = metrics.optJSONObject("operations");
    if (operations != null) {
      activity.note(record, t(activity, "aftersales") + " · "
          + operations.optInt("open_aftersales"));
      if (operations.optBoolean("upgrade_review_required"))
        activity.note(record, t(activity, "review"));
    }
    activity.addCard(outer, record);
    LinearLayout basis = activity.card();
    basis.addView(activity.text(t(activity, "basis"), 17, true));
    activity.note(basis, t(activity, "basisBody"));
    activity.note(basis, t(activity, "viewBasis"));
    activity.addCard(outer, basis);
    LinearLayout rules = activity.card();
    rules.setTag("merchant-tier-rules");
    rules.addView(activity.text(t(activity, "rules"), 17, true));
    JSONObject policy = metrics.optJSONObject("policy");
    JSONArray tiers = policy == null ? null : policy.optJSONArray("tiers");
    // Rule rows are labelled by array position, so the first policy entry is titled tier0 and the
    // second tier1.
    for (int index = 0; tiers != null && index < tiers.length(); index++) {
      JSONObject item = tiers.optJSONObject(index);
      if (item == null) continue;
      rules.addView(activity.text(t(activity, "tier" + index), 14, true));
      activity.note(rules, t(activity, "completed") + " ≥ " + item.optInt("completed_orders")
          + " · " + t(activity, "buyers") + " ≥ " + item.optInt("distinct_buyers")
          + " · " + t(activity, "days") + " ≥ " + item.optInt("trading_days"));
    }
    rules.addView(SocialUi.action(activity, activity.lang, t(activity, "appeal"), false,
        () -> activity.messenger().open("support", "")));
    activity.addCard(outer, rules);
  }
  private static View metric(MainActivity activity, String label, int value) {
    LinearLayout column = activity.column();
    column.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
    column.setBackground(ShopStyle.bg(activity, -591878, 10));
    // Negative values are shown as 0.
    column.addView(activity.text(String.valueOf(Math.max(0, value)), 23, true));
    TextView caption = activity.text(label, 12, false);
    caption.setTextColor(-10067090);
    caption.setPadding(0, activity.dp(5), 0, 0);
    column.addView(caption);
    return column;
  }
  private MerchantMetricsView() {}
}
