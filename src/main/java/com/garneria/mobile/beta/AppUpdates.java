/*
 * Fetches the update catalog over HTTPS on a background thread, stores its text in the "updates"
 * preferences and passes the parsed result to callbacks. check merges concurrent callers: each
 * callback joins a shared waiting list, and only the caller that flips busy starts a fetch, whose
 * single result goes to everyone queued at that moment. The stored nextCheck time throttles
 * automatic checks, while cached and cachedCss read back what earlier runs saved.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

public final class AppUpdates {
    public static final String CATALOG = DistributionChannel.UPDATE_CATALOG;
    public static final int BUNDLED_THEME_VERSION = 2;
    private static final AtomicBoolean busy = new AtomicBoolean(false);
    private static final ArrayList<Callback> waiting = new ArrayList<>();

    public interface Callback { void done(UpdateCatalog update, boolean userRequested, boolean offline); }

    /**
     * Returns the stored css only when the stored themeVersion is at least BUNDLED_THEME_VERSION,
     * so a themeVersion of 1 against 2, or a missing one, gives an empty string.
     */
    public static String cachedCss(Context context) {
        SharedPreferences p = context.getSharedPreferences("updates", Context.MODE_PRIVATE);
        return p.getInt("themeVersion", 0) >= BUNDLED_THEME_VERSION ? p.getString("css", "") : "";
    }

    public static void check(Context context, boolean userRequested, Callback done) {
        Context app = context.getApplicationContext();
        SharedPreferences p = app.getSharedPreferences("updates", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Automatic checks are skipped only while nextCheck is in the future and no more than 15
        // minutes away, so a stored time further out is ignored. The skip answers at once, on the
        // caller's thread, from the cached catalog.
        if (!userRequested && now < p.getLong("nextCheck", 0L) && p.getLong("nextCheck", 0L) < now + 15 * 60 * 1000L) {
            done.done(cached(app), false, false);
            return;
        }
        synchronized (waiting) {
            // The worker reports userRequested as false, so each wrapper puts back its own
            // caller's flag.
            waiting.add((update, ignored, offline) -> done.done(update, userRequested, offline));
            // Only the caller that moves busy from false to true starts the thread; later callers
            // wait for its result.
            if (!busy.compareAndSet(false, true)) return;
        }
        new Thread(() -> {
            UpdateCatalog fresh;
            boolean failed = false;
            try {
                // The current time is added as a query parameter, so each request URL differs;
                // bodies over 32768 bytes fail.
                byte[] raw = read(CATALOG + "?v=" + now, 32768);
                String text = new String(raw, StandardCharsets.UTF_8);
                fresh = AppUpdateSelection.parse(text, Build.SUPPORTED_ABIS);
                p.edit().putString("lastCatalog", text).putLong("nextCheck", now + 5 * 60 * 1000L).apply();
            } catch (Exception e) {
                // On any failure, callbacks get the last stored catalog, possibly null, with
                // offline set.
                fresh = cached(app);
                failed = true;
                // A failed check is retried after a minute.
                p.edit().putLong("nextCheck", now + 60 * 1000L).apply();
            }
            ArrayList<Callback> waited;
            synchronized (waiting) {
                // Draining the list and clearing busy in one locked step means a caller who
                // arrives afterwards starts a new fetch instead of waiting with no worker.
                // Callbacks then run on this worker thread, outside the lock.
                waited = new ArrayList<>(waiting); waiting.clear(); busy.set(false);
            }
            for (Callback c : waited) c.done(fresh, false, failed);
        }, "orbuy-app-updates").start();
    }

    public static UpdateCatalog cached(Context context) {
        try {
            return AppUpdateSelection.parse(
                    context.getSharedPreferences("updates", Context.MODE_PRIVATE).getString("lastCatalog", ""),
                    Build.SUPPORTED_ABIS);
        } catch (Exception e) { return null; }
    }

    private static byte[] read(String url, int max) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx reply fails the 200 check below.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        c.setRequestProperty("Accept", "application/json, text/css");
        try {
            if (c.getResponseCode() != 200) throw new IOException("Update not available");
            // The declared length is -1 when unknown, so the bytes actually read are also counted
            // in the loop.
            if (c.getContentLength() > max) throw new IOException("Update too large");
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // With max 32768 and full 4096-byte reads, the ninth read would reach 36864
                    // and throws.
                    if (out.size() + n > max) throw new IOException("Update too large");
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } finally { c.disconnect(); }
    }

    private static String sha256(byte[] value) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value)) {
            out.append(String.format(Locale.ROOT, "%02x", b & 255));
        }
        return out.toString();
    }

    private AppUpdates() {}
}
