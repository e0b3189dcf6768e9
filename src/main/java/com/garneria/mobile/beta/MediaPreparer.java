package com.garneria.mobile.beta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a picked photo or video into upright JPEGs whose long edge is at most 1280 px and whose
 * size fits every uploader.
 */
final class MediaPreparer {
    static final int LONG_EDGE = 1280;
    /**
     * PhotoEdits counts in KB: 585 × 1024 is 599,040 bytes, under the 600,000-byte cap of the
     * strictest uploader (AccountApi.clubUpload).
     */
    static final int SIZE_KB = 585;

    /**
     * Lists hold photos by identity (PhotoDragOrder, the edit checks), so equals is not
     * overridden. seconds is the frame time for a video frame and -1 for a photo.
     */
    static final class Photo {
        final byte[] jpeg;
        final String source;
        final double seconds;
        /** The part chosen from the session's photo guide; null until one is chosen. */
        String label;

        Photo(byte[] jpeg, String source, double seconds) {
            this.jpeg = jpeg;
            this.source = source;
            this.seconds = seconds;
        }
    }

    /**
     * Reads at most 32 MiB and applies the EXIF orientation. HEIC, HEIF and AVIF decode where the
     * platform supports them, so the raw bytes are not held to allowedImage.
     */
    static Photo photo(Context context, Uri uri) throws Exception {
        byte[] raw;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            raw = NativeApi.bounded(stream, 32 * 1024 * 1024);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Invalid photo");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Halves while the long edge stays at least 1280, e.g. 4000 px decodes at 2000 px.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= LONG_EDGE)
            options.inSampleSize *= 2;
        Bitmap decoded = BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
        if (decoded == null) throw new IOException("Invalid photo");
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            orientation = new ExifInterface(new ByteArrayInputStream(raw)).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception ignored) {
            // Formats without readable EXIF are taken as upright.
        }
        return new Photo(encode(decoded, orientation), "photo", -1);
    }

    /**
     * At most room frames, and at most one per second of video, spread evenly: a 4 s clip with
     * room for 12 gives frames at 0.5, 1.5, 2.5 and 3.5 s.
     */
    static List<Photo> video(Context context, Uri uri, int room) throws Exception {
        if (room <= 0) throw new IOException("No room for frames");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            long duration = Long.parseLong(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));
            int count = (int) Math.max(1, Math.min(room, duration / 1000));
            List<Photo> frames = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                long at = duration * (2L * index + 1) / (2L * count);
                Bitmap frame = retriever.getFrameAtTime(at * 1000, MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame != null)
                    frames.add(new Photo(encode(frame, ExifInterface.ORIENTATION_NORMAL), "video_frame", at / 1000.0));
            }
            if (frames.isEmpty()) throw new IOException("No video frames");
            return frames;
        } finally {
            retriever.release();
        }
    }

    /**
     * Checks the file signature only: JPEG, PNG or WebP, the types the pickers offer.
     */
    static boolean allowedImage(byte[] bytes) {
        if (bytes == null || bytes.length < 12) return false;
        return (bytes[0] & 255) == 0xff && (bytes[1] & 255) == 0xd8 && (bytes[2] & 255) == 0xff
                || (bytes[0] & 255) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G'
                || new String(bytes, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                && new String(bytes, 8, 4, StandardCharsets.US_ASCII).equals("WEBP");
    }

    /**
     * Turns the bitmap upright, scales the long edge down to 1280 px and encodes it through
     * PhotoEdits. EXIF orientations 2, 4, 5 and 7 are mirrored as well as rotated. Recycles the
     * bitmap.
     */
    private static byte[] encode(Bitmap decoded, int orientation) throws IOException {
        if (orientation < 1 || orientation > 8) orientation = ExifInterface.ORIENTATION_NORMAL;
        Matrix matrix = new Matrix();
        matrix.setRotate(new int[] {0, 0, 0, 180, 180, 90, 90, -90, -90}[orientation]);
        if (orientation == 2 || orientation == 4 || orientation == 5 || orientation == 7)
            matrix.postScale(-1, 1);
        Bitmap upright = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        try {
            float scale = Math.min(1f, (float) LONG_EDGE / Math.max(upright.getWidth(), upright.getHeight()));
            return PhotoEdits.encode(upright, new RectF(0, 0, 1, 1), Math.round(upright.getWidth() * scale),
                    Math.round(upright.getHeight() * scale), 85, SIZE_KB);
        } finally {
            if (upright != decoded) upright.recycle();
            decoded.recycle();
        }
    }

    private MediaPreparer() {}
}
