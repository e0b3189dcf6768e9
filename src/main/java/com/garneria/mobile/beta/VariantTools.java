/*
 * Supports two product-page features: starting a new listing that copies an existing item as a
 * variant, and showing a scrollable strip of sibling variants. add checks for a member session, a
 * running listing transfer and a non-blank brand and model. It then closes any open SellingFlow
 * and starts a new one seeded from the source. fromItem fetches the item's editor data on a worker
 * thread, then on the UI thread checks the screen, member and language are unchanged before
 * calling add, asking first when a draft exists. section adds a hidden card at once and fills and
 * shows it only when the variant service returns usable data.
 */
package com.garneria.mobile.beta;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class VariantTools {
  /**
   * Passes requireMember a lambda that repeats this same call, and returns whenever requireMember
   * returns false.
   */
  static void add(MainActivity activity, String sourceId, JSONObject source) {
    if (!activity.requireMember(() -> add(activity, sourceId, source))) return;
    // Stops with a toast while a listing transfer is active, so a variant flow cannot start
    // alongside another listing job.
    if (ListingTransfer.active()) { activity.toast(WorkflowCopy.t(activity.lang, "otherJob")); return; }
    // A null source, or a blank brand or model after trimming, shows needModel. This also covers
    // fromItem passing null when the response has no "details" object.
    if (source == null || source.optString("brand").trim().isEmpty() || source.optString("model").trim().isEmpty()) {
      activity.toast(VariantCopy.t(activity.lang, "needModel")); return;
    }
    // The old flow is left and closed before the field is overwritten, so the activity only ever
    // refers to one SellingFlow.
    if (activity.selling != null) { activity.selling.leave(); activity.selling.close(); }
    activity.selling = new SellingFlow(activity, "sell", activity.memberOwner(activity.memberSession));
    activity.selling.variant(sourceId, source);
  }

  static void fromItem(MainActivity activity, JSONObject item) {
    if (!activity.requireMember(() -> fromItem(activity, item))) return;
    // Owner, language and the current detail view are captured before the thread starts, so the UI
    // callback can tell whether they changed while the request ran.
    String owner = activity.memberOwner(activity.memberSession); String lang = activity.lang; View detail = activity.detail;
    new Thread(() -> {
      try {
        // getJSONObject throws if "request" is missing. The catch below turns that, or any network
        // error, into a toast.
        JSONObject source = activity.memberApi.merchantRead("editor_for_item", new JSONObject().put("id", item.optString("platform_listing")), lang, owner).getJSONObject("request");
        JSONObject existing = ListingDraft.read(activity, owner);
        activity.ui(() -> {
          // The result is dropped silently if the user opened another detail view, switched member
          // or changed language during the fetch.
          if (activity.detail != detail || !owner.equals(activity.memberOwner(activity.memberSession)) || !lang.equals(activity.lang)) return;
          Runnable continueAdd = () -> add(activity, source.optString("id"), source.optJSONObject("details"));
          // With no saved draft the variant starts right away. Otherwise a dialog offers three
          // choices: cancel, resume the existing draft through the sell application, or add the
          // variant while keeping the old draft.
          if (existing == null) continueAdd.run();
          else new AppDialogs.Builder(activity).setMessage(DetailCopy.choose(lang, "有未完成的商品草稿。新建同款会保留旧草稿。", "有未完成的商品草稿。新增同款會保留舊草稿。", "An unfinished draft exists. It will be kept when creating a variant.", "Se conservará el borrador anterior.", "Le brouillon existant sera conservé.", "Der vorhandene Entwurf bleibt erhalten."))
            .setNegativeButton(activity.t("cancel"), null).setNeutralButton(activity.productText("resumeDraft"), (dialog, which) -> activity.memberApplication("sell")).setPositiveButton(VariantCopy.t(lang, "add"), (dialog, which) -> continueAdd.run()).show();
        });
      } catch (Exception error) { activity.ui(() -> activity.toast(MerchantTools.error(activity, error))); }
    }, "shop-variant-source").start();
  }

  static void section(MainActivity activity, JSONObject p, LinearLayout parent) {
    String id = p.optString("platform_listing"), lang = activity.lang;
    // Only a 32-character lowercase hex id goes on; anything else adds no card. This check also
    // keeps the id safe to put into the URL unescaped.
    if (!id.matches("[a-f0-9]{32}")) return;
    // The card is added to the parent now but hidden, so it keeps its place among the sibling
    // cards even though its contents arrive later. The tag lets other code find it.
    LinearLayout section = ProductScreen.section(activity); section.setVisibility(View.GONE); section.setTag("product-variants"); activity.addCard(parent, section);
    new Thread(() -> {
      try {
        JSONObject data = new NativeApi().get("https://www.shop.example/app-api/variants.php?action=items&id=" + id + "&lang=" + Routes.language(lang), false);
        JSONArray items = data.optJSONArray("items");
        // If the schema is not 1, or there are fewer than two items (the viewed item alone), the
        // method returns and the card stays GONE.
        if (data.optInt("schema") != 1 || items == null || items.length() < 2) return;
        activity.ui(() -> {
          // Skipped when the activity is finishing or the language changed during the request.
          if (activity.isFinishing() || !lang.equals(activity.lang)) return;
          section.addView(activity.text(VariantCopy.t(lang, "title"), 15, true)); activity.note(section, VariantCopy.t(lang, "hint"));
          HorizontalScrollView scroll = new HorizontalScrollView(activity); scroll.setHorizontalScrollBarEnabled(false);
          LinearLayout row = new LinearLayout(activity);
          for (int i = 0; i < items.length(); i++) {
            JSONObject row_item = items.optJSONObject(i);
            // Entries with a malformed id, or a stock value other than 1, are left out of the
            // strip.
            if (row_item == null || !row_item.optString("platform_listing").matches("[a-f0-9]{32}") || row_item.optInt("stock") != 1) continue;
            LinearLayout card = activity.column(); boolean current = id.equals(row_item.optString("platform_listing"));
            // The piece for the item being viewed gets a yellow fill; every other piece gets
            // white.
            card.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8)); card.setBackground(ShopStyle.outline(activity, current ? 0xfffff4bd : Color.WHITE, 9)); card.setTag("variant-piece-" + row_item.optString("platform_listing"));
            // The width parameter is added with "&", so the image value is expected to already
            // carry a query string.
            ImageView image = activity.productImage(row_item.optString("image") + "&w=180", 180); image.setScaleType(ImageView.ScaleType.FIT_CENTER); card.addView(image, new LinearLayout.LayoutParams(activity.dp(124), activity.dp(105)));
            TextView label = activity.text(row_item.optString("color") + " · " + row_item.optString("size"), 12, true); label.setMaxLines(2); card.addView(label);
            activity.note(card, PlatformCopy.get(lang, "condition_" + row_item.optString("condition")));
            // An empty amount shows the quote text instead of a price.
            card.addView(activity.text(row_item.optString("amount").isEmpty() ? PlatformCopy.get(lang, "quote") : activity.shopMoney(row_item.optString("currency"), row_item.optString("amount")), 13, true));
            activity.note(card, VariantCopy.t(lang, "one"));
            // Tapping the current piece does nothing. Other pieces open their product from a copy
            // of the row JSON, and a failure to build that copy is ignored.
            card.setOnClickListener(v -> { if (!current) try { activity.product(new JSONObject(row_item.toString())); } catch (Exception ignored) {} });
            // Each piece is a fixed 140dp wide with an 8dp gap to its right.
            LinearLayout.LayoutParams width = new LinearLayout.LayoutParams(activity.dp(140), ViewGroup.LayoutParams.WRAP_CONTENT); width.rightMargin = activity.dp(8); row.addView(card, width);
          }
          // The section is shown only after the row is attached, so a partly built strip is never
          // visible.
          scroll.addView(row); section.addView(scroll); section.setVisibility(View.VISIBLE);
        });
      } catch (Exception ignored) {}
    }, "shop-variant-options").start();
  }
  private VariantTools() {}
}
