package com.garneria.mobile.beta;

import android.view.View;

/**
 * Entry on the AI tab for the on-device photo check, the studio that the journal's photo-check
 * route opens too. It needs no sign-in and uploads nothing.
 */
final class OfflinePhotoCheck {
    private OfflinePhotoCheck() {}

    static View entry(MainActivity a) {
        View row = NativePages.row(a,
                DetailCopy.choose(a.lang, "本机照片检查", "本機相片檢查", "On-device photo check",
                        "Revisión de fotos en el móvil", "Vérification des photos sur l’appareil",
                        "Fotoprüfung auf dem Gerät"),
                DetailCopy.choose(a.lang, "查看尺寸、亮度、对比度和清晰度，照片不会上传",
                        "查看尺寸、亮度、對比度和清晰度，相片不會上傳",
                        "Size, light, contrast and sharpness tips. Nothing is uploaded.",
                        "Consejos de tamaño, luz, contraste y nitidez. No se sube nada.",
                        "Conseils de taille, lumière, contraste et netteté. Rien n’est envoyé.",
                        "Tipps zu Größe, Licht, Kontrast und Schärfe. Nichts wird hochgeladen."),
                "camera", () -> ClubActivity.open(a, "check"));
        row.setTag("ai-photo-check-entry");
        return row;
    }
}
