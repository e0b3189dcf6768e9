/*
 * Paints a tiled, rotated text watermark carrying a short reference derived from a report id.
 * reference hashes the id into a fixed-length tag. draw tiles that tag across a rectangle, limited
 * to the canvas clip. apply attaches draw to a view as a light-mode foreground drawable, so the
 * watermark repaints whenever the view does.
 */
package com.garneria.mobile.beta;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class ReportWatermark {
    /**
     * Takes the first four bytes of SHA-256 over "report-display:" plus the id, giving "R-"
     * followed by eight uppercase hex digits. A null id hashes the same as an empty one, and a
     * given id always yields the same tag.
     */
    static String reference(String id) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("report-display:" + (id == null ? "" : id)).getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder("R-");
            for (int index = 0; index < 4; index++) value.append(String.format(Locale.ROOT, "%02X", digest[index]));
            return value.toString();
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    static void draw(Canvas canvas, RectF rect, String id, boolean dark) {
        if (rect.width() < 80f || rect.height() < 60f) return;
        canvas.save();
        canvas.clipRect(rect);
        // Text size follows the rect width within a clamp: a 1000px-wide rect gives 2.0, while
        // 200px gives 0.4, which is raised to 0.65.
        float scale = Math.max(0.65f, Math.min(2.7f, rect.width() / 500f));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(12f * scale);
        String text = "www.shop.example  ·  " + reference(id);
        float textWidth = paint.measureText(text);
        float dx = textWidth + 80f * scale;
        float dy = 125f * scale;
        Rect clip = canvas.getClipBounds();
        // Snaps the first row to the rect-anchored grid at or above the clip top, so partial
        // redraws skip hidden rows and tiles keep their positions. For example, rect.top 0, dy 125
        // and clip.top 300 give floor(2.4) = 2, so top is 250.
        float top = rect.top + (float) Math.floor((clip.top - rect.top) / dy) * dy;
        // The extra row below, and x starting one step left of the rect, cover tiles whose rotated
        // text reaches in from outside.
        float limit = Math.min(rect.bottom, clip.bottom) + dy;
        for (float y = top; y <= limit; y += dy) {
            int row = (int) ((y - rect.top) / dy);
            // Odd rows start half a step further right, which staggers the tiles.
            for (float x = rect.left - dx + (row % 2) * dx / 2f; x < rect.right + dx; x += dx) {
                canvas.save();
                canvas.rotate(-24f, x, y);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.4f * scale);
                paint.setColor(dark ? 0x48ffffff : 0x12ffffff);
                canvas.drawText(text, x, y, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(dark ? 0x3e30291d : 0x147d682e);
                canvas.drawText(text, x, y, paint);
                canvas.restore();
            }
        }
        canvas.restore();
    }

    static void apply(View view, String id) {
        view.setForeground(new Drawable() {
            @Override public void draw(Canvas canvas) { ReportWatermark.draw(canvas, new RectF(getBounds()), id, false); }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter filter) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        });
    }
    private ReportWatermark() {}
}
