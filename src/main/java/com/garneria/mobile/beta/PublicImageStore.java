/*
 * Keeps a disk cache of public image downloads under the app cache directory, one file per URL,
 * named from its SHA-256. load is the entry point: it checks the URL and returns a cached copy
 * younger than six hours. Otherwise it runs the loader once per URL across concurrent callers,
 * validates the bytes, writes them atomically and then trims the directory. If the read fails with
 * an ordinary IOException, a cached copy up to seven days old is returned instead. cached, store
 * and trim synchronize on the class, so reads, writes and eviction never run at once.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

final class PublicImageStore {
    /**
     * 3 × 1024 × 1024 = 3,145,728 bytes, the ceiling for both downloaded and cached images.
     */
    static final int MAX_IMAGE_BYTES = 3 * 1024 * 1024;
    /**
     * 6 hours = 21,600,000 ms; a cached file younger than this is served without calling the
     * loader.
     */
    static final long FRESH_MS = 6 * 60 * 60 * 1000L;
    /**
     * 7 days = 604,800,000 ms; files older than this are neither used as a fallback nor kept by
     * trim.
     */
    static final long STALE_MS = 7 * 24 * 60 * 60 * 1000L;
    static final int MAX_FILES = 128;
    static final long MAX_BYTES = 24L * 1024 * 1024;
    /**
     * Holds one in-flight task per key, so simultaneous loads of the same URL share a single
     * loader call.
     */
    private static final Map<String, FutureTask<byte[]>> pending = new ConcurrentHashMap<>();

    interface Loader { byte[] read() throws Exception; }

    /**
     * Only URLs accepted here get a cache file; other public URLs still load but are never written
     * to disk.
     */
    static boolean eligible(String value) {
        if (!NativeApi.publicUrl(value)) return false;
        try {
            // A URI with no path makes p null, so the equals call throws and the catch returns
            // false.
            URI u = new URI(value); String p = u.getPath(); String q = u.getRawQuery();
            // The query must be exactly id plus 24 to 64 lowercase hex characters, optionally
            // followed by &thumb=0 or &thumb=1; reordered or extra parameters are rejected.
            if (p.equals("/app-market/image.php")) return q != null && q.matches("id=[a-f0-9]{24,64}(?:&thumb=[01])?");
            if (q == null) return p.startsWith("/upload/") || p.startsWith("/uploads/") || p.startsWith("/public/");
        } catch (Exception ignored) { }
        return false;
    }

    static File directory(Context c) throws IOException {
        File d = new File(c.getCacheDir(), "public-images-v1");
        if (Files.isSymbolicLink(d.toPath()) || !d.isDirectory() && !d.mkdirs()) throw new IOException("Image cache unavailable");
        return d;
    }

    static File entry(Context c, String url) throws Exception {
        // The 32 digest bytes become 64 hex characters plus ".img", the exact name pattern trim
        // accepts.
        byte[] d = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
        StringBuilder b = new StringBuilder();
        for (byte x : d) b.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return new File(directory(c), b + ".img");
    }

    static boolean valid(byte[] data) {
        if (data == null || data.length == 0 || data.length > MAX_IMAGE_BYTES) return false;
        // inJustDecodeBounds reads only the header, so no pixels are allocated; the cap below lets
        // 4000 × 5000 = 20,000,000 pass but rejects 4001 × 5000.
        BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, o);
        return o.outWidth > 0 && o.outHeight > 0 && (long) o.outWidth * o.outHeight <= 20_000_000L;
    }

    /**
     * Returns null when the file is missing, a symlink, older than ttl or unreadable; a file that
     * fails validation is also deleted, so it is not read again.
     */
    private static synchronized byte[] cached(File f, long ttl) {
        try {
            if (!f.isFile() || Files.isSymbolicLink(f.toPath()) || System.currentTimeMillis() - f.lastModified() > ttl) return null;
            byte[] data = NativeApi.bounded(new FileInputStream(f), MAX_IMAGE_BYTES);
            if (valid(data)) return data;
            f.delete();
        } catch (IOException ignored) { }
        return null;
    }

    private static synchronized void store(File f, byte[] data) {
        // AtomicFile swaps the new file in only on finishWrite, so a failed write leaves any
        // earlier copy in place.
        AtomicFile a = new AtomicFile(f); FileOutputStream out = null;
        try { out = a.startWrite(); out.write(data); a.finishWrite(out); trim(f.getParentFile()); }
        catch (IOException ignored) { if (out != null) a.failWrite(out); }
    }

    static synchronized void trim(File d) {
        File[] files = d.listFiles(f -> f.isFile() && !Files.isSymbolicLink(f.toPath()) && f.getName().matches("[a-f0-9]{64}[.]img"));
        if (files == null) return;
        // Oldest files come first, so deletions drop the least recently written entries until at
        // most 128 files and 24 MiB remain; any file past seven days goes regardless. For example,
        // 130 fresh small files lose their two oldest.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0; for (File f : files) total += f.length();
        int count = files.length; long now = System.currentTimeMillis();
        for (File f : files) {
            if (count > MAX_FILES || total > MAX_BYTES || now - f.lastModified() > STALE_MS) {
                long n = f.length(); if (f.delete()) { count--; total -= n; }
            }
        }
    }

    static byte[] load(Context c, NativeApi api, String url) throws Exception {
        return load(c, url, () -> api.image(url));
    }

    static byte[] load(Context c, String url, Loader loader) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("Image reads require a worker");
        if (!NativeApi.publicUrl(url)) throw new IOException("Untrusted image");
        File f = null;
        // An IOException from the cache directory only disables caching for this load.
        if (eligible(url)) { try { f = entry(c, url); } catch (IOException ignored) { } }
        if (f != null) {
            byte[] fresh = cached(f, FRESH_MS);
            if (fresh != null) return fresh;
        }
        // The cache directory path is part of the key, so a task is shared only between callers
        // that use the same cache directory.
        String key = c.getCacheDir().getAbsolutePath() + ":" + url;
        File target = f;
        FutureTask<byte[]> task = new FutureTask<>(() -> {
            try {
                byte[] data = loader.read();
                if (!valid(data)) throw new IOException("Invalid image");
                if (target != null) store(target, data);
                return data;
            } catch (Exception ex) {
                // Rejected and Uncertain failures propagate without the fallback. Any other
                // IOException, including an invalid downloaded image, falls back to a copy up to
                // seven days old.
                if (ex instanceof IOException && !(ex instanceof NativeApi.Rejected)
                        && !(ex instanceof NativeApi.Uncertain) && target != null) {
                    byte[] stale = cached(target, STALE_MS);
                    if (stale != null) return stale;
                }
                throw ex;
            }
        });
        FutureTask<byte[]> existing = pending.putIfAbsent(key, task);
        boolean owner = existing == null;
        // Only the caller that inserted the task runs it, on its own thread; the others block in
        // get on that task.
        if (owner) task.run(); else task = existing;
        try {
            return task.get();
        } catch (ExecutionException e) {
            Throwable t = e.getCause();
            // Checked failures from the loader reach the caller unchanged; Errors are wrapped in
            // IOException.
            if (t instanceof Exception) throw (Exception) t;
            throw new IOException("Image read failed", t);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Image read interrupted", e);
        } finally {
            // The two-argument remove clears the entry only if it still maps to this task, so the
            // next load starts a fresh read.
            if (owner) pending.remove(key, task);
        }
    }

    private PublicImageStore() { }
}
