/*
 * Builds and runs the community feed screen: a header, an editorial shelf, a composer card, topic
 * tabs, and a list of post cards inside a pull-to-refresh scroll view, with a floating new-posts
 * button on top. Feed loads and like writes run one at a time on a single background executor, and
 * their results are applied on the UI thread. Feed items go into a CircleTimeline, and reconcile
 * then maps its ordered items onto reusable Post cards keyed by id. A refresh asked for during a
 * load is queued and started when that load settles. Photos decode on a separate two-thread pool,
 * and detaching the root Surface closes the page for good.
 */
package com.garneria.mobile.beta;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Loads capture the generation, member epoch and language; results that no longer
// match them are dropped.
final class CircleFeedPage {
    final MainActivity activity; final AccountApi api;
    final Surface root; final LinearLayout page; final LinearLayout editorialArea;
    final TextView feedHeading; final TextView feedNote; final CircleRefreshView scroll;
    final LinearLayout rows; final TextView status; final Button retry; final Button more;
    /**
     * io is single-threaded, so a feed load and a like write never run at the same time.
     */
    final Button newPosts; final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * photos downloads and decodes images on two threads, separate from io, so slow images do not
     * hold up feed pages.
     */
    final ExecutorService photos = Executors.newFixedThreadPool(2); final CircleTimeline timeline = new CircleTimeline();
    /**
     * Maps a post id to its card holder. Entries survive reloads so a card is reused and updated
     * in place instead of rebuilt, and the map is cleared only on a topic change.
     */
    final LinkedHashMap<String, Post> holders = new LinkedHashMap<>();
    /**
     * topic "" is the all tab. An empty cursor means there is no older page. initial stays true
     * until the first successful load. busy marks a load in flight. pendingRefresh records a top
     * refresh asked for while busy. lastAuto is the cursor that scrolling has already requested,
     * so the same page is not auto-loaded twice.
     */
    String topic = ""; String cursor = ""; boolean initial = true; boolean busy; boolean pendingRefresh; String lastAuto = "";
    /**
     * generation is bumped on topic change and close. Callbacks compare it against the value they
     * captured to detect that they are obsolete, while failed is reset at the start of every load.
     */
    boolean failed; JSONObject copy; boolean closed; int generation;

    /**
     * Views are built top to bottom into the page column. The column is then wrapped in the
     * refresh scroll view inside root, and the indicator and new-posts button are overlaid at the
     * top of root.
     */
    CircleFeedPage(MainActivity owner) {
        activity = owner; api = new AccountApi(activity); root = new Surface(activity, this); root.setTag("circle-feed");
        page = activity.column();
        LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(activity.text(localized("圈子","圈子","The circle","El círculo","Le cercle","Der Kreis"), 28, true), new LinearLayout.LayoutParams(0, -2, 1));
        View profile = SocialUi.icon(activity, "profile", PremiumCopy.t(activity.lang, "mine"),
                () -> ClubActivity.open(activity, "mine"));
        profile.setTag("circle-my-posts");
        top.addView(profile, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
        page.addView(top);
        TextView lead = activity.text(localized("每一件好物，都有故事。","每一件好物，都有故事。","Good pieces. Real conversations.","Buenas piezas, conversaciones reales.","De belles pièces, de vraies conversations.","Schöne Stücke. Echte Gespräche."), 12, false);
        lead.setTextColor(0xFF66636E); lead.setLineSpacing(activity.dp(3), 1); lead.setPadding(0, activity.dp(7), 0, activity.dp(20));
        page.addView(lead);
        editorialArea = activity.column(); page.addView(editorialArea); renderEditorial();
        LinearLayout composer = activity.card(); composer.setTag("circle-compose"); composer.setOrientation(LinearLayout.HORIZONTAL);
        composer.setGravity(Gravity.CENTER_VERTICAL); composer.setPadding(activity.dp(16), activity.dp(17), activity.dp(16), activity.dp(17));
        composer.setBackground(AccountEdition.surface(activity, 0xFFFFFCF2, 20, true));
        FrameLayout iconWrap = new FrameLayout(activity); iconWrap.setBackground(MaisonUi.shape(activity, (int) (0xFFFFEDAA), 14, false));
        iconWrap.addView(new ShopStyle.Icon(activity, "edit", (int) (0xFF795800)), new FrameLayout.LayoutParams(activity.dp(20), activity.dp(20), Gravity.CENTER));
        composer.addView(iconWrap, new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)));
        TextView prompt = activity.text(localized("晒好物，聊心得，偶尔吐个槽","曬好物，聊心得，偶爾吐個槽","A find, a story, or a little rant","Un hallazgo, una historia, una queja","Une trouvaille, une histoire, un coup de gueule","Ein Fund, eine Geschichte, auch mal Frust"), 13, false);
        prompt.setTextColor(0xFF66636E); prompt.setPadding(activity.dp(12), 0, activity.dp(8), 0); composer.addView(prompt, new LinearLayout.LayoutParams(0, -2, 1));
        composer.addView(new ShopStyle.Icon(activity, "camera", 0xFF211F24), new LinearLayout.LayoutParams(activity.dp(22), activity.dp(22)));
        composer.setFocusable(true);
        composer.setOnClickListener(v -> ClubActivity.open(activity, "compose"));
        page.addView(composer);
        HorizontalScrollView tabsScroll = new HorizontalScrollView(activity); tabsScroll.setHorizontalScrollBarEnabled(false); LinearLayout tabs = new LinearLayout(activity);
        // The empty slug is the all tab and is the only one passed as selected, which matches the
        // initial topic "". The runnable given to SocialUi.topic does nothing, and selection goes
        // through the click listener set on the next line.
        for (String slug : new String[]{"", "chat", "rant", "showcase", "care", "identify", "experience"}) {
            TextView tab = SocialUi.topic(activity, activity.lang, slug, PremiumCopy.t(activity.lang,
                    slug.isEmpty() ? "all" : slug), slug.isEmpty(), () -> {});
            // selectTopic restyles tabs by comparing these tags, so the tag must stay
            // "circle-topic-" plus the slug.
            tab.setTag("circle-topic-" + slug); tab.setTextSize(12); tab.setOnClickListener(v -> selectTopic(slug, tabs)); tabs.addView(tab);
        }
        tabsScroll.addView(tabs); MaisonUi.gap(page, tabsScroll, 13);
        feedHeading = activity.text(localized("最新动态","最新動態","Latest conversations","Últimas conversaciones","Dernières conversations","Aktuelle Gespräche"), 19, true);
        feedHeading.setPadding(0, activity.dp(8), 0, 0); page.addView(feedHeading);
        feedNote = activity.text(CircleEditorial.topicHint(activity.lang, topic), 12, false);
        feedNote.setTextColor(0xFF66636E); feedNote.setPadding(0, activity.dp(5), 0, activity.dp(15));
        page.addView(feedNote);
        rows = activity.column(); rows.setTag("circle-posts"); page.addView(rows);
        status = activity.text("", 12, false); status.setTextColor(0xFF66636E); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setGravity(Gravity.CENTER); status.setPadding(0, activity.dp(15), 0, activity.dp(8)); status.setVisibility(View.GONE); page.addView(status);
        // Retry always runs a top refresh, even after a failed older-page load.
        retry = SocialUi.action(activity, activity.lang, activity.t("retry"), false, this::refresh);
        AccountEdition.compactAction(retry); retry.setTag("circle-retry"); retry.setVisibility(View.GONE); page.addView(retry);
        // The more button calls loadMore, which does nothing while the cursor is empty.
        more = SocialUi.action(activity, activity.lang, activity.t("more"), false, this::loadMore);
        AccountEdition.compactAction(more); more.setTag("circle-load-more"); more.setVisibility(View.GONE); page.addView(more);
        CircleRefreshView.Indicator indicator = new CircleRefreshView.Indicator(activity);
        scroll = new CircleRefreshView(activity, page, indicator, PremiumCopy.t(activity.lang, "refresh"), this::refresh);
        root.addView(scroll, new FrameLayout.LayoutParams(-1,-1));
        FrameLayout.LayoutParams indicatorP = new FrameLayout.LayoutParams(activity.dp(38),activity.dp(38),Gravity.TOP|Gravity.CENTER_HORIZONTAL); indicatorP.topMargin=activity.dp(7); root.addView(indicator,indicatorP);
        // The label is written by updatePending. Tapping the button folds waiting posts into the
        // list through acceptNew.
        newPosts = SocialUi.action(activity, activity.lang, "", true, this::acceptNew); newPosts.setTag("circle-new-posts"); newPosts.setVisibility(View.GONE);
        newPosts.setElevation(activity.dp(4)); newPosts.setTextSize(12); newPosts.setPadding(activity.dp(18), activity.dp(10), activity.dp(18), activity.dp(10));
        FrameLayout.LayoutParams newP = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        newP.topMargin = activity.dp(8); root.addView(newPosts, newP);
        // Loads the next page automatically when scrolling down near the end.
        scroll.setOnScrollChangeListener((v, x, y, ox, oy) -> {
            // Only downward scrolls count (y > oy). For example, with content 4000 px tall, a
            // viewport of 1600 px and y at 2100, 300 px remain; at a density where dp(360) is 360
            // px, that triggers a load.
            if (y > oy && !busy && !cursor.isEmpty() && !cursor.equals(lastAuto) &&
                    scroll.getChildAt(0).getHeight() - y - scroll.getHeight() < activity.dp(360)) {
                // Recording the cursor before loading means later scroll events stop firing until
                // the server returns a new cursor.
                lastAuto = cursor; loadMore();
            }
        });
        // Posted rather than called, so the first load starts from the UI thread's queue after
        // construction has finished.
        root.post(this::refresh);
    }
    /**
     * The returned Surface closes this page when it is detached from the window.
     */
    View view() { return root; }
    /**
     * The copy file is parsed once and kept in copy, and the current language is looked up on each
     * call. Any failure to read or
     * parse returns the key itself as the text.
     */
    String localized(String sc,String tc,String en,String es,String fr,String de){return MaisonMembership.t(activity.lang,sc,tc,en,es,fr,de);}    String clubCopy(String key) { try{if(copy==null)copy=new JSONObject(new String(NativeApi.bounded(activity.getAssets().open("club.json"),200000),StandardCharsets.UTF_8));return copy.getJSONObject(activity.lang).optString(key,key);}catch(Exception e){return key;}}
    /**
     * Bumping generation makes every pending UI callback and photo delivery see a mismatch.
     * shutdownNow stops the executors from taking new work, and closed makes any later load return
     * at once.
     */
    void close(){closed=true;generation++;io.shutdownNow();photos.shutdownNow();timeline.clear();}

    /**
     * Rebuilds the editorial shelf for the current topic. It runs once at construction and again
     * on every topic change.
     */
    void renderEditorial() {
        editorialArea.removeAllViews();
        editorialArea.addView(CircleEditorial.shelf(activity, activity.lang, topic));
    }

    void selectTopic(String slug, LinearLayout tabs) {
        // Tapping the tab that is already selected is ignored, so it does not reload the feed.
        if (topic.equals(slug)) return;
        // Bumping generation orphans any load in flight. Clearing the cursor and lastAuto restarts
        // paging, and setting initial back to true brings back the full-page loading state.
        topic = slug; generation++; pendingRefresh = false; initial = true; cursor = ""; lastAuto = "";
        // Timeline, holders and rows are emptied together, so no card from the old topic can be
        // reused or anchored to.
        timeline.clear(); holders.clear(); rows.removeAllViews(); newPosts.setVisibility(View.GONE);
        renderEditorial();
        feedHeading.setText(topic.isEmpty() ? localized("最新动态","最新動態","Latest conversations",
                "Últimas conversaciones","Dernières conversations","Aktuelle Gespräche") :
                PremiumCopy.t(activity.lang, topic));
        feedNote.setText(CircleEditorial.topicHint(activity.lang, topic));
        scroll.scrollTo(0, 0);
        // Every child of tabs is a TextView created in the constructor loop, which is why the cast
        // holds.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            boolean selected = tab.getTag().equals("circle-topic-" + topic);
            tab.setSelected(selected); tab.setTypeface(Typeface.create(selected ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
            tab.setTextColor(selected ? 0xFF211F24 : 0xFF66636E);
        }
        // If the old load is still running, this refresh only sets pendingRefresh. When the
        // orphaned result arrives, it sees the generation mismatch, clears busy and starts the
        // queued load for the new topic.
        refresh();
    }
    /**
     * No anchor is kept because the list scrolls to the top right after reordering. updatePending
     * hides the button once no posts are waiting.
     */
    void acceptNew() { timeline.accept(); reconcile(false); updatePending(); scroll.smoothScrollTo(0, 0); }

    void refresh() { load(true); }
    void loadMore() { if (!cursor.isEmpty()) load(false); }

    /**
     * top true requests the first page with an empty cursor, while false continues from the saved
     * cursor. While busy, a top request is remembered via |= but an older-page request is dropped.
     */
    void load(boolean top) {
        if (closed) return; if (busy) { pendingRefresh |= top; return; }
        busy = true; failed = false; retry.setVisibility(View.GONE); more.setEnabled(false);
        // There are three loading styles. Before the first success, the status line shows and a
        // placeholder is added only if no rows exist yet. After that, a top load shows the pull
        // indicator and an older load shows loading text on the more button.
        if (initial) { status.setText(clubCopy("loading")); status.setVisibility(View.VISIBLE); if (rows.getChildCount() == 0) rows.addView(AccountEdition.loading(activity, clubCopy("loading"))); }
        else if (top) scroll.refreshing(); else { more.setText(clubCopy("loading")); more.setVisibility(View.VISIBLE); }
        // Generation, member epoch, topic, cursor, owner and language are captured on the UI
        // thread, so the worker never reads mutable page state. owner is "" when no member is
        // signed in.
        final int g = generation, epoch = activity.memberEpoch();
        final String requestCursor = top ? "" : cursor, tab = topic, owner = activity.memberSigned()
                ? activity.memberOwner(activity.memberSession) : "", language = activity.lang;
        io.execute(() -> {
            try {
                // getJSONObject throws when the response has no data object, which sends the load
                // down the error path below.
                JSONObject data = api.clubRead("feed", new JSONObject().put("topic", tab).put("cursor", requestCursor), language, owner).getJSONObject("data");
                activity.runOnUiThread(() -> {
                    // With a stale generation, only busy and the queued refresh are handled. Rows,
                    // cursor and status belong to the newer topic and stay untouched.
                    if (closed) return; if (g != generation) { busy = false; if (pendingRefresh) { pendingRefresh = false; load(true); } return; }
                    // A result fetched under another member session or language is dropped without
                    // touching posts or cursor.
                    if (epoch != activity.memberEpoch() || !language.equals(activity.lang)) { dropStale(); return; }
                    // nearTop means within 64 dp of the top. The condition that the load is
                    // neither the startup load nor near the top is passed both to timeline.head
                    // and to reconcile's anchor keeping.
                    boolean startupLoad = initial; boolean nearTop = scroll.getScrollY() < activity.dp(64);
                    JSONArray items = data.optJSONArray("items");
                    if (top) timeline.head(items, !startupLoad && !nearTop); else timeline.older(items);
                    String nextCursor = data.optString("next_cursor", "");
                    // A cursor of "null", or an older-page cursor equal to the one just requested,
                    // ends paging. For example, a request with "abc" that returns "abc" sets the
                    // cursor to "" instead of looping over the same page.
                    if (nextCursor.equals("null") || (nextCursor.equals(requestCursor) && !top)) nextCursor = "";
                    // A top refresh after startup leaves the cursor alone, so older pages continue
                    // from where paging had reached.
                    if (startupLoad || !top) cursor = nextCursor;
                    // initial turns false only here, on success. After a failed first load, retry
                    // therefore shows the full loading state again.
                    reconcile(!startupLoad && !nearTop); initial = false; status.setVisibility(View.GONE);
                    busy = false; more.setText(activity.t("more")); more.setEnabled(true);
                    more.setVisibility(!cursor.isEmpty() ? View.VISIBLE : View.GONE); scroll.complete(); updatePending();
                    // empty adds its view only when rows has no children. The queued refresh runs
                    // last, after busy has been cleared above.
                    if (timeline.items.isEmpty()) empty(); if (pendingRefresh) { pendingRefresh = false; load(true); }
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    // busy is cleared before the generation check, so a queued refresh for a newer
                    // topic can start right away.
                    if (closed) return; busy = false;
                    if (g != generation) { if (pendingRefresh) { pendingRefresh = false; load(true); } return; }
                    if (epoch != activity.memberEpoch() || !language.equals(activity.lang)) { dropStale(); return; }
                    // The loading placeholder is removed but existing rows stay, so content
                    // already shown survives a failed refresh.
                    scroll.complete(); View loading = rows.findViewWithTag("account-content-loading");
                    if (loading != null) rows.removeView(loading); failed = true; more.setEnabled(true); more.setText(activity.t("more"));
                    // A failed first load shows the generic error text. A later failure says the
                    // current place is kept.
                    status.setText(initial ? clubCopy("error") : localized(
                            "暂未更新，已保留你正在看的内容。", "暫未更新，已保留你正在看的內容。",
                            "Couldn’t update. Your place is kept.", "No se pudo actualizar. Conservamos tu posición.",
                            "Actualisation indisponible. Votre lecture est conservée.",
                            "Aktualisierung nicht möglich. Ihre Position bleibt erhalten."));
                    status.setVisibility(View.VISIBLE); retry.setVisibility(View.VISIBLE);
                    if (pendingRefresh) { pendingRefresh = false; load(true); }
                });
            }
        });
    }

    /** Clears the loading state of a dropped load and starts a refresh queued meanwhile. */
    void dropStale() {
        busy = false; scroll.complete();
        View stale = rows.findViewWithTag("account-content-loading"); if (stale != null) rows.removeView(stale);
        // Cursor, rows and timeline are left as they were, so the screen keeps showing what it had
        // before the dropped load.
        status.setVisibility(View.GONE); more.setText(activity.t("more")); more.setEnabled(true);
        if (pendingRefresh) { pendingRefresh = false; load(true); }
    }

    void updatePending() {
        int count = timeline.pending.size();
        // For example, 3 waiting posts give "3 new posts  ↑" in English, and a count of 0 hides
        // the button.
        newPosts.setText(count + " " + localized("条新动态","則新動態","new posts","publicaciones nuevas","nouvelles publications","neue Beiträge") + "  ↑");
        newPosts.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    void reconcile(boolean preserveAnchor) {
        View loading = rows.findViewWithTag("account-content-loading"); if (loading != null) rows.removeView(loading);
        // The first post still visible keeps its screen offset after rows are reordered.
        String anchorId = ""; int anchorOffset = 0;
        // A card's top in scroll coordinates is rows.getTop() plus card.getTop(). The anchor is
        // the first card met whose bottom lies below scrollY. For example, with rows at 900, a
        // card at 0 that is 400 tall, and scrollY at 1000, the card is visible and the offset is
        // -100.
        if (preserveAnchor) for (Post existing : holders.values()) {
            int top = rows.getTop() + existing.card.getTop();
            if (top + existing.card.getHeight() > scroll.getScrollY()) { anchorId = existing.id; anchorOffset = top - scroll.getScrollY(); break; }
        }
        // The empty-state view is removed as soon as the timeline holds any item.
        if (!timeline.items.isEmpty()) {
            View emptyState = rows.findViewWithTag("circle-empty"); if (emptyState != null) rows.removeView(emptyState);
        }
        int order = 0;
        // Each ordered item is placed at child index order. A new card is inserted, and a reused
        // card is moved only when it sits at the wrong index, which avoids needless relayout.
        for (JSONObject source : timeline.ordered()) {
            String identifier = CircleTimeline.id(source); Post post = holders.get(identifier);
            // The holder is found by id, so an item already shown has its existing card updated
            // rather than replaced.
            if (post == null) { post = new Post(source); holders.put(identifier, post); } else post.update(source);
            if (post.card.getParent() != rows) rows.addView(post.card, order);
            else if (rows.indexOfChild(post.card) != order) { rows.removeView(post.card); rows.addView(post.card, order); }
            order++;
        }
        if (!anchorId.isEmpty()) {
            String finalId = anchorId; int finalOffset = anchorOffset;
            // Posted so the scroll happens after layout has measured the new order. Continuing the
            // example, the card's new top minus -100 puts it 100 px above the viewport edge again.
            scroll.post(() -> { Post target = holders.get(finalId);
                if (!closed && target != null) scroll.scrollTo(0, rows.getTop() + target.card.getTop() - finalOffset); });
        }
    }

    void empty() {
        // Any existing row, including a loading placeholder, blocks the empty state.
        if (rows.getChildCount() > 0) return;
        View empty = AccountEdition.empty(activity, "circle", PremiumCopy.t(activity.lang, "empty"),
                PremiumCopy.t(activity.lang, "circleHint"),
                localized("分享第一则故事","分享第一則故事","Share a story","Comparte una historia","Partager une histoire","Eine Geschichte teilen"),
                () -> ClubActivity.open(activity, "compose"));
        // The "circle-empty" tag lets reconcile find and remove this view once posts arrive.
        empty.setTag("circle-empty"); rows.addView(empty);
    }

    /**
     * g is the generation at the time the card was built. A result arriving after a topic change
     * or close is recycled instead of shown.
     */
    void photo(ImageView target, String uuid, int g) {
        photos.execute(() -> {
            try {
                byte[] data = api.clubPublicPhoto(uuid); BitmapFactory.Options bounds = new BitmapFactory.Options();
                // The first decode reads only the dimensions, so the full bitmap is decoded just
                // once and already scaled down.
                bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 512) options.inSampleSize *= 2;
                Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // A null decode is turned into an exception, so bad image data takes the same
                // retry path as a failed download.
                if (decoded == null) throw new IllegalArgumentException("Invalid photo");
                activity.runOnUiThread(() -> { if (!closed && g == generation && target.isAttachedToWindow()) {
                    // An image that is detached, or belongs to a stale generation, is recycled at
                    // once rather than held.
                    target.setImageBitmap(decoded); } else decoded.recycle(); });
            } catch (Exception error) { activity.runOnUiThread(() -> { if (!closed && g == generation && target.isAttachedToWindow()) {
                if (target instanceof ContentImageView) ((ContentImageView) target).missing(clubCopy("retry"));
                // The retry listener reuses the original generation, so a retry after a topic
                // change fetches but never displays.
                target.setOnClickListener(v -> photo(target, uuid, g)); } }); }
        });
    }

    /**
     * Root container that ties the page's lifetime to the window. Once detached, closed stays
     * true, so reattaching does not restart loading.
     */
    static final class Surface extends FrameLayout {
        final CircleFeedPage controller;
        Surface(MainActivity activity, CircleFeedPage controller) { super(activity); this.controller = controller; }
        @Override protected void onDetachedFromWindow() { controller.close(); super.onDetachedFromWindow(); }
    }
    /**
     * One card per post id. item is the latest JSON for the post, signature is that JSON without
     * its reaction fields, and sending is true while a like write is in flight.
     */
    final class Post {
        final String id; final LinearLayout card; JSONObject item; String signature = ""; boolean sending;
        Button like; Button comment;
        /**
         * signature starts as "", which never equals a serialized object, so the first update
         * always builds the card.
         */
        Post(JSONObject source) { id = CircleTimeline.id(source); card = activity.card();
            card.setTag("circle-post-" + id); card.setPadding(activity.dp(18), activity.dp(20), activity.dp(18), activity.dp(8));
            card.setBackground(AccountEdition.surface(activity, 0xFFFFFFFF, 20, true));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2); cardParams.bottomMargin = activity.dp(14);
            card.setLayoutParams(cardParams); update(source); }
        // Rebuilds the card only when something besides the reaction counts changed.
        void update(JSONObject source) {
            item = source;
            // A copy is made via toString so that removing keys leaves item intact. If only likes
            // go from 4 to 5, the signature matches, no rebuild happens, and reactions refreshes
            // the counts.
            try { JSONObject structure = new JSONObject(source.toString()); structure.remove("liked"); structure.remove("likes"); structure.remove("comments");
                String nextSignature = structure.toString(); if (!signature.equals(nextSignature)) { signature = nextSignature; build(); }
            } catch (JSONException error) { throw new IllegalArgumentException(error); } reactions(); }
        void build() { card.removeAllViews(); JSONObject author = item.optJSONObject("author");
            // The name falls back to the member label when the author object is missing, when
            // public_name is absent, or, on the next line, when it is empty.
            String name = author == null ? localized("会员", "會員", "Member", "Miembro", "Membre", "Mitglied") : author.optString("public_name", localized("会员", "會員", "Member", "Miembro", "Membre", "Mitglied"));
            if (name.isEmpty()) name = localized("会员", "會員", "Member", "Miembro", "Membre", "Mitglied");
            LinearLayout authorRow = new LinearLayout(activity); authorRow.setGravity(Gravity.CENTER_VERTICAL);
            authorRow.addView(AccountEdition.avatar(activity, activity.lang, name, 17), new LinearLayout.LayoutParams(activity.dp(42), activity.dp(42)));
            LinearLayout identity = activity.column(); identity.setPadding(activity.dp(10), 0, 0, 0);
            identity.addView(activity.text(name, 14, true));
            // created_at is read as seconds and multiplied to milliseconds. A missing value gives
            // 0, which formats as the epoch date.
            String date = DateFormat.getDateInstance(DateFormat.MEDIUM, MarketPresentation.locale(activity.lang))
                    .format(new Date(item.optLong("created_at") * 1000)); TextView meta = activity.text(date + " · " +
                    PremiumCopy.t(activity.lang, item.optString("topic")), 11, false);
            meta.setTextColor(0xFF66636E); meta.setPadding(0, activity.dp(4), 0, 0); identity.addView(meta);
            authorRow.addView(identity, new LinearLayout.LayoutParams(0, -2, 1)); card.addView(authorRow);
            // Posts known as official get an attribution line, a body capped at 3 lines instead of
            // 5, and no photos.
            boolean official = CircleEditorial.knownOfficialPost(id);
            if (official) {
                TextView attribution = activity.text(CircleEditorial.attribution(activity.lang), 10, true);
                attribution.setTextColor(0xFF795800); attribution.setPadding(0, activity.dp(10), 0, 0);
                card.addView(attribution);
            }
            String title = item.optString("title"), content = item.optString("body");
            // The title is skipped when it is empty or when the body already begins with it, so
            // the same text is not shown twice.
            if (!title.isEmpty() && !content.startsWith(title)) { TextView heading = activity.text(title, 18, true); heading.setMaxLines(2); heading.setEllipsize(TextUtils.TruncateAt.END);
                heading.setPadding(0, activity.dp(10), 0, 0); heading.setMinimumHeight(activity.dp(48)); heading.setOnClickListener(v -> ClubActivity.openAt(activity, id)); card.addView(heading); }
            TextView body = activity.text(content, 15, false); body.setPadding(0, activity.dp(10), 0, activity.dp(12));
            body.setMinimumHeight(activity.dp(48)); body.setLineSpacing(activity.dp(3), 1); body.setMaxLines(official ? 3 : 5); body.setEllipsize(TextUtils.TruncateAt.END);
            body.setOnClickListener(v -> ClubActivity.openAt(activity, id)); card.addView(body);
            // At most 3 photos are shown. With 5 media ids, 3 frames appear and the last one
            // carries a "+2" overlay. A single photo gets a taller 196 dp frame.
            JSONArray media = item.optJSONArray("media"); int shown = media == null || official ? 0 : Math.min(3, media.length());
            if (shown > 0) { LinearLayout grid = new LinearLayout(activity);
                for (int position = 0; position < shown; position++) { String identifier = media.optString(position);
                    FrameLayout frame = new FrameLayout(activity); ContentImageView image = new ContentImageView(activity, clubCopy("photos"));
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setBackground(ShopStyle.bg(activity, 0xFFF6F7FA, 9)); image.setClipToOutline(true);
                    image.setContentDescription(clubCopy("photos") + " " + (position + 1)); frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
                    frame.setOnClickListener(v -> ClubActivity.openAt(activity, id));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, activity.dp(shown == 1 ? 196 : 106), 1);
                    if (position < shown - 1) params.rightMargin = activity.dp(7); grid.addView(frame, params);
                    if (position == shown - 1 && media.length() > shown) { TextView count = activity.text("+" + (media.length() - shown), 22, true); count.setTextColor(-1);
                        count.setGravity(Gravity.CENTER); count.setBackground(ShopStyle.bg(activity, 0x66000000, 9)); frame.addView(count, new FrameLayout.LayoutParams(-1, -1)); }
                    photo(image, identifier, generation); } card.addView(grid); }
            LinearLayout actions = new LinearLayout(activity); actions.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
            like = SocialUi.action(activity, activity.lang, "", false, this::like); AccountEdition.compactAction(like); like.setCompoundDrawablePadding(activity.dp(5));
            like.setTag("circle-like-" + id); actions.addView(like, new LinearLayout.LayoutParams(-2,-2));
            comment = SocialUi.action(activity, activity.lang, "", false,
                    () -> ClubActivity.openAt(activity, id)); AccountEdition.compactAction(comment);
            comment.setTag("circle-comments-" + id); comment.setCompoundDrawables(new MaisonUi.IconDrawable(activity, "messages", 0xFF66636E), null, null, null);
            comment.setCompoundDrawablePadding(activity.dp(5)); actions.addView(comment, new LinearLayout.LayoutParams(-2,-2));
            // Sharing is offered when the item has no status or its status is "published".
            if (!item.has("status") || "published".equals(item.optString("status"))) {
                View share = SocialUi.icon(activity, "share", localized("分享动态", "分享動態", "Share post", "Compartir publicación", "Partager la publication", "Beitrag teilen"), () -> ShareStudio.post(activity, item));
                share.setTag("circle-share-" + id); actions.addView(share, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
            } card.addView(actions);
        }
        /**
         * Negative counts are shown as 0. The like button stays disabled while a write is pending,
         * and the accessibility labels carry the same counts as the text.
         */
        void reactions() { like.setText(String.valueOf(Math.max(0,item.optInt("likes")))); like.setCompoundDrawables(new MaisonUi.IconDrawable(activity,"saved",item.optBoolean("liked")?(int)0xFF795800:(int)0xFF66636E),null,null,null); like.setEnabled(!sending); int n=Math.max(0,item.optInt("comments")); comment.setText(String.valueOf(n)); comment.setContentDescription(PremiumCopy.t(activity.lang,"comment")+" "+n); like.setContentDescription(clubCopy(item.optBoolean("liked")?"liked":"like")+" "+Math.max(0,item.optInt("likes"))); }

        void like() {
            // A guest is sent to sign in, with a feed refresh as the follow-up, instead of sending
            // a write.
            if(sending)return; if(!activity.memberSigned()){activity.requireMember(CircleFeedPage.this::refresh);return;}
            // sending is set and the button repainted before the write, so a second tap is
            // ignored. The requested state is the inverse of the current liked flag.
            sending=true;reactions();String owner=activity.memberOwner(activity.memberSession),language=activity.lang,identifier=id;int epoch=activity.memberEpoch(),g=generation;boolean next=!item.optBoolean("liked");
            // sending is cleared first, even for stale results. A result from another generation,
            // member epoch or language is not applied. On failure the counts are repainted from
            // the unchanged item and an error toast is shown.
            io.execute(()->{try{JSONObject result=api.clubWrite("like",new JSONObject().put("post_id",identifier).put("liked",next),language,owner);activity.runOnUiThread(()->{sending=false;if(closed||g!=generation||epoch!=activity.memberEpoch()||!language.equals(activity.lang))return;timeline.reaction(identifier,result);reactions();});}catch(Exception error){activity.runOnUiThread(()->{sending=false;if(closed||g!=generation||epoch!=activity.memberEpoch()||!language.equals(activity.lang))return;reactions();activity.toast(clubCopy("error"));});}});
        }
    }
}
