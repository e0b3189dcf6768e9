package com.garneria.mobile.beta;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encrypted local drafts and operation records of order actions, one file per owner, sale, action
 * and target. Operations run uncertain, then confirmed or rejected, as in CorrectionDraft. Records
 * are never deleted automatically, and unreadable files are kept.
 */
final class OrderActionDraft {
    /**
     * Also the AAD prefix, followed by the scope key, so a file renamed to another scope fails to
     * open.
     */
    private static final String KEY = "orbuy-order-actions-v1";
    /**
     * Device-wide limit, counted over every account's files.
     */
    static final int CAPACITY = 100;
    private static final Map<String, String> LEASES = new HashMap<>();
    private static final Pattern NAME = Pattern.compile(
            "([a-f0-9]{64})-([a-f0-9]{32})-(ship|receive|return|respond)-([a-f0-9]{32})\\.bin(?:\\.bak)?");

    /**
     * One action on one sale. The key, which is also the file name, holds a hash of the owner
     * followed by sale, action and target, so records can be listed even when they cannot be
     * decrypted. The revision is only the starting base revision and is not part of the key.
     */
    static final class Scope {
        final String owner, sale, action, target, key;
        final int revision;

        Scope(String owner, String sale, String action, String target, int revision) {
            if (owner.isEmpty() || !sale.matches("[a-f0-9]{32}") || !target.matches("[a-f0-9]{32}")
                    || !Arrays.asList("ship", "receive", "return", "respond").contains(action)) {
                throw new IllegalArgumentException();
            }
            this.owner = owner;
            this.sale = sale;
            this.action = action;
            this.target = target;
            this.revision = revision;
            key = owned(owner) + "-" + sale + "-" + action + "-" + target;
        }
    }

    /**
     * Thrown when a new record would exceed CAPACITY; the page then offers the records list.
     */
    static final class CapacityException extends IOException {
        CapacityException() { super("Order records full"); }
    }

    private static String owned(String owner) {
        try {
            return SellingFlow.hex(MessageDigest.getInstance("SHA-256")
                    .digest(owner.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    static File directory(Context context) {
        return new File(context.getNoBackupFilesDir(), "order-actions-v1");
    }

    static File file(Context context, Scope scope) {
        return new File(directory(context), scope.key + ".bin");
    }

    static boolean exists(Context context, Scope scope) {
        File file = file(context, scope);
        // A lone .bak left by an interrupted AtomicFile write counts, as openRead recovers it.
        return file.exists() || new File(file.getPath() + ".bak").exists();
    }

    /**
     * A new lease replaces the previous one, so an older page for the same scope stops editing.
     */
    synchronized static String activate(Scope scope) {
        String lease = PlusScreens.nonce();
        LEASES.put(scope.key, lease);
        return lease;
    }

    synchronized static boolean active(Scope scope, String lease) {
        return lease.equals(LEASES.get(scope.key));
    }

    static JSONObject form() {
        try {
            return new JSONObject().put("carrier", "").put("tracking", "").put("text", "");
        } catch (JSONException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Never null: a scope without a file reads as a fresh draft based on the scope's revision,
     * which is not written until a later save. Throws when the file cannot be read.
     */
    synchronized static JSONObject read(Context context, Scope scope) throws Exception {
        if (!exists(context, scope)) {
            return new JSONObject().put("schema", 1).put("owner", scope.owner).put("sale", scope.sale)
                    .put("action", scope.action).put("target", scope.target).put("form", form())
                    .put("base_revision", scope.revision);
        }
        JSONObject draft = new JSONObject(new String(decrypt(context, scope), StandardCharsets.UTF_8));
        if (!(draft.get("schema") instanceof Integer) || draft.getInt("schema") != 1
                || !scope.owner.equals(draft.optString("owner")) || !scope.sale.equals(draft.optString("sale"))
                || !scope.action.equals(draft.optString("action"))
                || !scope.target.equals(draft.optString("target"))) {
            throw new IOException("Unknown order action draft");
        }
        JSONObject form = draft.getJSONObject("form");
        if (form.getString("carrier").length() > 80 || form.getString("tracking").length() > 100
                || form.getString("text").length() > 1200 || !(draft.get("base_revision") instanceof Integer)) {
            throw new IOException("Invalid form");
        }
        if (draft.has("operation")) {
            JSONObject operation = draft.getJSONObject("operation");
            JSONObject snapshot = operation.getJSONObject("snapshot");
            String phase = operation.getString("phase");
            if (!operation.getString("nonce").equals(snapshot.getString("nonce"))
                    || !Arrays.asList("uncertain", "confirmed", "rejected").contains(phase)) {
                throw new IOException("Invalid order operation");
            }
            validate(scope, snapshot);
            if (phase.equals("confirmed")) validateResult(scope, snapshot, operation.getJSONObject("result"));
            if (phase.equals("rejected") && !operation.getString("reason").matches("[a-z_]{1,60}")) {
                throw new IOException("Invalid order operation");
            }
        }
        return draft;
    }

    /**
     * The request body: id is the scope's target, a 32-hex nonce, a revision for ship and
     * receive, and the action's own text fields.
     */
    static void validate(Scope scope, JSONObject body) throws Exception {
        if (!scope.target.equals(body.getString("id")) || !body.getString("nonce").matches("[a-f0-9]{32}")
                || (scope.action.equals("ship") || scope.action.equals("receive"))
                && (!(body.get("revision") instanceof Integer) || body.getInt("revision") < 0)) {
            throw new IOException("Invalid order action");
        }
        String[] fields = scope.action.equals("ship") ? new String[] { "carrier", "tracking" }
                : scope.action.equals("respond") ? new String[] { "note" }
                : scope.action.equals("return") ? new String[] { "reason" } : new String[0];
        for (String field : fields) {
            String value = body.getString(field);
            int limit = field.equals("carrier") ? 80 : field.equals("tracking") ? 100 : 1200;
            // Rejects blank text, angle brackets, and control characters other than tab, LF and CR.
            if (value.trim().isEmpty() || value.length() > limit
                    || value.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f<>].*")) {
                throw new IOException("Invalid order action text");
            }
        }
        if (body.toString().getBytes(StandardCharsets.UTF_8).length > 8192) {
            throw new IOException("Order action too large");
        }
    }

    /**
     * The server's result must name this order or the record the action targets.
     */
    static void validateResult(Scope scope, JSONObject snapshot, JSONObject result) throws Exception {
        String id = result.getString("id");
        if (!id.equals(scope.target) && !id.equals(scope.sale)) throw new IOException("Invalid order action receipt");
    }

    private static byte[] decrypt(Context context, Scope scope) throws Exception {
        byte[] plain = DraftStore.open(file(context, scope), KEY + ":" + scope.key, 40960);
        if (plain == null) throw new IOException("Unreadable order action draft");
        return plain;
    }

    private static void write(Context context, Scope scope, JSONObject draft) throws Exception {
        draft.put("time", System.currentTimeMillis());
        byte[] plain = draft.toString().getBytes(StandardCharsets.UTF_8);
        // 32768 bytes of plaintext keeps the file under the 40960-byte read bound.
        if (plain.length > 32768) throw new IOException("Draft too large");
        File folder = directory(context);
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Draft directory unavailable");
        // Only a new record counts against the limit, so existing ones can always be rewritten.
        // An unlistable folder counts as full.
        File[] files = folder.listFiles((directory, name) -> name.endsWith(".bin"));
        if (!exists(context, scope) && (files == null || files.length >= CAPACITY)) throw new CapacityException();
        DraftStore.seal(file(context, scope), KEY + ":" + scope.key, plain);
    }

    synchronized static boolean save(Context context, Scope scope, String lease, JSONObject form)
            throws Exception {
        if (!active(scope, lease)) return false;
        JSONObject draft = read(context, scope);
        draft.put("form", new JSONObject(form.toString()));
        write(context, scope, draft);
        return true;
    }

    /**
     * Stores the operation as uncertain before anything is sent, so an interrupted send stays on
     * record. At most one operation per record.
     */
    synchronized static JSONObject freeze(Context context, Scope scope, String lease, JSONObject form,
            JSONObject body) throws Exception {
        if (!active(scope, lease)) throw new IOException("Inactive editor");
        validate(scope, body);
        JSONObject draft = read(context, scope);
        if (draft.has("operation")) throw new IOException("Previous operation unresolved");
        JSONObject operation = new JSONObject().put("nonce", body.getString("nonce")).put("phase", "uncertain")
                .put("snapshot", new JSONObject(body.toString())).put("time", System.currentTimeMillis());
        draft.put("form", new JSONObject(form.toString())).put("operation", operation);
        write(context, scope, draft);
        return operation;
    }

    /**
     * Settles the stored operation whose nonce matches the sent snapshot; false when there is
     * none.
     */
    private static boolean settle(Context context, Scope scope, JSONObject snapshot, String phase,
            String field, Object value) throws Exception {
        if (!exists(context, scope)) return false;
        JSONObject draft = read(context, scope);
        JSONObject operation = draft.optJSONObject("operation");
        if (operation == null || !snapshot.getString("nonce").equals(operation.optString("nonce"))) return false;
        operation.put("phase", phase).put(field, value);
        write(context, scope, draft);
        return true;
    }

    synchronized static boolean confirmed(Context context, Scope scope, JSONObject snapshot, JSONObject result)
            throws Exception {
        validateResult(scope, snapshot, result);
        return settle(context, scope, snapshot, "confirmed", "result", new JSONObject(result.toString()));
    }

    synchronized static void rejected(Context context, Scope scope, JSONObject snapshot, String reason)
            throws Exception {
        settle(context, scope, snapshot, "rejected", "reason", reason);
    }

    /**
     * Drops a settled operation and starts the next draft on the given revision.
     */
    synchronized static void next(Context context, Scope scope, String lease, JSONObject form, int revision)
            throws Exception {
        if (!active(scope, lease)) throw new IOException("Inactive editor");
        JSONObject draft = read(context, scope);
        JSONObject operation = draft.optJSONObject("operation");
        if (operation != null && operation.optString("phase").equals("uncertain")) {
            throw new IOException("Unresolved submission");
        }
        draft.remove("operation");
        draft.put("form", new JSONObject(form.toString())).put("base_revision", revision);
        write(context, scope, draft);
    }

    /**
     * Deletes the record. Only a page that already found it unreadable may delete without reading
     * it; otherwise an uncertain operation blocks the delete.
     */
    synchronized static void clear(Context context, Scope scope, String lease, boolean unreadable)
            throws Exception {
        if (!active(scope, lease)) throw new IOException("Inactive editor");
        if (!unreadable) {
            JSONObject operation = read(context, scope).optJSONObject("operation");
            if (operation != null && operation.optString("phase").equals("uncertain")) {
                throw new IOException("Unresolved submission");
            }
        }
        new AtomicFile(file(context, scope)).delete();
        if (exists(context, scope)) throw new IOException("Draft not cleared");
    }

    private static String summary(JSONObject values, String action, boolean sent) {
        if (!action.equals("ship")) return values.optString(!sent ? "text" : action.equals("respond") ? "note" : "reason").trim();
        String carrier = values.optString("carrier").trim(), tracking = values.optString("tracking").trim();
        return carrier.isEmpty() || tracking.isEmpty() ? carrier + tracking : carrier + " · " + tracking;
    }

    /**
     * One listing row; an unreadable file becomes phase "unreadable" with the file's time.
     */
    private static JSONObject row(Context context, Scope scope) throws Exception {
        JSONObject row = new JSONObject().put("sale", scope.sale).put("action", scope.action).put("target", scope.target);
        JSONObject draft;
        try {
            draft = read(context, scope);
        } catch (Exception unreadable) {
            return row.put("phase", "unreadable").put("edited", false).put("summary", "")
                    .put("time", file(context, scope).lastModified());
        }
        JSONObject operation = draft.optJSONObject("operation");
        String phase = operation == null ? "draft" : operation.getString("phase");
        String written = summary(draft.getJSONObject("form"), scope.action, false);
        String sent = operation == null ? written : summary(operation.getJSONObject("snapshot"), scope.action, true);
        // A confirmed record counts as edited once the form no longer matches what was sent.
        return row.put("phase", phase).put("edited", phase.equals("confirmed") && !written.equals(sent))
                .put("summary", sent.isEmpty() ? written : sent).put("time", draft.optLong("time"));
    }

    /**
     * The owner's records of one sale, or of every sale when sale is null.
     */
    synchronized static JSONArray list(Context context, String owner, String sale) throws Exception {
        JSONArray rows = new JSONArray();
        File[] files = directory(context).listFiles();
        if (files == null) return rows;
        Set<String> seen = new LinkedHashSet<>();
        String prefix = owned(owner);
        for (File file : files) {
            Matcher name = NAME.matcher(file.getName());
            if (!name.matches() || !name.group(1).equals(prefix) || sale != null && !sale.equals(name.group(2))) continue;
            Scope scope = new Scope(owner, name.group(2), name.group(3), name.group(4), 0);
            if (seen.add(scope.key)) rows.put(row(context, scope));
        }
        return rows;
    }

    static JSONArray listAccount(Context context, String owner) throws Exception {
        return list(context, owner, null);
    }

    /**
     * Deletes a listed record only while it is still exactly what was listed, and never an
     * uncertain or unreadable one; false means it changed.
     */
    synchronized static boolean clearListed(Context context, String owner, JSONObject record) throws Exception {
        Scope scope = new Scope(owner, record.getString("sale"), record.getString("action"),
                record.getString("target"), 0);
        if (!exists(context, scope)) return false;
        JSONObject current = row(context, scope);
        String phase = current.getString("phase");
        if (phase.equals("uncertain") || phase.equals("unreadable") || !phase.equals(record.optString("phase"))
                || current.getLong("time") != record.optLong("time")) {
            return false;
        }
        new AtomicFile(file(context, scope)).delete();
        if (exists(context, scope)) throw new IOException("Record not cleared");
        return true;
    }

    private OrderActionDraft() {}
}
