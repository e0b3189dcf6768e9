/*
 * Shows a tall report image at the view's width by decoding it in bands of TILE source rows on one
 * background thread, so the full image is never decoded at once. onDraw finds the bands under the
 * visible rect, draws the cached ones and asks load for the rest. Each load decodes under
 * decoderLock and posts its bitmap back to the UI thread, which keeps it in a small access-ordered
 * cache. The generation counter, bumped on attach and detach, lets work from an earlier attachment
 * throw its bitmap away. A tap clears failed bands so they are tried again.
 */
package com.garneria.mobile.beta;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

final class ReportImageTiles extends View {
    static final int TILE = 1024, CACHE_TILES = 4;
    final File file; final ReportImageArtifact.Meta meta; final Paint paint = new Paint(3);
    final Object decoderLock = new Object(); BitmapRegionDecoder decoder; ExecutorService io;
    /**
     * Access order (true) makes the iterator's first entry the least recently read, and each
     * cache.get in onDraw refreshes a band.
     */
    final LinkedHashMap<Integer, Bitmap> cache = new LinkedHashMap<>(8, .75f, true);
    /**
     * Both sets are changed only on the UI thread: in onDraw, load, the posted callback, the click
     * listener and detach.
     */
    final HashSet<Integer> pending = new HashSet<>(), failed = new HashSet<>();
    volatile int generation; volatile boolean detached; int decoderGeneration = -1;
    /**
     * Scrolling an ancestor changes the local visible rect without changing this view, so it must
     * redraw to pick the right bands.
     */
    final ViewTreeObserver.OnScrollChangedListener viewportChanged = () -> invalidate();
    ReportImageTiles(MainActivity activity, File source, ReportImageArtifact.Meta image) {
        super(activity); file = source; meta = image; setTag("report-image-full-tiles"); setBackgroundColor(0xfffffdf6);
        setContentDescription(ShareStudio.c(activity, "完整报告长图，返回文字报告可逐节阅读", "完整報告長圖，返回文字報告可逐節閱讀", "Complete report image. Return to the text report for accessible reading.", "Imagen completa. Vuelve al informe de texto para una lectura accesible.", "Image complète. Revenez au rapport texte pour une lecture accessible.", "Vollständiges Berichtsbild. Der Textbericht ermöglicht barrierefreies Lesen."));
        setOnClickListener(view -> { if (!failed.isEmpty()) { failed.clear(); invalidate(); } });
    }
    @Override protected void onMeasure(int w, int h) {
        // Height is the ceiling of meta.height*width/meta.width, computed in long and clamped to
        // 1..2^24-1; for example 2160x10000 at width 1080 gives (10800000+2159)/2160 = 5000.
        int width = MeasureSpec.getSize(w); if (width < 1) width = getResources().getDisplayMetrics().widthPixels; int height = (int) Math.min((1L << 24) - 1, Math.max(1, ((long) meta.height * width + meta.width - 1) / meta.width));
        setMeasuredDimension(width, height);
    }
    @Override protected void onAttachedToWindow() {
        // A new executor is needed on each attach because detach shuts the previous one down.
        super.onAttachedToWindow(); detached = false; generation++; io = Executors.newSingleThreadExecutor(); getViewTreeObserver().addOnScrollChangedListener(viewportChanged); invalidate();
    }
    @Override protected void onDetachedFromWindow() {
        detached = true; if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnScrollChangedListener(viewportChanged);
        int captured = generation++; ExecutorService ownedIo = io; if (ownedIo != null) ownedIo.shutdownNow();
        pending.clear(); for (Bitmap bitmap : cache.values()) if (!bitmap.isRecycled()) bitmap.recycle(); cache.clear(); failed.clear();
        // Closing runs off the UI thread because a decode may hold decoderLock, and the generation
        // check keeps a decoder opened by a later attachment from being recycled.
        new Thread(() -> { synchronized (decoderLock) { if (decoder != null && decoderGeneration == captured) { decoder.recycle(); decoder = null; decoderGeneration = -1; } } }, "report-image-close").start();
        super.onDetachedFromWindow();
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); if (detached || getWidth() < 1) return; float scale = (float) getWidth() / meta.width; Rect visible = new Rect(); if (!getLocalVisibleRect(visible)) return;
        // View rows are divided by scale to get source rows, then by TILE; at scale 0.5 a visible
        // top of 600 is source row 1200, band 1.
        int first = Math.max(0, (int) (visible.top / scale) / TILE), last = Math.min((meta.height - 1) / TILE, (int) (visible.bottom / scale) / TILE);
        for (int index = first; index <= last; index++) {
            int top0 = index * TILE, top1 = Math.min(meta.height, top0 + TILE); RectF target = new RectF(0, top0 * scale, getWidth(), top1 * scale); Bitmap bitmap = cache.get(index);
            if (bitmap != null && !bitmap.isRecycled()) canvas.drawBitmap(bitmap, null, target, paint);
            else {
                paint.setColor(0xfffff4bd); canvas.drawRect(target, paint); paint.setColor(0xff82775a); paint.setTextSize(Math.max(12, getResources().getDisplayMetrics().scaledDensity * 14));
                // The placeholder dots follow the visible centre but stay at least 24 px below the
                // band's top and 20 px above its bottom.
                paint.setTextAlign(Paint.Align.CENTER); canvas.drawText("···", target.centerX(), Math.max(target.top + 24, Math.min(target.bottom - 20, visible.centerY())), paint);
                // Failed bands are not requested again until a tap clears failed.
                if (!failed.contains(index)) load(index);
            }
        }
    }
    void load(final int index) {
        // At most two bands are in flight, and a band already pending is skipped; the invalidate
        // after each result lets later draws request the others.
        if (detached || io == null || io.isShutdown() || pending.contains(index) || pending.size() >= 2) return;
        pending.add(index); final int captured = generation; try { io.execute(() -> {
            Bitmap tile = null; try {
                synchronized (decoderLock) {
                    // Checked under the lock so queued tasks from a detached attachment do no
                    // decoding.
                    if (detached || captured != generation) return;
                    if (decoder == null || decoderGeneration != captured) { if (decoder != null) decoder.recycle(); decoder = BitmapRegionDecoder.newInstance(file.getPath(), false); decoderGeneration = captured; }
                    // A file whose size no longer matches meta counts as a failed band, since the
                    // exception sets tile to null.
                    if (decoder.getWidth() != meta.width || decoder.getHeight() != meta.height) throw new IOException();
                    BitmapFactory.Options options = new BitmapFactory.Options(); options.inPreferredConfig = Bitmap.Config.ARGB_8888; int top = index * TILE;
                    tile = decoder.decodeRegion(new Rect(0, top, meta.width, Math.min(meta.height, top + TILE)), options); if (tile == null) throw new IOException();
                }
            } catch (Exception | OutOfMemoryError ignored) { tile = null; }
            final Bitmap result = tile;
            post(() -> {
                // Stale results are recycled here and pending is left alone, because detach has
                // already cleared it.
                if (detached || captured != generation) { if (result != null && !result.isRecycled()) result.recycle(); return; }
                pending.remove(index); if (result == null) failed.add(index); else {
                    // Evicts the least recently read bands until only CACHE_TILES remain,
                    // recycling each one.
                    cache.put(index, result); while (cache.size() > CACHE_TILES) { Iterator<Map.Entry<Integer, Bitmap>> iterator = cache.entrySet().iterator(); Map.Entry<Integer, Bitmap> evicted = iterator.next(); iterator.remove(); if (!evicted.getValue().isRecycled()) evicted.getValue().recycle(); }
                }
                invalidate();
            });
        }); } catch (RejectedExecutionException closed) { pending.remove(index); }
    }
    /**
     * Decodes at most the top 900 source rows at half resolution as a preview; the decoder is
     * recycled even when decoding fails.
     */
    static Bitmap cover(File file, ReportImageArtifact.Meta meta) throws IOException {
        BitmapRegionDecoder header = BitmapRegionDecoder.newInstance(file.getPath(), false); try { BitmapFactory.Options o = new BitmapFactory.Options(); o.inSampleSize = 2; Bitmap b = header.decodeRegion(new Rect(0, 0, meta.width, Math.min(meta.height, 900)), o); if (b == null) throw new IOException("Report image preview unavailable"); return b; } finally { header.recycle(); }
    }
}
