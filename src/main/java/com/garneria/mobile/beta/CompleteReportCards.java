/*
 * Turns a server-supplied complete-report JSON object into a stack of tagged Android cards inside
 * a caller's LinearLayout. render first calls supported to validate the payload, then either shows
 * a pending card or builds every section through renderBody. When the report carries a locale
 * object, localize rewrites the new views' text from its phrase map, and the body is swapped for
 * the pending card if text in the CJK range is left over. The view tags given to sections are
 * later looked up by sectionNavigation to build a row of jump chips, and the pending card's lazy
 * original view briefly switches the shared activity.lang.
 */
package com.garneria.mobile.beta;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Complete item portrait with review guidance, photo-cited health observations, and source-backed sections.
 */
final class CompleteReportCards {
    /**
     * Accepts only the expected schema with photo counts that agree. Submitted must be 0–30,
     * analyzed no more than submitted, and the photos array exactly submitted long. Any language
     * other than "cn" also needs a locale object.
     */
    static boolean supported(String language, JSONObject completeReport) {
        if (completeReport == null || !"garneria-complete-report-1".equals(completeReport.optString("schema"))) return false;
        if (!"cn".equals(language) && completeReport.optJSONObject("locale") == null) return false;
        JSONObject summary = completeReport.optJSONObject("summary");
        JSONArray photos = completeReport.optJSONArray("photos");
        int submitted = summary == null ? -1 : summary.optInt("submitted", -1);
        int analyzed = summary == null ? -1 : summary.optInt("analyzed", -1);
        // For example, submitted 3 with analyzed 4, or with a photos array of length 2, is
        // rejected.
        if (submitted < 0 || submitted > 30 || analyzed < 0 || analyzed > submitted || photos == null || photos.length() != submitted) return false;
        // Each photo's image must be a fixed two-character prefix followed by its 1-based
        // position, so with three photos the entries must end in 1, 2 and 3, in that order.
        for (int index = 0; index < submitted; index++) {
            JSONObject photo = photos.optJSONObject(index);
            if (photo == null || !("\u7167\u7247" + (index + 1)).equals(photo.optString("image"))) return false;
        }
        return true;
    }

    /**
     * Returns false without adding anything when the payload is unsupported; otherwise it returns
     * renderBody's result, even when the localized body is later replaced by the pending card.
     */
    static boolean render(MainActivity activity, LinearLayout content, JSONObject detail, JSONObject record) {
        JSONObject reportV3 = detail.optJSONObject("complete_report");
        if (!supported(activity.lang, reportV3)) return false;
        JSONObject locale = reportV3.optJSONObject("locale");
        // Remembers where this renderer's views begin, so localization, removal and the chip row
        // touch only views added from here on and leave earlier children of content alone.
        int rendererStart = content.getChildCount();
        // A locale that exists but is not "ready" means the translation is not available yet, so
        // no body is built at all.
        if (locale != null && !"ready".equals(locale.optString("state"))) {
            pending(activity, content, locale, detail, record);
            return true;
        }
        boolean completed = renderBody(activity, content, detail, record);
        if (locale != null) {
            JSONObject ui = locale.optJSONObject("ui");
            boolean localized = ui != null;
            // Stops at the first view that fails, and fails outright when the locale has no ui
            // map; a "zh" locale skips the leftover-CJK check.
            for (int index = rendererStart; localized && index < content.getChildCount(); index++)
                localized = localize(content.getChildAt(index), ui, "zh".equals(locale.optString("language")));
            // Removing back down to rendererStart discards the half-translated body, so the
            // pending card replaces it rather than sitting next to it.
            if (!localized) {
                while (content.getChildCount() > rendererStart) content.removeViewAt(rendererStart);
                pending(activity, content, locale, detail, record);
            }
        }
        // renderBody always creates the care card when it succeeds, so a missing "complete-care"
        // tag here means the body was just removed. In that case no chip row is added.
        if (completed && content.findViewWithTag("complete-care") != null)
            sectionNavigation(activity, content, rendererStart);
        return completed;
    }

    /**
     * Depth-first search that returns the first TextView with non-empty text. For a card built by
     * section this is its heading, which becomes the chip label.
     */
    private static TextView sectionHeading(View view) {
        if (view instanceof TextView text && text.length() > 0) return text;
        if (view instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) {
                TextView found = sectionHeading(group.getChildAt(index));
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Builds a horizontally scrolling chip row that jumps to five of the tagged sections, in the
     * order of the names array rather than screen order.
     */
    private static void sectionNavigation(MainActivity activity, LinearLayout content, int rendererStart) {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setTag("complete-section-navigation");
        LinearLayout row = new LinearLayout(activity);
        row.setPadding(0, activity.dp(4), 0, activity.dp(12));
        scroll.addView(row);
        String[] names = {"observations", "health", "care", "market", "future"};
        for (String name : names) {
            View target = content.findViewWithTag("complete-" + name);
            TextView label = target == null ? null : sectionHeading(target);
            // Sections whose card is absent, hidden, or has no text, get no chip.
            if (label == null || target.getVisibility() != View.VISIBLE) continue;
            TextView chip = activity.design().chip(label.getText().toString(), false);
            chip.setTag("complete-nav-" + name);
            // The click walks up from content to the nearest ScrollView ancestor and
            // smooth-scrolls so the target sits 8dp below the top. The result is clamped at 0 so a
            // target near the top never gives a negative scroll.
            chip.setOnClickListener(view -> {
                android.view.ViewParent parent = content.getParent();
                while (parent != null && !(parent instanceof ScrollView)) parent = parent.getParent();
                if (parent instanceof ScrollView page)
                    page.smoothScrollTo(0, Math.max(0, ProductScreen.anchorTop(page, target) - activity.dp(8)));
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = activity.dp(8);
            row.addView(chip, params);
        }
        // Inserts the row just after the first view this renderer added, normally the header card.
        // Math.min keeps the index in range when fewer views follow.
        content.addView(scroll, Math.min(rendererStart + 1, content.getChildCount()));
    }

    /**
     * Shows a card with the locale's pending title and message, plus buttons to reveal the
     * untranslated report or reload the record. The untranslated content is built only on the
     * first reveal.
     */
    private static void pending(
        MainActivity activity, LinearLayout content, JSONObject locale, JSONObject detail, JSONObject record
    ) {
        JSONObject ui = locale.optJSONObject("ui");
        LinearLayout card = card(activity, content, "complete-language-pending");
        // Without a ui map a fixed English title is shown and the message line is left out; the
        // "@" keys are control entries that localize never treats as phrases.
        activity.note(card, ui == null ? "Report translation pending" : ui.optString("@pending_title"));
        if (ui != null) activity.note(card, ui.optString("@pending_message"));
        // Hidden holder for the untranslated report, added to content after the card; the button
        // below toggles its visibility.
        LinearLayout original = activity.column();
        original.setTag("complete-original-content");
        original.setVisibility(android.view.View.GONE);
        Button button = activity.button(StudioUi.c(activity,
            "\u67e5\u770b\u539f\u59cb\u62a5\u544a\uff08\u7b80\u4f53\u4e2d\u6587\uff09",
            "\u67e5\u770b\u539f\u59cb\u5831\u544a\uff08\u7c21\u9ad4\u4e2d\u6587\uff09",
            "View original report (Simplified Chinese)", "Ver original (chino simplificado)",
            "Voir l\u2019original (chinois simplifi\u00e9)", "Originalbericht ansehen (Chinesisch)"),
            false, () -> {
                // Builds only when the holder is still empty, so later presses just toggle
                // visibility and do not render the report twice.
                if (original.getChildCount() == 0) {
                    String current = activity.lang;
                    try {
                        // Copies are made by reparsing the JSON text, so removing locale and
                        // replacing complete_report never touch the detail object the screen
                        // holds.
                        JSONObject sourceReport = new JSONObject(detail.getJSONObject("complete_report").toString());
                        sourceReport.remove("locale");
                        JSONObject sourceDetail = new JSONObject(detail.toString());
                        sourceDetail.put("complete_report", sourceReport);
                        // With locale removed, supported accepts the copy only when the language
                        // is "cn", so the shared language is switched for this render and restored
                        // in finally even if rendering throws.
                        activity.lang = "cn";
                        // Always 0 here, since the holder was checked to be empty, so the chip row
                        // goes right after the holder's first card.
                        int rendererStart = original.getChildCount();
                        renderBody(activity, original, sourceDetail, record);
                        sectionNavigation(activity, original, rendererStart);
                    } catch (Exception ignored) {
                        // Any parse or render failure only shows a retry toast; the holder may
                        // stay empty, so the next press tries again.
                        activity.toast(activity.t("retry"));
                    } finally {
                        activity.lang = current;
                    }
                }
                original.setVisibility(original.getVisibility() == android.view.View.VISIBLE
                    ? android.view.View.GONE : android.view.View.VISIBLE);
            });
        button.setTag("complete-open-original");
        MaisonUi.gap(card, button, 14);
        if (record != null) {
            // Retry reopens the whole record instead of refreshing in place, which gives render a
            // new chance to receive a ready locale.
            Button retry = activity.button(activity.t("retry"), false, () -> activity.openRecord(record));
            retry.setTag("complete-refresh-translation");
            MaisonUi.gap(card, retry, 5);
        }
        content.addView(original);
    }

    /**
     * Replaces known phrases in every text view with the locale's translations; fails when Chinese text
     * remains for a non-Chinese locale.
     */
    private static boolean localize(View view, JSONObject ui, boolean simplifiedChinese) {
        if (view instanceof TextView text) {
            String value = text.getText().toString();
            // Every non-empty key that does not start with "@" counts as a translatable phrase;
            // the list is rebuilt for each text view.
            java.util.ArrayList<String> keys = new java.util.ArrayList<>();
            java.util.Iterator<String> names = ui.keys();
            while (names.hasNext()) {
                String key = names.next();
                if (!key.startsWith("@") && !key.isEmpty()) keys.add(key);
            }
            // Longest phrases first so they win over their own substrings.
            keys.sort((left, right) -> right.length() - left.length());
            // Quoting each key makes regex symbols inside phrases match literally.
            java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(
                String.join("|", keys.stream().map(java.util.regex.Pattern::quote).toArray(String[]::new))
            ).matcher(value);
            StringBuffer localized = new StringBuffer();
            while (matcher.find()) {
                String replacement = ui.optString(matcher.group());
                // quoteReplacement keeps "$" and "\" in a translation from being read as group
                // references.
                matcher.appendReplacement(localized,
                    java.util.regex.Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(localized);
            // Returning before setText leaves this view's text unchanged and makes the caller give
            // up; render then removes the whole body.
            if (!simplifiedChinese && java.util.regex.Pattern.compile("[\\u3400-\\u9fff]").matcher(localized).find())
                return false;
            text.setText(localized.toString());
        }
        // Recursion stops at the first failing descendant, so views after it are never rewritten.
        if (view instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++)
                if (!localize(group.getChildAt(index), ui, simplifiedChinese)) return false;
        return true;
    }

    /**
     * Builds every card in a fixed order: header, result, evidence and correction, next photos,
     * observations, screening, story, health, materials, care, market, future, sources,
     * limitations and recommendations.
     */
    private static boolean renderBody(
        MainActivity activity, LinearLayout content, JSONObject detail, JSONObject record
    ) {
        JSONObject completeReport = detail.optJSONObject("complete_report");
        // Checked again because the pending card's original view calls this method directly with
        // its own copied payload.
        if (!supported(activity.lang, completeReport)) return false;
        JSONObject summary = completeReport.optJSONObject("summary");
        // Safe to read without null checks, since supported already required summary and a
        // submitted count from 0 to 30.
        int photoCount = summary.optInt("submitted");
        LinearLayout header = card(activity, content, "complete-report");
        header.setBackground(ShopStyle.bg(activity, 0xfffff4bd, 22));
        TextView mark = activity.text("GARNERIA / ITEM PORTRAIT", 10, true);
        mark.setTextColor(0xff795800);
        mark.setLetterSpacing(0.1f);
        header.addView(mark);
        TextView title = activity.text(completeReport.optString("title"), 25, true);
        title.setPadding(0, activity.dp(12), 0, activity.dp(6));
        title.setTextIsSelectable(true);
        header.addView(title);
        activity.note(header, completeReport.optString("date") + " \u00b7 "
            + completeReport.optString("status"));
        activity.note(header, "\u672c\u6b21 " + photoCount + " \u5f20\u7167\u7247 \u00b7 \u5df2\u5206\u6790 "
            + summary.optInt("analyzed") + " \u5f20");
        // The preview shows at most three photos; the button opens the gallery with all of them.
        if (record != null && photoCount > 0) {
            ReportGallery.preview(activity, header, record, Math.min(3, photoCount));
            header.addView(activity.button("\u67e5\u770b\u5168\u90e8 " + photoCount + " \u5f20\u539f\u56fe", false,
                () -> activity.showReportGallery(record, "")));
        }

        LinearLayout result = card(activity, content, "complete-result");
        result.setBackground(ShopStyle.bg(activity, 0xff211f24, 20));
        TextView resultKicker = activity.text("\u7167\u7247\u8f85\u52a9\u590d\u6838", 12, true);
        resultKicker.setTextColor(0xffffd326);
        result.addView(resultKicker);
        JSONObject authenticity = completeReport.optJSONObject("authenticity");
        white(activity, result, "\u8fd9\u6b21\u770b\u5230\u4e86\u4ec0\u4e48", 22, true);
        String assessment = authenticity == null ? ""
            : authenticity.optString("message");
        // The message is shown in the result card only when it contains one of the listed terms,
        // matched case-insensitively and across lines; any other message appears only in the
        // limitations card.
        if (assessment.matches("(?is).*(\u7591\u70b9|\u7591\u9ede|\u4e0d\u7b26|\u5f02\u5e38|\u7570\u5e38|\u4eff\u54c1|\u5047\u8d27|\u5047\u8ca8|inconsisten|suspicio|counterfeit|incoh[\u00e9e]ren|anomal|contrefa|[\u00e9e]cart|falsific|sospech|abweich|verd[\u00e4a]cht|gef[\u00e4a]lsch).*"))
            white(activity, result, assessment, 14, false);
        JSONArray primaryObservations = completeReport.optJSONArray("observations");
        if (hasRows(primaryObservations))
            white(activity, result, "\u5df2\u8bb0\u5f55 " + primaryObservations.length()
                + " \u9879\u7167\u7247\u89c2\u5bdf\uff0c\u5177\u4f53\u4f9d\u636e\u89c1\u4e0b\u65b9\u3002", 14, false);

        EvidenceAssessmentCards.render(activity, content,
            completeReport.optJSONObject("evidence_assessment"));
        if (record != null)
            content.addView(activity.button("\u6307\u51fa\u7167\u7247\u9519\u8bfb \u00b7 \u7533\u8bf7\u590d\u6838", false,
                () -> CorrectionScreens.open(activity, record)));

        JSONArray next = completeReport.optJSONArray("next_photos");
        if (next != null && next.length() > 0)
            strings(activity, section(activity, content, "\u8fdb\u4e00\u6b65\u6838\u5bf9",
                "complete-next"), next, 8);

        LinearLayout observationsBody = section(activity, content, "\u9010\u56fe\u89c2\u5bdf\u4f9d\u636e",
            "complete-observations");
        // Up to 120 rows; the section is always created but hidden when empty, so chips skip it
        // while its tag still exists.
        observations(activity, observationsBody, completeReport.optJSONArray("observations"), record, 120);
        if (!hasRows(completeReport.optJSONArray("observations"))) observationsBody.setVisibility(android.view.View.GONE);

        JSONArray screeningRows = completeReport.optJSONArray("screening");
        // At most the first four screening rows are looked at.
        for (int screeningIndex = 0; screeningRows != null && screeningIndex < Math.min(4, screeningRows.length()); screeningIndex++) {
            JSONObject screening = screeningRows.optJSONObject(screeningIndex);
            // Both flags must be real JSON booleans equal to false; a missing flag, true, or the
            // string "false" skips the row.
            if (screening == null || !"style_screening".equals(screening.optString("scope"))
                || !Boolean.FALSE.equals(screening.opt("model_confirmed"))
                || !Boolean.FALSE.equals(screening.opt("authenticity_verified"))) continue;
            String image = screening.optString("image");
            // Accepts the photo prefix with a number from 1 to 30, then drops numbers above this
            // report's count. substring(2) removes the two-character prefix, so with 10 photos a
            // number of 12 is skipped.
            if (!image.matches("\u7167\u7247(?:[1-9]|[12][0-9]|30)")
                || Integer.parseInt(image.substring(2)) > photoCount) continue;
            // The tag uses the row's position in the array, so skipped rows leave gaps such as
            // screening-0 followed by screening-2.
            LinearLayout screeningBody = section(activity, content, "\u540c\u6b3e\u53c2\u8003\u600e\u4e48\u6838\u5bf9",
                "complete-screening-" + screeningIndex);
            activity.note(screeningBody, "\u7528\u4e8e\u7cfb\u5217\u5b9a\u4f4d\u4e0e\u5019\u9009\u7b5b\u9009\uff0c"
                + "\u4e0d\u786e\u8ba4\u672c\u4ef6\u5c3a\u5bf8\u3001\u6750\u8d28\u3001\u7248\u672c\u6216\u771f\u4f2a\u3002");
            screeningBody.addView(activity.text(screening.optString("family").isEmpty() ? "\u53c2\u8003\u5019\u9009"
                : screening.optString("family"), 17, true));
            activity.note(screeningBody, screening.optString("source_title"));
            activity.note(screeningBody, image);
            ReportV2Cards.photoLink(activity, screeningBody, record, image);
            JSONArray drivers = screening.optJSONArray("checks");
            for (int driverIndex = 0; drivers != null && driverIndex < Math.min(6, drivers.length()); driverIndex++) {
                JSONObject driver = drivers.optJSONObject(driverIndex);
                if (driver == null) continue;
                String state = driver.optString("state");
                // Checks with any state other than these three are left out entirely, divider
                // included.
                if (!java.util.Arrays.asList("consistent", "difference", "not_visible").contains(state)) continue;
                NativePages.divider(activity, screeningBody);
                screeningBody.addView(activity.text(driver.optString("part") + " \u00b7 " + (
                    "consistent".equals(state) ? "\u7ed3\u6784\u76f8\u7b26"
                        : "difference".equals(state) ? "\u7ed3\u6784\u4e0d\u540c" : "\u5c1a\u672a\u770b\u6e05"
                ), 15, true));
                activity.note(screeningBody, "\u672c\u6b21\u7167\u7247\uff1a"
                    + driver.optString("photo_observation"));
                activity.note(screeningBody, "\u516c\u5f00\u53c2\u8003\uff1a"
                    + driver.optString("reference_observation"));
            }
            source(activity, screeningBody, "\u67e5\u770b\u5bf9\u7167\u6765\u6e90",
                screening.optString("source_url"));
        }

        strings(activity, section(activity, content, "\u7167\u7247\u7ebf\u7d22\u4e0e\u7cfb\u5217\u80cc\u666f",
            "complete-story"), completeReport.optJSONArray("story"), 4);

        LinearLayout healthBody = section(activity, content, "\u4f53\u68c0\u6863\u6848", "complete-health");
        JSONArray health = completeReport.optJSONArray("health");
        if (health == null || health.length() == 0)
            activity.note(healthBody, "\u672c\u6b21\u5c1a\u672a\u5f62\u6210\u9010\u90e8\u4f4d\u4f53\u68c0\u8bb0\u5f55\u3002\u4e0b\u65b9\u4fdd\u7559\u5b9e\u9645\u9010\u56fe\u89c2\u5bdf\u3002");
        boolean hasHealth = false;
        // Up to 12 parts; rows without observations are skipped, and a divider goes only between
        // parts that are shown, never before the first.
        for (int index = 0; health != null && index < Math.min(12, health.length()); index++) {
            JSONObject row = health.optJSONObject(index);
            if (row == null || !hasRows(row.optJSONArray("observations"))) continue;
            if (hasHealth) NativePages.divider(activity, healthBody);
            hasHealth = true;
            healthBody.addView(activity.text(row.optString("part"), 16, true));
            activity.note(healthBody, "\u68c0\u67e5\u4f9d\u636e \u00b7 " + row.optString("criterion"));
            JSONArray rowObservations = row.optJSONArray("observations");
            observations(activity, healthBody, rowObservations, record, 6);
            if (rowObservations == null || rowObservations.length() == 0)
                activity.note(healthBody, "\u8be5\u90e8\u4f4d\u5c1a\u65e0\u6e05\u6670\u89c2\u5bdf\u8bb0\u5f55\u3002");
            // The pointer to the full observations is added only when the server's total is larger
            // than the length of the array sent for this part.
            if (row.optInt("total_observations") > (rowObservations == null ? 0 : rowObservations.length()))
                activity.note(healthBody, "\u6b64\u5904\u5c55\u793a\u524d 6 \u9879\uff0c\u5b8c\u6574\u8bb0\u5f55\u89c1\u9010\u56fe\u89c2\u5bdf\u3002");
        }
        if (!hasHealth) healthBody.setVisibility(android.view.View.GONE);

        LinearLayout materialBody = section(activity, content, "\u5206\u90e8\u4f4d\u6750\u8d28\u6863\u6848",
            "complete-materials");
        activity.note(materialBody, "\u4ee5\u4e0b\u8bb0\u5f55\u7167\u7247\u53ef\u89c1\u7684\u8868\u9762\u7279\u5f81\uff1b\u4e0d\u80fd\u636e\u6b64\u786e\u8ba4\u5b9e\u7269\u6210\u5206\u3002");
        JSONArray materials = completeReport.optJSONArray("materials");
        // Up to 30 material observations, followed by at most eight reference facts, each ending
        // with its link.
        observations(activity, materialBody, materials, record, 30);
        if (materials == null || materials.length() == 0)
            activity.note(materialBody, "\u5f53\u524d\u6ca1\u6709\u53ef\u8ffd\u6eaf\u7684\u90e8\u4f4d\u6750\u8d28\u89c2\u5bdf\u3002");
        JSONArray materialReference = completeReport.optJSONArray("reference_facts");
        for (int index = 0; materialReference != null && index < Math.min(8, materialReference.length()); index++) {
            JSONObject fact = materialReference.optJSONObject(index);
            if (fact == null) continue;
            NativePages.divider(activity, materialBody);
            activity.note(materialBody, "\u53c2\u8003\u6b3e\u5f0f \u00b7 "
                + fact.optString("name") + " " + fact.optString("sku"));
            if (!fact.optString("material").isEmpty())
                activity.note(materialBody, "\u53c2\u8003\u8d44\u6599\u6750\u8d28 \u00b7 " + fact.optString("material"));
            if (!fact.optString("color").isEmpty())
                activity.note(materialBody, "\u53c2\u8003\u8d44\u6599\u989c\u8272 \u00b7 " + fact.optString("color"));
            activity.note(materialBody, "\u53c2\u8003\u6b3e\u5f0f\u8d44\u6599\u4e0d\u786e\u8ba4\u672c\u4ef6\u5b9e\u7269\u7684\u6210\u5206\u6216\u771f\u4f2a\u3002");
            source(activity, materialBody, "\u67e5\u770b\u6b3e\u5f0f\u8d44\u6599", fact.optString("url"));
        }
        // Hidden only when there are neither observations nor reference facts; the disclaimer note
        // alone does not keep it visible.
        if (!hasRows(materials) && !hasRows(materialReference))
            materialBody.setVisibility(android.view.View.GONE);

        // Created even when care is absent, because render looks for this tag to decide whether to
        // add the chip row.
        LinearLayout careBody = section(activity, content, "\u6e05\u6d01\u3001\u6536\u7eb3\u4e0e\u517b\u62a4",
            "complete-care");
        JSONObject care = completeReport.optJSONObject("care");
        if (care != null) {
            activity.note(careBody, care.optString("summary"));
            if ("brand_general".equals(care.optString("scope")))
                activity.note(careBody, "\u54c1\u724c\u901a\u7528\u5efa\u8bae\uff0c\u5c1a\u975e\u9488\u5bf9\u672c\u4ef6\u5b9e\u7269\u7684\u7ef4\u4fee\u5904\u65b9\u3002");
            if (!care.optString("checked_on").isEmpty())
                activity.note(careBody, "\u8d44\u6599\u6838\u5bf9\u65e5\u671f \u00b7 " + care.optString("checked_on"));
            source(activity, careBody, care.optString("source_title"), care.optString("source_url"));
        }

        JSONObject valuation = completeReport.optJSONObject("valuation");
        LinearLayout marketBody = section(activity, content, "\u5e73\u53f0\u4f30\u503c\u4e0e\u884c\u60c5",
            "complete-market");
        LinearLayout futureBody = section(activity, content, "\u672a\u6765\u4f30\u503c", "complete-future");
        // Both sections are created and filled first, then hidden. Market stays visible when
        // groups or offers has rows, and future when future has rows, even if every row lacks a
        // valid price.
        renderMarket(activity, marketBody, futureBody, valuation);
        if (valuation == null || (!hasRows(valuation.optJSONArray("groups")) && !hasRows(valuation.optJSONArray("offers"))))
            marketBody.setVisibility(android.view.View.GONE);
        if (valuation == null || !hasRows(valuation.optJSONArray("future")))
            futureBody.setVisibility(android.view.View.GONE);

        JSONArray sources = completeReport.optJSONArray("sources");
        // Unlike the other sections, the sources card is created only when there is at least one
        // entry, and lists at most 12.
        if (sources != null && sources.length() > 0) {
            LinearLayout sourceBody = section(activity, content, "\u672c\u6b21\u8d44\u6599\u51fa\u5904", "complete-sources");
            for (int index = 0; index < Math.min(12, sources.length()); index++) {
                JSONObject row = sources.optJSONObject(index);
                if (row != null) source(activity, sourceBody, row.optString("title"), row.optString("url"));
            }
        }

        LinearLayout privacy = card(activity, content, "complete-limitations");
        LinearLayout privacyBody = activity.column();
        if (authenticity != null) activity.note(privacyBody, authenticity.optString("message"));
        if (!completeReport.optString("model_note").isEmpty())
            activity.note(privacyBody, completeReport.optString("model_note"));
        strings(activity, privacyBody, completeReport.optJSONArray("limitations"), 12);
        // The limitations content starts collapsed; the button above it toggles it between visible
        // and gone.
        privacyBody.setVisibility(android.view.View.GONE);
        privacy.addView(activity.button("\u53c2\u8003\u6765\u6e90\u4e0e\u590d\u6838\u8bf4\u660e", false,
            () -> privacyBody.setVisibility(privacyBody.getVisibility() == android.view.View.GONE ? android.view.View.VISIBLE : android.view.View.GONE)));
        privacy.addView(privacyBody);

        JSONObject recommendations = detail.optJSONObject("customer_report");
        // Recommendations are added only for reports without a locale object, so they never go
        // through localization.
        if (recommendations != null && completeReport.optJSONObject("locale") == null)
            ReportRecommendationCards.render(activity, content, recommendations);
        return true;
    }

    private static boolean hasRows(JSONArray rows) {
        return rows != null && rows.length() > 0;
    }

    /**
     * Adds selectable white text with 9dp top padding for the dark result card; an empty string
     * adds nothing.
     */
    private static void white(MainActivity activity, LinearLayout body, String text, int size, boolean bold) {
        if (text.isEmpty()) return;
        TextView value = activity.text(text, size, bold);
        value.setTextColor(0xffffffff);
        value.setPadding(0, activity.dp(9), 0, 0);
        value.setTextIsSelectable(true);
        body.addView(value);
    }

    /**
     * Tags the card before adding it, so findViewWithTag can reach it from content afterwards.
     */
    private static LinearLayout card(MainActivity activity, LinearLayout content, String tag) {
        LinearLayout card = activity.card();
        card.setTag(tag);
        activity.addCard(content, card);
        return card;
    }

    /**
     * The heading is the card's first text, which sectionHeading later reuses as the chip label.
     */
    private static LinearLayout section(MainActivity activity, LinearLayout content, String title, String tag) {
        LinearLayout body = card(activity, content, tag);
        TextView heading = activity.text(title, 20, true);
        heading.setPadding(0, 0, 0, activity.dp(10));
        body.addView(heading);
        return body;
    }

    /**
     * Shows at most limit entries and skips empty ones; a null array adds nothing.
     */
    private static void strings(MainActivity activity, LinearLayout body, JSONArray rows, int limit) {
        for (int index = 0; rows != null && index < Math.min(limit, rows.length()); index++) {
            String value = rows.optString(index);
            if (!value.isEmpty()) activity.note(body, value);
        }
    }

    /**
     * Each row gives a caption of image and part, a selectable detail paragraph and a photo link;
     * null rows are skipped and count toward the limit.
     */
    private static void observations(MainActivity activity, LinearLayout body, JSONArray rows, JSONObject record, int limit) {
        for (int index = 0; rows != null && index < Math.min(limit, rows.length()); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) continue;
            // An "unclear" state adds a fixed marker to the caption; any other state adds nothing.
            activity.note(body, row.optString("image") + " \u00b7 " + row.optString("part")
                + ("unclear".equals(row.optString("state")) ? " \u00b7 \u5c1a\u672a\u770b\u6e05" : ""));
            TextView detail = activity.text(row.optString("detail"), 14, false);
            detail.setTextIsSelectable(true);
            detail.setLineSpacing(activity.dp(3), 1f);
            body.addView(detail);
            ReportV2Cards.photoLink(activity, body, record, row.optString("image"));
        }
    }

    /**
     * Returns "" when the amount is missing, non-numeric, infinite or not above zero, or when the
     * currency is not three capital letters. Callers use "" to skip a row.
     */
    private static String money(JSONObject row, String key) {
        double amount = row.optDouble(key, Double.NaN);
        String currency = row.optString("currency");
        if (!Double.isFinite(amount) || amount <= 0 || !currency.matches("[A-Z]{3}")) return "";
        // Locale.ROOT fixes the separators, so 1234.5 in "EUR" always gives "EUR 1,234.50".
        return String.format(Locale.ROOT, "%s %,.2f", currency, amount);
    }

    /**
     * Without valuation data both bodies get a fixed note. Otherwise up to eight groups with a
     * valid median, up to eight offers with a valid amount, and up to 16 future rows with a valid
     * estimate are listed.
     */
    private static void renderMarket(MainActivity activity, LinearLayout marketBody, LinearLayout futureBody, JSONObject valuation) {
        if (valuation == null) {
            activity.note(marketBody, "\u6682\u65e0\u9002\u7528\u7684\u53ef\u6bd4\u884c\u60c5\u6570\u636e\u3002");
            activity.note(futureBody, "\u6682\u65e0\u8db3\u591f\u7684\u957f\u671f\u6570\u636e\uff0c\u5e73\u53f0\u6682\u4e0d\u751f\u6210\u9884\u6d4b\u91d1\u989d\u3002");
            return;
        }
        activity.note(marketBody, valuation.optString("message"));
        JSONArray groups = valuation.optJSONArray("groups");
        for (int index = 0; groups != null && index < Math.min(8, groups.length()); index++) {
            JSONObject group = groups.optJSONObject(index);
            if (group == null) continue;
            String price = money(group, "median");
            if (price.isEmpty()) continue;
            marketBody.addView(activity.text(group.optString("sku") + " \u00b7 " + price, 17, true));
            activity.note(marketBody, ("retail".equals(group.optString("basis")) ? "\u65b0\u54c1\u96f6\u552e\u62a5\u4ef7" : "\u6302\u724c\u62a5\u4ef7")
                + " \u00b7 " + group.optInt("samples") + " \u4e2a\u6837\u672c / "
                + group.optInt("sellers") + " \u4e2a\u6765\u6e90\u5546\u5bb6");
            activity.note(marketBody, "\u8303\u56f4 " + money(group, "low") + " \u2013 " + money(group, "high"));
        }
        JSONArray offers = valuation.optJSONArray("offers");
        for (int index = 0; offers != null && index < Math.min(8, offers.length()); index++) {
            JSONObject offer = offers.optJSONObject(index);
            String price = offer == null ? "" : money(offer, "amount");
            if (price.isEmpty()) continue;
            activity.note(marketBody, offer.optString("name") + " \u00b7 " + price
                + " \u00b7 " + offer.optString("date"));
            source(activity, marketBody, "\u67e5\u770b\u62a5\u4ef7\u51fa\u5904", offer.optString("url"));
        }
        JSONArray future = valuation.optJSONArray("future");
        if (future == null || future.length() == 0)
            activity.note(futureBody, "\u957f\u671f\u884c\u60c5\u8bc1\u636e\u4e0d\u8db3\uff0c\u5e73\u53f0\u6682\u4e0d\u751f\u6210\u9884\u6d4b\u91d1\u989d\uff1b\u65e0\u9700\u5ba2\u6237\u81ea\u884c\u586b\u5199\u53d8\u5316\u7387\u3002");
        for (int index = 0; future != null && index < Math.min(16, future.length()); index++) {
            JSONObject row = future.optJSONObject(index);
            String estimate = row == null ? "" : money(row, "estimate");
            if (estimate.isEmpty()) continue;
            futureBody.addView(activity.text(row.optString("sku") + " \u00b7 "
                + row.optInt("months") + " \u4e2a\u6708 \u00b7 " + estimate, 16, true));
            activity.note(futureBody, "\u5e73\u53f0\u4f9d\u636e\u5386\u53f2\u884c\u60c5\u8ba1\u7b97\u7684\u60c5\u666f\u4f30\u503c\uff0c\u4e0d\u662f\u4fdd\u8bc1\u6210\u4ea4\u4ef7\u3002");
        }
    }

    private static void source(MainActivity activity, LinearLayout body, String label, String url) {
        if (!url.startsWith("https://")) return;
        // The divider goes only when the body already has children, so a link never starts with a
        // separator line.
        if (body.getChildCount() > 0) NativePages.divider(activity, body);
        body.addView(NativePages.row(activity,
            label.isEmpty() ? "\u67e5\u770b\u8d44\u6599\u51fa\u5904" : label, "", "", () -> activity.openSource(url)));
    }

    /**
     * Only static helpers; no instances are made.
     */
    private CompleteReportCards() {}
}
