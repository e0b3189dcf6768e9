/*
 * Adds pull-to-refresh to an abstract FrameLayout. The frame steals a mostly vertical downward
 * drag when the subclass reports atTop, and the drag distance drives the alpha and progress of a
 * circular indicator. Releasing past 110dp calls requestRefresh, which shows the busy indicator
 * and calls the subclass's refreshContent; the subclass must call complete to fade it out. The
 * same refresh is also offered as an accessibility action.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;

abstract class CatalogPullFrame extends FrameLayout {
    final CircleRefreshView.Indicator indicator; final String label;
    /**
     * x and y hold the ACTION_DOWN position; travel is the current downward distance from it while
     * pulling.
     */
    boolean loading, pulling; float x, y; final int slop; float travel;
    CatalogPullFrame(Context context, String label) { super(context); this.label = label; slop = ViewConfiguration.get(context).getScaledTouchSlop(); indicator = new CircleRefreshView.Indicator(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES); }
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * The constructor only creates the indicator; it is not shown until a subclass calls this to
     * add it as a 38dp circle placed 7dp below the top edge.
     */
    void installIndicator() { LayoutParams params = new LayoutParams(dp(38), dp(38), Gravity.TOP | Gravity.CENTER_HORIZONTAL); params.topMargin = dp(7); addView(indicator, params); }
    abstract void refreshContent(); abstract boolean atTop();
    /**
     * The loading flag makes repeated requests no-ops until complete runs.
     */
    void requestRefresh() { if (loading) return; loading=true; indicator.animate().cancel(); indicator.setAlpha(1f); indicator.setVisibility(View.VISIBLE); indicator.busy(true); refreshContent(); }
    void complete() { loading=false; indicator.busy(false); indicator.animate().alpha(0f).setDuration(160).withEndAction(() -> indicator.setVisibility(View.GONE)).start(); }
    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked()==MotionEvent.ACTION_DOWN) { x=event.getX(); y=event.getY(); pulling=false; travel=0f; }
        // The drag must exceed touch slop and be more than 1.3 times its horizontal drift: with dy
        // 30px, dx 20px passes (30 > 26), and dx 25px fails (30 < 32.5).
        if (event.getActionMasked()==MotionEvent.ACTION_MOVE && !loading && atTop() && event.getY()-y>slop && event.getY()-y>Math.abs(event.getX()-x)*1.3f) { pulling=true; getParent().requestDisallowInterceptTouchEvent(true); return true; }
        return super.onInterceptTouchEvent(event);
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!pulling) return super.onTouchEvent(event);
        if (event.getActionMasked()==MotionEvent.ACTION_MOVE) {
            // Progress is travel over 110dp, so 55dp gives 0.5; alpha is capped at 1 while
            // progress is not.
            travel=Math.max(0, event.getY()-y); indicator.animate().cancel(); indicator.setVisibility(View.VISIBLE); indicator.setAlpha(Math.min(1f, travel/dp(110))); indicator.progress=travel/dp(110); indicator.invalidate(); return true;
        }
        if (event.getActionMasked()==MotionEvent.ACTION_UP||event.getActionMasked()==MotionEvent.ACTION_CANCEL) {
            // Only an UP at or beyond 110dp refreshes; a CANCEL or a short pull just fades the
            // indicator.
            boolean refresh=event.getActionMasked()==MotionEvent.ACTION_UP && travel>=dp(110); pulling=false; travel=0f; getParent().requestDisallowInterceptTouchEvent(false);
            if (refresh) requestRefresh(); else complete(); performClick(); return true;
        }
        return true;
    }
    @Override public boolean performClick() { super.performClick(); return true; }
    // 15731633 is the id of the custom "refresh" accessibility action
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(info); info.addAction(new AccessibilityNodeInfo.AccessibilityAction(15731633, label)); }
    @Override public boolean performAccessibilityAction(int action, Bundle args) {
        if (action==15731633) { requestRefresh(); return true; }
        return super.performAccessibilityAction(action, args);
    }
    /**
     * Stopping the animation and the busy state on detach keeps the indicator from animating off
     * screen.
     */
    @Override protected void onDetachedFromWindow() { indicator.animate().cancel(); indicator.busy(false); super.onDetachedFromWindow(); }
}
