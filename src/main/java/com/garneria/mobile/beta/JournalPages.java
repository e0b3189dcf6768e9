/*
 * Builds the journal screens from a bundled editorial JSON asset, which is parsed once and cached
 * in a static field. Every page builder reads articles and per-language strings through data, ui
 * and words. row renders one tappable article entry, which is reused by the feature card, the
 * searchable index, the related list under an article and the product block. Taps pass an article
 * id to open, which shows the article page, or the index when no article has that id. Source links
 * go through source, which opens only HTTPS links on a fixed set of hosts, and relevant picks up
 * to three articles for a product from its brand, title, category and material.
 */
package com.garneria.mobile.beta;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class JournalPages {
    /**
     * Parsed asset cache that stays null until the first successful load; it is only read and
     * written inside the synchronized data method.
     */
    private static JSONObject data;

    /**
     * Synchronized so that concurrent first calls parse the asset only once. Open, read and parse
     * failures, and a schema other than "garneria-edit-1", all surface as IllegalStateException.
     */
    static synchronized JSONObject data(Context context) {
        if (data == null)
            try (InputStream input = context.getAssets().open("journal.json")) {
                JSONObject parsed = new JSONObject(new String(NativeApi.bounded(input, 200_000), StandardCharsets.UTF_8));
                if (!parsed.optString("schema").equals("garneria-edit-1"))
                    throw new IllegalStateException("Editorial schema");
                // Assigned only after the schema check passes, so a failed load leaves the cache
                // null and the next call tries the asset again.
                data = parsed;
            } catch (Exception error) {
                throw new IllegalStateException("Editorial asset", error);
            }
        return data;
    }

    static String ui(Context context, String language, String key) {
        // Looks the key up in the ui section for the mapped language and returns the key itself
        // when that entry is missing, so an absent translation shows its raw key, e.g. noMatch.
        return data(context).optJSONObject("ui").optJSONObject(Routes.language(language)).optString(key, key);
    }

    static JSONObject words(Context context, JSONObject article, String language) {
        // Returns the article's locales entry for the mapped language, or null when locales has no
        // entry for it; callers read title, deck, paragraphs and the rest from this object.
        return article.optJSONObject("locales").optJSONObject(Routes.language(language));
    }

    static int dp(Context context, int value) {
        return AdaptiveUi.dp(context, value);
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static TextView text(Context context, String language, String value, int size, boolean strong) {
        TextView text = InnerUi.text(context, language, value, size, strong);
        // Adds 4dp of extra spacing between lines, with a multiplier of 1, to every journal text
        // view built here.
        text.setLineSpacing(dp(context, 4), 1f);
        return text;
    }

    /**
     * Maps an article kind to a badge icon name; a kind with no case of its own, such as buy or
     * sell, gets the history icon.
     */
    static String icon(String kind) {
        if (kind.equals("care")) return "material";
        if (kind.equals("story")) return "bags";
        if (kind.equals("community")) return "messages";
        if (kind.equals("service")) return "camera";
        return "history";
    }

    static View row(Context context, String language, JSONObject article,
            Consumer<String> open) {
        JSONObject content = words(context, article, language);
        LinearLayout row = new LinearLayout(context);
        // The tag carries the article id, e.g. journal-open-canvas-care, so each row can be found
        // by id.
        row.setTag("journal-open-" + article.optString("id"));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(context, 8), dp(context, 14), dp(context, 8), dp(context, 14));
        row.setMinimumHeight(dp(context, 84));
        // The whole row, not a child, carries the click handler, so the row itself is made
        // focusable to be reachable without touch.
        row.setFocusable(true);
        SocialUi.quiet(row);
        // The badge uses one tint for care articles and another for every other kind.
        row.addView(AtelierUi.badge(context, icon(article.optString("kind")),
                article.optString("kind").equals("care") ? 0xff175bb5 : 0xff795800),
                new LinearLayout.LayoutParams(dp(context, 42), dp(context, 42)));
        LinearLayout copy = column(context);
        copy.setPadding(dp(context, 14), 0, dp(context, 10), 0);
        // The kind label is the kind string looked up in the ui table, falling back to the raw
        // kind when it has no entry.
        TextView kind = text(context, language, ui(context, language, article.optString("kind")), 10, true);
        kind.setTextColor(0xff795800);
        copy.addView(kind);
        copy.addView(text(context, language, content.optString("title"), 15, true));
        TextView deck = text(context, language, content.optString("deck"), 12, false);
        deck.setTextColor(0xff66636e);
        copy.addView(deck);
        // Zero width with weight 1 makes the text column take all the space left between the 42dp
        // badge and the 16dp chevron, so long titles wrap instead of pushing the chevron out.
        row.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(new ShopStyle.Icon(context, "chevron", 0xff66636e),
                new LinearLayout.LayoutParams(dp(context, 16), dp(context, 16)));
        // Tapping reports only the article id; the caller's consumer decides what to open.
        row.setOnClickListener(view -> open.accept(article.optString("id")));
        return row;
    }

    /**
     * Returns a card with a fixed label, the localized title and body, compact rows for three
     * chosen articles and an explore button.
     */
    static View feature(Context context, String language, Consumer<String> open) {
        LinearLayout card = column(context);
        card.setTag("journal-feature");
        card.setPadding(dp(context, 16), dp(context, 18), dp(context, 16), dp(context, 12));
        card.setBackground(ShopStyle.bg(context, 0xfffff9df, 14));
        // This label string is fixed and is not looked up through ui, so it reads the same in
        // every language.
        TextView label = text(context, language, "MAISON / THE COLLECTOR’S EDIT", 10, true);
        label.setTextColor(0xff795800);
        card.addView(label);
        card.addView(text(context, language, ui(context, language, "title"), 21, true));
        TextView body = text(context, language, ui(context, language, "body"), 12, false);
        body.setTextColor(0xff66636e);
        card.addView(body);
        JSONArray articles = data(context).optJSONArray("articles");
        // The outer loop runs over these ids, so the card keeps this order whatever the asset
        // order is; an id absent from the asset is skipped silently, and break stops after the
        // first match.
        String[] selected = new String[] {"speedy-story", "canvas-care", "buy-checklist"};
        for (String id : selected)
            for (int index = 0; index < articles.length(); index++)
                if (articles.optJSONObject(index).optString("id").equals(id)) {
                    JSONObject story = articles.optJSONObject(index);
                    // Compact variant of the regular row: tighter, two-line title, no deck
                    View item = row(context, language, story, open);
                    item.setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 8));
                    item.setMinimumHeight(dp(context, 64));
                    // Relies on row's child order: child 1 of the row is the text column, whose
                    // children are kind (0), title (1) and deck (2). Changing row's layout breaks
                    // these casts and indexes.
                    LinearLayout copy = (LinearLayout) ((LinearLayout) item).getChildAt(1);
                    TextView title = (TextView) copy.getChildAt(1);
                    title.setTextSize(14);
                    title.setMaxLines(2);
                    title.setEllipsize(TextUtils.TruncateAt.END);
                    copy.getChildAt(2).setVisibility(View.GONE);
                    // With the deck hidden, the row is described by its title alone.
                    item.setContentDescription(words(context, story, language).optString("title"));
                    card.addView(item);
                    break;
                }
        // The empty id makes find return null, so open falls back to the index, unless some
        // article's id is itself empty.
        Button button = InnerControls.button(context, ui(context, language, "more"), false, () -> open.accept(""));
        button.setTag("journal-explore");
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parameters.gravity = Gravity.END;
        card.addView(button, parameters);
        return card;
    }

    /**
     * Builds the article page, or the index page when find returns null, and shows it scrollable
     * as an overlay.
     */
    static void open(MainActivity activity, String id) {
        JSONObject article = find(activity, id);
        activity.overlay(activity.scroll(article == null ? index(activity) : article(activity, article)));
    }

    /**
     * Linear scan that returns the first article whose id matches exactly, or null; every entry is
     * expected to be a JSON object.
     */
    static JSONObject find(Context context, String id) {
        JSONArray articles = data(context).optJSONArray("articles");
        for (int index = 0; index < articles.length(); index++)
            if (articles.optJSONObject(index).optString("id").equals(id))
                return articles.optJSONObject(index);
        return null;
    }

    /**
     * Builds the searchable, filterable article list; the tabs and the search field both update
     * the filter inputs and rerun render, which rebuilds the list from scratch.
     */
    static LinearLayout index(MainActivity activity) {
        LinearLayout page = activity.column();
        page.setTag("journal-index");
        NativePages.name(page, ui(activity, activity.lang, "title"));
        page.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(24));
        page.addView(activity.text("MAISON / THE COLLECTOR’S EDIT", 10, true));
        page.addView(activity.text(ui(activity, activity.lang, "intro"), 26, true));
        activity.note(page, ui(activity, activity.lang, "body"));
        // The byline shows the author label and the total article count, whatever the active
        // filter or search.
        String line = ui(activity, activity.lang, "author") + " · "
                + data(activity).optJSONArray("articles").length();
        page.addView(activity.text(line, 11, false));
        EditText search = new ContentField(activity);
        search.setTag("journal-search");
        search.setSingleLine(true);
        search.setHint(ui(activity, activity.lang, "search"));
        search.setTextSize(14);
        search.setMinimumHeight(activity.dp(48));
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        parameters.topMargin = activity.dp(18);
        parameters.bottomMargin = activity.dp(12);
        page.addView(search, parameters);
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabs = new LinearLayout(activity);
        scroll.addView(tabs);
        page.addView(scroll);
        // One-element array so the tab lambdas can change the current filter, which they cannot do
        // to a captured local; it starts at all.
        String[] state = new String[] {"all"};
        LinearLayout content = activity.column();
        content.setTag("journal-articles");
        page.addView(content);
        // Tab views are added in filters order, so views.get(i) always pairs with filters[i] when
        // render restyles them.
        List<TextView> views = new ArrayList<>();
        String[] filters = new String[] {"all", "story", "buy", "care", "sell", "service", "community"};
        Runnable render = () -> {
            // Render clears and rebuilds the whole list on each call, so rows never pile up across
            // filter or search changes.
            content.removeAllViews();
            // The query is trimmed and lowercased with the root locale, e.g. "  Canvas " becomes
            // "canvas".
            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            int count = 0;
            JSONArray articles = data(activity).optJSONArray("articles");
            for (int index = 0; index < articles.length(); index++) {
                JSONObject article = articles.optJSONObject(index);
                JSONObject body = words(activity, article, activity.lang);
                // The haystack joins title, deck, the paragraphs array in its JSON text form and
                // the article's query field, lowercased the same way, so matching is a
                // case-insensitive substring test over all of them.
                String haystack = (body.optString("title") + " " + body.optString("deck") + " "
                        + body.optJSONArray("paragraphs").toString() + " " + article.optString("query"))
                        .toLowerCase(Locale.ROOT);
                // An article is skipped when a specific tab is active and its kind differs, or
                // when a non-empty query is not found; e.g. with the care tab active, an article
                // of kind story is skipped whatever the query.
                if ((!state[0].equals("all") && !state[0].equals(article.optString("kind")))
                        || (!query.isEmpty() && !haystack.contains(query)))
                    continue;
                content.addView(row(activity, activity.lang, article,
                        identifier -> open(activity, identifier)));
                // A divider follows every shown row, including the last one.
                NativePages.divider(activity, content);
                count++;
            }
            // When no article passes, the list holds only the no-match note.
            if (count == 0) activity.note(content, ui(activity, activity.lang, "noMatch"));
            // The tab highlight is reapplied here, so each tab's selected flag and background
            // follow state after every render.
            for (int index = 0; index < views.size(); index++) {
                boolean selected = filters[index].equals(state[0]);
                views.get(index).setSelected(selected);
                views.get(index).setBackground(ShopStyle.bg(activity,
                        selected ? 0xfffff4bd : 0xffffffff, 10));
            }
        };
        for (String filter : filters) {
            // Only the all tab starts selected; a tap stores its filter and rerenders.
            TextView tab = SocialUi.tab(activity, activity.lang,
                    ui(activity, activity.lang, filter), filter.equals("all"), () -> {
                        state[0] = filter;
                        render.run();
                    });
            tab.setTag("journal-filter-" + filter);
            views.add(tab);
            tabs.addView(tab, new LinearLayout.LayoutParams(-2, -2));
        }
        // Every text edit rerenders, so results update with each keystroke.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { render.run(); }
            public void afterTextChanged(Editable editable) {}
        });
        // The initial render fills the list and styles the tabs before the page is returned; it
        // has to come after the tabs loop because render restyles only views already in the list.
        render.run();
        return page;
    }

    /**
     * Builds one article page: kind label, title, byline with update value, deck, an optional fact
     * card, paragraphs, a checklist card, sources, kind-specific routes, a browse button and up to
     * three related rows.
     */
    static LinearLayout article(MainActivity activity, JSONObject article) {
        JSONObject body = words(activity, article, activity.lang);
        String id = article.optString("id");
        LinearLayout page = activity.column();
        page.setTag("journal-article-" + id);
        NativePages.name(page, body.optString("title"));
        page.setPadding(activity.dp(18), activity.dp(14), activity.dp(18),
                activity.dp(30));
        TextView kind = activity.text(ui(activity, activity.lang, article.optString("kind")), 11, true);
        kind.setTextColor(0xff795800);
        page.addView(kind);
        TextView title = activity.text(body.optString("title"), 27, true);
        title.setPadding(0, activity.dp(12), 0, activity.dp(12));
        page.addView(title);
        // The byline joins the author label, the updated label and the article's updated value
        // exactly as stored in the asset.
        activity.note(page, ui(activity, activity.lang, "author") + " · "
                + ui(activity, activity.lang, "updated") + " " + article.optString("updated"));
        TextView deck = activity.text(body.optString("deck"), 16, false);
        deck.setPadding(0, activity.dp(12), 0, activity.dp(20));
        page.addView(deck);
        // The fact card appears only when the localized source_fact is non-empty.
        if (!body.optString("source_fact").isEmpty()) {
            LinearLayout fact = activity.card();
            fact.setBackground(ShopStyle.bg(activity, 0xfffff4bd, 12));
            fact.addView(activity.text(ui(activity, activity.lang, "fact"), 11, true));
            fact.addView(text(activity, activity.lang, body.optString("source_fact"), 17, true));
            activity.addCard(page, fact);
        }
        JSONArray paragraphs = body.optJSONArray("paragraphs");
        for (int index = 0; index < paragraphs.length(); index++) {
            TextView paragraph = text(activity, activity.lang, paragraphs.optString(index), 16, false);
            // Paragraph text can be selected and copied.
            paragraph.setTextIsSelectable(true);
            paragraph.setPadding(0, activity.dp(7), 0, activity.dp(16));
            page.addView(paragraph);
        }
        LinearLayout checklist = activity.card();
        checklist.setTag("journal-checklist");
        checklist.addView(activity.text(ui(activity, activity.lang, "checklist"), 17, true));
        JSONArray items = body.optJSONArray("checklist");
        for (int index = 0; index < items.length(); index++) {
            // Checklist items are plain check boxes; nothing here reads or stores their checked
            // state.
            CheckBox box = new CheckBox(activity);
            box.setText(items.optString(index));
            // The check box text locale follows the UI language through MarketPresentation.locale.
            box.setTextLocale(MarketPresentation.locale(activity.lang));
            box.setTextSize(14);
            box.setTextColor(0xff211f24);
            box.setButtonTintList(ColorStateList.valueOf(0xff795800));
            box.setMinHeight(activity.dp(48));
            box.setPadding(0, activity.dp(8), 0, activity.dp(8));
            checklist.addView(box, new LinearLayout.LayoutParams(-1, -2));
        }
        activity.addCard(page, checklist);
        JSONArray sources = article.optJSONArray("sources");
        if (sources.length() > 0) {
            page.addView(activity.text(ui(activity, activity.lang, "sources"), 14, true));
            for (int index = 0; index < sources.length(); index++) {
                JSONObject source = sources.optJSONObject(index);
                // The row subtitle is the link's host; taps go through source, which ignores links
                // outside its allowed hosts.
                View item = NativePages.row(activity, source.optString("title"),
                        Uri.parse(source.optString("url")).getHost(), "chevron",
                        () -> source(activity, source.optString("url")));
                // Tags are numbered by position in the sources array, e.g. journal-source-0 for
                // the first one.
                item.setTag("journal-source-" + index);
                page.addView(item);
            }
        }
        // Service articles get two routes: the photo check in ClubActivity and the AI screen.
        if (article.optString("kind").equals("service")) {
            page.addView(AtelierUi.route(activity, ui(activity, activity.lang, "photo"),
                    ui(activity, activity.lang, "author"), "camera", 0xff175bb5,
                    "journal-photo-check", () -> ClubActivity.open(activity, "check")));
            page.addView(AtelierUi.route(activity, ui(activity, activity.lang, "analysis"), "",
                    "camera", 0xff795800, "journal-analysis", activity::showAi));
        }
        if (article.optString("kind").equals("community"))
            page.addView(AtelierUi.route(activity, ui(activity, activity.lang, "sharing"), "",
                    "messages", 0xff795800, "journal-circle", activity::openCircle));
        // The browse button appears only when the article has a query, and that query is passed to
        // the market catalog.
        if (!article.optString("query").isEmpty()) {
            Button browse = activity.button(ui(activity, activity.lang, "browse"), true,
                    () -> activity.marketCatalog(article.optString("query")));
            browse.setTag("journal-browse");
            page.addView(browse, new LinearLayout.LayoutParams(-1,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        page.addView(activity.text(ui(activity, activity.lang, "related"), 18, true));
        JSONArray articles = data(activity).optJSONArray("articles");
        int added = 0;
        // Scans in asset order and stops after three rows; a candidate qualifies when it is not
        // this article and its category equals this article's or is all. E.g. for a bags article,
        // candidates with category bags or all qualify and the first three are shown.
        for (int index = 0; index < articles.length() && added < 3; index++) {
            JSONObject candidate = articles.optJSONObject(index);
            if (candidate.optString("id").equals(id)
                    || (!candidate.optString("category").equals(article.optString("category"))
                    && !candidate.optString("category").equals("all")))
                continue;
            page.addView(row(activity, activity.lang, candidate,
                    identifier -> open(activity, identifier)));
            added++;
        }
        return page;
    }

    static void source(Context context, String source) {
        // The leading dot in the first host test matches only subdomains of that domain, so the
        // bare domain fails, while the other four hosts must match exactly; a rejected link
        // returns with no message.
        Uri uri = Uri.parse(source);
        String host = uri.getHost();
        // Only official brand sites over HTTPS are opened
        if (!"https".equals(uri.getScheme()) || host == null || !(host.endsWith(".louisvuitton.com")
                || host.equals("www.hermes.com") || host.equals("www.chanel.com")
                || host.equals("www.rolex.com") || host.equals("www.tiffany.com")))
            return;
        // When no app can handle the link, a dialog shows the link text instead.
        try { context.startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (ActivityNotFoundException error) {
            new AppDialogs.Builder(context).setMessage(source).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /**
     * Builds an ordered, de-duplicated list of article ids for a product, resolves them through
     * find, drops ids missing from the asset and keeps the first three.
     */
    static List<JSONObject> relevant(Context context, JSONObject product) {
        String brand = product.optString("brand").toLowerCase(Locale.ROOT);
        String title = (product.optString("brand") + " " + product.optString("model") + " "
                + product.optString("title")).toLowerCase(Locale.ROOT);
        String category = product.optString("category");
        String material = product.optString("material").toLowerCase(Locale.ROOT);
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        // Model story ids come first; each needs a brand match plus a model term in the combined
        // brand, model and title text.
        if ((brand.contains("louis vuitton") || brand.equals("lv")) && title.contains("speedy"))
            ids.add("speedy-story");
        if ((brand.contains("hermès") || brand.contains("hermes")) && title.contains("birkin"))
            ids.add("birkin-story");
        if (brand.contains("chanel") && (title.contains("2.55") || title.contains("2-55")))
            ids.add("chanel-story");
        // At most one care id follows, and category is checked first: watches, then jewelry with a
        // pearl term, then shoes. Otherwise material picks canvas care, or leather care when a
        // leather term is present and no synthetic term matches; the word boundaries exclude "pu
        // leather" but let "pure leather" qualify.
        if (category.equals("watches")) ids.add("watch-care");
        else if (category.equals("jewelry") && (title.contains("pearl") || title.contains("珍珠")
                || material.contains("pearl") || material.contains("珍珠")))
            ids.add("pearl-care");
        else if (category.equals("shoes")) ids.add("shoe-fit");
        else if (material.contains("canvas") || material.contains("帆布")) ids.add("canvas-care");
        else if (!Pattern.compile("synthetic|artificial|polyurethane|人造|合成|仿皮|\\b(?:pu|pvc)\\b")
                .matcher(material).find() && (material.contains("leather") || material.contains("皮")))
            ids.add("leather-care");
        // Two general ids are always appended, so e.g. a bags product with canvas material and no
        // model match yields canvas-care, fit and buy-checklist.
        ids.add(category.equals("bags") ? "fit" : "condition");
        ids.add("buy-checklist");
        List<JSONObject> result = new ArrayList<>();
        for (String id : ids) {
            JSONObject article = find(context, id);
            if (article != null) result.add(article);
            // The cap is checked after each add, so at most three articles are returned, and fewer
            // when ids are missing from the asset.
            if (result.size() == 3) break;
        }
        return result;
    }

    /**
     * Product-page card listing the relevant articles as rows; it shows only the heading and note
     * when relevant returns none.
     */
    static View related(MainActivity activity, JSONObject product) {
        LinearLayout block = activity.card();
        block.setTag("product-editorial");
        block.addView(activity.text(ui(activity, activity.lang, "relevant"), 17, true));
        activity.note(block, ui(activity, activity.lang, "context"));
        for (JSONObject article : relevant(activity, product))
            block.addView(row(activity, activity.lang, article,
                    identifier -> open(activity, identifier)));
        return block;
    }

    private JournalPages() {}
}
