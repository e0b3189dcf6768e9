/*
 * Downloads a newer APK of this app over HTTPS on a background thread and keeps it in a cache file
 * that the package installer can open. It resumes from a partial file plus a checkpoint in
 * preferences, and it checks the result before and after storing it. launch claims the busy flag
 * and starts a thread running finishTransfer. finishTransfer calls receiveWithReconnect, which
 * calls receive, which calls readBody; it then verifies the file, moves it into place and records
 * the catalog. The volatile transfer snapshot is read by pending and status, and ready and intent
 * verify the cached file again before handing it out.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONObject;

public final class AppInstaller {
    /**
     * 32 MiB, that is 33,554,432 bytes; it caps the file length, the declared Content-Length, the
     * checkpoint total and the running byte count.
     */
    public static final int MAX = 32 * 1_048_576;

    private static final long FIRST_RECONNECT_DELAY_MS = 500L;
    private static final int MAX_RECONNECTS = 2;
    /**
     * Two days, 172,800,000 ms; partial and verified files older than this are ignored.
     */
    private static final long MAX_AGE = 2L * 24 * 60 * 60 * 1_000L;
    /**
     * Each number is limited to nine digits, so parseLong cannot overflow and every value stays
     * below one billion.
     */
    private static final Pattern CONTENT_RANGE =
            Pattern.compile("bytes (\\d{1,9})-(\\d{1,9})/(\\d{1,9})");

    /**
     * True while a background transfer runs; launch sets it with compareAndSet and only
     * finishTransfer's finally clears it.
     */
    private static final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Latest immutable snapshot, always replaced whole; volatile so status and pending see the
     * newest one from any thread.
     */
    private static volatile Transfer transfer;

    /**
     * Overall budget for one receiveWithReconnect call, covering every attempt and every sleep.
     */
    static long downloadTimeoutMs = 15L * 60_000L;

    enum Phase {
        DOWNLOADING,
        RECONNECTING,
        PAUSED,
        FAILED,
        VERIFIED;

        /**
         * Phases in which a thread is still working; pending prefers the live catalog only in
         * these.
         */
        boolean active() {
            return this == DOWNLOADING || this == RECONNECTING;
        }
    }

    /**
     * Snapshot for UI queries; total can be -1 when a fresh response declared no length, since it
     * is copied from getContentLengthLong.
     */
    static final class Transfer {
        final UpdateCatalog catalog;
        final Phase phase;
        final long bytes;
        final long total;

        Transfer(UpdateCatalog catalog, Phase phase, long bytes, long total) {
            this.catalog = catalog;
            this.phase = phase;
            this.bytes = bytes;
            this.total = total;
        }
    }

    private AppInstaller() {}

    public interface Progress {
        void progress(long bytes, long total);

        void done(File file, Exception error);
    }

    /**
     * Destination of a downloaded file only after it has passed verify.
     */
    public static File file(Context context) {
        return new File(new File(context.getCacheDir(), "app-update"), "verified.apk");
    }

    /**
     * Kept in a different base directory from the verified file; each parent app-update folder is
     * created by ensureDirectory.
     */
    static File partialFile(Context context) {
        return new File(new File(context.getNoBackupFilesDir(), "app-update"), "download.part");
    }

    /**
     * Streams the file in 64 KiB chunks and returns the SHA-256 as 64 lowercase hex characters;
     * masking with 0xff makes a byte of -1 print as "ff" and not as a sign-extended value.
     */
    public static String digest(File file) throws Exception {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65_536];
            int count;

            while ((count = input.read(buffer)) != -1) {

                messageDigest.update(buffer, 0, count);
            }
        }
        StringBuilder value = new StringBuilder();
        for (byte item : messageDigest.digest()) {
            value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return value.toString();
    }

    /**
     * On API 28+ uses the current content signers from signingInfo, otherwise the legacy
     * signatures array; empty or missing signers throw, and the Set makes the comparison ignore
     * order and duplicates.
     */
    private static Set<Signature> signatures(PackageInfo packageInfo) throws IOException {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (packageInfo.signingInfo == null) {
                throw new IOException("Signing unavailable");
            }
            signatures = packageInfo.signingInfo.getApkContentsSigners();
        } else {
            signatures = packageInfo.signatures;
        }
        if (signatures == null || signatures.length == 0) {
            throw new IOException("Unsigned package");
        }
        Set<Signature> result = new HashSet<>();
        for (Signature signature : signatures) {
            result.add(signature);
        }
        return result;
    }

    /**
     * Throws IOException at the first failed check: basic file checks and hash, then package name
     * and signer set against the installed app, then version fields.
     */
    public static void verify(Context context, File file, UpdateCatalog catalog)
            throws Exception {
        // Short-circuiting means the hash is computed only for a regular file between 1,000 bytes
        // and MAX.
        if (!file.isFile() || file.length() < 1_000L || file.length() > MAX
                || !digest(file).equals(catalog.apkHash)) {
            throw new IOException("Download integrity failed");
        }

        PackageManager packageManager = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo installed =
                packageManager.getPackageInfo(context.getPackageName(), flags);
        PackageInfo downloaded =
                packageManager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        if (downloaded == null
                || !context.getPackageName().equals(downloaded.packageName)
                || !signatures(downloaded).equals(signatures(installed))) {
            throw new IOException("Package signature differs");
        }

        // The archive must carry exactly the catalog's version code and be strictly newer: with
        // installed 41 and catalog 42, an archive of 42 passes but 41 fails. The version name must
        // also match, and the archive's minSdk must not exceed the device's API level.
        long installedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.getLongVersionCode() : installed.versionCode;
        long downloadedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? downloaded.getLongVersionCode() : downloaded.versionCode;
        if (downloadedVersion != catalog.versionCode
                || downloadedVersion <= installedVersion
                || !catalog.versionName.equals(downloaded.versionName)
                || downloaded.applicationInfo == null
                || downloaded.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new IOException("Update version differs");
        }
    }

    /**
     * One private store holds the checkpoint keys and the installing and verified catalog keys.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("updates", Context.MODE_PRIVATE);
    }

    /**
     * The same JSON string is stored as the checkpoint, installing and verified catalog, and saved
     * and ready read it back through UpdateCatalog.parse.
     */
    private static String encode(Context context, UpdateCatalog catalog) throws Exception {
        return new JSONObject()
                .put("schema", 1)
                .put("package", context.getPackageName())
                .put("market", "HK_OVERSEAS")
                .put("version_code", catalog.versionCode)
                .put("version_name", catalog.versionName)
                .put("apk_url", catalog.apkUrl)
                .put("apk_sha256", catalog.apkHash)
                .put("theme_version", catalog.themeVersion)
                .put("theme_url", catalog.themeUrl)
                .put("theme_sha256", catalog.themeHash)
                .toString();
    }

    /**
     * Identifies an update by version code, name, APK URL and hash only; catalogs that differ just
     * in theme fields count as the same transfer.
     */
    private static boolean same(UpdateCatalog first, UpdateCatalog second) {
        return first.versionCode == second.versionCode
                && first.versionName.equals(second.versionName)
                && first.apkUrl.equals(second.apkUrl)
                && first.apkHash.equals(second.apkHash);
    }

    /**
     * Accepts only a quoted value of 2 to 256 characters with no inner quote: "\"abc\"" passes;
     * W/"abc" fails because it does not start with a quote; "\"a\"b\"" fails because indexOf finds
     * the quote at 2, not 4.
     */
    private static boolean strongEtag(String value) {
        return value != null && value.length() >= 2 && value.length() <= 256
                && value.startsWith("\"") && value.endsWith("\"")
                && value.indexOf('"', 1) == value.length() - 1;
    }

    /**
     * Resume state read back from disk; bytes is the current length of the partial file.
     */
    private static final class Partial {
        final UpdateCatalog catalog;
        final String etag;
        final long bytes;
        final long total;

        Partial(UpdateCatalog catalog, String etag, long bytes, long total) {
            this.catalog = catalog;
            this.etag = etag;
            this.bytes = bytes;
            this.total = total;
        }
    }

    /**
     * Returns a checkpoint only when the partial file is non-empty and at most MAX_AGE old, its
     * length does not exceed the stored total, the total is within MAX, the ETag is strong and the
     * stored catalog is newer than this build. A length equal to the total means the file is
     * complete.
     */
    private static Partial saved(Context context) {
        File file = partialFile(context);
        long bytes = file.isFile()
                && System.currentTimeMillis() - file.lastModified() <= MAX_AGE
                ? file.length() : 0L;
        if (bytes > 0L) {
            try {
                SharedPreferences preferences = prefs(context);
                String etag = preferences.getString("partialEtag", "");
                long total = preferences.getLong("partialTotal", 0L);
                if (bytes <= total && total <= MAX && strongEtag(etag)) {
                    UpdateCatalog catalog = UpdateCatalog.parse(
                            preferences.getString("partialCatalog", ""));
                    if (catalog.versionCode > BuildConfig.VERSION_CODE) {
                        return new Partial(catalog, etag, bytes, total);
                    }
                }
            } catch (Exception ignored) {
                // A replaced or corrupt checkpoint must never block a clean transfer.
            }
        }
        return null;
    }

    /**
     * The running transfer's catalog wins; otherwise a usable checkpoint's catalog; otherwise
     * null.
     */
    static UpdateCatalog pending(Context context) {
        Transfer current = transfer;
        if (current != null && current.phase.active()) {
            return current.catalog;
        }
        Partial partial = saved(context);
        return partial == null ? null : partial.catalog;
    }

    /**
     * Returns the live snapshot for the same update unless it claims VERIFIED while the verified
     * file is gone; otherwise builds a PAUSED snapshot from a matching checkpoint, or from zeroes.
     */
    static Transfer status(Context context, UpdateCatalog catalog) {
        Transfer current = transfer;
        if (current != null && same(current.catalog, catalog)
                && (current.phase != Phase.VERIFIED || file(context).isFile())) {
            return current;
        }
        Partial partial = saved(context);
        return partial != null && same(partial.catalog, catalog)
                ? new Transfer(
                        catalog,
                        Phase.PAUSED,
                        partial.bytes,
                        partial.total)
                : new Transfer(catalog, Phase.PAUSED, 0L, 0L);
    }

    /**
     * Launch without a callback; true means a transfer for this catalog is now running.
     */
    static boolean start(Context context, UpdateCatalog catalog) {
        return launch(context, catalog, null);
    }

    /**
     * If launch refuses, done is called at once on the caller's thread; otherwise it is called
     * later on the download thread.
     */
    public static void download(Context context, UpdateCatalog catalog, Progress progress) {
        if (!launch(context, catalog, progress)) {
            progress.done(null, new IOException("Update unavailable"));
        }
    }

    /**
     * Refuses invalid APK URLs and versions not newer than this build. When busy, a callback-less
     * caller gets true if the running transfer is for the same update; a caller with a callback
     * gets false, because its callback would not reach the running thread.
     */
    private static synchronized boolean launch(
            Context context, UpdateCatalog catalog, Progress progress
    ) {
        if (!UpdateCatalog.validUrl(catalog.apkUrl, ".apk")
                || catalog.versionCode <= BuildConfig.VERSION_CODE) {
            return false;
        }
        if (!busy.compareAndSet(false, true)) {
            return progress == null
                    && transfer != null && same(transfer.catalog, catalog);
        }
        // The background thread keeps only the application context.
        Context application = context.getApplicationContext();
        Partial partial = saved(application);
        // A checkpoint for another update is ignored here, not deleted; the download then starts
        // at zero, and readBody's fresh path clears it.
        if (partial != null && !same(partial.catalog, catalog)) {
            partial = null;
        }
        long initialBytes = partial == null ? 0L : partial.bytes;
        long initialTotal = partial == null ? 0L : partial.total;
        // Published before the thread starts, so status and pending see DOWNLOADING with the
        // resumed byte count right away.
        transfer = new Transfer(catalog, Phase.DOWNLOADING, initialBytes, initialTotal);
        Partial existing = partial;
        new Thread(
                () -> finishTransfer(application, catalog, existing, progress),
                "orbuy-update-download")
                .start();
        return true;
    }

    /**
     * isDirectory is checked again after a failed mkdirs, because another caller may have created
     * the folder in between.
     */
    private static void ensureDirectory(File file) throws IOException {
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Storage unavailable");
        }
    }

    /**
     * Deletes the file, then removes the three checkpoint keys with a synchronous commit; a failed
     * commit throws.
     */
    private static void clearPartial(Context context) throws IOException {
        Files.deleteIfExists(partialFile(context).toPath());
        if (!prefs(context).edit()
                .remove("partialCatalog")
                .remove("partialEtag")
                .remove("partialTotal")
                .commit()) {
            throw new IOException("Download checkpoint unavailable");
        }
    }

    /**
     * Runs on the download thread; busy is cleared before the callback runs.
     */
    private static void finishTransfer(
            Context context, UpdateCatalog catalog, Partial partial, Progress progress
    ) {
        File partialFile = partialFile(context);
        File verifiedFile = file(context);
        Exception failure = null;
        try {
            ensureDirectory(partialFile);
            ensureDirectory(verifiedFile);

            // A checkpoint whose length equals its total skips the network and goes straight to
            // verification.
            if (partial == null || partial.bytes < partial.total) {
                receiveWithReconnect(context, catalog, partial, progress);
            }
            // A file that fails verification is discarded together with its checkpoint, so the
            // next attempt does not resume from bad bytes.
            try {
                verify(context, partialFile, catalog);
            } catch (Exception error) {
                clearPartial(context);
                throw error;
            }
            // installingCatalog is committed before the move; if the process stops before the
            // final commit, ready can still match the moved file through this key.
            String encoded = encode(context, catalog);
            if (!prefs(context).edit()
                    .putString("installingCatalog", encoded)
                    .commit()) {
                throw new IOException("Storage unavailable");
            }
            Files.move(
                    partialFile.toPath(),
                    verifiedFile.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            // A single commit records verifiedCatalog and drops the installing and checkpoint
            // keys.
            prefs(context).edit()
                    .putString("verifiedCatalog", encoded)
                    .remove("installingCatalog")
                    .remove("partialCatalog")
                    .remove("partialEtag")
                    .remove("partialTotal")
                    .commit();
            transfer = new Transfer(
                    catalog, Phase.VERIFIED, verifiedFile.length(), verifiedFile.length());
        } catch (Exception error) {
            // A valid checkpoint for this update is kept so a later launch can resume; any other
            // state is cleared, and cleanup errors are attached as suppressed exceptions.
            failure = error;
            Partial current = saved(context);
            if (current != null && !same(current.catalog, catalog)) {
                current = null;
            }
            if (current == null) {
                try {
                    clearPartial(context);
                } catch (IOException cleanupError) {
                    failure.addSuppressed(cleanupError);
                }
            }
            transfer = new Transfer(
                    catalog,
                    Phase.FAILED,
                    current == null ? 0L : current.bytes,
                    current == null ? 0L : current.total);
        } finally {
            // Cleared before the callback, so done may start a new download at once.
            busy.set(false);
        }
        // The callback receives either the verified file with a null error, or null with the
        // failure.
        if (progress != null) {
            progress.done(failure == null ? verifiedFile : null, failure);
        }
    }

    /**
     * Only InterruptedDownload is retried; any other exception propagates. After each interruption
     * the checkpoint is re-read, so the resume starts from the bytes actually on disk. Without a
     * checkpoint, for example when the ETag was weak, saved returns null and the first
     * interruption is final.
     */
    private static void receiveWithReconnect(
            Context context, UpdateCatalog catalog, Partial partial, Progress progress
    ) throws Exception {
        long deadline = SystemClock.elapsedRealtime() + downloadTimeoutMs;
        Partial current = partial;
        for (int attempt = 0;; ) {
            try {
                receive(context, catalog, current, progress, deadline);
                return;
            } catch (InterruptedDownload error) {
                current = saved(context);
                if (current == null || !same(current.catalog, catalog)) {
                    throw error;
                }
                // The checkpoint already holds the whole file.
                if (current.bytes == current.total) {
                    return;
                }
                // Delays grow linearly: attempt 0 waits 500 ms and attempt 1 waits 1,000 ms; at
                // attempt 2 it throws, so receive runs at most three times.
                long delay = FIRST_RECONNECT_DELAY_MS * (attempt + 1L);
                // Also gives up when the time left before the deadline is no more than the planned
                // sleep.
                if (attempt >= MAX_RECONNECTS
                        || deadline - SystemClock.elapsedRealtime() <= delay) {
                    throw error;
                }
                transfer = new Transfer(
                        catalog, Phase.RECONNECTING, current.bytes, current.total);
                SystemClock.sleep(delay);
                attempt++;
            }
        }
    }

    private static void receive(
            Context context, UpdateCatalog catalog, Partial current,
            Progress progress, long deadline
    ) throws Exception {
        // The remaining budget caps both timeouts; with 7,000 ms left, the connect and read
        // timeouts are both 7,000 ms.
        long remaining = deadline - SystemClock.elapsedRealtime();
        if (remaining <= 0L) {
            throw new InterruptedDownload("Download time limit reached");
        }
        URL url = new URL(catalog.apkUrl);
        HttpsURLConnection connection =
                (HttpsURLConnection) url.openConnection();
        boolean retryFromBeginning = false;
        // Redirects are not followed, so a 3xx response reaches readBody and fails there.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout((int) Math.min(10_000L, remaining));
        connection.setReadTimeout((int) Math.min(20_000L, remaining));
        connection.setRequestProperty("Accept",
                "application/vnd.android.package-archive, application/octet-stream");
        // Identity encoding keeps the byte offsets in Range and Content-Range aligned with the
        // file on disk.
        connection.setRequestProperty("Accept-Encoding", "identity");
        // Resumes from the current file length; with If-Range, a server holding a different ETag
        // sends a full 200 body instead of 206.
        if (current != null) {
            connection.setRequestProperty("Range", "bytes=" + current.bytes + "-");
            connection.setRequestProperty("If-Range", current.etag);
        }
        try (RequestDeadline guard = new RequestDeadline(connection, remaining)) {
            int code;
            try {
                code = connection.getResponseCode();
            } catch (IOException error) {
                throw networkReadError(error);
            }
            // A 416 on a resume triggers one restart from zero after disconnect; because that call
            // passes null, a second 416 goes to readBody and fails.
            if (code == 416 && current != null) {
                retryFromBeginning = true;
            } else if (code == 408 || code == 502 || code == 504
                    || (code == 503 && connection.getHeaderField("Retry-After") == null)) {
                throw new InterruptedDownload("Network temporarily unavailable");
            } else {
                readBody(context, catalog, current, progress, connection, code);
            }
        } finally {
            connection.disconnect();
        }
        if (retryFromBeginning) {
            receive(context, catalog, null, progress, deadline);
        }
    }

    /**
     * TLS handshake and peer verification errors are returned unchanged so they are never retried;
     * every other I/O error is wrapped as an interruption.
     */
    private static IOException networkReadError(IOException error) {
        boolean policyFailure = error instanceof SSLHandshakeException
                || error instanceof SSLPeerUnverifiedException;
        return policyFailure ? error : new InterruptedDownload(error);
    }

    private static InputStream openBody(HttpsURLConnection connection) throws IOException {
        try {
            return connection.getInputStream();
        } catch (IOException error) {
            throw networkReadError(error);
        }
    }

    /**
     * Accepts either a 206 that continues the checkpoint exactly or a fresh 200 with no
     * Content-Range; any other shape throws a non-retryable IOException.
     */
    private static void readBody(
            Context context, UpdateCatalog catalog, Partial current,
            Progress progress, HttpsURLConnection connection, int code
    ) throws Exception {
        long declared = connection.getContentLengthLong();
        String encoding = connection.getHeaderField("Content-Encoding");
        long bytesDownloaded;
        long total;
        // End of the served bytes; the body must not run past it.
        long limit;
        boolean append;
        String etag = connection.getHeaderField("ETag");
        // An unknown length of -1 passes; any encoding other than identity is rejected.
        if (declared > MAX || encoding != null && !"identity".equalsIgnoreCase(encoding)) {
            throw new IOException("Invalid download length or encoding");
        }
        // String.valueOf turns a missing header into "null", which fails the match.
        if (code == 206 && current != null) {
            Matcher range = CONTENT_RANGE.matcher(
                    String.valueOf(connection.getHeaderField("Content-Range")));
            if (!range.matches() || !current.etag.equals(etag)) {
                throw new IOException("Download range changed");
            }
            long start = Long.parseLong(range.group(1));
            long end = Long.parseLong(range.group(2));
            long resourceLength = Long.parseLong(range.group(3));
            // Resuming at 1,000,000 of 5,000,000 expects "bytes 1000000-4999999/5000000", giving
            // limit 5,000,000 and, if declared, a Content-Length of 4,000,000.
            if (start != current.bytes || resourceLength != current.total
                    || end + 1L <= start || end + 1L > resourceLength
                    || declared >= 0L && declared != end + 1L - start) {
                throw new IOException("Unexpected download range");
            }
            bytesDownloaded = start;
            total = resourceLength;
            limit = end + 1L;
            append = true;
        } else if (code == 200 && connection.getHeaderField("Content-Range") == null) {
            bytesDownloaded = 0L;
            total = declared;
            limit = declared;
            append = false;
        } else {
            throw new IOException("Download unavailable");
        }

        try (InputStream input = openBody(connection)) {
            // A fresh body clears the old checkpoint first; the stream below then truncates the
            // file.
            if (!append) {
                clearPartial(context);
            }
            try (FileOutputStream output = new FileOutputStream(
                    partialFile(context), append)) {
                // A checkpoint is recorded only for a fresh download with a positive total and a
                // strong ETag.
                if (!append && total > 0L && strongEtag(etag) && !prefs(context).edit()
                        .putString("partialCatalog", encode(context, catalog))
                        .putString("partialEtag", etag)
                        .putLong("partialTotal", total)
                        .commit()) {
                    throw new IOException("Download checkpoint unavailable");
                }
                byte[] buffer = new byte[65_536];
                int count;
                long last = SystemClock.elapsedRealtime();
                publishProgress(catalog, bytesDownloaded, total, progress);
                try {
                    while (true) {
                        try {
                            count = input.read(buffer);
                        } catch (IOException error) {
                            throw networkReadError(error);
                        }
                        if (count == -1) {
                            break;
                        }
                        // Each chunk is checked against MAX and the served end before it is
                        // written.
                        long next = bytesDownloaded + count;
                        if (next > MAX
                                || limit >= 0L && next > limit) {
                            throw new IOException(
                                    "Download response exceeded its declared length");
                        }
                        output.write(buffer, 0, count);
                        bytesDownloaded = next;
                        long now = SystemClock.elapsedRealtime();
                        // Progress is published at most once every 150 ms.
                        if (now - last >= 150L) {
                            publishProgress(
                                    catalog, bytesDownloaded, total, progress);
                            last = SystemClock.elapsedRealtime();
                        }
                    }
                } finally {
                    // Runs on failure as well, so the bytes on disk are synced and the last count
                    // is published before a retry reads the checkpoint.
                    output.getFD().sync();
                    publishProgress(catalog, bytesDownloaded, total, progress);
                }
                // For 206, total is the full resource length and counting starts at the offset, so
                // equality means the file is complete; a short body becomes a retryable
                // interruption, and -1 skips the check.
                if (total >= 0L && bytesDownloaded != total) {
                    throw new InterruptedDownload("Download incomplete");
                }
            }
        }
    }

    /**
     * Always sets DOWNLOADING, which also ends a RECONNECTING phase once data flows again.
     */
    private static void publishProgress(
            UpdateCatalog catalog, long bytes, long total, Progress progress
    ) {
        transfer = new Transfer(catalog, Phase.DOWNLOADING, bytes, total);
        if (progress != null) {
            progress.progress(bytes, total);
        }
    }

    /**
     * Tries installingCatalog and then verifiedCatalog, and returns the first one the cached file
     * fully verifies against; a file older than MAX_AGE gives null.
     */
    public static UpdateCatalog ready(Context context) {
        File apk = file(context);
        if (!apk.isFile() || System.currentTimeMillis() - apk.lastModified() > MAX_AGE) {
            return null;
        }
        for (String name : new String[] {"installingCatalog", "verifiedCatalog"}) {
            try {
                UpdateCatalog catalog = UpdateCatalog.parse(prefs(context).getString(name, ""));
                verify(context, apk, catalog);
                return catalog;
            } catch (Exception ignored) {
                // A corrupted or replaced cache must never be installable.
            }
        }
        return null;
    }

    /**
     * Verifies again before building the ACTION_VIEW intent for the content URI under the package
     * name plus ".update", with read permission granted.
     */
    public static Intent intent(Context context, UpdateCatalog catalog)
            throws Exception {
        verify(context, file(context), catalog);
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(
                        "content://" + context.getPackageName() + ".update/app.apk"),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Marks failures that receiveWithReconnect may retry; it catches only this type.
     */
    private static final class InterruptedDownload extends IOException {
        InterruptedDownload(String message) {
            super(message);
        }

        InterruptedDownload(IOException cause) {
            super(cause);
        }
    }
}
