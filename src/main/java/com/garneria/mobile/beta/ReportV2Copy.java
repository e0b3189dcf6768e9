/*
 * Looks up short user-facing strings for the report screens by key and language code. The language
 * code picks a column index, and the key picks an array of translations in a fixed column order,
 * so each call returns one string with no shared state. Codes other than the five named ones,
 * including null, fall back to the first column. Keys not in the switch come back unchanged, so a
 * caller shows the raw key instead of failing.
 */
package com.garneria.mobile.beta;

final class ReportV2Copy {
    /**
     * lang is compared exactly and case-sensitively, so "EN" or "en-US" get column 0. Putting the
     * constant first in each equals call means a null lang is handled and also maps to 0.
     */
    static String t(String lang, String key) {
        // The arrays share one column order: 0 is simplified Chinese script, 1 is traditional
        // Chinese script, then English, Spanish, French and German. So "zh" selects the
        // traditional-script text, while the simplified text is the default for any other code.
        // For example, t("fr", "history") gives index 4, "Rapports précédents".
        int index = "zh".equals(lang) ? 1 : "en".equals(lang) ? 2 : "es".equals(lang) ? 3 : "fr".equals(lang) ? 4 : "de".equals(lang) ? 5 : 0;
        String[] text;
        // A switch on a String compares with equals and throws NullPointerException for a null
        // key, so a null key never reaches the default branch.
        switch (key) {
            case "verify": text = new String[]{"核对补图是否已收到", "核對補圖是否已收到", "Check whether photos were received", "Comprobar recepción de fotos", "Vérifier la réception des photos", "Eingang der Fotos prüfen"}; break;
            case "submit": text = new String[]{"提交补图并更新原报告", "提交補圖並更新原報告", "Submit photos and update this report", "Enviar y actualizar este informe", "Envoyer et actualiser ce rapport", "Fotos senden und Bericht aktualisieren"}; break;
            case "checks": text = new String[]{"资料逐项核对", "資料逐項核對", "Checks against source descriptions", "Comparación con las fuentes", "Comparaison aux descriptions", "Abgleich mit Quellenbeschreibungen"}; break;
            case "adding": text = new String[]{"补充同一件商品的照片", "補充同一件商品的照片", "More photos of the same item", "Más fotos del mismo artículo", "Autres photos du même article", "Weitere Fotos desselben Artikels"}; break;
            case "busy": text = new String[]{"原鉴定仍在处理中，完成后即可补图。", "原鑑定仍在處理中，完成後即可補圖。", "This review is still processing. Add photos when it finishes.", "La revisión sigue en curso. Añade fotos al terminar.", "Analyse en cours. Ajoutez les photos à la fin.", "Die Prüfung läuft noch. Danach können Fotos ergänzt werden."}; break;
            case "draft": text = new String[]{"请先处理当前照片草稿，再为这份报告补图。", "請先處理目前照片草稿，再為此報告補圖。", "Please finish the current photo draft before adding to another review.", "Termina el borrador actual antes de añadir fotos a otra revisión.", "Terminez le brouillon actuel avant de compléter une autre analyse.", "Bitte zuerst den aktuellen Fotoentwurf abschließen."}; break;
            case "notReceived": text = new String[]{"尚未确认收到；可用同一批照片和提交标识重试。", "尚未確認收到；可用同一批照片及提交識別重試。", "Not confirmed yet. Retry safely with the same photos and submission ID.", "Sin confirmar. Reintenta con las mismas fotos e identificador.", "Non confirmé. Réessayez avec les mêmes photos et identifiant.", "Noch nicht bestätigt. Mit denselben Fotos und derselben Kennung erneut senden."}; break;
            case "add": text = new String[]{"为此鉴定补图", "為此鑑定補圖", "Add photos to this review", "Añadir fotos a esta revisión", "Ajouter des photos à cette analyse", "Fotos zu dieser Prüfung hinzufügen"}; break;
            case "newItem": text = new String[]{"取消补图，开始另一件商品", "取消補圖，開始另一件商品", "Cancel and start another item", "Cancelar y empezar otro artículo", "Annuler et commencer un autre article", "Abbrechen und anderen Artikel starten"}; break;
            case "context": text = new String[]{"新照片会加入原鉴定，原照片与历史报告保留。补图沿用这份鉴定的授权设置。", "新照片會加入原鑑定，原照片與歷史報告保留。補圖沿用此鑑定的授權設定。", "New photos update this review. Original photos and earlier reports are kept. The same consent settings apply.", "Las fotos actualizan esta revisión. Se conservan las fotos e informes anteriores y el consentimiento.", "Les photos complètent cette analyse. Photos, rapports précédents et consentements sont conservés.", "Neue Fotos ergänzen diese Prüfung. Frühere Fotos, Berichte und Einwilligungen bleiben erhalten."}; break;
            case "details": text = new String[]{"本次看到了什么", "本次看到了甚麼", "Visible details", "Detalles visibles", "Détails visibles", "Sichtbare Details"}; break;
            case "numbers": text = new String[]{"读到的编号", "讀到的編號", "Read markings", "Números leídos", "Marquages lus", "Gelesene Kennzeichnungen"}; break;
            case "unclear": text = new String[]{"尚未看清的位置", "尚未看清的位置", "Details still unclear", "Detalles aún poco claros", "Détails restant à clarifier", "Noch unklare Details"}; break;
            case "sources": text = new String[]{"参考商品与资料", "參考商品與資料", "Reference items and sources", "Artículos y fuentes de referencia", "Articles et sources de référence", "Referenzartikel und Quellen"}; break;
            case "referenceScope": text = new String[]{"来源描述用于款式与外观核对，不代表本件商品已确认真伪。", "來源描述用於款式與外觀核對，不代表本件商品已確認真偽。", "Source descriptions help compare style and appearance; they do not authenticate this item.", "Las descripciones ayudan a comparar modelo y aspecto; no autentican este artículo.", "Les descriptions aident à comparer le modèle et l’aspect, sans authentifier cet article.", "Beschreibungen helfen beim Abgleich von Modell und Aussehen; sie bestätigen keine Echtheit."}; break;
            case "revision": text = new String[]{"报告版本", "報告版本", "Report version", "Versión del informe", "Version du rapport", "Berichtsversion"}; break;
            case "archived": text = new String[]{"这是补图前保存的历史报告，当前分析会另行更新。", "這是補圖前儲存的歷史報告，目前分析將另行更新。", "Saved before more photos were added. The current report updates separately.", "Guardado antes de añadir fotos. El informe actual se actualiza por separado.", "Sauvegardé avant les nouvelles photos. Le rapport actuel est actualisé séparément.", "Vor dem Ergänzen gespeichert. Der aktuelle Bericht wird separat aktualisiert."}; break;
            case "history": text = new String[]{"查看此前报告", "查看先前報告", "Earlier reports", "Informes anteriores", "Rapports précédents", "Frühere Berichte"}; break;
            // The figure 30 appears only inside this wording. Nothing here reads or checks a photo
            // count, so a different real limit needs this text changed by hand in all six columns.
            case "limit": text = new String[]{"每份鉴定最多保留30张照片；本次可添加数量已在页面限制。", "每份鑑定最多保留30張照片；本次可新增數量已在頁面限制。", "Each review supports 30 photos. The available space is applied here.", "Cada revisión admite 30 fotos. Aquí se aplica el espacio disponible.", "Chaque analyse accepte 30 photos. La place disponible est appliquée ici.", "Pro Prüfung sind 30 Fotos möglich. Freie Plätze werden hier berücksichtigt."}; break;
            // An unknown key returns before any array access, so a misspelled key shows up on
            // screen rather than throwing.
            default: return key;
        }
        // index is always 0 to 5, and each array above is built with six entries in the shared
        // column order, so this lookup stays in range. Adding a language means adding a column to
        // every array and a branch to the index chain; otherwise this line throws
        // ArrayIndexOutOfBoundsException.
        return text[index];
    }
}
