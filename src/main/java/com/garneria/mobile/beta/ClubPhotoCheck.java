/*
 * Checks a picked photo, re-encodes it as a JPEG of at most 590,000 bytes, and measures
 * brightness, contrast and sharpness on a downscaled copy to pick tip keys. read() loads the bytes
 * through NativeApi.bounded with a 12 MiB limit and runs a bounds-only decode and
 * MediaPreparer.allowedImage. It then decodes the JPEG from MediaPreparer.photo for encoding and
 * analysis. Each rejection throws IOException "invalid_photo", and both bitmaps are recycled in
 * finally blocks.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

final class ClubPhotoCheck {
    /**
     * width and height come from the original bytes, not the prepared JPEG; mean and contrast are
     * in 0–255 luma units, and tips holds keys rather than display text.
     */
    static final class Result {
        int width;
        int height;
        double mean;
        double contrast;
        double sharp;
        byte[] jpeg;
        List<String> tips = new ArrayList<>();
    }

    static Result read(Context context, Uri uri) throws Exception {
        byte[] bytes;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            bytes = NativeApi.bounded(stream, 12 * 1024 * 1024);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; on failure
        // they are -1, so the size test below rejects undecodable data.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // Rejects a smaller side under 40px or more than 24 million pixels; the long cast keeps
        // the product from overflowing int.
        if (!MediaPreparer.allowedImage(bytes)
                || Math.min(options.outWidth, options.outHeight) < 40
                || (long) options.outWidth * options.outHeight > 24_000_000L) {
            throw new IOException("invalid_photo");
        }

        byte[] prepared = MediaPreparer.photo(context, uri).jpeg;
        Bitmap source = BitmapFactory.decodeByteArray(prepared, 0, prepared.length);
        if (source == null) {
            throw new IOException("invalid_photo");
        }
        try {
            Result result = new Result();
            result.width = options.outWidth;
            result.height = options.outHeight;
            // Steps down through qualities 85, 75, 65 and 50 until the output fits; if even 50 is
            // too large, the last output stays and the check below rejects it.
            for (int quality : new int[] {85, 75, 65, 50}) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                source.compress(Bitmap.CompressFormat.JPEG, quality, output);
                result.jpeg = output.toByteArray();
                if (result.jpeg.length <= 590_000) {
                    break;
                }
            }
            if (result.jpeg.length > 590_000) {
                throw new IOException("invalid_photo");
            }

            // The longer side is scaled to at most 320px and never enlarged: 4000×3000 gives scale
            // 0.08 and 320×240. The minimum of 3 leaves the edge loop at least one interior pixel.
            float scale = Math.min(1f, 320f / Math.max(source.getWidth(), source.getHeight()));
            Bitmap sample = Bitmap.createScaledBitmap(source,
                    Math.max(3, Math.round(source.getWidth() * scale)),
                    Math.max(3, Math.round(source.getHeight() * scale)), true);
            try {
                int sampleWidth = sample.getWidth();
                int sampleHeight = sample.getHeight();
                int[] pixels = new int[sampleWidth * sampleHeight];
                double[] luma = new double[pixels.length];
                sample.getPixels(pixels, 0, sampleWidth, 0, 0, sampleWidth, sampleHeight);
                double sum = 0;
                double squares = 0;
                int clipped = 0;
                for (int i = 0; i < pixels.length; i++) {
                    // Rec. 709 luma weights; pixels above 248 count toward the clipped share used
                    // by the "bright" tip.
                    double value = Color.red(pixels[i]) * 0.2126
                            + Color.green(pixels[i]) * 0.7152
                            + Color.blue(pixels[i]) * 0.0722;
                    luma[i] = value;
                    sum += value;
                    squares += value * value;
                    clipped += value > 248 ? 1 : 0;
                }
                double edge = 0;
                for (int y = 1; y < sampleHeight - 1; y++) {
                    for (int x = 1; x < sampleWidth - 1; x++) {
                        int index = y * sampleWidth + x;
                        // Absolute 4-neighbour Laplacian summed over interior pixels; blurrier
                        // images give smaller sums.
                        edge += Math.abs(4 * luma[index] - luma[index - 1] - luma[index + 1]
                                - luma[index - sampleWidth] - luma[index + sampleWidth]);
                    }
                }
                result.mean = sum / pixels.length;
                // Standard deviation as sqrt(E[x²] − mean²); the max with 0 stops rounding from
                // producing a negative root argument.
                result.contrast = Math.sqrt(Math.max(0, squares / pixels.length
                        - result.mean * result.mean));
                // Averaged over the interior pixel count, with Math.max guarding a zero count.
                result.sharp = edge / Math.max(1, (sampleWidth - 2) * (sampleHeight - 2));
                // Several tips can apply at once, such as a mean of 50 adding "dark"; "good" is
                // added only when no other tip was.
                if (Math.min(result.width, result.height) < 700) {
                    result.tips.add("lowResolution");
                }
                if (result.mean < 60) {
                    result.tips.add("dark");
                }
                if (result.mean > 220 || clipped / (double) pixels.length > 0.40) {
                    result.tips.add("bright");
                }
                if (result.sharp < 4 && result.contrast < 28) {
                    result.tips.add("soft");
                }
                if (result.tips.isEmpty()) {
                    result.tips.add("good");
                }
            } finally {
                // createScaledBitmap can return the source itself when the size is unchanged, so
                // only a distinct sample is recycled here; the source is recycled in the outer
                // finally.
                if (sample != source) {
                    sample.recycle();
                }
            }
            return result;
        } finally {
            source.recycle();
        }
    }
}
