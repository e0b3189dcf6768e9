package com.garneria.mobile.beta;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Quick-sell submission in the background: one transfer at a time, its payload kept encrypted in
 * TransferStore, sent by ListingUploadService. It uploads the photos, posts the listing, attaches
 * a variant and reports a state (owner, nonce, state, phase, done/total, running, error,
 * request_id) to observers on the main thread.
 */
final class ListingTransfer {
    interface Observer { void changed(JSONObject state); }

    private static final Set<Observer> OBSERVERS = new CopyOnWriteArraySet<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set before the service starts and cleared when execute ends; the service stops once it reads
     * false.
     */
    private static volatile boolean active;
    /**
     * Set by pause and checked by execute between steps.
     */
    private static volatile boolean stop;
    /**
     * Latest state of the one known transfer and the media ids it holds, keyed by photo hash.
     * Guarded by the class, so the UI thread reads them without touching the disk.
     */
    private static JSONObject state;
    private static JSONObject uploadedIds = new JSONObject();

    private ListingTransfer() {}

    static void observe(Observer o) { OBSERVERS.add(o); }
    static void remove(Observer o) { OBSERVERS.remove(o); }
    static boolean active() { return active; }

    static synchronized JSONObject state(String owner) {
        return state != null && owner.equals(state.optString("owner")) ? copy(state) : null;
    }

    static synchronized JSONObject uploaded(String owner, String nonce) {
        JSONObject current = state(owner);
        return current != null && nonce.equals(current.optString("nonce")) ? copy(uploadedIds) : null;
    }

    private static JSONObject copy(JSONObject value) {
        try { return new JSONObject(value.toString()); } catch (Exception e) { return null; }
    }

    /**
     * Records what observers see of a payload (never its photos, request or fields) and tells
     * them on the main thread, then progress on the calling thread.
     */
    private static void publish(JSONObject payload, String shown, boolean running, Consumer<JSONObject> progress) {
        JSONObject next;
        synchronized (ListingTransfer.class) {
            try {
                next = new JSONObject().put("owner", payload.getString("owner")).put("nonce", payload.getString("nonce"))
                        .put("state", shown).put("phase", payload.optString("phase", "photos"))
                        .put("done", payload.optInt("done")).put("total", payload.optInt("total"))
                        .put("running", running).put("error", payload.optString("error"))
                        .put("request_id", payload.optString("request_id"));
            } catch (Exception invalid) { return; }
            state = next;
            JSONObject ids = payload.optJSONObject("uploaded");
            uploadedIds = ids == null ? new JSONObject() : copy(ids);
        }
        MAIN.post(() -> {
            // One observer's failure must not keep the others from hearing the change.
            for (Observer o : OBSERVERS) {
                try { o.changed(copy(next)); } catch (RuntimeException ignored) {}
            }
        });
        if (progress != null) progress.accept(copy(next));
    }

    /**
     * Delivers the owner's state on the UI thread: from memory when known, else from the stored
     * payload. A stored transfer that was sending when the process ended is stopped: paused
     * before its post, uncertain ("check") after.
     */
    static void restore(MainActivity a, String owner, Consumer<JSONObject> callback) {
        JSONObject known = state(owner);
        if (known != null) { a.ui(() -> callback.accept(known)); return; }
        Context app = a.getApplicationContext();
        new Thread(() -> {
            try {
                JSONObject payload = TransferStore.read(app, owner);
                synchronized (ListingTransfer.class) {
                    if (payload != null && state(owner) == null) {
                        String shown = payload.optString("state");
                        if (shown.equals("uploading")) shown = payload.optString("phase").equals("photos") ? "paused" : "check";
                        publish(payload, shown, false, null);
                    }
                }
            } catch (Exception ignored) {
            }
            JSONObject restored = state(owner);
            a.ui(() -> callback.accept(restored));
        }, "orbuy-transfer-restore").start();
    }

    /**
     * Forgets a finished or failed transfer; the stored file goes only if it still has this nonce.
     */
    static void acknowledge(Context context, String owner, String nonce) {
        Context app = context.getApplicationContext();
        synchronized (ListingTransfer.class) {
            JSONObject current = state(owner);
            if (!active && current != null && nonce.equals(current.optString("nonce"))) state = null;
        }
        new Thread(() -> {
            try { TransferStore.clear(app, owner, nonce); } catch (Exception ignored) {}
        }, "orbuy-transfer-clear").start();
    }

    /**
     * Marks the transfer done after a status check found its request on the server.
     */
    static void confirm(Context context, String owner, String nonce, String requestId) throws Exception {
        Context app = context.getApplicationContext();
        JSONObject payload = TransferStore.read(app, owner);
        if (payload == null || !nonce.equals(payload.optString("nonce"))) return;
        payload.put("request_id", requestId);
        done(app, payload);
        publish(payload, "done", false, null);
    }

    /**
     * A done transfer keeps only its state until acknowledged, without photos or form.
     */
    private static void done(Context app, JSONObject payload) throws Exception {
        payload.put("state", "done").put("error", "");
        for (String key : new String[] {"photos", "request", "fields"}) payload.remove(key);
        TransferStore.save(app, payload);
    }

    /**
     * Stores a new transfer and starts it. IllegalStateException means another transfer is
     * running, unfinished, or stored for another account, which is never overwritten.
     */
    static synchronized void submit(MainActivity a, String owner, String language, JSONObject request,
            JSONObject fields, List<MediaPreparer.Photo> photos, Map<String, String> uploaded) throws Exception {
        Context app = a.getApplicationContext();
        String nonce = request.getString("nonce");
        JSONObject stored = TransferStore.read(app, owner);
        if (active || stored == null && TransferStore.file(app).exists() || stored != null
                && !nonce.equals(stored.optString("nonce"))
                && !Arrays.asList("done", "failed").contains(stored.optString("state"))) {
            throw new IllegalStateException("Another transfer");
        }
        // The same limits as ListingDraft: at most 8 photos of 600 KiB each.
        if (photos.size() > 8) throw new IOException("Invalid transfer");
        JSONArray encoded = new JSONArray();
        for (MediaPreparer.Photo photo : photos) {
            if (photo.jpeg.length > 600 * 1024 || !MediaPreparer.allowedImage(photo.jpeg)) {
                throw new IOException("Invalid image");
            }
            encoded.put(Base64.encodeToString(photo.jpeg, Base64.NO_WRAP));
        }
        JSONObject payload = new JSONObject().put("owner", owner).put("nonce", nonce)
                .put("created", System.currentTimeMillis()).put("lang", language)
                .put("request", request).put("fields", fields).put("photos", encoded)
                .put("uploaded", new JSONObject(uploaded)).put("state", "uploading").put("phase", "photos")
                .put("done", 0).put("total", photos.size());
        TransferStore.save(app, payload);
        start(app, payload, owner, language);
    }

    /**
     * Starts the owner's stored transfer again; an uncertain one checks the server first.
     */
    static synchronized void resume(MainActivity a, String owner, String language) throws Exception {
        Context app = a.getApplicationContext();
        JSONObject payload = TransferStore.read(app, owner);
        if (active || payload == null || payload.optString("state").equals("done")) {
            throw new IllegalStateException("No transfer to resume");
        }
        start(app, payload, owner, language);
    }

    /**
     * The service is the only place that sends, so active is set before it starts.
     */
    private static void start(Context app, JSONObject payload, String owner, String language) {
        active = true;
        stop = false;
        publish(payload, payload.optString("state").equals("check") ? "checking" : "uploading", true, null);
        try {
            app.startForegroundService(new Intent(app, ListingUploadService.class)
                    .putExtra("owner", owner).putExtra("lang", language));
        } catch (RuntimeException error) {
            active = false;
            publish(payload, "paused", false, null);
            throw error;
        }
    }

    static void pause() {
        stop = true;
    }

    /**
     * Runs the stored transfer to its end on the calling (service) thread. Every step is saved
     * before the next one, and the post is saved as uncertain before it goes out, so an
     * interrupted transfer never posts twice without a status check. A server refusal fails the
     * transfer; a lost connection pauses it before the post and leaves it uncertain after.
     */
    static void execute(Context app, String owner, String language, Consumer<JSONObject> progress) {
        JSONObject payload = null;
        String stage = "photos";
        String shown;
        try {
            payload = TransferStore.read(app, owner);
            if (payload == null) throw new NativeApi.Rejected("request_unavailable");
            boolean uncertain = payload.optString("state").equals("check");
            payload.put("error", "").put("state", uncertain ? "check" : "uploading");
            AccountApi api = new AccountApi(app);
            String nonce = payload.getString("nonce");
            JSONObject request = payload.getJSONObject("request");
            JSONObject fields = payload.getJSONObject("fields");
            if (uncertain) {
                stage = "check";
                publish(payload, "checking", true, progress);
                JSONObject status = api.merchantRead("status", new JSONObject().put("nonce", nonce)
                        .put("id", request.optString("request_id")), language, owner);
                // Found means the post arrived and only the variant step may remain; otherwise it
                // is posted again.
                if (status.optBoolean("found")) {
                    payload.put("request_id", status.getJSONObject("request").getString("id")).put("phase", "variants");
                } else {
                    payload.put("phase", "post");
                }
                stage = "photos";
            }
            if (!payload.optString("phase").equals("variants")) {
                // Photos already uploaded, by this transfer or an earlier attempt, reuse their ids.
                JSONArray photos = payload.getJSONArray("photos");
                JSONObject uploaded = payload.getJSONObject("uploaded");
                JSONArray ids = new JSONArray();
                for (int index = 0; index < photos.length(); index++) {
                    byte[] jpeg = Base64.decode(photos.getString(index), Base64.NO_WRAP);
                    String hash = SellingFlow.hex(MessageDigest.getInstance("SHA-256").digest(jpeg));
                    if (!uploaded.has(hash)) {
                        if (stop) throw new InterruptedIOException("Paused");
                        uploaded.put(hash, api.upload(jpeg, language, owner).getJSONObject("media").getString("id"));
                    }
                    ids.put(uploaded.getString(hash));
                    TransferStore.save(app, payload.put("done", index + 1));
                    publish(payload, "uploading", true, progress);
                }
                if (stop) throw new InterruptedIOException("Paused");
                stage = "post";
                payload.put("phase", "post").put("state", "check");
                TransferStore.save(app, payload);
                publish(payload, "uploading", true, progress);
                request.put("photos", ids.toString());
                payload.put("request_id", api.submitSelling(request, language, owner)
                        .getJSONObject("request").getString("id")).put("phase", "variants");
                TransferStore.save(app, payload);
            }
            stage = "variants";
            String source = fields.optString("draft_variant_from");
            if (!source.isEmpty()) {
                publish(payload, "uploading", true, progress);
                api.variantWrite("attach", new JSONObject().put("source", source)
                        .put("id", payload.getString("request_id")), language, owner);
            }
            try { ListingDraft.clearMatching(app, owner, nonce); } catch (Exception ignored) {}
            SubmissionReceipt.remember(app, owner, payload.getString("request_id"), nonce, fields);
            done(app, payload);
            shown = "done";
        } catch (Exception error) {
            shown = error instanceof NativeApi.Rejected && !stage.equals("check") ? "failed"
                    : !stage.equals("photos") ? "check" : error instanceof IOException ? "paused" : "failed";
            if (payload == null) payload = state(owner);
            if (payload != null) {
                try {
                    payload.put("state", shown).put("error", error instanceof NativeApi.Rejected
                            ? ((NativeApi.Rejected) error).reason : "");
                    if (payload.has("created")) TransferStore.save(app, payload);
                } catch (Exception ignored) {
                }
            }
        }
        active = false;
        if (payload != null) publish(payload, shown, false, progress);
    }
}
