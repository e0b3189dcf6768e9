/*
 * Builds the privacy center overlay and a records page reached from it. show lists rows for
 * account privacy, the agreement, publishing rules and notification consent, each opening a screen
 * or dialog, plus a data row that calls records. records renders one card per stored receipt from
 * PrivateHistory, with its time and a manage button. When the receipt array is empty, it shows an
 * empty state offering the AI screen instead.
 */
package com.garneria.mobile.beta;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

final class LegalCenter {
    static void show(MainActivity activity) {
        LinearLayout page = activity.column();
        activity.heading(page, RefinedCopy.t(activity.lang, "privacy"));
        activity.note(page, InteriorPages.c(activity, "privacyIntro"));
        LinearLayout rows = InteriorPages.rows(activity);
        rows.addView(NativePages.row(activity, activity.memberText("accountPrivacy"), "", "verified",
                activity::memberPrivacy));
        NativePages.divider(activity, rows);
        // The agreement title comes from the terms entry for the current language; when that
        // language has no terms object, the privacy label is used instead.
        rows.addView(NativePages.row(activity, activity.terms.optJSONObject(Routes.language(activity.lang))
                == null ? RefinedCopy.t(activity.lang, "privacy")
                : activity.terms.optJSONObject(Routes.language(activity.lang)).optString("agreement"),
                "", "journal", activity::agreement));
        NativePages.divider(activity, rows);
        // The publishing rules dialog joins the publishing consent summary and the service note,
        // separated by a blank line.
        rows.addView(NativePages.row(activity, RefinedCopy.t(activity.lang, "publishRules"), "",
                "published", () -> new AppDialogs.Builder(activity)
                .setTitle(RefinedCopy.t(activity.lang, "publishRules"))
                .setMessage(ConsentCenter.summary(activity, "publishing") + "\n\n"
                        + ShopCopy.get(activity.lang, "serviceNote"))
                .setPositiveButton(activity.t("close"), null).show()));
        NativePages.divider(activity, rows);
        rows.addView(NativePages.row(activity, RefinedCopy.t(activity.lang, "notify"), "", "messages", () ->
                new AppDialogs.Builder(activity).setTitle(RefinedCopy.t(activity.lang, "notify"))
                .setMessage(activity.messengerText("consent") + "\n\n" + PushCopy.privacy(activity.lang))
                .setPositiveButton(activity.t("close"), null).show()));
        activity.addCard(page, rows);
        LinearLayout data = activity.card();
        data.addView(NativePages.row(activity, RefinedCopy.t(activity.lang, "data"), "", "history",
                () -> records(activity)));
        activity.addCard(page, data);
        View view = activity.scroll(page);
        view.setTag("privacy-center");
        activity.overlay(view);
    }

    static void records(MainActivity activity) {
        LinearLayout page = activity.column();
        activity.heading(page, RefinedCopy.t(activity.lang, "data"));
        JSONArray receipts = PrivateHistory.read(activity);
        for (int index = 0; index < receipts.length(); index++) {
            JSONObject receipt = receipts.optJSONObject(index);
            // Entries that are not JSON objects are skipped.
            if (receipt == null) continue;
            LinearLayout card = activity.card();
            card.addView(activity.text(ChinaTime.millis(receipt.optLong("time")), 14, true));
            // The manage button opens an external privacy page, passing the UI language and this
            // receipt's id.
            card.addView(activity.button(RefinedCopy.t(activity.lang, "manage"), false,
                    () -> activity.openExternal("https://ai.shop.example/privacy.php?lang="
                            + activity.lang + "#receipt=" + receipt.optString("receipt"))));
            activity.addCard(page, card);
        }
        // The empty state depends on the array length, not on cards added, so an array whose
        // entries are all skipped shows neither cards nor the empty state.
        if (receipts.length() == 0)
            activity.addCard(page, AppSurfaces.empty(activity, "verified",
                    InteriorPages.c(activity, "noReceipts"), InteriorPages.c(activity, "receiptsHint"),
                    activity.t("ai"), activity::showAi));
        activity.overlay(activity.scroll(page));
    }

    private LegalCenter() {}
}
