/*
 * Drives one listing flow: either the "sell" quick form or a three-step wizard for other kinds,
 * with drafts saved in the background and final submission. Form values live as strings in the
 * JSON object fields, photos in an ordered list, and the server media ids already known for photo
 * hashes in uploaded. Every background task runs on one single-thread executor, and results come
 * back through activity.ui. They touch the screen only while active() confirms the activity still
 * shows this flow for the same language and account. Sell submissions go through ListingTransfer,
 * which reports progress to changed(). Other kinds upload photos and submit directly. A flow is
 * opened by start, startNew, restoreDraft, edit or variant, then re-rendered after each change,
 * and ended by leave, finishDraft or close.
 */
package com.garneria.mobile.beta;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as a ListingTransfer observer only while a sell transfer for this nonce is being
 * watched; close and a finished transfer both unregister it.
 */
final class SellingFlow implements ListingTransfer.Observer {
    /**
     * Request codes given to startActivityForResult by pick and capture; the matching results are
     * handled by picked and captured.
     */
    static final int PICK = 850, CAMERA = 851;
    private final MainActivity activity;
    /**
     * Compared in active() with the account of the current member session, so a sign-in change
     * makes every pending callback stop touching the screen.
     */
    final String owner;
    final String kind;
    /**
     * Copied once from activity.lang; if the app language changes afterwards, active() turns false
     * and this flow stops rendering.
     */
    final String language;
    /**
     * Holds every form value as a string plus bookkeeping objects under draft_* keys
     * (draft_autofill, draft_cleared, draft_uploaded). restoreDraft and edit replace it as a
     * whole.
     */
    private JSONObject fields = new JSONObject();
    /**
     * A 32-character hex token with the dashes of a random UUID removed. It names the stored draft
     * and the submission, and changed() and resumeTransfer use it to tell this flow's transfer
     * from any other.
     */
    private String nonce = UUID.randomUUID().toString().replace("-", "");
    /**
     * Ordered list of photos; index 0 is the cover. The add, pick and capture paths each refuse to
     * go past 8 entries.
     */
    final ArrayList<MediaPreparer.Photo> photos = new ArrayList<>();
    /**
     * Maps the lowercase SHA-256 hex of a photo's bytes to its server media id, so a photo that is
     * already uploaded is reused rather than sent again.
     */
    private final Map<String, String> uploaded = new HashMap<>();
    /**
     * A single thread, so draft writes, photo preparation and network calls run one at a time in
     * the order they were queued; finishDraft relies on this ordering.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Wizard position used by the non-sell render: 0 photos, 1 details, 2 preview.
     */
    private int step = 0;
    /**
     * True while photo preparation, an upload, a transfer or a status check is running; most
     * handlers return early while it is set, and renders disable the controls.
     */
    private boolean busy = false;
    private boolean accepted = false;
    /**
     * Volatile because the background save reads it; once set, save() stops queuing work.
     */
    private volatile boolean closed = false;
    /**
     * Set by finishDraft, whose last save must land although the drafts page has already
     * detached this flow.
     */
    private volatile boolean finishing = false;
    /**
     * Message shown in the status lines and footer; an empty string means no error.
     */
    private String sendError = "";
    /**
     * The EditTexts of the current render keyed by field name, in insertion order. It is cleared
     * at the start of each render, so gather() must run before a rebuild or typed text is lost.
     */
    private final Map<String, EditText> inputs = new LinkedHashMap<>();
    /**
     * Root view of the latest render. Callbacks compare activity.detail against it to tell whether
     * this flow is still the one on screen.
     */
    private View page;
    /**
     * Set while code writes extracted values into the widgets, so the text and spinner listeners
     * do not record those writes as user edits.
     */
    private boolean applyingKnown = false;
    /**
     * True while renderQuick builds views; listeners fired by the initial setText and setSelection
     * calls are ignored during that time.
     */
    private boolean building = false;
    private boolean expanded = false;
    /**
     * Once true, the contact stays an editable field instead of the compact summary row with an
     * edit chip.
     */
    private boolean editContact = false;
    /**
     * True means the platform gives the price estimate and asking_price is kept empty; false means
     * the seller types a fixed price.
     */
    private boolean quote = true;
    /**
     * True from the start of a sell submission until its outcome is known, and while a transfer
     * sits in the check or paused state; it locks the form and turns the submit button into a
     * result check.
     */
    private boolean uncertain = false;
    /**
     * Set after a confirmed submission. It blocks further saves, leave-time saves and transfer
     * updates.
     */
    private boolean completed = false;
    /**
     * Rebuilt by each renderQuick. changed() writes progress into both status views without a
     * re-render.
     */
    private TextView draftStatus;
    private TextView transferStatus;
    /**
     * Keeps the scroll offset across re-renders so the form does not jump to the top after each
     * change.
     */
    private ScrollView quickScroll;
    /**
     * Posts to the main thread; afterTextChanged uses it to debounce autosave, and it also carries
     * the delayed notes parse.
     */
    private final Handler autosave = new Handler(Looper.getMainLooper());
    /**
     * Single Runnable instance so removeCallbacks can cancel exactly the pending debounced save.
     */
    private final Runnable autoSave = () -> save(false);

    /**
     * Takes the language snapshot at construction; nothing is shown until one of the start or load
     * methods runs.
     */
    SellingFlow(MainActivity activity, String kind, String owner) {
        this.activity = activity;
        this.owner = owner;
        this.kind = kind;
        this.language = activity.lang;
    }

    void start() {
        // Opens through the transfer check and then offers to resume a stored draft of the same
        // kind.
        start(this::startDraft);
    }

    /**
     * start() without the resume-draft prompt, for "New draft" on the drafts page.
     */
    void startNew() {
        // Skips the resume prompt and renders an empty form with this flow's fresh nonce.
        start(() -> render(false));
    }

    /**
     * For kinds other than "sell", the form opens right away. For "sell", the persisted transfer
     * state is fetched first, because an unfinished submission must be shown instead of a new
     * form.
     */
    private void start(Runnable open) {
        if (!kind.equals("sell")) {
            open.run();
            return;
        }
        ListingTransfer.restore(activity, owner, state -> {
            // The restore callback rechecks active(), since the flow may have been replaced or
            // closed while the state was being read.
            if (!active()) return;
            // Example: a stored state of "paused" opens the transfer screen and no form is built;
            // any other state, or no state, falls through to open.
            if (state != null && java.util.Arrays.asList("uploading", "checking", "check", "paused").contains(state.optString("state"))) {
                MerchantTools.showTransfer(activity, state);
                return;
            }
            // A finished or failed transfer state is acknowledged by its nonce so it is not
            // offered again, and then the form opens.
            if (state != null) ListingTransfer.acknowledge(activity, owner, state.optString("nonce"));
            open.run();
        });
    }

    private void startDraft() {
        // A draft counts only when its kind matches this flow. Any read or parse failure falls
        // through to a blank form instead of blocking the user.
        try {
            JSONObject draft = ListingDraft.read(activity, owner);
            if (draft != null && kind.equals(draft.optString("kind"))) {
                new AlertDialog.Builder(activity).setMessage(activity.productText("resumeDraft"))
                        .setNegativeButton(activity.productText("newDraft"), (dialog, button) -> {
                            // "New draft" deletes the stored draft under its own nonce; this flow
                            // keeps the fresh nonce created at construction.
                            ListingDraft.clear(activity, draft.optString("nonce"));
                            render(false);
                        })
                        .setPositiveButton(activity.productText("resumeDraft"), (dialog, button) -> restoreDraft(draft))
                        .show();
                return;
            }
        } catch (Exception ignored) {
        }
        render(false);
    }

    /**
     * Opens a stored draft in this flow, from the resume prompt or the drafts page.
     */
    void restoreDraft(JSONObject draft) {
        // Values are taken in order; if a later read throws, whatever was assigned before it
        // stays, and the form still renders.
        try {
            fields = draft.getJSONObject("fields");
            // optBoolean also parses the "true"/"false" strings that save() stores. If draft_quote
            // is absent, estimate mode is assumed only when no price was entered.
            quote = fields.optBoolean("draft_quote", get("asking_price").isEmpty());
            uncertain = fields.optBoolean("draft_pending");
            // Adopting the draft's nonce makes later saves overwrite that same stored draft and
            // lets a running transfer be matched to it.
            nonce = draft.getString("nonce");
            // Restores the hash-to-media-id map, so photos uploaded before the draft was saved are
            // not uploaded again.
            JSONObject remembered = fields.optJSONObject("draft_uploaded");
            if (remembered != null) {
                uploaded.clear();
                Iterator<String> keys = remembered.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    uploaded.put(key, remembered.optString(key));
                }
            }
            JSONArray saved = draft.getJSONArray("photos");
            for (int index = 0; index < saved.length(); index++) {
                // Stored photos are Base64 without line breaks. They are appended to the list with
                // source "photo" and seconds -1.
                photos.add(new MediaPreparer.Photo(Base64.decode(saved.getString(index), Base64.NO_WRAP), "photo", -1));
            }
        } catch (Exception ignored) {
        }
        render(false);
    }

    /**
     * Loads a submitted request back into the quick form for editing. A loading overlay is shown
     * first, then the server copy and its photos are fetched on io.
     */
    void edit(String requestID, boolean item) {
        LinearLayout loading = activity.column();
        activity.heading(loading, WorkflowCopy.t(language, "edit"));
        activity.note(loading, activity.t("preparing"));
        View overlay = activity.scroll(loading);
        activity.presentOverlay(overlay, "", false);
        io.execute(() -> {
            try {
                // The item flag picks which editor read is used; both return a "request" object
                // with details and the ids of photos still available.
                JSONObject request = activity.memberApi.merchantRead(item ? "editor_for_item" : "editor", new JSONObject().put("id", requestID),
                        language, owner).getJSONObject("request");
                // A request that can no longer be edited is turned into a Rejected error and shown
                // by the catch block below with a retry button.
                if (!request.optBoolean("editable")) throw new NativeApi.Rejected("sale_already_confirmed");
                JSONObject edited = request.getJSONObject("details");
                ArrayList<MediaPreparer.Photo> sourceMedia = new ArrayList<>();
                Map<String, String> mediaMap = new HashMap<>();
                boolean missing = false;
                JSONArray ids = edited.optJSONArray("photos");
                JSONArray available = request.optJSONArray("available_photos");
                Set<String> availableIds = new HashSet<>();
                for (int index = 0; available != null && index < available.length(); index++) availableIds.add(available.getString(index));
                // Stops after 8 ids. Ids missing from available_photos, failed downloads and bytes
                // rejected by allowedImage are all skipped and set missing, so the rest still
                // load.
                for (int index = 0; ids != null && index < ids.length() && index < 8; index++) {
                    String mediaID = ids.getString(index);
                    if (!availableIds.contains(mediaID)) {
                        missing = true;
                        continue;
                    }
                    try {
                        byte[] jpeg = activity.memberApi.listingPhoto(mediaID, language, owner);
                        if (!MediaPreparer.allowedImage(jpeg)) throw new IOException("Invalid original");
                        sourceMedia.add(new MediaPreparer.Photo(jpeg, "photo", -1));
                        // Hashing with the same SHA-256 hex key that submit and ListingTransfer
                        // look up means unchanged photos map straight back to their existing media
                        // ids.
                        String hash = hex(MessageDigest.getInstance("SHA-256").digest(jpeg));
                        mediaMap.put(hash, mediaID);
                    } catch (Exception exception) {
                        missing = true;
                    }
                }
                // request_id and edit_revision are copied into the new request by submitQuick, so
                // the server treats it as an edit. draft_quote is derived from whether a price
                // exists, e.g. an empty asking_price gives "true".
                edited.put("request_id", request.getString("id")).put("edit_revision", request.getString("edit_revision"))
                        .put("draft_pending", "false").put("draft_quote", String.valueOf(edited.optString("asking_price").isEmpty()));
                // Final copy of missing for use inside the lambda.
                boolean missingPhotos = missing;
                activity.ui(() -> {
                    // If the user has left the loading overlay, the fetched copy is dropped
                    // instead of replacing what is now on screen.
                    if (!active() || activity.detail != overlay) return;
                    fields = edited;
                    photos.clear();
                    photos.addAll(sourceMedia);
                    uploaded.clear();
                    uploaded.putAll(mediaMap);
                    quote = get("asking_price").isEmpty();
                    uncertain = false;
                    accepted = false;
                    // Photos that could not be restored are reported in the status line while the
                    // rest of the edit proceeds.
                    sendError = missingPhotos ? WorkflowCopy.t(language, "missingPhoto") : "";
                    render(true);
                    // Saving straight away stores the loaded request as a local draft under this
                    // flow's nonce.
                    save(false);
                });
            } catch (Exception exception) {
                activity.ui(() -> {
                    if (!active() || activity.detail != overlay) return;
                    activity.note(loading, MerchantTools.error(activity, exception));
                    loading.addView(activity.button(activity.t("retry"), true, () -> edit(requestID, item)));
                });
            }
        });
    }

    void variant(String sourceID, JSONObject source) {
        // The source id must be exactly 32 lowercase hex characters, otherwise nothing happens.
        if (!active() || source == null || !sourceID.matches("[a-f0-9]{32}")) return;
        // Copies only the shared attributes of the source listing; photos, title, notes and price
        // are left for the seller to fill in.
        for (String field : new String[]{"brand", "model", "size", "material", "category", "region", "contact", "currency"}) put(field, source.optString(field));
        put("draft_variant_from", sourceID);
        // A variant starts in estimate mode; renderQuick shows a card that can detach it from the
        // source again.
        put("draft_quote", "true");
        quote = true;
        render(false);
        save(false);
    }

    /**
     * Reattaches this flow to a stored transfer only if that transfer carries this flow's nonce,
     * then replays its current state at once.
     */
    void resumeTransfer() {
        JSONObject state = ListingTransfer.state(owner);
        if (state != null && nonce.equals(state.optString("nonce"))) {
            ListingTransfer.observe(this);
            changed(state);
        }
    }

    /**
     * Ignores updates after completion and updates from transfers of other nonces. A stopped or
     * done transfer is folded into the draft; a running one only refreshes the progress text.
     */
    @Override public void changed(JSONObject state) {
        if (completed || state == null || !active() || !nonce.equals(state.optString("nonce"))) return;
        String phase = state.optString("state");
        if (!state.optBoolean("running") || phase.equals("done")) {
            busy = false;
            // Media ids the transfer managed to upload are merged into uploaded, so a later retry
            // skips those photos.
            JSONObject changed = ListingTransfer.uploaded(owner, nonce);
            if (changed != null) {
                Iterator<String> iterator = changed.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    uploaded.put(key, changed.optString(key));
                }
            }
            // On "done" the flow is finished: observing and autosave stop, the receipt is shown
            // only if this page is still in front, and member data is refreshed.
            if (phase.equals("done")) {
                completed = true;
                uncertain = false;
                ListingTransfer.remove(this);
                autosave.removeCallbacksAndMessages(null);
                if (activity.detail == page) success(state.optString("request_id"));
                activity.refreshMember(false);
                return;
            }
            // "check" and "paused" mean the result is unknown, so the form stays locked; any other
            // stopped state unlocks it and shows an error.
            uncertain = phase.equals("check") || phase.equals("paused");
            put("draft_pending", String.valueOf(uncertain));
            String error = state.optString("error");
            // Error codes are mapped in order: variant model mismatch, upgrade required, then the
            // general WorkflowCopy table. Example: error "invalid_price" with no table entry falls
            // to rejected() and becomes the bad-price text; an unknown code with no invalid_
            // prefix becomes the network message.
            sendError = error.equals("variant_model_mismatch")
                    ? VariantCopy.t(language, "mismatch")
                    : error.equals("upgrade_required")
                    ? VariantCopy.t(language, "upgrade")
                    : WorkflowCopy.error(language, error);
            if (uncertain) sendError = WorkflowCopy.t(language, "uncertain");
            else if (sendError.isEmpty()) sendError = error.startsWith("invalid_")
                    ? rejected(error) : SubmitFixCopy.t(language, "network");
            // Persists draft_pending so reopening the draft restores the locked, uncertain state.
            save(false);
            if (activity.detail == page) render(true);
            return;
        }
        // While running, only texts change; there is no re-render, so the scroll position and open
        // dialogs stay as they are.
        busy = true;
        String progress = transferText(state);
        if (draftStatus != null) draftStatus.setText(progress);
        if (transferStatus != null) transferStatus.setText(progress);
        // The submit button is found by its tag because changed() holds no reference to it.
        View submit = page == null ? null : page.findViewWithTag("quick-submit");
        if (submit instanceof Button) ((Button) submit).setText(progress);
    }

    private boolean active() {
        // All four conditions must hold: not closed, still the activity's current selling flow,
        // same language, and the same signed-in owner.
        return !closed
                && activity.selling == this
                && language.equals(activity.lang)
                && owner.equals(activity.memberOwner(activity.memberSession));
    }

    private void put(String key, String value) {
        // Swallows the JSONException that put can throw, so callers need no try block.
        try { fields.put(key, value); } catch (Exception ignored) {}
    }

    private String get(String key) {
        // Missing keys read as an empty string, which the rest of the class treats as "not
        // filled".
        return fields.optString(key);
    }

    private void gather() {
        // Copies the trimmed text of every live input into fields. Spinners write their own value
        // on selection, so they are not read here.
        for (Map.Entry<String, EditText> entry : inputs.entrySet()) put(entry.getKey(), entry.getValue().getText().toString().trim());
    }

    /**
     * Prepares a snapshot on the main thread and writes it on io. announce shows a toast on
     * success; any failure shows the draft warning in the status line instead.
     */
    private void save(boolean announce) {
        if (closed || completed) return;
        gather();
        try {
            // Quote mode and the upload map are stored in fields so restoreDraft can rebuild both.
            fields.put("draft_quote", String.valueOf(quote));
            fields.put("draft_uploaded", new JSONObject(uploaded));
        } catch (Exception ignored) {}
        JSONObject snapshot;
        // Deep copy through toString, so later edits on the main thread cannot change what the
        // background write serialises.
        try { snapshot = new JSONObject(fields.toString()); } catch (Exception exception) { return; }
        // Local copy of the nonce, so the write uses the value current when save was called.
        String nonce = this.nonce;
        List<MediaPreparer.Photo> mediaSnapshot = DraftStore.snapshot(photos);
        io.execute(() -> {
            try {
                synchronized (ListingDraft.class) {
                    // Checked under the class lock right before writing: nothing is written once
                    // the flow is completed, when another flow has become current (unless
                    // finishDraft set finishing), or when the account has changed.
                    if (completed || activity.selling != this && !finishing || !owner.equals(activity.memberOwner(activity.memberSession))) return;
                    ListingDraft.save(activity, owner, kind, snapshot, mediaSnapshot, nonce);
                }
                // The success toast goes through activity.ui because this code runs on the io
                // thread.
                if (announce) activity.ui(() -> activity.toast(activity.productText("draftSaved")));
            } catch (Exception exception) {
                activity.ui(() -> {
                    // The warning goes to draftStatus only while this flow is active, since that
                    // view may belong to a page no longer shown.
                    if (active() && draftStatus != null) draftStatus.setText(d("draftWarning"));
                    if (announce) activity.toast(d("draftWarning"));
                });
            }
        });
    }

    /**
     * Adds one labelled input bound to fields under key. The tag "listing-"+key lets setKnown and
     * view lookups find it again.
     */
    private void field(LinearLayout parent, String key, String labelText, int maximum) {
        EditText value = activity.memberField(parent, labelText, false, maximum);
        if (!key.equals("asking_price") && !key.equals("contact")) {
            // Every field except price and contact grows as a multi-line box, display_title up to
            // 4 lines and others up to 5.
            ContentField.multiline(value, 1, key.equals("display_title") ? 4 : 5);
        }
        // The text is set before the watcher is attached, so loading the stored value does not
        // count as an edit.
        value.setText(get(key));
        value.setTag("listing-" + key);
        inputs.put(key, value);
        // Only the sell form watches typing, to record manual edits, debounce autosave and parse
        // the description.
        if (kind.equals("sell")) value.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable changed) {
                // Changes made by code (building, applyingKnown) and changes while the form is
                // locked are not user edits and are ignored.
                if (building || applyingKnown || busy || uncertain) return;
                manualKnown(key, changed.toString());
                autosave.removeCallbacks(autoSave);
                // Each keystroke restarts a 650 ms timer, so the draft is saved once typing
                // pauses.
                autosave.postDelayed(autoSave, 650);
            }
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int appended) {}
            // For notes only: a parse is scheduled 450 ms after each change and runs only if the
            // text is still the same by then, so one parse follows the last keystroke of a burst.
            @Override public void onTextChanged(CharSequence changed, int start, int replaced, int added) {
                if (!key.equals("notes") || building || applyingKnown || busy || uncertain) return;
                String expected = changed.toString();
                autosave.postDelayed(() -> {
                    if (active() && !busy && !uncertain && inputs.get("notes") != null
                            && expected.equals(inputs.get("notes").getText().toString())) {
                        // Applies values extracted from the description without a review dialog or
                        // notification.
                        fillKnown(false, false);
                    }
                }, 450);
            }
        });
    }

    /**
     * Adds a labelled spinner whose values[i] is stored when labels[i] is chosen; values and
     * labels must be the same length.
     */
    private void select(LinearLayout parent, String key, String labelText, String[] values, String[] labels) {
        TextView label = activity.text(labelText, 13, true);
        label.setPadding(0, activity.dp(12), 0, activity.dp(6));
        parent.addView(label);
        Spinner spinner = new Spinner(activity);
        spinner.setTag("listing-" + key);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
        // A stored value not in the list selects index 0. The next line writes that value back, so
        // fields holds a listed value. Example: an empty condition in a list starting with
        // "unused" becomes "unused".
        int selected = Math.max(0, Arrays.asList(values).indexOf(get(key)));
        spinner.setSelection(selected);
        put(key, values[selected]);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> view, View item, int index, long id) {
                // The equality check keeps the callback from the initial setSelection from
                // counting as a manual change, since fields already holds that value.
                if (!building && !applyingKnown && !busy && !uncertain && !get(key).equals(values[index])) {
                    manualKnown(key, values[index]);
                }
                put(key, values[index]);
            }
            @Override public void onNothingSelected(AdapterView<?> view) {}
        });
        parent.addView(spinner, new LinearLayout.LayoutParams(-1, activity.dp(48)));
    }

    /**
     * Builds the wizard's photo card: a scrolling strip of previews with move and remove buttons,
     * then camera and gallery buttons that are disabled at 8 photos.
     */
    private void photoCard(LinearLayout parent) {
        LinearLayout card = activity.card();
        card.addView(activity.text(activity.productText(kind.equals("sell") ? "photoStep" : "showcase"), 19, true));
        activity.note(card, activity.productText("maxPhotos"));
        if (!photos.isEmpty()) {
            HorizontalScrollView strip = new HorizontalScrollView(activity);
            LinearLayout row = new LinearLayout(activity);
            strip.addView(row);
            for (int index = 0; index < photos.size(); index++) {
                LinearLayout item = activity.column();
                MediaPreparer.Photo photo = photos.get(index);
                ImageView preview = new ImageView(activity);
                preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Previews are decoded downsampled through inSampleSize to keep memory small; a
                // tap opens the full bytes.
                options.inSampleSize = 6;
                preview.setImageBitmap(BitmapFactory.decodeByteArray(photo.jpeg, 0, photo.jpeg.length, options));
                preview.setOnClickListener(view -> activity.viewLocalPhoto(photo.jpeg));
                item.addView(preview, new LinearLayout.LayoutParams(activity.dp(112), activity.dp(112)));
                item.addView(activity.text(index == 0 ? MarketCopy.text(language, "cover") : String.valueOf(index + 1), 11, index == 0));
                LinearLayout move = new LinearLayout(activity);
                // The loop index is copied into an effectively final local so each button's lambda
                // keeps its own position.
                int checked = index;
                Button left = activity.button("←", false, () -> move(checked, -1));
                Button right = activity.button("→", false, () -> move(checked, 1));
                left.setEnabled(!busy && index > 0);
                right.setEnabled(!busy && index < photos.size() - 1);
                left.setContentDescription(activity.messengerText("moveLeft"));
                right.setContentDescription(activity.messengerText("moveRight"));
                move.addView(left, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
                move.addView(right, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
                item.addView(move);
                item.addView(activity.button(activity.productText("remove"), false, () -> {
                    if (busy) return;
                    // Removing by index changes the cover if index 0 is removed; the list is saved
                    // and the page rebuilt so badges renumber.
                    photos.remove(checked);
                    save(false);
                    render(true);
                }));
                LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(activity.dp(124), -2);
                cell.rightMargin = activity.dp(8);
                row.addView(item, cell);
            }
            card.addView(strip);
        }
        LinearLayout actions = new LinearLayout(activity);
        Button camera = activity.button(activity.t("camera"), false, this::capture);
        Button gallery = activity.button(activity.productText("addPhotos"), true, this::pick);
        camera.setEnabled(!busy && photos.size() < 8);
        gallery.setEnabled(!busy && photos.size() < 8);
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, activity.dp(50), 1);
        left.rightMargin = activity.dp(8);
        actions.addView(camera, left);
        actions.addView(gallery, new LinearLayout.LayoutParams(0, activity.dp(50), 1));
        card.addView(actions);
        activity.note(card, activity.productText("photoPrivacy"));
        activity.addCard(parent, card);
    }

    /**
     * Swaps a photo with its neighbour. Example: move(0, 1) on [A, B, C] gives [B, A, C], making B
     * the cover. Out-of-range targets are ignored.
     */
    private void move(int index, int delta) {
        if (busy || uncertain || !active()) return;
        int target = index + delta;
        if (index < 0 || target < 0 || target >= photos.size()) return;
        Collections.swap(photos, index, target);
        save(false);
        render(true);
    }

    /**
     * Gathers first because the activity result triggers a render that rebuilds the inputs from
     * fields.
     */
    private void capture() {
        if (!active() || busy || uncertain || photos.size() >= 8) return;
        gather();
        // A fixed content URI under this package's ".capture" authority, so each capture writes
        // the same file; captured() reads it back from that URI.
        Uri uri = Uri.parse("content://" + activity.getPackageName() + ".capture/listing.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Setting ClipData as well as the extra lets the URI permission flags below reach the
        // camera app.
        intent.setClipData(ClipData.newRawUri("capture", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try { activity.startActivityForResult(intent, CAMERA); }
        catch (ActivityNotFoundException exception) { activity.toast(activity.t("badPhoto")); }
    }

    void captured(boolean ok) {
        // A cancelled or failed capture adds nothing; a successful one goes through the same
        // preparation path as a gallery pick.
        if (ok) picked(new Intent().setData(Uri.parse("content://" + activity.getPackageName() + ".capture/listing.jpg")));
    }

    private void pick() {
        if (!active() || busy || uncertain || photos.size() >= 8) return;
        gather();
        // Allows several images at once, limited to the listed MIME types.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp", "image/heic", "image/heif", "image/avif"});
        try { activity.startActivityForResult(intent, PICK); }
        catch (ActivityNotFoundException exception) { activity.toast(activity.t("badPhoto")); }
    }

    /**
     * Collects every URI from a multi-select ClipData, or the single data URI, and prepares all of
     * them on io before adding any.
     */
    void picked(Intent data) {
        if (!active() || data == null) return;
        ArrayList<Uri> sources = new ArrayList<>();
        if (data.getClipData() != null) {
            for (int index = 0; index < data.getClipData().getItemCount(); index++)
                sources.add(data.getClipData().getItemAt(index).getUri());
        } else if (data.getData() != null) sources.add(data.getData());
        // The whole batch is refused when it would pass 8. Example: 6 photos plus 3 picked is 9,
        // so a toast appears and nothing is added.
        if (sources.isEmpty() || photos.size() + sources.size() > 8) {
            activity.toast(activity.productText("maxPhotos"));
            return;
        }
        // busy locks the form and shows disabled controls while the images are prepared.
        busy = true;
        render(true);
        io.execute(() -> {
            try {
                ArrayList<MediaPreparer.Photo> prepared = new ArrayList<>();
                // If any one image fails, the exception skips the add step, so none of the batch
                // is kept.
                for (Uri source : sources) prepared.add(MediaPreparer.photo(activity, source));
                activity.ui(() -> {
                    // busy is cleared before the active() check, so a flow that is no longer
                    // current is not left locked.
                    busy = false;
                    if (!active()) return;
                    photos.addAll(prepared);
                    save(false);
                    // Re-renders only if this page is still in front; otherwise the photos are
                    // saved and shown the next time it renders.
                    if (activity.detail == page) render(true);
                });
            } catch (Exception exception) {
                activity.ui(() -> {
                    busy = false;
                    if (active() && activity.detail == page) {
                        render(true);
                        activity.toast(activity.t("badPhoto"));
                    }
                });
            }
        });
    }

    /**
     * Wizard validation: title, region and contact are required for every kind. Sell also needs
     * photos, brand, category, condition and a valid price; other kinds need categories.
     */
    private boolean valid() {
        gather();
        for (String key : new String[]{"title", "region", "contact"}) if (get(key).isEmpty()) return false;
        if (kind.equals("sell")) {
            if (photos.isEmpty() || get("brand").isEmpty() || get("category").isEmpty() || get("condition").isEmpty()) return false;
            try {
                double price = Double.parseDouble(get("asking_price"));
                // The price must parse, be finite and above zero, and match the pattern: no
                // leading zeros, at most 8 integer digits, and 1 or 2 decimals. Example: "12.5"
                // passes, "012" and "1e3" fail the pattern, "0" fails the > 0 test.
                return Double.isFinite(price) && price > 0
                        && get("asking_price").matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,2})?");
            } catch (Exception exception) { return false; }
        }
        return !get("categories").isEmpty();
    }

    /**
     * Rebuilds the whole page from fields and photos. Sell uses the quick form; other kinds get
     * the three-step wizard shown below.
     */
    void render(boolean animated) {
        if (!active()) return;
        // Gathers before anything else because the next steps discard the current inputs.
        gather();
        if (kind.equals("sell")) { renderQuick(animated); return; }
        inputs.clear();
        LinearLayout column = activity.column();
        activity.heading(column, activity.productText(kind.equals("sell") ? "sell" : "merchant"));
        activity.note(column, activity.productText("stepHint"));
        LinearLayout progress = new LinearLayout(activity);
        String[] names = {activity.productText("photoStep"), activity.productText(kind.equals("sell") ? "infoStep" : "merchantStep"), activity.productText("previewStep")};
        // Three step labels; the current step is highlighted in green on yellow.
        for (int index = 0; index < 3; index++) {
            TextView segment = activity.text((index + 1) + " · " + names[index], 11, index == step);
            segment.setTextColor(index == step ? activity.green : activity.muted);
            segment.setGravity(Gravity.CENTER);
            segment.setBackground(ShopStyle.bg(activity, index == step ? ShopStyle.YELLOW : Color.WHITE, 12));
            segment.setPadding(activity.dp(4), activity.dp(6), activity.dp(4), activity.dp(6));
            progress.addView(segment, new LinearLayout.LayoutParams(0, activity.dp(44), 1));
        }
        column.addView(progress);
        if (step == 0) {
            photoCard(column);
            // Continue saves the draft and moves from photos to details.
            Button next = activity.button(activity.productText("continue"), true, () -> {
                if (busy) return;
                if (kind.equals("sell") && photos.isEmpty()) { activity.toast(activity.productText("photoRequired")); return; }
                save(false);
                step++;
                render(true);
            });
            next.setEnabled(!busy);
            column.addView(next);
        } else if (step == 1) {
            String textKey = kind.equals("sell") ? "accessories" : "categories";
            if (kind.equals("sell")) {
                select(column, "category", activity.productText("template"),
                        new String[]{"bags", "shoes", "clothing", "accessories", "watches", "jewelry"},
                        new String[]{activity.t("category_bags"), activity.t("category_shoes"), activity.t("category_clothing"),
                                activity.t("category_accessories"), activity.t("category_watches"), activity.t("category_jewelry")});
                field(column, "title", activity.productText("title"), 120);
                field(column, "brand", activity.productText("brand"), 80);
                field(column, "model", activity.productText("model"), 100);
                field(column, "color", MarketCopy.text(language, "color"), 60);
                field(column, "size", MarketCopy.text(language, "size"), 100);
                field(column, "material", MarketCopy.text(language, "material"), 60);
                select(column, "condition", activity.productText("condition"), new String[]{"unused", "excellent", "good", "worn"},
                        new String[]{activity.productText("unused"), activity.productText("excellent"), activity.productText("good"), activity.productText("worn")});
                field(column, "asking_price", activity.productText("price"), 30);
                inputs.get("asking_price").setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                select(column, "currency", "", new String[]{"HKD", "CNY", "USD", "TWD"}, new String[]{"HKD", "CNY", "USD", "TWD"});
            } else {
                // For non-sell kinds the title field holds the company name and the business type
                // comes from a fixed list.
                field(column, "title", activity.memberText("company"), 120);
                select(column, "business_type", activity.productText("businessType"), new String[]{"individual", "company", "studio"},
                        new String[]{activity.productText("individual"), activity.productText("company"), activity.productText("studio")});
            }
            field(column, textKey, activity.productText(textKey), 200);
            field(column, "region", activity.productText("region"), 80);
            // An empty contact is pre-filled from the profile email when a profile exists.
            if (get("contact").isEmpty() && activity.memberSession.optJSONObject("profile") != null) put("contact", activity.memberSession.optJSONObject("profile").optString("email"));
            field(column, "contact", activity.productText("contact"), 200);
            field(column, "notes", activity.productText("description"), 1200);
            EditText description = inputs.get("notes");
            ContentField.multiline(description, 3, 10);
            if (kind.equals("sell")) {
                column.addView(activity.button(activity.productText("makeTemplate"), false, () -> {
                    // The template text is inserted only into an empty description; otherwise a
                    // dialog explains why.
                    if (!description.getText().toString().trim().isEmpty()) {
                        new AlertDialog.Builder(activity).setMessage(activity.productText("templateNote"))
                                .setPositiveButton(activity.t("close"), null).show();
                        return;
                    }
                    description.setText(activity.productText("noteTemplate") + "\n" + activity.productText("template_" + get("category")));
                }));
                activity.note(column, activity.productText("templateNote"));
            }
            column.addView(activity.button(activity.productText("continue"), true, () -> {
                // Details must pass valid() before the preview is shown.
                if (!valid()) { activity.toast(activity.productText("missing")); return; }
                save(false);
                step++;
                accepted = false;
                render(true);
            }));
        } else {
            // Read-only summary built from fields; optional lines appear only when their values
            // are filled.
            LinearLayout summary = activity.card();
            summary.addView(activity.text(get("title"), 21, true));
            activity.note(summary, kind.equals("sell")
                    ? get("brand") + " · " + get("model") + "\n" + get("currency") + " " + get("asking_price") + " · " + activity.productText(get("condition"))
                    : activity.productText(get("business_type")) + " · " + get("categories"));
            activity.note(summary, get("region") + " · " + get("contact"));
            if (!get("color").isEmpty() || !get("size").isEmpty()) activity.note(summary, get("color") + " · " + get("size"));
            if (!get("material").isEmpty()) activity.note(summary, MarketCopy.text(language, "material") + ": " + get("material"));
            // Notes equal to the placeholder value are not shown.
            if (!get("notes").isEmpty() && !get("notes").equals("无")) activity.note(summary, get("notes"));
            activity.note(summary, activity.productText("photoStep") + " · " + photos.size());
            activity.addCard(column, summary);
            if (!photos.isEmpty()) photoCard(column);
            // The status line shows the sending text while busy, otherwise the last send error.
            TextView status = activity.text(busy ? activity.productText("sending") : sendError, 13, false);
            column.addView(status);
            Button submit = activity.button(activity.productText("submitReview"), true, () -> submit(status));
            submit.setEnabled(!busy);
            column.addView(submit);
            column.addView(activity.button(activity.productText("retryRequest"), false, () -> activity.memberList("requests")));
        }
        // Back keeps typed values by gathering before stepping down.
        if (step > 0) column.addView(activity.button(activity.productText("back"), false, () -> {
            if (busy) return;
            gather();
            step--;
            accepted = false;
            render(true);
        }));
        // The save-draft button is hidden while a send is running.
        if (!busy) column.addView(activity.button(activity.productText("saveDraft"), false, () -> save(true)));
        page = activity.scroll(column);
        page.setTag("selling-wizard");
        activity.presentOverlay(page, "", animated);
    }

    /**
     * Wizard submission. Sell kinds are handed to submitQuick; otherwise consent is ensured,
     * photos are uploaded and the request is posted from io.
     */
    private void submit(TextView status) {
        if (kind.equals("sell")) { submitQuick(); return; }
        if (busy || !active()) return;
        sendError = "";
        if (!valid()) { activity.toast(activity.productText("missing")); return; }
        // Without consent to the listing rules, the consent screen is shown and submit runs again
        // after acceptance.
        if (!ConsentCenter.accepted(activity, "publishing", "garneria-listing-rules-20261016-1")) {
            ConsentCenter.ensure(activity, "publishing", "garneria-listing-rules-20261016-1", () -> {
                accepted = true;
                submit(status);
            });
            return;
        }
        accepted = true;
        save(false);
        busy = true;
        render(true);
        JSONObject request;
        try {
            // Copies fields so the background thread works on its own object, and adds kind, nonce
            // and contact acceptance.
            request = new JSONObject(fields.toString()).put("kind", kind).put("nonce", nonce).put("accept_contact", "1");
        } catch (Exception exception) { busy = false; return; }
        List<MediaPreparer.Photo> mediaSnapshot = DraftStore.snapshot(photos);
        io.execute(() -> {
            try {
                JSONArray ids = new JSONArray();
                // Photos are uploaded one after another; a photo whose hash is already in uploaded
                // reuses its id.
                for (MediaPreparer.Photo photo : mediaSnapshot) {
                    String hash = hex(MessageDigest.getInstance("SHA-256").digest(photo.jpeg));
                    String id = uploaded.get(hash);
                    if (id == null) {
                        id = activity.memberApi.upload(photo.jpeg, language, owner).getJSONObject("media").getString("id");
                        uploaded.put(hash, id);
                    }
                    ids.put(id);
                }
                // Fails if two photos share one media id. Example: the same JPEG added twice gives
                // one hash and one id, so uploaded holds 1 distinct id for 2 photos and the
                // submission is refused.
                if (ids.length() != mediaSnapshot.size() || new HashSet<>(uploaded.values()).size() < ids.length()) {
                    throw new IOException("Duplicate item photos");
                }
                request.put("photos", ids.toString());
                activity.memberApi.submitSelling(request, language, owner);
                // Deletes the stored draft only if it still carries this nonce.
                ListingDraft.clearMatching(activity, owner, nonce);
                activity.ui(() -> {
                    busy = false;
                    if (!active()) return;
                    activity.toast(activity.memberText("requestReceived"));
                    if (activity.detail == page) activity.memberList("requests", true);
                    activity.refreshMember(false);
                });
            } catch (Exception exception) {
                activity.ui(() -> {
                    busy = false;
                    if (active() && activity.detail == page) {
                        // A server rejection shows its message; any other failure leaves the
                        // outcome unknown and says so.
                        sendError = exception instanceof NativeApi.Rejected
                                ? activity.memberMessage(exception)
                                : activity.memberText("uncertainRequest");
                        render(true);
                        activity.toast(sendError);
                    }
                });
            }
        });
    }

    /**
     * Looks up a text for this flow's language in the DetailCopy table.
     */
    String d(String key) { return DetailCopy.get(language, key); }

    private void quickSelect(LinearLayout parent, String key, String labelText, String[] values, String[] labels) {
        select(parent, key, labelText, values, labels);
    }

    /**
     * Builds the single-page sell form: photos, description, price mode, optional variant card,
     * facts, contact, then a footer with status and submit. The building flag is held for the
     * whole build.
     */
    private void renderQuick(boolean animated) {
        building = true;
        inputs.clear();
        // Autofilled facts are brought in line with the current description before being shown,
        // but not while the form is locked.
        if (!busy && !uncertain) reconcileAutomaticFacts();
        // Keeps the scroll offset only for in-place re-renders; a first render starts at the top.
        int scroll = quickScroll != null && animated ? quickScroll.getScrollY() : 0;
        // A draft with no ui_flow marker, no notes but a title gets the title copied into notes,
        // since this form asks for a description.
        if (!fields.has("ui_flow") && get("notes").isEmpty() && !get("title").isEmpty()) put("notes", get("title"));
        put("ui_flow", "quick_sell_v1");
        if (get("contact").isEmpty() && activity.memberSession.optJSONObject("profile") != null)
            put("contact", activity.memberSession.optJSONObject("profile").optString("email"));
        JSONObject profile = activity.memberSession.optJSONObject("profile");
        if (profile != null && get("region").isEmpty()) put("region", profile.optString("country"));
        if (profile != null && get("currency").isEmpty() && !profile.optString("currency").isEmpty())
            put("currency", profile.optString("currency"));
        // Quote mode is derived from the price only when fields has never stored it; otherwise the
        // current flag is kept.
        if (!fields.has("draft_quote")) quote = get("asking_price").isEmpty();
        put("draft_quote", String.valueOf(quote));

        LinearLayout shell = activity.column();
        LinearLayout form = activity.column();
        activity.heading(form, d("quick"));
        if (!get("request_id").isEmpty()) activity.note(form, WorkflowCopy.t(language, "editNotice"));
        quickPhotos(form);

        LinearLayout details = activity.card();
        field(details, "display_title", WorkflowCopy.t(language, "title"), 120);
        field(details, "notes", d("describe"), 1200);
        EditText notes = inputs.get("notes");
        notes.setHint(d("descriptionHint"));
        ContentField.multiline(notes, 3, 9);
        notes.setTextSize(16);
        notes.setPadding(0, activity.dp(8), 0, activity.dp(8));
        notes.setBackgroundColor(Color.TRANSPARENT);
        // Re-parses the current description and shows the reviewable list of changes.
        Button fill = activity.button(ListingSourceCopy.t(language, "current"), true, () -> fillKnown(true, true));
        fill.setTag("quick-format-template");
        details.addView(fill, new LinearLayout.LayoutParams(-1, -2));
        Button paste = activity.button(ListingSourceCopy.t(language, "clipboard"), false, this::pasteDetails);
        paste.setTag("quick-paste-details");
        details.addView(paste, new LinearLayout.LayoutParams(-1, -2));
        activity.addCard(form, details);

        LinearLayout price = activity.card();
        price.addView(activity.text(WorkflowCopy.t(language, "publicPrice"), 14, true));
        LinearLayout modes = new LinearLayout(activity);
        modes.setPadding(0, activity.dp(7), 0, 0);
        TextView quoteChip = activity.design().chip(DetailCopy.choose(language,
                "平台估价", "平台估價", "Platform estimate", "Valoración",
                "Estimation", "Schätzung"), quote);
        TextView manualChip = activity.design().chip(DetailCopy.priceEntry(language), !quote);
        quoteChip.setTag("quick-price-quote");
        manualChip.setTag("quick-price-manual");
        quoteChip.setMaxLines(2);
        manualChip.setMaxLines(2);
        quoteChip.setTextSize(11);
        manualChip.setTextSize(11);
        // Choosing the estimate clears any typed price and saves at once, since the price field
        // disappears.
        quoteChip.setOnClickListener(view -> {
            if (busy || uncertain) return;
            gather();
            quote = true;
            put("asking_price", "");
            put("draft_quote", "true");
            render(true);
            save(false);
        });
        manualChip.setOnClickListener(view -> {
            if (busy || uncertain) return;
            gather();
            quote = false;
            put("draft_quote", "false");
            render(true);
        });
        modes.addView(quoteChip, new LinearLayout.LayoutParams(0, -2, 1));
        modes.addView(manualChip, new LinearLayout.LayoutParams(0, -2, 1));
        price.addView(modes);
        // A manual price gets a decimal-number input and a currency list that includes EUR and
        // GBP.
        if (!quote) {
            field(price, "asking_price", d("price"), 30);
            inputs.get("asking_price").setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            quickSelect(price, "currency", "", new String[]{"HKD", "CNY", "USD", "TWD", "EUR", "GBP"}, new String[]{"HKD", "CNY", "USD", "TWD", "EUR", "GBP"});
        } else {
            put("asking_price", "");
            // In estimate mode a currency is still stored, defaulting to HKD when none is set.
            if (get("currency").isEmpty()) put("currency", "HKD");
        }
        activity.addCard(form, price);

        // The variant card shows only when this listing is based on another one.
        if (!get("draft_variant_from").isEmpty()) {
            LinearLayout variant = activity.card();
            variant.setTag("quick-variant-context");
            activity.heading(variant, VariantCopy.t(language, "add"));
            activity.note(variant, VariantCopy.t(language, "reuse"));
            TextView detach = activity.text(VariantCopy.t(language, "standalone"), 12, true);
            detach.setTag("variant-make-independent");
            detach.setMinimumHeight(activity.dp(44));
            // Detaching clears the source id, so the listing is submitted on its own.
            detach.setOnClickListener(view -> {
                if (busy || uncertain) return;
                gather();
                put("draft_variant_from", "");
                save(false);
                render(true);
            });
            variant.addView(detach);
            activity.addCard(form, variant);
        }

        LinearLayout facts = activity.card();
        facts.setTag("quick-extra-fields");
        TextView detailsToggle = activity.text(WorkflowCopy.t(language, "required"), 14, true);
        detailsToggle.setTag("quick-details-toggle");
        detailsToggle.setPadding(0, activity.dp(4), 0, activity.dp(8));
        facts.addView(detailsToggle);
        pair(facts, "brand", activity.productText("brand"), 80, "model", activity.productText("model"), 100);
        pair(facts, "color", MarketCopy.text(language, "color"), 60, "material", MarketCopy.text(language, "material"), 60);
        pair(facts, "size", MarketCopy.text(language, "size"), 100, "accessories", activity.productText("accessories"), 200);
        // Quick lists start with an empty "unknown" entry, so category and condition may stay
        // unset here.
        quickSelect(facts, "category", activity.productText("template"), new String[]{"", "bags", "shoes", "clothing", "accessories", "watches", "jewelry"}, new String[]{d("unknown"), activity.t("category_bags"), activity.t("category_shoes"), activity.t("category_clothing"), activity.t("category_accessories"), activity.t("category_watches"), activity.t("category_jewelry")});
        quickSelect(facts, "condition", activity.productText("condition"), new String[]{"", "unused", "excellent", "good", "worn"}, new String[]{d("unknown"), activity.productText("unused"), activity.productText("excellent"), activity.productText("good"), activity.productText("worn")});
        field(facts, "region", WorkflowCopy.t(language, "shipping_from"), 80);
        field(facts, "defects", WorkflowCopy.t(language, "defects"), 300);
        ContentField.multiline(inputs.get("defects"), 2, 6);
        activity.addCard(form, facts);

        LinearLayout contactCard = activity.card();
        // A filled contact is shown read-only with an edit chip; an empty one, or one being
        // edited, gets an input.
        if (!editContact && !get("contact").isEmpty()) {
            LinearLayout contactRow = new LinearLayout(activity);
            contactRow.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout contactText = activity.column();
            contactText.addView(activity.text(d("contact"), 12, true));
            TextView value = activity.text(get("contact"), 12, false);
            value.setTextColor(activity.muted);
            value.setSingleLine();
            value.setEllipsize(TextUtils.TruncateAt.END);
            contactText.addView(value);
            contactRow.addView(contactText, new LinearLayout.LayoutParams(0, -2, 1));
            TextView editChip = activity.design().chip(DetailCopy.choose(
                    language, "修改", "修改", "Edit", "Editar", "Modifier", "Ändern"), false);
            editChip.setTag("quick-contact-edit");
            editChip.setOnClickListener(view -> {
                if (busy || uncertain) return;
                gather();
                editContact = true;
                render(true);
            });
            contactRow.addView(editChip);
            contactCard.addView(contactRow);
        } else field(contactCard, "contact", d("contact"), 200);
        activity.addCard(form, contactCard);
        // The send error doubles as the draft status line, in red when there is an error.
        draftStatus = activity.text(sendError, 11, false);
        draftStatus.setTextColor(sendError.isEmpty() ? activity.muted : ShopStyle.RED);
        draftStatus.setPadding(0, activity.dp(6), 0, activity.dp(8));
        form.addView(draftStatus);
        quickScroll = activity.scroll(form);
        shell.addView(quickScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout footer = activity.column();
        footer.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(10));
        footer.setBackgroundColor(Color.WHITE);
        // While busy, the footer shows transfer progress from the stored transfer state instead of
        // the error.
        transferStatus = activity.text(busy ? transferText(ListingTransfer.state(owner)) : sendError, 12, false);
        transferStatus.setTag("quick-transfer-status");
        if (busy || !sendError.isEmpty()) footer.addView(transferStatus);
        // The one button serves three roles: progress display while busy, result check while
        // uncertain, and submit otherwise.
        Button submit = activity.button(busy ? transferText(ListingTransfer.state(owner))
                : uncertain ? SubmitFixCopy.t(language, "check")
                : activity.productText("submitReview"), true, this::submitQuick);
        submit.setTag("quick-submit");
        submit.setEnabled(!busy);
        footer.addView(submit, new LinearLayout.LayoutParams(-1, activity.dp(50)));
        // When the result is unknown and nothing is running, a direct status check and a link to
        // the request list are added.
        if (uncertain && !busy) {
            activity.note(footer, WorkflowCopy.t(language, "uncertain"));
            Button check = activity.button(SubmitFixCopy.t(language, "checkOnly"), false, this::checkOnly);
            check.setTag("quick-check-result");
            footer.addView(check);
            footer.addView(activity.button(d("application"), false, () -> activity.memberList("requests")));
        }
        shell.addView(footer);

        shell.setTag("selling-wizard");
        NativePages.name(shell, d("quick"));
        // The page-level save action is offered only while the form is editable.
        if (!busy && !uncertain) NativePages.action(shell, NativePageCopy.get(language, "save"), () -> save(true));
        page = shell;
        // Locking disables every child view recursively, including chips and photo tiles.
        if (busy || uncertain) disableEditor(form);
        building = false;
        activity.presentOverlay(page, "", animated);
        // Posted so the scroll is restored after the new view is laid out.
        quickScroll.post(() -> quickScroll.scrollTo(0, scroll));
    }

    /**
     * draft_autofill holds the values that were filled from the description. Each such fact the
     * user has not changed is refreshed from a new parse of the notes, or cleared if the notes no
     * longer contain it.
     */
    private void reconcileAutomaticFacts() {
        JSONObject trusted = fields.optJSONObject("draft_autofill");
        if (trusted == null) return;
        Map<String, String> parsed;
        try { parsed = ListingPaste.values(get("notes")); } catch (Exception exception) { return; }
        ArrayList<String> stale = new ArrayList<>();
        Iterator<String> keys = trusted.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Only these descriptive keys take part; price, currency, region and contact are never
            // cleared here.
            if (!java.util.Arrays.asList("brand", "model", "color", "size", "material",
                    "accessories", "category", "condition", "display_title", "defects").contains(key)) continue;
            // A value that differs from its autofill record was edited by the user and is left
            // alone.
            if (!get(key).equals(trusted.optString(key))) continue;
            if (parsed.containsKey(key)) {
                put(key, parsed.get(key));
                try { trusted.put(key, parsed.get(key)); } catch (Exception ignored) {}
            } else {
                stale.add(key);
            }
        }
        // Stale keys are removed after the loop, not while the key iterator is in use.
        for (String key : stale) {
            put(key, "");
            trusted.remove(key);
        }
    }

    /**
     * Entry point for parsing the description with the current text, guarded against locked or
     * inactive states.
     */
    private void fillKnown(boolean notify, boolean review) {
        if (!active() || busy || uncertain) return;
        gather();
        applyKnown(get("notes"), notify, review);
    }

    /**
     * Turns a transfer state into a progress label. Example: {"phase":"photos","done":2,"total":5}
     * gives the photos label followed by " · 2 / 5"; a null state gives the preparing text.
     */
    private String transferText(JSONObject state) {
        if (state == null) return SubmitFixCopy.t(language, "preparing");
        String phase = state.optString("phase");
        if (state.optString("state").equals("checking")) return SubmitFixCopy.t(language, "checking");
        if (phase.equals("photos")) return SubmitFixCopy.t(language, "photos") + " · " + state.optInt("done") + " / " + state.optInt("total");
        return SubmitFixCopy.t(language, phase.equals("post") || phase.equals("variants") ? "sending" : "preparing");
    }

    /**
     * Asks the server by nonce and request id whether an uncertain submission arrived, without
     * sending it again.
     */
    private void checkOnly() {
        if (busy || !uncertain || !active()) return;
        busy = true;
        sendError = "";
        render(true);
        String requestID = get("request_id");
        boolean variant = !get("draft_variant_from").isEmpty();
        io.execute(() -> {
            try {
                JSONObject status = activity.memberApi.merchantRead("status", new JSONObject().put("nonce", nonce).put("id", requestID), language, owner);
                // Confirmation is skipped for variants, so a found variant only shows the check
                // text and does not finish the flow here.
                if (status.optBoolean("found") && !variant) {
                    ListingTransfer.confirm(activity, owner, nonce, status.getJSONObject("request").getString("id"));
                    ListingDraft.clearMatching(activity, owner, nonce);
                }
                activity.ui(() -> {
                    if (!active()) return;
                    busy = false;
                    if (status.optBoolean("found") && !variant) {
                        uncertain = false;
                        completed = true;
                        success(status.optJSONObject("request").optString("id"));
                        activity.refreshMember(false);
                    } else {
                        sendError = SubmitFixCopy.t(language,
                                status.optBoolean("found") ? "check" : "notFound");
                        render(true);
                    }
                });
            } catch (Exception exception) {
                activity.ui(() -> {
                    busy = false;
                    if (active()) {
                        sendError = MerchantTools.error(activity, exception);
                        render(true);
                    }
                });
            }
        });
    }

    /**
     * Digest of the trimmed description, read from the live field when it exists. It marks a field
     * as cleared for one exact description; when the description changes, the mark stops matching.
     */
    private String descriptionKey() {
        try {
            EditText notes = inputs.get("notes");
            String description = notes == null ? get("notes") : notes.getText().toString();
            return MessengerVault.digest(description.trim());
        } catch (Exception exception) { throw new IllegalStateException(exception); }
    }

    /**
     * Records a user edit of a fact: the key no longer counts as autofilled, and emptying it
     * remembers the current description digest so the same text does not fill it again.
     */
    private void manualKnown(String key, String value) {
        if (key.equals("notes")) return;
        JSONObject trusted = fields.optJSONObject("draft_autofill");
        if (trusted != null) trusted.remove(key);
        try {
            JSONObject cleared = fields.optJSONObject("draft_cleared");
            if (cleared == null) {
                cleared = new JSONObject();
                fields.put("draft_cleared", cleared);
            }
            // Typing a value again removes the clear mark, so the field can be autofilled once it
            // is emptied under a new description.
            if (value.trim().isEmpty()) cleared.put(key, descriptionKey());
            else cleared.remove(key);
        } catch (Exception exception) { throw new IllegalStateException(exception); }
    }

    /**
     * True only when the field was cleared by hand under the current description.
     */
    private boolean intentionallyEmpty(String key) {
        JSONObject cleared = fields.optJSONObject("draft_cleared");
        return cleared != null && descriptionKey().equals(cleared.optString(key));
    }

    /**
     * Writes an extracted value into fields and into its widget. Callers set applyingKnown first,
     * so the widget listeners do not record this write as a manual edit.
     */
    private void setKnown(String key, String value) {
        JSONObject cleared = fields.optJSONObject("draft_cleared");
        if (cleared != null) cleared.remove(key);
        put(key, value);
        EditText field = inputs.get(key);
        if (field != null) {
            field.setText(value);
            return;
        }
        View root = page;
        if (root == null) return;
        View view = root.findViewWithTag("listing-" + key);
        if (!(view instanceof Spinner)) return;
        Spinner spinner = (Spinner) view;
        // These lists must match the spinner lists in renderQuick; a value outside them leaves the
        // spinner selection as it was.
        String[] values = key.equals("category")
                ? new String[]{"", "bags", "shoes", "clothing", "accessories", "watches", "jewelry"}
                : key.equals("condition") ? new String[]{"", "unused", "excellent", "good", "worn"}
                : key.equals("currency") ? new String[]{"HKD", "CNY", "USD", "TWD", "EUR", "GBP"} : new String[0];
        int selection = java.util.Arrays.asList(values).indexOf(value);
        if (selection >= 0) spinner.setSelection(selection);
    }

    /**
     * Label for one row in the review dialog, taken from the same copy tables as the form fields.
     */
    private String knownLabel(String key) {
        switch (key) {
            case "display_title": return WorkflowCopy.t(language, "title");
            case "notes": return SubmitFixCopy.t(language, "description");
            case "asking_price": return WorkflowCopy.t(language, "publicPrice");
            case "currency": return "Currency";
            case "size": case "color": case "material": return MarketCopy.text(language, key);
            case "region": return WorkflowCopy.t(language, "shipping_from");
            case "defects": return WorkflowCopy.t(language, "defects");
            case "category": return activity.productText("template");
            default: return activity.productText(key);
        }
    }

    /**
     * Display text for a value in the review dialog: an empty value shows the "empty" text, and
     * category and condition show their translated names.
     */
    private String knownDisplay(String key, String value) {
        if (value.isEmpty()) return SubmitFixCopy.t(language, "empty");
        if (key.equals("category")) return activity.t("category_" + value);
        if (key.equals("condition")) return activity.productText(value);
        return value;
    }

    /**
     * Applies parsed description values without asking. review true hands off to the dialog
     * instead.
     */
    private void applyKnown(String description, boolean notify, boolean review) {
        if (review) { reviewKnown(description, notify, false); return; }
        Map<String, String> found;
        try { found = ListingPaste.values(description); } catch (Exception exception) { return; }
        JSONObject trusted = fields.optJSONObject("draft_autofill");
        if (trusted == null) trusted = new JSONObject();
        int changed = 0;
        boolean conflict = false;
        // Held while widgets are updated so their listeners ignore these programmatic changes.
        applyingKnown = true;
        ArrayList<String> stale = new ArrayList<>();
        Iterator<String> autofill = trusted.keys();
        while (autofill.hasNext()) {
            String key = autofill.next();
            // A key becomes stale when it is in the descriptive set, was autofilled, still holds
            // its autofilled value and is no longer found in the description.
            if (!java.util.Arrays.asList("brand", "model", "color", "size", "material",
                    "accessories", "category", "condition", "display_title", "defects").contains(key)
                    || found.containsKey(key) || !get(key).equals(trusted.optString(key))) continue;
            stale.add(key);
        }
        for (String key : stale) {
            setKnown(key, "");
            trusted.remove(key);
        }
        for (Map.Entry<String, String> match : found.entrySet()) {
            String key = match.getKey();
            // Price and currency are never filled silently; they change only through the review
            // dialog.
            if (key.equals("asking_price") || key.equals("currency")) continue;
            String current = get(key);
            if (current.isEmpty() && intentionallyEmpty(key)) continue;
            // A user-entered value is never overwritten. Example: brand typed as "X" while the
            // notes say "Y" counts as a conflict and stays "X"; brand still equal to an old
            // autofill is replaced.
            if (!current.isEmpty() && !current.equals(trusted.optString(key))) {
                if (!current.equals(match.getValue())) conflict = true;
                continue;
            }
            setKnown(key, match.getValue());
            try { trusted.put(key, match.getValue()); } catch (Exception ignored) {}
            changed++;
        }
        applyingKnown = false;
        try { fields.put("draft_autofill", trusted); } catch (Exception ignored) {}
        save(false);
        // Status priority: conflict first, then the size warning, then "applied" if anything
        // changed; otherwise the text is left as it was.
        if (draftStatus != null) draftStatus.setText(conflict
                ? SubmitFixCopy.t(language, "conflict")
                : ListingPaste.sizeNeedsReview(get("size"))
                ? SubmitFixCopy.t(language, "sizeWarning")
                : changed > 0 ? SubmitFixCopy.t(language, "applied") : draftStatus.getText());
    }

    /**
     * Builds a checklist of proposed changes from the description, each checked by default, and
     * applies only the checked ones after confirmation.
     */
    private void reviewKnown(String description, boolean notify, boolean clipboard) {
        if (!active() || busy || uncertain) return;
        gather();
        String beforeNotes = get("notes");
        Map<String, String> changes;
        try { changes = ListingPaste.values(description); } catch (Exception exception) { return; }
        // Without notify, price and currency are dropped, so the current-description button never
        // proposes a price.
        if (!notify) {
            changes.remove("asking_price");
            changes.remove("currency");
        }
        // For clipboard imports, the pasted text itself is proposed as the new description.
        if (clipboard) changes.put("notes", description);
        JSONObject trusted = fields.optJSONObject("draft_autofill");
        if (trusted != null) {
            Iterator<String> autofill = trusted.keys();
            while (autofill.hasNext()) {
                String key = autofill.next();
                // Autofilled facts missing from the new parse are proposed to be emptied; price,
                // currency and region are excluded.
                if (key.equals("asking_price") || key.equals("currency") || key.equals("region") || changes.containsKey(key)) continue;
                if (get(key).equals(trusted.optString(key))) changes.put(key, "");
            }
        }
        LinearLayout checks = activity.column();
        checks.setPadding(0, 0, 0, 0);
        checks.setTag("listing-paste-review");
        TextView source = activity.text(ListingSourceCopy.t(language,
                clipboard ? "clipboardSource" : "currentSource"), 13, true);
        source.setTag("listing-source-label");
        checks.addView(source);
        activity.note(checks, SubmitFixCopy.t(language, "hint"));
        Map<String, CheckBox> choices = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : changes.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            String old = get(key);
            // Currency is folded into the price row, shown as "currency amount" on both sides.
            if (key.equals("currency") && changes.containsKey("asking_price")) continue;
            if (key.equals("asking_price")) {
                old = get("currency") + " " + old;
                value = changes.getOrDefault("currency", get("currency")) + " " + value;
            }
            // Rows where nothing would change are omitted.
            if (old.equals(value)) continue;
            CheckBox choice = new CheckBox(activity);
            choice.setText(knownLabel(key) + "\n" + knownDisplay(key, old) + " → " + knownDisplay(key, value));
            choice.setTextSize(14);
            choice.setPadding(0, activity.dp(8), 0, activity.dp(8));
            choice.setChecked(true);
            // The description row of a clipboard import stays checked and cannot be unchecked,
            // since the other values come from it.
            if (clipboard && key.equals("notes")) choice.setEnabled(false);
            choice.setTag("listing-paste-change-" + key);
            checks.addView(choice);
            choices.put(key, choice);
        }
        if (ListingPaste.sizeNeedsReview(changes.getOrDefault("size", "")))
            activity.note(checks, SubmitFixCopy.t(language, "sizeWarning"));
        // With no rows, the status says nothing was found, or that everything already matches.
        if (choices.isEmpty()) {
            String empty = SubmitFixCopy.t(language, changes.isEmpty() ? "nothing" : "synced");
            if (draftStatus != null) draftStatus.setText(empty);
            activity.toast(empty);
            return;
        }
        ContentDialog.show(activity, SubmitFixCopy.t(language, "review"), checks,
                PasteCopy.t(language, "cancel"), SubmitFixCopy.t(language, "replace"), () -> {
            if (!active() || busy || uncertain) return;
            gather();
            // If the description was edited while the dialog was open, the proposals no longer
            // match it, so nothing is applied.
            if (!get("notes").equals(beforeNotes)) {
                activity.toast(ListingSourceCopy.t(language, "changed"));
                return;
            }
            JSONObject updated = fields.optJSONObject("draft_autofill");
            if (updated == null) updated = new JSONObject();
            applyingKnown = true;
            for (Map.Entry<String, CheckBox> entry : choices.entrySet()) {
                if (!entry.getValue().isChecked()) continue;
                String key = entry.getKey();
                String value = changes.get(key);
                setKnown(key, value);
                // Accepting a price also applies its parsed currency.
                if (key.equals("asking_price") && changes.containsKey("currency"))
                    setKnown("currency", changes.get("currency"));
                // Accepted facts are recorded as autofilled so later parses may update them; the
                // description itself is not.
                if (!key.equals("notes")) {
                    try { updated.put(key, value); } catch (Exception ignored) {}
                }
            }
            applyingKnown = false;
            // An accepted price switches the form to fixed-price mode.
            if (choices.containsKey("asking_price") && choices.get("asking_price").isChecked()) {
                quote = false;
                put("draft_quote", "false");
            }
            try { fields.put("draft_autofill", updated); } catch (Exception ignored) {}
            save(false);
            render(true);
            String message = SubmitFixCopy.t(language,
                    ListingPaste.sizeNeedsReview(get("size")) ? "sizeWarning" : "applied");
            if (draftStatus != null) draftStatus.setText(message);
            activity.toast(message);
        });
    }

    /**
     * Reads the first clipboard item as text and shows it in an editable preview. The user must
     * confirm it describes the item before the review step runs.
     */
    private void pasteDetails() {
        if (!active() || busy || uncertain) return;
        gather();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        CharSequence sourceText = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
        if (sourceText == null || sourceText.toString().trim().isEmpty()) {
            activity.toast(PasteCopy.t(language, "empty"));
            return;
        }
        LinearLayout content = activity.column();
        TextView warning = activity.text(ListingSourceCopy.t(language, "clipboardSource"), 13, true);
        warning.setTag("listing-source-label");
        content.addView(warning);
        activity.note(content, ListingSourceCopy.t(language, "importWarning"));
        EditText preview = activity.memberField(content, "", false, 1200);
        preview.setTag("listing-paste-preview");
        ContentField.multiline(preview, 3, 10);
        // The preview shows the cleaned text, and the user's edits to it are what get parsed.
        preview.setText(ListingPaste.clean(sourceText.toString()));
        CheckBox confirm = new CheckBox(activity);
        confirm.setTag("listing-source-confirm");
        confirm.setText(ListingSourceCopy.t(language, "confirmItem"));
        confirm.setTextSize(13);
        confirm.setChecked(false);
        content.addView(confirm);
        Dialog dialog = ContentDialog.show(activity, ListingSourceCopy.t(language, "clipboard"), content,
                PasteCopy.t(language, "cancel"), PasteCopy.t(language, "use"), () -> {
            if (!active() || busy || uncertain || !confirm.isChecked()) return;
            String typed = preview.getText().toString().trim();
            if (!typed.isEmpty()) reviewKnown(typed, true, true);
        });
        // The confirm button is found by its tag and stays disabled until the checkbox is ticked.
        View button = dialog.getWindow().getDecorView().findViewWithTag("content-dialog-confirm");
        button.setEnabled(false);
        confirm.setOnCheckedChangeListener((buttonView, checked) -> button.setEnabled(checked));
    }

    /**
     * Disables a view and, for containers, each descendant in turn.
     */
    private void disableEditor(View view) {
        view.setEnabled(false);
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                disableEditor(((ViewGroup) view).getChildAt(index));
    }

    /**
     * Places two fields side by side with equal widths and a 10 dp gap.
     */
    private void pair(LinearLayout parent, String firstKey, String firstLabel, int firstMaximum, String secondKey, String secondLabel, int secondMaximum) {
        LinearLayout row = new LinearLayout(activity);
        LinearLayout first = activity.column();
        LinearLayout second = activity.column();
        field(first, firstKey, firstLabel, firstMaximum);
        field(second, secondKey, secondLabel, secondMaximum);
        LinearLayout.LayoutParams firstLayout = new LinearLayout.LayoutParams(0, -2, 1);
        firstLayout.rightMargin = activity.dp(10);
        row.addView(first, firstLayout);
        row.addView(second, new LinearLayout.LayoutParams(0, -2, 1));
        ContentField.pair(row, first, second, activity.dp(10));
        parent.addView(row);
    }

    /**
     * Photo card for the quick form: an add prompt when empty, otherwise a grid with cover badge,
     * options, remove and edit on each tile, plus an add tile below 8.
     */
    private void quickPhotos(LinearLayout parent) {
        LinearLayout card = activity.card();
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(activity.text(NativePageCopy.get(language, "photos"), 15, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView count = activity.text(photos.size() + " / 8", 11, false);
        count.setTextColor(activity.muted);
        head.addView(count);
        card.addView(head);
        if (photos.isEmpty()) {
            LinearLayout empty = activity.column();
            empty.setTag("quick-photo-add");
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(activity.dp(16), activity.dp(18), activity.dp(16), activity.dp(18));
            GradientDrawable box = ShopStyle.bg(activity, ShopStyle.PAPER, 14);
            box.setStroke(activity.dp(1), ShopStyle.LINE, activity.dp(5), activity.dp(4));
            empty.setBackground(box);
            empty.addView(new ShopStyle.Icon(activity, "gallery"), new LinearLayout.LayoutParams(activity.dp(34), activity.dp(34)));
            TextView label = activity.text(ExperienceCopy.t(language, "addPhoto"), 14, true);
            label.setPadding(0, activity.dp(10), 0, 0);
            empty.addView(label);
            empty.setOnClickListener(view -> addPhotos());
            empty.setEnabled(!busy && !uncertain);
            LinearLayout.LayoutParams empty_layout = new LinearLayout.LayoutParams(-1, -2);
            empty_layout.topMargin = activity.dp(14);
            card.addView(empty, empty_layout);
            LinearLayout actions = new LinearLayout(activity);
            Button camera = activity.button(ExperienceCopy.t(language, "capture"), false, this::capture);
            Button gallery = activity.button(ExperienceCopy.t(language, "album"), true, this::pick);
            camera.setTag("listing-capture-direct");
            gallery.setTag("listing-album-direct");
            camera.setEnabled(!busy && !uncertain);
            gallery.setEnabled(!busy && !uncertain);
            actions.addView(camera, new LinearLayout.LayoutParams(0, activity.dp(46), 1));
            LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, activity.dp(46), 1);
            right.leftMargin = activity.dp(8);
            actions.addView(gallery, right);
            LinearLayout.LayoutParams actions_layout = new LinearLayout.LayoutParams(-1, -2);
            actions_layout.topMargin = activity.dp(12);
            card.addView(actions, actions_layout);
            activity.addCard(parent, card);
            return;
        }
        PhotoGridLayout grid = new PhotoGridLayout(activity);
        // Drag reordering is allowed only when the form is editable. The move removes the photo
        // and inserts it at the target. Example: moving index 0 to 2 in [A, B, C, D] gives [B, C,
        // A, D].
        PhotoDragOrder drag = new PhotoDragOrder(photos, () -> active() && !busy && !uncertain, (from, to) -> {
            gather();
            MediaPreparer.Photo moved = photos.remove(from);
            photos.add(to, moved);
            save(false);
            render(true);
        });
        for (int index = 0; index < photos.size(); index++) {
            FrameLayout cell = new FrameLayout(activity);
            cell.setBackground(ShopStyle.outline(activity, activity.cream, 9));
            cell.setClipToOutline(true);
            ImageView image = new ImageView(activity);
            // Thumbnails are decoded near the tile size instead of at full resolution.
            image.setImageBitmap(thumbnail(photos.get(index).jpeg, activity.dp(80)));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cell.addView(image, new FrameLayout.LayoutParams(-1, -1));
            TextView badge = activity.text(index == 0 ? MarketCopy.text(language, "cover") : String.valueOf(index + 1), 9, true);
            badge.setPadding(activity.dp(5), activity.dp(3), activity.dp(5), activity.dp(3));
            badge.setBackground(ShopStyle.bg(activity, index == 0 ? ShopStyle.SOFT : Color.WHITE, 4));
            FrameLayout.LayoutParams badge_layout = new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.BOTTOM);
            badge_layout.leftMargin = activity.dp(3);
            badge_layout.bottomMargin = activity.dp(3);
            cell.addView(badge, badge_layout);
            cell.setTag("quick-photo-" + index);
            cell.setContentDescription((index == 0 ? MarketCopy.text(language, "cover") : String.valueOf(index + 1)) + " · " + d("photoOptions"));
            int checked = index;
            cell.setOnClickListener(view -> activity.viewLocalPhoto(photos.get(checked).jpeg));
            drag.bind(cell, photos.get(index));
            TextView options = activity.text("⋯", 22, true);
            options.setGravity(Gravity.CENTER);
            options.setTag("quick-photo-options-" + index);
            options.setContentDescription(d("photoOptions") + " " + (index + 1));
            options.setOnClickListener(view -> photoOptions(checked));
            cell.addView(options, new FrameLayout.LayoutParams(activity.dp(40), activity.dp(40), Gravity.START | Gravity.TOP));
            FrameLayout remove = new FrameLayout(activity);
            remove.setContentDescription(d("remove") + " " + (index + 1));
            remove.setTag("quick-photo-remove-" + index);
            remove.setOnClickListener(view -> {
                // The index was fixed at render time, so it is checked against the current size
                // before removing.
                if (busy || uncertain || checked >= photos.size()) return;
                photos.remove(checked);
                save(false);
                render(true);
            });
            TextView close = activity.text("×", 18, true);
            close.setTextColor(Color.WHITE);
            close.setGravity(Gravity.CENTER);
            close.setBackground(ShopStyle.bg(activity, 0xaa222220, 12));
            remove.addView(close, new FrameLayout.LayoutParams(activity.dp(23), activity.dp(23), Gravity.CENTER));
            cell.addView(remove, new FrameLayout.LayoutParams(activity.dp(40), activity.dp(40), Gravity.END | Gravity.TOP));
            TextView edit = activity.text(PhotoEditCopy.t(language, "edit"), 10, true);
            edit.setGravity(Gravity.CENTER);
            edit.setBackground(ShopStyle.bg(activity, 0xeeffffff, 5));
            edit.setTag("quick-photo-edit-" + index);
            edit.setContentDescription(PhotoEditCopy.t(language, "edit") + " " + (index + 1));
            edit.setOnClickListener(view -> editPhoto(checked));
            cell.addView(edit, new FrameLayout.LayoutParams(activity.dp(48), activity.dp(36), Gravity.END | Gravity.BOTTOM));
            grid.addView(cell, new GridLayout.LayoutParams());
        }
        // The add tile appears only while fewer than 8 photos exist.
        if (photos.size() < 8) {
            LinearLayout add = activity.column();
            add.setTag("quick-photo-add");
            add.setGravity(Gravity.CENTER);
            add.setBackground(ShopStyle.outline(activity, activity.cream, 9));
            add.addView(new ShopStyle.Icon(activity, "camera", activity.muted), new LinearLayout.LayoutParams(activity.dp(28), activity.dp(28)));
            TextView text = activity.text(activity.productText("addPhotos"), 11, false);
            text.setGravity(Gravity.CENTER);
            text.setPadding(activity.dp(2), activity.dp(6), activity.dp(2), 0);
            add.addView(text);
            add.setContentDescription(activity.productText("addPhotos"));
            add.setEnabled(!busy && !uncertain);
            add.setOnClickListener(view -> addPhotos());
            grid.addView(add, new GridLayout.LayoutParams());
        }
        card.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        activity.addCard(parent, card);
    }

    /**
     * Shows a sheet with camera and gallery rows. The one-element array lets the row callbacks
     * dismiss a dialog created after them.
     */
    private void addPhotos() {
        if (!active() || busy || uncertain || photos.size() >= 8) return;
        LinearLayout actions = activity.column();
        Dialog[] dialog = new Dialog[1];
        actions.addView(NativePages.row(activity, activity.t("camera"), "", "camera", () -> {
            dialog[0].dismiss();
            capture();
        }));
        NativePages.divider(activity, actions);
        actions.addView(NativePages.row(activity, activity.productText("addPhotos"), "", "gallery", () -> {
            dialog[0].dismiss();
            pick();
        }));
        dialog[0] = NativePages.sheet(activity, NativePageCopy.get(language, "photoGrid"), actions);
    }

    /**
     * Saves first, then opens the editor on the photo's bytes. The result is accepted only if the
     * same photo object is still at that index.
     */
    private void editPhoto(int checked) {
        if (!active() || busy || uncertain || checked < 0 || checked >= photos.size()) return;
        gather();
        save(false);
        MediaPreparer.Photo source = photos.get(checked);
        PhotoEditor.open(activity, source.jpeg, edited -> {
            // Returning false rejects the edit when the list changed while the editor was open,
            // e.g. the photo was removed or moved.
            if (!active() || busy || uncertain || checked >= photos.size() || photos.get(checked) != source)
                return false;
            // The edited bytes keep the source, seconds and label. Their new hash makes submission
            // upload them as a new photo.
            MediaPreparer.Photo replacement = new MediaPreparer.Photo(edited, source.source, source.seconds);
            replacement.label = source.label;
            photos.set(checked, replacement);
            save(false);
            render(true);
            return true;
        });
    }

    /**
     * Finds the largest power-of-two sample size that keeps the short side at or above target.
     * Example: 4000x3000 with target 240 stops at 8, since 3000/16 = 187 is below 240, giving
     * about 500x375.
     */
    static Bitmap thumbnail(byte[] bytes, int target) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.min(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= target)
            options.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Shows six actions for one photo, matched by their index in labels: open, make cover, move
     * left, move right, remove, edit.
     */
    private void photoOptions(int checked) {
        if (busy || uncertain || checked < 0 || checked >= photos.size()) return;
        gather();
        String[] labels = {activity.t("open"), d("makeCover"), d("moveLeft"),
                d("moveRight"), d("remove"),
                PhotoEditCopy.t(language, "edit")};
        LinearLayout sheet = activity.column();
        Dialog[] dialog = new Dialog[1];
        for (int action = 0; action < labels.length; action++) {
            int selected = action;
            LinearLayout row = NativePages.row(activity, labels[action], "", "", () -> {
                dialog[0].dismiss();
                // Rechecks state after dismissal, since the list may have changed while the sheet
                // was open.
                if (!active() || busy || uncertain || checked >= photos.size()) return;
                if (selected == 0) activity.viewLocalPhoto(photos.get(checked).jpeg);
                else if (selected == 1) {
                    // Making a photo the cover moves it to index 0 and shifts the photos before it
                    // one place right.
                    MediaPreparer.Photo cover = photos.remove(checked);
                    photos.add(0, cover);
                    save(false);
                    render(true);
                } else if (selected == 2) move(checked, -1);
                else if (selected == 3) move(checked, 1);
                else if (selected == 4) {
                    photos.remove(checked);
                    save(false);
                    render(true);
                } else editPhoto(checked);
            });
            row.setTag("native-photo-option-" + action);
            sheet.addView(row);
            if (action < labels.length - 1) NativePages.divider(activity, sheet);
        }
        dialog[0] = NativePages.sheet(activity, d("photoOptions"), sheet);
    }

    /**
     * Returns the first problem as a message, or "" when the form can be sent. Autofill is applied
     * first, so facts found in the description count.
     */
    private String quickError() {
        gather();
        // The silent parse may fill empty fields before the checks run.
        applyKnown(get("notes"), false, false);
        if (photos.isEmpty()) return d("missingPhotos");
        if (!ListingFormat.hasContent(get("notes"))) return d("missingDescription");
        if (get("contact").isEmpty()) return d("missingContact");
        if (!quote) {
            try {
                double parsed = Double.parseDouble(get("asking_price"));
                // Only a fixed price is checked, with the same pattern and > 0 rule as the wizard.
                if (!Double.isFinite(parsed) || parsed <= 0 || !get("asking_price").matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,2})?"))
                    return d("badPrice");
            } catch (Exception exception) { return d("badPrice"); }
        }
        return "";
    }

    /**
     * Sells through ListingTransfer. When the last outcome is unknown, it resumes the matching
     * transfer or asks the server instead of sending again.
     */
    private void submitQuick() {
        if (busy || !active() || completed) return;
        if (uncertain) {
            JSONObject current = ListingTransfer.state(owner);
            // A stored transfer with this nonce is resumed rather than restarted.
            if (current != null && nonce.equals(current.optString("nonce"))) {
                try {
                    ListingTransfer.observe(this);
                    ListingTransfer.resume(activity, owner, language);
                    busy = true;
                    render(true);
                } catch (Exception exception) {
                    busy = false;
                    sendError = activity.t("serviceError");
                    render(true);
                }
                return;
            }
            busy = true;
            render(true);
            io.execute(() -> {
                try {
                    JSONObject status = activity.memberApi.merchantRead("status",
                            new JSONObject().put("nonce", nonce).put("id", get("request_id")), language, owner);
                    activity.ui(() -> {
                        if (!active()) return;
                        busy = false;
                        // If the server has the request, the flow completes; if not, the form is
                        // unlocked and asks for details so it can be sent again.
                        if (status.optBoolean("found")) {
                            completed = true;
                            uncertain = false;
                            success(status.optJSONObject("request").optString("id"));
                        } else {
                            uncertain = false;
                            put("draft_pending", "false");
                            sendError = WorkflowCopy.t(language, "needDetails");
                            render(true);
                            save(false);
                        }
                    });
                } catch (Exception exception) {
                    activity.ui(() -> {
                        busy = false;
                        if (active()) {
                            sendError = MerchantTools.error(activity, exception);
                            render(true);
                        }
                    });
                }
            });
            return;
        }
        String invalid = quickError();
        if (!invalid.isEmpty()) {
            // Clears old error marks before marking the field that failed.
            for (EditText input : inputs.values()) input.setError(null);
            if (!invalid.isEmpty()) {
                // The field to mark follows the check order in quickError. A photo error has no
                // field to focus.
                String failedField = photos.isEmpty() ? ""
                        : !ListingFormat.hasContent(get("notes")) ? "notes"
                        : get("contact").isEmpty() ? "contact"
                        : "asking_price";
                // The photo case maps to "" and has no input, so nothing is focused.
                EditText input = inputs.get(failedField);
                if (input != null) {
                    input.setError(invalid);
                    input.requestFocus();
                    Rect target = new Rect();
                    input.getDrawingRect(target);
                    // Converts the field's rectangle into the scroll view's coordinates so the
                    // scroll brings it into view.
                    quickScroll.offsetDescendantRectToMyCoords(input, target);
                    quickScroll.smoothScrollTo(0, target.top);
                }
            }
            activity.toast(invalid.isEmpty() ? activity.memberText("contactAgreement") : invalid);
            return;
        }
        // Consent to the listing rules is required; after acceptance, submitQuick runs again from
        // the start.
        if (!ConsentCenter.accepted(activity, "publishing", "garneria-listing-rules-20261016-1")) {
            ConsentCenter.ensure(activity, "publishing", "garneria-listing-rules-20261016-1", () -> {
                accepted = true;
                submitQuick();
            });
            return;
        }
        accepted = true;
        autosave.removeCallbacks(autoSave);
        gather();
        put("ui_flow", "quick_sell_v1");
        // Schema markers are written into fields, which are handed to the transfer along with the
        // request.
        put("form_schema", "2");
        put("price_mode", quote ? "quote" : "fixed");
        put("draft_pending", "true");
        JSONObject request = new JSONObject();
        try {
            // Only these keys are copied, and empty ones are left out of the request.
            for (String key : new String[]{"display_title", "brand", "model", "color", "size", "material",
                    "accessories", "category", "condition", "region", "defects", "contact", "notes", "currency", "request_id", "edit_revision"}) {
                if (!get(key).isEmpty()) request.put(key, get(key));
            }
            request.put("asking_price", quote ? "" : get("asking_price")).put("kind", "sell")
                    .put("nonce", nonce).put("ui_flow", "quick_sell_v1").put("form_schema", "2")
                    .put("price_mode", quote ? "quote" : "fixed")
                    .put("accept_contact", "1")
                    .put("allow_public_photos", "1")
                    .put("allow_platform_chat", "1");
        } catch (Exception exception) { return; }
        busy = true;
        // uncertain is set before the transfer starts, so the form stays locked until changed()
        // reports an outcome.
        uncertain = true;
        sendError = "";
        render(true);
        ListingTransfer.observe(this);
        try {
            // The transfer gets a snapshot of the photos and the upload map so it can reuse known
            // media ids.
            ListingTransfer.submit(activity, owner, language, request, fields,
                    DraftStore.snapshot(photos), uploaded);
        } catch (Exception exception) {
            busy = false;
            uncertain = false;
            put("draft_pending", "false");
            // An IllegalStateException from submit is reported as another submission already
            // running; anything else is a service error. The form is unlocked and the draft saved
            // either way.
            sendError = exception instanceof IllegalStateException
                    ? WorkflowCopy.t(language, "otherJob")
                    : activity.t("serviceError");
            save(false);
            render(true);
        }
    }

    private void success(String requestID) {
        // Shows the receipt with the final fields and nonce for the confirmed request id.
        SubmissionReceipt.show(activity, requestID, fields, nonce, true);
    }

    /**
     * Maps server rejection codes to form-level messages; unknown codes fall back to the member
     * message for that code.
     */
    private String rejected(String code) {
        if (code.equals("intake_upgrade_required")) {
            return DetailCopy.choose(language,
                    "请先安装本次服务器升级包，草稿已保留。",
                    "請先安裝本次伺服器升級包，草稿已保留。",
                    "Install the server update first. Draft preserved.",
                    "Actualiza primero el servidor. Borrador conservado.",
                    "Mettez le serveur à jour. Brouillon conservé.",
                    "Server zuerst aktualisieren. Entwurf bleibt erhalten.");
        }
        if (code.equals("invalid_price") || code.equals("invalid_currency")) return d("badPrice");
        if (code.equals("invalid_description")) return d("missingDescription");
        if (code.equals("invalid_contact")) return d("missingContact");
        if (code.equals("photo_required")) return d("missingPhotos");
        if (code.equals("invalid_photo")) return activity.t("badPhoto");
        if (code.equals("invalid_form")) return DetailCopy.choose(language,
                "商品资料未通过校验，请检查描述、价格和联系方式。",
                "商品資料未通過校驗，請檢查描述、價格與聯絡方式。",
                "Check the item description, price and contact details.",
                "Comprueba descripción, precio y contacto.",
                "Vérifiez description, prix et contact.",
                "Beschreibung, Preis und Kontakt prüfen.");
        return activity.memberMessage(new NativeApi.Rejected(code));
    }

    /**
     * Two lowercase hex digits per byte; & 0xff turns a negative byte such as -1 into "ff". A
     * SHA-256 digest gives 64 characters.
     */
    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    /**
     * Called when the page is left: cancels the debounce and saves unless a send is running. It
     * does nothing if the flow never rendered or is done.
     */
    void leave() {
        autosave.removeCallbacks(autoSave);
        if (closed || completed || page == null) return;
        gather();
        if (!busy) save(false);
    }

    /**
     * For the drafts page, which has already detached this flow: saves pending edits as leave()
     * does, closes the flow, and runs after on the main thread once the write is done.
     */
    void finishDraft(Runnable after) {
        // Set before leave() so the background save still writes after the drafts page has
        // detached this flow.
        finishing = true;
        leave();
        if (closed) {
            activity.ui(after);
            return;
        }
        // Because io is single-threaded, after is queued behind the save from leave() and runs
        // only once that write has finished.
        io.execute(() -> activity.ui(after));
        // shutdown still runs tasks already queued, so the save and the after callback are not
        // lost.
        close();
    }

    /**
     * Ends the flow: stops transfer updates, marks it closed so save() and active() refuse further
     * work, and drops pending main-thread callbacks.
     */
    void close() {
        ListingTransfer.remove(this);
        closed = true;
        autosave.removeCallbacksAndMessages(null);
        io.shutdown();
    }
}
