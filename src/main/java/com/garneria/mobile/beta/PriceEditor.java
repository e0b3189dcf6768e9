/*
 * Builds and runs a modal sheet where the signed-in member reviews a listing's price and changes
 * its mode, amount and currency, then confirms and writes the change through the member API. A
 * static map holds at most one live editor per activity. Each editor captures the member, epoch,
 * language, detail view and gallery when it is created, and treats any later change in them as
 * leaving scope. Reads and writes run on a private single-thread executor and report back through
 * host.ui, where a generation counter throws away results from superseded requests. A write is
 * stored as a pending request with a nonce, and a follow-up read that carries that nonce decides
 * whether the write landed. On dismissal, the gallery is given the settled price or told that the
 * price is uncertain.
 */
package com.garneria.mobile.beta;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Sheet in which the listing's owner reviews and changes its asking price. */
final class PriceEditor {
    /**
     * Spinner entries in display order; the first snapshot's currency is selected by its index
     * here, and Snapshot rejects any currency not in this array.
     */
    private static final String[] CURRENCIES = {"CNY", "HKD", "USD", "TWD", "EUR", "GBP"};
    /**
     * Weak keys and weak values, so this map keeps neither a finished activity nor a dismissed
     * editor alive.
     */
    private static final Map<MainActivity, WeakReference<PriceEditor>> OPEN = new WeakHashMap<>();
    private final MainActivity host;
    private final String id;
    private final String language;
    private final String owner;
    private final long epoch;
    /**
     * scope() compares this by identity, so replacing host.detail ends this editor's scope.
     */
    private final View original;
    private final ProductGallery gallery;
    /**
     * A single thread runs this editor's read and write tasks one at a time, in submission order;
     * it is shut down when the sheet is dismissed.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    private Dialog dialog;
    private TextView current;
    private TextView status;
    private CheckBox quote;
    private EditText amount;
    private Spinner currency;
    private Button save;
    private Button verify;
    private Button another;
    /**
     * Set in the dismiss listener; from then on scope() and active() report false.
     */
    private volatile boolean closed;
    /**
     * True while a read or write task is in flight; read() refuses to start another.
     */
    private boolean busy;
    /**
     * True only after the most recent read succeeded; it is cleared while loading and on failure.
     */
    private boolean ready;
    /**
     * A write was sent, but no read has yet confirmed it as matched.
     */
    private boolean unresolved;
    /**
     * The last request failed in a way that disables editing until a successful read clears it.
     */
    private boolean blocked;
    /**
     * A confirmation dialog is open; this guards against stacking a second one from review() or
     * leave().
     */
    private boolean prompting;
    /**
     * Set once a read has confirmed this editor's write, so the feed is refreshed on dismissal.
     */
    private boolean confirmedWrite;
    /**
     * Last validated snapshot; null until the first successful read, which also fills the form.
     */
    private Snapshot baseline;
    /**
     * The exact write request, including its nonce. It is non-null from submit() until a read
     * confirms it, the server rejects it, or the owner starts a new change.
     */
    private JSONObject pending;
    /**
     * Revision the server returned for the pending write, or 0; the follow-up read must be at
     * least this new.
     */
    private int pendingRevision;
    /**
     * Incremented by every request and by dismissal; callbacks compare it with the token they
     * captured.
     */
    private int generation;
    /**
     * Last form key seen by edited(); listener calls that leave the key unchanged are dropped.
     */
    private String observed = "";

    /**
     * Snapshots the member, epoch, language, detail view and gallery at this moment; scope() and
     * the dismiss listener later compare them with the host's live values.
     */
    private PriceEditor(MainActivity activity, String listingId) {
        host = activity;
        id = listingId;
        language = activity.lang;
        owner = activity.memberOwner(activity.memberSession);
        epoch = activity.memberEpoch();
        original = activity.detail;
        gallery = activity.productGallery;
    }

    static void show(MainActivity activity, JSONObject launch) {
        // requireMember is given a callback that reruns show; when it returns false, nothing opens
        // now.
        if (!activity.requireMember(() -> show(activity, launch))) {
            return;
        }
        // An editor that is still showing and in scope stays open, and this launch is ignored even
        // if it names another listing. One that is out of scope is dismissed and replaced.
        PriceEditor existing = OPEN.containsKey(activity) ? OPEN.get(activity).get() : null;
        if (existing != null && existing.dialog.isShowing()) {
            if (existing.scope()) {
                return;
            }
            existing.dialog.dismiss();
        }
        String listingId = launch.optString("platform_listing");
        // Only a 32-character lowercase hex id is accepted; anything else shows the unavailable
        // toast and opens nothing.
        if (!listingId.matches("[a-f0-9]{32}")) {
            activity.toast(PriceCopy.t(activity.lang, "unavailable"));
            return;
        }
        PriceEditor editor = new PriceEditor(activity, listingId);
        OPEN.put(activity, new WeakReference<>(editor));
        editor.open();
    }

    private String translate(String key) {
        return PriceCopy.t(language, key);
    }

    /**
     * True only while this editor is open, the activity is neither destroyed nor finishing, and
     * the owner, epoch, language and detail view all equal the values captured at creation.
     */
    private boolean scope() {
        return !closed
                && !host.isDestroyed()
                && !host.isFinishing()
                && owner.equals(host.memberOwner(host.memberSession))
                && epoch == host.memberEpoch()
                && language.equals(host.lang)
                && host.detail == original;
    }

    /**
     * Adds a showing dialog to scope(); every callback that touches this editor's state checks it
     * first.
     */
    private boolean active() {
        return scope() && dialog != null && dialog.isShowing();
    }

    /**
     * Builds the current-price card, the proposal card (quote checkbox, amount, currency), the
     * status line and three buttons. It then wires the listeners and dismissal handling and starts
     * the first read.
     */
    private void open() {
        LinearLayout content = host.column();
        content.setTag("merchant-price-editor");

        LinearLayout currentCard = host.card();
        currentCard.setPadding(host.dp(16), host.dp(14), host.dp(16), host.dp(14));
        TextView currentLabel = host.text(translate("current"), 11, true);
        currentLabel.setTextColor(0xff66636e);
        currentCard.addView(currentLabel);
        LinearLayout currentRow = new LinearLayout(host);
        currentRow.setGravity(Gravity.CENTER_VERTICAL);
        current = host.text(translate("loading"), 21, true);
        current.setTag("merchant-price-current");
        current.setTextIsSelectable(true);
        currentRow.addView(current, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        currentCard.addView(currentRow);
        host.addCard(content, currentCard);

        LinearLayout proposal = host.card();
        proposal.setPadding(host.dp(16), host.dp(14), host.dp(16), host.dp(14));
        proposal.addView(StudioUi.section(host, translate("proposal"), "price"));
        TextView legacyWarning = host.text(translate("notice"), 12, false);
        legacyWarning.setTextColor(0xff66636e);
        proposal.addView(legacyWarning);

        quote = new CheckBox(host);
        quote.setText(translate("quote"));
        quote.setTag("merchant-price-quote");
        quote.setTextSize(13);
        quote.setTextLocale(MarketPresentation.locale(language));
        quote.setMinimumHeight(host.dp(48));
        quote.setPadding(0, host.dp(4), 0, host.dp(4));
        proposal.addView(quote, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(host);
        LinearLayout amountColumn = host.column();
        LinearLayout currencyColumn = host.column();
        amount = host.memberField(amountColumn, translate("amount"), false, 30);
        amount.setTag("merchant-price-input");
        MoneyField.configure(amount, language);
        StudioUi.field(amount);
        currency = ChoiceControl.add(host, currencyColumn, ChoiceControl.currencyLabel(language), "merchant-price-currency",
                CURRENCIES, true);
        row.addView(amountColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(currencyColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ContentField.pair(row, amountColumn, currencyColumn, host.dp(10));
        proposal.addView(row);
        host.addCard(content, proposal);

        status = host.text(translate("loading"), 13, false);
        status.setTag("merchant-price-status");
        // Live region mode 1 is polite, so screen readers announce status changes without
        // interrupting.
        status.setAccessibilityLiveRegion(1);
        status.setPadding(host.dp(4), host.dp(8), host.dp(4), host.dp(8));
        content.addView(status);

        save = host.button(translate("save"), true, this::review);
        save.setTag("merchant-price-save");
        LinearLayout footer = host.column();
        footer.addView(save, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Verify also re-sends a pending write's nonce, which makes it the way to check a write
        // whose outcome was uncertain.
        verify = host.button(translate("verify"), false, () -> read(false));
        verify.setTag("merchant-price-verify");
        InnerControls.quiet(verify);
        verify.setTextSize(12);
        verify.setPadding(host.dp(10), host.dp(8), host.dp(10), host.dp(8));
        LinearLayout.LayoutParams verifyLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        verifyLayout.leftMargin = host.dp(8);
        currentRow.addView(verify, verifyLayout);
        another = host.button(translate("newChange"), false, () -> {
            // Offered only once a read has succeeded on an editable snapshot. It abandons the
            // unresolved write and keeps the form values, so the owner can submit a fresh change.
            if (!active() || busy || !ready || baseline == null || !baseline.editable) {
                return;
            }
            pending = null;
            pendingRevision = 0;
            unresolved = false;
            blocked = false;
            status.setText(translate("retained"));
            controls();
        });
        another.setTag("merchant-price-new-change");
        content.addView(another, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // All three inputs route to edited(), which ignores calls that leave the form key
        // unchanged.
        amount.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { edited(); }
        });
        quote.setOnCheckedChangeListener((button, checked) -> edited());
        currency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { edited(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        dialog = NativePages.sheet(host, translate("title"), content, footer);
        // The sheet cannot be cancelled, so back and outside taps cannot close it silently; the
        // close control and back both go through leave().
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        View close = dialog.getWindow().getDecorView().findViewWithTag("native-sheet-close");
        if (close != null) {
            close.setOnClickListener(view -> leave());
        }
        dialog.setOnKeyListener((keyDialog, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                return false;
            }
            // Back is consumed on both down and up, but leave() runs only on up, so one press
            // prompts once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                leave();
            }
            return true;
        });
        // Every way of closing the sheet passes here. Marking it closed and bumping the generation
        // makes any in-flight callback drop its result, and shutdown lets queued tasks finish
        // while refusing new ones.
        dialog.setOnDismissListener(finished -> {
            closed = true;
            generation++;
            ioExecutor.shutdown();
            // The entry is removed only if it still points at this editor, because show may
            // already have registered a replacement.
            WeakReference<PriceEditor> entry = OPEN.get(host);
            if (entry != null && entry.get() == this) {
                OPEN.remove(host);
            }
            // The gallery is updated only when the context is unchanged and the same gallery is
            // still attached to the host.
            if (!host.isDestroyed()
                    && !host.isFinishing()
                    && owner.equals(host.memberOwner(host.memberSession))
                    && epoch == host.memberEpoch()
                    && language.equals(host.lang)
                    && host.detail == original
                    && gallery != null
                    && host.productGallery == gallery) {
                // With a write pending or unresolved, the shown price may be wrong, so the gallery
                // is told it is uncertain. Otherwise a settled, idle read's snapshot is handed
                // over.
                if (pending != null || unresolved) {
                    gallery.priceUncertain(id);
                } else if (ready && !busy && baseline != null) {
                    gallery.priceChanged(baseline.json());
                }
                if (confirmedWrite) {
                    host.refreshFeed();
                }
            }
        });
        // Seeds observed before the first read, so listener calls that do not change the form are
        // dropped.
        observed = key();
        controls();
        read(true);
    }

    /**
     * Uses the currency|mode|number layout of Snapshot.key(), so dirty() can compare the two
     * strings directly. Quote mode drops the amount. For example, USD fixed with priceInput giving
     * 12.50 yields USD|fixed|12.5.
     */
    private String key() {
        String numericInput = quote.isChecked() ? "" : MarketPresentation.priceInput(amount.getText().toString(), language);
        return currency.getSelectedItem() + "|" + (quote.isChecked() ? "quote" : "fixed") + "|" + numberKey(numericInput);
    }

    /**
     * Strips trailing zeros and prints without an exponent, so 12.50 becomes 12.5 and 100.00
     * becomes 100 rather than 1E+2. Text BigDecimal cannot parse is returned as is and still
     * compares by text.
     */
    private static String numberKey(String value) {
        try {
            return new java.math.BigDecimal(value).stripTrailingZeros().toPlainString();
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Always false before the first snapshot, so nothing counts as an unsaved change until a read
     * succeeds.
     */
    private boolean dirty() {
        return baseline != null && !key().equals(baseline.key());
    }

    /**
     * When the key really changed, clears the amount error and refreshes the status line. While a
     * request is running, blocked or unresolved, the status is left as those paths set it.
     */
    private void edited() {
        String next = key();
        if (next.equals(observed)) {
            return;
        }
        observed = next;
        amount.setError(null);
        if (!busy && !blocked && !unresolved) {
            status.setText(dirty() ? translate("retained") : "");
        }
        controls();
    }

    private void controls() {
        // Editing needs an editable snapshot with nothing in flight, blocked, unresolved or
        // pending; save also needs a change from the baseline.
        boolean loaded = ready && baseline != null && baseline.editable && !busy && !blocked && !unresolved && pending == null;
        status.setVisibility(status.getText().length() == 0 ? View.GONE : View.VISIBLE);
        quote.setEnabled(loaded);
        amount.setEnabled(loaded && !quote.isChecked());
        currency.setEnabled(loaded);
        save.setEnabled(loaded && dirty());
        // Verify stays enabled while blocked, so a failed load or uncertain write can be retried.
        verify.setEnabled(!busy && scope());
        // The new-change button appears only for an unresolved write on an editable snapshot that
        // was read successfully.
        another.setVisibility(unresolved && ready && baseline != null && baseline.editable ? View.VISIBLE : View.GONE);
        another.setEnabled(!busy);
    }

    private void read(boolean initialLoad) {
        if (!active() || busy) {
            return;
        }
        // ready is cleared while loading, so no edit or save can act on a baseline about to be
        // replaced.
        busy = true;
        ready = false;
        status.setText(translate(pending == null ? "loading" : "saving"));
        controls();
        // Results from an older request are ignored once the generation moves on.
        int token = ++generation;
        // A pending write's nonce goes into the read body. expectedRevision is the larger of the
        // accepted write revision and the baseline; for example, baseline 4 and accepted 5 give 5,
        // so an older snapshot is refused.
        JSONObject expectedWrite = pending;
        String nonce = expectedWrite == null ? "" : expectedWrite.optString("nonce");
        int expectedRevision = Math.max(pendingRevision, baseline == null ? 0 : baseline.revision);
        ioExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("listing_id", id);
                if (!nonce.isEmpty()) {
                    body.put("nonce", nonce);
                }
                JSONObject object = host.memberApi.merchantRead("price_status", body, language, owner).getJSONObject("price");
                Snapshot snapshot = Snapshot.read(object, id);
                // Without a nonce, a matched flag cannot refer to this editor's write, so the
                // response is treated as invalid.
                if (nonce.isEmpty() && snapshot.matched) {
                    throw new IOException("Invalid price match");
                }
                validateRead(snapshot, expectedRevision, expectedWrite);
                host.ui(() -> {
                    if (!active() || token != generation) {
                        return;
                    }
                    // The form is filled only from the first snapshot; later reads update the
                    // current price but keep what the owner typed, and observed is resynced
                    // afterwards.
                    boolean firstSnapshot = baseline == null;
                    baseline = snapshot;
                    busy = false;
                    ready = true;
                    blocked = false;
                    current.setText(snapshot.display(host, language));
                    if (firstSnapshot) {
                        quote.setChecked(snapshot.mode.equals("quote"));
                        amount.setText(MarketPresentation.editingAmount(snapshot.amount, language));
                        currency.setSelection(java.util.Arrays.asList(CURRENCIES).indexOf(snapshot.currency));
                        observed = key();
                    }
                    // Only a read carrying the nonce that is still pending can settle it. Saved is
                    // shown only when the snapshot equals the proposal and the form still matches
                    // the baseline; otherwise retained is shown.
                    if (!nonce.isEmpty() && pending != null && nonce.equals(pending.optString("nonce"))) {
                        if (snapshot.matched) {
                            boolean exactSnapshot = snapshot.matches(pending);
                            pending = null;
                            pendingRevision = 0;
                            unresolved = false;
                            confirmedWrite = true;
                            status.setText(translate(exactSnapshot && !dirty() ? "saved" : "retained"));
                        } else {
                            // Not matched: the write may not have landed, so pending is kept, and
                            // Verify or new change become the ways forward.
                            unresolved = true;
                            status.setText(translate("unresolved"));
                        }
                    } else {
                        unresolved = false;
                        status.setText(!snapshot.editable
                                ? translate("unavailable")
                                : firstSnapshot || !dirty() ? "" : translate("retained"));
                    }
                    // A non-editable snapshot always ends with the unavailable message, whatever
                    // was set above.
                    if (!snapshot.editable) {
                        status.setText(translate("unavailable"));
                    }
                    controls();
                });
            } catch (Exception exception) {
                // Any failure blocks editing until a later read succeeds. A pending write makes
                // the message uncertain; otherwise a product_unavailable rejection or a general
                // load error is reported.
                host.ui(() -> {
                    if (!active() || token != generation) {
                        return;
                    }
                    busy = false;
                    ready = false;
                    blocked = true;
                    status.setText(translate(pending != null ? "uncertain"
                            : exception instanceof NativeApi.Rejected
                                    && ((NativeApi.Rejected) exception).reason.equals("product_unavailable")
                            ? "unavailable" : "loadError"));
                    controls();
                });
            }
        });
    }

    /**
     * A fixed amount must be 1 to 8 integer digits with no leading zero, up to 2 decimals, and
     * above zero. For example, 0.00 fails on sign, 012 on format and 123456789 on length. Quote
     * mode sends an empty amount with the baseline revision.
     */
    private JSONObject proposal() throws Exception {
        String value = quote.isChecked() ? "" : MarketPresentation.priceInput(amount.getText().toString(), language);
        if (!quote.isChecked() && (!value.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,2})?")
                || new java.math.BigDecimal(value).signum() <= 0)) {
            throw new IOException("Invalid amount");
        }
        return new JSONObject().put("listing_id", id)
                .put("revision", String.valueOf(baseline.revision))
                .put("amount", value)
                .put("currency", currency.getSelectedItem().toString())
                .put("price_mode", quote.isChecked() ? "quote" : "fixed");
    }

    private void review() {
        // Out of scope: save is turned off and the account message is shown instead of a prompt.
        if (!active()) {
            status.setText(translate("account"));
            save.setEnabled(false);
            return;
        }
        // Repeats the guards of controls(), because a click can arrive after the state has
        // changed.
        if (busy || blocked || unresolved || pending != null || !ready || baseline == null || !baseline.editable || !dirty() || prompting) {
            return;
        }
        JSONObject reviewed;
        try {
            reviewed = proposal();
        } catch (Exception exception) {
            amount.setError(translate("invalid"));
            amount.requestFocus();
            status.setText(translate("invalid"));
            return;
        }
        // Captured so that a confirmation tapped after another request started, or after the sheet
        // closed, does nothing.
        final int expectedGeneration = generation;
        String effect = reviewed.optString("price_mode").equals("quote")
                ? translate("quote")
                : host.money(reviewed.optString("currency"), reviewed.optString("amount"));
        String message = translate("current") + "\n" + baseline.display(host, language)
                + "\n\n" + translate("proposal") + "\n" + effect;
        // A currency different from the current price adds an extra notice to the confirmation.
        if (!reviewed.optString("currency").equals(baseline.currency)) {
            message += "\n\n" + translate("currencyNotice");
        }
        prompting = true;
        AlertDialog confirm = new AppDialogs.Builder(host)
                .setTitle(translate("confirm"))
                .setMessage(message)
                .setNegativeButton(host.t("cancel"), null)
                .setPositiveButton(translate("save"), (confirmDialog, which) -> {
                    if (active() && expectedGeneration == generation && !busy && !blocked) {
                        submit(reviewed);
                    }
                }).create();
        confirm.setOnDismissListener(finished -> prompting = false);
        confirm.show();
    }

    /**
     * Copies the proposal through its JSON text and adds a nonce made from a random UUID without
     * dashes. The copy becomes pending before the call, so a request that ends without an answer
     * still leaves a write to verify.
     */
    private void submit(JSONObject proposal) {
        JSONObject request;
        try {
            request = pending = new JSONObject(proposal.toString()).put("nonce", java.util.UUID.randomUUID().toString().replace("-", ""));
        } catch (org.json.JSONException exception) {
            return;
        }
        pendingRevision = 0;
        busy = true;
        status.setText(translate("saving"));
        controls();
        int token = ++generation;
        ioExecutor.execute(() -> {
            try {
                JSONObject object = host.memberApi.merchantWrite("price", request, language, owner).getJSONObject("price");
                // The response must carry a newer revision and echo the currency, amount and mode;
                // otherwise the outcome is handled as unknown.
                validateWrite(object, request);
                int accepted = revision(object);
                host.ui(() -> {
                    if (active() && token == generation) {
                        // The accepted revision becomes the floor for the follow-up read, which
                        // carries the nonce. busy is cleared first because read() returns early
                        // while busy.
                        pendingRevision = accepted;
                        busy = false;
                        read(false);
                    }
                });
            } catch (Exception exception) {
                host.ui(() -> {
                    if (!active() || token != generation) {
                        return;
                    }
                    busy = false;
                    // A rejection is definite, so pending is dropped. Only invalid_price keeps
                    // editing open; conflicts and other reasons block until a fresh read.
                    if (exception instanceof NativeApi.Rejected) {
                        String reason = ((NativeApi.Rejected) exception).reason;
                        pending = null;
                        pendingRevision = 0;
                        blocked = !reason.equals("invalid_price");
                        status.setText(translate(reason.equals("revision_conflict") || reason.equals("request_changed")
                                ? "conflict"
                                : reason.equals("invalid_price") ? "invalid" : "unavailable"));
                    } else {
                        // Any other error leaves the write's fate unknown, so pending is kept and
                        // the sheet stays blocked until Verify reads with its nonce.
                        unresolved = true;
                        ready = false;
                        blocked = true;
                        status.setText(translate("uncertain"));
                    }
                    controls();
                });
            }
        });
    }

    /**
     * Takes the value as a number or string through toString. It must be 1 to 10 digits without a
     * leading zero and at most Integer.MAX_VALUE; for example, 0 and 07 fail the pattern, and
     * 4294967295 passes it but fails the range check.
     */
    private static int revision(JSONObject object) throws Exception {
        String value = object.get("revision").toString();
        if (!value.matches("[1-9][0-9]{0,9}")) {
            throw new IOException("Invalid revision");
        }
        long result = Long.parseLong(value);
        if (result > Integer.MAX_VALUE) {
            throw new IOException("Invalid revision");
        }
        return (int) result;
    }

    /**
     * Rejects a snapshot older than expected. It also rejects one that reports the write matched
     * but whose revision is not beyond the revision the write was based on, for example a write
     * based on 4 matched at revision 4.
     */
    static void validateRead(Snapshot snapshot, int expectedRevision, JSONObject expectedWrite) throws Exception {
        if (snapshot.revision < expectedRevision
                || (expectedWrite != null && snapshot.matched
                && snapshot.revision <= revision(expectedWrite))) {
            throw new IOException("Stale owner price revision");
        }
    }

    /**
     * Example: a request at revision 4 for USD, fixed, 12.50 passes against a result with revision
     * 5, USD, 12.5 and asking_price; revision 4 or quote_required would fail.
     */
    private static void validateWrite(JSONObject result, JSONObject expected) throws Exception {
        if (revision(result) <= Integer.parseInt(expected.getString("revision"))
                || !expected.getString("currency").equals(result.getString("currency"))
                || !numberKey(expected.getString("amount")).equals(numberKey(result.getString("amount")))
                || !result.getString("price_status").equals(expected.getString("price_mode").equals("quote")
                ? "quote_required" : "asking_price")) {
            throw new IOException("Invalid price confirmation");
        }
    }

    /**
     * Closes at once when nothing is changed, pending or unresolved. Otherwise it asks first, with
     * the leave-pending message whenever a write is pending or unresolved. It does nothing while
     * another confirmation is open.
     */
    private void leave() {
        if (prompting) {
            return;
        }
        if (pending == null && !unresolved && !dirty()) {
            dialog.dismiss();
            return;
        }
        prompting = true;
        AlertDialog confirm = new AppDialogs.Builder(host)
                .setTitle(translate("discardTitle"))
                .setMessage(translate(pending == null && !unresolved ? "discard" : "leavePending"))
                .setNegativeButton(host.t("cancel"), null)
                .setPositiveButton(translate("leave"), (confirmDialog, which) -> dialog.dismiss())
                .create();
        confirm.setOnDismissListener(finished -> prompting = false);
        confirm.show();
    }

    /**
     * Validated server view of one listing's price; read() stores it as the baseline, and the
     * gallery receives it through json().
     */
    static final class Snapshot {
        final String id;
        final int revision;
        final String amount;
        final String currency;
        final String mode;
        final String state;
        final boolean editable;
        final boolean matched;

        /**
         * Throws on a different listing id, an unknown currency or mode, a mode that disagrees
         * with whether the amount is empty, an amount outside the proposal() format, or can_edit
         * or matched not being real booleans.
         */
        private Snapshot(JSONObject object, String expectedId) throws Exception {
            id = object.getString("listing_id");
            if (!expectedId.equals(id)) {
                throw new IOException("Wrong listing");
            }
            revision = PriceEditor.revision(object);
            amount = object.getString("amount");
            currency = object.getString("currency");
            mode = object.getString("price_mode");
            state = object.getString("state");
            if (!java.util.Arrays.asList(CURRENCIES).contains(currency)
                    || !java.util.Arrays.asList("fixed", "quote").contains(mode)
                    || !mode.equals(amount.isEmpty() ? "quote" : "fixed")
                    || (!amount.isEmpty() && (!amount.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,2})?")
                    || new java.math.BigDecimal(amount).signum() <= 0))
                    || !(object.get("can_edit") instanceof Boolean)
                    || !(object.get("matched") instanceof Boolean)) {
                throw new IOException("Invalid price snapshot");
            }
            // Editable needs the server's permission and a published or off_shelf state; any other
            // state leaves the form locked.
            editable = object.getBoolean("can_edit")
                    && java.util.Arrays.asList("published", "off_shelf").contains(state);
            matched = object.getBoolean("matched");
        }

        static Snapshot read(JSONObject object, String expectedId) throws Exception {
            return new Snapshot(object, expectedId);
        }

        /**
         * Same layout as PriceEditor.key(); a quote snapshot's empty amount passes through
         * numberKey unchanged.
         */
        String key() {
            return currency + "|" + mode + "|" + numberKey(amount);
        }

        String display(MainActivity host, String language) {
            return mode.equals("quote")
                    ? PriceCopy.t(language, "quote") + " · " + currency
                    : host.money(currency, amount);
        }

        /**
         * Compares the currency, mode and normalized amount, so 12.5 matches a proposal of 12.50.
         */
        boolean matches(JSONObject proposal) {
            return currency.equals(proposal.optString("currency"))
                    && mode.equals(proposal.optString("price_mode"))
                    && numberKey(amount).equals(numberKey(proposal.optString("amount")));
        }

        /**
         * public_available is true only for a published, editable listing, and price_status maps
         * the mode the same way validateWrite expects.
         */
        JSONObject json() {
            JSONObject object = new JSONObject();
            try {
                object.put("listing_id", id)
                        .put("revision", revision)
                        .put("amount", amount)
                        .put("currency", currency)
                        .put("state", state)
                        .put("public_available", state.equals("published") && editable)
                        .put("price_status", mode.equals("quote") ? "quote_required" : "asking_price");
            } catch (org.json.JSONException ignored) {
                // Static, finite keys; this cannot throw for these values.
            }
            return object;
        }
    }
}
