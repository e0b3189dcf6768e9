/*
 * Builds the private report-history screen and its list rows from a JSON array of report records.
 * history makes one pass over the records to count the matches for each of the four status filters
 * and to collect the ones that match the chosen filter. It then lays out a filter-tab grid, an
 * item count with a refresh button, and either an empty state or a ListView. ReportRows feeds the
 * filtered list to recycled ReportRow views, whose bind reads brand and model through the brand,
 * model, report and clean helpers. Each user action goes back through the callbacks the caller
 * supplies, and profile only forwards its arguments to PremiumProfile.create.
 */
package com.garneria.mobile.beta;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

final class ExperienceScreens {
    static View profile(MainActivity a, boolean hasAutomation, boolean notifications,
                        boolean privacy, int columns) {
        return PremiumProfile.create(
                a,
                hasAutomation,
                notifications,
                privacy,
                columns);
    }

    /**
     * Maps a filter key onto groups of record statuses: processing covers pending, queued and
     * analyzing, ready covers analyzed and reviewed, and attention covers failed only. A missing
     * status reads as an empty string, so such a record matches only all. An unrecognised filter
     * matches nothing, and filter must not be null because equals is called on it. For example,
     * status queued is true with filter processing and false with filter ready.
     */
    static boolean matches(JSONObject record, String filter) {
        String status = record.optString("status");
        return filter.equals("all")
                || (filter.equals("processing")
                && Arrays.asList("pending", "queued", "analyzing").contains(status))
                || (filter.equals("ready")
                && Arrays.asList("analyzed", "reviewed").contains(status))
                || (filter.equals("attention") && status.equals("failed"));
    }

    /**
     * Trims the value and compares it, lowercased with the root locale, against a fixed list of
     * placeholder spellings. A match yields an empty string, and anything else comes back trimmed
     * with its case kept: " Unknown " gives "" while " X1 " gives "X1". The value must not be
     * null.
     */
    static String clean(String value) {
        if (Arrays.asList("", "unknown", "未知", "null", "待识别")
                .contains(value.trim().toLowerCase(Locale.ROOT))) return "";
        return value.trim();
    }

    /**
     * Returns the nested result.report object, or null when either level is missing or is not an
     * object; brand and model treat that null as no report and return an empty string.
     */
    static JSONObject report(JSONObject record) {
        JSONObject result = record.optJSONObject("result");
        return result == null ? null : result.optJSONObject("report");
    }

    /**
     * When customer_report.identity exists, its brand field is used even if it is empty; the
     * top-level report brand is read only when that identity object is absent. Either way the text
     * passes through clean, so placeholder values become an empty string.
     */
    static String brand(JSONObject record) {
        JSONObject report = report(record);
        if (report == null) return "";
        JSONObject customer = report.optJSONObject("customer_report");
        JSONObject identity = customer == null ? null
                : customer.optJSONObject("identity");
        return clean(
                identity == null ? report.optString("brand")
                        : identity.optString("brand"));
    }

    /**
     * Same lookup as brand, but the identity object supplies model_display while the fallback
     * reads the top-level model field.
     */
    static String model(JSONObject record) {
        JSONObject report = report(record);
        if (report == null) return "";
        JSONObject customer = report.optJSONObject("customer_report");
        JSONObject identity = customer == null ? null
                : customer.optJSONObject("identity");
        return clean(
                identity == null ? report.optString("model")
                        : identity.optString("model_display"));
    }

    static View history(MainActivity a, JSONArray reports, String filter,
                        Consumer<String> choose, Runnable refresh,
                        Consumer<JSONObject> open,
                        Function<JSONObject, String> stateText,
                        Runnable clear) {
        // The order here fixes both the tab order and the index into counts.
        String[] filters = {"all", "processing", "ready", "attention"};
        int[] counts = new int[filters.length];
        List<JSONObject> filtered = new ArrayList<>();
        // One pass fills all four counts and the filtered list. Entries that are not JSON objects
        // are skipped, so they are counted nowhere, not even under all.
        for (int i = 0; i < reports.length(); i++) {
            JSONObject report = reports.optJSONObject(i);
            if (report == null) continue;
            for (int j = 0; j < filters.length; j++) {
                if (matches(report, filters[j])) counts[j]++;
            }
            if (matches(report, filter)) filtered.add(report);
        }
        LinearLayout root = InnerSurface.page(
                a, ExperienceCopy.t(a.lang, "myReports"), "private-history");
        LinearLayout content = a.column();
        content.setPadding(a.dp(16), a.dp(12),
                a.dp(16), a.dp(2));
        TextView note = InteriorPages.subtitle(a,
                InteriorPages.c(a, "privateReports"));
        note.setTextColor(0xff656059);
        content.addView(note);
        int width = a.getResources().getConfiguration().screenWidthDp;
        // Four columns on screens at least 600dp wide put all four filter tabs on one row;
        // otherwise two columns give two rows of two.
        int fixedColumns = width >= 600 ? 4 : 2;
        AtelierUi.Grid grid = new AtelierUi.Grid(
                a, fixedColumns, 124, 7, false);
        for (int i = 0; i < filters.length; i++) {
            String value = filters[i];
            boolean selected = value.equals(filter);
            // Each tab label appends that filter's count, and tapping a tab only hands the filter
            // key to choose; rebuilding the screen with the new filter is left to the caller.
            TextView tab = SocialUi.tab(a, a.lang,
                    ExperienceCopy.t(a.lang, value) + " · " + counts[i],
                    selected, () -> choose.accept(value));
            tab.setTag("report-filter-" + value);
            InnerSurface.touch(a, tab, selected ? 0xffffd326 : 0xffffffff,
                    10);
            tab.setTextColor(0xff211f24);
            grid.cell(tab);
        }
        content.addView(grid);
        LinearLayout summary = new LinearLayout(a);
        summary.setGravity(Gravity.CENTER_VERTICAL);
        // Shows the size of the filtered list, not the total, formatted with the locale for the
        // current language.
        TextView count = a.text(String.format(MarketPresentation.locale(a.lang),
                InteriorPages.c(a, "itemsCount"), filtered.size()), 12, false);
        count.setTag("report-history-count");
        count.setTextColor(0xff656059);
        summary.addView(count, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View refreshButton = InnerControls.icon(a, "refresh",
                a.productText("refreshAll"), false, refresh);
        refreshButton.setTag("report-history-refresh");
        summary.addView(refreshButton, new LinearLayout.LayoutParams(
                a.dp(48), a.dp(48)));
        content.addView(summary);
        root.addView(content);
        if (filtered.isEmpty()) {
            LinearLayout empty = a.column();
            empty.setPadding(a.dp(16), 0, a.dp(16),
                    a.dp(16));
            // hasReports uses the raw array length, so an array holding only non-object entries
            // still counts as having reports. When there are reports, the empty state offers a
            // jump back to the all filter; when there are none, its action calls showAi instead.
            boolean hasReports = reports.length() > 0;
            empty.addView(AppSurfaces.empty(a, "history",
                    ExperienceCopy.t(a.lang, hasReports ? "noReportsInFilter"
                            : "reportEmpty"),
                    "",
                    ExperienceCopy.t(a.lang, hasReports ? "all" : "startReport"),
                    hasReports ? () -> choose.accept("all") : a::showAi));
            root.addView(a.scroll(empty), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        } else {
            ListView list = new ListView(a);
            list.setTag("report-history-list");
            list.setPadding(a.dp(16), 0, a.dp(16),
                    a.dp(12));
            list.setClipToPadding(false);
            list.setDivider(null);
            // The adapter keeps a reference to filtered, which this method does not touch again
            // after this point.
            list.setAdapter(new ReportRows(a, filtered, open, stateText));
            root.addView(list, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        // The manage menu appears only when the array is non-empty. In its dialog the first item
        // runs refresh and any other index runs clear.
        if (reports.length() > 0) NativePages.action(
                root, ExperienceCopy.t(a.lang, "manage"), () -> new AppDialogs.Builder(a)
                .setItems(new String[]{
                        a.productText("refreshAll"),
                        a.t("clearHistory")}, (d, i) -> {
                    if (i == 0) refresh.run(); else clear.run();
                }).show());
        return root;
    }

    /**
     * Adapter over the filtered list; positions double as item ids, and row building is delegated
     * to ReportRow so that recycled views are reused.
     */
    private static final class ReportRows extends BaseAdapter {
        final MainActivity host;
        final List<JSONObject> reports;
        final Consumer<JSONObject> open;
        final Function<JSONObject, String> stateText;

        ReportRows(MainActivity host, List<JSONObject> reports,
                   Consumer<JSONObject> open,
                   Function<JSONObject, String> stateText) {
            this.host = host;
            this.reports = reports;
            this.open = open;
            this.stateText = stateText;
        }

        @Override
        public int getCount() {
            return reports.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return reports.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View recycled,
                            ViewGroup parent) {
            // A recycled view is reused only when it is already a ReportRow. bind then overwrites
            // every per-report field, so nothing from the previous report stays visible.
            ReportRow row = recycled instanceof ReportRow
                    ? (ReportRow) recycled : new ReportRow(host);
            JSONObject report = getItem(position);
            row.bind(report, stateText.apply(report), open);
            return row;
        }
    }

    /**
     * Row view whose constructor builds the fixed card once: an icon box, a body with title, model
     * and time lines, and a trailing column with the state badge and the updated marker. bind
     * fills the row per report, so the constructor sets only layout and styling.
     */
    private static final class ReportRow extends LinearLayout {
        final MainActivity a;
        final LinearLayout card;
        final TextView title, model, time, state, changed;

        ReportRow(MainActivity a) {
            super(a);
            this.a = a;
            setPadding(0, 0, 0, a.dp(9));
            card = new LinearLayout(a);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(a.dp(14), a.dp(13),
                    a.dp(12), a.dp(13));
            card.setMinimumHeight(a.dp(86));
            InnerSurface.touch(a, card, 0xffffffff, 12);
            FrameLayout iconBox = new FrameLayout(a);
            iconBox.setBackground(ShopStyle.bg(a, 0xfffff4c7, 9));
            iconBox.addView(new ShopStyle.Icon(a, "journal",
                            0xff211f24), new FrameLayout.LayoutParams(
                    a.dp(22), a.dp(22), Gravity.CENTER));
            // The icon is decorative; the card's content description, set in bind, carries the
            // row's text for accessibility.
            iconBox.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams iconParams =
                    new LinearLayout.LayoutParams(a.dp(40),
                            a.dp(40));
            iconParams.rightMargin = a.dp(12);
            card.addView(iconBox, iconParams);
            LinearLayout body = a.column();
            title = a.text("", 15, true);
            title.setTextColor(0xff211f24);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            body.addView(title);
            model = a.text("", 12, false);
            model.setTextColor(0xff656059);
            model.setMaxLines(2);
            model.setEllipsize(TextUtils.TruncateAt.END);
            model.setPadding(0, a.dp(3), 0, a.dp(3));
            body.addView(model);
            time = a.text("", 11, false);
            time.setTextColor(0xff656059);
            body.addView(time);
            card.addView(body, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout trailing = a.column();
            trailing.setPadding(a.dp(8), 0, 0, 0);
            trailing.setGravity(Gravity.END);
            state = a.text("", 11, true);
            state.setMaxWidth(a.dp(115));
            state.setPadding(a.dp(8), a.dp(4),
                    a.dp(8), a.dp(4));
            trailing.addView(state, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // The updated label text is fixed here, and bind only toggles its visibility.
            changed = a.text(QualityCopy.t(a.lang, "updated"), 10, true);
            changed.setTextColor(0xff211f24);
            changed.setPadding(0, a.dp(5), 0, 0);
            trailing.addView(changed);
            card.addView(trailing);
            // The card, not the row, is focusable and gets the click listener, so the row's bottom
            // padding is outside the click target.
            card.setFocusable(true);
            addView(card, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Tags are built from the record id, so records with the same or a missing id share tags.
         * Because rows are recycled, each call sets every text, visibility, colour, tag and click
         * listener, not only the ones that have a value.
         */
        void bind(JSONObject report, String stateText,
                  Consumer<JSONObject> open) {
            String id = report.optString("id");
            card.setTag("report-history-" + id);
            state.setTag("report-history-status-" + id);
            changed.setTag("report-update-" + id);
            String brand = ExperienceScreens.brand(report);
            String modelName = ExperienceScreens.model(report);
            // Falls back to the generic report label when clean leaves no brand.
            title.setText(brand.isEmpty()
                    ? ExperienceCopy.t(a.lang, "report") : brand);
            model.setText(modelName);
            model.setVisibility(modelName.isEmpty()
                    ? GONE : VISIBLE);
            // Only a positive time is formatted; zero or a missing field hides the line.
            String timeValue = report.optLong("time") > 0
                    ? ChinaTime.format(
                    report.optLong("time"), "yyyy-MM-dd HH:mm") : "";
            time.setText(timeValue);
            time.setVisibility(timeValue.isEmpty() ? GONE : VISIBLE);
            state.setText(stateText);
            // Only the failed status switches the badge to its alternate text and background
            // colours; the badge text itself comes from the caller's stateText.
            boolean failed = "failed".equals(report.optString("status"));
            state.setTextColor(failed ? 0xff8b392c : 0xff211f24);
            state.setBackground(ShopStyle.bg(
                    a, failed ? 0xfff6e8e2 : 0xfffff4c7, 8));
            changed.setVisibility(report.optBoolean("report_unread")
                    ? VISIBLE : GONE);
            // Joins title, state, model and time with " · ", skipping an empty model or time. A
            // report with brand X, state text Ready and no model or time reads "X · Ready".
            card.setContentDescription(title.getText() + " · "
                    + stateText + (modelName.isEmpty() ? ""
                    : " · " + modelName) + (timeValue.isEmpty() ? ""
                    : " · " + timeValue));
            // The listener captures this report, so rebinding a recycled row replaces the target
            // it opens.
            card.setOnClickListener(ignored -> open.accept(report));
        }
    }

    private ExperienceScreens() {
    }
}
