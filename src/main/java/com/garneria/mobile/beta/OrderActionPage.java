/*
 * Builds an Android page where a member performs one order action (ship, respond, return or
 * receive) on a sale, keeping the form in a local draft and sending the action once. Edits are
 * autosaved through OrderActionDraft under a lease. Submit freezes a snapshot with a nonce into
 * the draft's operation, then a static job on a shared two-thread pool posts it through the desk
 * or plus write API and records a confirmed or rejected outcome back into the draft. While a job
 * runs, a 200 ms tick re-syncs from the draft, and render derives every status text and button
 * state from the draft, the job and the latest order read. refreshLatest reads the order in the
 * background, and a generation counter lets only the newest read, arriving while the page is still
 * current, take effect.
 */
package com.garneria.mobile.beta;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class OrderActionPage {
    /**
     * Static, so a send keeps running after the page closes; the same two threads serve both
     * action writes and order reads.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);
    /**
     * Keyed by scope key and guarded by the class lock through job and start; start refuses to
     * replace an unfinished entry, so each scope has at most one job in flight. Finished entries
     * are overwritten, never removed.
     */
    private static final Map<String, Job> JOBS = new HashMap<>();
    /**
     * Only rejection reasons in this set are written into the draft as rejected; any other reason
     * leaves the operation uncertain, so retry stays available.
     */
    private static final Set<String> REJECTIONS = new HashSet<>(Arrays.asList(
            "revision_conflict", "invalid_order_transition", "aftersales_pending",
            "return_unavailable", "order_unavailable", "product_unavailable",
            "record_unavailable", "return_already_open", "shipping_required",
            "invalid_form", "input_too_large"));

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable saveLater = this::save;
    /**
     * Each pass re-syncs from the draft and reschedules itself after 200 ms. It stops once the job
     * is done, the page is no longer current or the view has detached.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (current() && view.isAttachedToWindow()) {
                sync();
                if (running()) handler.postDelayed(this, 200);
            }
        }
    };
    /**
     * Kept so that detaching dismisses it and guardBack does not open a second dialog over it.
     */
    private AlertDialog backDialog;
    final MainActivity h;
    final OrderActionDraft.Scope scope;
    final String owner;
    final String language;
    /**
     * Lease token from OrderActionDraft.activate; owned() checks it, and every draft write passes
     * it along.
     */
    private String lease = "";
    /**
     * Order revision the draft was started against; for ship and receive it must match the
     * reviewed order's revision before a fresh submit.
     */
    private int baseRevision;
    /**
     * Latest known order, either the source passed in for this sale or the result of
     * refreshLatest; null until one of those supplies it.
     */
    private JSONObject reviewed;
    /**
     * The draft's operation record. It is null when nothing was submitted; otherwise it holds a
     * phase (uncertain, confirmed or rejected) and the frozen snapshot.
     */
    private JSONObject operation;
    /**
     * Set when the draft cannot be read; fields, saves and submit stay blocked until clear resets
     * it.
     */
    private boolean unreadable;
    /**
     * True after a save failed with CapacityException; it shows the records button, and
     * reattaching retries the save.
     */
    private boolean capacityBlocked;
    private String formMessage = "";
    private String localMessage = "";
    private String latestMessage = "";
    private boolean originalOpen;
    /**
     * True only after refreshLatest succeeded on this page; a source passed to show does not
     * count, so next stays hidden until a live read.
     */
    private boolean reviewedLive;
    private boolean latestLoading;
    private boolean contextUnavailable;
    /**
     * Bumped by each refresh and on detach; a background read applies its result only if its
     * captured value still matches, so stale or abandoned reads are dropped.
     */
    private int readGeneration;
    /**
     * Finished job that already triggered a refresh, so sync refreshes once per completed job
     * rather than on every tick.
     */
    private Job refreshedJob;
    /**
     * Snapshot text last rendered into originalRows, so the rows are rebuilt only when the
     * snapshot changes.
     */
    private String originalKey = "";
    private boolean dirty;
    /**
     * Suppresses the text watcher while fields are filled from code, so apply neither marks the
     * form dirty nor schedules a save.
     */
    private boolean loading = true;
    final EditText carrier;
    final EditText tracking;
    final EditText text;
    final TextView formStatus;
    final TextView localStatus;
    final Button submit;
    final Button original;
    private final LinearLayout originalRows;
    final Button next;
    final Button clear;
    final Button records;
    final View refresh;
    final TextView latestStatus;
    private final LinearLayout latestRows;
    final Button back;
    final View view;

    /**
     * Outcome flags written on an IO thread and read on the main thread, hence volatile.
     * serverConfirmed without receiptSaved means the server accepted the action but recording that
     * locally failed.
     */
    private static final class Job {
        volatile boolean done;
        volatile boolean serverConfirmed;
        volatile boolean receiptSaved;
    }

    private static synchronized Job job(String key) {
        return JOBS.get(key);
    }

    /**
     * Synchronized with job, so the check for a running job and the put are atomic. The snapshot
     * is copied through its string form and validated on the calling thread, so invalid input
     * throws before any job is registered.
     */
    private static synchronized void start(
            Context context, AccountApi api, String owner, String language,
            OrderActionDraft.Scope scope, JSONObject snapshot) throws Exception {
        Job current = JOBS.get(scope.key);
        if (current != null && !current.done) return;
        // The worker holds the application context rather than the page's activity.
        Context appContext = context.getApplicationContext();
        JSONObject frozen = new JSONObject(snapshot.toString());
        OrderActionDraft.validate(scope, frozen);
        Job job = new Job();
        JOBS.put(scope.key, job);
        IO.execute(() -> {
            try {
                // Before sending, the worker re-reads the draft and sends only if the stored
                // operation is still uncertain and carries the same nonce. For example, if clear
                // or next replaced the operation after start, nothing is sent.
                JSONObject draftRecord = OrderActionDraft.read(appContext, scope);
                JSONObject remembered = draftRecord.optJSONObject("operation");
                if (remembered == null
                        || !remembered.getString("phase").equals("uncertain")
                        || !frozen.getString("nonce").equals(
                        remembered.getJSONObject("snapshot").getString("nonce"))) return;
                // ship and respond go through deskWrite; return and receive go through plusWrite.
                JSONObject response = scope.action.equals("ship")
                        || scope.action.equals("respond")
                        ? api.deskWrite(scope.action, frozen, language, owner)
                        : api.plusWrite(scope.action, frozen, language, owner);
                JSONObject result = response.getJSONObject("result");
                // If this throws, serverConfirmed stays false and the operation remains uncertain
                // in the draft.
                OrderActionDraft.validateResult(scope, frozen, result);
                // Set before the local write, so render can tell a failed receipt apart from an
                // unanswered request.
                job.serverConfirmed = true;
                job.receiptSaved = OrderActionDraft.confirmed(
                        appContext, scope, frozen, result);
            } catch (NativeApi.Rejected rejected) {
                if (REJECTIONS.contains(rejected.reason)) {
                    try {
                        OrderActionDraft.rejected(
                                appContext, scope, frozen, rejected.reason);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception error) {
                // The operation stays uncertain so the page can offer a retry.
            } finally {
                // Runs on every path, so running() turns false and the tick stops.
                job.done = true;
            }
        });
    }

    private OrderActionPage(
            MainActivity host, OrderActionDraft.Scope scope, JSONObject source) throws Exception {
        this.h = host;
        this.scope = scope;
        owner = host.memberOwner(host.memberSession);
        language = host.lang;
        baseRevision = scope.revision;
        // The source is used only when its id, or its sale_id when id is absent, equals this sale;
        // it is copied so later changes by the caller do not reach the page.
        if (source != null && scope.sale.equals(source.optString("id", source.optString("sale_id")))) {
            reviewed = new JSONObject(source.toString());
        }

        LinearLayout page = new LinearLayout(host) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // Posted so it runs after attaching finishes, by which point another page may be
                // showing, hence the current check. A save blocked by capacity is retried here,
                // for example after returning from the records page.
                post(() -> {
                    if (!current()) return;
                    sync();
                    if (dirty && capacityBlocked) save();
                    renderLatest();
                    handler.removeCallbacks(tick);
                    if (running()) handler.post(tick);
                });
            }

            @Override
            protected void onDetachedFromWindow() {
                // Flushes the draft, stops polling and invalidates any pending order read. A read
                // still in flight is reported as failed, and contextUnavailable then blocks a
                // fresh submit until another read succeeds.
                if (backDialog != null) backDialog.dismiss();
                save();
                handler.removeCallbacks(tick);
                readGeneration++;
                if (latestLoading) {
                    latestMessage = localize("latestFailed");
                    contextUnavailable = true;
                }
                latestLoading = false;
                super.onDetachedFromWindow();
            }
        };
        page.setOrientation(LinearLayout.VERTICAL);
        page.setTag("order-action-page");
        host.heading(page, title(language, scope.action));
        LinearLayout summary = host.column();
        host.note(summary, scope.action.equals("ship")
                ? MerchantCopy.t(language, "shipHint")
                : scope.action.equals("receive")
                ? localize("receiveIntro")
                : OrderCopy.t(language, "platform"));
        fieldText(summary, OrderCopy.t(language, "reference"), scope.sale);
        host.addCard(page, summary);

        LinearLayout form = InteriorPages.compactCard(host);
        // Only ship gets carrier and tracking fields, and only respond and return get a text
        // field; receive has no inputs. Limits are 80, 100 and 1200 characters.
        carrier = scope.action.equals("ship") ? input(form, OrderCopy.t(language, "carrier"), "merchant-carrier", 80, 1, 2) : null;
        tracking = scope.action.equals("ship") ? input(form, OrderCopy.t(language, "tracking"), "merchant-tracking", 100, 1, 2) : null;
        text = scope.action.equals("respond") || scope.action.equals("return")
                ? input(form, scope.action.equals("respond") ? MerchantCopy.t(language, "note") : OrderCopy.t(language, "issue"), "order-action-text", 1200, 3, 8)
                : null;
        formStatus = status("order-action-status");
        gap(form, formStatus, 12);
        localStatus = status("order-action-local-status");
        gap(form, localStatus, 8);
        submit = host.button(localize("submit"), true, this::submit);
        submit.setTag("order-action-submit");
        gap(form, submit, 12);
        original = host.button(localize("original"), false, () -> {
            originalOpen = !originalOpen;
            render();
        });
        original.setTag("order-action-original");
        gap(form, original, 8);
        originalRows = host.column();
        originalRows.setTag("order-action-original-rows");
        form.addView(originalRows);
        next = host.button(localize("next"), false, this::next);
        next.setTag("order-action-next");
        gap(form, next, 8);
        clear = host.button(localize("clear"), false, this::clear);
        clear.setTag("order-action-clear");
        InteriorPages.secondary(clear);
        gap(form, clear, 8);
        records = host.button(OrderRecordsCopy.t(language, "title"), false, () -> {
            if (!current()) return;
            save();
            OrderRecordsPage.show(h);
        });
        records.setTag("order-action-manage-records");
        InteriorPages.secondary(records);
        gap(form, records, 8);
        TextView durable = host.text(localize("local"), 12, false);
        durable.setTextColor(0xff66636e);
        gap(form, durable, 12);
        host.addCard(page, form);

        LinearLayout latest = InteriorPages.compactCard(host);
        LinearLayout latestTop = new LinearLayout(host);
        latestTop.setGravity(Gravity.CENTER_VERTICAL);
        latestTop.addView(host.text(localize("latest"), 15, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        refresh = InnerControls.icon(host, "refresh", localize("latest"), false,
                this::refreshLatest);
        refresh.setTag("order-action-refresh");
        latestTop.addView(refresh, new LinearLayout.LayoutParams(
                host.dp(48), host.dp(48)));
        latest.addView(latestTop);
        latestStatus = status("order-action-latest-status");
        latest.addView(latestStatus);
        latestRows = host.column();
        latestRows.setTag("order-action-latest-rows");
        latest.addView(latestRows);
        host.addCard(page, latest);
        back = host.button(OrderCopy.t(language, "order"), false, this::openOrder);
        back.setTag("order-action-order");
        InteriorPages.secondary(back);
        gap(page, back, 8);
        // The scroll wrapper is what gets presented; it is tagged with this page so show can find
        // an open page through host.detail.
        this.view = host.scroll(page);
        NativePages.name(view, title(language, scope.action));
        view.setTag(this);

        // The lease is taken before the draft is read; from then on owned() decides whether this
        // page may still write.
        lease = OrderActionDraft.activate(scope);
        try {
            JSONObject row = OrderActionDraft.read(host, scope);
            apply(row.getJSONObject("form"));
            // The stored base revision overrides the one taken from the source.
            baseRevision = row.getInt("base_revision");
            operation = row.optJSONObject("operation");
            // The saved note appears only when a draft record actually exists, not for the empty
            // default form.
            if (OrderActionDraft.exists(host, scope)) localMessage = localize("saved");
        } catch (Exception boundaryFailure) {
            // Any read failure leaves an empty form and locks the page until clear.
            unreadable = true;
            apply(OrderActionDraft.form());
        }
        loading = false;
        for (EditText field : fields()) {
            field.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence value, int start, int before, int after) {}
                @Override
                public void onTextChanged(CharSequence value, int start, int before, int after) {
                    // Edits are ignored for saving when the page no longer owns the draft.
                    if (loading || unreadable || !owned()) return;
                    dirty = true;
                    formMessage = "";
                    localMessage = "";
                    handler.removeCallbacks(saveLater);
                    // Debounce: each change cancels the pending save and schedules a new one 400
                    // ms later, so quickly typing three characters saves once.
                    handler.postDelayed(saveLater, 400);
                    render();
                }
                @Override public void afterTextChanged(Editable editable) {}
            });
        }
        renderLatest();
        render();
    }

    static String title(String language, String action) {
        if (action.equals("ship")) return MerchantCopy.t(language, "ship");
        if (action.equals("respond")) return MerchantCopy.t(language, "respond");
        // return maps to the request title; any other action maps to receive.
        return OrderCopy.t(language, action.equals("return") ? "request" : "receive");
    }

    static void show(MainActivity host, String sale, String action, String order, JSONObject source) {
        // When sign-in is required, the gate reruns this same call afterwards.
        if (!host.requireMember(() -> show(host, sale, action, order, source))) return;
        try {
            OrderActionDraft.Scope scope = new OrderActionDraft.Scope(
                    host.memberOwner(host.memberSession), action, sale, order,
                    source == null ? 0 : source.optInt("revision"));
            if (host.detail != null && host.detail.getTag() instanceof OrderActionPage) {
                OrderActionPage page = (OrderActionPage) host.detail.getTag();
                // When the same scope is already showing and current, it is reused and only
                // re-synced rather than rebuilt.
                if (page.scope.key.equals(scope.key) && page.current()) {
                    page.sync();
                    return;
                }
            }
            OrderActionPage page = new OrderActionPage(host, scope, source);
            host.presentOverlay(page.view, "", false);
            page.sync();
            // Without a source there is no order to check the action against, so a read starts
            // immediately.
            if (source == null) page.refreshLatest();
        } catch (Exception error) {
            host.toast(OrderActionCopy.t(host.lang, "inactive"));
        }
    }

    private String localize(String key) { return OrderActionCopy.t(language, key); }

    private EditText input(LinearLayout parent, String label, String tag,
                           int limit, int lines, int maximum) {
        EditText field = h.memberField(parent, label, false, limit);
        field.setTag(tag);
        ContentField.multiline(field, lines, maximum);
        return field;
    }

    private TextView status(String tag) {
        TextView view = h.text("", 13, false);
        view.setTag(tag);
        view.setTextColor(0xff66636e);
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return view;
    }

    private void gap(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = h.dp(top);
        parent.addView(child, params);
    }

    private void fieldText(LinearLayout parent, String title, String value) {
        TextView label = h.text(title, 12, false);
        label.setTextColor(0xff66636e);
        gap(parent, label, 10);
        TextView body = h.text(value, 14, false);
        body.setTextIsSelectable(true);
        gap(parent, body, 5);
    }

    private List<EditText> fields() {
        List<EditText> result = new ArrayList<>();
        // Fixed order of carrier, tracking, text, with absent fields skipped.
        for (EditText field : new EditText[]{carrier, tracking, text}) {
            if (field != null) result.add(field);
        }
        return result;
    }

    /**
     * Values are stored untrimmed; submit trims them when building the request body.
     */
    private JSONObject form() throws Exception {
        JSONObject input = OrderActionDraft.form();
        if (carrier != null) input.put("carrier", carrier.getText().toString())
                .put("tracking", tracking.getText().toString());
        if (text != null) input.put("text", text.getText().toString());
        return input;
    }

    private void apply(JSONObject form) {
        if (carrier != null) {
            carrier.setText(form.optString("carrier"));
            tracking.setText(form.optString("tracking"));
        }
        if (text != null) text.setText(form.optString("text"));
    }

    /**
     * Requires the host to be alive, this page's view to be the shown detail, and the language and
     * member to be unchanged since construction; otherwise every handler becomes a no-op.
     */
    private boolean current() {
        return !h.isFinishing() && !h.isDestroyed()
                && h.detail == view && language.equals(h.lang)
                && owner.equals(h.memberOwner(h.memberSession));
    }

    /**
     * Weaker than current(): same member and an active lease, whether or not the page is showing.
     */
    private boolean owned() {
        return owner.equals(h.memberOwner(h.memberSession))
                && OrderActionDraft.active(scope, lease);
    }

    private boolean running() { Job job = job(scope.key); return job != null && !job.done; }
    private boolean revisionBound() { return scope.action.equals("ship") || scope.action.equals("receive"); }
    /**
     * Only ship and receive are tied to the order revision; for example, base 4 against a reviewed
     * revision of 5 counts as changed and blocks a fresh submit.
     */
    private boolean revisionChanged() { return revisionBound() && reviewed != null && baseRevision != reviewed.optInt("revision"); }

    /**
     * Judged from the latest order. ship needs a seller with state confirmed or preparing and no
     * open aftersales; receive needs a buyer on a shipped order; return needs a buyer with no open
     * aftersales; the remaining action needs a seller and a return record for the target in one of
     * the listed states. A null order gives false.
     */
    private boolean allowed() {
        if (reviewed == null) return false;
        String role = reviewed.optString("role");
        String state = reviewed.optString("state");
        if (scope.action.equals("ship")) return role.equals("seller")
                && Arrays.asList("confirmed", "preparing").contains(state)
                && !MerchantDesk.openAftersales(reviewed);
        if (scope.action.equals("receive")) return role.equals("buyer") && state.equals("shipped");
        if (scope.action.equals("return")) return role.equals("buyer") && !MerchantDesk.openAftersales(reviewed);
        if (!role.equals("seller")) return false;
        JSONArray returns = reviewed.optJSONArray("returns");
        // Decides on the first record whose id equals the target; if none matches, the result is
        // false.
        for (int index = 0; returns != null && index < returns.length(); index++) {
            JSONObject record = returns.optJSONObject(index);
            if (record != null && scope.target.equals(record.optString("id")))
                return Arrays.asList("requested", "reviewing", "approved", "return_shipped", "return_received")
                        .contains(record.optString("state"));
        }
        return false;
    }

    /**
     * Compares trimmed form values with snapshot fields, which submit stored trimmed, so a form
     * carrier of " DHL" matches a snapshot carrier of "DHL". The text field is compared with note
     * for respond and reason otherwise; receive always matches.
     */
    private boolean same(JSONObject left, JSONObject right) {
        if (scope.action.equals("ship")) return left.optString("carrier").trim().equals(right.optString("carrier"))
                && left.optString("tracking").trim().equals(right.optString("tracking"));
        if (text != null) return left.optString("text").trim().equals(right.optString(
                scope.action.equals("respond") ? "note" : "reason"));
        return true;
    }

    /**
     * Returns true when nothing is dirty or the save succeeded, and false when changes remain
     * unsaved. It cancels the pending debounce first, so the same edits are not saved twice.
     */
    private boolean save() {
        handler.removeCallbacks(saveLater);
        if (!dirty) return true;
        if (unreadable || !owned()) return false;
        try {
            // A false return from the draft layer keeps dirty set without showing a message.
            if (!OrderActionDraft.save(h, scope, lease, form())) return false;
            dirty = false;
            capacityBlocked = false;
            localMessage = localize("saved");
            render();
            return true;
        } catch (Exception saveFailure) {
            saveFailure(saveFailure);
            return false;
        }
    }

    private void saveFailure(Exception saveFailure) {
        capacityBlocked = saveFailure instanceof OrderActionDraft.CapacityException;
        localMessage = capacityBlocked ? OrderRecordsCopy.t(language, "full")
                : localize("saveFailed");
        render();
    }

    /**
     * Returns true when this page is holding the navigation with a dialog and false when the
     * caller may proceed. The dialog appears only when the page is current and dirty and the save
     * failed.
     */
    boolean guardBack(Runnable navigate) {
        if (!current() || !dirty || save()) return false;
        if (backDialog != null && backDialog.isShowing()) return true;
        AlertDialog dialog = new AppDialogs.Builder(h).destructive()
                .setMessage(OrderRecordsCopy.t(language, "unsaved"))
                .setNegativeButton(OrderRecordsCopy.t(language, "stay"), null)
                .setPositiveButton(OrderRecordsCopy.t(language, "discard"), (dialogInterface, which) -> {
                    // Clearing dirty lets a navigate that re-enters guardBack pass straight
                    // through.
                    if (!current()) return;
                    dirty = false;
                    handler.removeCallbacks(saveLater);
                    navigate.run();
                }).create();
        dialog.setOnDismissListener(dismiss -> {
            // Clears the reference only if it still points to this dialog, not a newer one.
            if (backDialog == dialog) backDialog = null;
        });
        backDialog = dialog;
        dialog.show();
        return true;
    }

    private void openOrder() {
        // Passes itself as the navigation, so after a discard it reruns and goes ahead.
        if (!current() || guardBack(this::openOrder)) return;
        // Closes this overlay before opening the order screen.
        h.onBackPressed();
        PlusScreens.order(h, scope.sale);
    }

    /**
     * Re-reads the operation, since the worker or another page may have changed the draft, and
     * refreshes the order once for each finished job.
     */
    private void sync() {
        if (!current()) return;
        if (!owned()) {
            render();
            return;
        }
        try {
            if (!unreadable) operation = OrderActionDraft.read(h, scope).optJSONObject("operation");
        } catch (Exception readFailure) {
            unreadable = true;
        }
        Job job = job(scope.key);
        render();
        if (job != null && job.done && job != refreshedJob) {
            refreshedJob = job;
            refreshLatest();
        }
    }

    private void render() {
        // Does nothing until the submit button exists.
        if (submit == null) return;
        boolean localOwned = owned();
        boolean running = running();
        boolean uncertain = operation != null && operation.optString("phase").equals("uncertain");
        boolean settled = operation != null && !uncertain;
        for (EditText field : fields()) field.setEnabled(localOwned && !unreadable);
        String message = formMessage;
        // Status priority: inactive, unreadable, sending, the operation's phase, changed revision,
        // not allowed, and otherwise the last form message.
        if (!localOwned) message = localize("inactive");
        else if (unreadable) message = localize("unreadable");
        else if (running) message = localize("sending");
        else if (operation != null) {
            String phase = operation.optString("phase");
            // A confirmed operation shows "newer" when the form now differs from what was sent.
            if (phase.equals("confirmed")) {
                try {
                    message = localize(same(form(), operation.getJSONObject("snapshot"))
                            ? "confirmed" : "newer");
                } catch (Exception readFailure) {
                    message = localize("confirmed");
                }
            }
            else if (phase.equals("rejected")) message = localize("rejected");
            else {
                Job job = job(scope.key);
                // receiptFailed is shown only when this process saw the server accept but could
                // not record it; otherwise the state is uncertain.
                message = localize(job != null && job.serverConfirmed && !job.receiptSaved
                        ? "receiptFailed" : "uncertain");
            }
        } else if (revisionChanged()) message = localize("changed");
        else if (reviewed != null && !allowed()) message = localize("notAllowed");
        formStatus.setText(message);
        formStatus.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        localStatus.setText(localMessage);
        localStatus.setVisibility(localMessage.isEmpty() ? View.GONE : View.VISIBLE);
        submit.setText(running ? localize("sending")
                : uncertain ? localize("retry") : localize("submit"));
        // Hidden once the operation is confirmed or rejected.
        submit.setVisibility(settled ? View.GONE : View.VISIBLE);
        // Retrying an uncertain operation skips the order checks because it resends the stored
        // snapshot. A fresh submit needs an allowed action, an unchanged revision, no read in
        // progress and no failed last read.
        submit.setEnabled(localOwned && !unreadable && !running
                && (uncertain || (allowed() && !revisionChanged() && !latestLoading && !contextUnavailable)));
        original.setVisibility(operation != null && !unreadable ? View.VISIBLE : View.GONE);
        original.setEnabled(localOwned);
        original.setText(originalOpen ? localize("hideOriginal") : localize("original"));
        originalRows.setVisibility(original.getVisibility() == View.VISIBLE && originalOpen
                ? View.VISIBLE : View.GONE);
        // Empty when there is no operation; otherwise the snapshot's text, compared with
        // originalKey below.
        String key = operation == null ? "" : operation.optJSONObject("snapshot").toString();
        if (originalRows.getVisibility() == View.VISIBLE && !key.equals(originalKey)) {
            try {
                originalRows.removeAllViews();
                originalKey = key;
                JSONObject snapshot = operation.getJSONObject("snapshot");
                // ship shows carrier and tracking, text actions show the note or reason, and
                // receive shows only the intro note.
                if (scope.action.equals("ship")) {
                    fieldText(originalRows, OrderCopy.t(language, "carrier"), snapshot.getString("carrier"));
                    fieldText(originalRows, OrderCopy.t(language, "tracking"), snapshot.getString("tracking"));
                } else if (text != null) {
                    fieldText(originalRows, OrderCopy.t(language, "reason"), snapshot.getString(scope.action.equals("respond") ? "note" : "reason"));
                } else {
                    h.note(originalRows, localize("receiveIntro"));
                }
            } catch (Exception missingSnapshot) {
                originalRows.setVisibility(View.GONE);
            }
        }
        // Visible only after a live read with the action allowed, and then either when the
        // operation is settled or when there is no operation and the revision has changed.
        next.setVisibility((!settled && (operation != null || !revisionChanged()))
                || !reviewedLive || !allowed() ? View.GONE : View.VISIBLE);
        next.setEnabled(localOwned && !unreadable && !running && !latestLoading);
        records.setVisibility(capacityBlocked ? View.VISIBLE : View.GONE);
        records.setEnabled(localOwned && !running);
        // Disabled while uncertain, so an unresolved send keeps its record.
        clear.setEnabled(localOwned && !running && !uncertain);
        refresh.setEnabled(localOwned && !latestLoading);
        back.setEnabled(localOwned);
    }

    /**
     * Starts a new operation or retries an uncertain one. The operation is re-read from the draft
     * first, so a send started from elsewhere is not duplicated.
     */
    private void submit() {
        if (!current() || !owned() || unreadable || running()) return;
        try {
            operation = OrderActionDraft.read(h, scope).optJSONObject("operation");
            if (operation == null) {
                if (!allowed() || revisionChanged() || latestLoading || contextUnavailable) {
                    render();
                    return;
                }
                JSONObject values = form();
                // A fresh nonce is used for each new operation; a retry resends the stored
                // snapshot and therefore its original nonce.
                JSONObject body = new JSONObject().put("id", scope.target).put("nonce", PlusScreens.nonce());
                if (revisionBound()) body.put("revision", baseRevision);
                if (scope.action.equals("ship")) body.put("carrier", values.getString("carrier").trim())
                        .put("tracking", values.getString("tracking").trim());
                if (text != null) body.put(scope.action.equals("respond") ? "note" : "reason", values.getString("text").trim());
                try { OrderActionDraft.validate(scope, body); }
                catch (Exception invalid) {
                    formMessage = localize("invalid");
                    render();
                    return;
                }
                // The snapshot is stored in the draft as an uncertain operation before any network
                // call, so a crash or close still leaves a retryable record.
                operation = OrderActionDraft.freeze(h, scope, lease, values, body);
                capacityBlocked = false;
                dirty = false;
                handler.removeCallbacks(saveLater);
                localMessage = localize("saved");
            } else {
                if (!operation.getString("phase").equals("uncertain")) {
                    render();
                    return;
                }
                // A retry first flushes pending edits and aborts if that fails; the snapshot it
                // sends is the stored one.
                if (!save()) return;
            }
            // start returns at once if a job for this scope is still running.
            start(h, h.memberApi, owner, language, scope, operation.getJSONObject("snapshot"));
            formMessage = "";
            render();
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, 200);
        } catch (Exception error) {
            // Any failure, including a capacity error while freezing, is reported as a local save
            // failure.
            saveFailure(error);
        }
    }

    /**
     * Rebuilds the latest-order card: the status line, then a state badge and the amount only when
     * an order is known.
     */
    private void renderLatest() {
        latestRows.removeAllViews();
        latestStatus.setText(latestMessage);
        latestStatus.setVisibility(latestMessage.isEmpty() ? View.GONE : View.VISIBLE);
        if (reviewed == null) return;
        latestRows.addView(OrderPage.badge(h, reviewed.optString("state")),
                new LinearLayout.LayoutParams(-2, -2));
        fieldText(latestRows, OrderCopy.t(language, "amount"),
                h.money(reviewed.optString("currency"),
                        reviewed.optString("amount")));
    }

    /**
     * Ignored while a read is already in progress.
     */
    private void refreshLatest() {
        if (!current() || !owned() || latestLoading) return;
        latestLoading = true;
        reviewedLive = false;
        int generation = ++readGeneration;
        latestMessage = localize("latestLoading");
        renderLatest();
        render();
        IO.execute(() -> {
            try {
                JSONObject order = h.memberApi.plusRead(
                        "order", scope.sale, language, owner)
                        .getJSONObject("order");
                // Applied on the UI thread only if no newer refresh or detach has happened and the
                // page is still current and owned.
                h.ui(() -> {
                    if (generation != readGeneration || !current() || !owned()) return;
                    reviewed = order;
                    reviewedLive = true;
                    contextUnavailable = false;
                    latestLoading = false;
                    latestMessage = localize("latestRead");
                    renderLatest();
                    render();
                });
            } catch (Exception error) {
                // On failure the previous order is kept, but contextUnavailable blocks a fresh
                // submit until a later read succeeds.
                h.ui(() -> {
                    if (generation != readGeneration || !current() || !owned()) return;
                    latestLoading = false;
                    contextUnavailable = true;
                    latestMessage = localize("latestFailed");
                    renderLatest();
                    render();
                });
            }
        });
    }

    /**
     * Starts a follow-up draft on the latest revision. The current form is kept unless it equals a
     * confirmed snapshot, in which case it is emptied; for example, after a confirmed ship the
     * form resets, but a newly typed tracking number is kept.
     */
    private void next() {
        if (!current() || !owned() || unreadable || running()
                || !reviewedLive || latestLoading || !allowed()) return;
        try {
            JSONObject values = form();
            if (operation != null && operation.optString("phase").equals("confirmed")
                    && same(values, operation.getJSONObject("snapshot"))) {
                values = OrderActionDraft.form();
            }
            // The draft is rebased on the reviewed revision, and the old operation is dropped.
            OrderActionDraft.next(h, scope, lease, values, reviewed.optInt("revision"));
            operation = null;
            baseRevision = reviewed.optInt("revision");
            loading = true;
            apply(values);
            loading = false;
            dirty = false;
            handler.removeCallbacks(saveLater);
            formMessage = "";
            localMessage = localize("saved");
            // Reset so the original rows are rebuilt for the next operation.
            originalKey = "";
            render();
        } catch (Exception error) {
            localMessage = localize("saveFailed");
            render();
        }
    }

    /**
     * Refuses while a job runs or while the operation is uncertain; clearing happens only after
     * confirmation in a destructive dialog.
     */
    private void clear() {
        if (!current() || !owned() || running()) return;
        if (operation != null && operation.optString("phase").equals("uncertain")) return;
        new AppDialogs.Builder(h).destructive()
                .setMessage(localize("clearConfirm"))
                .setNegativeButton(h.t("cancel"), null)
                .setPositiveButton(h.t("ok"), (dialogInterface, which) -> {
                    // Checked again because the state may have changed while the dialog was open.
                    if (!current() || !owned() || running()) return;
                    try {
                        OrderActionDraft.clear(h, scope, lease, unreadable);
                        handler.removeCallbacks(saveLater);
                        operation = null;
                        unreadable = false;
                        capacityBlocked = false;
                        loading = true;
                        apply(OrderActionDraft.form());
                        loading = false;
                        dirty = false;
                        formMessage = "";
                        localMessage = "";
                        // Falls back to the scope's revision when no order has been read.
                        baseRevision = reviewed == null ? scope.revision : reviewed.optInt("revision");
                        originalKey = "";
                        render();
                    } catch (Exception error) {
                        localMessage = localize("saveFailed");
                        render();
                    }
                }).show();
    }
}
