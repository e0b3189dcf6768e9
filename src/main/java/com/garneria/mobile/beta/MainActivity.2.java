package com.garneria.mobile.beta;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String CONTENT_PREFS = "public_content";
    private static final long EXIT_CONFIRMATION_MILLIS = 1800;

    private static final class PageEntry {
        final View view; final String record;
        PageEntry(View view, String record) { this.view = view; this.record = record; }
    }

    private View back;
    private TextView barTitle;
    private View brandSignature;
    JSONObject bundle;
    private FrameLayout content;
    View detail;
    private long exitArmedAt;
    JSONObject feed;
    String lang;
    private Button languageButton;
    private UpdateCatalog latestUpdate;
    private Button overflowButton;
    private Button pageAction;
    SavedLibraryPage savedLibrary;
    volatile SellingFlow selling;
    private ShopDesign shopDesign;
    private OnBackInvokedCallback systemBack;
    private View updateBadge;
    private int selected;
    private boolean liveFeed;
    private boolean mediaBusy;
    private boolean postBusy;
    private final View[] screens;
    private final ArrayList<MediaPreparer.Photo> photos;
    private final NativeApi api;
    private final ExecutorService dataIo;
    private final ExecutorService imageIo;
    private final ExecutorService detailImageIo;
    private boolean feedBusy;
    private String feedLanguage;
    private boolean aiConfirm;
    private String trackingId;
    private final Handler pollHandler;
    private final Runnable pollTask;
    private volatile int contentGeneration;
    private final ArrayDeque<PageEntry> navigation;
    private String detailRecordId;
    private String journalQuery;
    private final int[] screenScroll;
    private final HashSet<String> dirtyLists;

    private void replace(int i) {
        View old = screens[i];
        if (i == 1 && shopDesign != null && shopDesign.catalogPage != null) shopDesign.catalogPage.remember();
        View focus = old == null ? null : old.findFocus();
        String tag = focus == null ? "" : String.valueOf(focus.getTag());
        // Remember a focused, visible search field so the rebuilt screen can restore its caret.
        boolean search = focus instanceof EditText && focus.getGlobalVisibleRect(new Rect())
                && "public-search".equals(tag);
        int caret = search ? ((EditText) focus).getSelectionStart() : 0;
        // The scroll offset is saved before removal so the rebuilt screen can return to it.
        if (old instanceof ScrollView) screenScroll[i] = ((ScrollView) old).getScrollY();
        if (old != null) {content.removeView(old);screens[i] = null;}
        // A screen is rebuilt only while it is selected and no page covers it. Otherwise its slot
        // stays null.
        if (selected == i && detail == null) {
            View view = rootScreen(i);
            screens[i] = view;
            content.addView(view);
            // Scroll and caret are restored after layout, because scrolling before the new view is
            // measured has no effect. The caret is clamped to the new text length.
            view.post(() -> { if (view instanceof ScrollView) ((ScrollView) view).scrollTo(0, screenScroll[i]);
                if (search) {View field = view.findViewWithTag(tag);if (field instanceof EditText) {field.requestFocus();EditText typed = (EditText) field;typed.setSelection(Math.min(Math.max(caret, 0), typed.length()));}}});
        }
        refreshActionDock();
    }

    void overlay(View page) { presentOverlay(page, "", false); }

    private void replaceOverlay(View page) { presentOverlay(page, "", true); }

    void presentOverlay(View page, String record, boolean replace) {
        hideKeyboard();
        // The scroll offset is read before the old page is removed. The replacing page starts at
        // that offset, so a loading page swapped for the article keeps its position.
        int returnScroll = replace && detail instanceof ScrollView ? ((ScrollView) detail).getScrollY() : 0;
        if (detail != null) {
            // Opening a page over another pushes the covered page onto history, capped at six
            // entries with the oldest dropped. A replacing open pushes nothing, so back skips the
            // page it swapped out.
            if (!replace) {navigation.addLast(new PageEntry(detail, detailRecordId));
                while (navigation.size() > 6) navigation.removeFirst();}
            content.removeView(detail);
        }
        // Tracking is cleared only when a different record opens, so reopening the same record
        // keeps its polling.
        if (!record.equals(detailRecordId)) clearTracking();
        for (View screen : screens) if (screen != null) screen.setVisibility(View.GONE);
        detail = page;
        detailRecordId = record;
        trackingId = record;
        NativePages.hideHeading(page, NativePages.title(page));
        content.addView(detail);
        back.setVisibility(View.VISIBLE);
        refreshActionDock();
        if (replace && page instanceof ScrollView) page.post(() -> ((ScrollView) page).scrollTo(0, returnScroll));
    }

    private void refreshChrome() {
        if (barTitle == null) return;
        boolean detailOpen = detail != null;
        View controls = getWindow().getDecorView().findViewWithTag("display-currency-control");
        if (controls != null) controls.setVisibility(!detailOpen && selected == 0 ? View.VISIBLE : View.GONE);
        boolean updatePrompt = latestUpdate != null && latestUpdate.versionCode > 110;
        if (updateBadge != null) {
            updateBadge.setVisibility(updatePrompt && !detailOpen ? View.VISIBLE : View.GONE);
            if (updatePrompt) updateBadge.setContentDescription(WorkflowCopy.t(lang, "update") + " " + latestUpdate.versionName);
        }
        String title = detailOpen ? NativePages.title(detail)
                : selected == 0 ? "STOREFRONT"
                : selected == 3 ? messengerText("messages")
                : selected == 4 ? NativePageCopy.get(lang, "account")
                : selected == 2 ? t("ai")
                : PremiumCopy.t(lang, "circle");
        // An empty page title falls back to the storefront title.
        if (title.isEmpty()) title = "STOREFRONT";
        barTitle.setText(title);
        barTitle.setLetterSpacing(!detailOpen && selected == 0 ? 0.07f : 0);
        if (brandSignature != null) brandSignature.setVisibility(!detailOpen && selected == 0
                && getResources().getConfiguration().fontScale <= 1.3f ? View.VISIBLE : View.GONE);
        languageButton.setVisibility(!detailOpen && selected != 3 && selected != 4 ? View.VISIBLE : View.GONE);
        overflowButton.setVisibility(!detailOpen && selected != 4 ? View.VISIBLE : View.GONE);
        // Detail pages supply their action label through a view tag. Only a String label shows the
        // action button.
        Object action = detailOpen ? detail.getTag(R.id.native_page_action_label)
                : selected == 4 ? NativePageCopy.get(lang, "settings") : null;
        pageAction.setVisibility(action instanceof String ? View.VISIBLE : View.GONE);
        if (action instanceof String) pageAction.setText((String) action);
    }

    private void attachSystemBack() {
        // From API 33 the back callback is registered on start and removed on stop; earlier
        // versions reach `goBack` through `onBackPressed`.
        if (Build.VERSION.SDK_INT >= 33) {
            systemBack = this::goBack;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, systemBack);
        }
    }

    @Override protected void onStart() {super.onStart();attachSystemBack();}

    @Override protected void onStop() {
        if (Build.VERSION.SDK_INT >= 33 && systemBack != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(systemBack);
            systemBack = null;
        }
        super.onStop();
    }

    @Override public void onBackPressed() {goBack();}

    private void goBack() {
        if (detail != null) {
            // An order page may hold back navigation, for example to confirm leaving. It gets
            // `goBack` so it can resume the same navigation later.
            if (detail.getTag() instanceof OrderActionPage && ((OrderActionPage) detail.getTag())
                    .guardBack(this::goBack)) return;
            exitArmedAt = 0;
            if (selling != null && "selling-wizard".equals(detail.getTag())) selling.leave();
            clearTracking();
            content.removeView(detail);
            detail = null;
            detailRecordId = "";
            if (!navigation.isEmpty()) {
                PageEntry previous = navigation.removeLast();
                // A catalog page is rebuilt from the design rather than reattached from history.
                detail = "catalog-page".equals(previous.view.getTag()) ? design().catalog() : previous.view;
                detailRecordId = previous.record;
                trackingId = previous.record;
                content.addView(detail);
                back.setVisibility(View.VISIBLE);
                String retainedTag = String.valueOf(detail.getTag());
                // Favorites lists changed while covered are refreshed once, on return. The saved
                // library is told in place when it is the page being restored.
                if (dirtyLists.remove(retainedTag)) {
                    if (savedLibrary != null && savedLibrary.view == detail
                            && (retainedTag.equals("local-favorites")
                            || retainedTag.equals("member-favorites"))) savedLibrary.changedExternally();
                    else if (retainedTag.equals("local-favorites")) favorites(true);
                    else if (retainedTag.equals("member-favorites")) memberFavorites(true);
                }
                // Polling resumes after 250 ms only for pages tied to a record.
                if (!trackingId.isEmpty()) pollHandler.postDelayed(pollTask, 250);
            } else show(selected);
            refreshActionDock();
            return;
        }
        // Back from the AI confirm step with photos returns to editing and keeps the draft, unless
        // a post or media job is running.
        if (selected == 2 && aiConfirm && !photos.isEmpty() && !postBusy && !mediaBusy) {
            aiConfirm = false;
            persistDraft();
            replace(2);
        } else if (selected != 0) show(0);
        else if (postBusy || mediaBusy) {
            toast(experienceText("busyExit"));
        } else {
            long now = SystemClock.elapsedRealtime();
            // The app closes only on a second back press within 1800 ms of the first. Any back
            // press that closes a page disarms it.
            if (exitArmedAt > 0 && now - exitArmedAt < EXIT_CONFIRMATION_MILLIS) finish();
            else {exitArmedAt = now;
                toast(WorkflowCopy.t(lang, "exitAgain"));}
        }
    }

    private void hideKeyboard() {
        if (getCurrentFocus() != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    private JSONObject savedFeed() {
        try {
            String stored = getSharedPreferences(CONTENT_PREFS, MODE_PRIVATE).getString(lang, "");
            if (!stored.isEmpty()) {
                JSONObject object = new JSONObject(stored);
                // A stored feed is used only if it has schema 1 and matches the current language.
                // Otherwise, or on any parse error, the bundled feed for the language is used.
                if (object.optInt("schema") == 1 && lang.equals(object.optString("lang"))) {
                    return object;
                }
            }
        } catch (Exception ignored) {}
        return bundle.optJSONObject("feeds").optJSONObject(lang);
    }

    void refreshFeed() {
        // A load already running for the same language is not started twice; after a language
        // switch, a new load starts and the old one goes stale.
        if (feedBusy && lang.equals(feedLanguage)) return;
        feedBusy = true;
        String language = feedLanguage = lang;
        // Each call claims a new generation, so any earlier load still running fails its `current`
        // check and drops its results instead of overwriting newer content.
        int generation = ++contentGeneration;
        JSONObject base;
        // The worker merges into a copy made by serializing the feed on the UI thread, so it never
        // reads `feed` while the UI thread replaces it.
        try { base = new JSONObject(feed.toString()); }
        catch (JSONException error) { feedBusy = false; return; }
        dataIo.execute(() -> {
            BooleanSupplier current = () -> generation == contentGeneration && language.equals(lang)
                    && !isFinishing() && !isDestroyed();
            JSONObject initialCatalog = null;
            try {
                initialCatalog = api.platformCatalog(language, current);
                JSONObject immediate = CatalogSnapshot.combine(base, initialCatalog);
                ui(() -> {
                    if (!current.getAsBoolean()) return;
                    feed = immediate;
                    liveFeed = true;
                    replace(0);
                    replace(4);
                    refreshVisibleCatalog();
                });
            } catch (Exception ignored) {}
            // Stop before the second request if the user switched language, a newer load started,
            // or the activity is closing.
            if (!current.getAsBoolean()) return;
            boolean immediateLoaded = initialCatalog != null;
            try {
                JSONObject remoteFeed = api.feed(language);
                if (!current.getAsBoolean()) return;
                JSONObject combined = initialCatalog != null
                        ? CatalogSnapshot.combine(remoteFeed, initialCatalog)
                        : CatalogSnapshot.retain(remoteFeed, base);
                // The feed counts as live only when the platform catalog arrived; a remote feed
                // kept only through `retain` is still shown as saved content.
                boolean useLiveCatalog = immediateLoaded;
                ui(() -> {
                    if (!current.getAsBoolean()) return;
                    getSharedPreferences(CONTENT_PREFS, MODE_PRIVATE)
                            .edit().putString(language, combined.toString()).apply();
                    feedBusy = false;
                    feed = combined;
                    liveFeed = useLiveCatalog;
                    replace(0);replace(3);replace(4);
                    refreshVisibleCatalog();
                });
            } catch (Exception ignored) {
                boolean loadedLive = immediateLoaded;
                JSONObject catalog = initialCatalog;
                ui(() -> {
                    if (!current.getAsBoolean()) return;
                    feedBusy = false;
                    liveFeed = loadedLive;
                    if (catalog != null) {
                        getSharedPreferences(CONTENT_PREFS, MODE_PRIVATE)
                                .edit().putString(language, feed.toString()).apply();
                    }
                    replace(0);replace(3);replace(4);
                    refreshVisibleCatalog();
                });
            }
        });
    }

    private String feedNote() {
        return t(liveFeed ? "liveContent" : "savedContent")
                + (liveFeed ? "" : " · " + feed.optString("generated_at", "").split("T")[0]);
    }

    private View home() {
        return design().home();
    }

    private EditText search() {
        // `replace` uses this tag to find the field again and restore focus and caret after a
        // rebuild.
        EditText field = new EditText(this);field.setTag("public-search");
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setTextLocale(MarketPresentation.locale(lang));
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        field.setSingleLine();field.setHint(t("searchLocal"));
        field.setTextSize(14);field.setTextColor(0xFF211F24);
        field.setHintTextColor(0xFF66636E);field.setPadding(dp(16), dp(10), dp(16), dp(10));
        field.setBackground(round(0xFFFFFFFF, 18));
        return field;
    }

    private View catalog() {
        return design().catalog();
    }

    private TextWatcher watcher(Runnable action) {
        return new TextWatcher() {
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {action.run();}
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable text) {}
        };
    }

    void product(JSONObject item) {product(item, "");}

    void product(JSONObject item, String backLabel) {
        market().viewed(item);
        overlay(ProductScreen.create(this, item, backLabel));
    }

    void inquire(JSONObject item) {
        if (memberSigned()) messenger().open("product", item.optString("url"));
        else ProductScreen.inquiry(this, item);
    }

    void supportFor(JSONObject product) {
        overlay(SupportScreen.create(this, product));
    }

    private View journal() {
        LinearLayout page = column(); heading(page, t("journal"));note(page, feedNote());
        EditText search = search();search.setText(journalQuery);
        page.addView(search, new LinearLayout.LayoutParams(-1, dp(48)));
        LinearLayout list = column();list.setPadding(0, dp(14), 0, 0);page.addView(list);
        Runnable render = () -> {
            // The match is a case-insensitive substring on titles using `Locale.ROOT`. An empty
            // query lists every article.
            list.removeAllViews();String query = search.getText().toString().toLowerCase(Locale.ROOT);
            JSONArray articles = feed.optJSONArray("articles");int shown = 0;
            for (int i = 0; articles != null && i < articles.length(); i++) {
                JSONObject item = articles.optJSONObject(i);
                if (item != null && item.optString("title").toLowerCase(Locale.ROOT).contains(query)) {
                    addCard(list, articleCard(item));shown++;
                }
            }
            if (shown == 0) note(list, t("searchEmpty"));
        };
        render.run();
        // The query is kept in `journalQuery` so a rebuilt journal screen restores it.
        search.addTextChangedListener(watcher(() -> {journalQuery = search.getText().toString();render.run();}));
        return scroll(page);
    }

    private View articleCard(JSONObject item) {
        LinearLayout card = card();card.setPadding(0, 0, 0, dp(14));
        card.addView(image(item.optString("image"), 240), new LinearLayout.LayoutParams(-1, dp(160)));
        TextView title = text(item.optString("title"), 18, true);title.setPadding(dp(16), dp(14), dp(16), dp(4));card.addView(title);
        TextView summary = text(item.optString("summary"), 12, false);summary.setTextColor(0xFF66636E);
        summary.setPadding(dp(16), 0, dp(16), dp(10));summary.setMaxLines(2);card.addView(summary);
        TextView action = text(t("readArticle") + "  ›", 12, true);action.setPadding(dp(16), 0, dp(16), 0);card.addView(action);
        card.setOnClickListener(v -> readArticle(item));
        return card;
    }

    void readArticle(JSONObject item) {
        String url = item.optString("url");
        JSONObject cached = bundle.optJSONObject("articles").optJSONObject(url);
        // Bundled article text is used directly only while the feed is not live. A live feed
        // always fetches the current article.
        if (cached != null && !liveFeed) {article(cached);return;}
        LinearLayout loading = column();
        heading(loading, item.optString("title"));
        note(loading, t("contentLoading"));
        View page = scroll(loading);
        overlay(page);
        String expectedLanguage = lang;
        dataIo.execute(() -> {
            try {
                JSONObject live = api.article(url, expectedLanguage);
                ui(() -> {
                    // A late result is dropped if the user left the loading page or changed
                    // language.
                    if (detail == page && expectedLanguage.equals(lang)) article(live, true);
                });
            } catch (Exception ignored) {
                ui(() -> {
                    if (detail != page) return;
                    // On network failure the bundled copy is shown with a saved-content notice.
                    // Without one, a retry button reloads the article.
                    if (cached != null) {article(cached, true);toast(t("savedContent"));}
                    else {
                        note(loading, t("networkError"));
                        loading.addView(button(t("retry"), true, () -> readArticle(item)));
                    }
                });
            }
        });
    }

    private void article(JSONObject item) {article(item, false);}

    private void article(JSONObject item, boolean replace) {
        LinearLayout page = column();
        NativePages.name(page, NativePageCopy.get(lang, "article"));
        saveButton(page, item, "article");
        heading(page, item.optString("title"));if (!liveFeed) note(page, feedNote());
        if (!item.optString("image").isEmpty()) page.addView(image(item.optString("image"), 320),
                new LinearLayout.LayoutParams(-1, dp(220)));
        note(page, item.optString("image_note"));
        JSONArray blocks = item.optJSONArray("blocks");
        for (int i = 0; blocks != null && i < blocks.length(); i++) {
            JSONObject block = blocks.optJSONObject(i);if (block == null) continue;
            boolean heading = block.optString("type").equals("heading");
            TextView paragraph = text((block.optString("type").equals("bullet") ? "• " : "") + block.optString("text"),
                    heading ? 20 : 16, heading);
            paragraph.setTextIsSelectable(true);
            paragraph.setPadding(0, dp(heading ? 18 : 7), 0, dp(7));page.addView(paragraph);
        }
        note(page, "");page.addView(button(t("articleSource"), false,
                () -> openExternal(item.optString("url"))), new LinearLayout.LayoutParams(-1, -2));
        // With `replace` true, the loading placeholder is swapped for the article instead of being
        // kept in back history.
        presentOverlay(scroll(page), "", replace);
    }

    ImageView image(String url, int width) {
        // Catalog images from the shop's own server can be requested at a reduced width.
        if (url != null && url.matches("https://www\\.shop\\.example/app-market/image\\.php\\?id=[a-f0-9]{32}"))
            url += "&w=360";
        return loadPublicImage(url, width, imageIo);
    }
    ImageView productImage(String url, int width) { return loadPublicImage(url, width, detailImageIo); }

}
