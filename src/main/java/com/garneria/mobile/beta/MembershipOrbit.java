/*
 * Builds a tier-preview panel: a hero card for the chosen tier, a curved wheel of four tier
 * markers, previous/next buttons and a benefits overview. The nested Wheel owns a fractional
 * position that drags, flings and animates between tiers, and reports each finished choice to
 * settled. settled rebuilds the hero and the overview, updates the buttons and forwards the tier
 * to the outer IntConsumer. The buttons change tier only by asking the wheel to animate, so hero
 * and wheel stay in step. project is a separate static helper that returns a JSON copy of the
 * summary for a previewed tier.
 */
package com.garneria.mobile.beta;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.IntConsumer;

import org.json.JSONException;
import org.json.JSONObject;

/** Members Club hero: shows the member's current tier and lets the user preview the other tiers. */
final class MembershipOrbit extends LinearLayout {
    final Activity host; final String language; final JSONObject summary;
    /**
     * actual is the member's own tier, clamped to 0..3 once and never changed; selected is the
     * tier last passed through settled; selection may be null and is called on every settle,
     * including once during construction.
     */
    final int actual; int selected; final IntConsumer selection;
    final LinearLayout hero; final Wheel wheel; final View previous, next;
    final TextView selectedState; final LinearLayout overview;

    /**
     * Rounds dp times screen density to whole pixels, e.g. 48 dp at density 2.75 gives 132 px.
     */
    static int dp(Context context, float value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
    /**
     * Passes the six translations in a fixed order to MaisonMembership.t, which picks one by
     * language.
     */
    String words(String hans, String hant, String english, String spanish, String french, String german) {
        return MaisonMembership.t(language, hans, hant, english, spanish, french, german);
    }

    MembershipOrbit(Activity host, String language, JSONObject summary, IntConsumer selection) {
        super(host);
        this.host = host; this.language = language; this.summary = summary;
        // optInt gives 0 when "tier" is missing, and out-of-range values are clamped, so 7 becomes
        // 3 and -1 becomes 0.
        this.actual = Math.max(0, Math.min(3, summary.optInt("tier")));
        this.selected = actual; this.selection = selection;
        setOrientation(VERTICAL); setTag("club-tier-experience");
        hero = MaisonMembership.col(host); hero.setTag("club-member-hero"); addView(hero, new LayoutParams(-1, -2));

        // The wheel starts at the member's tier and calls settled whenever a choice completes.
        wheel = new Wheel(host, language, actual, this::settled); wheel.setTag("club-tier-orbit");
        // Large fonts get a taller wheel: at font scale 1.5 the height is round(1.5 * 45 + 160) =
        // 228 dp; at 1.30 or less it stays 134 dp.
        float font = getResources().getConfiguration().fontScale, wheelDp = font > 1.30f ? Math.round(font * 45f + 160f) : 134f;
        addView(wheel, new LayoutParams(-1, dp(host, wheelDp)));

        LinearLayout selector = new LinearLayout(host); selector.setGravity(Gravity.CENTER_VERTICAL);
        // The buttons step from selected, not from the wheel's live position, and choose clamps
        // the target.
        previous = SocialUi.icon(host, "back", words("上一等级", "上一等級", "Previous tier", "Nivel anterior", "Niveau précédent", "Vorherige Stufe"), () -> wheel.choose(selected - 1, true));
        previous.setTag("club-tier-previous"); selector.addView(previous, new LayoutParams(dp(host, 48f), dp(host, 48f)));
        selectedState = MaisonMembership.text(host, language, "", 10, false);
        selectedState.setGravity(Gravity.CENTER); selectedState.setTextColor(0xff887139); selectedState.setPadding(dp(host, 5f), dp(host, 4f), dp(host, 5f), dp(host, 4f));
        selectedState.setTag("club-tier-preview-state"); selector.addView(selectedState, new LayoutParams(0, -2, 1));
        next = SocialUi.icon(host, "chevron", words("下一等级", "下一等級", "Next tier", "Siguiente nivel", "Niveau suivant", "Nächste Stufe"), () -> wheel.choose(selected + 1, true));
        next.setTag("club-tier-next"); selector.addView(next, new LayoutParams(dp(host, 48f), dp(host, 48f)));
        addView(selector);

        // settled must run after overview exists, because it fills overview and sets up the hero
        // and buttons for the first time.
        overview = MaisonMembership.col(host); addView(overview, new LayoutParams(-1, -2)); settled(actual);
    }

    int selectedTier() { return selected; }

    /** Copies the summary with its tier replaced by the clamped preview tier and flags whether that tier is only a preview. */
    static JSONObject project(JSONObject summary, int tier) {
        try {
            // Round-tripping through toString yields an independent copy, so the caller's summary
            // is left untouched.
            JSONObject projected = new JSONObject(summary.toString());
            int selected = MemberEmblem.clamp(tier);
            // The saved limit is worked out from the original summary for the chosen tier; the
            // preview flag compares clamped tiers, so a stored tier of 5 viewed as tier 3 is not a
            // preview.
            projected.put("tier", selected).put("saved_limit", MaisonMembership.savedLimit(summary, selected))
                .put("presentation_tier_preview", selected != MemberEmblem.clamp(summary.optInt("tier")));
            return projected;
        } catch (JSONException error) { throw new IllegalStateException(error); }
    }

    void settled(int tier) {
        // Clamps again because settled is also called directly, then throws away the old hero
        // content and rebuilds it.
        selected = Math.max(0, Math.min(3, tier)); hero.removeAllViews();
        hero.setPadding(dp(host, 20f), dp(host, 21f), dp(host, 20f), dp(host, 20f));
        // One gradient pair per tier, indexed by the clamped selected value, so there must be
        // exactly four rows.
        int[][] colours = {{0xff211f24, 0xff343238}, {0xff211f24, 0xff37343b}, {0xff211f24, 0xff39363d}, {0xff17161c, 0xff302e36}};
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colours[selected]);
        gradient.setCornerRadius(dp(host, 24f)); gradient.setStroke(dp(host, 1f), 0xffa28a43); hero.setBackground(gradient);
        TextView label = MaisonMembership.text(host, language, "LUMENVALE / MEMBERS CLUB", 9, true);
        label.setLetterSpacing(.14f); label.setTextColor(0xffffdf68); hero.addView(label);
        // Compact mode stacks text above a smaller, centred sculpture when text is enlarged past
        // 1.30 or the screen is narrower than 360 dp.
        boolean compact = getResources().getConfiguration().fontScale > 1.30f || getResources().getConfiguration().screenWidthDp < 360;
        LinearLayout summary = new LinearLayout(host); summary.setOrientation(compact ? VERTICAL : HORIZONTAL); summary.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout text = MaisonMembership.col(host);
        TextView tierName = MaisonMembership.text(host, language, MaisonMembership.tier(host, language, selected), 30, true);
        tierName.setTextColor(0xfffff9e8); tierName.setTag("club-preview-tier-name"); text.addView(tierName);
        // The member's own tier gets the benefit copy; any other tier gets the preview copy.
        String copyKey = selected == actual ? "benefitTier" : "preview";
        String descriptionText = MemberConsumptionCopy.t(language, copyKey);
        TextView description = MaisonMembership.text(host, language, descriptionText, 11, false);
        description.setTextColor(0xffddd2b0); MaisonMembership.space(host, text, description, 7);
        summary.addView(text, new LayoutParams(compact ? -1 : 0, -2, compact ? 0 : 1f));
        LayoutParams sculptureSize = new LayoutParams(dp(host, compact ? 78f : 94f), dp(host, compact ? 96f : 116f));
        if (compact) sculptureSize.gravity = Gravity.CENTER_HORIZONTAL;
        summary.addView(new MaisonMembership.Sculpture(host, selected), sculptureSize); MaisonMembership.space(host, hero, summary, 3);
        // The member's own tier shows their milli value, while a previewed tier shows its
        // threshold times 1000; the long cast comes before the multiply so it cannot overflow int.
        // When the summary is not ready, only the not-ready copy is shown.
        String progressText = !MemberConsumptionState.ready(this.summary)
            ? MemberConsumptionCopy.t(language, "notReady")
            : MemberConsumptionCopy.t(language, "growth") + "  "
                + MemberConsumptionState.points(language, selected == actual ? MemberConsumptionState.milli(this.summary) : (long) MemberConsumptionState.THRESHOLDS[selected] * 1000L);
        TextView progress = MaisonMembership.text(host, language, progressText, 11, false); progress.setTextColor(0xffffdf68);
        // The card reads as a single phrase to screen readers, joining name, description and
        // progress.
        MaisonMembership.space(host, hero, progress, 3); hero.setContentDescription(tierName.getText() + ". " + descriptionText + ". " + progressText);

        selectedState.setText(words("左右滑动，探索会员礼遇", "左右滑動，探索會員禮遇", "Swipe to explore your benefits", "Desliza para ver las ventajas", "Balayez pour découvrir les avantages", "Wischen und Vorteile entdecken"));
        // The ends disable the matching button and fade it to 22% opacity, e.g. tier 0 disables
        // previous.
        previous.setEnabled(selected > 0); previous.setAlpha(selected > 0 ? 1f : .22f);
        next.setEnabled(selected < 3); next.setAlpha(selected < 3 ? 1f : .22f);
        overview.removeAllViews(); overview.addView(MemberConsumptionView.tierBenefits(host, language, selected));
        // The listener runs last, after all views reflect the new tier.
        if (selection != null) selection.accept(selected);
    }

    /**
     * Lays out its four markers by hand on a circular arc centred on the current fractional
     * position, and draws the arc and the marker discs behind them.
     */
    static final class Wheel extends FrameLayout {
        final Context context; final String lang; final int actual;
        final IntConsumer listener; final LinearLayout[] markers = new LinearLayout[4];
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final Path curve = new Path();
        /**
         * position is a float from 0 to 3 where whole numbers are tiers; start holds position at
         * touch-down, so a drag is measured from there.
         */
        final int slop; ValueAnimator animation; float position, downX, downY, start;
        boolean dragging; VelocityTracker velocity;

        Wheel(Context context, String lang, int actual, IntConsumer listener) {
            super(context); this.context = context; this.lang = lang; this.actual = actual; position = actual;
            this.listener = listener; slop = ViewConfiguration.get(context).getScaledTouchSlop();
            // Without setWillNotDraw(false) a FrameLayout skips onDraw, and the arc would never be
            // painted.
            setWillNotDraw(false); setClipChildren(true); setFocusable(true);
            for (int index = 0; index < 4; index++) {
                final int marker = index; LinearLayout item = MaisonMembership.col(context); item.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                item.setPadding(dp(context, 2f), dp(context, 4f), dp(context, 2f), dp(context, 4f));
                item.setTag("club-tier-marker-" + index);
                item.addView(new MaisonMembership.Insignia(context, index), new LinearLayout.LayoutParams(dp(context, 24f), dp(context, 24f)));
                TextView name = MaisonMembership.text(context, lang, MaisonMembership.tier(context, lang, index), 11, true); name.setGravity(Gravity.CENTER); name.setMaxLines(3); MaisonMembership.space(context, item, name, 5);
                // Each marker is labelled Current or Preview once, against the fixed actual tier.
                TextView status = MaisonMembership.text(context, lang, MaisonMembership.t(lang, index == actual ? "当前" : "预览", index == actual ? "目前" : "預覽", index == actual ? "Current" : "Preview", index == actual ? "Actual" : "Vista previa", index == actual ? "Actuel" : "Aperçu", index == actual ? "Aktuell" : "Vorschau"), 9, false);
                status.setGravity(Gravity.CENTER); status.setMaxLines(2); status.setTextColor(0xff66636e); MaisonMembership.space(context, item, status, 4);
                item.setOnClickListener(view -> choose(marker, true)); item.setFocusable(true); item.setContentDescription(name.getText() + ". " + status.getText());
                addView(item); markers[index] = item;
            }
            updateAccessibility();
        }

        /**
         * Rounds to the nearest tier, so 1.49 gives 1 and 1.5 gives 2.
         */
        int tier() { return Math.max(0, Math.min(3, Math.round(position))); }

        void updateAccessibility() {
            setContentDescription(MaisonMembership.tier(context, lang, tier()));
            // State descriptions need API 30; tier 2 is announced as "3 / 4".
            if (Build.VERSION.SDK_INT >= 30) setStateDescription((tier() + 1) + " / 4");
        }

        /**
         * The running animation is cancelled first so two animations never fight over position. An
         * animated choice eases for 280 ms, relaying out each frame, and notifies only if it ends
         * uncancelled. Android calls onAnimationEnd after a cancel too, so the flag stops an
         * interrupted move from reporting its target.
         */
        void choose(int tier, boolean animated) {
            final int target = Math.max(0, Math.min(3, tier)); if (animation != null) animation.cancel();
            if (!animated) { position = target; requestLayout(); invalidate(); updateAccessibility(); listener.accept(target); return; }
            animation = ValueAnimator.ofFloat(position, target); animation.setDuration(280); animation.setInterpolator(new DecelerateInterpolator(1.5f));
            animation.addUpdateListener(value -> { position = (float) value.getAnimatedValue(); requestLayout(); invalidate(); });
            animation.addListener(new AnimatorListenerAdapter() {
                boolean cancelled;
                @Override public void onAnimationCancel(Animator value) { cancelled = true; }
                @Override public void onAnimationEnd(Animator value) {
                    if (!cancelled) { position = target; updateAccessibility(); listener.accept(target); }
                }
            }); animation.start();
        }

        @Override protected void onMeasure(int width, int height) {
            // Each marker gets exactly 30% of the width, e.g. 300 px of 1000, and at most the
            // height minus 42 dp.
            int measuredWidth = MeasureSpec.getSize(width), measuredHeight = MeasureSpec.getSize(height); int cell = Math.round(measuredWidth * .30f);
            for (LinearLayout marker : markers) marker.measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight - dp(context, 42f), MeasureSpec.AT_MOST));
            setMeasuredDimension(measuredWidth, measuredHeight);
        }

        /**
         * An offset of 0 sits at the centre top; an offset of 1 lies sin(0.7) ≈ 0.64 times 0.51 of
         * the width to the right and about 5.8 dp lower (110 × (1 − cos 0.7) ≈ 25.8 dp, against 18
         * dp at the centre), so the arc bends down at the sides.
         */
        float markerX(float offset) { return getWidth() / 2f + getWidth() * .51f * (float) Math.sin(offset * .70f); }
        float markerY(float offset) { return dp(context, 18f) + dp(context, 110f) * (1f - (float) Math.cos(offset * .70f)); }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            for (int index = 0; index < 4; index++) {
                // Markers more than 1.5 tiers away are hidden. Opacity falls by 0.32 per tier of
                // distance with a floor of 0.42, so one tier away gives 0.68. Scale shrinks by at
                // most 7%.
                View marker = markers[index]; float offset = index - position;
                int markerLeft = Math.round(markerX(offset) - marker.getMeasuredWidth() / 2f), markerTop = Math.round(markerY(offset));
                marker.layout(markerLeft, markerTop, markerLeft + marker.getMeasuredWidth(), markerTop + marker.getMeasuredHeight());
                marker.setVisibility(Math.abs(offset) < 1.5f ? View.VISIBLE : View.INVISIBLE); marker.setAlpha(Math.max(.42f, 1f - Math.abs(offset) * .32f));
                // Scaling pivots near the insignia at the top of the marker, so icons stay on the
                // arc as they shrink.
                marker.setPivotX(marker.getMeasuredWidth() / 2f); marker.setPivotY(dp(context, 16f));
                float scale = 1f - Math.min(1f, Math.abs(offset)) * .07f; marker.setScaleX(scale); marker.setScaleY(scale); marker.setSelected(index == tier());
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); curve.reset();
            // Samples 81 points across offsets −1.55 to 1.55, shifted 16 dp down like the discs,
            // so the line runs through the disc centres; the gradient fades it out at both edges.
            for (int step = 0; step <= 80; step++) {
                float offset = -1.55f + 3.10f * step / 80f, x = markerX(offset), y = markerY(offset) + dp(context, 16f);
                if (step == 0) curve.moveTo(x, y); else curve.lineTo(x, y);
            }
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(context, 1.25f));
            paint.setShader(new LinearGradient(0, 0, getWidth(), 0, new int[]{0x00b09036, 0xffb28c25, 0x00b09036}, new float[]{0, .5f, 1}, Shader.TileMode.CLAMP));
            canvas.drawPath(curve, paint); paint.setShader(null);
            // Draws a white disc behind each visible marker; the tier nearest position gets a gold
            // fill and a thin dark-gold ring on top.
            for (int index = 0; index < 4; index++) {
                float offset = index - position; if (Math.abs(offset) >= 1.5f) continue;
                float x = markerX(offset), y = markerY(offset) + dp(context, 16f); paint.setStyle(Paint.Style.FILL); paint.setColor(0xfff6f7fa);
                canvas.drawCircle(x, y, dp(context, 18f), paint);
                if (index == tier()) {
                    paint.setColor(0xffffdf65); canvas.drawCircle(x, y, dp(context, 18f), paint);
                    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(context, .80f)); paint.setColor(0xffa87c14);
                    canvas.drawCircle(x, y, dp(context, 18f), paint);
                }
            }
            // Leaves the shared paint in fill style for the next draw.
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * A down event records the start point, stops any snap animation and starts a fresh
         * velocity tracker. Children keep receiving taps until a move qualifies as sideways; then
         * the wheel takes the gesture and asks its parent not to intercept, so a vertical scroller
         * cannot steal the drag.
         */
        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX(); downY = event.getY(); start = position; dragging = false;
                if (animation != null) animation.cancel(); if (velocity != null) velocity.recycle();
                velocity = VelocityTracker.obtain(); velocity.addMovement(event);
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && sideways(event)) {
                dragging = true; getParent().requestDisallowInterceptTouchEvent(true); return true;
            }
            return false;
        }

        /** True once the finger has moved past the touch slop, mostly sideways. */
        private boolean sideways(MotionEvent event) {
            // With a slop of 8 px, dx 20 and dy 10 counts as sideways (20 > 12), but dx 20 and dy
            // 18 does not (20 is not above 21.6).
            return Math.abs(event.getX() - downX) > slop
                    && Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY) * 1.2f;
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Velocity is null-checked because it is released on up or cancel.
            if (velocity != null) velocity.addMovement(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && sideways(event)) { dragging = true; getParent().requestDisallowInterceptTouchEvent(true); }
                    if (dragging) {
                        // range is the pixel distance for one tier: at width 1000 and density 3 it
                        // is max(285, 320) = 320. Dragging left raises position, so −160 px from 1
                        // gives 1.5, clamped to 0..3.
                        float range = Math.max(dp(context, 95f), getWidth() * .32f);
                        position = Math.max(0f, Math.min(3f, start - (event.getX() - downX) / range)); requestLayout(); invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    float horizontalVelocity = 0f;
                    if (velocity != null) {
                        velocity.computeCurrentVelocity(1_000); horizontalVelocity = velocity.getXVelocity();
                        velocity.recycle(); velocity = null;
                    }
                    if (dragging) {
                        // Velocity is turned into up to ±0.7 tier of extra travel: a left fling at
                        // −2000 px/s adds 0.4, so a release at 1.3 rounds to 2.
                        float inertia = Math.max(-.70f, Math.min(.70f, -horizontalVelocity / 5_000f));
                        choose(Math.round(position + inertia), true);
                    } else { performClick(); if (position != tier()) choose(tier(), true); }
                    dragging = false; getParent().requestDisallowInterceptTouchEvent(false); return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture snaps to the nearest tier and hands touch control back
                    // to the parent.
                    dragging = false; if (velocity != null) { velocity.recycle(); velocity = null; } choose(tier(), true);
                    getParent().requestDisallowInterceptTouchEvent(false); return true;
            }
            return super.onTouchEvent(event);
        }

        /**
         * Always reports the click as handled once the default click behaviour has run.
         */
        @Override public boolean performClick() { super.performClick(); return true; }
        /**
         * D-pad left and right step one tier from the rounded position; choose clamps at the ends.
         */
        @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                choose(tier() + (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1), true); return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            // Exposed to accessibility services as a seek bar over 0..3, offering scroll actions
            // only where a neighbouring tier exists.
            super.onInitializeAccessibilityNodeInfo(info); info.setClassName(SeekBar.class.getName()); info.setScrollable(true);
            info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT, 0, 3, tier()));
            if (tier() < 3) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
            if (tier() > 0) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        }
        @Override public boolean performAccessibilityAction(int action, Bundle args) {
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD && tier() < 3) { choose(tier() + 1, true); return true; }
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && tier() > 0) { choose(tier() - 1, true); return true; }
            return super.performAccessibilityAction(action, args);
        }
        @Override protected void onDetachedFromWindow() {
            // Cancelling here stops frames touching a detached view, and the cancelled flag keeps
            // the listener silent; the tracker goes back to its pool.
            if (animation != null) animation.cancel(); if (velocity != null) { velocity.recycle(); velocity = null; }
            super.onDetachedFromWindow();
        }
    }
}
