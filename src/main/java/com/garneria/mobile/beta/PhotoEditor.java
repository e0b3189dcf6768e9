/*
 * Shows a full-screen dialog for cropping, rotating, resizing and re-encoding photo bytes, then
 * hands the result to a callback. show() decodes the bytes into the shared bitmap and builds the
 * controls, and the crop view's change hook keeps the width and height fields in the crop's aspect
 * ratio. apply() checks the size, copies the bitmap and crop, and encodes on a single background
 * thread through PhotoEdits.encode, posting the outcome back through activity.ui. Closing the
 * dialog sets closed, shuts the executor and recycles the bitmap, so late results are dropped.
 */
package com.garneria.mobile.beta;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PhotoEditor {
    /**
     * Returns false when the bytes could not be used; apply() then closes the dialog with the
     * "stale" toast.
     */
    interface Done { boolean use(byte[] bytes); }
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final MainActivity activity;
    final String lang;
    final byte[] original;
    final Done done;
    final Dialog dialog;
    final PhotoCropView crop;
    Bitmap bitmap;
    Spinner aspect;
    /**
     * busy blocks edits during an encode; syncing stops the two size watchers from feeding each
     * other; closed marks a dismissed dialog.
     */
    boolean busy, syncing, closed;
    EditText width, height;
    Button rotate, reset;
    SeekBar quality;
    TextView qualityText, status;
    Spinner size;
    Button save;

    PhotoEditor(MainActivity activity, byte[] original, Done done) {
        this.activity = activity; lang = activity.lang;
        this.original = original; this.done = done;
        dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        crop = new PhotoCropView(activity);
    }
    static void open(MainActivity activity, byte[] original, Done done) {
        new PhotoEditor(activity, original, done).show();
    }
    String translate(String key) { return PhotoEditCopy.t(lang, key); }
    // Reads the bounds first, rejects oversized images and downsamples so the longer side is at most 1600 px.
    private Bitmap decode() {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(original, 0, original.length, bounds);
        // Images above 20 million pixels are rejected here, before any pixel memory is allocated.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || (long) bounds.outWidth * bounds.outHeight > 20_000_000L) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        // The sample stays a power of two; 4000×3000 tries 4000, then 2000, then 1000 ≤ 1600,
        // giving sample 4.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample = 1 << Integer.numberOfTrailingZeros(sample)) > 1600)
            sample *= 2;
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(original, 0, original.length, options);
    }
    /**
     * The owner string becomes the view tag, like the other tagged controls.
     */
    private Spinner choice(String owner, String label, String[] values) {
        ChoiceControl spinner = new ChoiceControl(activity, label, values);
        spinner.setTag(owner);
        return spinner;
    }

    void show() {
        bitmap = decode();
        // An unreadable photo never shows the dialog, so the executor is shut down here because
        // the dismiss listener will never run.
        if (bitmap == null) {
            executor.shutdown();
            activity.toast(activity.t("badPhoto"));
            return;
        }
        LinearLayout root = activity.column();
        root.setTag("photo-editor");
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(12));
        // Padding is rebuilt from the same 16/8/16/12 dp base plus the insets, so it stays correct
        // each time insets change.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int l, t, r, b;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                // The bottom takes the larger of the bars and the keyboard, so the save button
                // stays above the keyboard.
                l = bars.left; t = bars.top; r = bars.right; b = Math.max(bars.bottom, ime.bottom);
            } else {
                l = insets.getSystemWindowInsetLeft(); t = insets.getSystemWindowInsetTop();
                r = insets.getSystemWindowInsetRight(); b = insets.getSystemWindowInsetBottom();
            }
            v.setPadding(activity.dp(16) + l, activity.dp(8) + t,
                activity.dp(16) + r, activity.dp(12) + b);
            return insets;
        });
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = activity.text(translate("title"), 17, true);
        title.setTag("photo-edit-title");
        title.setPadding(0, 0, activity.dp(8), 0);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        View cancel = InnerControls.icon(activity, "close", translate("cancel"), false, dialog::dismiss);
        cancel.setTag("photo-edit-cancel");
        header.addView(cancel, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        root.addView(header);
        crop.setContentDescription(translate("hint"));
        root.addView(crop, new LinearLayout.LayoutParams(-1, 0, 1));
        ScrollView scroll = new ScrollView(activity);
        scroll.setTag("photo-edit-controls");
        scroll.setFillViewport(false);
        LinearLayout controls = activity.column();
        controls.setPadding(0, activity.dp(12), 0, activity.dp(8));
        scroll.addView(controls);

        rotate = activity.button(translate("rotate"), false, () -> {
            if (busy) return;
            Matrix matrix = new Matrix();
            matrix.postRotate(90f);
            // A 90° turn swaps width and height; createBitmap may return the same object, so only
            // a different source is recycled.
            Bitmap next = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (next != bitmap) bitmap.recycle();
            bitmap = next;
            crop.setBitmap(bitmap);
            // A ratio chosen before the turn no longer matches the image, so the crop goes back to
            // free.
            aspect.setSelection(0);
        });
        rotate.setTag("photo-edit-rotate");
        reset = activity.button(translate("reset"), false, () -> {
            if (busy) return;
            // Reset decodes the original bytes again, which drops every rotation.
            Bitmap next = decode();
            if (next == null) { activity.toast(activity.t("badPhoto")); return; }
            bitmap.recycle(); bitmap = next; crop.setBitmap(bitmap);
            // Progress 65 plus the offset of 20 gives the default quality of 85.
            quality.setProgress(65); size.setSelection(0); aspect.setSelection(0);
        });
        reset.setTag("photo-edit-reset");
        controls.addView(InnerControls.actions(activity, rotate, reset));
        activity.note(controls, translate("hint"));
        controls.addView(activity.text(translate("crop"), 12, true));
        aspect = choice("photo-edit-ratio", translate("crop"), new String[]{
            translate("free"), translate("original"), translate("square"), "4:3", "3:4", "16:9"});
        aspect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position maps to ratio: 0 means free, 1 is the current bitmap's own
                // width/height, and the others are fixed.
                if (!busy) crop.aspect(new float[]{0, (float) bitmap.getWidth() / bitmap.getHeight(),
                    1, 4f / 3f, 3f / 4f, 16f / 9f}[position]);
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        controls.addView(aspect, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout sizeRow = new LinearLayout(activity);
        LinearLayout widthColumn = activity.column(), heightColumn = activity.column();
        sizeRow.setGravity(Gravity.TOP);
        widthColumn.addView(activity.text(translate("width"), 12, true));
        heightColumn.addView(activity.text(translate("height"), 12, true));
        width = activity.memberField(widthColumn, "", false, 4);
        height = activity.memberField(heightColumn, "", false, 4);
        width.setInputType(InputType.TYPE_CLASS_NUMBER); height.setInputType(InputType.TYPE_CLASS_NUMBER);
        width.setTag("photo-edit-width"); height.setTag("photo-edit-height");
        width.setContentDescription(translate("width")); height.setContentDescription(translate("height"));
        LinearLayout.LayoutParams dimension = new LinearLayout.LayoutParams(0, -2, 1);
        dimension.rightMargin = activity.dp(12);
        sizeRow.addView(widthColumn, dimension);
        sizeRow.addView(heightColumn, new LinearLayout.LayoutParams(0, -2, 1));
        ContentField.pair(sizeRow, widthColumn, heightColumn, activity.dp(12));
        controls.addView(sizeRow);
        // Each field gets its own watcher; true makes the width field drive the height.
        width.addTextChangedListener(watchWidth(true));
        height.addTextChangedListener(watchWidth(false));

        controls.addView(qualityText = activity.text(translate("quality") + " · 85", 12, true));
        quality = new SeekBar(activity);
        quality.setTag("photo-edit-quality");
        // Progress 0–75 maps to quality 20–95 through the +20 offset used in the label and in
        // apply().
        quality.setMax(75); quality.setProgress(65);
        quality.setContentDescription(translate("quality"));
        quality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int value, boolean user) { qualityText.setText(translate("quality") + " · " + (value + 20)); }
            public void onStartTrackingTouch(SeekBar bar) {}
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        controls.addView(quality, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        controls.addView(activity.text(translate("limit"), 12, true));
        size = choice("photo-edit-limit", translate("limit"), new String[]{"600 KB", "400 KB", "200 KB"});
        controls.addView(size, new LinearLayout.LayoutParams(-1, -2));
        activity.note(controls, translate("sizeHint"));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        status = activity.text("", 12, false);
        status.setTag("photo-edit-status");
        status.setVisibility(View.GONE);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);
        save = activity.button(translate("save"), true, this::apply);
        save.setTag("photo-edit-save");
        save.setMinHeight(activity.dp(50));
        root.addView(save, new LinearLayout.LayoutParams(-1, -2));
        // Set before setBitmap so the first crop fills in the size fields.
        crop.changed = this::dimensions;
        crop.setBitmap(bitmap);
        dialog.setContentView(root);
        // Dismissal runs on cancel, on success and on a stale result; shutdown lets a running
        // encode finish, and its result is then ignored.
        dialog.setOnDismissListener(d -> {
            closed = true;
            executor.shutdown();
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            // On API 30+ the window no longer fits system bars itself, so the root's insets
            // listener supplies the padding.
            if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.show();
        // Full-screen size is set after show() so that it applies to the created window.
        if (window != null) window.setLayout(-1, -1);
        root.requestApplyInsets();
    }
    /**
     * Gives the crop's pixel width divided by its pixel height, each floored at 1; a 0.5×0.5 crop
     * of 2000×1500 gives 1000/750 ≈ 1.33.
     */
    double ratio() {
        return Math.max(1, crop.crop.width() * bitmap.getWidth())
            / Math.max(1, crop.crop.height() * bitmap.getHeight());
    }
    TextWatcher watchWidth(boolean fromWidth) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            public void onTextChanged(CharSequence text, int start, int before, int count) {}
            public void afterTextChanged(Editable text) {
                // syncing is set while this code writes the other field, so that write does not
                // trigger a recomputation back.
                if (syncing || text.length() == 0 || bitmap == null) return;
                try {
                    int value = Integer.parseInt(text.toString());
                    // Out-of-range values are left as typed; apply() rejects them later.
                    if (value < 32 || value > 1280) return;
                    double ratio = ratio();
                    // With ratio 1.33, typing width 800 sets height 600, and typing height 600
                    // sets width 800.
                    int other = (int) Math.round(fromWidth ? value / ratio : value * ratio);
                    syncing = true;
                    (fromWidth ? height : width).setText(String.valueOf(other));
                } catch (Exception ignored) {
                } finally { syncing = false; }
            }
        };
    }
    /**
     * Fills both fields from the current crop, keeping each within 32–1280 while holding the ratio
     * where the clamps allow it.
     */
    void dimensions() {
        if (width == null || height == null || bitmap == null) return;
        double ratio = ratio();
        int currentWidth = Math.max(32, Math.min(1280, Math.round(crop.crop.width() * bitmap.getWidth())));
        int currentHeight = (int) Math.round(currentWidth / ratio);
        // A tall crop overflows in height: ratio 0.5 and width 1000 give height 2000, so height
        // becomes 1280 and width 640.
        if (currentHeight > 1280) { currentHeight = 1280; currentWidth = (int) Math.round(currentHeight * ratio); }
        syncing = true;
        width.setText(String.valueOf(currentWidth));
        height.setText(String.valueOf(Math.max(32, currentHeight)));
        syncing = false;
    }
    private void busy(boolean busy) {
        this.busy = busy;
        // Disables every input, including the crop view, while an encode runs.
        for (View view : new View[]{save, rotate, reset, crop, quality, size, aspect, width, height})
            view.setEnabled(!busy);
    }
    void apply() {
        if (busy || closed) return;
        final int outputWidth, outputHeight;
        try {
            outputWidth = Integer.parseInt(width.getText().toString());
            outputHeight = Integer.parseInt(height.getText().toString());
            // Any parse failure or a value outside 32–1280 ends up in the same "invalid" message.
            if (outputWidth < 32 || outputHeight < 32 || outputWidth > 1280 || outputHeight > 1280) throw new Exception();
        } catch (Exception ignored) {
            status.setText(translate("invalid"));
            status.setVisibility(View.VISIBLE);
            return;
        }
        busy(true);
        status.setText(translate("busy"));
        status.setVisibility(View.VISIBLE);
        final int quality = this.quality.getProgress() + 20;
        // The index follows the spinner labels 600, 400 and 200 KB.
        final int limit = new int[]{600, 400, 200}[size.getSelectedItemPosition()];
        final RectF crop = new RectF(this.crop.crop);
        // The encode works on a private copy and crop, so rotate, reset or dismissal cannot
        // recycle or change what the thread reads.
        final Bitmap source = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        executor.execute(() -> {
            try {
                byte[] encoded = PhotoEdits.encode(source, crop, outputWidth, outputHeight, quality, limit);
                activity.ui(() -> {
                    // The dialog may have been closed while encoding; the result is then
                    // discarded.
                    if (closed) return;
                    if (!done.use(encoded)) {
                        dialog.dismiss();
                        activity.toast(translate("stale"));
                        return;
                    }
                    dialog.dismiss();
                    BitmapFactory.Options check = new BitmapFactory.Options();
                    check.inJustDecodeBounds = true;
                    // Only the bounds are decoded, to report the real output size.
                    BitmapFactory.decodeByteArray(encoded, 0, encoded.length, check);
                    // The size rounds up to whole KB: 1025 bytes shows as 2 KB.
                    activity.toast(translate("saved") + " · " + check.outWidth + " × " + check.outHeight + " · " + ((encoded.length + 1023) / 1024) + " KB");
                });
            } catch (Exception ex) {
                activity.ui(() -> {
                    if (closed) return;
                    // Controls come back only on failure; success closes the dialog instead.
                    busy(false);
                    status.setText(translate("failed"));
                    status.setVisibility(View.VISIBLE);
                });
            } finally {
                // The copy is recycled whether encoding succeeded or failed.
                source.recycle();
            }
        });
    }
}
