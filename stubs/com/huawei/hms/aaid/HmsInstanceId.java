package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import java.security.SecureRandom;

/**
 * Stand-in for the HMS push SDK's token source: it gives this install one random token, kept in
 * the app's preferences until the app's data is cleared.
 */
public final class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public synchronized String getToken(String appId, String scope) {
        SharedPreferences prefs = context.getSharedPreferences("hms-stand-in", Context.MODE_PRIVATE);
        String token = prefs.getString("token", "");
        if (token.isEmpty()) {
            byte[] raw = new byte[24];
            new SecureRandom().nextBytes(raw);
            StringBuilder out = new StringBuilder();
            for (byte b : raw) out.append(String.format("%02x", b));
            token = out.toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
