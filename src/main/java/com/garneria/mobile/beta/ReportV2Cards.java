/*
 * Renders a version-2 customer report from a JSON result as cards appended to a vertical
 * container. `render` first offers the whole job to `CompleteReportCards` and stops if that
 * succeeds; otherwise it builds, in order, the identity hero with three counts, an assessment
 * card, the professional cards, a tab row, and three section columns (observations, research, next
 * steps), then the recommendations. The three section columns are filled through `entries` and
 * `photoLink`. An optional gallery object turns on the correction button and the tappable photo
 * links; without it those parts are left out.
 */
package com.garneria.mobile.beta;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReportV2Cards {
    /**
     * True only when the version string matches exactly and a `customer_report` object is present;
     * `render` itself still works without this check, because it just returns when the object is
     * missing.
     */
    static boolean current(JSONObject r) {
        return "garneria-customer-report-2".equals(r.optString("customer_report_version"))
                && r.optJSONObject("customer_report") != null;
    }

    static void render(MainActivity a, LinearLayout c, JSONObject r) {
        // Passing a null gallery means no correction button and no photo links in this report.
        render(a, c, r, null);
    }

    static String label(MainActivity a, String k) {
        return QualityCopy.t(a.lang, k);
    }

    /**
     * Posting defers the scroll until the target has been laid out, so its width and height are
     * real. Capping the rectangle at 120 px tall makes the scroll bring the section's top into
     * view rather than trying to fit a long section whole.
     */
    static void jump(View target) {
        target.post(() -> target.requestRectangleOnScreen(
                new Rect(0, 0, target.getWidth(), Math.min(target.getHeight(), 120)), false));
    }

    static void render(MainActivity a, LinearLayout c, JSONObject r, JSONObject gallery) {
        // A true result means another renderer has already drawn the report, so nothing below may
        // add cards.
        if (CompleteReportCards.render(a, c, r, gallery)) return;
        JSONObject report = r.optJSONObject("customer_report");
        if (report == null) return;
        JSONObject identity = report.optJSONObject("identity");
        JSONObject summary = report.optJSONObject("summary");
        JSONObject authenticity = report.optJSONObject("authenticity");
        JSONObject informational = report.optJSONObject("review");
        JSONArray details = report.optJSONArray("visible_details");
        JSONArray sources = report.optJSONArray("sources");
        EntertainmentCards.render(a, c, report);
        if (gallery != null) {
            c.addView(a.button(PlusScreens.t(a,
                    "指出照片错读 · 申请复核", "Report a photo misread · request review"),
                    false, () -> CorrectionScreens.open(a, gallery)));
        }

        LinearLayout hero = a.card();
        hero.setTag("report-identity");
        hero.setPadding(a.dp(22), a.dp(22), a.dp(22), a.dp(20));
        hero.setBackground(ShopStyle.bg(a, 0xFFFFF4BD, 20));
        TextView eyebrow = a.text("SAMPLESHOP / PHOTO REVIEW", 10, true);
        eyebrow.setTextColor(0xFF795800);
        eyebrow.setLetterSpacing(0.12f);
        hero.addView(eyebrow);
        if (identity != null) {
            String brand = ExperienceScreens.clean(identity.optString("brand"));
            // An empty or blank brand falls back to the generic localized "report" title, so the
            // hero always has a heading.
            TextView title = a.text(brand.isEmpty()
                    ? ExperienceCopy.t(a.lang, "report") : brand, 26, true);
            title.setPadding(0, a.dp(14), 0, a.dp(8));
            title.setTag("report-brand");
            hero.addView(title);
            String description = identity.optString("appearance_description");
            String item = identity.optString("model_display");
            // The appearance description wins; `model_display` is shown here only when the
            // description is empty.
            TextView appearance = a.text(!description.isEmpty() ? description : item, 16, true);
            appearance.setTextIsSelectable(true);
            appearance.setTag("report-model");
            hero.addView(appearance);
            if (!identity.optString("model_note").isEmpty())
                a.note(hero, identity.optString("model_note"));
            // The model text is added as a second, smaller line only when both texts exist, the
            // model text lacks the given prefix and the two differ; otherwise it would repeat or
            // stand in for the description.
            if (!description.isEmpty() && !item.isEmpty()
                    && !item.startsWith("可见外观：") && !item.equals(description)) {
                TextView fact = a.text(item, 13, false);
                fact.setTextColor(0xFF66636E);
                fact.setPadding(0, a.dp(8), 0, 0);
                hero.addView(fact);
            }
        }
        if (informational != null) {
            String method = informational.optString("method");
            String date = informational.optString("date");
            if (!method.isEmpty()) {
                TextView info = a.text(method + (date.isEmpty() ? "" : " · " + date), 12, false);
                info.setTextColor(0xFF795800);
                info.setPadding(0, a.dp(12), 0, 0);
                hero.addView(info);
            }
        }
        LinearLayout stats = new LinearLayout(a);
        stats.setPadding(0, a.dp(20), 0, 0);
        // `has` separates a missing count from a real zero: a report with photos=0 shows "0", one
        // without the key shows "—".
        stat(a, stats, summary != null && summary.has("photos")
                ? String.valueOf(summary.optInt("photos")) : "—",
                ExperienceCopy.t(a.lang, "photos"));
        stat(a, stats, details == null ? "—" : String.valueOf(details.length()),
                ExperienceCopy.t(a.lang, "observations"));
        stat(a, stats, sources == null ? "—" : String.valueOf(sources.length()),
                ExperienceCopy.t(a.lang, "sources"));
        hero.addView(stats);
        a.addCard(c, hero);

        if (authenticity != null) {
            LinearLayout judgement = a.card();
            judgement.setTag("report-assessment");
            String state = authenticity.optString("state");
            // Title precedence is concern, then reviewed, then partial, then observed. For
            // example, state `partial_evidence` with a `review` object present still reads as
            // reviewed, while `material_inconsistency` always wins and also turns the heading red.
            String title = state.equals("material_inconsistency")
                    ? label(a, "concern")
                    : informational != null ? label(a, "reviewed")
                    : state.equals("partial_evidence") ? label(a, "partial") : label(a, "observed");
            TextView heading = a.text(title, 18, true);
            if (state.equals("material_inconsistency")) heading.setTextColor(0xFFBD3529);
            judgement.addView(heading);
            TextView message = a.text(authenticity.optString("message"), 14, false);
            message.setPadding(0, a.dp(10), 0, 0);
            message.setTextIsSelectable(true);
            message.setLineSpacing(a.dp(3), 1f);
            judgement.addView(message);
            a.addCard(c, judgement);
        }

        ProfessionalReportCards.render(a, c, report, gallery);

        LinearLayout observations = a.column();
        LinearLayout research = a.column();
        LinearLayout actions = a.column();
        // The three columns are created empty here so the tabs can hold references to them before
        // they are filled and added below.
        LinearLayout navigation = new LinearLayout(a);
        // `keys` and `targets` are parallel arrays; tab i scrolls to column i, and only the first
        // tab is drawn as selected.
        String[] keys = {"details", "sources", "next"};
        View[] targets = {observations, research, actions};
        // Section tabs that scroll to their section when tapped.
        for (int i = 0; i < targets.length; i++) {
            int index = i; View target = targets[i];
            TextView tab = AppSurfaces.pill(a, label(a, keys[i]), i == 0);
            tab.setTag("report-section-" + keys[i]);
            tab.setOnClickListener(ignored -> jump(target));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Equal weights split the row into thirds; only the first two tabs get a right gap, so
            // the row ends flush.
            p.rightMargin = index < 2 ? a.dp(7) : 0;
            navigation.addView(tab, p);
        }
        a.addCard(c, navigation);

        c.addView(observations);
        // Numbered entries read their body from `text`, plain detail entries from `detail`.
        entries(a, observations, report.optJSONArray("numbers"), "numbers", true, gallery);
        entries(a, observations, details, "details", false, gallery);
        c.addView(research);
        {
            JSONArray checks = report.optJSONArray("source_checks");
            if (checks != null && checks.length() > 0) {
                a.heading(research, ReportV2Copy.t(a.lang, "checks"));
                for (int i = 0; i < checks.length(); i++) {
                    JSONObject check = checks.optJSONObject(i);
                    if (check == null) continue;
                    LinearLayout row = a.card();
                    // Checks of kind `ai_assisted_review` show a fixed review label. Others look
                    // up a `comparison_`-prefixed key from the status, defaulting to
                    // `not_visible`, so status `match` yields key `comparison_match`.
                    String status = check.optString("kind").equals("ai_assisted_review")
                            ? label(a, "reviewNote")
                            : a.t("comparison_" + check.optString("status", "not_visible"));
                    row.addView(a.text(check.optString("part") + " · " + status, 15, true));
                    a.note(row, check.optString("observation"));
                    String reference = check.optString("reference_observation");
                    if (!reference.isEmpty()) a.note(row, reference);
                    // The quote is skipped when it is identical to the reference note already
                    // shown.
                    if (!check.optString("quote").isEmpty() && !check.optString("quote").equals(reference))
                        a.note(row, "“" + check.optString("quote") + "”");
                    photoLink(a, row, gallery, check.optString("image"));
                    if (!check.optString("reason").isEmpty()) a.note(row, check.optString("reason"));
                    if (!check.optString("source_url").isEmpty())
                        row.addView(a.button(a.t("reportSource"),
                                false, () -> a.openSource(check.optString("source_url"))));
                    a.addCard(research, row);
                }
            }
        }
        if (sources != null && sources.length() > 0) {
            a.heading(research, ReportV2Copy.t(a.lang, "sources"));
            for (int i = 0; i < sources.length(); i++) {
                JSONObject source = sources.optJSONObject(i);
                if (source == null) continue;
                LinearLayout row = a.card();
                row.addView(a.text(source.optString("title"), 15, true));
                JSONArray excerpts = source.optJSONArray("excerpts");
                for (int j = 0; excerpts != null && j < excerpts.length(); j++)
                    a.note(row, excerpts.optString(j));
                row.addView(a.button(a.t("reportSource"),
                        false, () -> a.openSource(source.optString("url"))));
                a.addCard(research, row);
            }
        } else {
            // With no sources, the research column shows the retrieval message instead, or nothing
            // if that message is empty.
            JSONObject data = report.optJSONObject("retrieval");
            if (data != null && !data.optString("message").isEmpty()) {
                LinearLayout empty = a.card();
                empty.addView(a.text(label(a, "sources"), 16, true));
                a.note(empty, data.optString("message"));
                a.addCard(research, empty);
            }
        }
        c.addView(actions);
        // Unclear entries land in the next-steps column and, unlike the other modes, also show
        // each item's reason.
        entries(a, actions, report.optJSONArray("unclear_details"), "unclear", false, gallery);
        JSONArray recommendations = report.optJSONArray("next_photos");
        if (recommendations != null && recommendations.length() > 0) {
            LinearLayout row = a.card();
            row.addView(a.text(label(a, "next"), 17, true));
            for (int i=0;i<recommendations.length();i++)
                a.note(row, "• " + recommendations.optString(i));
            a.addCard(actions, row);
        }

        // Added to the outer container after the three section columns, so it sits below them.
        ReportRecommendationCards.render(a, c, report);
    }

    static void photoLink(MainActivity a, LinearLayout parent,
                                  JSONObject gallery, String text) {
        // Photo links need a gallery to open, so none are drawn without one.
        if (gallery == null) return;
        Matcher m = Pattern
                .compile("\u7167\u7247([1-9]|1[0-9]|2[0-9]|30)(?![0-9])").matcher(text);
        if (!m.find()) return;
        // The name is rebuilt with the same prefix so the gallery receives the matched photo's
        // name.
        String name = "照片" + m.group(1);
        TextView view = a.text(label(a, "original") + " · "
                + name + "  ›", 12, true);
        view.setTextColor(0xFF795800);
        view.setPadding(0, a.dp(10), 0, a.dp(4));
        // A 44 dp minimum height keeps the small text easy to tap.
        view.setMinimumHeight(a.dp(44));
        view.setTag("report-photo-" + m.group(1));
        view.setOnClickListener(ignored -> a.showReportGallery(gallery, name));
        parent.addView(view);
    }

    static void entries(MainActivity a, LinearLayout parent, JSONArray items,
                                String mode, boolean numbered, JSONObject gallery) {
        // Null or empty lists add neither heading nor card, so a section column can stay empty.
        if (items == null || items.length() == 0) return;
        a.heading(parent, ReportV2Copy.t(a.lang, mode));
        LinearLayout card = a.card();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Non-object entries are skipped, but the divider test below uses the raw index, so a
            // divider appears before every item after position 0.
            if (item == null) continue;
            if (i > 0) NativePages.divider(a, card);
            LinearLayout row = a.column();
            row.setPadding(0, a.dp(12), 0, a.dp(12));
            // The caption joins the image name and part, adding the part only when it is
            // non-empty.
            TextView title = a.text(item.optString("image")
                            + (item.optString("part").isEmpty() ? "" : " · " + item.optString("part")),
                    12, true);
            title.setTextColor(0xFF66636E);
            row.addView(title);
            TextView body = a.text(item.optString(numbered ? "text" : "detail"), 15, false);
            body.setTextIsSelectable(true);
            body.setLineSpacing(a.dp(3), 1f);
            body.setPadding(0, a.dp(7), 0, 0);
            row.addView(body);
            // The link is looked for in the item's `image` field, so a caption naming a photo from
            // 1 to 30 also gets a tap-through.
            photoLink(a, row, gallery, item.optString("image"));
            if (mode.equals("unclear")) a.note(row, item.optString("reason"));
            card.addView(row);
        }
        // All items share one card that is added only after the loop.
        a.addCard(parent, card);
    }

    static void stat(MainActivity a, LinearLayout parent, String value, String label) {
        LinearLayout area = a.column();
        area.addView(a.text(value, 22, true));
        TextView caption = a.text(label, 11, false);
        // Weighted columns can get narrow, so the caption may wrap to two lines at most.
        caption.setMaxLines(2);
        caption.setTextColor(0xFF66636E);
        caption.setPadding(0, a.dp(5), a.dp(8), 0);
        area.addView(caption);
        // Zero width with weight 1 gives each stat an equal share of the row, whatever its text
        // length.
        parent.addView(area, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ReportV2Cards() {}
}
