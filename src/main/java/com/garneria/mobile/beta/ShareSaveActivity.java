/*
 * Copies a shared card into a document the user picks with the system create-document picker.
 * onCreate stores the language and the EXTRA_STREAM URI, finishes at once if that URI fails
 * ShareProvider.resolve, and launches the picker under request code 901. onActivityResult copies
 * the card to the chosen content URI on a background thread named "share-save", then shows a
 * localized toast and finishes on the UI thread. The fields set in onCreate are read by both
 * callbacks.
 */
package com.garneria.mobile.beta;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ShareSaveActivity extends Activity {
    private String language;
    private Uri source;
    /**
     * Passes the stored language and the six strings, in parameter order, to DetailCopy.choose.
     */
    String c(final String zh, final String hant, final String en, final String es, final String fr, final String de) {
        return DetailCopy.choose(language, zh, hant, en,es,fr,de);
    }
    @Override public void onCreate(final Bundle saved) {
        super.onCreate(saved);
        language = Routes.language(getIntent().getStringExtra("language"));
        source = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        // Catching Exception also covers a missing extra: a null URI fails inside resolve with a
        // NullPointerException.
        try { ShareProvider.resolve(this, source); } catch (Exception e) { finish(); return; }
        // After recreation the picker is already open and its result still reaches
        // onActivityResult, so launching it again would show a second picker.
        if (saved != null) return;
        final Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/png")
                .putExtra(Intent.EXTRA_TITLE, "SAMPLESHOP-"+System.currentTimeMillis()+".png");
        try {
            startActivityForResult(create, 901);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, c("暂时无法保存图片", "暫時無法儲存圖片",
                    "Could not save the image", "No se pudo guardar",
                    "Enregistrement indisponible", "Bild konnte nicht gespeichert werden"), Toast.LENGTH_LONG).show();
            finish();
        }
    }
    @Override protected void onActivityResult(final int request, final int result, final Intent data) {
        super.onActivityResult(request, result, data);
        // Results for other request codes are not ours and leave the activity open.
        if (request != 901) return;
        if (result != RESULT_OK || data == null || data.getData() == null) { finish(); return; }
        final Uri destination = data.getData();
        // Only content URIs are written to, since the output is opened through the content
        // resolver.
        if (!"content".equals(destination.getScheme())) { finish(); return; }
        new Thread(() -> {
            boolean saved = false;
            // The card is resolved again here, so a file deleted or replaced since onCreate makes
            // the copy fail instead of reading something unchecked.
            try (InputStream input = new FileInputStream(ShareProvider.resolve(this, source));
                    OutputStream output = getContentResolver().openOutputStream(destination, "w")) {
                if (output == null) throw new IOException();
                final byte[] buffer = new byte[32 * 1024];
                int read; long size = 0;
                while ((read = input.read(buffer)) != -1) {
                    // Bytes are counted during the copy, and anything past the provider's 16 MiB
                    // limit aborts it, even if the file grew after it was validated.
                    size += read; if (size > 16 * 1024 * 1024) throw new IOException();
                    output.write(buffer, 0, read);
                }
                output.flush(); saved = true;
            } catch (Exception ignored) {
                saved = false;
                // On failure the possibly partial destination document is deleted; errors during
                // that cleanup are ignored, since the failure toast follows either way.
                try { DocumentsContract.deleteDocument(getContentResolver(), destination); } catch (Exception cleanupIgnored) { }
            }
            // The lambda below needs an effectively final copy of the outcome.
            final boolean succeeded = saved;
            // Toasts and finish must run on the UI thread, not on the copy thread.
            runOnUiThread(() -> {
                final String en = succeeded ? "Image saved" : "Could not save. Try again.";
                final String es = succeeded ? "Imagen guardada" : "No se pudo guardar. Reinténtalo.";
                final String fr = succeeded ? "Image enregistrée" : "Échec de l’enregistrement. Réessayez.";
                final String de = succeeded ? "Bild gespeichert" : "Speichern fehlgeschlagen. Erneut versuchen.";
                final String zh = succeeded ? "图片已保存" : "未能保存，请重试";
                final String hant = succeeded ? "圖片已儲存" : "未能儲存，請重試";
                Toast.makeText(this, c(zh, hant, en,es,fr,de), Toast.LENGTH_LONG).show();
                finish();
            });
        }, "share-save").start();
    }
}
