/*
 * Builds the item dossier overlay and forwards order requests to OrderPage. dossier shows a
 * loading line as an overlay at once, fetches the dossier on a background pool, and posts the
 * result or an error card back through a.ui; current drops results for a page that is no longer on
 * screen or was opened in another language. renderDossier turns the loaded JSON into cards:
 * identity, then condition and a price forecast when they are present, then a support contact row.
 * The remaining static helpers pick Chinese or English text, look up order state copy and make
 * random tokens.
 */
package com.garneria.mobile.beta;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Compact native item dossier and order screens. */
final class PlusScreens {
    /**
     * A static pool of two threads runs every dossier fetch, so at most two fetches run at once
     * and any more wait in its queue.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    private PlusScreens() {
    }

    /**
     * Only "cn" and "zh" pick the Chinese text; every other language code gets English.
     */
    static String t(MainActivity a, String zh, String en) {
        boolean chinese = a.lang.equals("cn") || a.lang.equals("zh");
        return chinese ? zh : en;
    }

    static String state(MainActivity a, String code) {
        return OrderCopy.state(a.lang, code);
    }

    /**
     * True only while the view is still the shown detail and the language is unchanged; when
     * memberId is not null it must also match the current session's owner, and dossier passes null
     * to skip that check.
     */
    static boolean current(MainActivity a, View view, String memberId,
                           String language) {
        return a.detail == view && a.lang.equals(language)
                && (memberId == null || memberId.equals(
                a.memberOwner(a.memberSession)));
    }

    /**
     * A random UUID with its hyphens removed, giving 32 lowercase hex characters.
     */
    static String nonce() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static void dossier(MainActivity a, String itemId) {
        dossier(a, itemId, false);
    }

    /**
     * replace is false on first open and true from refresh and retry; it is passed straight to
     * presentOverlay.
     */
    private static void dossier(MainActivity a, String itemId, boolean replace) {
        // The language is captured before the fetch so a late result can be checked against the
        // language it was requested in.
        String language = a.lang;
        LinearLayout page = a.column();
        NativePages.name(page, DeepCopy.t(language, "inspections"));
        final TextView progress = a.text(a.t("preparing"), 14, false);
        progress.setPadding(a.dp(4), a.dp(16), a.dp(4), a.dp(16));
        page.addView(progress);
        View scroll = a.scroll(page);
        scroll.setTag("item-dossier-page");
        NativePages.action(scroll, a.t("refresh"), () -> dossier(a, itemId, true));
        a.presentOverlay(scroll, "", replace);
        // The network read runs off the main thread; views are touched only inside a.ui callbacks.
        IO.execute(() -> {
            try {
                // A failed read, or a response without a "dossier" object, throws into the catch
                // below.
                JSONObject loaded = a.memberApi.plusRead("dossier", itemId, language, "")
                        .getJSONObject("dossier");
                a.ui(() -> {
                    // Ignore results for a page that is no longer shown.
                    if (!current(a, scroll, null, language)) return;
                    progress.setVisibility(View.GONE);
                    renderDossier(a, page, loaded, itemId);
                });
            } catch (Exception error) {
                a.ui(() -> {
                    if (!current(a, scroll, null, language)) return;
                    progress.setVisibility(View.GONE);
                    // The error card's retry reopens the dossier with replace set, as refresh
                    // does.
                    page.addView(AppSurfaces.empty(a, "history",
                            DeepCopy.t(language, "inspections"),
                            DeepCopy.t(language, "loadFailed"),
                            a.t("retry"), () -> dossier(a, itemId, true)));
                });
            }
        });
    }

    static void renderDossier(MainActivity a, LinearLayout page,
                              JSONObject data, String itemId) {
        LinearLayout identity = a.card();
        identity.setTag("item-dossier-identity");
        TextView mark = a.text("MARKET / ITEM DOSSIER", 10, true);
        mark.setTextColor(0xff66636e);
        mark.setLetterSpacing(.08f);
        identity.addView(mark);
        JSONObject id = data.optJSONObject("identity");
        if (id != null) {
            // Brand and model are joined and trimmed, so a brand with no model shows just the
            // brand, and with neither the name line is skipped.
            String name = (id.optString("brand") + " " + id.optString("model")).trim();
            if (!name.isEmpty()) identity.addView(a.text(name, 23, true));
            // Each of color, size and material becomes a note only when it is non-empty.
            for (String key : new String[]{"color", "size", "material"}) {
                if (!id.optString(key).isEmpty()) a.note(identity, id.optString(key));
            }
        }
        String stock = data.optString("stock_code");
        if (!stock.isEmpty()) {
            TextView stockText = a.text(stock, 11, false);
            stockText.setTextColor(0xff66636e);
            stockText.setTextIsSelectable(true);
            identity.addView(stockText);
        }
        a.addCard(page, identity);

        JSONObject condition = data.optJSONObject("condition");
        if (condition != null) {
            LinearLayout health = a.card();
            health.setTag("item-dossier-condition");
            health.addView(a.text(DeepCopy.t(a.lang, "health"), 18, true));
            // Seller-declared conditions show the declared text, any declared defects and a review
            // note; any other basis shows inspection counts and one expandable row per check.
            if (condition.optString("basis").equals("seller_declared")) {
                a.note(health, DeepCopy.t(a.lang, "declared"));
                String defects = condition.optString("declared_defects");
                if (!defects.isEmpty()) a.note(health, defects);
                a.note(health, DeepCopy.t(a.lang, "review"));
            } else {
                // optInt turns missing counts into 0, giving "0 / 0" plus the checked label.
                a.note(health, condition.optInt("inspected") + " / "
                        + condition.optInt("total") + " "
                        + DeepCopy.t(a.lang, "checked"));
                org.json.JSONArray checks = condition.optJSONArray("checks");
                for (int i = 0; checks != null && i < checks.length(); i++) {
                    JSONObject check = checks.optJSONObject(i);
                    if (check == null) continue;
                    String title = check.optString("title");
                    JSONObject titles = check.optJSONObject("titles");
                    // A title in the current language overrides the plain title; if both are empty
                    // the row is named from the health label and its 1-based position, such as the
                    // label followed by 3.
                    if (titles != null && !titles.optString(a.lang).isEmpty()) {
                        title = titles.optString(a.lang);
                    }
                    if (title.isEmpty()) title = DeepCopy.t(a.lang, "health")
                            + " " + (i + 1);
                    String level = check.optString("level");
                    // A missing or unknown level becomes notChecked, so the label lookup gets one
                    // of five known keys.
                    if (!Arrays.asList("clear", "minor", "moderate", "major")
                            .contains(level)) level = "notChecked";
                    LinearLayout body = a.column();
                    body.setPadding(a.dp(12), 0, a.dp(12), a.dp(14));
                    String note = check.optString("note");
                    if (!note.isEmpty()) a.note(body, note);
                    InnerUi.Disclosure row = InnerUi.disclosure(a, a.lang, title,
                            DeepCopy.t(a.lang, level), body);
                    row.setTag("dossier-check-" + i);
                    // Photos are loaded only when the check is expanded.
                    row.onExpand = () -> {
                        org.json.JSONArray photos = check.optJSONArray("photos");
                        for (int j = 0; photos != null && j < photos.length(); j++) {
                            String photo = photos.optString(j);
                            // Only ids of exactly 32 lowercase hex characters become image views;
                            // any other entry is skipped.
                            if (photo.matches("[a-f0-9]{32}")) {
                                body.addView(a.image("https://www.shop.example/app-market/image.php?id="
                                        + photo + "&w=360", 180),
                                        new LinearLayout.LayoutParams(-1, a.dp(180)));
                            }
                        }
                    };
                    health.addView(row);
                }
            }
            a.addCard(page, health);
        }

        JSONObject prices = data.optJSONObject("prices");
        JSONObject forecast = prices == null ? null : prices.optJSONObject("forecast");
        // The forecast card appears only when both the low and the high value are non-empty.
        if (forecast != null && !forecast.optString("low").isEmpty()
                && !forecast.optString("high").isEmpty()) {
            LinearLayout model = a.card();
            model.setTag("item-dossier-forecast");
            model.addView(a.text(DeepCopy.t(a.lang, "forecast"), 18, true));
            model.addView(a.text(forecast.optString("currency") + " "
                    + forecast.optString("low") + " – " + forecast.optString("high"),
                    23, true));
            // A missing months value shows as 0.
            a.note(model, forecast.optInt("months") + " " + DeepCopy.t(a.lang, "months"));
            if (!forecast.optString("basis").isEmpty()) a.note(model, forecast.optString("basis"));
            a.note(model, DeepCopy.t(a.lang, "scenario"));
            a.addCard(page, model);
        }

        LinearLayout contact = a.card();
        // The support row opens the messenger with a product link built from the item id and the
        // current language.
        View support = NativePages.row(a, DeepCopy.t(a.lang, "support"),
                "", "support", () -> a.messenger().open("product",
                        "https://www.shop.example/app-market/item.php?id=" + itemId
                                + "&lang=" + a.lang));
        support.setTag("dossier-contact-item");
        contact.addView(support);
        a.addCard(page, contact);
    }

    static void order(MainActivity a, String orderId) {
        // Order screens are drawn by OrderPage; this only forwards the id.
        OrderPage.show(a, orderId);
    }
}
