/*
 * Builds a rounded card tile with a photo in a square, clickable preview that carries an order
 * badge in its top-left corner, and an action row below it holding a text retouch button and a
 * 48dp "more" icon button. The caller supplies the labels and the three callbacks, and can reach
 * the preview, edit and more views directly. minimumCellWidth reports the narrowest width at which
 * the action row still fits, and onMeasure sets the preview height equal to the width the tile is
 * given.
 */
package com.garneria.mobile.beta;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PhotoTile extends LinearLayout {
    /**
     * Kept for the dp conversions in minimumCellWidth.
     */
    private final MainActivity activity;
    final FrameLayout preview;
    final Button edit;
    final InnerControls.IconButton more;

    PhotoTile(MainActivity host, Bitmap photo, String order, String open,
              String retouch, String alternatives, Runnable onOpen,
              Runnable onRetouch, Runnable onAlternatives) {
        super(host);
        activity = host;
        setOrientation(VERTICAL);
        setBackground(ShopStyle.outline(host, 0xFFFFFFFF, 12));
        // Clipping to the outline makes the preview and its image follow the rounded corners of
        // the outline background.
        setClipToOutline(true);
        preview = new FrameLayout(host);
        preview.setBackgroundColor(0xFFF6F7FA);
        preview.setFocusable(true);
        // The preview is the focusable target that is announced; the image and badge are hidden
        // from accessibility, so only this description is read.
        preview.setContentDescription(open);
        preview.setOnClickListener(v -> onOpen.run());
        ImageView image = new ImageView(host);
        image.setImageBitmap(photo);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        preview.addView(image, new FrameLayout.LayoutParams(-1, -1));
        TextView badge = host.text(order, 11, true);
        badge.setTextColor(0xff211f24);
        badge.setSingleLine();
        badge.setEllipsize(TextUtils.TruncateAt.END);
        badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        badge.setPadding(host.dp(8), host.dp(4), host.dp(8), host.dp(4));
        badge.setBackground(ShopStyle.bg(host, 0xF2FFFFFF, 6));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.TOP);
        badgeParams.leftMargin = host.dp(7);
        badgeParams.topMargin = host.dp(7);
        badgeParams.rightMargin = host.dp(7);
        preview.addView(badge, badgeParams);
        // The preview starts with height 0; onMeasure replaces it with the tile width before the
        // children are measured.
        addView(preview, new LayoutParams(-1, 0));
        LinearLayout actions = new LinearLayout(host);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setBaselineAligned(false);
        edit = host.button(retouch, false, onRetouch);
        InnerControls.quiet(edit);
        edit.setTextColor(0xff211f24);
        edit.setPadding(host.dp(10), host.dp(10),
                host.dp(10), host.dp(10));
        // The description joins the action label and the order, for example "Retouch · 3", so
        // screen readers can tell the edit buttons of different tiles apart.
        edit.setContentDescription(retouch + " · " + order);
        // Zero width with weight 1 lets the edit button take whatever space the fixed 48dp more
        // button leaves.
        actions.addView(edit, new LayoutParams(0, -2, 1));
        more = InnerControls.icon(host, "more", alternatives, false, onAlternatives);
        actions.addView(more, new LayoutParams(host.dp(48), host.dp(48)));
        addView(actions, new LayoutParams(-1, -2));
    }

    int minimumCellWidth() {
        // The label's drawn width, rounded up to whole pixels.
        int text = (int) Math.ceil(edit.getPaint().measureText(edit.getText().toString()));
        // At density 1 with 10dp side padding, a 20px label needs 20 + 10 + 10 + 48 = 88, so the
        // 112 floor wins; a 90px label needs 158.
        return Math.max(activity.dp(112),
                text + edit.getCompoundPaddingLeft() + edit.getCompoundPaddingRight()
                        + activity.dp(48));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keep the preview square: its height follows the tile width.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A zero width, as from an unspecified spec, keeps the last height. The params change only
        // when they differ, and before super.onMeasure, so this same pass measures the square.
        if (width > 0 && preview.getLayoutParams().height != width) {
            preview.getLayoutParams().height = width;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
