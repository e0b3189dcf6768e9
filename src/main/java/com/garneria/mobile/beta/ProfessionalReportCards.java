/*
 * Turns the optional professional_profile object of a report into a collapsible dossier of cards
 * under a content layout. render checks the profile's version and status, builds a header with a
 * toggle button, then fills a hidden detail column with sections for condition checks, care,
 * valuation, reference products and supporting documents, skipping any section whose data is
 * missing. market and money format the valuation figures, and label supplies the localized
 * headings. Photo links resolve images against the second report object that render passes
 * through.
 */
package com.garneria.mobile.beta;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProfessionalReportCards {
  /**
   * Accepts only these three exact version strings; a null or missing version compares unequal and
   * returns false, so render draws nothing.
   */
  static boolean supports(String version) {
    return "garneria-professional-profile-1".equals(version)
        || "garneria-professional-profile-2".equals(version)
        || "garneria-professional-profile-3".equals(version);
  }

  static void render(MainActivity activity, LinearLayout content, JSONObject report,
      JSONObject report2) {
    JSONObject profile = report.optJSONObject("professional_profile");
    // Nothing is drawn unless the profile exists, carries a supported version and has status
    // "available"; any other status, including a missing one read as the empty string, leaves
    // content untouched.
    if (profile == null || !supports(profile.optString("version"))
        || !"available".equals(profile.optString("status"))) return;
    LinearLayout header = activity.card();
    header.setTag("professional-profile");
    header.setBackground(ShopStyle.bg(activity, -2883, 20));
    header.addView(activity.text("GARNERIA / PRODUCT DOSSIER", 10, true));
    header.addView(activity.text(label(activity, "title"), 21, true));
    // Every section goes into this column, which starts hidden so only the header shows until the
    // toggle is pressed.
    LinearLayout detail = activity.column();
    detail.setVisibility(View.GONE);
    // The closure flips the column between VISIBLE and GONE on each press; it captures detail, so
    // it must be the same column that is added to content below.
    Button toggle = activity.button(label(activity, "open"), false,
        () -> detail.setVisibility(detail.getVisibility() == View.VISIBLE
            ? View.GONE : View.VISIBLE));
    toggle.setTag("professional-profile-toggle");
    header.addView(toggle);
    activity.addCard(content, header);
    // The column is added right after the header card so it opens beneath it; sections are
    // attached to it afterwards, while it is already in the layout.
    content.addView(detail);

    JSONArray checks = profile.optJSONArray("condition_checks");
    // One card per condition check; entries that are not objects are skipped rather than ending
    // the loop.
    for (int i = 0; checks != null && i < checks.length(); i++) {
      JSONObject part = checks.optJSONObject(i);
      if (part == null) continue;
      LinearLayout card = activity.card();
      card.addView(activity.text(part.optString("part"), 17, true));
      activity.note(card, label(activity, "criterion") + " · " + part.optString("criterion"));
      JSONArray observations = part.optJSONArray("observations");
      // "needed" has no case in label, so it falls through to the default "Observation pending"
      // text, shown when a part has no observations at all.
      if (observations == null || observations.length() == 0)
        activity.note(card, label(activity, "needed"));
      for (int j = 0; observations != null && j < observations.length(); j++) {
        JSONObject item = observations.optJSONObject(j);
        if (item == null) continue;
        activity.note(card, item.optString("detail"));
        // Each observation's image key is passed together with report2 so the link can be resolved
        // against the second report.
        ReportV2Cards.photoLink(activity, card, report2, item.optString("image"));
      }
      activity.addCard(detail, card);
    }

    JSONObject care = profile.optJSONObject("care");
    if (care != null) {
      LinearLayout card = activity.card();
      card.addView(activity.text(label(activity, "care"), 17, true));
      activity.note(card, care.optString("summary"));
      JSONObject source = care.optJSONObject("source");
      // The source button appears only when a URL is present; its title may still be empty.
      if (source != null && !source.optString("url").isEmpty())
        card.addView(activity.button(source.optString("title"), false,
            () -> activity.openSource(source.optString("url"))));
      activity.addCard(detail, card);
    }

    JSONObject valuation = profile.optJSONObject("valuation");
    if (valuation != null) {
      LinearLayout card = activity.card();
      card.addView(activity.text(label(activity, "price"), 17, true));
      activity.note(card, valuation.optString("message"));
      // Market groups and reference offers are appended to this same card, after the valuation
      // message.
      market(activity, card, valuation);
      activity.addCard(detail, card);
    }

    JSONArray facts = profile.optJSONArray("reference_product_facts");
    if (facts != null && facts.length() > 0) {
      LinearLayout card = activity.card();
      card.addView(activity.text(label(activity, "catalog"), 17, true));
      activity.note(card, label(activity, "reference"));
      // At most four reference facts are shown: with six entries, indexes 0 to 3 are read, and a
      // null entry among them still uses up one of the four slots.
      for (int j = 0; j < Math.min(4, facts.length()); j++) {
        JSONObject fact = facts.optJSONObject(j);
        if (fact == null) continue;
        activity.note(card, fact.optString("name") + " · " + fact.optString("sku"));
        if (!fact.optString("reference_material").isEmpty())
          activity.note(card, fact.optString("reference_material"));
        if (!fact.optString("url").isEmpty())
          card.addView(activity.button(fact.optString("sku"), false,
              () -> activity.openSource(fact.optString("url"))));
      }
      activity.addCard(detail, card);
    }

    JSONArray documents = profile.optJSONArray("supporting_documents");
    if (documents != null && documents.length() > 0) {
      LinearLayout card = activity.card();
      card.addView(activity.text(label(activity, "docs"), 17, true));
      // Unlike reference facts, supporting documents are not capped.
      for (int j = 0; j < documents.length(); j++) {
        JSONObject item = documents.optJSONObject(j);
        if (item == null) continue;
        activity.note(card, item.optString("detail"));
        ReportV2Cards.photoLink(activity, card, report2, item.optString("image"));
      }
      activity.addCard(detail, card);
    }
  }

  /**
   * Appends valuation figures to parent: up to four market groups, each with up to two forecast
   * estimates, then up to four reference offers.
   */
  static void market(MainActivity activity, LinearLayout parent,
      JSONObject valuation) {
    JSONArray groups = valuation.optJSONArray("groups");
    for (int i = 0; groups != null && i < Math.min(4, groups.length()); i++) {
      JSONObject group = groups.optJSONObject(i);
      if (group == null) continue;
      // A missing median defaults to NaN, which money turns into an empty string, so the whole
      // group is skipped, including its range and forecast.
      String median = money(group.optDouble("median", Double.NaN),
          group.optString("currency"));
      if (median.isEmpty()) continue;
      parent.addView(activity.text(group.optString("label") + " · " + median, 16, true));
      activity.note(parent, group.optString("sku") + " · " + group.optString("condition")
          + " · n=" + group.optInt("sample_count"));
      JSONArray range = group.optJSONArray("range");
      // The range line is drawn only for exactly two bounds, low then high, joined by an en dash.
      if (range != null && range.length() == 2)
        activity.note(parent, money(range.optDouble(0), group.optString("currency"))
            + " – " + money(range.optDouble(1), group.optString("currency")));
      JSONObject forecast = group.optJSONObject("future");
      JSONArray estimates = forecast == null ? null : forecast.optJSONArray("estimates");
      // Only the first two estimates are shown, each labelled as a historical market scenario; the
      // currency is read from the estimate, not from the group.
      for (int j = 0; estimates != null && j < Math.min(2, estimates.length()); j++) {
        JSONObject estimate = estimates.optJSONObject(j);
        if (estimate == null) continue;
        activity.note(parent, estimate.optInt("months") + " months · "
            + money(estimate.optDouble("estimate"),
                estimate.optString("currency")) + " · "
            + DetailCopy.choose(activity.lang, "历史行情情景", "歷史行情情景",
                "Historical market scenario",
                "Escenario histórico del mercado",
                "Scénario historique du marché",
                "Historisches Marktszenario"));
      }
    }
    JSONArray offers = valuation.optJSONArray("reference_offers");
    for (int i = 0; offers != null && i < Math.min(4, offers.length()); i++) {
      JSONObject offer = offers.optJSONObject(i);
      if (offer == null) continue;
      String amount = money(offer.optDouble("amount", Double.NaN),
          offer.optString("currency"));
      // An offer whose amount is missing, not positive or paired with an unusable currency
      // produces no line and no source button.
      if (!amount.isEmpty()) {
        // Any price_kind other than "retail", including a missing one, is labelled as a listing
        // price.
        String kind = "retail".equals(offer.optString("price_kind"))
            ? DetailCopy.choose(activity.lang, "新品零售报价", "新品零售報價",
                "Retail asking price", "Precio minorista", "Prix de détail",
                "Einzelhandelspreis")
            : DetailCopy.choose(activity.lang, "挂牌报价", "掛牌報價",
                "Listing asking price", "Precio anunciado", "Prix affiché",
                "Angebotspreis");
        activity.note(parent, kind + " · " + amount + " · " + offer.optString("price_date"));
        if (!offer.optString("source_url").isEmpty())
          parent.addView(activity.button(label(activity, "source"), false,
              () -> activity.openSource(offer.optString("source_url"))));
      }
    }
  }

  /**
   * Returns an empty string unless the value is finite and positive and the currency is three
   * uppercase letters; callers rely on that empty result to skip output. Locale.ROOT fixes the
   * separators, so 1234.5 with "EUR" gives "EUR 1,234.50" on any device, while 0, NaN or "eur"
   * give "".
   */
  static String money(double value, String currency) {
    return Double.isFinite(value) && value > 0 && currency.matches("[A-Z]{3}")
        ? String.format(Locale.ROOT, "%s %,.2f", currency, value) : "";
  }

  /**
   * Maps a heading key to localized text through DetailCopy.choose; any key without a case, such
   * as "needed", gets the pending-observation text instead of failing.
   */
  static String label(MainActivity activity, String key) {
    switch (key) {
      case "title": return DetailCopy.choose(activity.lang, "商品使用档案", "商品使用檔案",
          "Product dossier", "Ficha del producto", "Dossier du produit",
          "Produktakte");
      case "open": return DetailCopy.choose(activity.lang, "查看体检、养护与行情",
          "查看體檢、養護與行情", "View checks, care and pricing",
          "Ver estado, cuidado y precios", "État, entretien et prix",
          "Zustand, Pflege und Preise");
      case "criterion": return DetailCopy.choose(activity.lang, "检查标准", "檢查標準",
          "Check criteria", "Criterios", "Critères", "Prüfkriterien");
      case "reference": return DetailCopy.choose(activity.lang,
          "款式参考，不确认本件实物材质", "款式參考，不確認本件實物材質",
          "Reference product; actual composition unverified",
          "Modelo de referencia; material real no confirmado",
          "Modèle de référence ; composition réelle non vérifiée",
          "Referenzmodell; tatsächliches Material ungeprüft");
      case "catalog": return DetailCopy.choose(activity.lang, "参考款式资料", "參考款式資料",
          "Reference product details", "Datos del modelo de referencia",
          "Informations du modèle de référence",
          "Angaben zum Referenzmodell");
      case "care": return DetailCopy.choose(activity.lang, "使用与养护", "使用與養護",
          "Use and care", "Uso y cuidado", "Utilisation et entretien",
          "Nutzung und Pflege");
      case "price": return DetailCopy.choose(activity.lang, "平台估值与行情", "平台估值與行情",
          "Platform valuation", "Valoración de la plataforma",
          "Estimation de la plateforme", "Plattformbewertung");
      case "source": return DetailCopy.choose(activity.lang, "查看价格出处", "查看價格出處",
          "View price source", "Ver fuente del precio",
          "Voir la source du prix", "Preisquelle anzeigen");
      case "docs": return DetailCopy.choose(activity.lang, "随附资料", "隨附資料",
          "Supporting documents", "Documentación", "Documents associés",
          "Begleitdokumente");
      default: return DetailCopy.choose(activity.lang, "本项待观察", "本項待觀察",
          "Observation pending", "Observación pendiente",
          "Observation en attente", "Beobachtung ausstehend");
    }
  }

  /**
   * Static helpers only; the private constructor keeps the class from being instantiated.
   */
  private ProfessionalReportCards() {
  }
}
