/*
 * Parses the update catalog JSON and, on devices whose primary ABI is 64-bit or 32-bit ARM, swaps
 * in the arm_apk URL and SHA-256. The swap happens only if that entry passes every consistency
 * check against the universal release; otherwise the universal catalog is returned unchanged. The
 * swapped catalog is built by editing the JSON and running it through UpdateCatalog.parse again,
 * and parse errors reach the caller.
 */
package com.garneria.mobile.beta;

import org.json.JSONArray;
import org.json.JSONObject;

/** Selects the ARM-specific APK only when its entry matches the universal release exactly. */
final class AppUpdateSelection {
    /** Returns the catalog, switched to the ARM APK when the primary ABI is ARM and the ARM entry matches. */
    static UpdateCatalog parse(String raw, String[] primaryAbis) throws Exception {
        UpdateCatalog universal = UpdateCatalog.parse(raw);
        // Only the first entry, the device's preferred ABI, decides whether ARM selection is
        // tried.
        if (primaryAbis == null || primaryAbis.length == 0 || !isArm(primaryAbis[0])) return universal;
        JSONObject root = new JSONObject(raw);
        JSONObject arm = root.optJSONObject("arm_apk");
        if (arm == null || !matchesRelease(arm, universal)) return universal;
        root.put("apk_url", arm.getString("apk_url"));
        root.put("apk_sha256", arm.getString("apk_sha256"));
        return UpdateCatalog.parse(root.toString());
    }

    private static boolean isArm(String abi) {
        return "arm64-v8a".equals(abi) || "armeabi-v7a".equals(abi);
    }

    private static boolean matchesRelease(JSONObject arm, UpdateCatalog universal) {
        // Removes the last four characters, so ".../app.apk" becomes ".../app" and the ARM URL
        // must then be exactly ".../app-arm.apk".
        String base = universal.apkUrl.substring(0, universal.apkUrl.length() - ".apk".length());
        String digest = arm.optString("apk_sha256");
        JSONArray abis = arm.optJSONArray("abis");
        Object bytes = arm.opt("apk_bytes");
        // Requires schema to be the integer 1 (a string "1" fails), matching version fields,
        // universal_sha256 equal to the universal hash, a 64-character lowercase hex digest that
        // differs from it, a size from 1000 bytes to 32 << 20 = 33,554,432 bytes, and exactly two
        // distinct ARM ABIs.
        return Integer.valueOf(1).equals(arm.opt("schema"))
                && "HK_OVERSEAS".equals(arm.optString("market"))
                && "com.garneria.mobile.beta".equals(arm.optString("package"))
                && Integer.valueOf(universal.versionCode).equals(arm.opt("version_code"))
                && universal.versionName.equals(arm.optString("version_name"))
                && universal.apkHash.equals(arm.optString("universal_sha256"))
                && (base + "-arm.apk").equals(arm.optString("apk_url"))
                && digest.matches("[a-f0-9]{64}")
                && !universal.apkHash.equals(digest)
                && bytes instanceof Integer
                && (Integer) bytes >= 1000 && (Integer) bytes <= (32 << 20)
                && abis != null && abis.length() == 2 && isArm(abis.optString(0))
                && isArm(abis.optString(1)) && !abis.optString(0).equals(abis.optString(1));
    }

    private AppUpdateSelection() { }
}
