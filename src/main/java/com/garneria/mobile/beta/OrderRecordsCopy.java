/*
 * Holds the on-screen text for a local order-records screen in six languages, and returns one
 * string for a given language code and key. The static block fills a shared map once, when the
 * class is first initialized. Each key maps to a six-element array, and t reads that map by
 * turning the language code into an array index. Only the static block calls the private put, so
 * the map never changes after initialization and lookups need no call order.
 */
package com.garneria.mobile.beta;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The class is final, and its constructor is private, so it only ever serves as a holder for
 * static lookups.
 */
final class OrderRecordsCopy {
    /**
     * Each array follows put's parameter order: index 0 cn, 1 tw, 2 en, 3 es, 4 fr, 5 de. t
     * matches the language with equals against cn, zh, en, es, fr, de, so "zh" selects index 1,
     * the tw text. "tw", "EN" or null match nothing and get index 2. For example, t("fr", "stay")
     * finds index 4 and returns "Rester".
     */
    private static final Map<String, String[]> WORDS = new HashMap<>();

    static {
        // Keys are case-sensitive HashMap keys, and calling put twice with the same key keeps only
        // the later array, because HashMap.put replaces the earlier value.
        put("title", "本机订单记录", "本機訂單記錄", "Local order records", "Registros locales de pedidos", "Dossiers de commande locaux", "Lokale Bestellungsdaten");
        put("nav", "本机记录", "本機記錄", "Local records", "Registros", "Dossiers locaux", "Lokale Daten");
        put("refresh", "刷新记录", "重新整理記錄", "Refresh records", "Actualizar registros", "Actualiser les dossiers", "Datensätze aktualisieren");
        put("loading", "正在读取本机记录…", "正在讀取本機記錄…", "Loading local records…", "Cargando registros locales…", "Chargement des dossiers locaux…", "Lokale Datensätze werden geladen…");
        put("intro", "当前账号的发货、收货与售后填写保存在本机。", "目前帳號的出貨、收貨與售後填寫儲存在本機。", "Shipment, receipt and aftersales details saved on this device for your current account.", "Datos de envío, recepción y posventa guardados en este dispositivo para tu cuenta actual.", "Données d’expédition, de réception et d’après-vente enregistrées sur cet appareil pour votre compte actuel.", "Auf diesem Gerät gespeicherte Versand-, Empfangs- und Kundendienstangaben Ihres aktuellen Kontos.");
        // The limit of 100 exists here only as display text; nothing in this class counts or
        // limits records.
        put("capacity", "本机最多保留 100 条记录；各账号内容分开显示。记录不会自动删除。", "本機最多保留 100 條記錄；各帳號內容分開顯示。記錄不會自動刪除。", "This device holds up to 100 records, displayed separately for each account. Records are never deleted automatically.", "El dispositivo guarda hasta 100 registros, separados por cuenta. Nunca se borran automáticamente.", "Cet appareil conserve jusqu’à 100 dossiers, affichés séparément par compte. Ils ne sont jamais effacés automatiquement.", "Dieses Gerät speichert bis zu 100 Datensätze, getrennt nach Konto angezeigt. Sie werden nie automatisch gelöscht.");
        put("full", "本机记录已满。填写内容仍在当前页面，请先整理可清除的记录后重试。", "本機記錄已滿。填寫內容仍在目前頁面，請先整理可清除的記錄後重試。", "Local record storage is full. Your text remains on the current page. Review records you can clear, then retry.", "El almacenamiento local está lleno. El texto sigue en la página actual. Revisa los registros que puedes borrar y reintenta.", "Le stockage local est plein. Votre texte reste sur la page actuelle. Examinez les dossiers effaçables, puis réessayez.", "Der lokale Speicher ist voll. Ihr Text bleibt auf der aktuellen Seite. Prüfen Sie löschbare Datensätze und versuchen Sie es erneut.");
        put("attention", "需处理", "需處理", "To review", "Por revisar", "À examiner", "Zu prüfen");
        put("all", "全部记录", "全部記錄", "All records", "Todos los registros", "Tous les dossiers", "Alle Datensätze");
        put("confirmed", "已确认", "已確認", "Confirmed", "Confirmados", "Confirmés", "Bestätigt");
        put("acknowledged", "提交已确认", "提交已確認", "Submission confirmed", "Solicitud confirmada", "Demande confirmée", "Übermittlung bestätigt");
        put("search", "搜索订单编号或本机内容", "搜尋訂單編號或本機內容", "Search order reference or local text", "Buscar referencia o texto local", "Chercher une référence ou un texte local", "Bestellnummer oder lokalen Text suchen");
        // The pattern uses positional specifiers, so callers format it with the shown count first
        // and the total second. For example, String.format(pattern, 5, 12) gives "Showing 5 of 12
        // records" in English. The French and German patterns place both numbers before the noun
        // but keep the same argument order.
        put("count", "显示 %1$d 条，共 %2$d 条", "顯示 %1$d 條，共 %2$d 條", "Showing %1$d of %2$d records", "Mostrando %1$d de %2$d registros", "%1$d dossiers affichés sur %2$d", "%1$d von %2$d Datensätzen angezeigt");
        put("empty", "当前账号还没有本机订单记录。", "目前帳號尚無本機訂單記錄。", "No local order records for this account yet.", "Esta cuenta aún no tiene registros locales de pedidos.", "Ce compte n’a pas encore de dossier de commande local.", "Für dieses Konto gibt es noch keine lokalen Bestellungsdaten.");
        put("noMatch", "没有符合条件的记录。", "沒有符合條件的記錄。", "No matching records.", "No hay registros coincidentes.", "Aucun dossier correspondant.", "Keine passenden Datensätze.");
        put("more", "显示更多", "顯示更多", "Show more", "Mostrar más", "Afficher plus", "Mehr anzeigen");
        put("open", "继续处理", "繼續處理", "Open record", "Abrir registro", "Ouvrir le dossier", "Datensatz öffnen");
        put("remove", "清除本机记录", "清除本機記錄", "Clear local record", "Borrar registro local", "Effacer le dossier local", "Lokalen Datensatz löschen");
        put("newer", "已确认；新填写内容尚未提交", "已確認；新填寫內容尚未提交", "Confirmed; newer text not submitted", "Confirmado; texto nuevo sin enviar", "Confirmé ; nouveau texte non envoyé", "Bestätigt; neuer Text nicht gesendet");
        put("pending", "结果待确认，请先打开记录核对。", "結果待確認，請先開啟記錄核對。", "The result is unconfirmed. Open the record to review it first.", "El resultado no está confirmado. Abre el registro para revisarlo.", "Le résultat n’est pas confirmé. Ouvrez le dossier pour le vérifier.", "Das Ergebnis ist unbestätigt. Öffnen Sie zuerst den Datensatz zur Prüfung.");
        put("unreadable", "记录暂不可读取，原文件已保留。请打开记录后处理。", "記錄暫時無法讀取，原檔案已保留。請開啟記錄後處理。", "This record cannot be read. The original is retained. Open it to review your options.", "No se puede leer el registro. El original se conserva. Ábrelo para revisar las opciones.", "Ce dossier est illisible. L’original est conservé. Ouvrez-le pour examiner les options.", "Dieser Datensatz ist nicht lesbar. Das Original bleibt erhalten. Öffnen Sie ihn, um die Möglichkeiten zu prüfen.");
        put("savedAt", "本机保存", "本機儲存", "Saved on device", "Guardado en el dispositivo", "Enregistré sur l’appareil", "Auf dem Gerät gespeichert");
        put("cleared", "本机记录已清除。", "本機記錄已清除。", "Local record cleared.", "Registro local borrado.", "Dossier local effacé.", "Lokaler Datensatz gelöscht.");
        put("changed", "记录已变化，已重新读取。请核对后再操作。", "記錄已變更，已重新讀取。請核對後再操作。", "The record changed and has been reloaded. Review it before continuing.", "El registro cambió y se recargó. Revísalo antes de continuar.", "Le dossier a changé et a été rechargé. Vérifiez-le avant de poursuivre.", "Der Datensatz wurde geändert und neu geladen. Prüfen Sie ihn vor dem Fortfahren.");
        put("loadError", "暂时无法读取本机记录，原文件已保留。", "暫時無法讀取本機記錄，原檔案已保留。", "Local records are unavailable. Original files are retained.", "Registros locales no disponibles. Los archivos originales se conservan.", "Dossiers locaux indisponibles. Les fichiers originaux sont conservés.", "Lokale Datensätze sind nicht verfügbar. Die Originaldateien bleiben erhalten.");
        put("unsaved", "这些修改尚未保存。离开会放弃本页未保存的修改；已保存记录和已发出的请求不会改变。", "這些修改尚未儲存。離開會放棄本頁未儲存的修改；已儲存記錄及已發出的請求不會改變。", "These edits are not saved. Leaving discards unsaved edits on this page; saved records and requests already sent remain unchanged.", "Estos cambios no están guardados. Al salir se descartan los cambios de esta página; los registros guardados y las solicitudes enviadas no cambian.", "Ces modifications ne sont pas enregistrées. Quitter abandonne les modifications de cette page ; les dossiers enregistrés et demandes envoyées restent inchangés.", "Diese Änderungen sind nicht gespeichert. Beim Verlassen werden ungespeicherte Änderungen dieser Seite verworfen; gespeicherte Daten und gesendete Anfragen bleiben bestehen.");
        put("stay", "继续填写", "繼續填寫", "Stay", "Quedarme", "Rester", "Bleiben");
        // New keys belong inside this static block, since put is private and only runs during
        // class initialization.
        put("discard", "放弃修改", "放棄修改", "Discard", "Descartar", "Abandonner", "Verwerfen");
    }
    /**
     * The array is built in a fixed column order. Adding a language needs a new parameter here and
     * a code at the same position in t's language list; otherwise that language falls back to
     * index 2.
     */
    private static void put(String k, String cn, String tw, String en, String es, String fr, String de) { WORDS.put(k, new String[]{cn, tw, en, es, fr, de}); }
    // Unknown languages fall back to English; unknown keys give an empty string.
    static String t(String lang, String key) { String[] v = WORDS.get(key); int i = Arrays.asList("cn","zh","en","es","fr","de").indexOf(lang); return v == null ? "" : v[i >= 0 ? i : 2]; }
    /**
     * Blocks instantiation, so every caller goes through the static t method.
     */
    private OrderRecordsCopy() {}
}
