/*
 * Draws one of several outline icons for a tab, chosen by an integer kind, in a stroke colour that
 * can change after creation. The shapes are laid out on a 28-by-28 grid and scaled to the view's
 * size on each draw. setInk swaps the colour and asks for a redraw.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Dependency-free line icons. */
public final class TabIconView extends View {
    /**
     * Fixed at construction. Kinds 0, 1, 2, 3 and 5 each have their own shape, and every other
     * value, 4 included, draws the head-and-shoulders figure.
     */
    private final int kind;
    private int ink;
    /**
     * Paint and Path are created once and reused on every draw, and the path is reset before each
     * use.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public TabIconView(Context context, int kind, int ink) {
        super(context);
        this.kind = kind;
        this.ink = ink;
        // The icon is hidden from accessibility services, so it adds nothing to what is announced.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setInk(int value) {
        ink = value;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // x and y scale separately. A 56x56 view doubles every coordinate, including the 1.7
        // stroke, which becomes 3.4px. A non-square view stretches the icon.
        float scale = getWidth() / 28f;
        // Saving here and restoring at the end keeps the scaling from leaking into later drawing
        // on the same canvas.
        canvas.save();
        canvas.scale(scale, getHeight() / 28f);
        paint.setColor(ink);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        path.reset();
        // Kind 0 is a roof over walls with a door, kind 1 a rounded box with an arched handle,
        // kind 2 corner brackets around a circle with a plus, and kind 3 a speech bubble with two
        // text lines.
        if (kind == 0) { path.moveTo(3, 12); path.lineTo(14, 3.5f); path.lineTo(25, 12); path.moveTo(5.5f, 11); path.lineTo(5.5f, 24); path.lineTo(22.5f, 24); path.lineTo(22.5f, 11); path.moveTo(11, 24); path.lineTo(11, 16); path.lineTo(17, 16); path.lineTo(17, 24); canvas.drawPath(path, paint); }
        else if (kind == 1) { canvas.drawRoundRect(5, 9, 23, 24, 3, 3, paint); path.moveTo(10, 10); path.lineTo(10, 7); path.cubicTo(10, 2, 18, 2, 18, 7); path.lineTo(18, 10); canvas.drawPath(path, paint); }
        else if (kind == 2) { path.moveTo(4,10); path.lineTo(4,4); path.lineTo(10,4); path.moveTo(18,4); path.lineTo(24,4); path.lineTo(24,10); path.moveTo(24,18); path.lineTo(24,24); path.lineTo(18,24); path.moveTo(10,24); path.lineTo(4,24); path.lineTo(4,18); canvas.drawPath(path, paint); canvas.drawCircle(14,14,5,paint); canvas.drawLine(12,14,16,14,paint); canvas.drawLine(14,12,14,16,paint); }
        else if (kind == 3) { path.moveTo(6,4); path.lineTo(22,4); path.quadTo(25,4,25,7); path.lineTo(25,18); path.quadTo(25,21,22,21); path.lineTo(11,21); path.lineTo(4,25); path.lineTo(4,7); path.quadTo(4,4,6,4); canvas.drawPath(path, paint); canvas.drawLine(9,10,20,10,paint); canvas.drawLine(9,15,17,15,paint); }
        else if (kind == 5) { canvas.drawLine(5,14,23,14,paint); canvas.drawLine(14,5,14,23,paint); }
        else { canvas.drawCircle(14,8,4.2f,paint); path.moveTo(5,24); path.lineTo(5,22); path.cubicTo(5,12,23,12,23,22); path.lineTo(23,24); canvas.drawPath(path,paint); }
        canvas.restore();
    }
}
