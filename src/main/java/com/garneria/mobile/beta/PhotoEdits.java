/*
 * Crops a fractional region of a bitmap, scales it onto a white canvas of the requested size, and
 * JPEG-encodes it under a size cap. The settings are checked first, and then the crop must match
 * the output proportions within a tolerance. Encoding tries falling qualities and, if none fits,
 * shrinks the image by 20% per pass. Once the working bitmap exists, the finally block recycles it
 * on every exit.
 */
package com.garneria.mobile.beta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class PhotoEdits {
    static byte[] encode(Bitmap source, RectF area, int width, int height, int quality,
                         int sizeLimit) throws IOException {
        // The area edges are fractions of the source from 0 to 1, and sizeLimit is in kilobytes.
        if (source == null || width < 32 || height < 32 || width > 1280 || height > 1280
            || quality < 20 || quality > 95 || sizeLimit < 100 || sizeLimit > 600 ||
            area.left < 0 || area.top < 0 || area.right > 1 || area.bottom > 1 ||
            area.width() <= 0 || area.height() <= 0) throw new IOException("Invalid photo settings");
        // Fractions map to pixels clamped to the source, so a left edge of 0.25 on a
        // 2000-pixel-wide source gives 500.
        int left = Math.max(0, Math.round(area.left * source.getWidth()));
        int top = Math.max(0, Math.round(area.top * source.getHeight()));
        int right = Math.min(source.getWidth(), Math.round(area.right * source.getWidth()));
        int bottom = Math.min(source.getHeight(), Math.round(area.bottom * source.getHeight()));
        if (right - left < 16 || bottom - top < 16) throw new IOException("Crop too small");
        double original = (double) (right - left) / (bottom - top);
        double target = (double) width / height;
        // The tolerance is the larger of 0.04 or 4% of the crop ratio, so a 1000x750 crop (1.333)
        // accepts targets from about 1.280 to 1.387.
        if (Math.abs(target - original) > Math.max(0.04, original * 0.04))
            throw new IOException("Keep original proportions");
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // The white fill shows wherever the source has transparent pixels, since JPEG keeps no
        // alpha.
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, new Rect(left, top, right, bottom),
            new Rect(0, 0, width, height), paint);
        try {
            // Lower the JPEG quality step by step; if still too large, shrink by 20% and retry.
            for (int pass = 0; pass < 8; pass++) {
                // A start of 85 tries 85, 75, 65, 55, 45, 35 and 25, while a start of 80 reaches
                // the floor of 20.
                for (int current = quality; current >= 20; current -= 10) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    if (!output.compress(Bitmap.CompressFormat.JPEG, current, stream))
                        throw new IOException("Cannot encode JPEG");
                    // A sizeLimit of 300 allows at most 307200 bytes.
                    if (stream.size() <= sizeLimit * 1024 && stream.size() <= 600 * 1024)
                        return stream.toByteArray();
                }
                int smallerWidth = Math.max(32, Math.round(output.getWidth() * 0.8f));
                int smallerHeight = Math.max(32, Math.round(output.getHeight() * 0.8f));
                // Once both sides sit at the 32-pixel floor they cannot shrink, so the loop ends
                // and the limit error follows.
                if (smallerWidth == output.getWidth() && smallerHeight == output.getHeight()) break;
                Bitmap smaller = Bitmap.createScaledBitmap(output, smallerWidth, smallerHeight, true);
                // The previous bitmap is recycled to free its pixels before the scaled copy
                // replaces it.
                if (smaller != output) output.recycle();
                output = smaller;
            }
            throw new IOException("Photo exceeds limit");
        } finally { output.recycle(); }
    }
    private PhotoEdits() { }
}
