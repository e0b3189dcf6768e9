package com.garneria.mobile.beta;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReportUpdateState {
    private ReportUpdateState() {}

    static boolean terminal(String status) {
        return Arrays.asList("analyzed", "reviewed", "failed").contains(status);
    }

    /**
     * Keys are sorted and every element gets a trailing comma, so equal content always yields the
     * same text whatever the key order.
     */
    static String canonical(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            object.keys().forEachRemaining(keys::add);
            Collections.sort(keys);
            StringBuilder text = new StringBuilder("{");
            for (String key : keys) {
                text.append(JSONObject.quote(key)).append(':').append(canonical(object.get(key))).append(',');
            }
            return text.append('}').toString();
        }
        if (value instanceof JSONArray) {
            StringBuilder text = new StringBuilder("[");
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) {
                text.append(canonical(array.get(index))).append(',');
            }
            return text.append(']').toString();
        }
        if (value == null || value == JSONObject.NULL) return "null";
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }

    static String digest(String value) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte item : MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format(Locale.ROOT, "%02x", item & 255));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String content(JSONObject item) {
        // An empty result means there is no report to compare, either because it is absent or
        // because reading it failed.
        if (item == null || item.optJSONObject("report") == null) return "";
        try {
            return digest(canonical(item.getJSONObject("report")));
        } catch (JSONException ignored) {
            return "";
        }
    }

    /**
     * Non-terminal reports have no key. A 64-hex server key wins. A failed report without one uses
     * "failed", and others use "view-" plus the digest of their report.
     */
    static String key(JSONObject item) {
        if (item == null) return "";
        if (!terminal(item.optString("status"))) return "";
        String value = item.optString("report_update_key");
        if (value.matches("[a-f0-9]{64}")) return value;
        if (item.optString("status").equals("failed")) return "failed";
        value = content(item);
        return value.isEmpty() ? "" : "view-" + value;
    }

    /**
     * Returns false and leaves current untouched when fresh has no key. Otherwise the stored key
     * is compared first, then report digests, then the status rule.
     */
    static boolean accept(JSONObject current, JSONObject fresh) throws JSONException {
        String newKey = key(fresh);
        if (newKey.isEmpty()) return false;
        String stored = current.optString("_report_update_key");
        JSONObject currentReport = current.optJSONObject("result");
        boolean changed;
        if (!stored.isEmpty()) changed = !stored.equals(newKey);
        else if (currentReport != null && currentReport.optJSONObject("report") != null
                && fresh.optJSONObject("report") != null) {
            changed = !content(currentReport).equals(content(fresh));
        } else {
            // Without a stored key or comparable reports, only a stored result with an
            // unchanged terminal status counts as unchanged.
            changed = !terminal(current.optString("status"))
                    || currentReport == null
                    || !current.optString("status").equals(fresh.optString("status"));
        }
        // The new key is stored even when nothing changed, so the next call compares against it.
        current.put("_report_update_key", newKey);
        // The unread flag is only ever set here, never cleared.
        if (changed) current.put("report_unread", true);
        return changed;
    }

    static int unread(JSONArray history) {
        int count = 0;
        // A null history counts as zero unread.
        for (int index = 0; history != null && index < history.length(); index++) {
            JSONObject item = history.optJSONObject(index);
            if (item != null && item.optBoolean("report_unread")) count++;
        }
        return count;
    }
}
