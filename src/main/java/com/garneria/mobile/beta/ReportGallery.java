/*
 * Shows the photos submitted with one report. open builds a scrolling overlay page, and readList
 * fetches the media list on a two-thread pool through ReportAccess.read; it then adds a card per
 * valid item whose thumbnail load calls photo. Tapping a loaded thumbnail opens full, a dialog
 * that loads a larger decode. Each UI update is posted through activity.ui and dropped unless
 * visible() still holds. preview builds an inline row of up to three thumbnails that start loading
 * on first attach and close their gallery on detach.
 */
package com.garneria.mobile.beta;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReportGallery {
    final MainActivity activity;
    final JSONObject record;
    final String id;
    /**
     * Language at construction; once activity.lang changes, visible() turns false and pending
     * results are discarded.
     */
    final String language;
    final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * Set by close and checked by visible() and the preview callbacks before any view is touched.
     */
    volatile boolean closed;
    /**
     * The overlay scroll view; visible() compares it with activity.detail to tell whether this
     * page is still the one shown.
     */
    View page;

    ReportGallery(MainActivity activity, JSONObject snapshot) {
        this.activity = activity;
        this.record = snapshot;
        this.id = snapshot.optString("id");
        this.language = activity.lang;
    }

    /**
     * Every fetch start and every posted UI update checks this, so results arriving after the page
     * is replaced, closed or relocalized are ignored.
     */
    boolean visible() {
        return !closed && language.equals(activity.lang) && activity.detail == page;
    }

    void open(String openName) {
        LinearLayout column = activity.column();
        activity.heading(column, activity.messengerText("gallery"));
        TextView status = activity.text(activity.t("preparing"), 12, false);
        column.addView(status);
        page = activity.scroll(column);
        activity.presentOverlay((ScrollView) page, "", false);
        readList(column, status, openName);
    }

    void readList(LinearLayout column, TextView status, String openName) {
        if (!visible()) return;
        // Restores the plain, non-clickable status look, because a retry reaches here with the
        // status still styled as a tappable error.
        status.setText(activity.t("preparing"));
        status.setOnClickListener(null);
        status.setClickable(false);
        status.setMinimumHeight(0);
        status.setPadding(0, 0, 0, 0);
        io.execute(() -> {
            try {
                JSONObject response = ReportAccess.read(activity, activity.reportApi(), record,
                        access -> activity.reportApi().reportMedia(id, access));
                JSONArray items = response.getJSONArray("items");
                activity.ui(() -> {
                    if (!visible()) return;
                    status.setText(activity.messengerText("submittedPhotos"));
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item == null) continue;
                        int index = item.optInt("index", -1);
                        // Items without an index in 0 to 29 are skipped, so no photo request is
                        // made for them.
                        if (index < 0 || index > 29) continue;
                        LinearLayout card = activity.card();
                        card.addView(activity.text(item.optString("name"), 14, true));
                        ContentImageView image = new ContentImageView(activity,
                                activity.experienceText("imageLoading"));
                        image.reportMark(id);
                        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        card.addView(image, new LinearLayout.LayoutParams(-1, activity.dp(180)));
                        image.retryWith(() -> load(image, index));
                        // A tap on an image without a drawable retries its load; a tap on a loaded
                        // image opens the full view.
                        image.setOnClickListener(ignored -> {
                            if (image.getDrawable() == null) image.retryIfMissing();
                            else full(index);
                        });
                        activity.addCard(column, card);
                        load(image, index);
                        // The entry named by openName, matched against either name or source_name,
                        // opens full-size straight away; an empty openName never matches.
                        if (!openName.isEmpty() && (openName.equals(item.optString("name"))
                                || openName.equals(item.optString("source_name")))) {
                            full(index);
                        }
                    }
                });
            } catch (Exception error) {
                activity.ui(() -> {
                    if (!visible()) return;
                    status.setText(activity.messengerText("connection") + " · "
                            + activity.t("retry"));
                    // Turns the status into a tappable retry with at least a 48 dp touch height; a
                    // tap calls readList again with the same arguments.
                    status.setMinimumHeight(activity.dp(48));
                    status.setGravity(Gravity.CENTER_VERTICAL);
                    status.setPadding(0, activity.dp(8), 0, activity.dp(8));
                    status.setOnClickListener(ignored ->
                            readList(column, status, openName));
                });
            }
        });
    }

    Bitmap photo(int index, boolean large) throws Exception {
        byte[] bytes = ReportAccess.read(activity, activity.reportApi(), record,
                access -> activity.reportApi().reportPhoto(id, access, index, large));
        // First pass reads only the dimensions so the sample size can be chosen before decoding
        // pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1) {
            throw new IOException("Invalid image");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int longest = large ? 2048 : 640;
        // Doubles the sample size until the longest side fits the limit. Example: a 5000×3000
        // thumbnail with a limit of 640 gives 5000, 2500, 1250, 625, so the sample size is 8.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize
                > longest) options.inSampleSize *= 2;
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (decoded == null) throw new IOException("Image unavailable");
        return decoded;
    }

    void load(ContentImageView image, int index) {
        if (!visible()) return;
        image.missing(activity.experienceText("imageLoading"));
        // Disabled while loading, and re-enabled by either outcome.
        image.setEnabled(false);
        io.execute(() -> {
            try {
                Bitmap bitmap = photo(index, false);
                activity.ui(() -> {
                    if (visible()) {
                        image.setImageBitmap(bitmap);
                        image.setEnabled(true);
                    }
                });
            } catch (Exception error) {
                activity.ui(() -> {
                    if (visible()) {
                        image.missing(activity.messengerText("connection") + " · "
                                + activity.t("retry"));
                        image.setEnabled(true);
                    }
                });
            }
        });
    }

    void full(int index) {
        if (!visible()) return;
        ContentImageView image = new ContentImageView(activity, activity.experienceText("imageLoading"));
        image.reportMark(id);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout frame = new FrameLayout(activity);
        // Height is the smaller of 480 dp and two thirds of the screen height.
        int height = Math.min(activity.dp(480),
                activity.getResources().getDisplayMetrics().heightPixels * 2 / 3);
        frame.addView(image, new FrameLayout.LayoutParams(-1, height));
        AlertDialog dialog = new AppDialogs.Builder(activity)
                .setView(frame)
                .setPositiveButton(activity.t("close"), null)
                .create();
        image.retryWith(() -> loadFull(image, index, dialog));
        image.setOnClickListener(ignored -> image.retryIfMissing());
        dialog.show();
        loadFull(image, index, dialog);
    }

    void loadFull(ContentImageView image, int index, AlertDialog dialog) {
        // Besides visibility, the dialog must still be showing; results that arrive after it is
        // dismissed are dropped.
        if (!visible() || !dialog.isShowing()) return;
        image.missing(activity.experienceText("imageLoading"));
        image.setEnabled(false);
        io.execute(() -> {
            try {
                Bitmap bitmap = photo(index, true);
                activity.ui(() -> {
                    if (visible() && dialog.isShowing()) {
                        image.setImageBitmap(bitmap);
                        image.setEnabled(true);
                    }
                });
            } catch (Exception error) {
                activity.ui(() -> {
                    if (visible() && dialog.isShowing()) {
                        image.missing(activity.messengerText("connection") + " · "
                                + activity.t("retry"));
                        image.setEnabled(true);
                    }
                });
            }
        });
    }

    static void preview(MainActivity activity, LinearLayout target, JSONObject snapshot, int sourceCount) {
        ReportGallery gallery = new ReportGallery(activity, snapshot);
        LinearLayout row = new LinearLayout(activity);
        row.setPadding(0, activity.dp(12), 0, 0);
        // The slot count is clamped to 0 to 3, whatever sourceCount says.
        int count = Math.max(0, Math.min(3, sourceCount));
        ContentImageView[] images = new ContentImageView[count];
        for (int index = 0; index < count; index++) {
            ContentImageView image = new ContentImageView(activity, activity.experienceText("imageLoading"));
            image.reportMark(snapshot.optString("id"));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setContentDescription("照片" + (index + 1));
            int slot = index;
            // Opens the full gallery with a label built from a fixed prefix and the one-based slot
            // number, which readList matches against name or source_name.
            image.setOnClickListener(ignored ->
                    activity.showReportGallery(snapshot, "照片" + (slot + 1)));
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    0, activity.dp(135), 1);
            // Margin goes only between images, not after the last one.
            parameters.rightMargin = index + 1 < count ? activity.dp(6) : 0;
            row.addView(image, parameters);
            images[index] = image;
        }
        row.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            boolean started;

            @Override
            public void onViewAttachedToWindow(View ignored) {
                // started keeps a second attach from queuing the loads again.
                if (started) return;
                started = true;
                for (int current = 0; current < images.length; current++) {
                    int imageIndex = current;
                    gallery.io.execute(() -> {
                        try {
                            Bitmap bitmap = gallery.photo(imageIndex, false);
                            activity.ui(() -> {
                                if (gallery.closed || !row.isAttachedToWindow()
                                        || !gallery.language.equals(activity.lang)) {
                                    // A bitmap that can no longer be shown is recycled rather than
                                    // kept.
                                    bitmap.recycle();
                                    return;
                                }
                                images[imageIndex].setImageBitmap(bitmap);
                            });
                        } catch (Exception ignoredError) {
                            activity.ui(() -> {
                                if (gallery.closed || !row.isAttachedToWindow()) return;
                                images[imageIndex].missing(
                                        activity.experienceText("imageUnavailable"));
                            });
                        }
                    });
                }
            }

            @Override
            public void onViewDetachedFromWindow(View ignored) {
                // Detaching shuts down the gallery's pool, so thumbnails still loading for this
                // row are abandoned.
                gallery.close();
            }
        });
        target.addView(row);
    }

    void close() {
        closed = true;
        // shutdownNow interrupts running tasks and drops queued ones; the visibility checks in
        // readList and load stop new work from being submitted afterwards.
        io.shutdownNow();
    }
}
