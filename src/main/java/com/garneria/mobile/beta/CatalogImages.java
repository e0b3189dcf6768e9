/*
 * Loads catalogue thumbnails into ContentImageView instances on a two-thread background pool,
 * keeping one Binding per view in an identity map so that a view only ever shows the result of its
 * latest request. bind rewrites the URL to its preview form, serves a cache hit at once and
 * otherwise queues the Binding. The worker loads the bytes, downsamples them, caches the bitmap
 * and hands the result to activity.ui, where it is applied only if the binding is still current.
 * release cancels one view's binding; close cancels all of them, stops the pool and empties the
 * cache, and after that bind only clears the view.
 */
package com.garneria.mobile.beta;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class CatalogImages implements AutoCloseable {
    /**
     * A full queue of 12 waiting loads makes execute throw, and the view shows as unavailable;
     * MAX_CACHE_BYTES is 4,194,304 bytes.
     */
    static final int MAX_PENDING = 12, MAX_CACHE_BYTES = 4 * 1024 * 1024; private final MainActivity activity;
    private final NativeApi api = new NativeApi(); private final IdentityHashMap<ContentImageView, Binding> bindings = new IdentityHashMap<>();
    /**
     * sizeOf makes the limit a byte count, so a 360x360 ARGB_8888 bitmap (518,400 bytes) lets
     * about eight entries fit.
     */
    private final LruCache<String, android.graphics.Bitmap> cache = new LruCache<String, android.graphics.Bitmap>(MAX_CACHE_BYTES) { protected int sizeOf(String key, android.graphics.Bitmap value) { return value.getByteCount(); } };
    /**
     * The pool is fixed at two threads running at background priority; AbortPolicy turns overflow
     * into the RejectedExecutionException caught in bind.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(2, 2, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<>(MAX_PENDING),
            r -> { Thread t = new Thread(() -> { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); r.run(); }, "orbuy-catalog-photo"); t.setDaemon(true); return t; },
            new ThreadPoolExecutor.AbortPolicy());
    private volatile boolean closed;
    /**
     * Core-thread timeout lets both threads exit after 15 idle seconds.
     */
    CatalogImages(MainActivity activity) { this.activity = activity; workers.allowCoreThreadTimeOut(true); }
    /**
     * Only URLs matching the exact image-endpoint pattern with a 32-hex id get the width
     * parameter; any other URL passes through unchanged, and null becomes "".
     */
    static String preview(String url) { return url != null && url.matches("https://www\\.orbuybag\\.com/app-market/image\\.php\\?id=[a-f0-9]{32}") ? url + "&w=360" : url == null ? "" : url; }
    void bind(ContentImageView view, String rawUrl, String description) {
        String url = preview(rawUrl); Binding old = bindings.get(view);
        // Rebinding the same preview URL while a live binding exists only updates the label, so an
        // in-flight load is not restarted.
        if (!closed && old != null && !old.cancelled && old.url.equals(url)) { old.label = description; view.setContentDescription(description); return; }
        release(view); if (closed) return;
        view.setImageDrawable(null); view.setContentDescription(description); view.missing(activity.experienceText("imageLoading"));
        Binding binding = new Binding(view, url, description); bindings.put(view, binding);
        // The retry fires only after a finished binding left the view empty, that is, after a
        // failure. release runs first because bind would otherwise take the same-URL shortcut and
        // return without reloading.
        view.retryWith(() -> {
            Binding current = bindings.get(view);
            if (current != null && current.finished && view.getDrawable() == null) {
                String retryUrl = current.url, retryLabel = current.label;
                release(view); bind(view, retryUrl, retryLabel);
            }
        });
        if (closed || !PublicImageStore.eligible(url)) { binding.failed(); return; }
        android.graphics.Bitmap cached = cache.get(url);
        if (cached != null) { binding.finished = true; view.setImageBitmap(cached); view.setContentDescription(description); return; }
        // Rejection happens when both threads are busy and 12 loads are already waiting, or after
        // shutdown.
        try { workers.execute(binding); } catch (RejectedExecutionException ignored) { binding.failed(); }
    }
    /**
     * remove only drops a binding that is still queued; a running one sees the cancelled flag at
     * its next check.
     */
    void release(ContentImageView view) { Binding binding = bindings.remove(view); if (binding != null) { binding.cancelled = true; workers.remove(binding); } view.retryWith(null); view.setImageDrawable(null); }
    int pendingCount() { return workers.getQueue().size(); }
    int activeCount() { return workers.getActiveCount(); }
    int cacheBytes() { return cache.size(); }
    int boundCount() { return bindings.size(); }
    /**
     * Holding the same monitor as the cache put in run means no bitmap can be inserted after
     * evictAll.
     */
    @Override public synchronized void close() {
        if (closed) return; closed = true;
        for (Binding binding : bindings.values()) { binding.cancelled = true; binding.view.retryWith(null); binding.view.setImageDrawable(null); }
        bindings.clear(); workers.shutdownNow(); cache.evictAll();
    }
    private final class Binding implements Runnable {
        final ContentImageView view; final String url; String label; volatile boolean cancelled; boolean finished;
        Binding(ContentImageView view, String url, String label) { this.view = view; this.url = url; this.label = label; }
        /**
         * A binding stays current only while it is still the map entry for its view, so a replaced
         * binding never touches the view.
         */
        boolean current() { return !closed && !cancelled && bindings.get(view) == this; }
        /**
         * finished is set even when the binding is stale, so the retry callback can tell a
         * completed attempt from a pending one.
         */
        void failed() { finished = true; if (current()) view.missing(activity.experienceText("imageUnavailable")); }
        @Override public void run() {
            if (closed || cancelled) return;
            try {
                byte[] bytes = PublicImageStore.load(activity, api, url);
                // Checking again after the slow load skips decoding for a view that was rebound
                // meanwhile.
                if (closed || cancelled) return;
                android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // The sample size doubles until the longer side divided by it is at most 720: a
                // 3000x2000 image goes 3000, 1500, 750, 375, giving 8.
                android.graphics.BitmapFactory.Options opt = new android.graphics.BitmapFactory.Options(); opt.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / opt.inSampleSize > 720) opt.inSampleSize *= 2;
                android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
                if (bitmap == null) throw new IOException("Invalid thumbnail");
                // closed is rechecked under the lock so a bitmap decoded during close is
                // discarded.
                synchronized (CatalogImages.this) { if (closed || cancelled) return; cache.put(url, bitmap); }
                activity.ui(() -> { finished = true; if (current()) { view.setImageBitmap(bitmap); view.setContentDescription(label); } });
            } catch (Exception ignored) { activity.ui(this::failed); }
        }
    }
}
