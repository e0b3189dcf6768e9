/*
 * Builds and refreshes a scrollable order detail screen for the signed-in member. `show` reuses
 * the open page when it already shows the same order; otherwise it creates a page, presents it as
 * an overlay and starts a load. `load` reads the order from the member API and the local action
 * drafts on a background pool, then posts the results to the UI thread, where `render` rebuilds
 * the cards from that record. A generation counter and the `current()` check tie each load to the
 * page still being shown for the same owner and language, so stale results are dropped. Action
 * buttons are collected so they can be disabled while a load runs or after a failed refresh, and
 * the static `badge` and `summary` helpers also serve order list rows.
 */
package com.garneria.mobile.beta;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class OrderPage {
    /**
     * Shared by every OrderPage instance, so at most two background reads run at once across all
     * pages.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    final MainActivity host;
    final String id;
    final String owner;
    final String language;
    final View view;

    private final LinearLayout statusRow;
    private final TextView status;
    private final View refresh;
    private final LinearLayout rows;
    private final List<Button> actions = new ArrayList<>();
    /**
     * Raised by each load and by detaching, so a load's result is applied only while its token
     * still matches. For example, a load takes token 3, the view detaches and this becomes 4, and
     * that load's result is then dropped.
     */
    private int generation;
    /**
     * Blocks overlapping loads. The detach listener clears it so that a page shown again can load
     * even if the earlier request never reported back.
     */
    private boolean loading;
    /**
     * Stays null until the first successful load. This decides between the "loading" and
     * "refreshing" wording and between the "failed" and "retained" wording.
     */
    private JSONObject record;
    private JSONArray localRows = new JSONArray();
    private boolean localReadFailed;

    private OrderPage(MainActivity host, String id) {
        this.host = host;
        this.id = id;
        // The owner and language are fixed when the page is built. `current()` compares them with
        // the live values, so the page stops updating once the member or language changes.
        owner = host.memberOwner(host.memberSession);
        language = host.lang;

        LinearLayout page = host.column();
        page.setTag("transaction-page");
        host.heading(page, t("order"));

        status = host.text("", 12, false);
        status.setTag("order-load-status");
        status.setTextColor(0xff66636e);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        statusRow = new LinearLayout(host);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        statusRow.addView(status, new LinearLayout.LayoutParams(0, -2, 1));
        // The refresh icon starts in the status row so it is reachable before any record exists.
        // `render` later moves it into the summary card.
        refresh = InnerControls.icon(host, "refresh", t("refresh"), false, this::load);
        refresh.setTag("order-refresh");
        statusRow.addView(refresh, new LinearLayout.LayoutParams(host.dp(48), host.dp(48)));
        page.addView(statusRow);

        rows = host.column();
        page.addView(rows);

        view = host.scroll(page);
        NativePages.name(view, t("order"));
        view.setTag(this);
        // On attach, the page loads if it is current and idle. On detach, it invalidates any load
        // in flight.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View attached) {
                // Posting defers the check until the attach pass finishes and the message queue
                // reaches it.
                attached.post(() -> {
                    if (current() && !loading) load();
                });
            }

            @Override public void onViewDetachedFromWindow(View detached) {
                generation++;
                loading = false;
            }
        });
    }

    static void show(MainActivity host, String id) {
        // When `requireMember` returns false, nothing more happens here. The runnable passed to it
        // repeats this same call.
        if (!host.requireMember(() -> show(host, id))) return;
        // If the overlay already shows this order and is still current, the page just reloads
        // instead of stacking a second copy.
        if (host.detail != null && host.detail.getTag() instanceof OrderPage) {
            OrderPage current = (OrderPage) host.detail.getTag();
            if (current.id.equals(id) && current.current()) {
                current.load();
                return;
            }
        }
        OrderPage page = new OrderPage(host, id);
        host.presentOverlay(page.view, "", false);
        page.load();
    }

    private String t(String key) { return OrderCopy.t(language, key); }
    /**
     * True only while the activity is alive, this page's view is the host's detail view, and the
     * language and member owner match those captured at construction.
     */
    private boolean current() {
        return !host.isFinishing()
            && !host.isDestroyed()
            && host.detail == view
            && language.equals(host.lang)
            && owner.equals(host.memberOwner(host.memberSession));
    }
    private void gap(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = host.dp(top);
        parent.addView(child, params);
    }
    private void status(String value) {
        status.setText(value);
        status.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        // The row hides only when there is no text and the refresh icon has been moved out by
        // `render`. Before the first render, the icon keeps the row visible.
        statusRow.setVisibility(value.isEmpty() && refresh.getParent() != statusRow ? View.GONE : View.VISIBLE);
    }
    private void enable(boolean value) {
        for (Button button : actions) button.setEnabled(value);
    }
    private void load() {
        if (!current() || loading) return;
        loading = true;
        // The token is compared with `generation` on the UI thread to recognise a superseded load.
        int token = ++generation;
        // Buttons stay disabled until a successful load rebuilds them. A failed load leaves them
        // disabled.
        enable(false);
        refresh.setEnabled(false);
        status(t(record == null ? "loading" : "refreshing"));
        IO.execute(() -> {
            try {
                JSONObject loaded = host.memberApi.plusRead("order", id, language, owner).getJSONObject("order");
                // Writes the requested id into the record, because later steps read the id from
                // the record they are handed.
                loaded.put("id", id);
                JSONArray local;
                boolean localFailed = false;
                // A failed draft read does not fail the whole load. It is remembered so that
                // `render` can show an unreadable note.
                try {
                    local = OrderActionDraft.list(host, owner, id);
                } catch (Exception ignored) {
                    local = new JSONArray();
                    localFailed = true;
                }
                // Effectively final copies are needed for capture by the UI lambda.
                JSONArray resolvedLocal = local;
                boolean failedLocal = localFailed;
                host.ui(() -> {
                    // Results of an older load or of a page no longer shown are dropped.
                    if (token != generation || !current()) return;
                    loading = false;
                    refresh.setEnabled(true);
                    record = loaded;
                    localRows = resolvedLocal;
                    localReadFailed = failedLocal;
                    render();
                    status("");
                });
            } catch (Exception ignored) {
                host.ui(() -> {
                    if (token != generation || !current()) return;
                    loading = false;
                    refresh.setEnabled(true);
                    enable(false);
                    status(t(record == null ? "failed" : "retained"));
                });
            }
        });
    }

    private LinearLayout section(String title, String tag) {
        LinearLayout section = InteriorPages.compactCard(host);
        section.setTag(tag);
        TextView heading = host.text(title, 15, true);
        heading.setPadding(0, 0, 0, host.dp(8));
        section.addView(heading);
        // `section` adds the card to `rows` before returning it, so callers only fill it.
        host.addCard(rows, section);
        return section;
    }
    private void field(LinearLayout parent, String label, String value, String tag) {
        // An empty value skips both the label and the value, so absent data leaves no blank label.
        if (value.isEmpty()) return;
        TextView labelView = host.text(label, 12, false);
        labelView.setTextColor(0xff66636e);
        gap(parent, labelView, 8);
        TextView valueView = host.text(value, 14, false);
        valueView.setTextIsSelectable(true);
        valueView.setTag(tag);
        gap(parent, valueView, 4);
    }
    /**
     * Takes epoch seconds; zero, negative or overflowing input gives "", which makes `field` omit
     * the row. For example, 1700000000 seconds becomes 1700000000000 milliseconds, while a value
     * near `Long.MAX_VALUE` overflows in `multiplyExact`, is caught, and returns "".
     */
    private String date(long seconds) {
        if (seconds <= 0) return "";
        try { return ChinaTime.format(Math.multiplyExact(seconds, 1000L), "yyyy-MM-dd HH:mm"); }
        catch (Exception ignored) { return ""; }
    }
    private void action(LinearLayout parent, String label, String tag, boolean busy, Runnable click) {
        // The tap is re-checked when it happens, because a reload may have started or the page may
        // have stopped being current since the button was drawn.
        Button button = host.button(label, busy, () -> {
            if (!current() || loading || record == null) return;
            click.run();
        });
        button.setTag(tag);
        actions.add(button);
        gap(parent, button, 12);
    }

    /**
     * Maps a state to colours: finished states form one group, in-progress states another,
     * "rejected" a third, and any other value, including "", gets the neutral pair.
     */
    static TextView badge(MainActivity host, String state) {
        int foreground;
        int background;
        if (Arrays.asList("shipped", "received", "completed", "resolved").contains(state)) {
            foreground = 0xff24533c;
            background = 0xffedf4ee;
        } else if (Arrays.asList("confirmed", "preparing", "requested", "reviewing", "approved", "return_shipped", "return_received").contains(state)) {
            foreground = 0xff795800;
            background = 0xfffff4bd;
        } else if (state.equals("rejected")) {
            foreground = 0xff8f392f;
            background = 0xfffbefeb;
        } else {
            foreground = 0xff66636e;
            background = 0xfff1f0ec;
        }
        TextView badge = InteriorPages.status(host, OrderCopy.state(host.lang, state), state);
        badge.setTextColor(foreground);
        badge.setBackground(ShopStyle.bg(host, background, 8));
        badge.setTag("order-state-" + state);
        return badge;
    }

    /**
     * A static helper for list rows that renders a badge, amount and reference from a list entry.
     * It reads `host.lang` at call time rather than from a page.
     */
    static void summary(MainActivity host, LinearLayout row, JSONObject order) {
        String id = order.optString("id");
        String language = host.lang;
        row.addView(badge(host, order.optString("state")), new LinearLayout.LayoutParams(-2, -2));
        TextView amount = host.text(host.money(order.optString("currency"), order.optString("amount")), 20, true);
        amount.setTag("order-list-amount");
        amount.setPadding(0, host.dp(10), 0, host.dp(7));
        row.addView(amount);
        TextView reference = host.text(OrderCopy.t(language, "reference") + " · " + id, 11, false);
        reference.setTextColor(0xff66636e);
        reference.setTextIsSelectable(true);
        row.addView(reference);
    }

    private void render() {
        // Clears the previous buttons as well as the views, so that `enable` only touches buttons
        // of the current render.
        rows.removeAllViews();
        actions.clear();
        String state = record.optString("state");
        String role = record.optString("role");
        boolean seller = role.equals("seller");
        boolean buyer = role.equals("buyer");
        boolean openAftersales = MerchantDesk.openAftersales(record);

        LinearLayout summary = section(t(seller ? "seller" : (buyer ? "buyer" : "order")), "order-summary");
        // Moves the card's first child into a horizontal row beside the refresh icon. The icon is
        // first detached from whatever parent holds it, since Android's `addView` throws for a
        // view that already has a parent.
        View existingMeta = summary.getChildAt(0);
        summary.removeView(existingMeta);
        LinearLayout metaRow = new LinearLayout(host);
        metaRow.setGravity(Gravity.CENTER_VERTICAL);
        metaRow.addView(existingMeta, new LinearLayout.LayoutParams(0, -2, 1));
        if (refresh.getParent() instanceof ViewGroup) ((ViewGroup) refresh.getParent()).removeView(refresh);
        metaRow.addView(refresh, new LinearLayout.LayoutParams(host.dp(48), host.dp(48)));
        summary.addView(metaRow, 0);
        summary.addView(badge(host, state), new LinearLayout.LayoutParams(-2, -2));
        field(summary, t("amount"), host.money(record.optString("currency"), record.optString("amount")), "order-amount");
        // The lookup returns null when `field` skipped an empty amount, hence the null check.
        TextView amount = (TextView) summary.findViewWithTag("order-amount");
        if (amount != null) {
            amount.setTextSize(23);
            amount.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        field(summary, t("reference"), id, "order-reference");
        field(summary, t("recorded"), date(record.optLong("confirmed_at")), "order-recorded");
        field(summary, t("updated"), date(record.optLong("updated_at")), "order-updated");
        // Confirming receipt is offered only to the buyer, and only while the order is in the
        // "shipped" state.
        if (buyer && state.equals("shipped")) action(summary, t("receive"), "order-receive", true,
            () -> OrderActionPage.show(host, "receive", id, id, record));

        LinearLayout shipment = section(t("shipment"), "order-shipment");
        String carrier = record.optString("carrier");
        String tracking = record.optString("tracking");
        if (carrier.isEmpty() && tracking.isEmpty()) host.note(shipment, t("noShipment"));
        else {
            field(shipment, t("carrier"), carrier, "order-carrier");
            field(shipment, t("tracking"), tracking, "order-tracking");
        }
        // Shipping is offered only to the seller, only for the "confirmed" or "preparing" states,
        // and only while no after-sales case is open.
        if (seller && Arrays.asList("confirmed", "preparing").contains(state) && !openAftersales)
            action(shipment, MerchantCopy.t(language, "ship"), "merchant-ship", true,
                () -> MerchantDesk.ship(host, record));

        LinearLayout aftersales = section(t("aftersales"), "order-aftersales");
        host.note(aftersales, t("platform"));
        JSONArray returns = record.optJSONArray("returns");
        if (returns == null || returns.length() == 0) host.note(aftersales, t("noAftersales"));
        // The loop condition also covers a missing "returns" array, which was already noted as
        // empty above.
        for (int i = 0; returns != null && i < returns.length(); i++) {
            JSONObject aftersale = returns.optJSONObject(i);
            if (aftersale == null) continue;
            NativePages.divider(host, aftersales);
            aftersales.addView(badge(host, aftersale.optString("state")), new LinearLayout.LayoutParams(-2, -2));
            field(aftersales, t("reason"), aftersale.optString("reason"), "order-return-reason-" + i);
            field(aftersales, t("reply"), aftersale.optString("reply"), "order-return-reply-" + i);
            field(aftersales, t("updated"), date(aftersale.optLong("updated_at")), "order-return-updated-" + i);
            // Each return not yet "resolved", "rejected" or "withdrawn" gets its own respond
            // button for the seller, targeting that return's id.
            if (seller && !Arrays.asList("resolved", "rejected", "withdrawn").contains(aftersale.optString("state")))
                action(aftersales, MerchantCopy.t(language, "respond"), "order-respond-" + i, false,
                    () -> OrderActionPage.show(host, "respond", id, aftersale.optString("id"), record));
        }
        if (buyer && !openAftersales) action(aftersales, t("request"), "order-request", false, this::request);

        LinearLayout history = section(t("history"), "order-history");
        JSONArray events = record.optJSONArray("events");
        int displayedEvents = 0;
        // Walks the events from the end of the array to the start. When there is no array, the
        // index starts at -1 and the loop never runs.
        for (int i = events == null ? -1 : events.length() - 1; i >= 0; i--) {
            JSONObject event = events.optJSONObject(i);
            JSONObject detail = event == null ? null : event.optJSONObject("detail");
            JSONObject result = detail == null ? null : detail.optJSONObject("result");
            if (result == null) continue;
            String detailState = result.optString("state");
            String note = result.optString("note");
            String eventCarrier = result.optString("carrier");
            String eventTracking = result.optString("tracking");
            // An event whose result has none of the four fields is skipped and does not count
            // toward `displayedEvents`.
            if (detailState.isEmpty() && note.isEmpty() && eventCarrier.isEmpty() && eventTracking.isEmpty()) continue;
            // Because the post-increment compares the old count, a divider goes only between
            // displayed items and never before the first one.
            if (displayedEvents++ > 0) NativePages.divider(host, history);
            LinearLayout item = host.column();
            // The tags use the array index `i`, not the display position, so skipped events leave
            // gaps in the tag numbers.
            item.setTag("order-event-" + i);
            history.addView(item);
            if (!detailState.isEmpty()) item.addView(host.text(OrderCopy.state(language, detailState), 14, true));
            field(item, t("updated"), date(event.optLong("created_at")), "order-event-date-" + i);
            field(item, t("note"), note, "order-event-note-" + i);
            field(item, t("carrier"), eventCarrier, "order-event-carrier-" + i);
            field(item, t("tracking"), eventTracking, "order-event-tracking-" + i);
        }
        if (displayedEvents == 0) host.note(history, t("noHistory"));

        // The local section appears only when drafts exist or reading them failed.
        if (localRows.length() <= 0 && !localReadFailed) return;
        LinearLayout local = section(OrderActionCopy.t(language, "records"), "order-local-operations");
        if (localReadFailed) host.note(local, OrderActionCopy.t(language, "unreadable"));
        for (int i = 0; i < localRows.length(); i++) {
            JSONObject row = localRows.optJSONObject(i);
            if (row == null) continue;
            String action = row.optString("action");
            String target = row.optString("target");
            // Each draft shows its phase note and a button that resumes that action on its stored
            // target.
            host.note(local, OrderActionCopy.t(language, "phase_" + row.optString("phase")));
            action(local, OrderActionPage.title(language, action), "order-resume-" + action + "-" + target, false,
                () -> OrderActionPage.show(host, action, id, target, record));
        }
        // The link to manage local records always closes the local section.
        action(local, OrderRecordsCopy.t(language, "title"),
            "order-manage-local-records", false, () -> OrderRecordsPage.show(host));
    }

    private void request() {
        // A return request passes the order id as both the order and the target.
        OrderActionPage.show(host, "return", id, id, record);
    }
}
