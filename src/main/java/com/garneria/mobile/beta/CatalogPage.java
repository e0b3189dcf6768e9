/*
 * Builds and runs a pull-to-refresh product catalog screen. It is a list whose header holds
 * search, status, kind filters, brand rail, sort and result count, whose rows pack products into
 * one to three columns, and whose footer loads more. Any change of query, filter, sort, category,
 * language or column count runs filter(), which rebuilds the matches from the activity's feed,
 * sorts them and restores the scroll position from a State object that outlives the view.
 * remember() writes the visible row, its pixel offset and an anchor product identity into that
 * State, so filter() can find the same product again after re-sorting or reflow. A generation
 * counter and the restoring flag stop stale posted work and restoration-driven scrolls from
 * overwriting saved state, and once the page detaches, filter, append, remember and refreshed
 * return early.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Several page instances can share one State; remember() writes to it only while the design's
 * current catalogPage is this instance.
 */
final class CatalogPage {
    /**
     * Page size: the fewest products shown after a filter and the step the load-more button adds.
     */
    static final int PAGE = 20;
    private final ShopDesign design;
    private final MainActivity activity;
    private final State state;
    private final CatalogImages images;
    /**
     * Main-thread handler used to debounce search typing through delayed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Products passing the current filter, in sorted order; only the first shown of them are bound
     * into rows.
     */
    private final List<JSONObject> matches = new ArrayList<>();
    /**
     * Filter chips in the same order as the keys array in view(), so a chip's index picks its key
     * when selection is refreshed.
     */
    private final List<TextView> chips = new ArrayList<>();
    private Page page;
    private ListView list;
    private LinearLayout body;
    private EditText search;
    private TextView count;
    private Button more;
    private Rows adapter;
    /**
     * Key the current matches were built for; remember() saves only while state.key still equals
     * it.
     */
    private String activeKey = "";
    /**
     * Number of matches currently bound; Rows derives its row count from it, and zero switches the
     * adapter to one empty placeholder.
     */
    private int shown;
    /**
     * Set by filter() until its pre-draw restoration finishes, so scroll callbacks caused by
     * repositioning do not overwrite the saved position.
     */
    private boolean restoring;
    private boolean disposed;
    /**
     * Bumped by each filter(); posted selections and pre-draw listeners keep the value they were
     * made with and do nothing once a newer pass starts.
     */
    private int layoutGeneration;
    private ViewTreeObserver restoreObserver;
    private ViewTreeObserver.OnPreDrawListener restoreListener;
    /**
     * Debounced search pass; skipped if the page has left the window.
     */
    private final Runnable delayed = () -> { if(page != null && page.isAttachedToWindow()) filter(); };
    CatalogPage(ShopDesign design, State state) { this.design = design; this.state = state; activity = design.activity; images = new CatalogImages(activity); }

    View view() {
        page = new Page(); page.setTag("catalog-page"); NativePages.name(page, BrowseCopy.title(activity.lang));
        list = new ListView(activity); list.setTag("catalog-results"); list.setDivider(null); list.setDividerHeight(0); list.setCacheColorHint(Color.TRANSPARENT); list.setSelector(android.R.color.transparent); list.setItemsCanFocus(true); list.setClipToPadding(false); list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        body = activity.column(); body.setTag("shop-catalog");
        body.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), 0);
        search = activity.publicSearch(); search.setTag("catalog-search");
        // The query is restored before the text watcher is added at the end of this method, so
        // this setText does not start a debounce.
        search.setHint(activity.messengerText("search")); search.setText(activity.catalogQuery()); search.setSingleLine(); CommerceUi.search(activity, search); search.setMinimumHeight(activity.dp(48));
        body.addView(search, new LinearLayout.LayoutParams(-1, -2));
        { LinearLayout detail = activity.column(); detail.setPadding(0, activity.dp(8), 0, activity.dp(6));
            LinearLayout freshness = new LinearLayout(activity); freshness.setGravity(Gravity.CENTER_VERTICAL);
            // Refreshing copy during a feed refresh, a tagline when the feed is live, cached-data
            // copy otherwise; refreshed() repeats the same choice.
            TextView copy = activity.text(activity.catalogRefreshing() ? BrowseCopy.refreshing(activity.lang) : activity.catalogLive()
                    ? MaisonCommerce.c(activity, "寻找心仪款式，从细节开始。", "尋找心儀款式，從細節開始。", "Find your next piece in the details.", "Tu próxima pieza está en los detalles.", "Votre prochaine pièce se cache dans les détails.", "Das nächste Lieblingsstück steckt im Detail.") : BrowseCopy.cached(activity.lang), 12, false);
            copy.setTextColor(0xff66636e); copy.setTag("catalog-source-status"); freshness.addView(copy, new LinearLayout.LayoutParams(0, -2, 1)); detail.addView(freshness); body.addView(detail); }
        { HorizontalScrollView filters = new HorizontalScrollView(activity); filters.setHorizontalScrollBarEnabled(false); LinearLayout row = new LinearLayout(activity);
            String[] keys = {"all", "listing", "reference"}, labels = {design.localize("all"), design.localize("available"), design.localize("references")};
            for(int i = 0; i < 3; i++) {
                String filterKey = keys[i]; TextView view = CommerceUi.filter(activity, labels[i], design.filter.equals(filterKey)); view.setTag("catalog-filter-" + filterKey);
                // Stores the kind on the shared design, selects only the matching chip and
                // refilters; the key changes, so the saved position resets.
                view.setOnClickListener(value -> { design.filter = filterKey; for(int c = 0; c < chips.size(); c++) CommerceUi.select(activity, chips.get(c), keys[c].equals(filterKey)); filter(); });
                chips.add(view); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2,-2); params.rightMargin = activity.dp(7); row.addView(view, params);
            }
            filters.setTag("catalog-filter-rail"); filters.addView(row); MaisonCommerce.gap(activity, body, filters, 4); }
        { View brandRail = MaisonCommerce.brands(activity, activity.catalogCategory(), value -> search.setText(value)); if(brandRail != null) MaisonCommerce.gap(activity, body, brandRail, 10); }
        // The dialog labels and the lookup array must keep the same order, since the tapped index
        // picks the sort key directly.
        Button sort = activity.button(sortLabel(state.sort), false, () -> new AppDialogs.Builder(activity).setTitle(BrowseCopy.title(activity.lang))
                .setItems(new String[]{sortLabel("curated"), sortLabel("priceLow"), sortLabel("priceHigh"), sortLabel("brand")}, (dialog, which)
                        -> { state.sort = new String[]{"curated", "priceLow", "priceHigh", "brand"}[which];
                    // The label is found by tag because the lambda cannot refer to sort inside its
                    // own initializer; the new sort changes the key, so filter() starts from the
                    // top.
                    TextView label = body.findViewWithTag("catalog-sort"); if(label != null) label.setText(sortLabel(state.sort)); filter(); }).show()); sort.setTag("catalog-sort");
        sort.setTextSize(12); sort.setMinimumHeight(activity.dp(48)); sort.setPadding(activity.dp(10), activity.dp(8), activity.dp(10), activity.dp(8));
        sort.setGravity(Gravity.CENTER); sort.setBackground(CommerceUi.surface(activity, 0xffffffff, 8, true)); sort.setCompoundDrawables(new MaisonUi.IconDrawable(activity, "filter", 0xff211f24), null, null, null); sort.setCompoundDrawablePadding(activity.dp(6));
        // Shown only while a category is applied; tapping reopens the catalog with the same query
        // and no category.
        if(!activity.catalogCategory().isEmpty()) { TextView clear = CommerceUi.filter(activity, activity.categoryLabel() + " ×", true); clear.setTag("catalog-clear-category"); clear.setOnClickListener(value -> activity.marketCatalog(activity.catalogQuery())); MaisonCommerce.gap(activity, body, clear, 9); }
        count = activity.text("", 11, false); count.setTextColor(0xff66636e); count.setGravity(Gravity.CENTER_VERTICAL); count.setMinimumHeight(activity.dp(48));
        // Font scale above 1.3 passes a larger size to the tools grid, the same threshold
        // Page.onMeasure uses for card width.
        count.setTag("catalog-result-count"); { boolean largePremiumText = activity.getResources().getConfiguration().fontScale > 1.3f;
            AtelierUi.Grid tools = new AtelierUi.Grid(activity, 2, largePremiumText ? 240 : 125, 8, false); tools.setTag("catalog-result-tools");
            tools.cell(count); tools.cell(sort); MaisonCommerce.gap(activity, body, tools, 8); }
        // The header is added as non-selectable; its count is later subtracted when list positions
        // are turned into row indices.
        body.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(10)); list.addHeaderView(body, null, false);
        // The footer button calls append(); update() sets its label and hides it when nothing
        // remains.
        LinearLayout footer = activity.column(); footer.setPadding(activity.dp(16), 0, activity.dp(16), activity.dp(18)); more = activity.button("", false, this::append); more.setTag("catalog-load-more"); footer.addView(more, new LinearLayout.LayoutParams(-1,-2)); list.addFooterView(footer, null, false);
        adapter = new Rows(); list.setAdapter(adapter);
        // Rows moved to the scrap heap release their card images through CatalogImages.
        list.setRecyclerListener(value -> { if(value instanceof Row) ((Row) value).release(); });
        list.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override public void onScrollStateChanged(AbsListView view, int newState) {}
            // Each scroll saves the position unless a restoration pass is still running.
            @Override public void onScroll(AbsListView view, int first, int visible, int total) { if(!restoring) remember(); }
        });
        page.addView(list, new FrameLayout.LayoutParams(-1,-1)); page.installIndicator();
        // The first filter() runs before the watcher is attached. Each keystroke stores the query
        // on the activity at once but restarts a 180 ms delay, so only the last keystroke of a
        // burst filters.
        filter(); search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence value,int start,int count,int after){}public void afterTextChanged(Editable value){}public void onTextChanged(CharSequence value,int start,int before,int count){activity.setCatalogQuery(value.toString());handler.removeCallbacks(delayed);handler.postDelayed(delayed,180);}});
        // The search action filters at once, which also cancels the pending debounce, and hides
        // the keyboard; other actions return false for default handling.
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH); search.setOnEditorActionListener((view, actionId, event)
                -> { if(actionId != EditorInfo.IME_ACTION_SEARCH) return false; filter(); ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(), 0); return true; });
        return page;
    }

    /**
     * Runs after a feed change, only while this attached page is the activity's current detail.
     * Position is saved first so the refilter over new products can find the anchor, and the pull
     * indicator completes only once refreshing has ended.
     */
    void refreshed() { if(disposed || page == null || !page.isAttachedToWindow() || activity.detail != page) return; remember(); TextView status = (TextView)page.findViewWithTag("catalog-source-status"); if(status != null) status.setText(activity.catalogRefreshing() ? BrowseCopy.refreshing(activity.lang) : activity.catalogLive() ? MaisonCommerce.c(activity, "寻找心仪款式，从细节开始。", "尋找心儀款式，從細節開始。", "Find your next piece in the details.", "Tu próxima pieza está en los detalles.", "Votre prochaine pièce se cache dans les détails.", "Das nächste Lieblingsstück steckt im Detail.") : BrowseCopy.cached(activity.lang)); if(!activity.catalogRefreshing()) page.complete(); filter(); }
    /**
     * Any key other than the three price and brand keys, including curated, gets the curated
     * label.
     */
    private String sortLabel(String value) { return value.equals("priceLow") ? MaisonCommerce.c(activity, "价格：由低到高", "價格：由低至高", "Price: low to high", "Precio: de menor a mayor", "Prix croissant", "Preis aufsteigend") : value.equals("priceHigh") ? MaisonCommerce.c(activity, "价格：由高到低", "價格：由高至低", "Price: high to low", "Precio: de mayor a menor", "Prix décroissant", "Preis absteigend") : value.equals("brand") ? MaisonCommerce.c(activity, "品牌：A–Z", "品牌：A–Z", "Brand: A–Z", "Marca: A–Z", "Marque : A–Z", "Marke: A–Z") : MaisonCommerce.c(activity, "精选排序", "精選排序", "Curated", "Selección", "Sélection", "Auswahl"); }
    /**
     * Joins every input that changes the matches or their order; column count is left out, so a
     * reflow keeps the saved position.
     */
    private String key() { return activity.lang + "\n" + activity.catalogCategory() + "\n" + design.filter + "\n" + state.sort + "\n" + search.getText(); }
    /**
     * Anchor identity: the first non-empty of platform_listing, url and id, else brand|title,
     * prefixed by kind; kind listing with only url "u" gives "listing:u".
     */
    private static String identity(JSONObject value) { String exact = value.optString("platform_listing"); if(exact.isEmpty()) exact = value.optString("url"); if(exact.isEmpty()) exact = value.optString("id"); if(exact.isEmpty()) exact = value.optString("brand") + "|" + value.optString("title"); return value.optString("kind") + ":" + exact; }

    /**
     * Row is the first visible position minus the headers, clamped to 0; the anchor is that row's
     * first product, e.g. row 5 in two columns gives match 10, capped at shown-1. While the header
     * shows, the anchor stays empty, which filter() treats as scroll to top.
     */
    void remember() { if(disposed || list == null || design.catalogPage != this || !state.key.equals(activeKey)) return; rememberFocus(); if(!list.isShown() || restoring || list.getChildCount() == 0) return; state.shown = shown; state.top = list.getChildAt(0).getTop(); int header = list.getFirstVisiblePosition() - list.getHeaderViewsCount(); state.row = Math.max(0, header); state.anchor = ""; if(header >= 0 && !matches.isEmpty()) { int first = Math.min(header * adapter.columns, Math.max(0, shown - 1)); if(first < matches.size()) state.anchor = identity(matches.get(first)); } }

    /**
     * Focus and selection are recorded only while search is focused and on screen. Editing is
     * cleared only when the page is laid out and has window focus, so a dialog taking focus keeps
     * the flag.
     */
    private void rememberFocus() { if(restoring || !page.isShown()) return; if(page.isShown() && search.hasFocus() && search.getGlobalVisibleRect(new Rect())) { state.editing = true; state.focusQuery = search.getText().toString(); state.cursor = search.getSelectionStart(); state.selectionEnd = search.getSelectionEnd(); }
        else if(!restoring && page.isLaidOut() && page.hasWindowFocus()) state.editing = false; search.setFocusedByDefault(state.editing); }
    /**
     * The pending debounce is cancelled because this pass covers it. A new key resets the saved
     * position, and saved editing is dropped if the text no longer matches what was focused.
     */
    private void filter() { if(disposed) return; handler.removeCallbacks(delayed); rememberFocus(); String next = key(); boolean changed = !next.equals(state.key); if(changed) state.reset(next); if(state.editing && !state.focusQuery.equals(search.getText().toString())) state.editing = false; search.setFocusedByDefault(state.editing); activeKey = next; matches.clear(); JSONArray products = activity.feed.optJSONArray("products"); BrandMatch.Query query = BrandMatch.compile(search.getText().toString());
        // A product must be eligible, match the kind filter ("all" takes any kind), the category
        // and the compiled query.
        for(int index=0;products!=null&&index<products.length();index++) { JSONObject product=products.optJSONObject(index); if(design.eligible(product) && (design.filter.equals("all") || design.filter.equals(product.optString("kind"))) && ShopDesign.categoryMatches(product, activity.catalogCategory()) && query.matches(product)) matches.add(product); }
        // Brand order ignores case via ROOT lowercasing; List.sort is stable, so equal brands, and
        // curated order, keep feed order.
        if(state.sort.equals("brand")) matches.sort(Comparator.comparing(value -> value.optString("brand").toLowerCase(Locale.ROOT)));
        else if(state.sort.startsWith("price")) { DisplayMoney.Snapshot rates = DisplayMoney.rates; long time = System.currentTimeMillis(); Map<JSONObject, BigDecimal> cny = new IdentityHashMap<>();
            // One rates snapshot and timestamp serve every product, so all prices compare under
            // one conversion; unparsable, zero or negative amounts get no entry.
            for(JSONObject product : matches) { String cnyAmount = DisplayMoney.convert(product.optString("currency"), product.optString("amount"), "CNY", rates, time); try { BigDecimal amount = new BigDecimal(cnyAmount); if(amount.signum() > 0) cny.put(product, amount); } catch(Exception ignored) {} }
            boolean descending = state.sort.equals("priceHigh");
            // Unpriced products go after all priced ones in both directions, because only the
            // non-null comparison is negated.
            matches.sort((left,right) -> { BigDecimal first=cny.get(left), second=cny.get(right); if(first==null) return second==null?0:1; if(second==null) return -1; int result=first.compareTo(second); return descending?-result:result; }); }
        // shown keeps earlier load-more progress, but at least one page and no more than the
        // matches: saved 40 with 33 matches gives 33. No anchor and row 0 means keep the header at
        // top.
        shown = Math.min(matches.size(), Math.max(PAGE, state.shown)); state.shown = shown; int scrollRow = state.row; boolean preserveTop = state.anchor.isEmpty() && scrollRow == 0;
        // If the anchor product is still present, its row becomes the target and shown grows to
        // cover its page: index 45 gives at least 60 (45/20+1 pages), capped at the matches, and
        // row 22 in two columns.
        if(!state.anchor.isEmpty()) for(int index=0;index<matches.size();index++) if(state.anchor.equals(identity(matches.get(index)))) { scrollRow = index / adapter.columns; shown = Math.min(matches.size(), Math.max(shown, (index / PAGE + 1) * PAGE)); state.shown = shown; break; }
        // The target is the headers plus the row, clamped to the last bound row; 0 selects the
        // header. The pixel offset is reused only when the key is unchanged, and the selection is
        // posted so it lands after the adapter change is laid out.
        final int position = preserveTop ? 0 : list.getHeaderViewsCount() + Math.min(scrollRow, Math.max(0, (shown - 1) / adapter.columns)), offset = changed ? 0 : state.top; final int generation = ++layoutGeneration; restoring = true; adapter.notifyDataSetChanged(); update(); list.post(() -> { if(!disposed && generation == layoutGeneration) { list.setSelectionFromTop(position, offset); restoreAfterLayout(generation); } }); }
    // Restores search focus and selection once the list has been laid out, retrying for a few frames.
    private void restoreAfterLayout(int generation) { cancelRestore(); ViewTreeObserver observer=list.getViewTreeObserver(); restoreObserver=observer; restoreListener=new ViewTreeObserver.OnPreDrawListener(){
            // Frames already spent waiting for search to accept focus.
            int attempts;
            // Shared fields are cleared only if they still point at this listener, so a newer
            // listener stays tracked.
            private void remove() { if(observer.isAlive()) observer.removeOnPreDrawListener(this); if(restoreListener == this) { restoreListener = null; restoreObserver = null; } }
            // Retries focus on seven more frames before giving up, then ends restoration and saves
            // the settled position; it always returns true so drawing goes ahead.
            @Override public boolean onPreDraw() { if(disposed || generation != layoutGeneration) { remove(); return true; } if(state.editing && state.focusQuery.equals(search.getText().toString())) { if(search.isAttachedToWindow() && search.isLaidOut() && search.requestFocus()) search.setSelection(Math.max(0,Math.min(search.length(),state.cursor)), Math.max(0,Math.min(search.length(),state.selectionEnd))); else if(++attempts < 8) { list.postInvalidateOnAnimation(); return true; } } remove(); restoring = false; remember(); return true; } };
        // The invalidation forces a pre-draw even when nothing else redraws.
        observer.addOnPreDrawListener(restoreListener); list.postInvalidateOnAnimation(); }
    /**
     * Removes any earlier restore listener, so at most one stays registered.
     */
    private void cancelRestore() { if(restoreObserver != null && restoreObserver.isAlive() && restoreListener != null) restoreObserver.removeOnPreDrawListener(restoreListener); restoreObserver = null; restoreListener = null; }
    /**
     * Saves the position before growing, then adds up to one page.
     */
    private void append() { if(disposed) return; remember(); shown = Math.min(shown + PAGE, matches.size()); state.shown = shown; adapter.notifyDataSetChanged(); update(); }
    /**
     * The button counts the next batch: 7 remaining reads 7, 45 remaining reads 20.
     */
    private void update() { count.setText(BrowseCopy.count(activity.lang, shown, matches.size())); int remaining = matches.size() - shown; more.setVisibility(remaining > 0 ? View.VISIBLE : View.GONE); more.setText(BrowseCopy.more(activity.lang, Math.min(PAGE, Math.max(0, remaining)))); }
    /**
     * Repeat calls do nothing; stops the debounce, any pending restore and the image loader, and
     * posted selections check disposed themselves.
     */
    private void dispose() { if(disposed) return; disposed = true; handler.removeCallbacks(delayed); cancelRestore(); images.close(); }

    /**
     * reset clears only position fields; sort, editing, focusQuery and cursor survive a key
     * change.
     */
    static final class State { String key=""; boolean editing; String focusQuery="", anchor="", sort="curated"; int shown=PAGE, row=0, top=0, cursor=0, selectionEnd=0; void reset(String next) { key=next; anchor=""; shown=PAGE; row=0; top=0; } }

    /**
     * Each adapter item is a row: an array of up to columns matches.
     */
    private final class Rows extends BaseAdapter {
        /**
         * Starting column count from the design; Page.onMeasure replaces it from the measured
         * width.
         */
        int columns = design.singleColumn() ? 1 : 2;
        /**
         * Ceiling division: 21 shown in 2 columns gives 11 rows; zero shown gives one placeholder
         * row.
         */
        @Override public int getCount() { return shown == 0 ? 1 : (shown + columns - 1) / columns; }
        /**
         * The last row may be short: shown 21, 2 columns, position 10 starts at 20 with count 1.
         */
        @Override public Object getItem(int position) { if(shown == 0) return null; int start = position * columns, count = Math.min(columns, shown - start); JSONObject[] row = new JSONObject[count]; for(int index=0;index<count;index++) row[index] = matches.get(start + index); return row; }
        @Override public long getItemId(int position) { return position; }
        /**
         * Type 1 is the empty placeholder and 0 a product row, so a recycled view comes back only
         * to the branch that built it.
         */
        @Override public int getViewTypeCount() { return 2; }
        @Override public int getItemViewType(int position) { return shown == 0 ? 1 : 0; }
        @Override public boolean areAllItemsEnabled() { return false; }
        /**
         * Only the placeholder is disabled; product rows stay enabled so their cards can take
         * focus.
         */
        @Override public boolean isEnabled(int position) { return shown > 0; }
        @Override public View getView(int position, View convert, ViewGroup parent) {
            // A recycled placeholder is returned as is, since its content does not vary.
            if(shown == 0) { if(convert != null) return convert; LinearLayout frame = activity.column(); frame.setPadding(activity.dp(16),0,activity.dp(16),activity.dp(12)); View empty = AppSurfaces.empty(activity, "bags", ExperienceCopy.t(activity.lang, "catalogEmpty"), "", ExperienceCopy.t(activity.lang, "browse"), () -> activity.marketCatalog("")); empty.setTag("catalog-empty"); frame.addView(empty); return frame; }
            // A recycled row is reused only if it has the current column count, so rows built
            // before a reflow are replaced.
            Row row = convert instanceof Row && ((Row)convert).cards.length == columns ? (Row)convert : new Row(columns); row.bind((JSONObject[]) getItem(position)); return row;
        }
    }

    /**
     * Cards share the width equally, with a 10dp gap after each but the last.
     */
    private final class Row extends LinearLayout { final CatalogCard[] cards; Row(int columns) { super(activity); setTag("catalog-grid-row"); setOrientation(HORIZONTAL); setPadding(activity.dp(16),0,activity.dp(16),activity.dp(12)); cards = new CatalogCard[columns];
        for(int column=0;column<columns;column++) { ContentImageView image = new ContentImageView(activity, activity.experienceText("imageLoading")); cards[column] = new CatalogCard(activity, image); LayoutParams params = new LayoutParams(0,-2,1); if(column < columns - 1) params.rightMargin = activity.dp(10); addView(cards[column], params); } }
        /**
         * Surplus cards in a short last row turn INVISIBLE rather than GONE, so the others keep
         * their column width, and their images are released.
         */
        void bind(JSONObject[] products) { for(int index=0;index<cards.length;index++) { CatalogCard card=cards[index]; if(index < products.length) { card.setVisibility(VISIBLE); card.bind(products[index]); images.bind((ContentImageView)card.image, products[index].optString("image"), ProductPresentation.title(products[index])); } else { images.release((ContentImageView)card.image); card.setVisibility(INVISIBLE); } } }
        /**
         * Called from the list's recycler listener.
         */
        void release() { for(CatalogCard card : cards) images.release((ContentImageView)card.image); }
    }

    private final class Page extends CatalogPullFrame {
        private boolean resizePosted;
        Page() { super(activity, activity.t("refresh")); setTag("catalog-page"); }
        /**
         * A pull may start only when the list cannot scroll further up.
         */
        @Override boolean atTop() { return list != null && !list.canScrollVertically(-1); }
        /**
         * Starts a refresh only if none is running, otherwise ends the gesture at once;
         * refreshed() completes it when the refresh ends.
         */
        @Override void refreshContent() { if(!activity.catalogRefreshing()) activity.refreshFeed(); else complete(); }
        // Derives the column count from the available width and reflows the list when it changes.
        @Override protected void onMeasure(int widthSpec, int heightSpec) { int available = View.MeasureSpec.getSize(widthSpec), gap = activity.dp(12), minimum = activity.dp(activity.getResources().getConfiguration().fontScale > 1.3f ? 240 : 148);
            // Subtract 32dp of padding, add one gap since n cards need n-1 gaps, divide by card
            // minimum plus gap and clamp to 1–3. In dp: 400 wide gives 380/160 = 2, 600 gives 3,
            // 300 gives 1.
            int columns = Math.max(1, Math.min(3, (available - activity.dp(32) + gap) / (minimum + gap)));
            // The change is posted, not applied during measure, and resizePosted merges repeat
            // measures. remember() saves the anchor first so filter() finds the same product in
            // the new grid; the key is unchanged, so the offset is kept.
            if(adapter != null && adapter.columns != columns && !resizePosted) { resizePosted = true; post(() -> { resizePosted = false; if(disposed || adapter.columns == columns) return; remember(); adapter.columns = columns; filter(); }); }
            super.onMeasure(widthSpec, heightSpec); }
        /**
         * Detaching disposes the page, so later callbacks on this instance do nothing.
         */
        @Override protected void onDetachedFromWindow() { dispose(); super.onDetachedFromWindow(); }
    }
}
