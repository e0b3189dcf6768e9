/*
 * Turns a saved link into something the app can open. open tries four things in order: a product
 * snapshot built from a strict marketplace listing URL, a feed product or article with the same
 * URL, an article-shaped path, and finally an overlay offering the website and a feed refresh.
 * listingId gates snapshot, and snapshot merges the saved record with the matching feed row,
 * preferring saved values.
 */
package com.garneria.mobile.beta;

import android.widget.LinearLayout;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SavedContent {
    /**
     * Returns the 32-character lowercase hex id only when the raw path is exactly the listing page
     * and every query part is a plain key=value pair. Any other part, a key holding '%', ';' or
     * '+', a malformed id or a second id rejects the whole link with "". For example, "?id=<32
     * hex>&ref=x" passes, but "?id=<32 hex>&" fails, because the -1 limit keeps the trailing empty
     * part.
     */
    static String listingId(String link) {
        if (!NativeApi.publicUrl(link)) return "";
        try {
            URI uri = new URI(link);
            if (!"/app-market/item.php".equals(uri.getRawPath())) return "";
            String query = uri.getRawQuery();
            if (query == null) return "";
            String value = "";
            for (String part : query.split("&", -1)) {
                String[] pair = part.split("=", 2);
                if (pair.length != 2 || pair[0].isEmpty()
                        || pair[0].contains("%") || pair[0].contains(";") || pair[0].contains("+")) return "";
                if (pair[0].equals("id")) {
                    if (!value.isEmpty() || !pair[1].matches("[a-f0-9]{32}")) return "";
                    value = pair[1];
                }
            }
            return value;
        } catch (Exception error) { return ""; }
    }

    static JSONObject snapshot(JSONObject saved, JSONObject feedItem) {
        String id = listingId(saved.optString("url"));
        if (id.isEmpty()) return null;
        try {
            JSONObject product = new JSONObject()
                    .put("url", saved.getString("url"))
                    .put("platform_listing", id)
                    .put("kind", "listing");
            for (String key : new String[]{"title", "brand", "summary", "image", "images", "image_note", "credits"}) {
                // Each field comes from saved when it is present, non-null and non-empty as text.
                // Otherwise it comes from feedItem, which is null when no feed row matched.
                JSONObject source = saved.has(key) && !saved.isNull(key)
                        && !saved.optString(key).isEmpty() ? saved : feedItem;
                if (source != null && source.has(key) && !source.isNull(key)) product.put(key, source.get(key));
            }
            // The price is taken as a pair from one source. If saved has either field, saved alone
            // is used, with no fallback to the feed. The pair is dropped unless currency is three
            // capital letters.
            JSONObject price = saved.has("amount") || saved.has("currency") ? saved : feedItem;
            if (price != null && !price.optString("amount").isEmpty()
                    && price.optString("currency").matches("[A-Z]{3}")) {
                product.put("amount", price.get("amount"))
                        .put("currency", price.get("currency"));
            }
            // Reparsing the serialized object gives a copy that shares no nested arrays or objects
            // with saved or feedItem.
            return new JSONObject(product.toString());
        } catch (JSONException error) { return null; }
    }

    static boolean article(String link) {
        try {
            String path = new URI(link).getPath();
            return path != null && (path.contains("/article-details/")
                    || path.endsWith("/learning-journal.php") || path.endsWith("/journal-guide.php"));
        } catch (Exception error) { return false; }
    }

    static void open(MainActivity app, JSONObject item) {
        String link = item.optString("url");
        if (!NativeApi.publicUrl(link)) { app.toast(SavedLibraryCopy.t(app.lang, "invalidLink")); return; }
        JSONObject match = null; String kind = "";
        // Products are searched before articles, and the first exact URL match wins.
        for (String name : new String[]{"products", "articles"}) {
            JSONArray rows = app.feed.optJSONArray(name);
            for (int index = 0; rows != null && index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                if (row != null && link.equals(row.optString("url"))) { match = row; kind = name; break; }
            }
            if (match != null) break;
        }
        JSONObject product = snapshot(item, match);
        // A valid listing link opens as a product built from the merged snapshot, even when the
        // feed also matched it.
        if (product != null) { app.product(product, link); return; }
        if (match != null) {
            if (kind.equals("articles")) app.readArticle(match);
            else app.product(match);
            return;
        }
        if (article(link)) { app.readArticle(item); return; }
        LinearLayout body = app.column();
        app.heading(body, item.optString("title"));
        app.note(body, app.t("savedContent"));
        body.addView(app.button(app.experienceText("openOnWebsite"), false, () -> app.openExternal(link)));
        body.addView(app.button(app.t("refresh"), true, app::refreshFeed));
        app.overlay(app.scroll(body));
    }
    private SavedContent() {}
}
