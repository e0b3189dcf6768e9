/*
 * A custom View that draws one of four emblem designs, chosen by a tier clamped to 0..3, in a 100
 * by 100 unit design space scaled to the view. The constructor builds the silhouette, the detail
 * paths and the gradients once. onDraw centres a square in the padded area and then either blits a
 * cached supersampled bitmap for small compact sizes or draws the vectors directly. Every drawing
 * pass shares one Paint through drawEmblem. Compact rasters live in a static cache shared by all
 * instances, keyed by size, tier and sculpture.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.LruCache;
import android.view.View;

/**
 * Draws the membership emblem from vector paths. Small compact emblems are
 * rendered once into a supersampled bitmap and cached.
 */
class MemberEmblem extends View {
    /**
     * The cached bitmap path is used only when the square side is at most 128 px; larger compact
     * emblems are drawn as vectors.
     */
    private static final int COMPACT_MAX_PIXELS = 128;
    /**
     * Indexed by the clamped tier, so its four entries cover the range 0..3 that clamp allows.
     */
    private static final String[] DESIGNS = {
            "compass",
            "linked-orbits",
            "faceted-gem",
            "crown"
    };
    // Shared across instances; sized by bitmap bytes (2 MiB).
    private static final LruCache<Integer, Bitmap> COMPACT_RASTERS = new LruCache<Integer, Bitmap>(2097152) {
        @Override
        protected int sizeOf(Integer key, Bitmap bitmap) {
            // Returning allocation bytes makes the cache capacity count bytes: a 128 px ARGB_8888
            // raster takes 128*128*4 = 65536 bytes, so about 32 of them fit.
            return bitmap.getAllocationByteCount();
        }
    };

    private final int tier;
    private final boolean sculpture;
    private final Path silhouette;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * facets is filled only for tiers 0 and 2, and jewel only for tier 3; for other tiers they
     * stay empty.
     */
    private final Path facets = new Path();
    private final Path jewel = new Path();
    /**
     * Gradient coordinates are in the 100-unit design space, because drawEmblem is always called
     * on a canvas already scaled to it.
     */
    private final Shader finish;
    private final Shader sheen;

    MemberEmblem(Context context, int tier, boolean sculpture) {
        super(context);
        // The tier is clamped first because shape, prepareDetails and designKey all branch on or
        // index by it; for example 7 becomes 3 and -2 becomes 0.
        this.tier = clamp(tier);
        this.sculpture = sculpture;
        silhouette = shape(this.tier);
        finish = new LinearGradient(
                20f, 12f, 80f, 88f,
                new int[]{0xFFFFEDAB, 0xFFFFD34D, 0xFFCF9B21, 0xFFFFE49B},
                new float[]{0f, 0.35f, 0.73f, 1f},
                Shader.TileMode.CLAMP);
        sheen = new LinearGradient(
                50f, 14f, 50f, 86f,
                new int[]{0x78FFF9DC, 0x00FFF9DC, 0x18FFF9DC},
                new float[]{0f, 0.52f, 1f},
                Shader.TileMode.CLAMP);
        prepareDetails();
        setTag("member-emblem-" + designKey(this.tier));
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    static int clamp(int tier) {
        return Math.max(0, Math.min(3, tier));
    }

    static String designKey(int tier) {
        return DESIGNS[clamp(tier)];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        // A zero or negative content size draws nothing.
        if (size <= 0f) return;
        float density = getResources().getDisplayMetrics().density;
        // Compact means a side under 36 dp; for example 90 px at density 3 is 30 dp, so it is
        // compact, and since 90 ≤ 128 it uses the bitmap.
        boolean compact = size / density < 36f;

        int save = canvas.save();
        canvas.translate(
                getPaddingLeft() + (width - size) / 2f,
                getPaddingTop() + (height - size) / 2f);
        if (compact && size <= COMPACT_MAX_PIXELS) {
            // The cast truncates fractional sizes, so the raster can be up to one pixel smaller
            // than the square.
            canvas.drawBitmap(compactRaster((int) size), 0f, 0f, bitmapPaint);
        } else {
            // Scales the 100-unit design so it exactly fills the square.
            canvas.scale(size / 100f, size / 100f);
            drawEmblem(canvas, compact);
        }
        canvas.restoreToCount(save);
    }

    private Bitmap compactRaster(int size) {
        // Packs sculpture into bit 0, tier into bits 1-2 and size above them; for example size 40,
        // tier 2, sculpture true gives 320|4|1 = 325.
        int key = size << 3 | tier << 1 | (sculpture ? 1 : 0);
        Bitmap cached = COMPACT_RASTERS.get(key);
        if (cached != null) {
            return cached;
        }
        // Render at 4x and downscale in two steps for smoother edges.
        int large = size * 4;
        // At the 128 px limit this temporary bitmap is 512 by 512, about 1 MiB, and exists only
        // during this call.
        Bitmap full = Bitmap.createBitmap(large, large, Bitmap.Config.ARGB_8888);
        // DENSITY_NONE keeps density scaling off the bitmaps derived from it.
        full.setDensity(Bitmap.DENSITY_NONE);
        Canvas canvas = new Canvas(full);
        canvas.scale(large / 100f, large / 100f);
        drawEmblem(canvas, true);
        int half = size * 2;
        // Two filtered halvings from 4x to 2x to 1x, rather than a single quartering.
        Bitmap halved = Bitmap.createScaledBitmap(full, half, half, true);
        Bitmap result = Bitmap.createScaledBitmap(halved, size, size, true);
        // Only the final bitmap is kept in the cache, so the intermediates are released right
        // away.
        full.recycle();
        halved.recycle();
        COMPACT_RASTERS.put(key, result);
        return result;
    }

    private void drawEmblem(Canvas canvas, boolean compact) {
        // The shared Paint is reset first because an earlier pass may have left a stroke style or
        // shader on it.
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Sculpture adds a faint ground shadow and a darker copy of the silhouette 1.7 units
        // lower, which shows as a lower edge under the main fill.
        if (sculpture) {
            paint.setColor(0x0D6E4B09);
            canvas.drawOval(26f, 89f, 74f, 94f, paint);
            int shadow = canvas.save();
            canvas.translate(0f, 1.7f);
            paint.setColor(0xFFB68519);
            canvas.drawPath(silhouette, paint);
            canvas.restoreToCount(shadow);
        }

        paint.setColor(compact ? 0xFFE3B535 : 0xFFFFFFFF);
        // In full mode the gradient shader supplies the colours, and the opaque white colour only
        // sets full alpha.
        paint.setShader(compact ? null : finish);
        canvas.drawPath(silhouette, paint);
        paint.setShader(null);

        if (!compact) {
            int rim = canvas.save();
            // The clip keeps the sheen rectangle inside the silhouette.
            canvas.clipPath(silhouette);
            paint.setShader(sheen);
            canvas.drawRect(8f, 8f, 92f, 86f, paint);
            paint.setShader(null);
            canvas.restoreToCount(rim);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(compact ? 0xFF795800 : 0xFFA17619);
        // Strokes are roughly twice as thick in compact mode, so they stay visible at small sizes.
        paint.setStrokeWidth(compact ? 3.15f : 1.6f);
        canvas.drawPath(silhouette, paint);

        paint.setColor(compact ? 0xFF795800 : 0xFFB88B28);
        paint.setStrokeWidth(compact ? 2.8f : 1.35f);
        // Tier 0 facets and the tier 1 arcs appear only in full mode; tier 2 draws simplified
        // lines when compact, and tier 3 always draws its baseline.
        if (tier == 0 && !compact) canvas.drawPath(facets, paint);
        if (tier == 1 && !compact) {
            paint.setColor(0x99FFF8D1);
            canvas.drawArc(17f, 26f, 58f, 74f, 210f, 75f, false, paint);
            canvas.drawArc(42f, 26f, 83f, 74f, 210f, 75f, false, paint);
        }
        if (tier == 2) {
            if (compact) {
                canvas.drawLine(12f, 43f, 88f, 43f, paint);
                canvas.drawLine(37f, 43f, 50f, 84f, paint);
                canvas.drawLine(63f, 43f, 50f, 84f, paint);
            } else {
                canvas.drawPath(facets, paint);
            }
        }
        if (tier == 3) {
            canvas.drawLine(25f, 70f, 75f, 70f, paint);
            if (!compact) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFA3771B);
                canvas.drawPath(jewel, paint);
                paint.setColor(0xFFFFEDAF);
                canvas.drawCircle(50f, 56f, 1.5f, paint);
            }
        }

        // Leaves the Paint in fill mode with no shader for the next pass.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
    }

    private static Path shape(int tier) {
        Path path = new Path();
        if (tier == 0) {
            // Even-odd filling turns the inner diamond into a hole in the compass star.
            path.setFillType(Path.FillType.EVEN_ODD);
            path.moveTo(50, 12);
            path.lineTo(61, 39);
            path.lineTo(88, 50);
            path.lineTo(61, 61);
            path.lineTo(50, 88);
            path.lineTo(39, 61);
            path.lineTo(12, 50);
            path.lineTo(39, 39);
            path.close();
            path.moveTo(50, 39);
            path.lineTo(61, 50);
            path.lineTo(50, 61);
            path.lineTo(39, 50);
            path.close();
        } else if (tier == 1) {
            Path left = ring(14f, 23f, 61f, 77f);
            Path right = ring(39f, 23f, 86f, 77f);
            // The union merges the two overlapping rings into one outline, which is then filled
            // and stroked as a whole.
            path.op(left, right, Path.Op.UNION);
        } else if (tier == 2) {
            path.moveTo(30, 16);
            path.lineTo(70, 16);
            path.lineTo(88, 43);
            path.lineTo(50, 84);
            path.lineTo(12, 43);
            path.close();
        } else {
            path.moveTo(18, 32);
            path.lineTo(32, 44);
            path.lineTo(50, 18);
            path.lineTo(68, 44);
            path.lineTo(82, 32);
            path.lineTo(76, 77);
            path.quadTo(75.3f, 82f, 70f, 82f);
            path.lineTo(30, 82);
            path.quadTo(24.7f, 82f, 24f, 77f);
            path.close();
        }
        return path;
    }

    private static Path ring(float left, float top, float right, float bottom) {
        Path path = new Path();
        // Both ovals share a direction, so even-odd filling is what turns the inner oval, inset
        // 9.5 units on every side, into a hole.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addOval(left, top, right, bottom, Path.Direction.CW);
        float inset = 9.5f;
        path.addOval(
                left + inset, top + inset,
                right - inset, bottom - inset,
                Path.Direction.CW);
        return path;
    }

    private void prepareDetails() {
        if (tier == 0) {
            // Each spoke joins an outer star point to the nearest corner of the inner hole.
            facets.moveTo(50, 12); facets.lineTo(50, 39);
            facets.moveTo(88, 50); facets.lineTo(61, 50);
            facets.moveTo(50, 88); facets.lineTo(50, 61);
            facets.moveTo(12, 50); facets.lineTo(39, 50);
        }
        if (tier == 2) {
            // Draws the girdle line, then the crown facets from the top corners down to the culet
            // at (50, 84) and up to the table centre.
            facets.moveTo(12, 43);
            facets.lineTo(88, 43);
            facets.moveTo(30, 16);
            facets.lineTo(37, 43);
            facets.lineTo(50, 84);
            facets.lineTo(63, 43);
            facets.lineTo(70, 16);
            facets.moveTo(37, 43);
            facets.lineTo(50, 16);
            facets.lineTo(63, 43);
        }
        if (tier == 3) {
            jewel.moveTo(50, 50);
            jewel.lineTo(55, 56);
            jewel.lineTo(50, 62);
            jewel.lineTo(45, 56);
            jewel.close();
        }
    }
}
