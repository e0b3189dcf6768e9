/*
 * Supplies the shop's colour constants, rounded background drawables and a set of named vector
 * icons drawn onto a Canvas. The icons are built once at class initialisation into an unmodifiable
 * map by combining small path helpers through the Glyph builder, and several names share one
 * Glyph. drawIcon looks up a name, falling back to a four-square glyph, then configures a
 * per-thread reused Paint and draws the fill, outline, detail and dot layers in that order.
 * drawFittedIcon centres and scales an icon into a box through the 28-unit grid, and the Icon view
 * calls it with its padded content area.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Shop colours, background drawables and the vector icon set drawn on a canvas. */
final class ShopStyle {
    /**
     * Colours are ARGB ints with full alpha; BRAND is the same value as YELLOW and is used as the
     * overlay fill colour in drawIcon.
     */
    static final int PAPER = 0xFFF6F7FA, YELLOW = 0xFFFFD326, INK = 0xFF211F24;
    static final int MUTED = 0xFF66636E, LINE = 0xFFE4E5EC, SOFT = 0xFFFFF4BD;
    static final int BRAND = YELLOW, GOLD = 0xFF795800, RED = 0xFFBD3529;
    /**
     * Coordinate space most glyphs are authored in, 24 units square; drawIcon scales it to the
     * 28-unit grid.
     */
    static final float ICON_GRID = 24f;
    /**
     * Stroke width in 24-grid units; after the 28/24 scale in drawIcon it becomes about 1.69 units
     * of the 28 grid.
     */
    static final float ICON_STROKE = 1.45f;
    /**
     * Unit box that drawFittedIcon maps onto the target square; glyphs flagged legacy are authored
     * directly in this space and are not rescaled.
     */
    private static final float LEGACY_GRID = 28f;
    /**
     * One Paint per thread, reset at the start of every drawIcon call, so draws do not allocate
     * and threads never share pen state.
     */
    private static final ThreadLocal<Paint> PENS = new ThreadLocal<Paint>() {
        @Override protected Paint initialValue() { return new Paint(Paint.ANTI_ALIAS_FLAG); }
    };
    /**
     * Built once when the class initialises.
     */
    private static final Map<String, Glyph> GLYPHS = createGlyphs();

    /**
     * Radius is in dp and is multiplied by screen density, e.g. radius 8 at density 2.75 gives 22
     * px corners.
     */
    static GradientDrawable bg(Context c, int color, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color);
        d.setCornerRadius(radius * c.getResources().getDisplayMetrics().density); return d;
    }
    /** Rounded background with a border of at least one pixel in the LINE colour. */
    static GradientDrawable outline(Context c, int color, int radius) {
        GradientDrawable d = bg(c, color, radius);
        // Density is rounded and floored at 1, so density 0.75 still gives a 1 px border and
        // density 2.625 gives 3 px.
        int pixelStroke = Math.max(1, Math.round(c.getResources().getDisplayMetrics().density));
        d.setStroke(pixelStroke, LINE);
        return d;
    }

    /** Centers the icon as a square in the given box, scaled to the box's smaller side. */
    static void drawFittedIcon(Canvas c, float x, float y, float w, float h,
                               String name, int color, boolean overlay) {
        // A zero or negative box draws nothing, which also keeps the scale below from becoming
        // zero or negative.
        if (w <= 0f || h <= 0f) return;
        // Example: a 100x60 box at (0,0) gives size 60, a translate of (20,0) and a scale of
        // 60/28, about 2.14.
        float size = Math.min(w, h);
        // Saving and restoring to this count keeps the translate and scale from leaking into the
        // caller's later drawing.
        int saved = c.save();
        c.translate(x + (w - size) / 2f, y + (h - size) / 2f);
        float scale = size / LEGACY_GRID;
        c.scale(scale, scale);
        drawIcon(c, name, color, overlay);
        c.restoreToCount(saved);
    }

    static void drawIcon(Canvas c, String name, int color, boolean overlay) {
        // No glyph is registered under an empty key, so both null and unknown names end with
        // FALLBACK.
        Glyph g = GLYPHS.get(name == null ? "" : name);
        if (g == null) g = FALLBACK;
        // reset clears style, colour and width left over from this thread's previous draw before
        // they are set again.
        Paint p = PENS.get(); p.reset(); p.setAntiAlias(true); p.setStrokeJoin(Paint.Join.ROUND);
        // Legacy glyphs use 1.65 directly in 28-unit space, while 24-grid glyphs use ICON_STROKE,
        // which the scale below enlarges.
        p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeWidth(g.legacy ? 1.65f : ICON_STROKE); p.setColor(color);
        int save = c.save();
        // Icons drawn on the 24-unit grid are scaled up to fill the 28-unit legacy grid.
        if (!g.legacy) c.scale(LEGACY_GRID / ICON_GRID, LEGACY_GRID / ICON_GRID);
        // In overlay mode the body paths are filled in BRAND first so the outline strokes land on
        // top; glyphs without body paths get no fill.
        if (overlay && !g.fill.isEmpty()) { p.setStyle(Paint.Style.FILL); p.setColor(BRAND); c.drawPath(g.fill, p); p.setColor(color); }
        p.setStyle(Paint.Style.STROKE); c.drawPath(g.outline, p);
        // Light strokes would vanish on the filled body, so details switch to ink.
        if (overlay && !g.fill.isEmpty() && (Color.red(color) + Color.green(color) + Color.blue(color)) > 600)
            p.setColor(INK);
        c.drawPath(g.detail, p);
        // Dots are filled circles in the last colour set, which is ink when the switch above
        // applied.
        p.setStyle(Paint.Style.FILL); c.drawPath(g.dots, p);
        c.restoreToCount(save);
    }

    private ShopStyle() {}

    /**
     * Values are read as x,y pairs: the first pair starts the path and each later pair adds a
     * straight segment, so the count must be even.
     */
    private static Path line(float... values) {
        Path p = new Path();
        for (int i = 0; i < values.length; i += 2) {
            if (i == 0) p.moveTo(values[i], values[i + 1]);
            else p.lineTo(values[i], values[i + 1]);
        }
        return p;
    }
    /**
     * Same as line but closed back to the first point, so fills and strokes form a shape with no
     * gap.
     */
    private static Path polygon(float... values) { Path p = line(values); p.close(); return p; }
    private static Path round(float l, float t, float r, float b, float radius) {
        Path p = new Path(); p.addRoundRect(l, t, r, b, radius, radius, Path.Direction.CW); return p;
    }
    private static Path circle(float x, float y, float r) {
        Path p = new Path(); p.addCircle(x, y, r, Path.Direction.CW); return p;
    }
    private static Path oval(float l, float t, float r, float b) {
        Path p = new Path(); p.addOval(l, t, r, b, Path.Direction.CW); return p;
    }
    /**
     * Start and sweep are in degrees; the arc is left open.
     */
    private static Path arc(float l, float t, float r, float b, float start, float sweep) {
        Path p = new Path(); p.addArc(l, t, r, b, start, sweep); return p;
    }
    /**
     * Badge shape on the 24 grid: a point at (12,3), shoulders at y 6.3, and two curves meeting at
     * (12,21.5), closed. Each call returns a new Path, so the glyphs using it do not share one.
     */
    private static Path shield() {
        Path p = line(12, 3, 20, 6.3f, 19.4f, 14.4f);
        p.cubicTo(19.0f, 17.2f, 16.2f, 19.8f, 12.0f, 21.5f);
        p.cubicTo(7.8f, 19.8f, 5.0f, 17.2f, 4.6f, 14.4f); p.lineTo(4, 6.3f); p.close();
        return p;
    }
    /**
     * Check mark shared by the verified and check glyphs.
     */
    private static Path tick() { return line(7.6f, 11.8f, 10.6f, 14.8f, 16.6f, 8.8f); }

    /**
     * Holds four path layers. body adds a path to both outline and fill, so the overlay fill
     * matches the stroked shape exactly. line adds to the outline only, detail goes to a layer
     * that may switch to ink, and dot adds filled circles. legacy marks glyphs authored on the 28
     * grid.
     */
    private static final class Glyph {
        boolean legacy;
        final Path outline = new Path();
        final Path detail = new Path();
        final Path fill = new Path();
        final Path dots = new Path();
        Glyph body(Path p) { outline.addPath(p); fill.addPath(p); return this; }
        Glyph line(Path p) { outline.addPath(p); return this; }
        Glyph detail(Path p) { detail.addPath(p); return this; }
        Glyph dot(float x, float y, float r) { dots.addCircle(x, y, r, Path.Direction.CW); return this; }
    }

    /**
     * Registers one Glyph under every given name; a name registered again would replace the
     * earlier entry.
     */
    private static void put(Map<String, Glyph> map, Glyph glyph, String... names) {
        for (String name : names) map.put(name, glyph);
    }
    /**
     * A 2x2 grid of 5.6-unit rounded squares at offsets 4.2 and 14.2, so they span 4.2–9.8 and
     * 14.2–19.8. It is outline only, so the overlay fill never applies.
     */
    private static Glyph tools() {
        Glyph g = new Glyph();
        float[] offsets = {4.2f, 14.2f};
        for (float x : offsets) for (float y : offsets) g.line(round(x, y, x + 5.6f, y + 5.6f, 1.45f));
        return g;
    }

    /**
     * Coordinates below are on the 24 grid unless the glyph sets legacy.
     */
    private static Map<String, Glyph> createGlyphs() {
        HashMap<String, Glyph> m = new HashMap<String, Glyph>();
        put(m, new Glyph().line(line(3.5f,12,20.5f,12)).line(line(14.5f,6,20.5f,12,14.5f,18)), "arrow");
        Glyph external = new Glyph().line(line(14,3.5f,20.5f,3.5f,20.5f,10)).line(line(10.5f,13.5f,20.5f,3.5f));
        Path ext = line(10,4.5f,5,4.5f); ext.quadTo(3.5f,4.5f,3.5f,6); ext.lineTo(3.5f,19); ext.quadTo(3.5f,20.5f,5,20.5f); ext.lineTo(18,20.5f); ext.quadTo(19.5f,20.5f,19.5f,19); ext.lineTo(19.5f,14);
        put(m, external.line(ext), "external");
        put(m, new Glyph().line(line(15.25f,4.75f,8,12,15.25f,19.25f)), "back");
        put(m, new Glyph().line(line(9.5f,6.5f,15,12,9.5f,17.5f)), "chevron");
        put(m, new Glyph().line(line(6,6,18,18)).line(line(18,6,6,18)), "close");
        put(m, new Glyph().line(line(5,12,19,12)).line(line(12,5,12,19)), "plus");
        put(m, tools(), "more");
        // The house shape is a body and fills in overlay mode; the door is a detail, so it can
        // switch to ink on a light colour.
        put(m, new Glyph().body(polygon(3.2f,10.75f,12,3.2f,20.8f,10.75f,19.2f,10.75f,19.2f,20.5f,4.8f,20.5f,4.8f,10.75f))
                .detail(line(9.5f,20.5f,9.5f,14,14.5f,14,14.5f,20.5f)), "home");
        Path profile = new Path(); profile.moveTo(4,20.75f); profile.cubicTo(4.35f,16.3f,7.4f,13.8f,12,13.8f); profile.cubicTo(16.6f,13.8f,19.65f,16.3f,20,20.75f); profile.close();
        put(m, new Glyph().body(circle(12,7.2f,3.5f)).body(profile), "profile");
        Path chat = line(6,4,15.6f,4); chat.quadTo(18.5f,4,18.5f,6.9f); chat.lineTo(18.5f,14); chat.quadTo(18.5f,16.8f,15.6f,16.8f); chat.lineTo(10.5f,16.8f); chat.lineTo(5.2f,20.1f); chat.lineTo(6.1f,16.8f); chat.lineTo(6,16.8f); chat.quadTo(3.1f,16.8f,3.1f,14); chat.lineTo(3.1f,6.9f); chat.quadTo(3.1f,4,6,4); chat.close();
        Path tail = new Path(); tail.moveTo(18.5f,8.5f); tail.quadTo(21,8.7f,21,11.25f); tail.lineTo(21,19.75f); tail.lineTo(17.6f,18.4f); tail.lineTo(15.9f,20.5f); tail.lineTo(13.6f,18.8f);
        // A speech bubble body, plus a second bubble edge behind it drawn as an outline-only tail
        // and three filled dots.
        put(m, new Glyph().body(chat).line(tail).dot(7.4f,10.4f,0.68f).dot(10.8f,10.4f,0.68f).dot(14.2f,10.4f,0.68f), "circle");
        Path messages = line(6.2f,3.75f,17.8f,3.75f); messages.quadTo(20.75f,3.75f,20.75f,6.7f); messages.lineTo(20.75f,15.6f); messages.quadTo(20.75f,18.5f,17.8f,18.5f); messages.lineTo(10.4f,18.5f); messages.lineTo(5.5f,21.4f); messages.lineTo(5.5f,18.4f); messages.quadTo(3.25f,18,3.25f,15.6f); messages.lineTo(3.25f,6.7f); messages.quadTo(3.25f,3.75f,6.2f,3.75f); messages.close();
        put(m, new Glyph().body(messages).detail(line(7.2f,8.6f,16.8f,8.6f)).detail(line(7.2f,12.7f,14.8f,12.7f)), "messages", "comment");
        Path bag = line(4.75f,9,19.25f,9,20.5f,19.4f); bag.quadTo(20.7f,21,19,21); bag.lineTo(5,21); bag.quadTo(3.3f,21,3.5f,19.4f); bag.close();
        Path handle = line(8.2f,9,8.2f,6.8f); handle.cubicTo(8.2f,2.4f,15.8f,2.4f,15.8f,6.8f); handle.lineTo(15.8f,9);
        put(m, new Glyph().body(bag).line(handle).detail(line(4.3f,13,10.3f,13)).detail(line(13.7f,13,19.7f,13)).detail(round(10.3f,11.7f,13.7f,14.3f,0.65f)), "bags", "handbag");
        // The awning and scallops use line rather than body, so the shop glyph gets no overlay
        // fill.
        Path awning = polygon(5,4.3f,19,4.3f,21,9.5f,3,9.5f); Glyph store = new Glyph().line(awning);
        Path scallops = new Path(); scallops.moveTo(3,9.5f); scallops.cubicTo(3,12.5f,7.5f,12.5f,7.5f,9.5f); scallops.cubicTo(7.5f,12.5f,12,12.5f,12,9.5f); scallops.cubicTo(12,12.5f,16.5f,12.5f,16.5f,9.5f); scallops.cubicTo(16.5f,12.5f,21,12.5f,21,9.5f); store.line(scallops);
        put(m, store.line(line(4.8f,12.1f,4.8f,20.7f,19.2f,20.7f,19.2f,12.1f)).detail(line(9.2f,20.7f,9.2f,15,14.8f,15,14.8f,20.7f)), "shop");
        put(m, new Glyph().line(line(8.5f,6.25f,8.5f,2.8f,15.5f,2.8f,15.5f,6.25f)).line(line(8.5f,17.75f,8.5f,21.2f,15.5f,21.2f,15.5f,17.75f)).body(circle(12,12,6.7f)).detail(line(12,8.2f,12,12,15.1f,13.7f)), "watches");
        put(m, new Glyph().body(polygon(7.3f,4,16.7f,4,21,9.5f,12,20.5f,3,9.5f)).detail(line(3,9.5f,21,9.5f)).detail(line(7.3f,4,9,9.5f,12,20.5f,15,9.5f,16.7f,4)), "jewelry");
        Path shirt = line(8.2f,4.2f,4.3f,6.5f,2.8f,11.2f,6.3f,13.2f,7.2f,11,7.2f,20.5f,16.8f,20.5f,16.8f,11,17.7f,13.2f,21.2f,11.2f,19.7f,6.5f,15.8f,4.2f); shirt.cubicTo(15.1f,7.7f,8.9f,7.7f,8.2f,4.2f); shirt.close();
        put(m, new Glyph().body(shirt), "clothing");
        put(m, new Glyph().line(round(3.25f,9.3f,20.75f,17.8f,2)).line(round(7.7f,6.7f,15.7f,20.3f,1.55f)).detail(line(11.7f,13.5f,18.2f,13.5f)), "accessories");
        Path shoe = line(3.5f,9.1f,7.8f,12,11.6f,9.6f,16.1f,15.2f,20.5f,17.1f,20.5f,20.4f,3.5f,20.4f); shoe.close();
        put(m, new Glyph().body(shoe).detail(line(3.5f,17.7f,20.5f,17.7f)).detail(line(11.9f,13.2f,13.8f,11.8f)).detail(line(14.2f,15.6f,16.1f,14.2f)), "shoes");
        Path camera = line(5.3f,7.6f,7.4f,7.6f,9.2f,4.5f,14.8f,4.5f,16.6f,7.6f,18.7f,7.6f); camera.quadTo(21,7.6f,21,9.9f); camera.lineTo(21,18.7f); camera.quadTo(21,21,18.7f,21); camera.lineTo(5.3f,21); camera.quadTo(3,21,3,18.7f); camera.lineTo(3,9.9f); camera.quadTo(3,7.6f,5.3f,7.6f); camera.close();
        put(m, new Glyph().body(camera).detail(circle(12,14.1f,4.05f)), "camera");
        put(m, new Glyph().line(round(3.5f,3.5f,20.5f,20.5f,2.1f)).detail(circle(8.1f,8,1.45f)).detail(line(3.7f,18.2f,9.3f,12.3f,12.7f,15.6f,16.3f,10.9f,20.3f,15.6f)), "gallery");
        // Headset: a top semicircle from 180° sweeping 180°, two rounded ear cups, then the mic
        // path that is appended below.
        Glyph support = new Glyph().line(arc(4.25f,3.5f,19.75f,19,180,180)).line(round(3.5f,11.1f,7,19.1f,1.65f)).line(round(17,11.1f,20.5f,19.1f,1.65f));
        Path mic = line(18.75f,19.1f,18.75f,19.6f); mic.quadTo(18.75f,21.5f,15.1f,21.5f); mic.lineTo(13.8f,21.5f);
        put(m, support.line(mic), "support");
        put(m, new Glyph().body(shield()), "shield");
        put(m, new Glyph().body(shield()).detail(tick()), "verified");
        Path shackle = line(10.25f,10.5f,10.25f,9); shackle.cubicTo(10.25f,6.5f,13.75f,6.5f,13.75f,9); shackle.lineTo(13.75f,10.5f);
        // Unlike shield and verified, the badge is added with line here, so privacy stays unfilled
        // in overlay mode.
        put(m, new Glyph().line(shield()).detail(round(8.75f,10.5f,15.25f,16.75f,1.1f)).detail(shackle).detail(line(12,13,12,14.4f)), "privacy");
        Path lockShackle = line(7.5f,10.5f,7.5f,7.1f); lockShackle.cubicTo(7.5f,1.8f,16.5f,1.8f,16.5f,7.1f); lockShackle.lineTo(16.5f,10.5f);
        put(m, new Glyph().body(round(5,10.5f,19,21,2)).line(lockShackle).detail(line(12,14.4f,12,17.3f)), "lock");
        put(m, new Glyph().line(line(7.4f,10.8f,16.6f,6.2f)).line(line(7.4f,13.2f,16.6f,17.8f)).line(circle(5.3f,12,2.35f)).line(circle(18.7f,5,2.35f)).line(circle(18.7f,19,2.35f)), "share");
        put(m, new Glyph().body(polygon(3.2f,10.5f,20.8f,3.2f,14,20.8f,10.5f,13.5f)).detail(line(10.5f,13.5f,20.8f,3.2f)), "send");
        Glyph filter = new Glyph();
        // Three slider rows at y 6, 12 and 18 with knobs at x 8.5, 15.5 and 8.5. Each track stops
        // 1.7 units short on both sides of its knob, the knob's radius, so the line never crosses
        // the circle.
        float[] ys = {6,12,18}; float[] xs = {8.5f,15.5f,8.5f};
        for (int i = 0; i < ys.length; i++) filter.line(line(3.5f,ys[i],xs[i]-1.7f,ys[i])).line(line(xs[i]+1.7f,ys[i],20.5f,ys[i])).line(circle(xs[i],ys[i],1.7f));
        put(m, filter, "filter");
        Path edit = line(4,17.6f,17.3f,4.3f); edit.quadTo(18.5f,3.1f,19.7f,4.3f); edit.lineTo(20,4.6f); edit.quadTo(21.1f,5.7f,19.9f,6.9f); edit.lineTo(6.6f,20.2f); edit.lineTo(3.5f,20.5f); edit.close();
        put(m, new Glyph().line(edit).detail(line(15.1f,6.5f,17.5f,8.9f)), "edit", "draft");
        put(m, new Glyph().body(circle(12,12,8.8f)).detail(tick()), "check");
        Path copyBack = line(16.7f,3.5f,5.2f,3.5f); copyBack.quadTo(3.5f,3.5f,3.5f,5.2f); copyBack.lineTo(3.5f,16.7f);
        put(m, new Glyph().line(round(7.3f,7.3f,20.5f,20.5f,1.7f)).line(copyBack), "copy");
        put(m, new Glyph().line(round(3.25f,5,20.75f,19,2)).detail(circle(12,12,3.5f)).detail(line(12,7.4f,12,16.6f)), "price");
        put(m, new Glyph().body(round(3,6,16.5f,18,2)).line(line(16.5f,9.7f,21,7.25f,21,16.75f,16.5f,14.3f)), "video");
        put(m, new Glyph().line(circle(12,12,8.8f)).detail(line(6.5f,9,17.5f,9)).detail(line(14.9f,6.4f,17.5f,9,14.9f,11.6f)).detail(line(17.5f,15,6.5f,15)).detail(line(9.1f,12.4f,6.5f,15,9.1f,17.6f)), "currency");
        Path bell = new Path(); bell.moveTo(4.75f,18.5f); bell.quadTo(7,16.5f,7,10); bell.cubicTo(7,3.7f,17,3.7f,17,10); bell.quadTo(17,16.5f,19.25f,18.5f); bell.close();
        Path clapper = new Path(); clapper.moveTo(10.1f,20.2f); clapper.quadTo(12,22.2f,13.9f,20.2f);
        put(m, new Glyph().body(bell).line(line(12,2.8f,12,5.2f)).line(clapper), "bell");
        put(m, new Glyph().line(circle(12,12,8.8f)).detail(oval(8,3.2f,16,20.8f)).detail(line(3.2f,12,20.8f,12)).detail(line(5.6f,7.6f,18.4f,7.6f)).detail(line(5.6f,16.4f,18.4f,16.4f)), "globe");
        put(m, new Glyph().line(polygon(3.5f,7.5f,12,3,20.5f,7.5f,12,12)).line(line(3.5f,12,12,16.5f,20.5f,12)).line(line(3.5f,16.5f,12,21,20.5f,16.5f)), "material");
        Glyph size = new Glyph().line(round(3.5f,7,20.5f,18,1.5f));
        // Five ruler ticks 2.75 apart, from x 6.5 to 17.5; even indexes reach y 12 and odd ones
        // stop at 10.2, alternating long and short.
        for (int i = 0; i < 5; i++) size.detail(line(6.5f + i*2.75f,7,6.5f + i*2.75f,i%2 == 0 ? 12 : 10.2f));
        put(m, size, "size");
        Path pin = new Path(); pin.moveTo(12,21); pin.cubicTo(9.2f,17.5f,5,12.8f,5,9.7f); pin.cubicTo(5,0.6f,19,0.6f,19,9.7f); pin.cubicTo(19,12.8f,14.8f,17.5f,12,21); pin.close();
        put(m, new Glyph().body(pin).detail(circle(12,9.3f,2.3f)), "location");
        put(m, new Glyph().line(polygon(3.5f,4,12.5f,4,20.5f,12,12,20.5f,3.5f,12)).detail(circle(7.8f,8.3f,1.25f)).detail(line(10.5f,16,16,10.5f)), "model", "published", "sell");
        put(m, new Glyph().line(circle(9.3f,9.3f,5.6f)).line(circle(14.7f,14.7f,5.6f)), "color");
        Path journal = new Path(); journal.moveTo(12,6); journal.quadTo(7.7f,3.1f,3.5f,4.75f); journal.lineTo(3.5f,20); journal.quadTo(8,18.6f,12,21); journal.quadTo(16,18.6f,20.5f,20); journal.lineTo(20.5f,4.75f); journal.quadTo(16.3f,3.1f,12,6); journal.close();
        put(m, new Glyph().line(journal).detail(line(12,6,12,21)), "journal", "article");
        put(m, new Glyph().body(polygon(3.5f,7,12,3.25f,20.5f,7,20.5f,17.5f,12,21.25f,3.5f,17.5f)).detail(line(3.5f,7,12,10.75f,20.5f,7)).detail(line(12,10.75f,12,21.25f)).detail(line(7.75f,5.125f,16.25f,8.875f)), "parcel");
        put(m, new Glyph().line(line(12,16,12,3.5f)).line(line(7.5f,8,12,3.5f,16.5f,8)).line(line(4,17,4,21,20,21,20,17)), "upload");
        put(m, new Glyph().line(line(12,3.5f,12,16)).line(line(7.5f,11.5f,12,16,16.5f,11.5f)).line(line(4,17,4,21,20,21,20,17)), "download");
        put(m, new Glyph().line(circle(10.4f,10.4f,6.3f)).line(line(15.1f,15.1f,20.5f,20.5f)), "search");
        Glyph trash = new Glyph().line(line(4.5f,6.5f,19.5f,6.5f)).line(line(8.5f,6.5f,8.5f,3.5f,15.5f,3.5f,15.5f,6.5f));
        Path can = line(6.5f,6.5f,7.2f,18.9f); can.quadTo(7.3f,20.5f,8.9f,20.5f); can.lineTo(15.1f,20.5f); can.quadTo(16.7f,20.5f,16.8f,18.9f); can.lineTo(17.5f,6.5f);
        put(m, trash.line(can).detail(line(9.7f,10,10.1f,17)).detail(line(14.3f,10,13.9f,17)), "trash");
        put(m, new Glyph().line(circle(12,12,8.8f)).detail(line(5.78f,5.78f,18.22f,18.22f)), "block");
        put(m, new Glyph().line(round(3.5f,3.5f,20.5f,7.75f,1.2f)).line(line(5,7.75f,5,20.5f,19,20.5f,19,7.75f)).detail(line(12,10.5f,12,17)).detail(line(8.5f,13.5f,12,17,15.5f,13.5f)), "archive");
        Path warning = new Path(); warning.moveTo(12,3.7f); warning.quadTo(12.4f,3.7f,12.8f,4.4f); warning.lineTo(20.8f,18.9f); warning.quadTo(21.5f,20.2f,20,20.2f); warning.lineTo(4,20.2f); warning.quadTo(2.5f,20.2f,3.2f,18.9f); warning.lineTo(11.2f,4.4f); warning.quadTo(11.6f,3.7f,12,3.7f); warning.close();
        put(m, new Glyph().body(warning).detail(line(12,9,12,13.8f)).dot(12,17.1f,0.72f), "alert");
        Path heart = new Path(); heart.moveTo(12,20.5f); heart.cubicTo(9.7f,18.6f,3.5f,14,3.5f,9.2f); heart.cubicTo(3.5f,3.5f,9.2f,3.1f,12,7.5f); heart.cubicTo(14.8f,3.1f,20.5f,3.5f,20.5f,9.2f); heart.cubicTo(20.5f,14,14.3f,18.6f,12,20.5f); heart.close();
        put(m, new Glyph().body(heart), "saved", "heart", "like", "liked");
        put(m, new Glyph().line(circle(12,12,8.8f)).detail(line(12,6.5f,12,12,16,14.5f)), "history");
        Path star = new Path();
        // Ten vertices alternate between radius 9.2 and 4.45, 36° apart, starting at -90°, so the
        // first point is the top tip at (12, 2.8).
        for (int i = 0; i < 10; i++) {
            double a = Math.PI * i / 5.0 - Math.PI / 2.0; float rr = i % 2 == 0 ? 9.2f : 4.45f;
            float x = 12 + (float)Math.cos(a) * rr, y = 12 + (float)Math.sin(a) * rr;
            if (i == 0) star.moveTo(x,y); else star.lineTo(x,y);
        }
        star.close(); put(m, new Glyph().body(star), "following");
        put(m, new Glyph().line(round(4,4.5f,20,20.5f,2)).detail(line(4,9,20,9)).detail(line(8,14,10.75f,16.75f,16,11.5f)), "sold");
        Path bought = line(8.5f,5,7,5); bought.quadTo(5,5,5,7); bought.lineTo(5,18.8f); bought.quadTo(5,20.8f,7,20.8f); bought.lineTo(17,20.8f); bought.quadTo(19,20.8f,19,18.8f); bought.lineTo(19,7); bought.quadTo(19,5,17,5); bought.lineTo(15.5f,5);
        put(m, new Glyph().line(bought).line(round(8.5f,3.25f,15.5f,6.75f,1.1f)).detail(line(8,13.8f,10.8f,16.6f,16,11.4f)), "bought");
        put(m, new Glyph().line(round(3.25f,5,20.75f,19,2)).detail(line(3.8f,6.75f,12,13.2f,20.2f,6.75f)), "mail");
        Glyph qr = new Glyph();
        float[][] finders = {{3.5f,3.5f},{14.75f,3.5f},{3.5f,14.75f}};
        for (float[] f : finders) qr.line(round(f[0],f[1],f[0] + 5.75f,f[1] + 5.75f,0.7f)).dot(f[0] + 2.875f,f[1] + 2.875f,0.72f);
        qr.line(line(14.75f,14.75f,17.6f,14.75f,17.6f,17.6f,20.5f,17.6f,20.5f,20.5f,17.6f,20.5f)).line(line(14.75f,18,14.75f,20.5f));
        put(m, qr, "qr");
        // Gear outline: eight teeth, each four points with the inner two pushed outward.
        Path gear = new Path(); int points = 0;
        for (int i = 0; i < 8; i++) for (double off : new double[]{-22.5,-12,12,22.5}) {
            double a = (i * 45 + off) * Math.PI / 180.0; float rr = off == -12 || off == 12 ? 9.35f : 7.8f;
            float x = 12 + (float)Math.cos(a) * rr, y = 12 + (float)Math.sin(a) * rr;
            if (points++ == 0) gear.moveTo(x,y); else gear.lineTo(x,y);
        }
        gear.close(); put(m, new Glyph().line(gear).detail(circle(12,12,3.15f)), "settings");
        // Authored on the 28 grid: the arc's rectangle 5–23 is centred at 14 and runs from 45°
        // through 270°. drawIcon therefore skips the 28/24 scale and uses a 1.65 stroke.
        Glyph refresh = new Glyph(); refresh.legacy = true;
        Path refreshArc = new Path(); refreshArc.arcTo(new RectF(5, 5, 23, 23), 45, 270); refreshArc.lineTo(23, 10.272f);
        put(m, refresh.line(refreshArc).line(line(23,4.75f,23,10.272f,17.5f,10.272f)), "refresh");
        // Also on the 28 grid, centred at (14,14), so it is drawn unscaled like refresh.
        Glyph update = new Glyph(); update.legacy = true;
        put(m, update.line(circle(14,14,9.5f)).line(line(14,19,14,9)).line(line(9.5f,13.5f,14,9,18.5f,13.5f)), "update");
        put(m, new Glyph().line(polygon(12,3,19.8f,7.5f,19.8f,16.5f,12,21,4.2f,16.5f,4.2f,7.5f)).detail(polygon(12,7.6f,13.4f,10.6f,16.4f,12,13.4f,13.4f,12,16.4f,10.6f,13.4f,7.6f,12,10.6f,10.6f)),"tier","member","membership");
        put(m, new Glyph().body(polygon(3.7f,7.75f,8.1f,11,12,5,15.9f,11,20.3f,7.75f,18.5f,18.75f,5.5f,18.75f)).detail(line(6.5f,21,17.5f,21)), "crown");
        Glyph condition = new Glyph().line(circle(14.4f,8.8f,5.4f)).line(line(18.35f,12.75f,21,15.4f));
        // Three level bars at x 3.5, 7.3 and 11.1 rise from the 20.5 baseline to y 15, 11.8 and
        // 16.8, beside a magnifier.
        float[] levels = {20.5f,20.5f,20.5f}; float[] starts = {15,11.8f,16.8f}; float[] xsLevel = {3.5f,7.3f,11.1f};
        for (int i = 0; i < 3; i++) condition.line(line(xsLevel[i],levels[i],xsLevel[i],starts[i]));
        put(m, condition.line(line(3.5f,20.5f,17,20.5f)).detail(line(12.3f,8.8f,14.4f,8.8f,14.4f,6.7f)), "condition");
        // Wrapped as unmodifiable, so the shared map cannot change after initialisation.
        return Collections.unmodifiableMap(m);
    }
    /**
     * A separate tools instance not stored in the map. It is initialised after GLYPHS, but
     * drawIcon only reads it once class initialisation has finished.
     */
    private static final Glyph FALLBACK = tools();

    /**
     * Non-interactive view that draws one icon in a fixed kind and colour, defaulting to INK. It
     * is marked unimportant for accessibility, so screen readers skip it.
     */
    static final class Icon extends View {
        final String kind; final int color;
        Icon(Context c, String kind) { this(c, kind, INK); }
        Icon(Context c, String kind, int color) { super(c); this.kind = kind; this.color = color; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        /**
         * The content box is the view size minus padding. If the padding uses up a side, the width
         * or height is not positive and drawFittedIcon returns without drawing. Overlay is always
         * off here.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float x = getPaddingLeft(), y = getPaddingTop();
            float w = getWidth() - getPaddingLeft() - getPaddingRight();
            float h = getHeight() - getPaddingTop() - getPaddingBottom();
            drawFittedIcon(canvas, x, y, w, h, kind, color, false);
        }
    }
}
