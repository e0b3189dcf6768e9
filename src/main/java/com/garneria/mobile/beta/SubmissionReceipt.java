/*
 * Keeps a per-owner list of recent listing submissions and builds the screens that confirm a
 * submission and check its status. show validates the 32-character hex id, records it through
 * remember in the "intake-receipts" vault entry, then renders a confirmation overlay whose buttons
 * lead to another listing, drafts, the status view, support chat and, when brand and model are
 * set, variant entry. open fetches the request status on a separate thread and applies the answer
 * only while its overlay still shows for the same owner. addRecent reads that vault entry back and
 * renders cards that call open with each stored id and nonce.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class SubmissionReceipt {
    static void remember(Context context, String owner, String id, String nonce, JSONObject item) {
        // Only ids of exactly 32 lowercase hex characters are stored; anything else returns
        // without touching the vault.
        if (!id.matches("[a-f0-9]{32}")) return;
        try {
            JSONObject old = MessengerVault.read(context, owner, "intake-receipts");
            // The new receipt goes first, so the stored list is newest-first; its title falls back
            // from display_title to title, and to an empty string when both are absent.
            JSONArray items = new JSONArray().put(new JSONObject()
                    .put("id", id).put("nonce", nonce)
                    .put("title", item.optString("display_title", item.optString("title")))
                    .put("at", System.currentTimeMillis()));
            JSONArray previous = old == null ? null : old.optJSONArray("items");
            // Older entries are appended until the list holds 10, skipping any with the same id so
            // a resubmission moves to the top instead of repeating. Example: 10 stored entries
            // with this id at index 3 give the new entry plus indexes 0-2 and 4-9, ten in all.
            for (int i = 0; previous != null && i < previous.length() && items.length() < 10; i++) {
                if (!id.equals(previous.getJSONObject(i).optString("id"))) items.put(previous.getJSONObject(i));
            }
            MessengerVault.save(context, owner, "intake-receipts", new JSONObject().put("items", items));
        } catch (Exception ignored) { }
    }

    static void show(MainActivity app, String id, JSONObject item, String nonce, boolean finishOnBack) {
        // An id that fails the same 32-hex check opens the requests list instead of a receipt.
        if (!id.matches("[a-f0-9]{32}")) {
            app.memberList("requests", finishOnBack);
            return;
        }
        // Recording happens before rendering, so addRecent can list this submission afterwards.
        remember(app, app.memberOwner(app.memberSession), id, nonce, item);
        LinearLayout view = app.column();
        app.heading(view, RefinedCopy.t(app.lang, "receipt"));
        LinearLayout card = app.card();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout badge = new FrameLayout(app);
        badge.setBackground(ShopStyle.bg(app, -2883, 32));
        badge.addView(new ShopStyle.Icon(app, "check", -8824832),
                new FrameLayout.LayoutParams(app.dp(32), app.dp(32), Gravity.CENTER));
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(app.dp(60), app.dp(60));
        badgeParams.topMargin = app.dp(14);
        badgeParams.bottomMargin = app.dp(16);
        card.addView(badge, badgeParams);
        TextView title = app.text(RefinedCopy.t(app.lang, "received"), 21, true);
        title.setGravity(Gravity.CENTER);
        card.addView(title);
        String label = item.optString("display_title", item.optString("title"));
        if (!label.isEmpty()) app.note(card, label);
        // The id is known to be 32 characters here, so taking 12 cannot fail; Locale.ROOT keeps
        // the upper-casing independent of the device language.
        app.note(card, "#" + id.substring(0, 12).toUpperCase(Locale.ROOT));
        app.addCard(view, card);
        Button another = app.button(DetailCopy.choose(app.lang,
                "\u7ee7\u7eed\u53d1\u5e03\u4e0b\u4e00\u4ef6",
                "\u7e7c\u7e8c\u767c\u4f48\u4e0b\u4e00\u4ef6", "List another item",
                "Publicar otro art\u00edculo", "Publier un autre article",
                "Weiteren Artikel einstellen"), true,
                () -> app.memberApplication("sell"));
        another.setTag("submission-next-item");
        view.addView(another, new LinearLayout.LayoutParams(-1, -2));
        Button draftBox = app.button(MerchantCopy.t(app, "drafts"), false,
                () -> MerchantDesk.drafts(app));
        draftBox.setTag("submission-draft-box");
        view.addView(draftBox, new LinearLayout.LayoutParams(-1, -2));
        Button status = app.button(RefinedCopy.t(app.lang, "viewRequest"), false,
                () -> open(app, id, nonce));
        status.setTag("submission-view-receipt");
        view.addView(status, new LinearLayout.LayoutParams(-1, -2));
        view.addView(app.button(RefinedCopy.t(app.lang, "support"), false,
                () -> app.messenger().open("request", id)));
        // The variant button is added only when both brand and model are non-empty strings.
        if (!item.optString("brand").isEmpty() && !item.optString("model").isEmpty()) {
            view.addView(app.button(VariantCopy.t(app.lang, "add"), false,
                    () -> VariantTools.add(app, id, item)));
        }
        View scroll = app.scroll(view);
        scroll.setTag("quick-sell-success");
        app.presentOverlay(scroll, "", finishOnBack);
    }

    static void open(MainActivity app, String id, String nonce) {
        // Owner and language are captured before the thread starts, so the request and the later
        // check use the account and language active when the screen opened.
        String owner = app.memberOwner(app.memberSession);
        String lang = app.lang;
        LinearLayout view = app.column();
        app.heading(view, RefinedCopy.t(lang, "receipt"));
        TextView status = app.text(app.t("preparing"), 14, false);
        view.addView(status);
        View scroll = app.scroll(view);
        app.overlay(scroll);
        new Thread(() -> {
            try {
                JSONObject payload = new JSONObject().put("id", id).put("nonce", nonce);
                JSONObject response = app.memberApi.merchantRead("status", payload, lang, owner);
                app.ui(() -> {
                    // The result is dropped if another screen has replaced this overlay or a
                    // different owner is now signed in, so a late reply never edits a stale view.
                    if (app.detail != scroll || !owner.equals(app.memberOwner(app.memberSession))) return;
                    // A response without found set to true shows the not-found text and adds no
                    // buttons.
                    if (!response.optBoolean("found")) {
                        status.setText(SubmitFixCopy.t(lang, "notFound"));
                        return;
                    }
                    String stage = response.optJSONObject("request").optString("status");
                    // The status string is turned into a product-text key, e.g. "shipped" becomes
                    // "stage_shipped".
                    status.setText(app.productText("stage_" + stage));
                    view.addView(app.button(app.memberText("requests"), true,
                            () -> app.memberList("requests")));
                    view.addView(app.button(RefinedCopy.t(lang, "support"), false,
                            () -> app.messenger().open("request", id)));
                });
            } catch (Exception e) {
                app.ui(() -> {
                    if (app.detail != scroll) return;
                    status.setText(app.memberMessage(e));
                    // Retry calls open again, which builds and shows a fresh overlay with its own
                    // request.
                    view.addView(app.button(app.t("retry"), true,
                            () -> open(app, id, nonce)));
                });
            }
        }, "submission-receipt").start();
    }

    /**
     * Returns the number of cards added; 0 means no heading was added either.
     */
    static int addRecent(MainActivity app, LinearLayout view) {
        JSONObject cache = MessengerVault.read(app, app.memberOwner(app.memberSession), "intake-receipts");
        JSONArray items = cache == null ? null : cache.optJSONArray("items");
        if (items == null || items.length() == 0) return 0;
        app.heading(view, DetailCopy.choose(app.lang,
                "\u6700\u8fd1\u63d0\u4ea4", "\u6700\u8fd1\u63d0\u4ea4",
                "Recent submissions", "Env\u00edos recientes",
                "Envois r\u00e9cents", "Letzte Einreichungen"));
        int shown = 0;
        // Only the first five stored entries are examined, and invalid ones are skipped rather
        // than replaced, so one bad entry among them leaves at most four cards.
        for (int i = 0; i < items.length() && i < 5; i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !item.optString("id").matches("[a-f0-9]{32}")) continue;
            LinearLayout card = app.card();
            String title = item.optString("title");
            // Without a title the card shows "#" and the first 12 id characters, left in lowercase
            // unlike the receipt screen.
            if (title.isEmpty()) title = "#" + item.optString("id").substring(0, 12);
            card.addView(app.text(title, 16, true));
            app.note(card, ChinaTime.millis(item.optLong("at")));
            card.addView(app.button(RefinedCopy.t(app.lang, "viewRequest"), false,
                    () -> open(app, item.optString("id"), item.optString("nonce"))));
            app.addCard(view, card);
            shown++;
        }
        return shown;
    }

    /**
     * The private constructor keeps this holder of static methods from being instantiated.
     */
    private SubmissionReceipt() { }
}
