package com.garneria.mobile.beta;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * AccountApi's cookie jar, cookie name to value, sealed through DraftStore under its own label in
 * the no-backup files directory.
 */
final class AccountVault {
    private static final String KEY = "orbuy-account-cookies-v1";

    private AccountVault() {}

    private static File file(Context app) {
        return new File(app.getNoBackupFilesDir(), "account-cookies-v1.bin");
    }

    /**
     * Any failure gives an empty jar: a missing file, input past 16 KiB, a missing key, a failed
     * tag or bad JSON.
     */
    static synchronized JSONObject read(Context app) {
        try {
            byte[] plain = DraftStore.open(file(app), KEY, 16 * 1024 + 28);
            return plain == null ? new JSONObject() : new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    static synchronized void save(Context app, JSONObject jar) throws Exception {
        byte[] plain = jar.toString().getBytes(StandardCharsets.UTF_8);
        if (plain.length > 16 * 1024) throw new IOException("Cookie jar too large");
        DraftStore.seal(file(app), KEY, plain);
    }

    static synchronized void clear(Context app) {
        new AtomicFile(file(app)).delete();
    }
}
