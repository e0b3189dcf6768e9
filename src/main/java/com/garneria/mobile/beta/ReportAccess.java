/*
 * Hands out a per-record access token (64 lowercase hex characters) kept in PrivateHistory, and
 * renews it through Transport.restoreAccess using the record's stored receipt. All renewal and
 * refresh work for one record id runs under a per-id lock from withCaseLock, and the stored record
 * is re-read inside the lock before acting. read runs a caller's request with the current token
 * and, after a "record_unavailable" rejection, renews once and retries. refresh fetches progress
 * and writes back either the result or a sync error through PrivateHistory's "if current" helpers.
 */
package com.garneria.mobile.beta;

import android.content.Context;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

final class ReportAccess {
    /**
     * Per-id lock entries, guarded by synchronizing on the map itself; an entry stays only while
     * some thread holds or waits on its lock.
     */
    private static final Map<String, CaseLock> caseLocks = new HashMap<>();

    interface Transport {
        JSONObject progress(String id, String access) throws Exception;

        JSONObject restoreAccess(String id, String access, String receipt) throws Exception;
    }

    interface Reader<T> {
        T read(String access) throws Exception;
    }

    private static final class CaseLock {
        final ReentrantLock lock = new ReentrantLock();
        /**
         * Threads that have registered for this entry and not yet left; when it reaches zero the
         * entry is removed from caseLocks.
         */
        int waiting;
    }

    private ReportAccess() {
    }

    static Transport transport(NativeApi api) {
        return transport(api, null);
    }

    /**
     * request may be null, as from the one-argument overload; it is passed unchanged to every
     * NativeApi call.
     */
    private static Transport transport(NativeApi api, ForegroundReportRead.Request request) {
        return new Transport() {
            @Override
            public JSONObject progress(String id, String access) throws Exception {
                return api.progress(id, access, request);
            }

            @Override
            public JSONObject restoreAccess(String id, String access, String receipt) throws Exception {
                return api.restoreAccess(id, access, receipt, request);
            }
        };
    }

    static String access(Context context, NativeApi api, JSONObject record,
                         boolean regenerate) throws Exception {
        return access(context, transport(api), record, regenerate);
    }

    static JSONObject progress(Context context, NativeApi api, JSONObject record) throws Exception {
        return progress(context, transport(api), record);
    }

    /**
     * Digit strings of 10 to 13 characters are epoch values: "1700000000" (10 digits) is seconds
     * and becomes 1700000000000 ms, while 11 to 13 digits are taken as milliseconds. Other values
     * are tried as an Instant, then an offset date-time, then a local date-time read as UTC with a
     * space accepted in place of 'T'. Anything unparseable gives 0.
     */
    static long expiry(String value) {
        try {
            if (value.matches("[0-9]{10,13}")) {
                long epoch = Long.parseLong(value);
                return value.length() <= 10 ? epoch * 1000L : epoch;
            }
            return Instant.parse(value).toEpochMilli();
        } catch (Exception ignored) {
        }
        try {
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (Exception ignored) {
        }
        try {
            return LocalDateTime.parse(value.replace(' ', 'T'),
                    DateTimeFormatter.ISO_LOCAL_DATE_TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    static boolean expired(JSONObject record) {
        long at = expiry(record.optString("expires_at"));
        // An unparseable expiry (0) counts as expired, and so does one falling within 30 seconds
        // from now.
        return at <= 0L || at <= System.currentTimeMillis() + 30_000L;
    }

    /**
     * 32 random bytes give 64 hex characters, the same shape the token checks in this class
     * require; masking with 0xff stops negative bytes from sign-extending.
     */
    static String fresh() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    static String access(Context context, Transport api, JSONObject record,
                         boolean regenerate) throws Exception {
        String id = record.getString("id");
        // Lock-free fast path: a well-formed stored token is returned without a network call.
        if (!regenerate) {
            String current = PrivateHistory.find(context, id).optString("access");
            if (current.matches("[a-f0-9]{64}")) return current;
        }
        // Re-reads under the lock because another thread may have already renewed this id while
        // this one waited.
        return withCaseLock(id, () -> {
            JSONObject latest = PrivateHistory.find(context, id);
            String current = latest.optString("access");
            if (!regenerate && current.matches("[a-f0-9]{64}")) return current;
            return restore(context, api, latest);
        });
    }

    private static String restore(Context context, Transport api, JSONObject source) throws Exception {
        String receipt = source.optString("receipt");
        // Without a well-formed receipt the token cannot be renewed, so this is reported the same
        // way as a server-side "record_unavailable".
        if (!receipt.matches("[a-f0-9]{64}")) {
            throw new NativeApi.Rejected("record_unavailable");
        }
        String id = source.getString("id");
        String generated = fresh();
        JSONObject restored = api.restoreAccess(id, generated, receipt);
        // The new token is saved only after the response echoes the same id and a parseable
        // expiry.
        if (!id.equals(restored.optString("id")) || expiry(restored.optString("expires_at")) <= 0L) {
            throw new IOException("Invalid access renewal");
        }
        PrivateHistory.access(context, id, generated, restored.getString("expires_at"));
        return generated;
    }

    static <T> T read(Context context, NativeApi api, JSONObject record, Reader<T> reader) throws Exception {
        return read(context, transport(api), record, reader);
    }

    static <T> T read(Context context, Transport api, JSONObject record,
                      Reader<T> reader) throws Exception {
        String access = access(context, api, record, false);
        try {
            return reader.read(access);
        } catch (NativeApi.Rejected error) {
            // Only "record_unavailable" triggers a renewal, and only once; a second rejection from
            // the retried read propagates to the caller.
            if (!error.reason.equals("record_unavailable")) throw error;
            return reader.read(renewRejected(context, api, record, access));
        }
    }

    private static String renewRejected(Context context, Transport api, JSONObject stale,
                                        String rejectedAccess) throws Exception {
        String id = stale.getString("id");
        return withCaseLock(id, () -> {
            JSONObject latest = PrivateHistory.find(context, id);
            String current = latest.optString("access");
            // A stored token that differs from the rejected one means another thread has already
            // renewed, so it is reused rather than renewed again.
            if (!current.equals(rejectedAccess) && current.matches("[a-f0-9]{64}")) return current;
            return restore(context, api, latest);
        });
    }

    static JSONObject progress(Context context, Transport api, JSONObject record) throws Exception {
        return read(context, api, record, access -> api.progress(record.getString("id"), access));
    }

    static JSONObject refresh(Context context, NativeApi api, JSONObject snapshot,
                              ForegroundReportRead.Request request) throws Exception {
        return refresh(context, transport(api, request), snapshot, request);
    }

    static JSONObject refresh(Context context, Transport api, JSONObject snapshot,
                              ForegroundReportRead.Request request) throws Exception {
        // Checked once before taking the lock and again on the freshly read record inside it.
        if (!ReportSyncPlan.trackable(snapshot)) return null;
        String id = snapshot.getString("id");
        return withCaseLock(id, () -> {
            if (request != null) request.check();
            JSONObject latest = PrivateHistory.find(context, id);
            if (!ReportSyncPlan.trackable(latest)) return null;
            JSONObject stored = latest.optJSONObject("result");
            // If the stored record's local version differs from the snapshot's, the record changed
            // after the snapshot was taken, and its stored result is returned without a network
            // call.
            if (stored != null && latest.optLong("_local_report_version")
                    != snapshot.optLong("_local_report_version")) {
                return stored;
            }
            try {
                JSONObject result = progress(context, api, latest);
                if (request != null) request.check();
                return PrivateHistory.resultIfCurrent(context, id, latest, result);
            } catch (Exception error) {
                if (request != null) request.check();
                // Failure to record the sync error is swallowed so that the original error is the
                // one rethrown.
                try {
                    String reason = error instanceof NativeApi.Rejected
                            && ((NativeApi.Rejected) error).reason.equals("record_unavailable")
                            ? "unavailable" : "connection";
                    PrivateHistory.syncErrorIfCurrent(context, id, latest, reason);
                } catch (Exception ignored) {
                }
                throw error;
            }
        });
    }

    /**
     * Registers before locking so the count includes waiters. lockInterruptibly lets an interrupt
     * end the wait, and the outer finally still decrements. Example: A holds and B waits, so
     * waiting is 2; A finishes and it drops to 1 with the entry kept; B finishes and it drops to 0
     * with the entry removed.
     */
    private static <T> T withCaseLock(String id, Callable<T> action) throws Exception {
        CaseLock entry;
        synchronized (caseLocks) {
            entry = caseLocks.computeIfAbsent(id, ignored -> new CaseLock());
            entry.waiting++;
        }
        try {
            entry.lock.lockInterruptibly();
            try {
                return action.call();
            } finally {
                entry.lock.unlock();
            }
        } finally {
            synchronized (caseLocks) {
                entry.waiting--;
                if (entry.waiting == 0) caseLocks.remove(id);
            }
        }
    }
}
