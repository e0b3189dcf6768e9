/*
 * Builds a scrollable overlay page that lists saved products and articles from one of two sources:
 * the device's saved items or the signed-in member's bookmarks. From this page the user can
 * search, filter by kind, open, remove, and copy device items into the account. A per-source State
 * object lives on the activity, so a recreated page restores its query, filter, scroll position
 * and last loaded records. Loads and changes run on background executors and post their results
 * back to the main looper, where a generation token and current() discard stale results. render()
 * rebuilds every row from state.records, cover images are bound lazily as they scroll into view,
 * and an identity change locks the page through protect().
 */
package com.garneria.mobile.beta;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

// Saved products and articles, either from the device (SavedItems) or from the signed-in
// account's bookmarks.
final class SavedLibraryPage implements SavedItems.Observer {
    /**
     * Cache for one source, held by the activity as savedAccountState or savedLocalState so that
     * it outlives a single page. loaded turns true after the first successful load in the current
     * scope and is never reset except by scope().
     */
    static final class State {
        String scope = "", query = "", filter = "all";
        boolean loaded;
        int scroll;
        JSONArray records = new JSONArray();
        Map<String, SavedItems.Entry> entries = new HashMap<>();

        /**
         * A new scope key wipes the query, filter, scroll and records, so results from a previous
         * owner or epoch are never shown; the same key keeps everything. For example, moving from
         * "X:3" to "X:4" after an epoch change clears the cache.
         */
        void scope(String nextScope) {
            if (scope.equals(nextScope)) return;
            scope = nextScope; query = ""; filter = "all"; scroll = 0;
            loaded = false; records = new JSONArray(); entries = new HashMap<>();
        }
    }

    final MainActivity activity;
    /**
     * True when listing the member's bookmarks, false when listing the device's saved items.
     */
    final boolean account;
    /**
     * Captured once at construction; identity() compares these against the activity's live values
     * to detect a sign-in, account or language change.
     */
    final String owner, scope, language;
    final int epoch;
    final State state;
    final ScrollView view;
    final EditText query;
    final TextView status, count;
    final LinearLayout rows;
    final Button sync;
    final View refresh;
    final Map<String, TextView> filters = new LinkedHashMap<>();
    /**
     * Cover views still waiting for an image, each mapped to {image url, title}. It is keyed by
     * view identity, and render() clears it before rebuilding the rows.
     */
    final Map<ContentImageView, String[]> covers = new IdentityHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Debounced render scheduled by the query TextWatcher.
     */
    private final Runnable search = SavedLibraryPage.this::render;
    private final ViewTreeObserver.OnScrollChangedListener scrolled =
            SavedLibraryPage.this::visibleCovers;
    private CatalogImages images;
    /**
     * Stop flag read by the sync loop between writes. sync() replaces it with a fresh instance for
     * each run, and detach or protect() sets it to end a running copy.
     */
    private AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Token bumped by load(), detach and protect(). Background callbacks capture it and drop their
     * result if it has changed since.
     */
    private int generation;
    /**
     * loading and working keep reads and changes from overlapping. readable is true only while the
     * records on screen come from a successful read.
     */
    private boolean attached, loading, working, readable;
    /**
     * The single dialog this page currently owns; it is dismissed on detach or lock.
     */
    private AlertDialog confirmation;
    /**
     * Public feed items keyed by url, rebuilt on every render so that kind, image and search text
     * can use current public data.
     */
    private final Map<String, JSONObject> publicIndex = new HashMap<>();

    private SavedLibraryPage(MainActivity host, boolean memberSource) {
        activity = host; account = memberSource;
        // owner is empty when signed out, which makes the account scope ":" plus the epoch, for
        // example ":2".
        owner = host.memberSigned() ? host.memberOwner(host.memberSession) : "";
        epoch = host.memberEpoch(); language = host.lang;
        scope = memberSource ? (owner + ":" + epoch) : "device";
        state = memberSource ? host.savedAccountState : host.savedLocalState;
        // Starting readable from state.loaded lets cached rows render with counts and enabled
        // removal until the fresh load on attach begins.
        state.scope(scope); readable = state.loaded;

        LinearLayout content = host.column();
        host.heading(content, host.memberText("saved"));
        // Source selector: items saved on this device or bookmarks of the signed-in account.
        HorizontalScrollView sources = new HorizontalScrollView(host);
        sources.setHorizontalScrollBarEnabled(false);
        LinearLayout sourceRow = new LinearLayout(host); sources.addView(sourceRow);
        // Two source tabs. The tab's own callback is a no-op because the click listener below
        // replaces it; choosing the other source opens a new page that replaces this one.
        for (boolean member : new boolean[]{false, true}) {
            TextView choice = SocialUi.tab(host, host.lang,
                    localize(member ? "account" : "local"), member == account, () -> {});
            choice.setTag(member ? "saved-source-account" : "saved-source-local");
            choice.setOnClickListener(view -> {
                if (!current() || member == account) return;
                show(activity, member, true);
            });
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, -2);
            layout.rightMargin = host.dp(6); sourceRow.addView(choice, layout);
            // Scroll the selected source tab into view.
            if (member == account) sources.post(() ->
                    sources.scrollTo(Math.max(0, choice.getLeft() - host.dp(8)), 0));
        }
        sources.setClipToPadding(false);
        sources.setPadding(0, 0, 0, host.dp(10)); gap(content, sources, 0);

        LinearLayout accountControls = host.column();
        // Always created, because load(), remove() and protect() toggle it, but only placed on the
        // page for a signed-in account source.
        sync = host.button(host.memberText("syncSaved"), false, this::sync);
        // Keep the maintenance action quiet.
        sync.setTag("saved-sync");
        InnerControls.quiet(sync); InteriorPages.action(sync);
        if (account && !owner.isEmpty()) gap(accountControls, sync, 4);
        // A signed-out account source shows a guest note and a login button that reopens the
        // account page once sign-in succeeds.
        if (account && owner.isEmpty()) {
            host.note(accountControls, host.memberText("guestNote"));
            Button login = host.button(host.memberText("login"), true, () -> {
                if (current()) { host.requireMember(() -> account(host, true)); } });
            gap(accountControls, login, 8);
        }
        if (accountControls.getChildCount() > 0) host.addCard(content, accountControls);

        LinearLayout controls = host.column();
        query = host.publicSearch(); query.setHint(localize("search"));
        query.setTag("saved-search");
        // Restores the saved query before the TextWatcher is attached further down, so the restore
        // does not schedule a render.
        query.setSingleLine(); query.setText(state.query);
        // The magnifier is decorative; accessibility announces the editor's hint instead.
        LinearLayout searchBox = new LinearLayout(host); searchBox.setGravity(Gravity.CENTER_VERTICAL);
        searchBox.setPadding(host.dp(12), 0, host.dp(4), 0);
        searchBox.setBackground(ShopStyle.bg(host, 0xfff6f7fa, 12));
        ShopStyle.Icon searchIcon = new ShopStyle.Icon(host, "search", 0xff66636e);
        searchIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        searchBox.addView(searchIcon, new LinearLayout.LayoutParams(host.dp(22), host.dp(22)));
        query.setBackgroundColor(Color.TRANSPARENT);
        query.setPadding(host.dp(10), host.dp(12), host.dp(10), host.dp(12));
        searchBox.addView(query, new LinearLayout.LayoutParams(0, -2, 1f));
        controls.addView(searchBox, new LinearLayout.LayoutParams(-1, -2));

        HorizontalScrollView filterScroll = new HorizontalScrollView(host);
        filterScroll.setHorizontalScrollBarEnabled(false); filterScroll.setClipToPadding(false);
        LinearLayout filterRow = new LinearLayout(host); filterScroll.addView(filterRow);
        // Filter chips; the keys must match the values returned by kind(), plus "all".
        for (String filter : new String[]{"all", "product", "article", "other"}) {
            TextView chip = SocialUi.tab(host, host.lang, localize(filter),
                    state.filter.equals(filter), () -> {});
            chip.setTag("saved-filter-" + filter);
            chip.setOnClickListener(view -> {
                // Filter changes are ignored while a removal or sync is running.
                if (current() && !working) { state.filter = filter; render(); }
            });
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, -2);
            layout.rightMargin = host.dp(7); filterRow.addView(chip, layout);
            filters.put(filter, chip);
        }
        gap(controls, filterScroll, 10); host.addCard(content, controls);

        status = host.text("", 13, false); status.setTag("saved-status");
        status.setTextColor(0xff66636e);
        // A polite live region makes screen readers announce load, progress and error messages.
        status.setVisibility(View.GONE); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout headerRow = new LinearLayout(host); headerRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout messages = host.column(); messages.addView(status,
                new LinearLayout.LayoutParams(-1, -2));
        count = host.text("", 12, false); count.setTextColor(0xff66636e);
        count.setTag("saved-count");
        messages.addView(count, new LinearLayout.LayoutParams(-1, -2));
        headerRow.addView(messages, new LinearLayout.LayoutParams(0, -2, 1f));
        // Manual reload with no custom notice; load() disables this button while a read is
        // running.
        refresh = InnerControls.icon(host, "refresh", host.t("refresh"), false,
                () -> load(""));
        refresh.setTag("saved-refresh");
        headerRow.addView(refresh, new LinearLayout.LayoutParams(host.dp(48), host.dp(48)));
        gap(content, headerRow, 0);

        rows = host.column(); rows.setTag("saved-items"); gap(content, rows, 0);
        view = host.scroll(content); view.setTag(account ? "member-favorites" : "local-favorites");
        NativePages.name(view, host.memberText("saved"));
        NativePages.action(view, localize("help"), this::help);

        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing is ignored once the identity has changed or another page has taken over
                // the shared state. Each keystroke stores the query and cancels the pending
                // render, so only the last keystroke within 150 ms triggers one.
                if (!identity() || !state.scope.equals(scope)) return;
                state.query = s.toString(); main.removeCallbacks(search); main.postDelayed(search, 150);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        query.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // The keyboard's search action renders at once and drops any pending debounced render.
        query.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) return false;
            main.removeCallbacks(search); render(); return true;
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View ignored) {
                // On attach the page registers as the activity's saved library, starts a fresh
                // image loader, observes device saves and listens for scrolling to bind covers.
                attached = true; activity.savedLibrary = SavedLibraryPage.this;
                images = new CatalogImages(activity); SavedItems.observe(SavedLibraryPage.this);
                view.getViewTreeObserver().addOnScrollChangedListener(scrolled);
                // If the identity changed while the page was detached, lock it instead of loading.
                if (!identity()) { protect(); return; }
                // Posted so that layout completes before the saved scroll offset is restored; a
                // fresh load follows.
                view.post(() -> { if (current()) { view.scrollTo(0, state.scroll); load(""); } });
            }
            @Override public void onViewDetachedFromWindow(View ignored) {
                // Scroll and query are saved only while the page still owns a valid state for its
                // scope.
                if (identity() && state.scope.equals(scope)) {
                    state.scroll = view.getScrollY(); state.query = query.getText().toString();
                }
                attached = false; if (activity.savedLibrary == SavedLibraryPage.this) activity.savedLibrary = null;
                // Cancels any running sync and bumps generation, so background results that arrive
                // later are discarded.
                cancelled.set(true); generation++; SavedItems.forget(SavedLibraryPage.this);
                // Drops the pending debounced search and any posted result callbacks.
                main.removeCallbacksAndMessages(null);
                if (confirmation != null) confirmation.dismiss(); view.getViewTreeObserver().removeOnScrollChangedListener(scrolled);
                // Release this page's cover loading.
                if (images != null) images.close(); images = null;
                publicIndex.clear(); loading = false; working = false;
            }
        });
        render();
    }

    static void local(MainActivity activity, boolean migrationFallback) { show(activity, false, migrationFallback); }
    static void account(MainActivity activity, boolean syncFallback) { show(activity, true, syncFallback); }

    /**
     * Creates a page for the chosen source, registers it, clears that source's dirty flag and
     * presents its view; replace is passed through to presentOverlay.
     */
    private static void show(MainActivity activity, boolean member, boolean replace) {
        SavedLibraryPage page = new SavedLibraryPage(activity, member);
        activity.savedLibrary = page; activity.clearSavedDirty(member);
        activity.presentOverlay(page.view, "", replace);
    }

    /**
     * Reloads only if the page is still the visible, valid one.
     */
    void changedExternally() { if (current()) load(""); }
    /**
     * Locks the page only when it is attached and its captured owner, epoch or language no longer
     * match.
     */
    void identityChanged() { if (attached && !identity()) protect(); }

    /**
     * Locks the page after an identity change: it invalidates pending work, releases images,
     * clears rows and disables every control. Clearing the query fires the TextWatcher, but
     * identity() is false, so nothing is rendered.
     */
    private void protect() {
        if (confirmation != null) confirmation.dismiss();
        generation++; cancelled.set(true); loading = false; working = false;
        SavedItems.forget(this); if (images != null) images.close(); images = null;
        rows.removeAllViews(); covers.clear(); query.setText(""); query.setEnabled(false);
        count.setVisibility(View.GONE); refresh.setEnabled(false); sync.setEnabled(false);
        for (Map.Entry<String, TextView> chip : filters.entrySet()) {
            chip.getValue().setText(localize(chip.getKey())); chip.getValue().setEnabled(false);
        }
        message(localize("accountChanged"));
    }

    private String localize(String key) { return SavedLibraryCopy.t(language, key); }

    /**
     * A device page depends only on the language; an account page also needs the same epoch and
     * the same signed-in owner, where signed out counts as "".
     */
    private boolean identity() {
        if (!language.equals(activity.lang)) return false;
        if (!account) return true;
        return epoch == activity.memberEpoch() &&
                owner.equals(activity.memberSigned() ? activity.memberOwner(activity.memberSession) : "");
    }

    /**
     * Also requires that this page's view is still the activity's shown detail, so a page covered
     * by another overlay does no work.
     */
    private boolean current() {
        return attached && activity.detail == view && !activity.isFinishing() &&
                !activity.isDestroyed() && identity();
    }

    private void gap(LinearLayout parent, View child, int before) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = activity.dp(before); parent.addView(child, layout);
    }

    /**
     * An empty value hides the status line.
     */
    private void message(String value) {
        status.setText(value); status.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void help() {
        if (!current()) return;
        ownDialog(new AppDialogs.Builder(activity).setTitle(localize("help"))
                .setMessage(localize(account ? "accountNote" : "localNote") + "\n\n" + localize("helpBody"))
                .setPositiveButton(activity.t("close"), null).create());
    }

    /**
     * Replaces any open dialog. The dismiss listener clears the field only if it still points at
     * this dialog, because dismissing the old dialog fires its listener after the new one has been
     * stored.
     */
    private void ownDialog(AlertDialog dialog) {
        if (confirmation != null) confirmation.dismiss(); confirmation = dialog;
        dialog.setOnDismissListener(ignored -> { if (confirmation == dialog) confirmation = null; });
        dialog.show();
    }

    /**
     * Device-save notifications are posted to the main looper and reload only the device source,
     * and only when no read or change is running.
     */
    @Override public void changed() {
        main.post(() -> { if (current() && !account && !loading && !working) load(""); });
    }

    /**
     * Starts a background read unless one is running or a removal or sync is in progress. notice
     * becomes the status after success; while reading, it replaces the default "preparing" text.
     */
    private void load(String notice) {
        if (!current() || loading || working) return;
        // A signed-out account source has nothing to read, so it renders the empty page without
        // network access.
        if (account && owner.isEmpty()) {
            readable = false; message(""); render(); return;
        }
        loading = true; readable = false; refresh.setEnabled(false); sync.setEnabled(false);
        message(!notice.isEmpty() ? notice : activity.t("preparing")); render();
        // This read's token; any later load, detach or protect() makes its result stale.
        int token = ++generation; Runnable job = () -> {
            try {
                // The device snapshot is read for both sources, because its entries decide which
                // device copies remove() can delete.
                SavedItems.Snapshot local = SavedItems.inspect(activity.getApplicationContext());
                // An unreadable device store fails the device source, while the account source
                // continues with an empty entries map.
                if (!account && !local.readable) throw new SavedItems.Failure("saved_unreadable");
                JSONArray records;
                if (account) {
                    records = activity.memberApi.read("bookmarks", language).getJSONArray("items");
                } else {
                    records = local.items;
                }
                // Re-parsing from a string gives the page its own array, separate from the object
                // the read returned.
                JSONArray snapshot = new JSONArray(records.toString());
                Map<String, SavedItems.Entry> entries = new HashMap<>();
                // Entries are keyed by url; if two items share a url, the later one wins.
                if (local.readable) for (int i = 0; i < local.items.length(); i++) {
                    JSONObject item = local.items.getJSONObject(i);
                    entries.put(item.getString("url"), new SavedItems.Entry(item));
                }
                // One record without an object or url fails the whole read and shows readError
                // instead of a partial list.
                for (int i = 0; i < snapshot.length(); i++) {
                    JSONObject item = snapshot.optJSONObject(i);
                    if (item == null || item.optString("url").isEmpty()) throw new IllegalStateException("Invalid bookmark response");
                }
                main.post(() -> {
                    if (token != generation || !current()) return;
                    loading = false; readable = true; state.loaded = true;
                    state.records = snapshot; state.entries = entries; refresh.setEnabled(true);
                    sync.setEnabled(true); message(notice); render();
                });
            } catch (Exception error) {
                // On failure the previous records stay cached, but readable is false, so counts
                // switch to previousCount and removal is disabled.
                main.post(() -> {
                    if (token != generation || !current()) return;
                    loading = false; readable = false; refresh.setEnabled(true); sync.setEnabled(true);
                    message(localize("readError")); render();
                });
            }
        };
        try {
            // Account reads use the activity's bookmark executor; device reads use
            // FavoriteControl, whose false return is treated as busy.
            if (account) activity.bookmarkIo.execute(job); else if (!FavoriteControl.execute(job)) throw new IllegalStateException("Busy");
        } catch (RuntimeException error) {
            // If the job cannot be scheduled, the page is unlocked at once and the read error is
            // shown.
            loading = false; refresh.setEnabled(true); sync.setEnabled(true); message(localize("readError")); render();
        }
    }

    /**
     * Indexes the public feed's products, then its articles, by url; an article with the same url
     * as a product overwrites it.
     */
    private void indexFeed() {
        publicIndex.clear();
        for (String key : new String[]{"products", "articles"}) {
            JSONArray items = activity.feed.optJSONArray(key);
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null && !item.optString("url").isEmpty()) publicIndex.put(item.optString("url"), item);
            }
        }
    }

    private JSONObject publicMatch(JSONObject item) {
        JSONObject public_ = publicIndex.get(item.optString("url"));
        return public_ == null ? item : public_;
    }

    /**
     * The explicit saved_kind wins. Otherwise "listing" or "reference" public kinds, or a market
     * item url, mean product; article urls or a public slug mean article; anything else is other.
     * For example, a record without saved_kind whose url contains "/article-details/" is an
     * article.
     */
    private String kind(JSONObject item) {
        String local = item.optString("saved_kind");
        if (local.equals("product") || local.equals("article")) return local;
        JSONObject public_ = publicMatch(item); String publicKind = public_.optString("kind");
        String url = item.optString("url");
        if (Arrays.asList("listing", "reference").contains(publicKind) || url.contains("/app-market/item.php")) {
            return "product";
        }
        if (url.contains("/article-details/") || url.contains("/learning-journal.php") ||
                url.contains("/journal-guide.php") || !public_.optString("slug").isEmpty()) return "article";
        return "other";
    }

    private String title(JSONObject item) {
        String value = ProductPresentation.plain(item.optString("title"));
        return value.isEmpty() ? localize("missingTitle") : value;
    }

    /**
     * Rebuilds the whole list from state.records on every call, applying the current filter and
     * query.
     */
    private void render() {
        if (rows == null) return;
        // The scroll offset is captured before the rows are removed, so it can be restored after
        // the rebuild.
        indexFeed(); int scroll = view == null ? state.scroll : view.getScrollY();
        // Releases the image bindings of the old covers before their views are discarded.
        if (images != null) for (ContentImageView cover : covers.keySet()) images.release(cover);
        covers.clear(); rows.removeAllViews();
        ArrayList<JSONObject> visible = new ArrayList<>(); Map<String, Integer> kindCounts = new HashMap<>();
        // Build the predicate once per render.
        BrandMatch.Query matcher = BrandMatch.compile(query.getText().toString());
        for (int i = 0; i < state.records.length(); i++) {
            JSONObject item = state.records.optJSONObject(i); if (item == null) continue;
            // Counts cover every record regardless of filter or query, so chip totals do not
            // shrink while searching.
            String itemKind = kind(item); kindCounts.put(itemKind, kindCounts.getOrDefault(itemKind, 0) + 1);
            JSONObject public_ = publicMatch(item);
            JSONObject matchable;
            try {
                // Search runs on a copy of the public item with the saved title and an extended
                // summary. If building the copy fails, the raw saved item is matched instead.
                matchable = new JSONObject(public_.toString());
                matchable.put("title", item.optString("title"));
                // Preserve searchable current public text while retaining the saved snapshot text.
                matchable.put("summary", matchable.optString("summary") + " " + item.optString("brand") +
                        " " + item.optString("model") + " " + item.optString("summary"));
            } catch (Exception error) { matchable = item; }
            // Keeps an item when the filter is "all" or equals its kind, and the query matches.
            if (!(state.filter.equals("all") || state.filter.equals(itemKind)) || !matcher.matches(matchable)) continue;
            visible.add(item);
        }
        for (Map.Entry<String, TextView> chip : filters.entrySet()) {
            boolean selected = state.filter.equals(chip.getKey());
            // Counts are appended only after a successful read. For example, 5 records with 3
            // products read "all · 5", "product · 3" and "other · 0".
            chip.getValue().setText(localize(chip.getKey()) + (state.loaded && readable
                    ? " · " + (chip.getKey().equals("all") ? state.records.length()
                        : kindCounts.getOrDefault(chip.getKey(), 0)) : ""));
            chip.getValue().setSelected(selected); chip.getValue().setEnabled(!working);
            chip.getValue().setTextColor(selected ? 0xff211f24 : 0xff66636e);
        }
        count.setVisibility(state.loaded ? View.VISIBLE : View.GONE);
        // After a successful read, the format receives the number shown and the total; after a
        // failed read, only the cached total.
        count.setText(state.loaded ? (readable
                ? String.format(MarketPresentation.locale(language),
                        localize("count"), visible.size(), state.records.length())
                : String.format(MarketPresentation.locale(language),
                        localize("previousCount"), state.records.length())) : "");
        // Shared empty state; only an empty library offers a browse action.
        if (state.loaded && readable && visible.isEmpty()) {
            // With no records at all, the empty state offers a catalog browse action; when only
            // filtering hides items, it has no action.
            boolean emptyLibrary = state.records.length() == 0;
            rows.addView(AtelierUi.empty(activity,
                            localize(emptyLibrary ? "emptyTitle" : "noMatchTitle"),
                            localize(emptyLibrary ? "empty" : "noMatch"), "saved",
                            localize("browse"),
                            emptyLibrary ? () -> activity.marketCatalog("") : null),
                    new LinearLayout.LayoutParams(-1, -2));
        }
        for (JSONObject item : visible) card(item);
        // Posted so the offset is restored after layout, and the covers that are now on screen
        // start loading.
        if (view != null) view.post(() -> { if (current()) { view.scrollTo(0, scroll); visibleCovers(); } });
    }

    /**
     * Builds one card: a cover, a kind label, a title, an optional saved price, an open tap area
     * and a separate remove button.
     */
    private void card(JSONObject item) {
        String url = item.optString("url"), saved = kind(item), title = title(item);
        LinearLayout card = InteriorPages.compactCard(activity);
        card.setTag("saved-row-" + url);

        // Cover: the saved image, else the public feed's image, else an icon for the kind.
        LinearLayout line = new LinearLayout(activity); line.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout cover = new FrameLayout(activity);
        cover.setBackground(ShopStyle.bg(activity, 0xfff6f7fa, 9));
        cover.setClipToOutline(true);
        String image = item.optString("image");
        if (image.isEmpty()) image = publicMatch(item).optString("image");
        // Only a public image url gets an image view, and it is only queued here; visibleCovers()
        // binds it once it is on screen.
        if (NativeApi.publicUrl(image)) {
            ContentImageView preview = new ContentImageView(activity,
                    activity.experienceText("imageLoading"));
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            preview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            cover.addView(preview, new FrameLayout.LayoutParams(-1, -1));
            covers.put(preview, new String[]{image, title});
        } else {
            ShopStyle.Icon icon = new ShopStyle.Icon(activity, saved.equals("article") ? "journal" : "saved", 0xff66636e);
            cover.addView(icon, new FrameLayout.LayoutParams(activity.dp(24), activity.dp(24), Gravity.CENTER));
        }
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(activity.dp(64), activity.dp(76));
        coverParams.rightMargin = activity.dp(11); line.addView(cover, coverParams);
        LinearLayout body = activity.column();
        TextView type = activity.text(localize(saved), 10, false); type.setTextColor(0xff66636e); body.addView(type);
        TextView heading = activity.text(title, 15, true);
        heading.setMaxLines(2); heading.setEllipsize(TextUtils.TruncateAt.END);
        heading.setPadding(0, activity.dp(4), 0, 0);
        heading.setTag("saved-card-title"); body.addView(heading);
        // The saved price shows only for device products that have an amount and a currency of
        // three uppercase letters.
        if (!account && saved.equals("product") && !item.optString("amount").isEmpty() &&
                item.optString("currency").matches("[A-Z]{3}")) {
            TextView price = activity.text(localize("savedPrice") + " · " +
                    activity.shopMoney(item.optString("currency"), item.optString("amount")), 11, false);
            price.setTextColor(0xff66636e); price.setPadding(0, activity.dp(7), 0, 0);
            price.setTag("saved-snapshot-price");
            body.addView(price);
        }
        line.addView(body, new LinearLayout.LayoutParams(0, -2, 1f));
        line.setMinimumHeight(activity.dp(76)); line.setFocusable(true);
        line.setContentDescription(title + " · " + localize(saved) + " · " + activity.t("open"));
        // Opening is disabled during a removal or sync and for links that are not public.
        line.setTag("saved-open-" + url); line.setEnabled(!working && NativeApi.publicUrl(url)); line.setOnClickListener(v -> open(item));

        LinearLayout actions = new LinearLayout(activity); actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.addView(line, new LinearLayout.LayoutParams(0, -2, 1f));
        // The removal action sits outside the summary tap area.
        View remove = InnerControls.icon(activity, "saved", activity.t("removeFavorite"),
                false, () -> remove(item));
        remove.setTag("saved-remove-" + url);
        // The account source can remove any listed bookmark. The device source needs the url in
        // the last device snapshot, because removal goes through removeExpected.
        remove.setEnabled(readable && !loading && !working && (account || state.entries.containsKey(url)));
        LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(activity.dp(44), activity.dp(48));
        removeParams.leftMargin = activity.dp(3); actions.addView(remove, removeParams);
        card.addView(actions);
        // A link that is not public still gets a card, with a note instead of a working open
        // action.
        if (!NativeApi.publicUrl(url)) activity.note(card, localize("invalidLink"));
        activity.addCard(rows, card);
    }

    private void open(JSONObject item) {
        if (!current() || working) return;
        activity.openSavedMember(item);
    }

    /**
     * The device entry is captured when the dialog opens, so removal targets the item as it was at
     * the last load.
     */
    private void remove(JSONObject item) {
        if (!current() || working || loading || !readable) return;
        SavedItems.Entry expected = state.entries.get(item.optString("url"));
        ownDialog(new AppDialogs.Builder(activity).destructive()
                .setTitle(activity.t("removeFavorite"))
                .setMessage(localize(account ? "removeAccount" : "removeLocal") + "\n\n" + title(item))
                .setNegativeButton(activity.t("cancel"), null)
                .setPositiveButton(activity.t("removeFavorite"), (dialog, which) -> {
                    // Guards are checked again on confirmation, because the page may have changed
                    // while the dialog was open.
                    if (!current() || working || loading) return;
                    working = true; sync.setEnabled(false); refresh.setEnabled(false); render();
                    // The token is not incremented here; only a later load, detach or protect()
                    // makes this removal's result stale.
                    int token = generation; Runnable action = () -> {
                        try {
                            if (account) {
                                // For the account source the server bookmark is removed first; a
                                // failure there skips local removal and reports "uncertain".
                                activity.memberApi.write("remove_bookmark",
                                        new JSONObject().put("url", item.getString("url")), language, owner);
                            }
                            boolean localChanged = false;
                            boolean localKept = false;
                            // The device copy is then removed if the last snapshot had it. The
                            // account source tolerates a local failure by keeping the device copy;
                            // the device source rethrows it and reports saveError.
                            try { if (expected != null) localChanged = SavedItems.removeExpected(
                                    activity.getApplicationContext(), expected); }
                            catch (SavedItems.Failure error) { if (!account) throw error; localKept = true; }
                            final boolean changedLocal = localChanged;
                            final boolean localRemains = localKept;
                            // The activity is told about the change even if this page is no longer
                            // current, so other views can refresh.
                            activity.ui(() -> {
                                if (account || changedLocal) {
                                    activity.bookmarksChanged();
                                    if (account) activity.refreshSavedAccount(owner, epoch);
                                }
                                if (token != generation || !current()) return;
                                working = false; refresh.setEnabled(true); sync.setEnabled(true);
                                // localKept reports that the device copy was kept. Otherwise an
                                // account removal or a changed device entry reports "removed", and
                                // an unchanged device entry (for example, edited elsewhere)
                                // reports "changed".
                                load(localize(localRemains ? "accountRemovedLocalKept" :
                                        (account || changedLocal ? "removed" : "changed")));
                            });
                        } catch (Exception error) {
                            main.post(() -> {
                                if (token != generation || !current()) return;
                                working = false; refresh.setEnabled(true); sync.setEnabled(true);
                                message(localize(account ? "uncertain" : "saveError")); render();
                            });
                        }
                    };
                    try {
                        // Same executor choice as load(); if scheduling fails, the page is
                        // unlocked and saveError is shown.
                        if (account) activity.bookmarkIo.execute(action); else if (!FavoriteControl.execute(action))
                            throw new IllegalStateException("Busy");
                    } catch (RuntimeException error) {
                        working = false; refresh.setEnabled(true); sync.setEnabled(true);
                        message(localize("saveError")); render();
                    }
                }).create());
    }

    // Copies the device's saved items into the signed-in account after confirmation; stops
    // early when the page goes away.
    private void sync() {
        // Only available on a signed-in, valid account page with no read, removal or sync running.
        if (!current() || !account || owner.isEmpty() || working || loading) return;
        ownDialog(new AppDialogs.Builder(activity).setTitle(activity.memberText("syncSaved"))
                .setMessage(localize("syncConfirm"))
                .setNegativeButton(activity.t("cancel"), null)
                .setPositiveButton(activity.memberText("syncSaved"), (dialog, which) -> {
                    if (!current() || working) return;
                    working = true; sync.setEnabled(false); refresh.setEnabled(false);
                    // A fresh cancel flag for this run keeps an earlier cancellation from stopping
                    // it, while detach or protect() can still set it.
                    render(); int token = generation; AtomicBoolean cancel = cancelled = new AtomicBoolean();
                    try {
                        activity.bookmarkIo.execute(() -> {
                            boolean complete = false; int saved = 0, total = 0; String failure = "";
                            try {
                                SavedItems.Snapshot local = SavedItems.inspect(activity.getApplicationContext());
                                if (!local.readable) throw new SavedItems.Failure("saved_unreadable");
                                total = local.items.length();
                                // Writes one bookmark at a time and checks the cancel flag before
                                // each one; any failed write ends the loop through the catch.
                                for (int i = 0; i < total && !cancel.get(); i++) {
                                    JSONObject item = local.items.getJSONObject(i);
                                    activity.memberApi.write("bookmark", new JSONObject()
                                            .put("url", item.getString("url"))
                                            .put("title", item.optString("title")), language, owner);
                                    // Progress values are copied into locals for the posted
                                    // message, which appears only while this run is still current.
                                    saved++; int done = saved, all = total;
                                    main.post(() -> { if (token == generation && current())
                                        message(String.format(MarketPresentation.locale(language),
                                            localize("syncProgress"), done, all)); });
                                }
                                // Complete only when every item was written; a cancelled run
                                // leaves saved below total and reports "uncertain". An empty
                                // device list gives 0 of 0 and counts as done.
                                complete = failure.isEmpty() && saved == total;
                            } catch (Exception error) { failure = "uncertain"; }
                            final boolean apply = complete; final String copy = apply ?
                                    activity.memberText("syncDone") : localize(failure.isEmpty() ? "uncertain" : failure);
                            activity.ui(() -> {
                                // The activity is always told, even after a failure, because
                                // earlier writes may have succeeded.
                                activity.bookmarksChanged(); activity.refreshSavedAccount(owner, epoch);
                                if (token != generation || !current()) return;
                                // Reloads the bookmarks, showing the result message as the status.
                                working = false; refresh.setEnabled(true); sync.setEnabled(true); load(copy);
                            });
                        });
                    } catch (RuntimeException error) {
                        working = false; sync.setEnabled(true); refresh.setEnabled(true);
                        message(localize("uncertain")); render();
                    }
                }).create());
    }

    /**
     * Binds an image for each queued cover that has any part on screen. It runs after each render
     * and on every scroll change while the page is current.
     */
    private void visibleCovers() {
        if (!current() || images == null) return;
        for (Map.Entry<ContentImageView, String[]> cover : covers.entrySet()) {
            ContentImageView image = cover.getKey();
            if (!image.getGlobalVisibleRect(new Rect())) continue;
            String[] value = cover.getValue(); images.bind(image, value[0], value[1]);
        }
    }

}
