package com.garneria.mobile.beta;

import android.content.Context;

import org.json.JSONObject;

/** Binds locally stored cases to a user account and retries pending binds. */
public final class CaseAccountSync {
    public interface Linker { void link(String caseId, String receipt, String userId) throws Exception; }
    private CaseAccountSync() {}

    public static boolean retryable(JSONObject stored, String userId, long now) {
        // Every condition must hold: same owner, a 64-character lowercase hex receipt, state
        // pending, and at least 60 s since the last attempt. A missing attempt time reads as 0, so
        // a new pending case qualifies at once.
        return userId != null && !userId.isEmpty() && userId.equals(stored.optString("case_account_owner"))
                && stored.optString("receipt").matches("[a-f0-9]{64}")
                && stored.optString("case_account_state").equals("pending")
                && now - stored.optLong("case_account_attempt") >= 60_000L;
    }

    /** Records the intended owner as pending; rejects a case already owned by another user. */
    public static void intend(Context context, String caseId, String userId) throws Exception {
        // Without a user, nothing is recorded.
        if (userId == null || userId.isEmpty()) return;
        JSONObject stored = PrivateHistory.find(context, caseId);
        String owner = stored.optString("case_account_owner");
        if (!owner.isEmpty() && !owner.equals(userId)) throw new NativeApi.Rejected("case_account_conflict");
        // A case that is already bound is not reset to pending. A new pending record gets attempt
        // time 0, so retry can pick it up immediately.
        if (!stored.optString("case_account_state").equals("bound"))
            PrivateHistory.caseAccount(context, caseId, userId, "pending", 0L);
    }

    /** Links the case and records the outcome; false when the owner or receipt does not match. */
    public static boolean link(Context context, String caseId, String userId, Linker linker) throws Exception {
        JSONObject stored = PrivateHistory.find(context, caseId);
        // The owner must already be recorded, normally by intend, before a link is tried.
        if (!userId.equals(stored.optString("case_account_owner"))
                || !stored.optString("receipt").matches("[a-f0-9]{64}")) return false;
        // The attempt time is stamped before calling the linker, so a failed or interrupted call
        // waits 60 s before it is retried.
        PrivateHistory.caseAccount(context, caseId, userId, "pending", System.currentTimeMillis());
        try {
            linker.link(caseId, stored.getString("receipt"), userId);
            PrivateHistory.caseAccount(context, caseId, userId, "bound", System.currentTimeMillis());
            return true;
        } catch (NativeApi.Rejected error) {
            // Only a conflict changes the stored state. Other rejections leave the case pending
            // and are rethrown to the caller.
            if (error.reason.equals("case_account_conflict"))
                PrivateHistory.caseAccount(context, caseId, userId, "conflict", System.currentTimeMillis());
            throw error;
        }
    }

    /** Retries at most limit pending binds for the user and returns how many succeeded. */
    public static int retry(Context context, String userId, Linker linker, int limit) {
        int attempts = 0, successes = 0;
        // History is re-read on every pass because link rewrites it. limit counts attempts, not
        // successes.
        for (int index = 0; index < PrivateHistory.read(context).length() && attempts < limit; index++) {
            JSONObject item = PrivateHistory.read(context).optJSONObject(index);
            if (item == null || !retryable(item, userId, System.currentTimeMillis())) continue;
            attempts++;
            try { if (link(context, item.getString("id"), userId, linker)) successes++; }
            catch (Exception ignored) { /* A failing case does not stop the remaining ones. */ }
        }
        return successes;
    }
}
