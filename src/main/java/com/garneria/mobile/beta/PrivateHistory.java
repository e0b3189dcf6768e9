package com.garneria.mobile.beta;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The on-device list of photo-analysis cases, newest first: id, receipt, access, the last result,
 * sync state, unread flag and account binding. It is one encrypted file kept out of backups. Every
 * read-modify-write holds the class lock, and a missing or unreadable file reads as an empty list.
 */
final class PrivateHistory {
    private static final String KEY = "orbuy-private-history-v1";
    /**
     * ReportSyncPlan scans only the first 50 cases, so older ones are dropped.
     */
    static final int MAX_CASES = 50;
    /**
     * 50 entries of at most CACHED_CHARACTERS characters of up to 3 UTF-8 bytes each, plus the IV
     * and tag.
     */
    private static final int MAX_BYTES = MAX_CASES * ReportPayloadLimits.CACHED_CHARACTERS * 3 + 28;

    private interface Change {
        void apply(JSONObject entry) throws Exception;
    }

    private PrivateHistory() {}

    private static File file(Context context) {
        return new File(context.getNoBackupFilesDir(), "private-history-v1.bin");
    }

    /**
     * A fresh copy on every call, so callers may keep it across threads.
     */
    static synchronized JSONArray read(Context context) {
        try {
            byte[] plain = DraftStore.open(file(context), KEY, MAX_BYTES);
            return plain == null ? new JSONArray() : new JSONArray(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception error) {
            return new JSONArray();
        }
    }

    private static void write(Context context, JSONArray items) throws Exception {
        byte[] plain = items.toString().getBytes(StandardCharsets.UTF_8);
        if (plain.length > MAX_BYTES - 28) throw new IOException("History too large");
        DraftStore.seal(file(context), KEY, plain);
    }

    /**
     * A copy of the case, or an empty object when there is none.
     */
    static synchronized JSONObject find(Context context, String id) {
        JSONArray items = read(context);
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && item.optString("id").equals(id)) return item;
        }
        return new JSONObject();
    }

    /**
     * Puts the case first; an older entry with the same id is replaced. A case without a status
     * reads as queued.
     */
    static synchronized void add(Context context, String id, String receipt) throws Exception {
        JSONArray items = new JSONArray().put(new JSONObject().put("id", id).put("receipt", receipt)
                .put("time", System.currentTimeMillis()));
        JSONArray stored = read(context);
        for (int index = 0; index < stored.length() && items.length() < MAX_CASES; index++) {
            JSONObject item = stored.optJSONObject(index);
            if (item != null && !id.equals(item.optString("id"))) items.put(item);
        }
        write(context, items);
    }

    static synchronized void clear(Context context) {
        new AtomicFile(file(context)).delete();
    }

    /**
     * Clears the unread flag only while the stored result still has the key the screen showed,
     * so an update that arrived since stays unread.
     */
    static void seen(Context context, String id, String reportKey) throws Exception {
        update(context, id, null, entry -> {
            if (ReportUpdateState.key(entry.optJSONObject("result")).equals(reportKey))
                entry.remove("report_unread");
        });
    }

    static void result(Context context, String id, JSONObject payload) throws Exception {
        store(context, id, null, payload);
    }

    /**
     * Stores the payload only while the local version still equals latest's, so a result written
     * meanwhile is never overwritten. Returns the stored result, or null when the case is gone.
     */
    static JSONObject resultIfCurrent(Context context, String id, JSONObject latest,
                                      JSONObject payload) throws Exception {
        JSONObject entry = store(context, id, latest, payload);
        return entry == null ? null : entry.optJSONObject("result");
    }

    static void syncError(Context context, String id, String reason) throws Exception {
        syncErrorIfCurrent(context, id, null, reason);
    }

    static void syncErrorIfCurrent(Context context, String id, JSONObject latest, String reason)
            throws Exception {
        update(context, id, latest, entry -> {
            entry.put("sync_error", reason).put("checked_at", System.currentTimeMillis());
            if (reason.equals("unavailable")) entry.put("unavailable", true);
        });
    }

    static void access(Context context, String id, String access, String expiresAt) throws Exception {
        update(context, id, null, entry -> entry.put("access", access).put("expires_at", expiresAt));
    }

    static void caseAccount(Context context, String id, String owner, String state, long attemptAt)
            throws Exception {
        update(context, id, null, entry -> entry.put("case_account_owner", owner)
                .put("case_account_state", state).put("case_account_attempt", attemptAt));
    }

    /**
     * Validates the payload, keeps the update key and unread flag through ReportUpdateState,
     * stores it and bumps _local_report_version. The alert is posted after the lock is released:
     * for a move from pending, queued or analyzing to a finished status, or for a changed
     * finished report.
     */
    private static JSONObject store(Context context, String id, JSONObject latest, JSONObject payload)
            throws Exception {
        if (!ReportPayloadLimits.accepts(id, payload)) throw new IOException("Invalid report");
        String status = payload.getString("status");
        String[] before = new String[1];
        boolean[] changed = new boolean[1];
        JSONObject entry = update(context, id, latest, item -> {
            before[0] = item.optString("status", "queued");
            changed[0] = ReportUpdateState.accept(item, payload);
            item.put("result", payload).put("status", status).put("checked_at", System.currentTimeMillis())
                    .put("_local_report_version", item.optLong("_local_report_version") + 1);
            item.remove("sync_error");
            item.remove("unavailable");
        });
        if (before[0] == null) return entry;
        if (!ReportUpdateState.terminal(before[0])) MessageAlerts.report(context, id, before[0], status);
        else if (changed[0]) MessageAlerts.reportChanged(context, id, status);
        return entry;
    }

    /**
     * Applies the change to the case and stores the list. With latest given, nothing changes once
     * another write has moved the local version on. Returns the stored entry, or null for an
     * unknown id, which is left alone.
     */
    private static synchronized JSONObject update(Context context, String id, JSONObject latest,
                                                  Change change) throws Exception {
        JSONArray items = read(context);
        for (int index = 0; index < items.length(); index++) {
            JSONObject entry = items.optJSONObject(index);
            if (entry == null || !id.equals(entry.optString("id"))) continue;
            if (latest != null && entry.optLong("_local_report_version")
                    != latest.optLong("_local_report_version")) return entry;
            change.apply(entry);
            write(context, items);
            return entry;
        }
        return null;
    }
}
