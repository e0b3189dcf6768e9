/*
 * Keeps an in-memory timeline of JSON rows keyed by a 32-character lowercase hex id, plus a
 * pending map of new head rows held back until accept() merges them. head() stores top-of-feed
 * rows, diverting unseen ones to pending when hold is set; older() stores paging rows directly.
 * ordered() builds the display list newest first, and reaction() updates like fields on a shown
 * row in place. Rows without a valid id are skipped everywhere.
 */
package com.garneria.mobile.beta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CircleTimeline {
    final LinkedHashMap<String, JSONObject> items = new LinkedHashMap<>();
    final LinkedHashMap<String, JSONObject> pending = new LinkedHashMap<>();

    static String id(JSONObject item) {
        // Returns "" for null rows and for ids not matching the pattern, which the loaders treat
        // as a signal to skip.
        String id = item == null ? "" : item.optString("id");
        return id.matches("[a-f0-9]{32}") ? id : "";
    }

    void clear() {
        items.clear();
        pending.clear();
    }

    void head(JSONArray rows, boolean hold) {
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            String id = id(row);
            if (id.isEmpty()) {
                continue;
            }
            // Only ids not already shown are held; a shown row is replaced in place even while
            // holding. A later duplicate in pending replaces the earlier one.
            if (hold && !items.containsKey(id)) {
                pending.put(id, row);
            } else {
                items.put(id, row);
                // Removing from pending keeps an id from sitting in both maps.
                pending.remove(id);
            }
        }
    }

    void older(JSONArray rows) {
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            String id = id(row);
            if (!id.isEmpty()) {
                items.put(id, row);
                pending.remove(id);
            }
        }
    }

    void accept() {
        items.putAll(pending);
        pending.clear();
    }

    List<JSONObject> ordered() {
        ArrayList<JSONObject> rows = new ArrayList<>(items.values());
        rows.sort((left, right) -> {
            // Newest created_at first; a missing created_at counts as 0 and sorts last, and ties
            // fall back to descending id for a stable order.
            int time = Long.compare(right.optLong("created_at"), left.optLong("created_at"));
            return time != 0 ? time : id(right).compareTo(id(left));
        });
        return rows;
    }

    void reaction(String id, JSONObject value) {
        JSONObject row = items.get(id);
        // Ignored unless the row is shown and the response carries the same id; likes is clamped
        // to at least 0, and a wrongly typed value becomes an IllegalArgumentException.
        if (row == null || !id.equals(value.optString("id"))) {
            return;
        }
        try {
            if (value.has("liked")) {
                row.put("liked", value.getBoolean("liked"));
            }
            if (value.has("likes")) {
                row.put("likes", Math.max(0, value.getInt("likes")));
            }
        } catch (JSONException exception) {
            throw new IllegalArgumentException("Invalid reaction response", exception);
        }
    }
}
