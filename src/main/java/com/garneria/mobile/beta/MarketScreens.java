/*
 * Builds the member market screens: a recommendation grid for the main page, and overlay lists of
 * a member's history, following, purchases and other scopes, each with a search field. Reads and
 * writes of the member market go through the member API on one background thread, and the results
 * come back through activity.ui. Each async result checks that the same screen, language and owner
 * are still current before it touches the views. A write that succeeds reloads its list with the
 * search text kept. close() ends the worker, so the executor rejects any task sent to it
 * afterwards.
 */
package com.garneria.mobile.beta;

import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Personal market lists, follow and history writes, and recommendations. */
final class MarketScreens {
    private final MainActivity activity;
    /**
     * A single thread, so market reads and writes run one at a time in the order they were sent. A
     * list reload queued after a write therefore starts only once that write has finished.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Dismissed by close() if it is set.
     */
    Dialog postDialog;

    MarketScreens(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Looks up strings in the member detail copy for the current language. The list screen uses it
     * for its search, empty-state and item-count wording.
     */
    String c(String key) {
        return MemberDetailCopy.t(activity.lang, key);
    }

    /**
     * Looks up strings in the market copy for the current language. Scope names, errors and button
     * labels come from here.
     */
    String t(String key) {
        return MarketCopy.text(activity.lang, key);
    }

    void chooser() {
        activity.design().chooser();
    }

    void shortcuts(LinearLayout page) {
        activity.design().shortcuts(page);
    }

    /** Lists feed products with images, listings first, then brands the member has saved. */
    void recommendations(LinearLayout page) {
        JSONArray products = activity.feed.optJSONArray("products");
        if (products == null) {
            return;
        }
        List<JSONObject> relative = new ArrayList<>();
        // Brands are lowercased with Locale.ROOT on both sides, so "Acme" saved and "ACME" in the
        // feed count as the same brand.
        Set<String> followedBrands = new HashSet<>();
        JSONArray saved = SavedItems.read(activity);
        for (int index = 0; index < saved.length(); index++) {
            JSONObject item = saved.optJSONObject(index);
            if (item != null) {
                followedBrands.add(item.optString("brand").toLowerCase(Locale.ROOT));
            }
        }
        for (int index = 0; index < products.length(); index++) {
            JSONObject candidate = products.optJSONObject(index);
            // Keeps only listing or reference products that have an image URL. Entries that are
            // not JSON objects and products of other kinds are dropped.
            if (candidate != null
                    && (candidate.optString("kind").equals("listing")
                    || candidate.optString("kind").equals("reference"))
                    && !candidate.optString("image").isEmpty()) {
                relative.add(candidate);
            }
        }
        // List.sort is stable, so the feed order holds within each group. All listings come before
        // all references, and saved brands only reorder items inside each kind. For example, a
        // reference of a saved brand still ranks after a listing of an unsaved brand.
        relative.sort(Comparator.comparingInt(
                (JSONObject product) -> product.optString("kind").equals("listing") ? 0 : 1)
                .thenComparingInt(product -> followedBrands.contains(
                        product.optString("brand").toLowerCase(Locale.ROOT)) ? 0 : 1));
        activity.design().section(page, t("recommend"), null);
        if (relative.isEmpty()) {
            activity.note(page, t("empty"));
        } else {
            activity.design().grid(page, relative, 6);
        }
    }

    /**
     * Records a product visit in the member's history. Nothing is sent when no member is signed
     * in. Only five string fields are copied, and missing ones are sent as empty strings.
     */
    void viewed(JSONObject product) {
        if (!activity.memberSigned()) {
            return;
        }
        // The owner and language are captured on the calling thread, so the background write uses
        // the values from the moment of the visit.
        String owner = activity.memberOwner(activity.memberSession);
        String lang = activity.lang;
        try {
            JSONObject payload = new JSONObject();
            for (String key : new String[]{"url", "title", "brand", "image", "kind"}) {
                payload.put(key, product.optString(key));
            }
            io.execute(() -> {
                try {
                    activity.memberApi.marketWrite("visit", payload, lang, owner);
                } catch (Exception ignored) {
                    // A failed history write is silent.
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Public entry: opens a scope with no forced refresh and an empty search.
     */
    void list(String scope) {
        list(scope, false, "");
    }

    /**
     * Builds the overlay for one scope and then loads its items in the background.
     * confirmedRefresh is passed to presentOverlay, and carriedQuery refills the search box, so a
     * reload keeps what the member typed.
     */
    private void list(String scope, boolean confirmedRefresh, String carriedQuery) {
        // "published" is handed to the merchant inventory before any member check, so none of the
        // code below runs for it.
        if (scope.equals("published")) {
            MerchantDesk.inventory(activity);
            return;
        }
        // When no member is signed in, it returns here. The callback given to requireMember calls
        // list again with the same scope, but with an empty query.
        if (!activity.requireMember(() -> list(scope))) {
            return;
        }
        String owner = activity.memberOwner(activity.memberSession);
        String requestLanguage = activity.lang;
        LinearLayout page = activity.column();
        NativePages.name(page, t(scope));
        LinearLayout controls = new LinearLayout(activity);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        TextView summary = activity.text(activity.t("preparing"), 12, false);
        summary.setTextColor(0xff66636e);
        controls.addView(summary, new LinearLayout.LayoutParams(0, -2, 1f));
        // Until the load finishes, refresh reloads with the query this call started with. After a
        // successful load, the listener is replaced so that the current search text is carried.
        View refresh = SocialUi.icon(activity, "refresh", activity.t("refresh"),
                () -> list(scope, true, carriedQuery));
        refresh.setTag("market-refresh");
        controls.addView(refresh, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
        page.addView(controls);
        EditText query = new ContentField(activity);
        query.setSingleLine(true);
        query.setTextSize(14);
        query.setHint(c("search"));
        query.setContentDescription(c("search"));
        query.setTag("market-search");
        query.setPadding(activity.dp(14), activity.dp(10), activity.dp(12), activity.dp(10));
        query.setBackground(ShopStyle.bg(activity, Color.WHITE, 10));
        query.setMinimumHeight(activity.dp(48));
        query.setText(carriedQuery);
        page.addView(query, new LinearLayout.LayoutParams(-1, -2));
        if (scope.equals("bought")) {
            page.addView(AtelierUi.route(activity, activity.memberText("orders"),
                "", "parcel", 0xff795800, "market-orders", () -> activity.memberList("orders")));
        }
        if (scope.equals("following")) {
            page.addView(AtelierUi.route(activity, t("merchants"),
                "", "following", 0xff795800, "market-sellers", () -> list("merchants")));
        }
        if (scope.equals("history")) {
            LinearLayout historyControls = new LinearLayout(activity);
            historyControls.setGravity(Gravity.CENTER_VERTICAL);
            TextView hint = activity.text(t("historyHint"), 11, false);
            hint.setTextColor(0xff66636e);
            hint.setPadding(0, activity.dp(14), activity.dp(8), activity.dp(14));
            historyControls.addView(hint, new LinearLayout.LayoutParams(0, -2, 1f));
            // The clear action asks for confirmation first. The write then reloads this history
            // list, but only if activity.detail is still the screen shown when the confirmation
            // was accepted.
            View clear = SocialUi.icon(activity, "trash", t("clear"),
                    () -> new AppDialogs.Builder(activity).destructive()
                        .setMessage(t("clear") + "?")
                        .setNegativeButton(activity.t("cancel"), null)
                        .setPositiveButton(t("clear"),
                            (dialog, which) -> write("clear_history", new JSONObject(),
                                scope, activity.detail, query.getText().toString()))
                        .show());
            clear.setTag("market-clear-history");
            historyControls.addView(clear, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
            page.addView(historyControls);
        }
        LinearLayout rows = activity.column();
        rows.setTag("market-rows");
        page.addView(rows);
        View screen = activity.scroll(page);
        // The tag is per scope, for example "market-history".
        screen.setTag("market-" + scope);
        activity.presentOverlay(screen, "", confirmedRefresh);
        // Only the network read runs on the worker. All view changes are posted back through
        // activity.ui.
        io.execute(() -> {
            try {
                JSONArray result = activity.memberApi.marketRead(scope, requestLanguage)
                    .getJSONArray("items");
                activity.ui(() -> {
                    // Drops the result if the member closed or replaced this overlay, switched
                    // language or signed in as someone else while the read was in flight.
                    if (!current(screen, owner, requestLanguage)) {
                        return;
                    }
                    // Rebuilds all rows from the same result array on every call, so search
                    // filtering never needs another network read.
                    Runnable render = () -> {
                        rows.removeAllViews();
                        String needle = query.getText().toString().trim().toLowerCase(Locale.ROOT);
                        int matches = 0;
                        for (int index = 0; index < result.length(); index++) {
                            JSONObject value = result.optJSONObject(index);
                            if (value == null) {
                                continue;
                            }
                            JSONObject product = value.optJSONObject("product");
                            // Matches against display_name plus the title and brand of the nested
                            // "product" object, or of the item itself when it has none. For
                            // example, the needle "bag" matches a product titled "Leather Bag". An
                            // empty needle shows every item.
                            String searchable = value.optString("display_name") + " "
                                + (product == null ? value : product).optString("title") + " "
                                + (product == null ? value : product).optString("brand");
                            if (!needle.isEmpty() && !searchable.toLowerCase(Locale.ROOT).contains(needle)) {
                                continue;
                            }
                            matches++;
                            activity.addCard(rows, item(scope, value, screen, query));
                        }
                        summary.setText(matches + " " + c("items"));
                        // Zero matches while the result has items means the search filtered
                        // everything out. In that case the state shows a search hint, with no
                        // browse action and no recommendations. A truly empty result shows the
                        // scope's own wording, a browse action into the catalog, and 4
                        // recommendations.
                        if (matches == 0) {
                            boolean noMatch = result.length() > 0;
                            String emptyTitle = noMatch ? c("noMatch")
                                : scope.equals("history") ? c("historyEmpty")
                                : scope.equals("following") ? c("followingEmpty")
                                : scope.equals("bought") ? c("purchaseEmpty")
                                : t("empty");
                            String emptyBody = noMatch ? c("searchHint")
                                : scope.equals("history") ? c("historyBody")
                                : scope.equals("following") ? c("followingBody")
                                : scope.equals("bought") ? c("purchaseBody") : "";
                            View empty = AtelierUi.empty(activity, emptyTitle, emptyBody,
                                scope.equals("following") ? "following" : scope.equals("bought")
                                    ? "parcel" : "history",
                                noMatch ? "" : c("browse"),
                                noMatch ? null : () -> activity.marketCatalog(""));
                            empty.setTag("market-empty");
                            rows.addView(empty);
                            if (!noMatch) {
                                MaisonCommerce.recommendations(activity, rows, 4);
                            }
                        }
                    };
                    render.run();
                    // The watcher re-renders on each keystroke, but only while this screen is
                    // still current. The listener is added after the first render, so the initial
                    // text from carriedQuery does not cause a second render.
                    query.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence value, int start, int count, int after) {
                        }
                        @Override
                        public void onTextChanged(CharSequence value, int start, int before, int count) {
                            if (current(screen, owner, requestLanguage)) {
                                render.run();
                            }
                        }
                        @Override
                        public void afterTextChanged(Editable value) {
                        }
                    });
                    refresh.setOnClickListener(value -> list(scope, true, query.getText().toString()));
                });
            } catch (Exception failure) {
                activity.ui(() -> {
                    if (!current(screen, owner, requestLanguage)) return;
                    summary.setText(t("loadError"));
                    // Offer a retry of the visible scope with the current query.
                    rows.addView(AtelierUi.empty(activity, t("loadError"), "", "history",
                        t("retry"),
                        () -> list(scope, true, query.getText().toString())));
                });
            }
        });
    }

    /**
     * True only when this screen is still the activity's detail view and both the language and the
     * member owner match the values captured when the request started. All async callbacks in this
     * class use this check, or an equivalent one, before changing the UI.
     */
    private boolean current(View screen, String owner, String lang) {
        return activity.detail == screen && lang.equals(activity.lang)
            && owner.equals(activity.memberOwner(activity.memberSession));
    }

    /**
     * Builds one card. Following and merchant scopes get a seller card with a follow toggle and a
     * contact action. Every other scope gets a product row.
     */
    private View item(String scope, JSONObject value, View screen, EditText query) {
        LinearLayout card = activity.card();
        card.setPadding(activity.dp(14), activity.dp(14), activity.dp(14), activity.dp(12));
        if (scope.equals("following") || scope.equals("merchants")) {
            LinearLayout top = new LinearLayout(activity);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.addView(AtelierUi.badge(activity, "following", 0xff175bb5),
                new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)));
            TextView handle = activity.text(value.optString("display_name"), 16, true);
            handle.setPadding(activity.dp(12), 0, activity.dp(8), 0);
            top.addView(handle, new LinearLayout.LayoutParams(0, -2, 1f));
            card.addView(top);
            JSONObject metrics = value.optJSONObject("metrics");
            if (metrics != null) {
                // The tier is clamped to 0..3 before it is used as a copy key, so a tier of 5
                // reads as "tier3". Missing metrics numbers are shown as 0.
                activity.note(card, MerchantTrustCopy.t(activity.lang,
                    "tier" + Math.max(0, Math.min(3, metrics.optInt("tier")))) + " · "
                    + MerchantTrustCopy.t(activity.lang, "onSale") + " " + metrics.optInt("on_sale")
                    + " · " + MerchantTrustCopy.t(activity.lang, "completed") + " "
                    + metrics.optInt("completed_orders"));
                card.addView(SocialUi.action(activity, activity.lang,
                    MerchantTrustCopy.t(activity.lang, "title") + " ›", false,
                    () -> MerchantMetricsView.open(activity, metrics)));
            }
            boolean followed = value.optBoolean("following");
            // Wider cells when the system font scale is large.
            AtelierUi.Grid actions = new AtelierUi.Grid(activity, 2,
                activity.getResources().getConfiguration().fontScale > 1.3f ? 190 : 120, 6, false);
            Button follow = SocialUi.action(activity, activity.lang,
                t(followed ? "unfollow" : "follow"), false, () -> {
                try {
                    write("follow", new JSONObject()
                        .put("handle", value.optString("handle"))
                        .put("enabled", followed ? "0" : "1"), scope, screen, query.getText().toString());
                } catch (Exception ignored) {
                    // Only a failure while building the body reaches here. A failed network write
                    // is reported separately by write().
                    activity.toast(t("loadError"));
                }
            });
            follow.setTag("market-toggle-follow");
            actions.cell(follow);
            // Without a product_url, the messenger opens a seller chat by handle. Otherwise it
            // opens a product chat by that URL.
            actions.cell(SocialUi.action(activity, activity.lang, activity.messengerText("contactProduct"), true,
                () -> activity.messenger().open(value.optString("product_url").isEmpty()
                        ? "seller" : "product",
                    value.optString(value.optString("product_url").isEmpty() ? "handle" : "product_url"))));
            card.addView(actions);
        } else {
            JSONObject product = value.optJSONObject("product");
            if (product == null) {
                product = value;
            }
            JSONObject item;
            // Works on a copy made through a string round trip. The "sold" flags set below
            // therefore never reach the shared result array that later renders read from.
            try {
                item = new JSONObject(product.toString());
            } catch (JSONException ignored) {
                item = new JSONObject();
            }
            // Sold and bought entries are shown as finished sales. They get a price and a
            // confirmation note, and an order action instead of an open link.
            boolean completed = scope.equals("sold") || scope.equals("bought");
            if (completed) {
                try {
                    item.put("state", "sold").put("public_available", false);
                } catch (JSONException ignored) {
                }
            }
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.TOP);
            FrameLayout thumbnail = new FrameLayout(activity);
            thumbnail.setBackground(ShopStyle.bg(activity, 0xfff6f7fa, 9));
            thumbnail.setClipToOutline(true);
            View thumbnailImage;
            FrameLayout.LayoutParams thumbnailParams;
            if (!item.optString("image").isEmpty()) {
                ImageView image = activity.image(item.optString("image"), 240);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setContentDescription(item.optString("title"));
                image.setPadding(activity.dp(6), activity.dp(6),
                    activity.dp(6), activity.dp(6));
                thumbnailImage = image;
                thumbnailParams = new FrameLayout.LayoutParams(-1, -1);
            } else {
                ShopStyle.Icon icon = new ShopStyle.Icon(activity, "bags");
                thumbnailImage = icon;
                thumbnailParams = new FrameLayout.LayoutParams(activity.dp(30),
                    activity.dp(30), Gravity.CENTER);
            }
            thumbnail.addView(thumbnailImage, thumbnailParams);
            row.addView(thumbnail, new LinearLayout.LayoutParams(activity.dp(88), activity.dp(106)));
            LinearLayout body = activity.column();
            body.setPadding(activity.dp(13), 0, 0, 0);
            TextView brand = activity.text(item.optString("brand").toUpperCase(Locale.ROOT), 10, true);
            brand.setTextColor(0xff66636e);
            body.addView(brand);
            TextView title = activity.text(item.optString("title"), 15, true);
            title.setMaxLines(4);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(0, activity.dp(6), 0, activity.dp(8));
            body.addView(title);
            if (completed) {
                String money = activity.shopMoney(value.optString("currency"), value.optString("amount"));
                if (!money.isEmpty()) {
                    body.addView(activity.text(money, 16, true));
                }
                activity.note(body, t("confirmed"));
            }
            row.addView(body, new LinearLayout.LayoutParams(0, -2, 1f));
            card.addView(row);
            LinearLayout actionRow = new LinearLayout(activity);
            actionRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            if (completed) {
                String orderId = value.optString("id");
                Button order;
                // Only an id of exactly 32 lowercase hex characters opens the order details. Any
                // other id, including an empty one, routes to the support chat.
                if (orderId.matches("[a-f0-9]{32}")) {
                    order = SocialUi.action(activity, activity.lang,
                        PlusScreens.t(activity, "交易进度与售后", "Transaction and aftersales"),
                        false, () -> PlusScreens.order(activity, orderId));
                    order.setTag("market-order-details");
                } else {
                    order = SocialUi.action(activity, activity.lang,
                        PlatformCopy.get(activity.lang, "afterSale"), false,
                        () -> activity.messenger().open("support", ""));
                }
                actionRow.addView(order);
            } else {
                // item is assigned inside a try/catch, so it is not effectively final. This final
                // copy lets the lambdas capture it.
                JSONObject openItem = item;
                View open = SocialUi.action(activity, activity.lang,
                    activity.t("open") + " ›", false, () -> activity.product(openItem));
                open.setTag("market-open-item");
                actionRow.addView(open);
                thumbnail.setOnClickListener(view -> activity.product(openItem));
            }
            card.addView(actionRow);
        }
        return card;
    }

    /**
     * Sends one market write on the worker. The owner and language are captured on the calling
     * thread. On success it reloads the given scope with the query, unless the language, the owner
     * or the visible screen has changed. On failure it shows a toast only to the same owner.
     */
    private void write(String action, JSONObject body, String scope,
            View screen, String query) {
        String owner = activity.memberOwner(activity.memberSession);
        String requestLanguage = activity.lang;
        io.execute(() -> {
            try {
                activity.memberApi.marketWrite(action, body, requestLanguage, owner);
                activity.ui(() -> {
                    if (requestLanguage.equals(activity.lang)
                            && owner.equals(activity.memberOwner(activity.memberSession))
                            && activity.detail == screen) list(scope, true, query);
                });
            } catch (Exception failure) {
                activity.ui(() -> {
                    if (owner.equals(activity.memberOwner(activity.memberSession))) {
                        activity.toast(t("loadError"));
                    }
                });
            }
        });
    }

    /**
     * Dismisses any open post dialog and stops the worker. shutdownNow interrupts a request that
     * is running, and queued tasks never start.
     */
    void close() {
        if (postDialog != null) {
            postDialog.dismiss();
        }
        io.shutdownNow();
    }
}
