package com.garneria.mobile.beta;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReportSyncPlan {
    private ReportSyncPlan() {}

    static boolean trackable(JSONObject item) {
        if (item == null || !item.optString("id").matches("[a-f0-9]{32}")) return false;
        return item.optString("receipt").matches("[a-f0-9]{64}")
                || item.optString("access").matches("[a-f0-9]{64}");
    }

    /**
     * Only the first 50 history entries are scanned.
     */
    static List<JSONObject> select(JSONArray items, long now, boolean force, int networkLimit) {
        List<JSONObject> active = new ArrayList<>();
        List<JSONObject> terminal = new ArrayList<>();
        List<JSONObject> chosen = new ArrayList<>();
        int scanned = items == null ? 0 : Math.min(50, items.length());
        for (int index = 0; index < scanned; index++) {
            JSONObject item = items.optJSONObject(index);
            if (!trackable(item)) continue;
            boolean settled = ReportUpdateState.terminal(item.optString("status"));
            long age = now - item.optLong("checked_at");
            // Without force, a report checked within 15 seconds (active) or 5 minutes (settled) is
            // skipped. A negative age, meaning checked_at lies in the future, is never skipped.
            if (!force && age >= 0 && age < (settled ? 300000 : 15000)) continue;
            (settled ? terminal : active).add(item);
        }

        // When both kinds exist, reserve one slot for the oldest settled report.
        Comparator<JSONObject> oldestFirst = Comparator.comparingLong(item -> item.optLong("checked_at"));
        active.sort(oldestFirst);
        terminal.sort(oldestFirst);
        // The limit is 4 normally or 50 when forced, capped by networkLimit and never below 1. For
        // example, a networkLimit of 0 still gives 1.
        int selectionLimit = Math.max(1, Math.min(force ? 50 : 4, networkLimit));
        int terminalReserve = terminal.isEmpty() || active.isEmpty() || selectionLimit <= 1 ? 0 : 1;
        for (JSONObject item : active) {
            if (chosen.size() >= selectionLimit - terminalReserve) break;
            chosen.add(item);
        }
        for (JSONObject item : terminal) {
            if (chosen.size() >= selectionLimit) break;
            chosen.add(item);
        }
        // Fill any capacity left unused by the reserve with active reports.
        for (JSONObject item : active) {
            if (chosen.size() >= selectionLimit) break;
            // The contains check stops active reports already taken in the first pass from being
            // added twice.
            if (!chosen.contains(item)) chosen.add(item);
        }
        return chosen;
    }
}
