/*
 * Holds size caps for report data and the check that decides whether a report payload is accepted.
 */
package com.garneria.mobile.beta;

import java.util.Arrays;

import org.json.JSONObject;

final class ReportPayloadLimits {
    static final int RESPONSE_BYTES = 1_048_576;
    static final int RESULT_CHARACTERS = 262_144;
    static final int CACHED_CHARACTERS = 524_288;
    private ReportPayloadLimits() {
    }

    /**
     * Requires a 32-character lowercase hex id equal to the payload's id, schema 2, one of six
     * statuses, and serialized JSON within RESULT_CHARACTERS.
     */
    static boolean accepts(String id, JSONObject payload) {
        return id != null && id.matches("[a-f0-9]{32}") && payload != null
                && payload.optInt("schema",0)==2 && id.equals(payload.optString("id"))
                && Arrays.asList("pending","queued","analyzing","analyzed","reviewed","failed").contains(payload.optString("status"))
                && payload.toString().length()<=RESULT_CHARACTERS;
    }

}
