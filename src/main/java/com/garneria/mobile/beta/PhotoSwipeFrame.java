/*
 * Wraps content in a frame that takes horizontal drags from its children and gives the first child
 * a damped offset that follows the finger. On release the child springs back, and a long enough
 * swipe calls the consumer with 1 for leftward and -1 for rightward. The dragging flag is set
 * during interception and cleared on up or cancel, and it routes later events to the custom touch
 * handling.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.function.IntConsumer;

final class PhotoSwipeFrame extends FrameLayout {
    private final IntConsumer change; private final int slop;
    private float downX, downY; private boolean dragging;
    PhotoSwipeFrame(Context context, IntConsumer change) {
        super(context); this.change = change; slop = ViewConfiguration.get(context).getScaledTouchSlop();
        setTag("photo-swipe-frame");
    }
    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX(); downY = event.getY(); dragging = false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - downX, dy = event.getY() - downY;
            // A drag needs 1.5 times the touch slop and a mostly horizontal motion, so vertical
            // scrolls stay with the children.
            if (Math.abs(dx) > slop * 1.5f && Math.abs(dx) > Math.abs(dy) * 1.25f) {
                dragging = true;
                // Ancestors may not intercept while the swipe lasts, and this is undone on up or
                // cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        }
        return dragging || super.onInterceptTouchEvent(event);
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) return super.onTouchEvent(event);
        float dx = event.getX() - downX;
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && getChildCount() > 0)
            getChildAt(0).setTranslationX(Math.max(-80, Math.min(80, dx * 0.2f)));
        if (event.getActionMasked() == MotionEvent.ACTION_UP
            || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            boolean up = event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.abs(dx) > Math.max(slop * 3, getWidth() * 0.10f);
            if (getChildCount() > 0)
                getChildAt(0).animate().translationX(0).setDuration(120).start();
            dragging = false;
            getParent().requestDisallowInterceptTouchEvent(false);
            if (up) change.accept(dx < 0 ? 1 : -1);
        }
        return true;
    }
}
