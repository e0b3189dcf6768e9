/*
 * Static checks on a listing detail object: its state, defaulting to "published", whether it
 * counts as inactive, and whether its id matches the profile's platform_owner.
 */
package com.garneria.mobile.beta;

import org.json.JSONObject;

final class ListingActions {
    private ListingActions() {}

    static String state(JSONObject detail) {
        return detail.optString("state", "published");
    }

    static boolean inactive(JSONObject detail) {
        // A missing public_available key never makes a listing inactive; a present one does unless
        // it reads as true.
        return state(detail).equals("sold") || state(detail).equals("off_shelf") ||
            detail.has("public_available") && !detail.optBoolean("public_available");
    }

    static boolean own(JSONObject detail, JSONObject profile) {
        return detail != null && detail.optLong("id") > 0 &&
            detail.optLong("id") == profile.optLong("platform_owner");
    }
}
