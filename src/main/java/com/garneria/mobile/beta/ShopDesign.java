/*
 * Builds the shop's Android views in code for MainActivity: the home page, an in-place catalogue,
 * product tiles, a shortcut grid and a bottom sheet for posting. Product data comes from the
 * "products" array of activity.feed. eligible() narrows it to listing and reference entries, and
 * grid() lays those out as two-column rows of tile() cards. Taps call back into activity methods
 * such as marketCatalog, product, memberApplication and the market lists. The filter string and
 * catalogState are fields, so they persist while individual pages are rebuilt, and chooser() keeps
 * at most one posting sheet in market.postDialog.
 */
package com.garneria.mobile.beta;

import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShopDesign {
    final MainActivity activity;
    /**
     * Kind filter for inlineCatalog. It is "all", "listing" or "reference", matching the values of
     * the filter chips, and it persists across rebuilds because it is a field.
     */
    String filter = "all";
    /**
     * The open catalogue page. Its scroll, anchor and focus memory is kept here so that it
     * outlives rebuilds of the page.
     */
    CatalogPage catalogPage;
    /**
     * Final and created once, so each CatalogPage that catalog() creates gets the same State
     * object rather than a fresh one.
     */
    final CatalogPage.State catalogState = new CatalogPage.State();
    ShopDesign(MainActivity activity) { this.activity = activity; }

    String localize(String key) { return ShopCopy.get(activity.lang, key); }

    TextView chip(String label, boolean active) {
        // 17 is Gravity.CENTER. The active flag makes the label bold and also picks the SOFT
        // background instead of the plain one.
        TextView view = activity.text(label, 12, active); view.setGravity(17);
        view.setPadding(activity.dp(12), activity.dp(7), activity.dp(12), activity.dp(7));
        view.setBackground(ShopStyle.bg(activity, active ? ShopStyle.SOFT : -1, 9)); view.setMinimumHeight(activity.dp(40));
        return view;
    }

    /**
     * Each chip reports its own label string to the consumer, so the label doubles as the selected
     * value. On the home page, a tapped brand name is passed straight to marketCatalog as the
     * query.
     */
    void chips(LinearLayout parent, String[] labels, Consumer<String> selected) {
        HorizontalScrollView scroller = new HorizontalScrollView(activity); scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity); for (String label : labels) { TextView chip = chip(label, false);
            // The lambda captures label from the enhanced for loop, which is effectively final for
            // each iteration, so every chip reports its own text.
            chip.setOnClickListener(ignored -> selected.accept(label));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.rightMargin = activity.dp(7); row.addView(chip, params); }
        scroller.addView(row); activity.addCard(parent, scroller);
    }

    void section(LinearLayout parent, String title, Runnable more) {
        // -2 is WRAP_CONTENT. Weight 1 with zero width lets the title take all space left over by
        // the optional link at the end of the row.
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.addView(activity.text(title, 18, true), new LinearLayout.LayoutParams(0, -2, 1));
        // The "all ›" link appears only when a more action is given, so a null more (as for the
        // brand section) leaves a bare heading.
        if (more != null) { TextView view = activity.text(localize("all") + " ›", 12, false); view.setTextColor(activity.muted); view.setGravity(17); view.setMinimumHeight(activity.dp(44)); view.setPadding(activity.dp(12), 0, 0, 0); view.setOnClickListener(ignored -> more.run()); row.addView(view); }
        row.setPadding(0, activity.dp(4), 0, activity.dp(6)); parent.addView(row);
    }

    View home() {
        LinearLayout page = activity.column(); page.setTag("shop-home");
        // Focus is turned off so a tap does not start typing here; it opens the full catalogue
        // with an empty query instead.
        EditText search = activity.publicSearch(); search.setFocusable(false); search.setHint(activity.messengerText("search")); search.setOnClickListener(ignored -> activity.marketCatalog(""));
        page.addView(search, new LinearLayout.LayoutParams(-1, activity.dp(46)));
        LinearLayout campaign = activity.card(); campaign.setTag("shop-hero"); campaign.setOrientation(LinearLayout.HORIZONTAL); campaign.setGravity(Gravity.CENTER_VERTICAL);
        campaign.setPadding(activity.dp(20), activity.dp(20), activity.dp(14), activity.dp(20)); campaign.setBackground(ShopStyle.bg(activity, ShopStyle.BRAND, 18));
        LinearLayout content = activity.column();
        TextView kicker = activity.text("BOUTIQUE / CURATED", 9, true); kicker.setTextColor(ShopStyle.GOLD); kicker.setLetterSpacing(0.14f);
        content.addView(kicker);
        TextView title = activity.text(RefinedCopy.t(activity.lang, "hero"), 23, true); title.setTextColor(ShopStyle.INK); title.setMaxLines(3); title.setPadding(0, activity.dp(14), activity.dp(8), activity.dp(14));
        content.addView(title);
        TextView shop = activity.text(ShopCopy.get(activity.lang, "all") + "  ↗", 12, true); shop.setTextColor(ShopStyle.INK); shop.setMinimumHeight(activity.dp(36)); shop.setOnClickListener(ignored -> activity.marketCatalog(""));
        content.addView(shop);
        campaign.addView(content, new LinearLayout.LayoutParams(0, -2, 1));
        // A null cover means no eligible product has an image, and then the hero card shows only
        // its text column.
        JSONObject cover = firstCover();
        if (cover != null) {
            ImageView visual = activity.image(cover.optString("image"), 300); visual.setScaleType(ImageView.ScaleType.FIT_CENTER); visual.setBackground(ShopStyle.bg(activity, -1, 14)); visual.setClipToOutline(true);
            visual.setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6)); visual.setContentDescription(ProductPresentation.title(cover));
            visual.setOnClickListener(ignored -> activity.product(cover)); campaign.addView(visual, new LinearLayout.LayoutParams(activity.dp(118), activity.dp(136)));
        }
        LinearLayout.LayoutParams campaignParams = new LinearLayout.LayoutParams(-1, -2); campaignParams.topMargin = activity.dp(16); campaignParams.bottomMargin = activity.dp(16); page.addView(campaign, campaignParams);
        categories(page);
        LinearLayout services = activity.card(); services.setOrientation(LinearLayout.HORIZONTAL); services.setPadding(activity.dp(4), activity.dp(12), activity.dp(4), activity.dp(12));
        String[] serviceNames = {"consign", "photo", "support"}; String[] serviceKeys = {"sell", "camera", "support"};
        // The three arrays are parallel: index 0 is consign/sell, 1 is photo/camera (showAi) and 2
        // is support (opens the support messenger chat), so their order must stay aligned.
        Runnable[] serviceActions = {() -> activity.memberApplication("sell"), activity::showAi, ()->activity.messenger().open("support", "")};
        for (int service = 0; service < 3; service++) { LinearLayout cell = activity.column(); cell.setGravity(Gravity.CENTER);
            cell.addView(new ShopStyle.Icon(activity, serviceKeys[service], ShopStyle.INK), new LinearLayout.LayoutParams(activity.dp(26), activity.dp(26)));
            TextView label = activity.text(RefinedCopy.t(activity.lang, serviceNames[service]), 12, true); label.setGravity(17); label.setMaxLines(2); label.setPadding(0, activity.dp(10), 0, 0); cell.addView(label); cell.setMinimumHeight(activity.dp(74));
            // Copying the loop variable into value gives the lambda an effectively final index.
            // The loop counter itself changes, so it cannot be captured.
            final int value = service; cell.setTag("home-service-" + serviceNames[service]); cell.setOnClickListener(ignored -> serviceActions[value].run());
            services.addView(cell, new LinearLayout.LayoutParams(0, -2, 1)); }
        activity.addCard(page, services);
        section(page, localize("select"), () -> activity.marketCatalog(""));
        // A missing products array gives an empty selection. grid() then shows the "empty" note
        // instead of tiles.
        JSONArray products = activity.feed.optJSONArray("products"); List<JSONObject> selected = new ArrayList<>();
        for (int i = 0; products != null && i < products.length(); i++) { JSONObject item = products.optJSONObject(i); if (eligible(item)) selected.add(item); }
        // List.sort is stable, so listings come first and each kind keeps its feed order. For
        // example, [ref A, listing B, ref C, listing D] becomes [B, D, A, C].
        selected.sort(Comparator.comparingInt(item -> item.optString("kind").equals("listing") ? 0 : 1)); // listings before references
        grid(page, selected, 8); // at most four rows of two
        section(page, localize("brand"), null);
        chips(page, new String[]{"Louis Vuitton", "Chanel", "Hermès", "Gucci", "Dior", "Celine"}, activity::marketCatalog);
        return activity.scroll(page);
    }

    // Prefers the first listing with an image, else the first eligible product with one.
    private JSONObject firstCover() { JSONArray products = activity.feed.optJSONArray("products"); JSONObject first = null;
        // Entries that fail eligible() or have an empty image are skipped. So a feed of [reference
        // with image, listing without image, listing with image] returns the third entry, and a
        // feed with no imaged listing returns the first imaged reference.
        for (int i = 0; products != null && i < products.length(); i++) { JSONObject item = products.optJSONObject(i); if (!eligible(item) || item.optString("image").isEmpty()) continue;
            if (item.optString("kind").equals("listing")) return item; if (first == null) first = item; } return first; }

    private void categories(LinearLayout page) {
        // names and icons are parallel. Index row * 3 + column walks them in order over a 2×3
        // grid, and icons[index] is both the tag suffix and the key passed to marketCategory.
        String[] names = {activity.t("category_bags"), activity.t("category_clothing"), activity.t("category_shoes"), activity.t("category_watches"), activity.t("category_accessories"), activity.t("category_jewelry")};
        String[] icons = {"bags", "clothing", "shoes", "watches", "accessories", "jewelry"};
        LinearLayout container = activity.card(); container.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
        for (int row = 0; row < 2; row++) { LinearLayout group = new LinearLayout(activity);
            for (int column = 0; column < 3; column++) { int index = row * 3 + column; LinearLayout item = activity.column(); item.setGravity(Gravity.CENTER); item.setPadding(activity.dp(4), activity.dp(12), activity.dp(4), activity.dp(12));
                FrameLayout plate = new FrameLayout(activity); plate.setBackground(ShopStyle.bg(activity, ShopStyle.SOFT, 14)); plate.addView(new ShopStyle.Icon(activity, icons[index]), new FrameLayout.LayoutParams(activity.dp(24), activity.dp(24), 17));
                item.addView(plate, new LinearLayout.LayoutParams(activity.dp(46), activity.dp(46)));
                TextView label = activity.text(names[index], 12, true); label.setGravity(17); label.setMaxLines(2); label.setPadding(0, activity.dp(9), 0, 0); item.addView(label);
                item.setMinimumHeight(activity.dp(88));
                item.setTag("category-" + icons[index]);
                // index is declared inside the inner loop, so it is effectively final and each
                // cell opens its own category.
                item.setOnClickListener(ignored -> activity.marketCategory(icons[index])); group.addView(item, new LinearLayout.LayoutParams(0, -2, 1)); }
            container.addView(group); }
        activity.addCard(page, container);
    }

    View tool(String title, String detail, String icon, Runnable action) {
        LinearLayout item = activity.card(); item.setPadding(activity.dp(14), activity.dp(14), activity.dp(14), activity.dp(14));
        LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL); top.addView(new ShopStyle.Icon(activity, icon), new LinearLayout.LayoutParams(activity.dp(23), activity.dp(23)));
        // The arrow takes the remaining width with weight 1 and END gravity, which pins it to the
        // right edge while the icon sits on the left.
        TextView arrow = activity.text("↗", 18, false); arrow.setGravity(Gravity.END); top.addView(arrow, new LinearLayout.LayoutParams(0, -2, 1)); item.addView(top);
        TextView name = activity.text(title, 16, true); name.setPadding(0, activity.dp(9), 0, activity.dp(4)); item.addView(name);
        TextView info = activity.text(detail, 11, false); info.setTextColor(activity.muted); info.setMaxLines(3); item.addView(info);
        item.setOnClickListener(ignored -> action.run()); return item;
    }

    View consignCard() { LinearLayout item = activity.card(); item.setTag("platform-consign");
        item.addView(NativePages.row(activity, localize("consign"), "", "sell", this::consign)); return item; }

    void consign() { activity.memberApplication("sell"); }
    /**
     * Null-safe. An item counts only when its kind is exactly "listing" or "reference", so entries
     * of any other kind or with no kind are dropped everywhere this filter is used.
     */
    boolean eligible(JSONObject item) { return item != null && (item.optString("kind").equals("listing") || item.optString("kind").equals("reference")); }

    /**
     * A new CatalogPage replaces the previous one on every call, but it gets the shared
     * catalogState, so scroll, anchor and focus memory carry over.
     */
    View catalog() { catalogPage = new CatalogPage(this, catalogState); return catalogPage.view(); }

    /**
     * CatalogPage's column rule (Page.onMeasure) applied to the screen width: true when fewer
     * than two minimum-width cards fit.
     */
    boolean singleColumn() { int gap = activity.dp(12), minimum = activity.dp(activity.getResources().getConfiguration().fontScale > 1.3f ? 240 : 148);
        return (activity.getResources().getDisplayMetrics().widthPixels - activity.dp(32) + gap) / (minimum + gap) < 2; }

    /**
     * The earlier in-place catalogue, kept from before CatalogPage; catalog() no longer calls it.
     */
    View inlineCatalog() {
        // Reads the query and category from the activity, so a rebuild shows the same search text
        // and category chip.
        LinearLayout page = activity.column(); page.setTag("shop-catalog"); section(page, localize("tabShop"), null);
        EditText search = activity.publicSearch(); search.setHint(activity.messengerText("search")); search.setText(activity.catalogQuery()); page.addView(search, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        HorizontalScrollView scroller = new HorizontalScrollView(activity); scroller.setHorizontalScrollBarEnabled(false); LinearLayout row = new LinearLayout(activity); String[] values = {"all", "listing", "reference"}; String[] labels = {localize("all"), localize("available"), localize("references")}; List<TextView> controls = new ArrayList<>(); LinearLayout results = activity.column();
        // render rebuilds the results from the feed each time. An item is kept only if it is
        // eligible, matches the kind filter, matches the current category and matches the search
        // text by BrandMatch. Matches are capped at 40 tiles.
        Runnable render = () -> { List<JSONObject> filtered = new ArrayList<>(); JSONArray products = activity.feed.optJSONArray("products"); for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject item = products.optJSONObject(i); if (eligible(item) && (filter.equals("all") || filter.equals(item.optString("kind"))) && categoryMatches(item, activity.catalogCategory()) && BrandMatch.matches(item, search.getText().toString())) filtered.add(item);
        } results.removeAllViews(); if (filtered.isEmpty()) {
            results.addView(AppSurfaces.empty(activity, "bags", ExperienceCopy.t(activity.lang, "catalogEmpty"), "", ExperienceCopy.t(activity.lang, "browse"), () -> activity.marketCatalog("")));
            return;
        } grid(results, filtered, 40); };
        // controls and values share indexes, so a tap repaints every chip by comparing values[j]
        // with the new filter. Only the selected chip gets the SOFT background before render runs.
        for (int i = 0; i < 3; i++) { String value = values[i]; TextView chip = chip(labels[i], filter.equals(value)); chip.setTag("catalog-filter-" + value); chip.setOnClickListener(ignored -> { filter = value; for (int j = 0; j < controls.size(); j++) controls.get(j).setBackground(ShopStyle.bg(activity, values[j].equals(filter) ? ShopStyle.SOFT : -1, 9)); render.run(); });
            controls.add(chip); LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, -2); chipParams.rightMargin = activity.dp(7); row.addView(chip, chipParams); }
        scroller.addView(row); activity.addCard(page, scroller);
        // The × chip appears only while a category is set. Tapping it reopens the catalogue with
        // the current query, which leaves the category out.
        if (!activity.catalogCategory().isEmpty()) {
            TextView clearCategory = chip(activity.categoryLabel() + " ×", true);
            clearCategory.setOnClickListener(ignored -> activity.marketCatalog(activity.catalogQuery()));
            activity.addCard(page, clearCategory);
        }
        // The listener is attached after setText and the first render, so loading the saved query
        // does not write it back or render twice. After that, each keystroke stores the query and
        // re-filters.
        page.addView(results); render.run(); search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) { activity.setCatalogQuery(value.toString()); render.run(); }
            public void afterTextChanged(Editable value) {}
        }); return activity.scroll(page);
    }

    static boolean categoryMatches(JSONObject item, String key) {
        // An empty key matches every item. Otherwise, the normalized category and title are
        // searched for any term of the chosen list.
        if (key.isEmpty()) return true;
        String value = BrandMatch.normalize(item.optString("category") + " " + item.optString("title"));
        String[] terms;
        if (key.equals("bags")) terms = new String[]{"bag", "flap", "bucket", "tote", "neverfull", "speedy", "kelly", "birkin", "pochette", "包", "手袋"};
        else if (key.equals("clothing")) terms = new String[]{"clothing", "jacket", "coat", "shirt", "dress", "sweater", "服装", "衣", "衫", "裙", "裤"};
        else if (key.equals("watches")) terms = new String[]{"watch", "rolex", "tudor", "腕表", "手表", "手錶"};
        else if (key.equals("shoes")) terms = new String[]{"shoe", "sneaker", "loafer", "boot", "鞋", "靴"};
        else if (key.equals("jewelry")) terms = new String[]{"jewelry", "jewel", "necklace", "bracelet", "earring", "首饰", "首飾", "珠宝", "珠寶", "耳环", "耳環", "戒指", "手链", "手鏈"};
        else terms = new String[]{"accessor", "belt", "scarf", "sunglass", "配饰", "配飾", "腰带", "腰帶", "围巾", "圍巾", "墨镜", "墨鏡"};
        // Matching is by substring, so "watch" also hits "watches" and "bag" hits "handbag". The
        // first matching term returns true.
        for (String term : terms) if (value.contains(term)) return true;
        return false;
    }

    View tile(JSONObject item) {
        LinearLayout card = activity.column(); card.setTag("catalog-item"); card.setBackground(ShopStyle.bg(activity, -1, 11)); card.setClipToOutline(true);
        FrameLayout imageFrame = new FrameLayout(activity); ImageView image = activity.image(item.optString("image"), 300); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setBackgroundColor(-1);
        image.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4)); image.setContentDescription(ProductPresentation.title(item));
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The image height is half the screen minus 42dp, clamped to 110–230dp. In dp, a 360dp
        // screen gives (360−42)/2 = 159, and an 800dp screen gives 379, which is clamped to 230.
        int tileWidth = Math.max(activity.dp(110), Math.min(activity.dp(230), (screenWidth - activity.dp(42)) / 2));
        imageFrame.addView(image, new FrameLayout.LayoutParams(-1, tileWidth));
        // The badge text and colour follow kind: "reference" gets the references label on PAPER,
        // and any other kind gets the available label on SOFT.
        TextView badge = activity.text(ShopCopy.get(activity.lang, item.optString("kind").equals("reference") ? "references" : "available"), 9, false); badge.setPadding(activity.dp(6), activity.dp(4), activity.dp(6), activity.dp(4));
        badge.setBackground(ShopStyle.bg(activity, item.optString("kind").equals("reference") ? ShopStyle.PAPER : ShopStyle.SOFT, 5));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT); badgeParams.leftMargin = activity.dp(8); badgeParams.bottomMargin = activity.dp(7); imageFrame.addView(badge, badgeParams);
        card.addView(imageFrame);
        LinearLayout info = activity.column(); info.setPadding(activity.dp(10), activity.dp(9), activity.dp(10), activity.dp(11));
        TextView brand = activity.text(item.optString("brand").toUpperCase(Locale.ROOT), 9, true); brand.setTextColor(activity.muted); brand.setSingleLine(); brand.setEllipsize(TextUtils.TruncateAt.END); info.addView(brand);
        TextView title = activity.text(ProductPresentation.title(item), 13, true); title.setMaxLines(2); title.setMinLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(0, activity.dp(4), 0, activity.dp(6)); info.addView(title);
        // Price text is chosen in order. A reference shows the series label, a listing with an
        // empty amount shows the quote text, and otherwise it shows currency then amount, e.g.
        // "EUR 1200".
        String priceText = item.optString("kind").equals("reference") ? localize("series") : item.optString("amount").isEmpty() ? RefinedCopy.t(activity.lang, "quote") : item.optString("currency") + " " + item.optString("amount");
        TextView price = activity.text(priceText, 12, true); price.setTextColor(item.optString("kind").equals("reference") ? ShopStyle.INK : ShopStyle.RED); info.addView(price); card.addView(info);
        card.setContentDescription(item.optString("brand") + " " + ProductPresentation.title(item) + " · " + badge.getText());
        card.setOnClickListener(ignored -> activity.product(item)); return card;
    }

    /**
     * Tiles go two per row, at most count of them. Only the first tile of a row has a right
     * margin, which puts a gap between the pair.
     */
    void grid(LinearLayout root, List<JSONObject> items, int count) {
        int limit = Math.min(count, items.size());
        LinearLayout row = null;
        for (int i = 0; i < limit; i++) {
            // A new row starts at each even index, so five items make rows at indexes 0, 2 and 4.
            if (i % 2 == 0) { row = new LinearLayout(activity); activity.addCard(root, row); }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (i % 2 == 0) params.rightMargin = activity.dp(10); row.addView(tile(items.get(i)), params);
        }
        // With an odd count, the last row gets a blank weighted spacer so its single tile keeps
        // half width instead of stretching across the row.
        if (limit % 2 == 1 && row != null) row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        // An empty list or a count of zero shows the "empty" note in place of any tiles.
        if (limit == 0) activity.note(root, MarketCopy.text(activity.lang, "empty"));
    }

    void shortcuts(LinearLayout page) {
        LinearLayout card = activity.card(); card.setTag("mine-shortcuts");
        String[] icons = {"saved", "history", "following", "published", "sold", "bought"};
        // actions lines up with icons by index. Saved opens favourites, and the other five open
        // market lists whose names match the icon keys.
        Runnable[] actions = {activity::memberFavorites, () -> activity.market().list("history"), () -> activity.market().list("following"), () -> activity.market().list("published"), () -> activity.market().list("sold"), () -> activity.market().list("bought")};
        for (int row = 0; row < 2; row++) {
            LinearLayout group = new LinearLayout(activity);
            for (int column = 0; column < 3; column++) { int index = row * 3 + column;
                LinearLayout cell = activity.column(); cell.setGravity(Gravity.CENTER); cell.setPadding(activity.dp(2), activity.dp(7), activity.dp(2), activity.dp(7));
                // The first row's three plates (index below 3) use PAPER, and the second row's use
                // SOFT.
                FrameLayout plate = new FrameLayout(activity); plate.setBackground(ShopStyle.bg(activity, index < 3 ? ShopStyle.PAPER : ShopStyle.SOFT, 9));
                plate.addView(new ShopStyle.Icon(activity, icons[index]), new FrameLayout.LayoutParams(activity.dp(23), activity.dp(23), Gravity.CENTER));
                cell.addView(plate, new LinearLayout.LayoutParams(activity.dp(34), activity.dp(34)));
                TextView label = activity.text(MarketCopy.text(activity.lang, icons[index]), 11, false); label.setGravity(17); label.setMaxLines(2);
                label.setPadding(0, activity.dp(7), 0, 0); cell.addView(label);
                // The content description repeats the label so the whole cell reads as one item to
                // accessibility services. value gives the lambda an effectively final index.
                cell.setTag("mine-" + icons[index]); cell.setContentDescription(label.getText()); cell.setMinimumHeight(activity.dp(70)); final int value = index;
                cell.setOnClickListener(ignored -> actions[value].run());
                group.addView(cell, new LinearLayout.LayoutParams(0, -2, 1)); }
            card.addView(group); }
        activity.addCard(page, card);
    }

    void chooser() {
        MarketScreens market = activity.market();
        // Any earlier sheet is dismissed before a new dialog replaces it in market.postDialog, so
        // repeated calls leave only one posting sheet on screen.
        if (market.postDialog != null) market.postDialog.dismiss();
        Dialog dialog = new Dialog(activity); market.postDialog = dialog;
        LinearLayout sheet = activity.column(); sheet.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(24)); sheet.setBackground(ShopStyle.bg(activity, -1, 24));
        TextView handle = activity.text("━━━━", 12, false); handle.setTextColor(0xFFCCCCCC); handle.setGravity(Gravity.CENTER); sheet.addView(handle);
        activity.heading(sheet, MarketCopy.text(activity.lang, "publish"));
        String[] labels = {"sell", "capture", "gallery"};
        for (int index = 0; index < 3; index++) {
            LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(activity.dp(12), activity.dp(4), activity.dp(10), activity.dp(4)); row.setBackground(ShopStyle.bg(activity, index == 0 ? ShopStyle.SOFT : ShopStyle.PAPER, 12));
            String icon = index == 0 ? "sell" : index == 1 ? "camera" : "gallery";
            row.addView(new ShopStyle.Icon(activity, icon), new LinearLayout.LayoutParams(activity.dp(28), activity.dp(28)));
            // The dialog closes before the action runs. Index 0 starts the sell application, 1
            // calls marketPhoto(true) and 2 calls marketPhoto(false), matching capture and
            // gallery.
            final int action = index; Button option = activity.button(MarketCopy.text(activity.lang, labels[index]) + "  ›", false, () -> { dialog.dismiss(); if (action == 0) activity.memberApplication("sell"); else activity.marketPhoto(action == 1); });
            // The transparent background and left-centred text make the button read as part of its
            // row, so the row's rounded background shows through.
            option.setTag("post-action-" + labels[index]); option.setTextSize(16); option.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); option.setBackgroundColor(Color.TRANSPARENT);
            row.addView(option, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = activity.dp(10); sheet.addView(row, params);
        }
        sheet.addView(activity.button(activity.t("cancel"), false, dialog::dismiss)); ScrollView scroll = new ScrollView(activity); scroll.setVerticalScrollBarEnabled(false); scroll.addView(sheet); dialog.setContentView(scroll);
        // getWindow() can return null, so each window tweak is guarded. The window is made
        // transparent so the sheet's rounded background shows, it is pinned to the bottom, and the
        // content behind is dimmed to 30%.
        Window window = dialog.getWindow(); if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent); window.setGravity(Gravity.BOTTOM); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams params = window.getAttributes(); params.dimAmount = .30f; window.setAttributes(params);}
        // setLayout runs after show() so the full-width, wrap-height size applies to the window
        // once it is shown.
        dialog.show(); if (window != null) window.setLayout(-1, -2);
    }
}
