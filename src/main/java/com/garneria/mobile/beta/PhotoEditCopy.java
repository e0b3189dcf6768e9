/*
 * Supplies the interface text for the photo editor in six languages through one static lookup.
 * KEYS names each message and TEXT holds one row per language, with column i translating KEYS[i].
 * The method t picks a row from a language code, then scans KEYS for the key and returns the text
 * in the matching column.
 */
package com.garneria.mobile.beta;

final class PhotoEditCopy {
    /**
     * Position matters: a key's index is the column read from every TEXT row, so inserting or
     * reordering a key means changing all six rows the same way. Keys must stay unique because the
     * scan in t returns the first match.
     */
    static final String[] KEYS = {"edit", "title", "crop", "rotate", "reset", "width", "height", "quality", "limit", "save", "cancel", "hint", "busy", "invalid", "failed", "saved", "original", "square", "free", "sizeHint", "options", "removed", "undo", "stale"};
    /**
     * Rows are indexed 0 to 5 as cn, zh, English, es, fr, de, the order t computes. Each row needs
     * one entry per key, or a lookup of a later key throws ArrayIndexOutOfBoundsException.
     */
    private static final String[][] TEXT = {
            {"编辑", "编辑照片", "裁剪比例", "旋转 90°", "还原", "宽度 · 像素", "高度 · 像素", "JPEG 清晰度", "文件大小上限", "使用这张照片", "取消", "拖动四角裁剪；尺寸等比例调整，不改变包包形状。请保留标识与瑕疵。", "正在生成照片…", "尺寸需在 32–1280 像素内，请核对。", "照片暂未处理成功，原图保留，请重试。", "照片已更新", "原比例", "正方形", "自由裁剪", "超出文件上限时会自动压缩；手机原照片不会被修改。", "照片操作", "已移除此照片", "撤销", "商品照片已有变化，本次编辑未应用。"},
            {"編輯", "編輯照片", "裁剪比例", "旋轉 90°", "還原", "寬度 · 像素", "高度 · 像素", "JPEG 清晰度", "檔案大小上限", "使用這張照片", "取消", "拖動四角裁剪；尺寸等比例調整，不改變包包形狀。請保留標識與瑕疵。", "正在產生照片…", "尺寸需在 32–1280 像素內，請核對。", "照片暫未處理成功，原圖保留，請重試。", "照片已更新", "原比例", "正方形", "自由裁剪", "超出檔案上限時會自動壓縮；手機原照片不會被修改。", "照片操作", "已移除此照片", "復原", "商品照片已有變化，本次編輯未套用。"},
            {"Edit", "Edit photo", "Crop ratio", "Rotate 90°", "Reset", "Width · pixels", "Height · pixels", "JPEG quality", "File size limit", "Use this photo", "Cancel", "Drag crop corners. Dimensions stay proportional. Keep labels and visible wear in the picture.", "Preparing photo…", "Enter dimensions between 32 and 1280 pixels.", "Could not process photo. Your original is unchanged; try again.", "Photo updated", "Original ratio", "Square", "Free crop", "The image may be compressed to meet the size limit. Your phone's original stays unchanged.", "Photo options", "Photo removed", "Undo", "The listing photo changed. This edit was not applied."},
            {"Editar", "Editar foto", "Proporción de recorte", "Girar 90°", "Restablecer", "Ancho · píxeles", "Alto · píxeles", "Calidad JPEG", "Tamaño máximo", "Usar esta foto", "Cancelar", "Arrastra las esquinas para recortar. Las dimensiones mantienen su proporción. Conserva las etiquetas y el desgaste visible.", "Preparando foto…", "Introduce dimensiones de entre 32 y 1280 píxeles.", "No se pudo procesar la foto. El original se conserva; inténtalo de nuevo.", "Foto actualizada", "Proporción original", "Cuadrado", "Recorte libre", "La imagen puede comprimirse para cumplir el límite. La foto original del teléfono no cambia.", "Opciones de foto", "Foto eliminada", "Deshacer", "La foto del anuncio cambió. No se aplicó esta edición."},
            {"Modifier", "Modifier la photo", "Format de recadrage", "Pivoter de 90°", "Réinitialiser", "Largeur · pixels", "Hauteur · pixels", "Qualité JPEG", "Taille maximale", "Utiliser cette photo", "Annuler", "Faites glisser les coins pour recadrer. Les proportions sont conservées. Gardez les étiquettes et les traces d’usure visibles.", "Préparation de la photo…", "Saisissez des dimensions entre 32 et 1280 pixels.", "Impossible de traiter la photo. L’original est conservé ; réessayez.", "Photo mise à jour", "Format d’origine", "Carré", "Recadrage libre", "L’image peut être compressée pour respecter la limite. L’original sur votre téléphone reste inchangé.", "Options de la photo", "Photo supprimée", "Annuler la suppression", "La photo de l’annonce a changé. Cette modification n’a pas été appliquée."},
            {"Bearbeiten", "Foto bearbeiten", "Zuschnittformat", "Um 90° drehen", "Zurücksetzen", "Breite · Pixel", "Höhe · Pixel", "JPEG-Qualität", "Maximale Dateigröße", "Dieses Foto verwenden", "Abbrechen", "Ziehen Sie die Ecken zum Zuschneiden. Die Proportionen bleiben erhalten. Etiketten und Gebrauchsspuren sollen sichtbar bleiben.", "Foto wird vorbereitet…", "Geben Sie Maße zwischen 32 und 1280 Pixeln ein.", "Das Foto konnte nicht verarbeitet werden. Das Original bleibt erhalten. Bitte erneut versuchen.", "Foto aktualisiert", "Originalformat", "Quadrat", "Freier Zuschnitt", "Das Bild kann zur Einhaltung der Dateigröße komprimiert werden. Das Original auf Ihrem Telefon bleibt unverändert.", "Fotooptionen", "Foto entfernt", "Rückgängig", "Das Angebotsfoto wurde geändert. Diese Bearbeitung wurde nicht übernommen."}
    };
    /**
     * The class holds only static data and a static method, so it is never instantiated.
     */
    private PhotoEditCopy() {}
    // Unknown languages fall back to English; unknown keys are returned unchanged.
    static String t(String lang, String key) {
        // Matching is exact and case-sensitive, so "EN" or "zh-TW" gets English. A null lang
        // throws NullPointerException here.
        int index = lang.equals("cn") ? 0 : lang.equals("zh") ? 1 : 2;
        // This reassigns the index only for es, fr or de and otherwise keeps the first result. For
        // example, "fr" gives 2 on the line above and 4 here.
        index = lang.equals("es") ? 3 : lang.equals("fr") ? 4 : lang.equals("de") ? 5 : index;
        // The scan is linear over 24 keys, and a null key matches nothing. For example, t("fr",
        // "undo") matches at i = 22 and returns TEXT[4][22], "Annuler la suppression".
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(key)) return TEXT[index][i];
        // A caller therefore sees the raw key, or null for a null key, rather than an exception.
        return key;
    }
}
