/*
 * Runs the complete-image report flow. A consent dialog leads to a background preparation, which
 * reads the report metadata, downloads the image file and then opens a preview screen whose
 * buttons save or share that file. BUSY, keyed by activity, lets only one preparation run per
 * activity. A per-call token makes sure each preparation clears only its own entry. Each
 * asynchronous step re-checks a captured ShareContext and drops its work when that context is no
 * longer current, deleting the file or recycling the bitmap it holds. Failures go to unavailable,
 * and handoff falls back to other options when a share target cannot launch.
 */
package com.garneria.mobile.beta;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Opens, prepares and shares the complete report image. */
final class ReportImageFlow {
    /**
     * Weak keys keep a discarded activity from being held here. Each value is the token of the
     * preparation that owns the slot. Every access is synchronized on the map itself, because
     * worker threads remove entries and WeakHashMap does not lock on its own.
     */
    static final WeakHashMap<MainActivity, Object> BUSY = new WeakHashMap<>();

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ReportImageFlow() {
    }

    /**
     * Passes the six language variants to ShareStudio.c, which chooses the text that is returned.
     */
    static String c(MainActivity activity, String zh, String hant,
                    String english, String spanish, String french, String german) {
        return ShareStudio.c(activity, zh, hant, english, spanish, french, german);
    }

    static void open(MainActivity activity, JSONObject summary) {
        // The context is captured before the dialog appears; if it is already stale, nothing is
        // shown.
        ShareStudio.ShareContext context = new ShareStudio.ShareContext(activity);
        if (!context.current()) {
            return;
        }
        new AppDialogs.Builder(activity)
                .setTitle(c(activity, "完整图文报告", "完整圖文報告",
                    "Complete image report",
                    "Informe completo en imagen", "Rapport complet en image",
                    "Vollständiger Bildbericht"))
                .setMessage(c(activity,
                    "完整长图包含报告细节和本次照片。请确认有权保存或分享，并在预览中检查照片是否含个人资料。预览不会自动发布。",
                    "完整長圖包含報告細節及本次相片。請確認有權儲存或分享，並在預覽中檢查相片是否含個人資料。預覽不會自動發佈。",
                    "The full image contains the report details and submitted photos. Confirm permission to save or share, and review photos for personal information. Previewing does not publish it.",
                    "La imagen completa incluye los detalles y las fotos. Confirma que puedes guardarla o compartirla y revisa los datos personales. La vista previa no publica nada.",
                    "L’image complète comprend le rapport et les photos. Vérifiez votre autorisation et les données personnelles visibles. L’aperçu ne publie rien.",
                    "Das vollständige Bild enthält Bericht und Fotos. Bitte Berechtigung und sichtbare persönliche Daten prüfen. Die Vorschau veröffentlicht nichts."))
                .setNegativeButton(activity.t("cancel"), null)
                .setPositiveButton(c(activity, "预览完整图片", "預覽完整圖片",
                    "Preview full image",
                    "Ver imagen completa", "Voir l’image complète",
                    "Ganzes Bild ansehen"),
                        (dialog, which) -> {
                            // Checked again at tap time, because the dialog can outlive the state
                            // it was opened for. The same context travels on, so later checks
                            // compare against the state at the moment the dialog opened.
                            if (context.current()) {
                                prepare(activity, summary, context);
                            }
                        })
                .show();
    }

    static void prepare(MainActivity activity, JSONObject summary, ShareStudio.ShareContext context) {
        // A fresh object whose identity alone marks this preparation as the owner of the BUSY
        // entry.
        Object token = new Object();
        synchronized (BUSY) {
            // A second request while one is running only repeats the toast and starts no work.
            if (BUSY.containsKey(activity)) {
                activity.toast(activity.t("preparing"));
                return;
            }
            BUSY.put(activity, token);
        }
        activity.toast(activity.t("preparing"));
        // Each preparation gets its own single-thread executor, which is shut down in finally so
        // its thread can end once this task finishes.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        worker.execute(() -> {
            File image = null;
            try {
                String id = summary.optString("id");
                // The revision is read from the summary before any network work and is handed to
                // metadata together with the fetched body.
                int requestedRevision = ReportImageArtifact.requestedRevision(summary);
                if (!context.current()) {
                    return;
                }
                // ReportAccess.read is called twice with different callbacks: this one builds Meta
                // and the second downloads the file. Throwing InterruptedIOException inside a
                // callback aborts the read once the context is stale. The catch below then shows
                // nothing, because the context is no longer current.
                ReportImageArtifact.Meta meta = ReportAccess.read(activity, activity.reportApi(), summary,
                    body -> {
                        if (!context.current()) {
                            throw new InterruptedIOException();
                        }
                        return ReportImageArtifact.metadata(id, body,
                            context.language, requestedRevision);
                    });
                if (!context.current()) {
                    return;
                }
                image = ReportAccess.read(activity, activity.reportApi(), summary,
                    source -> {
                        if (!context.current()) {
                            throw new InterruptedIOException();
                        }
                        return ReportImageArtifact.download(activity, meta, source);
                    });
                // An effectively final copy is needed for the lambda, because image is reassigned
                // above.
                File ready = image;
                activity.ui(() -> {
                    // If the state changed while the task was posted, the downloaded file is
                    // deleted instead of shown, so it is not left behind.
                    if (!context.current()) {
                        ready.delete();
                        return;
                    }
                    show(activity, summary, meta, ready);
                });
            } catch (Exception | OutOfMemoryError error) {
                if (image != null) {
                    image.delete();
                }
                Throwable failure = error;
                activity.ui(() -> {
                    if (context.current()) {
                        unavailable(activity, summary, context, failure);
                    }
                });
            } finally {
                synchronized (BUSY) {
                    // Only the token's owner removes the entry, so a finishing task can never
                    // clear a slot that belongs to another preparation.
                    if (BUSY.get(activity) == token) {
                        BUSY.remove(activity);
                    }
                }
                worker.shutdown();
            }
        });
    }

    static void unavailable(MainActivity activity, JSONObject summary,
                            ShareStudio.ShareContext context, Throwable failure) {
        // After a Changed failure, retry is not offered, since a retry would reuse the same
        // summary and therefore the same requested revision.
        boolean changed = failure instanceof ReportImageArtifact.Changed;
        String message = changed
            ? c(activity,
                "报告版本已更新，请返回原报告刷新后查看完整图片。",
                "報告版本已更新，請返回原報告重新整理後查看完整圖片。",
                "The report has been updated. Refresh the original report before opening its full image.",
                "El informe se actualizó. Actualiza el original antes de abrir su imagen.",
                "Le rapport a été mis à jour. Actualisez l’original avant d’ouvrir son image.",
                "Der Bericht wurde aktualisiert. Bitte zuerst den Originalbericht aktualisieren.")
            : c(activity,
                "完整图片暂未就绪，原报告仍可阅读。请稍后重试。",
                "完整圖片暫未就緒，原報告仍可閱讀。請稍後重試。",
                "The full image is not ready yet. Your original report remains available. Please try again shortly.",
                "La imagen aún no está lista. Puedes seguir leyendo el informe original. Inténtalo más tarde.",
                "L’image complète n’est pas encore prête. Le rapport original reste disponible. Réessayez bientôt.",
                "Das vollständige Bild ist noch nicht bereit. Der Originalbericht bleibt lesbar. Bitte später erneut versuchen.");
        AlertDialog.Builder alert = new AppDialogs.Builder(activity)
            .setTitle(c(activity, "完整报告图片", "完整報告圖片", "Complete report image",
                "Imagen del informe", "Image du rapport", "Berichtsbild"))
            .setMessage(message)
            .setNegativeButton(activity.t("close"), null);
        // The summary-card option is offered for both failure kinds.
        alert.setNeutralButton(c(activity, "分享简版卡片", "分享簡版卡片",
            "Share a summary card",
            "Compartir tarjeta breve", "Partager une carte résumé",
            "Kurzkarte teilen"),
            (dialog, which) -> {
                if (context.current()) {
                    ShareStudio.reportSummary(activity, summary);
                }
            });
        if (!changed) {
            alert.setPositiveButton(activity.t("retry"), (dialog, which) -> {
                if (context.current()) {
                    prepare(activity, summary, context);
                }
            });
        }
        alert.show();
    }

    static void show(MainActivity activity, JSONObject summary,
                     ReportImageArtifact.Meta meta, File image) {
        // Builds the preview as an overlay. The tag strings give the scroll view and the buttons
        // stable identifiers.
        LinearLayout layout = activity.column();
        activity.heading(layout, c(activity, "完整图文报告", "完整圖文報告",
            "Complete image report",
            "Informe completo en imagen", "Rapport complet en image",
            "Vollständiger Bildbericht"));
        // The photo count comes from meta.photos and sits between two localized fragments; for
        // example, 5 photos reads "All 5 photos · …".
        activity.note(layout, c(activity, "本次 ", "本次 ", "All ",
            "Las ", "Les ", "Alle ") + meta.photos + c(activity,
            " 张照片 · 同一版本完整长图", " 張相片 · 同一版本完整長圖",
            " photos · one complete, versioned image",
            " fotos · una imagen completa con versión",
            " photos · une image complète et versionnée",
            " Fotos · ein vollständiges, versioniertes Bild"));
        View scroll = activity.scroll(layout);
        scroll.setTag("report-image-complete");
        activity.overlay(scroll);

        // A new context is taken here, so save and share are checked against the state when the
        // preview opened, not when the first dialog did.
        ShareStudio.ShareContext context = new ShareStudio.ShareContext(activity);
        LinearLayout actions = new LinearLayout(activity);
        Button save = activity.button(c(activity, "保存完整图片", "儲存完整圖片",
            "Save full image", "Guardar imagen",
            "Enregistrer l’image", "Bild speichern"), true,
            () -> save(activity, image, context));
        save.setTag("report-image-save");
        Button share = activity.button(c(activity, "分享完整图片", "分享完整圖片",
            "Share full image",
            "Compartir imagen", "Partager l’image", "Bild teilen"), false,
            () -> share(activity, meta, image, context));
        share.setTag("report-image-share");
        // A zero width with weight 1 on both buttons splits the row equally, with an 8 dp gap
        // after save.
        LinearLayout.LayoutParams saveLayout = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        saveLayout.rightMargin = activity.dp(8);
        actions.addView(save, saveLayout);
        actions.addView(share, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(actions);
        // The downloaded file and its metadata are passed to ReportImageTiles, which renders the
        // preview.
        ReportImageTiles tiles = new ReportImageTiles(activity, image, meta);
        LinearLayout.LayoutParams tileLayout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tileLayout.topMargin = activity.dp(16);
        layout.addView(tiles, tileLayout);
        // The button runs the activity's own back handling.
        Button text = activity.button(c(activity, "返回文字报告", "返回文字報告",
            "Read the text report",
            "Leer informe de texto", "Lire le rapport texte",
            "Textbericht lesen"), false, activity::onBackPressed);
        text.setTag("report-image-read-text");
        layout.addView(text);
    }

    static Uri uri(MainActivity activity, File file) throws IOException {
        Uri uri = Uri.parse("content://" + activity.getPackageName()
            + ".share/" + file.getName());
        ShareProvider.resolve(activity, uri);
        return uri;
    }

    static void save(MainActivity activity, File image, ShareStudio.ShareContext context) {
        if (!context.current()) {
            return;
        }
        try {
            ShareStudio.saveImage(activity, uri(activity, image), context);
        } catch (Exception failure) {
            activity.toast(activity.t("retry"));
        }
    }

    static void share(MainActivity activity, ReportImageArtifact.Meta meta,
                      File unsafeImage, ShareStudio.ShareContext context) {
        if (!context.current()) {
            return;
        }
        // The cover bitmap is decoded on a separate one-shot thread to keep that work off the UI
        // thread.
        ExecutorService preview = Executors.newSingleThreadExecutor();
        preview.execute(() -> {
            try {
                Bitmap cover = ReportImageTiles.cover(unsafeImage, meta);
                activity.ui(() -> {
                    // If the state changed before the cover reached the UI thread, it is recycled
                    // at once, since no sheet will take ownership of it.
                    if (!context.current()) {
                        cover.recycle();
                        return;
                    }
                    // The download address carries the language code from Routes.language for the
                    // context's language.
                    String downloadUrl = "https://www.curiobox.example/app-download/?lang=" +
                        Routes.language(context.language);
                    // The sheet receives three callbacks: picking a target calls handoff, the save
                    // action reuses save, and the dismiss action recycles the cover.
                    ShareSheet.preview(activity,
                        c(activity, "完整长图 · ", "完整長圖 · ",
                            "Full image · ", "Imagen completa · ",
                            "Image complète · ", "Vollständiges Bild · ") +
                        meta.photos + c(activity, " 张照片", " 張相片",
                            " photos", " fotos", " photos", " Fotos"),
                        cover, context, ShareTargets.Target.SYSTEM,
                        target -> {
                            if (context.current()) {
                                handoff(activity, unsafeImage, meta.title, downloadUrl,
                                    target, context);
                            }
                        },
                        () -> save(activity, unsafeImage, context),
                        () -> {
                            // The guard skips recycling a bitmap that has already been recycled.
                            if (!cover.isRecycled()) {
                                cover.recycle();
                            }
                        });
                });
            } catch (Exception | OutOfMemoryError failure) {
                activity.ui(() -> {
                    if (context.current()) {
                        activity.toast(activity.t("retry"));
                    }
                });
            } finally {
                preview.shutdown();
            }
        });
    }

    static void handoff(MainActivity activity, File image, String title,
                        String downloadUrl, ShareTargets.Target target,
                        ShareStudio.ShareContext context) {
        if (!context.current()) {
            return;
        }
        try {
            Uri uri = uri(activity, image);
            // The chosen target is tried first; only when launch returns false does the fallback
            // sheet appear.
            if (!ShareTargets.launch(activity, uri, downloadUrl, title, target)) {
                ShareSheet.unavailable(activity, target,
                    () -> {
                        // The fallback retries with the system share target and toasts only if
                        // that launch also fails.
                        if (context.current() &&
                            !ShareTargets.launch(activity, uri, downloadUrl, title,
                                ShareTargets.Target.SYSTEM)) {
                            activity.toast(activity.t("retry"));
                        }
                    },
                    () -> save(activity, image, context),
                    () -> {
                        if (context.current()) {
                            ShareStudio.copy(activity, downloadUrl);
                        }
                    });
            }
        } catch (Exception failure) {
            activity.toast(activity.t("retry"));
        }
    }
}
