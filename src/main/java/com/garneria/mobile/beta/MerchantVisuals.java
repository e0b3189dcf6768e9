/*
 * Builds the merchant-side views: product cards, saved-draft cards, a grid of count tiles and
 * order summaries, each appended to a parent that the caller supplies. header lays out a
 * fixed-size image tile beside a text column and returns that column, and item and draft then fill
 * it with their own lines. item and metrics read server JSON through opt getters, so missing
 * fields become empty strings or zeros instead of throwing. Tapping a count tile hands its filter
 * key to the caller's Open callback.
 */
package com.garneria.mobile.beta;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/** Merchant product cards, status labels and count tiles. */
final class MerchantVisuals {
  /**
   * Callback that receives the filter key of a tapped count tile, one of the eight keys listed in
   * metrics.
   */
  interface Open { void run(String filter); }

  /**
   * Wraps InteriorPages.status with the localized text for the raw state and tags the label with
   * the raw value, so a state of "published" gets the tag merchant-status-published.
   */
  static TextView state(MainActivity activity, String value) {
    TextView label = InteriorPages.status(activity, MerchantCopy.t(activity, value), value);
    label.setTag("merchant-status-" + value);
    return label;
  }

  /**
   * Adds one row to parent and returns its right-hand text column, which already holds a title of
   * at most two lines; callers append their own lines to that column.
   */
  static LinearLayout header(
      MainActivity activity, LinearLayout parent, String name, String image,
      boolean cover, String token
  ) {
    LinearLayout row = new LinearLayout(activity);
    row.setGravity(Gravity.TOP);
    FrameLayout tile = new FrameLayout(activity);
    tile.setBackground(ShopStyle.bg(activity, 0xfff6f7fa, 10));
    tile.setClipToOutline(true);
    // A photo appears only when the caller asks for a cover and NativeApi.publicUrl accepts the
    // URL. Otherwise the token picks a centered icon, and the tile is hidden from accessibility
    // because it carries no content. image must not be null, since isEmpty is called on it.
    if (cover && !image.isEmpty() && NativeApi.publicUrl(image)) {
      ImageView photo = activity.image(image, 76);
      photo.setContentDescription(name);
      photo.setTag("merchant-cover-photo");
      tile.addView(photo, new FrameLayout.LayoutParams(-1, -1));
    } else {
      tile.addView(new ShopStyle.Icon(activity, token, 0xff939086), new FrameLayout.LayoutParams(
          activity.dp(28), activity.dp(28), Gravity.CENTER));
      tile.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      tile.setTag("merchant-cover-placeholder");
    }
    row.addView(tile, new LinearLayout.LayoutParams(activity.dp(72), activity.dp(78)));
    LinearLayout body = activity.column();
    // Zero width with weight 1 lets the text column take all the width left after the 72dp tile
    // and its 13dp margin.
    LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    text.leftMargin = activity.dp(13);
    row.addView(body, text);
    TextView title = activity.text(name, 15, true);
    title.setTag("merchant-card-title");
    title.setContentDescription(name);
    title.setMaxLines(2);
    title.setEllipsize(TextUtils.TruncateAt.END);
    title.setPadding(0, 0, 0, activity.dp(6));
    body.addView(title);
    parent.addView(row);
    return body;
  }

  /**
   * Renders one product card from a JSON item; the cover photo is used only when the item is both
   * publicly available and in the published state.
   */
  static void item(MainActivity activity, LinearLayout parent, JSONObject item) {
    String state = item.optString("state");
    LinearLayout body = header(
        activity, parent, item.optString("title"), item.optString("image"),
        item.optBoolean("public_available") && state.equals("published"), "bags");
    body.addView(state(activity, state), new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    // An empty amount shows the localized quote text instead of a formatted price.
    String value = item.optString("amount").isEmpty()
        ? MerchantCopy.t(activity, "quote")
        : activity.money(item.optString("currency"), item.optString("amount"));
    TextView amount = activity.text(value, 16, true);
    amount.setPadding(0, activity.dp(7), 0, 0);
    body.addView(amount);
    LinearLayout meta = activity.column();
    TextView stock = activity.text(MerchantCopy.t(activity, "stock") + " · " + item.optInt("stock"), 12, false);
    stock.setTextColor(0xff66636e);
    meta.addView(stock);
    // updated_at is treated as seconds and multiplied by 1000 for the formatter; a zero or missing
    // value hides the line.
    if (item.optLong("updated_at") > 0) {
      TextView updated = activity.text(MerchantCopy.t(activity, "updated")
          + " · " + ChinaTime.format(item.optLong("updated_at") * 1000, "yyyy-MM-dd HH:mm"), 11, false);
      updated.setTextColor(0xff66636e);
      updated.setPadding(0, activity.dp(3), 0, 0);
      meta.addView(updated);
    }
    String requestId = item.optString("request_id");
    // Request ids longer than 12 characters are cut to 12 and upper-cased for display, so a
    // 32-character id shows only its first 12. Shorter ids are shown unchanged. The content
    // description always keeps the full id.
    TextView reference = activity.text("#" + (requestId.length() > 12 ? requestId.substring(0, 12).toUpperCase(Locale.ROOT) : requestId), 11, false);
    reference.setTextColor(0xff66636e);
    reference.setPadding(0, activity.dp(3), 0, 0);
    reference.setTextIsSelectable(true);
    reference.setContentDescription("#" + requestId);
    meta.addView(reference);
    // The meta column is handed to InteriorPages.gap together with parent and 10; it is not added
    // to the card body.
    InteriorPages.gap(activity, parent, meta, 10);
  }

  /**
   * The draft id serves as the title, and the placeholder icon is always used. Here time is passed
   * to the formatter directly as milliseconds, unlike updated_at in item.
   */
  static void draft(MainActivity activity, LinearLayout parent, JSONObject draft, String id) {
    LinearLayout body = header(activity, parent, id, "", false, "history");
    TextView meta = activity.text(ChinaTime.format(draft.optLong("time"), "yyyy-MM-dd HH:mm")
        + " · " + draft.optInt("photo_count") + " " + NativePageCopy.get(activity.lang, "photos"), 12, false);
    meta.setTextColor(0xff66636e);
    body.addView(meta);
  }

  static void metrics(
      MainActivity activity, LinearLayout parent, JSONObject counts, Open open
  ) {
    // Eight filters in fixed display order; each key is both the field read from counts and the
    // value passed to open.
    String[] keys = {"published", "reviewing", "rejected", "off_shelf", "sold",
        "quote", "to_ship", "aftersales"};
    Configuration cfg = activity.getResources().getConfiguration();
    // A large font scale or a narrow screen gives one tile per row; otherwise tiles pair up two
    // per row.
    boolean stacked = cfg.fontScale > 1.3f || cfg.screenWidthDp < 340;
    LinearLayout rowView = null;
    for (int index = 0; index < keys.length; index++) {
      String filter = keys[index];
      // A new row starts for every tile when stacked, and otherwise at each even index. Indices 0
      // and 1 then share a row, 2 and 3 share the next, and so on. rowView is therefore set before
      // any tile is added to it.
      if (stacked || index % 2 == 0) {
        rowView = new LinearLayout(activity);
        rowView.setBaselineAligned(false);
        LinearLayout.LayoutParams rowParams =
            new LinearLayout.LayoutParams(-1, -2);
        rowParams.bottomMargin = activity.dp(8);
        parent.addView(rowView, rowParams);
      }
      LinearLayout card = activity.card();
      card.setPadding(activity.dp(15), activity.dp(13),
          activity.dp(15), activity.dp(13));
      card.setBackground(ShopStyle.outline(activity, 0xffffffff, 13));
      card.setMinimumHeight(activity.dp(100));
      card.setTag("merchant-count-" + filter);
      card.setFocusable(true);
      final String activeFilter = filter;
      card.setOnClickListener(v -> open.run(activeFilter));
      // quote and to_ship use their own copy keys for the label; every other filter uses its own
      // name as the key.
      String key = filter.equals("quote") ? "quoteFilter"
          : filter.equals("to_ship") ? "toShip" : filter;
      String label = MerchantCopy.t(activity, key);
      card.setContentDescription(label + " · " + counts.optInt(filter));
      card.addView(activity.text(String.valueOf(counts.optInt(filter)), 25, true));
      TextView labelText = activity.text(label, 12, false);
      labelText.setTextColor(0xff66636e);
      card.addView(labelText);
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(0, -1, 1f);
      // Only the left tile of a pair gets a right margin, which forms the 8dp gap between the two
      // tiles.
      if (!stacked && index % 2 == 0) params.rightMargin = activity.dp(8);
      rowView.addView(card, params);
    }
  }

  /**
   * Order cards are drawn entirely by OrderPage.summary.
   */
  static void order(MainActivity activity, LinearLayout parent, JSONObject order) {
    OrderPage.summary(activity, parent, order);
  }

  private MerchantVisuals() {
  }
}
