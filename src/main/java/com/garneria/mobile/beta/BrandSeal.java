/*
 * Draws the app's brand mark as vector paths in a 24-unit square that is scaled to fit and centred
 * in the view's padded area. The paths are built once and shared. drawFitted is static, so other
 * drawing code can paint the same mark on any canvas. With a plate, the mark sits in accent colour
 * on an ink rounded square. Without one, it is drawn in ink with an accent-filled bag.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Vector brand mark: a bag inside a ring, optionally drawn on a rounded plate. */
final class BrandSeal extends View {
    /**
     * Static paths are shared by all instances. Their coordinates are in the 24-unit design space,
     * never in pixels.
     */
    private static final Path letterPath = letter(), BAG = bag(), HANDLE = handle(), PLATE = plate();

    // One pen per thread, reset before every draw.
    private static final ThreadLocal<Paint> PENS = new ThreadLocal<Paint>() {
        // Each thread gets its own Paint, so concurrent drawFitted calls on different threads do
        // not share pen state.
        @Override protected Paint initialValue() { return new Paint(Paint.ANTI_ALIAS_FLAG); }
    };
    private final int ink, accent;
    private final boolean plate;

    /**
     * Defaults are ARGB colours: dark ink, yellow accent, and a plate.
     */
    BrandSeal(Context context) { this(context, 0xff211f24, 0xffffd326, true); }

    BrandSeal(Context context, int ink, int accent, boolean plate) {
        super(context); this.ink = ink; this.accent = accent; this.plate = plate;
        // The seal is excluded from accessibility, so screen readers skip it.
        setTag("garneria-brand-signature"); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawFitted(canvas, getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom(), ink, accent, plate);
    }

    static void drawFitted(Canvas canvas, float left, float top, float width, float height,
                           int ink, int accent, boolean plate) {
        if (width <= 0 || height <= 0) return;
        float size = Math.min(width, height);
        int save = canvas.save();
        // For a 100×60 area, size is 60 and the mark shifts 20 right. step is 2.5, so the 24 units
        // span 60 pixels.
        canvas.translate(left + (width - size) / 2f, top + (height - size) / 2f);
        float step = size / 24f; canvas.scale(step, step);
        Paint paint = PENS.get(); paint.reset();
        paint.setAntiAlias(true); paint.setStyle(Paint.Style.FILL);
        // With a plate, the plate takes ink and everything else takes accent. Without one, the
        // ring and strokes take ink.
        if (plate) { paint.setColor(ink); canvas.drawPath(PLATE, paint); }
        paint.setColor(plate ? accent : ink);
        canvas.drawPath(letterPath, paint);
        // This stroke width is in design units, so it scales with step along with the paths.
        paint.setStrokeWidth(1.2f); paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(HANDLE, paint);
        // With no plate, the bag is first filled with accent so the ink outline drawn next sits
        // around a coloured body.
        if (!plate) {
            paint.setStyle(Paint.Style.FILL); paint.setColor(accent); canvas.drawPath(BAG, paint);
            paint.setColor(ink); paint.setStyle(Paint.Style.STROKE);
        }
        canvas.drawPath(BAG, paint);
        paint.setStyle(Paint.Style.FILL); paint.setColor(plate ? accent : ink);
        // A 1.4-unit square inside the bag, filled after the strokes so it sits on top of the
        // outline.
        canvas.drawRoundRect(11.3f, 12.8f, 12.7f, 14.2f, .3f, .3f, paint);
        // Restores the translate and scale, leaving the caller's canvas unchanged.
        canvas.restoreToCount(save);
    }

    private static Path letter() {
        // Under even-odd filling, the inner oval cuts a hole in the outer one, leaving a ring
        // about 1.7 units thick.
        Path path = new Path(); path.setFillType(Path.FillType.EVEN_ODD);
        path.addOval(4f, 3.5f, 20f, 20.5f, Path.Direction.CW);
        path.addOval(5.7f, 5.2f, 18.3f, 18.8f, Path.Direction.CW);
        return path;
    }

    private static Path bag() {
        Path path = new Path(); path.moveTo(8.3f, 10.8f); path.lineTo(15.7f, 10.8f);
        path.lineTo(16.3f, 16.0f); path.quadTo(16.4f, 16.9f, 15.5f, 16.9f);
        // The top edge is 7.4 units wide and the bottom widens to about 8.6. Quadratic curves
        // round the two bottom corners.
        path.lineTo(8.5f, 16.9f); path.quadTo(7.6f, 16.9f, 7.7f, 16.0f); path.close(); return path;
    }

    private static Path handle() {
        Path path = new Path(); path.moveTo(9.7f, 10.8f); path.lineTo(9.7f, 9.1f);
        // This path is left open, so it is only stroked, as an arch rising from the bag's top
        // edge.
        path.cubicTo(9.7f, 6.5f, 14.3f, 6.5f, 14.3f, 9.1f); path.lineTo(14.3f, 10.8f); return path;
    }

    private static Path plate() {
        // A rounded square inset one unit from each edge, with a 5.5-unit corner radius.
        Path path = new Path(); path.addRoundRect(1, 1, 23, 23, 5.5f, 5.5f, Path.Direction.CW); return path;
    }
}
