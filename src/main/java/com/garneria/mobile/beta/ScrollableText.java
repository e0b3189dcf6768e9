/*
 * Lets a multi-line EditText scroll its own text inside a scrolling parent. A touch listener asks
 * the parent not to intercept while the field can still scroll in the drag direction, and releases
 * that request when the gesture ends or is cancelled.
 */
package com.garneria.mobile.beta;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

final class ScrollableText {
    private ScrollableText() {}
    static void install(final EditText field) {
        // A one-element array lets the lambda keep the last Y between events.
        final float[] lastY = new float[]{0};
        field.setVerticalScrollBarEnabled(true);
        field.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        field.setOnTouchListener((view, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                lastY[0] = event.getY();
                if (view.getParent() != null) view.getParent().requestDisallowInterceptTouchEvent(view.canScrollVertically(-1) || view.canScrollVertically(1));
            } else if (action == MotionEvent.ACTION_MOVE) {
                float delta = event.getY() - lastY[0];
                lastY[0] = event.getY();
                // A downward drag (positive delta) scrolls toward the top, so it tests direction
                // -1.
                if (view.getParent() != null) view.getParent().requestDisallowInterceptTouchEvent(view.canScrollVertically(delta > 0 ? -1 : 1));
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && view.getParent() != null) {
                view.getParent().requestDisallowInterceptTouchEvent(false);
            }
            // Returning false leaves the event for the field to handle itself.
            return false;
        });
    }
}
