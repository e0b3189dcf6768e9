/*
 * Pull-to-refresh container: a ScrollView around one vertical body that watches for a mostly
 * vertical downward drag made while scrolled to the top. During the drag it shifts the body down
 * and fades in an Indicator whose arc grows with the pull. Releasing past 110dp calls refreshing()
 * and runs the callback; a shorter release or a cancel calls complete(). The refreshing flag
 * blocks new pulls and the accessibility refresh action until complete() clears it, so the owner
 * calls complete() when its refresh work ends. The Indicator's spin is a self-reposting runnable
 * that busy(false) or detaching stops.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class CircleRefreshView extends ScrollView {
    /**
     * Custom accessibility action id; onInitializeAccessibilityNodeInfo advertises it and
     * performAccessibilityAction matches it, so both rely on this one constant.
     */
    static final int REFRESH_ACTION = 0x00f00bb1;

    /**
     * Draws a filled disc, a track ring at 52% of the radius and an arc on that ring; while
     * spinning the arc keeps a fixed length and rotates, otherwise its length follows progress.
     */
    static final class Indicator extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        boolean spinning;
        float progress;
        /**
         * Redraw loop, one frame about every 32 ms; it stops reposting once spinning is false or
         * the view is detached, so a leftover post ends by itself.
         */
        final Runnable frame = new Runnable() {
            @Override
            public void run() {
                if (spinning && isAttachedToWindow()) {
                    invalidate();
                    postDelayed(this, 32);
                }
            }
        };

        Indicator(Context context) {
            super(context);
            setVisibility(GONE);
            setElevation(4f * context.getResources().getDisplayMetrics().density);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        /**
         * Removing the callback before posting keeps a single loop running even if busy(true) is
         * called twice; the invalidate redraws the static arc when spinning stops.
         */
        void busy(boolean value) {
            spinning = value;
            removeCallbacks(frame);
            if (value) {
                post(frame);
            }
            invalidate();
        }
        @Override
        protected void onDetachedFromWindow() {
            // Stops the loop so no frame callback stays queued after detach.
            busy(false);
            super.onDetachedFromWindow();
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float x = getWidth() / 2f;
            float y = getHeight() / 2f;
            // The disc is inset 2px inside the smaller half-dimension.
            float r = Math.min(x, y) - 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xfffffdf7);
            canvas.drawCircle(x, y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r * 0.085f);
            paint.setColor(0xffe4ded0);
            canvas.drawCircle(x, y, r * 0.52f, paint);
            paint.setColor(0xff795800);
            // Progress is clamped to 1 here, so pulls past the threshold (progress up to 1.4)
            // still draw 310°; for example progress 0.5 gives a 155° arc, and spinning always
            // gives 240°.
            float sweep = spinning ? 240f : 310f * Math.min(1f, progress);
            // While spinning the start angle makes one turn per second: uptime mod 1000 ms times
            // 0.36 gives 0 to 359.64°; at rest the arc starts at -90°, the top of the circle.
            float start = spinning ? (SystemClock.uptimeMillis() % 1000L) * 0.36f : -90f;
            float radius = r * 0.52f;
            canvas.drawArc(x - radius, y - radius, x + radius, y + radius, start, sweep, false, paint);
        }
    }

    /**
     * The only child of the scroll view, padded in onMeasure and translated during a pull; the
     * indicator is not added to this view here, so the caller places it.
     */
    final LinearLayout body;
    final Indicator indicator;
    final Runnable refresh;
    final String refreshLabel;
    /**
     * Minimum downward travel in pixels before a pull can start.
     */
    final int slop;
    /**
     * Set from refreshing() until complete(); while true no pull starts and the accessibility
     * action does nothing.
     */
    boolean refreshing;
    boolean dragging;
    float downX;
    float downY;
    /**
     * Current downward distance from downY in pixels, reset to 0 on release.
     */
    float pull;

    CircleRefreshView(Context context, LinearLayout body, Indicator indicator, String refreshLabel, Runnable refresh) {
        super(context);
        this.body = body;
        this.indicator = indicator;
        this.refresh = refresh;
        this.refreshLabel = refreshLabel;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        setFillViewport(true);
        setClipToPadding(false);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        addView(body, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setTag("circle-scroll");
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel.
     */
    int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // Side padding is 16dp under 360dp wide, else 20dp, and grows on wide screens so the
        // content stays at most 720dp; at density 1 and width 1000 it is max(20, 140) = 140. It is
        // set before super.onMeasure so that measure pass uses it.
        int side = width < dp(360f) ? dp(16f) : dp(20f);
        side = Math.max(side, (width - dp(720f)) / 2);
        body.setPadding(side, dp(8f), side, dp(22f));
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Used both when the owner's refresh ends and when a pull is released short; the fade runs 160
     * ms and then hides the indicator.
     */
    void complete() {
        refreshing = false;
        indicator.busy(false);
        indicator.animate().alpha(0f).setDuration(160)
                .withEndAction(() -> indicator.setVisibility(GONE)).start();
    }

    void refreshing() {
        refreshing = true;
        // Cancels a running fade-out first so its end action cannot hide the indicator after it is
        // shown again.
        indicator.animate().cancel();
        indicator.setVisibility(VISIBLE);
        indicator.setAlpha(1f);
        indicator.busy(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The down point is recorded here because onTouchEvent measures its drag from the same
        // downX and downY.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            dragging = false;
        }
        // Takes over only at the top, when not refreshing and when the move is mostly vertical: dy
        // must pass slop and exceed 1.3 times |dx|. With slop 16 and dy 40, dx 20 gives 40 > 26
        // and intercepts, while dx 35 gives 45.5 and does not.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && !refreshing && getScrollY() == 0
                && event.getY() - downY > slop
                && event.getY() - downY > Math.abs(event.getX() - downX) * 1.3f) {
            dragging = true;
            // Keeps ancestors from taking the gesture once the pull has started.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Repeats the intercept test for moves that reach onTouchEvent without having been
        // intercepted first.
        if (!dragging && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && !refreshing && getScrollY() == 0 && event.getY() - downY > slop
                && event.getY() - downY > Math.abs(event.getX() - downX) * 1.3f) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // At density 2 the threshold is 220px; a pull of 110px gives progress 0.5, alpha 0.5
            // and a body shift of 38.5px. The shift caps at 55dp, reached at a pull of about
            // 157dp.
            pull = Math.max(0f, event.getY() - downY);
            float progress = pull / dp(110f);
            body.setTranslationY(Math.min(dp(55f), pull * 0.35f));
            indicator.animate().cancel();
            indicator.setVisibility(VISIBLE);
            indicator.setAlpha(Math.min(1f, progress));
            indicator.progress = Math.min(1.4f, progress);
            indicator.invalidate();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Only a real lift at or past 110dp triggers a refresh; ACTION_CANCEL always aborts,
            // however far the pull went.
            boolean active = event.getActionMasked() == MotionEvent.ACTION_UP && pull >= dp(110f);
            dragging = false;
            pull = 0f;
            body.animate().translationY(0f).setDuration(180).start();
            // Releases the lock taken when the drag began.
            getParent().requestDisallowInterceptTouchEvent(false);
            if (active) {
                refreshing();
                refresh.run();
            } else {
                complete();
            }
            performClick();
            return true;
        }
        // Any other action, such as a second pointer, is consumed while dragging.
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo information) {
        super.onInitializeAccessibilityNodeInfo(information);
        information.addAction(new AccessibilityNodeInfo.AccessibilityAction(REFRESH_ACTION, refreshLabel));
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (action == REFRESH_ACTION) {
            if (!refreshing) {
                // A request that arrives while a refresh is running is still reported as handled
                // but does not run the callback a second time.
                refreshing();
                refresh.run();
            }
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here also drops the fade's end action and stops the indicator's frame loop.
        body.animate().cancel();
        indicator.animate().cancel();
        indicator.busy(false);
        super.onDetachedFromWindow();
    }
}
