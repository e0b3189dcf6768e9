/*
 * Builds and drives a screen for submitting a correction to a report record: a form for photo
 * number, type, part, value and reason, backed by a locally stored draft, plus a history list
 * fetched from the server. Edits are saved into the draft after a short pause. Submitting freezes
 * a snapshot into the draft's operation and queues it on a static single-thread executor, whose
 * Job flags the page polls through tick. Jobs sit in a static map keyed by draft owner, so a page
 * reopened for the same owner sees the send already in flight instead of starting another. Actions
 * first check usable() and owned(), and render() sets every control from the flags and the
 * operation.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CorrectionPage {
    /**
     * One background thread serves both submissions and history loads for every page, so requests
     * run one at a time in queue order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Accessed only under the class lock through job, forget and start; the flags inside each Job
     * are volatile because the executor thread writes them while the main thread reads them.
     */
    private static final Map<String, Job> JOBS = new HashMap<>();

    // Progress of one submission, shared by every page opened for the same draft owner.
    private static final class Job {
        /**
         * Set once the response's result has passed CorrectionDraft.validateResult.
         */
        volatile boolean serverConfirmed;

        /**
         * Holds what CorrectionDraft.confirmed returned; serverConfirmed true with this false
         * makes render show the receiptFailed message.
         */
        volatile boolean receiptSaved;

        /**
         * Set in the finally block whether the send succeeded, threw, or stopped early because the
         * owner changed; running() and forget() both key off it.
         */
        volatile boolean done;
    }

    /**
     * Returns null when no submission was started for this owner or forget has removed it.
     */
    private static synchronized Job job(String owner) {
        return JOBS.get(owner);
    }

    /**
     * Removes only a finished job, or a null entry; a job still running stays, so every page for
     * this owner keeps reporting it as busy.
     */
    private static synchronized void forget(String owner) {
        Job job = JOBS.get(owner);

        if (job == null || job.done) {
            JOBS.remove(owner);
        }
    }

    // Sends the frozen snapshot in the background; a job still running for this owner is not restarted.
    private static synchronized void start(final Context context, final String owner, final String id, final JSONObject operation) throws Exception {
        // A finished job is replaced by a fresh one, so a retry starts a new send.
        Job existing = JOBS.get(owner);

        if (existing != null && !existing.done) {
            return;
        }

        // The background task keeps the application context rather than the context passed in.
        final Context application = context.getApplicationContext();
        // Copied through its string form, so later changes to the caller's operation object cannot
        // alter what this task uses.
        final JSONObject frozen = new JSONObject(operation.toString());
        final Job fresh = new Job();
        // Registered before the task is queued, so running() is already true when start returns.
        JOBS.put(owner, fresh);

        IO.execute(() -> {
            try {
                // If the draft for this record now belongs to another owner, nothing is sent and
                // the job just finishes.
                if (!owner.equals(CorrectionDraft.owner(application, id))) {
                    return;
                }

                NativeApi api = new NativeApi();
                JSONObject request = new JSONObject().put("id", id);
                // The request holds only the record id; the frozen snapshot is handed over through
                // the feedback callback.
                JSONObject response = (JSONObject) ReportAccess.read(application, api, request, feedback -> api.reportFeedback(id, feedback, frozen));
                JSONObject result = response.getJSONObject("result");
                CorrectionDraft.validateResult(result);
                fresh.serverConfirmed = true;

                // Ownership is checked again because it can change while the request is in flight;
                // if it did, receiptSaved stays false.
                if (owner.equals(CorrectionDraft.owner(application, id))) {
                    fresh.receiptSaved = CorrectionDraft.confirmed(application, owner, frozen.getString("nonce"), result);
                }
            } catch (Exception ignored) {
            } finally {
                // Exceptions are dropped, so the page learns the outcome only from these flags and
                // from the operation's phase in the draft.
                fresh.done = true;
            }
        });
    }

    /**
     * Indexed by the spinner position stored as the form's type, so its order must match the types
     * array built in the constructor: detail, text, brand.
     */
    private static final String[] FIELDS = new String[]{"detail", "ocr", "brand"};

    final String id;
    final String language;
    final LinearLayout body;
    final View view;

    final Spinner type;
    final EditText photo;
    final EditText part;
    final EditText value;
    final EditText reason;
    final Button submit;
    final Button next;
    final Button clear;
    final Button refresh;
    final Button original;
    final TextView formStatus;
    final TextView draftStatus;
    final TextView historyStatus;

    final MainActivity h;

    final JSONObject record;

    final LinearLayout historyRows;
    final LinearLayout originalRows;

    /**
     * Runs the debounced save and the 200 ms poll on the main thread; close() removes everything
     * posted here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Polling stops once the page is closed, the activity is ending, the language has
            // changed or the view is off screen; onAttachedToWindow starts it again.
            if (!usable() || !view.isAttachedToWindow()) {
                return;
            }

            // busy is read before sync, so the tick that sees the job finish still runs sync once,
            // which reloads the history, and then stops.
            boolean busy = running();
            sync();

            if (busy) {
                handler.postDelayed(this, 200);
            }
        }
    };

    private final Runnable saveLater = this::save;

    /**
     * owner and lease stay empty when the constructor's draft calls fail; an empty owner makes
     * owned() false.
     */
    private String owner = "";

    private String lease = "";

    /**
     * Re-read from the draft by sync and submit; null means nothing has been frozen yet, and phase
     * "confirmed" marks a send that went through.
     */
    private JSONObject operation;

    private String draftMessage = "";

    private String formMessage = "";

    private boolean originalOpen;

    private boolean closed;

    /**
     * Makes changed() ignore the text and selection events fired while apply() fills the fields,
     * so loading a draft does not mark it dirty.
     */
    private boolean loading = true;

    private boolean dirty;

    /**
     * Nothing in this class clears missing; unreadable is reset only by clear. Both block editing,
     * saving and submitting.
     */
    private boolean missing;

    private boolean unreadable;

    private boolean historyLoading;

    /**
     * Incremented by each load and by close; a background history result is applied only if it
     * still carries the current number.
     */
    private int historyGeneration;

    /**
     * Last spinner position seen, so the listener ignores callbacks that do not change it,
     * including the one from setSelection in apply.
     */
    private int observedType;

    /**
     * String form of the snapshot last drawn into originalRows, so render rebuilds those rows only
     * when the snapshot changes.
     */
    private String originalSnapshot = "";

    /**
     * The finished job whose completion already triggered a history reload, so sync reloads just
     * once for each job.
     */
    private Job refreshedJob;

    CorrectionPage(MainActivity activity, JSONObject record) {
        this.h = activity;
        this.record = record;
        this.id = record.optString("id");
        this.language = activity.lang;

        body = new LinearLayout(activity) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // Posted so sync runs after attachment completes; tick is removed first so that
                // two polling chains never run at once.
                post(() -> {
                    if (closed) {
                        return;
                    }

                    sync();
                    handler.removeCallbacks(tick);
                    if (running()) {
                        handler.post(tick);
                    }
                });
            }

            @Override
            protected void onDetachedFromWindow() {
                // Flushes pending edits when the page leaves the window, then stops polling.
                save();
                handler.removeCallbacks(tick);
                super.onDetachedFromWindow();
            }
        };
        body.setOrientation(LinearLayout.VERTICAL);
        NativePages.name(body, c("title"));

        TextView intro = activity.text(c("intro"), 13, false);
        intro.setTextColor(0xFF66636E);
        intro.setPadding(activity.dp(2), activity.dp(4), activity.dp(2), activity.dp(12));
        body.addView(intro);

        LinearLayout form = activity.card();
        form.setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(14));
        form.addView(StudioUi.section(activity, c("form"), "edit"));

        LinearLayout photoRow = new LinearLayout(activity);
        LinearLayout photoField = activity.column();
        LinearLayout photoActionField = activity.column();
        photo = field(photoField, "photo", 3, 1, 1);
        photo.setInputType(InputType.TYPE_CLASS_NUMBER);
        photo.setTag("correction-photo");
        // The gallery opens at the clamped photoNumber, so text such as "0" or "99" still names a
        // photo from 1 to 30.
        Button gallery = activity.button(c("photos"), false, () -> activity.showReportGallery(record, "照片" + photoNumber()));
        gallery.setTag("correction-open-photos");
        InnerControls.quiet(gallery);
        photoActionField.setGravity(Gravity.BOTTOM);
        photoActionField.addView(gallery, new LinearLayout.LayoutParams(-1, -2));
        photoRow.setGravity(Gravity.BOTTOM);
        photoRow.addView(photoField, new LinearLayout.LayoutParams(0, -2, 1));
        photoRow.addView(photoActionField, new LinearLayout.LayoutParams(0, -2, 1));
        ContentField.pair(photoRow, photoField, photoActionField, activity.dp(10));
        form.addView(photoRow);

        String typeLabel = DetailCopy.choose(language, "纠正类型", "修正類型", "Correction type", "Tipo de corrección", "Type de correction", "Korrekturtyp");
        String detail = DetailCopy.choose(language, "部位观察", "部位觀察", "Visible detail", "Detalle visible", "Détail visible", "Sichtbares Detail");
        String text = DetailCopy.choose(language, "照片文字", "照片文字", "Text in photo", "Texto en la foto", "Texte de la photo", "Text im Foto");
        String brand = DetailCopy.choose(language, "可见品牌标识", "可見品牌標誌", "Visible brand mark", "Marca visible", "Marque visible", "Sichtbare Markenkennzeichnung");
        // Position in this array becomes the stored type and indexes FIELDS, so the two must keep
        // the same order.
        String[] types = new String[]{detail, text, brand};
        type = ChoiceControl.add(activity, form, typeLabel, "correction-type", types, true);

        // Arguments are key, character limit, starting lines and maximum lines; part allows 80
        // characters on one to three lines.
        part = field(form, "part", 80, 1, 3);
        value = field(form, "value", 400, 2, 6);
        reason = field(form, "reason", 600, 2, 8);

        formStatus = status("correction-form-status");
        gap(form, formStatus, 10);
        draftStatus = status("correction-draft-status");
        gap(form, draftStatus, 6);

        original = activity.button(c("original"), false, () -> {
            originalOpen = !originalOpen;
            render();
        });
        original.setTag("correction-original");
        InnerControls.quiet(original);
        gap(form, original, 4);

        originalRows = activity.column();
        originalRows.setTag("correction-original-content");
        form.addView(originalRows);

        LinearLayout actions = activity.column();
        submit = activity.button(c("submit"), true, this::submit);
        submit.setTag("correction-submit");
        actions.addView(submit, new LinearLayout.LayoutParams(-1, -2));
        next = activity.button(c("new"), true, this::next);
        next.setTag("correction-new");
        actions.addView(next, new LinearLayout.LayoutParams(-1, -2));
        clear = activity.button(c("clear"), false, this::clear);
        clear.setTag("correction-clear");
        InnerControls.quiet(clear);
        gap(form, InnerControls.actions(activity, actions, clear, true), 10);

        TextView local = activity.text(c("local"), 11, false);
        local.setTextColor(0xFF66636E);
        gap(form, local, 10);
        activity.addCard(body, form);

        LinearLayout history = activity.card();
        history.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(14));
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(activity.text(c("history"), 15, true), new LinearLayout.LayoutParams(0, -2, 1));
        historyStatus = status("correction-history-status");
        historyRows = activity.column();
        refresh = activity.button(c("refresh"), false, this::load);
        refresh.setTag("correction-refresh");
        InnerControls.quiet(refresh);
        refresh.setTextSize(12);
        header.addView(refresh, new LinearLayout.LayoutParams(-2, -2));
        history.addView(header);
        history.addView(historyStatus);
        history.addView(historyRows);
        activity.addCard(body, history);

        view = activity.scroll(body);
        view.setTag("correction-page");

        try {
            // activate returns the lease that later saves, freezes and clears must present;
            // owned() fails once it is no longer active.
            owner = CorrectionDraft.owner(activity, id);
            lease = CorrectionDraft.activate(owner);
            JSONObject draft = CorrectionDraft.read(activity, owner);
            apply(draft.getJSONObject("form"));
            operation = draft.optJSONObject("operation");

            if (CorrectionDraft.exists(activity, owner)) {
                draftMessage = c("saved");
            }
        } catch (Exception ignored) {
            // An empty owner means the owner lookup itself failed, so the page is missing;
            // otherwise a later step failed and the draft is unreadable. Either way the form shows
            // the defaults.
            if (owner.isEmpty()) {
                missing = true;
            } else {
                unreadable = true;
            }
            apply(CorrectionDraft.form());
        }

        // loading is still true here, so the events fired while attaching and during apply above
        // never reach changed().
        EditText[] fields = new EditText[]{photo, part, value, reason};
        for (EditText edit : fields) {
            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    changed();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        type.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View selected, int selection, long identifier) {
                if (selection == observedType) {
                    return;
                }

                observedType = selection;
                changed();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });

        // Cleared only after the form is filled and the listeners attached, so later user edits
        // mark the draft dirty.
        loading = false;
        render();
    }

    String c(String key) {
        return CorrectionCopy.copyFor(language, key);
    }

    private TextView status(String tag) {
        TextView value = h.text("", 13, false);
        value.setTag(tag);
        value.setTextColor(0xFF66636E);
        value.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return value;
    }

    /**
     * Each field is tagged "correction-" plus its key, for example "correction-part"; multiline
     * layout is applied only when maximum exceeds one, so photo stays single-line.
     */
    private EditText field(LinearLayout parent, String key, int limit, int lines, int maximum) {
        EditText value = h.memberField(parent, c(key), false, limit);
        value.setTag("correction-" + key);
        StudioUi.field(value);
        if (maximum > 1) {
            ContentField.multiline(value, lines, maximum);
        }
        return value;
    }

    private void gap(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = h.dp(top);
        parent.addView(child, params);
    }

    private void apply(JSONObject value) {
        // A draft without a photo shows "1".
        photo.setText(value.optString("photo", "1"));
        observedType = value.optInt("type");
        type.setSelection(observedType);
        part.setText(value.optString("part"));
        this.value.setText(value.optString("value"));
        reason.setText(value.optString("reason"));
    }

    /**
     * type is stored as the spinner position, not the field name; submit and same map it through
     * FIELDS.
     */
    private JSONObject form() throws JSONException {
        return new JSONObject()
            .put("photo", photo.getText().toString())
            .put("type", type.getSelectedItemPosition())
            .put("part", part.getText().toString())
            .put("value", value.getText().toString())
            .put("reason", reason.getText().toString());
    }

    /**
     * Clamps to 1 through 30: "45" gives 30, "0" gives 1, and text that is not a number gives 1.
     */
    private int photoNumber() {
        try {
            int number = Integer.parseInt(photo.getText().toString().trim());
            return Math.max(1, Math.min(30, number));
        } catch (Exception ignored) {
        }

        return 1;
    }

    private boolean usable() {
        // A page built for an older language counts as unusable once the activity's language
        // changes.
        return !closed && !h.isFinishing() && !h.isDestroyed() && language.equals(h.lang);
    }

    /**
     * True only while our lease is still active and the record's draft owner still equals ours; a
     * failing lookup counts as not owned.
     */
    private boolean owned() {
        if (owner.isEmpty() || !CorrectionDraft.active(owner, lease)) {
            return false;
        }

        try {
            return owner.equals(CorrectionDraft.owner(h, id));
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean running() {
        Job job = job(owner);
        return job != null && !job.done;
    }

    /**
     * Each change restarts the 400 ms timer, so a burst of typing is saved once, 400 ms after the
     * last keystroke.
     */
    private void changed() {
        if (loading || closed || unreadable || missing) {
            return;
        }

        dirty = true;
        formMessage = "";
        handler.removeCallbacks(saveLater);
        handler.postDelayed(saveLater, 400);
        render();
    }

    /**
     * Returns true when nothing was pending or the save succeeded, false when blocked or failed; a
     * false from saveForm leaves dirty set and the message unchanged.
     */
    private boolean save() {
        handler.removeCallbacks(saveLater);

        if (!dirty) {
            return true;
        }

        if (closed || unreadable || missing || !owned()) {
            return false;
        }

        try {
            if (CorrectionDraft.saveForm(h, owner, lease, form())) {
                dirty = false;
                draftMessage = c("saved");
                render();
                return true;
            }
        } catch (Exception ignored) {
            draftMessage = c("saveFailed");
            render();
        }

        return false;
    }

    void show() {
        // Does nothing when the page is closed or already presented.
        if (closed || h.detail == view) {
            return;
        }

        // A View can have only one parent, so it is detached from any earlier container before
        // being presented.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        h.presentOverlay(view, "", false);
        sync();
        load();
    }

    private void sync() {
        if (!usable()) {
            return;
        }

        // Losing the draft, for example to another page holding the lease, turns this page
        // read-only for good.
        if (!owned()) {
            missing = true;
            render();
            return;
        }

        // Once the draft is unreadable it is no longer re-read.
        if (!unreadable) {
            try {
                operation = CorrectionDraft.read(h, owner).optJSONObject("operation");
            } catch (Exception exception) {
                unreadable = true;
            }
        }

        render();

        // Reload the history once after each finished submission.
        Job job = job(owner);
        // Reloads only while attached, once per finished job, and not while a load is already
        // running.
        if (view.isAttachedToWindow() && job != null && job.done && job != refreshedJob && !historyLoading) {
            refreshedJob = job;
            load();
        }
    }

    /**
     * Compares the form with a frozen snapshot: photo minus one against image_index, type through
     * FIELDS, text trimmed. Photo "3", type 1 and part " cap " match image_index 2, field "ocr"
     * and part "cap". Any parse or lookup error counts as different.
     */
    private boolean same(JSONObject draft, JSONObject snapshot) {
        try {
            int photoIndex = Integer.parseInt(draft.getString("photo").trim()) - 1;
            return photoIndex == snapshot.getInt("image_index")
                && FIELDS[draft.getInt("type")].equals(snapshot.getString("field"))
                && draft.getString("part").trim().equals(snapshot.getString("part"))
                && draft.getString("value").trim().equals(snapshot.getString("value"))
                && draft.getString("reason").trim().equals(snapshot.getString("reason"));
        } catch (Exception ignored) {
            return false;
        }
    }

    private void render() {
        // Returns early if called before the buttons exist.
        if (submit == null) {
            return;
        }

        boolean editable = !closed && !missing && !unreadable;
        boolean busy = running();
        boolean confirmed = operation != null && "confirmed".equals(operation.optString("phase"));

        photo.setEnabled(editable);
        part.setEnabled(editable);
        value.setEnabled(editable);
        reason.setEnabled(editable);
        type.setEnabled(editable);

        // Status precedence is closed, missing, unreadable, sending, then the operation's phase;
        // with none of these, the last form message shows.
        String state = formMessage;
        if (closed) {
            state = c("inactive");
        } else if (missing) {
            state = c("missing");
        } else if (unreadable) {
            state = c("unreadable");
        } else if (busy) {
            state = c("sending");
        } else if (operation != null) {
            if (confirmed) {
                try {
                    // A confirmed send shows "sent" while the form still matches what was sent,
                    // and "newer" once it has been edited.
                    state = c(same(form(), operation.getJSONObject("snapshot")) ? "sent" : "newer");
                } catch (Exception ignored) {
                    state = c("sent");
                }
            } else {
                Job job = job(owner);
                // An unconfirmed operation shows receiptFailed when the server accepted it but the
                // receipt was not stored, and uncertain otherwise, including when no job exists in
                // this process.
                state = c(job != null && job.serverConfirmed && !job.receiptSaved ? "receiptFailed" : "uncertain");
            }
        }

        formStatus.setText(state);
        formStatus.setVisibility(state.isEmpty() ? View.GONE : View.VISIBLE);
        draftStatus.setText(draftMessage);
        draftStatus.setVisibility(draftMessage.isEmpty() ? View.GONE : View.VISIBLE);

        boolean hasOperation = operation != null && !unreadable && !missing;
        original.setVisibility(hasOperation ? View.VISIBLE : View.GONE);
        original.setEnabled(editable);
        original.setText(c(originalOpen ? "hideOriginal" : "original"));
        originalRows.setVisibility(original.getVisibility() == View.VISIBLE && originalOpen ? View.VISIBLE : View.GONE);

        // The snapshot's string form serves as the signature for rebuilding the original rows.
        String signature = operation == null ? "" : operation.optJSONObject("snapshot").toString();
        if (originalRows.getVisibility() == View.VISIBLE && !signature.equals(originalSnapshot)) {
            try {
                originalRows.removeAllViews();
                JSONObject original = operation.getJSONObject("snapshot");
                originalSnapshot = signature;
                TextView photo = h.text(c("photo") + " " + (original.getInt("image_index") + 1), 14, true);
                gap(originalRows, photo, 10);

                String[] names = new String[]{"part", "value", "reason"};
                for (String name : names) {
                    TextView title = h.text(c(name), 12, true);
                    gap(originalRows, title, 12);
                    TextView value = h.text(original.getString(name), 14, false);
                    value.setTextIsSelectable(true);
                    gap(originalRows, value, 6);
                }
            } catch (JSONException exception) {
                originalRows.setVisibility(View.GONE);
            }
        }

        // Label is sending while busy, retry for an unconfirmed operation, and submit otherwise;
        // once confirmed, submit hides and next appears.
        submit.setText(c(busy ? "sending" : operation != null && !confirmed ? "retry" : "submit"));
        submit.setEnabled(editable && !busy && !confirmed);
        submit.setVisibility(confirmed ? View.GONE : View.VISIBLE);
        next.setVisibility(confirmed ? View.VISIBLE : View.GONE);
        next.setEnabled(editable && !busy);

        // clear stays enabled for an unreadable draft, and clearing resets unreadable, so such a
        // draft can be discarded.
        clear.setEnabled(!closed && !missing && !busy);
        refresh.setEnabled(!closed && !missing && !historyLoading);
        historyStatus.setVisibility(historyStatus.getText().length() == 0 ? View.GONE : View.VISIBLE);
    }

    private void submit() {
        if (!usable() || !owned() || unreadable || missing || running()) {
            return;
        }

        try {
            // Re-read first, so an operation frozen by another page is retried instead of being
            // frozen twice.
            operation = CorrectionDraft.read(h, owner).optJSONObject("operation");
            if (operation == null) {
                JSONObject form = form();
                // A photo that is not a number throws NumberFormatException, which the catch below
                // reports as invalid.
                int photoNumber = Integer.parseInt(form.getString("photo").trim());
                // Photo "2" and type 0 give image_index 1 and field "detail"; each new freeze gets
                // a fresh nonce.
                JSONObject frozen = new JSONObject()
                    .put("nonce", PlusScreens.nonce())
                    .put("image_index", photoNumber - 1)
                    .put("field", FIELDS[form.getInt("type")])
                    .put("part", form.getString("part").trim())
                    .put("value", form.getString("value").trim())
                    .put("reason", form.getString("reason").trim());

                try {
                    CorrectionDraft.validate(frozen);
                } catch (Exception exception) {
                    formMessage = c("invalid");
                    render();
                    return;
                }

                // Stores the form and snapshot in the draft and returns the operation whose
                // snapshot is sent below.
                operation = CorrectionDraft.freeze(h, owner, lease, form, frozen);
                dirty = false;
                draftMessage = c("saved");
                handler.removeCallbacks(saveLater);
            } else if ("confirmed".equals(operation.optString("phase"))) {
                render();
                return;
            } else if (!save()) {
                return;
            }

            start(h, owner, id, operation.getJSONObject("snapshot"));
            formMessage = "";
            render();
            // Polling restarts so the status and buttons follow the job until it finishes.
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, 200);
            return;
        } catch (NumberFormatException exception) {
            formMessage = c("invalid");
        } catch (Exception exception) {
            draftMessage = c("saveFailed");
        }

        render();
    }

    private void next() {
        // Starts the next correction. Reaches storage only when owned, idle and readable.
        if (!usable() || !owned() || running() || unreadable) {
            return;
        }

        try {
            JSONObject draft = form();
            // If the form still equals the snapshot, the text fields are emptied while photo and
            // type are kept; an edited form is carried over.
            if (operation != null && same(draft, operation.getJSONObject("snapshot"))) {
                draft.put("part", "").put("value", "").put("reason", "");
            }

            CorrectionDraft.next(h, owner, lease, draft);
            operation = null;
            // Drops the finished job so its flags no longer affect the status of the new draft.
            forget(owner);
            loading = true;
            apply(draft);
            loading = false;
            dirty = false;
            draftMessage = c("saved");
            formMessage = "";
            render();
        } catch (Exception ignored) {
            draftMessage = c("saveFailed");
            render();
        }
    }

    private void clear() {
        if (!usable() || !owned() || running()) {
            return;
        }

        new AppDialogs.Builder(h)
            .destructive()
            .setTitle(c("clear"))
            .setMessage(c("clearNote"))
            .setNegativeButton(c("cancel"), null)
            .setPositiveButton(c("clear"), (dialog, which) -> {
                // The checks repeat because ownership or a running job can change while the dialog
                // is open.
                if (!usable() || !owned() || running()) {
                    return;
                }

                try {
                    handler.removeCallbacks(saveLater);
                    CorrectionDraft.clear(h, owner, lease);
                    forget(owner);
                    operation = null;
                    dirty = false;
                    unreadable = false;
                    loading = true;
                    // Resets the fields to the draft defaults under loading, so the reset itself
                    // is not saved as an edit.
                    apply(CorrectionDraft.form());
                    loading = false;
                    draftMessage = "";
                    formMessage = "";
                    render();
                } catch (Exception ignored) {
                    draftMessage = c("saveFailed");
                    render();
                }
            })
            .show();
    }

    private void load() {
        if (!usable() || !owned() || historyLoading) {
            return;
        }

        // Set before queueing so refresh is disabled and sync does not start a second load
        // meanwhile.
        historyLoading = true;
        historyStatus.setText(c("loading"));
        render();
        // Results of an older request are ignored once a newer one has started.
        int generation = ++historyGeneration;

        IO.execute(() -> {
            try {
                NativeApi api = new NativeApi();
                // The whole record is sent as the request, unlike submission, which sends only the
                // id.
                JSONObject request = record;
                JSONObject response = (JSONObject) ReportAccess.read(h, api, request, feedback -> api.reportFeedback(id, feedback, null));
                JSONArray items = response.getJSONArray("items");

                h.ui(() -> {
                    // Results are applied only if the page is still usable and owned and no newer
                    // load or close came since.
                    if (!usable() || generation != historyGeneration || !owned()) {
                        return;
                    }

                    historyLoading = false;
                    historyStatus.setText("");
                    historyRows.removeAllViews();

                    if (items.length() == 0) {
                        historyRows.addView(h.text(c("empty"), 14, false));
                    }

                    for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.optJSONObject(index);
                        if (item == null) {
                            continue;
                        }

                        String state = item.optString("state");
                        // States outside these four become "unknown", so c() is asked only for
                        // known keys.
                        if (!Arrays.asList("pending", "approved", "rejected", "retired").contains(state)) {
                            state = "unknown";
                        }

                        // image_index is shown one-based, so index 0 appears as photo 1.
                        TextView title = h.text(c("photo") + " " + (item.optInt("image_index") + 1) + " · " + c(state), 14, true);
                        title.setTag("correction-history-" + state);
                        gap(historyRows, title, index == 0 ? 4 : 20);

                        String[] names = new String[]{"part", "value_text", "reason", "review_note"};
                        // Empty fields are skipped, so an item without a review note shows no
                        // blank line.
                        for (String name : names) {
                            if (!item.optString(name).isEmpty()) {
                                TextView value = h.text(item.optString(name), 14, false);
                                value.setTextIsSelectable(true);
                                gap(historyRows, value, 7);
                            }
                        }
                    }

                    render();
                });
            } catch (Exception ignored) {
                h.ui(() -> {
                    // The failure path checks the generation but not ownership.
                    if (!usable() || generation != historyGeneration) {
                        return;
                    }

                    historyLoading = false;
                    historyStatus.setText(c("historyFailed"));
                    render();
                });
            }
        });
    }

    void close() {
        if (closed) {
            return;
        }

        // Saves while still holding the lease, since release below ends ownership.
        save();
        closed = true;
        // Invalidates any history result still in flight.
        historyGeneration++;
        handler.removeCallbacksAndMessages(null);
        CorrectionDraft.release(owner, lease);
        render();
    }
}
