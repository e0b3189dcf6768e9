/*
 * Holds a fixed table of user-facing messages for an order action screen, covering receipt
 * submission, encrypted local drafts, retrying the original request, platform confirmation or
 * rejection, and reviewing the latest order. Each message has six language versions and is
 * returned by key and language code. The static initializer fills the map once through put. t then
 * looks up the key's row and picks a column by where the language code sits in a fixed list.
 * Nothing writes to the map after class initialization, so every later call only reads it.
 */
package com.garneria.mobile.beta;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Final, with a private constructor and only static members, so callers reach it through
 * OrderActionCopy.t and never create an instance.
 */
final class OrderActionCopy {
    /**
     * Maps a message key to its row of translations. The column order must match the language list
     * in t, so index 2 is English and index 5 is German. Only the static block below fills it; a
     * second put with the same key would silently replace the earlier row.
     */
    private static final Map<String, String[]> WORDS = new HashMap<>();
    static {
        // Every row gives, in order, simplified Chinese, traditional Chinese, English, Spanish,
        // French and German. Adding a language means appending a column to every row and adding
        // its code to the list in t at the same position. A row left shorter than the list could
        // make t index past its end.
        put("receiveIntro", "请确认已实际收到这件商品，再提交收货记录。", "請確認已實際收到這件商品，再提交收貨記錄。", "Submit receipt only after you have actually received this item.", "Confirma la recepción solo después de recibir este artículo.", "Confirmez la réception uniquement après avoir reçu cet article.", "Bestätigen Sie den Empfang erst, wenn Sie diesen Artikel erhalten haben.");
        put("local", "填写内容仅加密保存在本机，卸载或清除 APP 数据会丢失。", "填寫內容只加密儲存在本機，解除安裝或清除 APP 資料會遺失。", "Your text is encrypted on this device. Uninstalling or clearing app data removes it.", "El texto se cifra en este dispositivo. Desinstalar o borrar los datos lo elimina.", "Votre texte est chiffré sur cet appareil. Désinstaller ou effacer les données le supprime.", "Ihr Text wird auf diesem Gerät verschlüsselt. Deinstallation oder Datenlöschung entfernt ihn.");
        put("saved", "填写内容已保存在本机", "填寫內容已儲存在本機", "Text saved on this device", "Texto guardado en este dispositivo", "Texte enregistré sur cet appareil", "Text auf diesem Gerät gespeichert");
        put("saveFailed", "无法保存本机资料，未发送新请求；原资料已保留，请重试。", "無法儲存本機資料，未傳送新請求；原資料已保留，請重試。", "Local save failed. No new request was sent; the existing record is retained. Retry.", "Falló el guardado local. No se envió una solicitud nueva; se conserva el registro anterior.", "Échec de l’enregistrement local. Aucune nouvelle demande envoyée ; le dossier existant est conservé.", "Lokales Speichern fehlgeschlagen. Keine neue Anfrage gesendet; der bisherige Datensatz bleibt erhalten.");
        put("sending", "正在提交原资料，请勿重复操作…", "正在提交原資料，請勿重複操作…", "Sending the original request…", "Enviando la solicitud original…", "Envoi de la demande initiale…", "Ursprüngliche Anfrage wird gesendet…");
        put("uncertain", "提交结果尚未确认。重试只会发送同一份原资料，不会发送随后修改的内容。", "提交結果尚未確認。重試只會傳送同一份原資料，不會傳送隨後修改的內容。", "Result not confirmed. Retry sends the same original details, not later edits.", "Resultado sin confirmar. Reintentar envía los datos originales, no los cambios posteriores.", "Résultat non confirmé. Réessayer envoie les mêmes données initiales, pas les modifications ultérieures.", "Ergebnis unbestätigt. Erneutes Senden verwendet dieselben ursprünglichen Angaben, keine späteren Änderungen.");
        put("confirmed", "平台已确认收到本次操作，请核对最新订单记录。", "平台已確認收到本次操作，請核對最新訂單記錄。", "The platform confirmed this operation. Check the latest order record.", "La plataforma confirmó esta operación. Consulta el pedido actualizado.", "La plateforme a confirmé cette opération. Consultez la commande actualisée.", "Die Plattform hat diesen Vorgang bestätigt. Prüfen Sie die aktualisierte Bestellung.");
        put("newer", "本次操作已确认；随后填写的内容仍在本机，尚未提交。", "本次操作已確認；隨後填寫的內容仍在本機，尚未提交。", "Operation confirmed. Later edits remain on this device and have not been submitted.", "Operación confirmada. Los cambios posteriores siguen en este dispositivo, sin enviar.", "Opération confirmée. Les modifications ultérieures restent sur cet appareil et ne sont pas envoyées.", "Vorgang bestätigt. Spätere Änderungen bleiben auf diesem Gerät und wurden nicht gesendet.");
        put("rejected", "平台未接受本次操作，填写内容已保留。请先核对最新订单，再决定是否重新填写提交。", "平台未接受本次操作，填寫內容已保留。請先核對最新訂單，再決定是否重新填寫提交。", "The platform did not accept this operation. Your text is retained. Review the latest order before preparing a new request.", "La plataforma no aceptó la operación. El texto se conserva. Revisa el pedido antes de preparar otra solicitud.", "La plateforme n’a pas accepté cette opération. Votre texte est conservé. Vérifiez la commande avant une nouvelle demande.", "Die Plattform hat diesen Vorgang nicht angenommen. Ihr Text bleibt erhalten. Prüfen Sie die Bestellung vor einer neuen Anfrage.");
        put("receiptFailed", "平台已响应，但本机确认记录尚未保存。请核对订单；再次重试仍使用原请求。", "平台已回應，但本機確認記錄尚未儲存。請核對訂單；再次重試仍使用原請求。", "The platform responded, but its confirmation was not saved locally. Review the order; retries still use the original request.", "La plataforma respondió, pero no se guardó la confirmación local. Revisa el pedido; los reintentos usan la solicitud original.", "La plateforme a répondu, mais la confirmation locale n’est pas enregistrée. Vérifiez la commande ; tout nouvel essai utilise la demande initiale.", "Die Plattform hat geantwortet, die Bestätigung wurde jedoch nicht lokal gespeichert. Prüfen Sie die Bestellung; erneutes Senden nutzt die ursprüngliche Anfrage.");
        put("invalid", "请填写有效的文字资料；发货需填写承运商和运单号。", "請填寫有效的文字資料；出貨需填寫承運商和運單號。", "Enter valid text. Shipment requires a carrier and tracking number.", "Introduce texto válido. El envío requiere transportista y seguimiento.", "Saisissez un texte valide. L’expédition exige un transporteur et un numéro de suivi.", "Geben Sie gültigen Text ein. Für den Versand sind Versanddienst und Sendungsnummer erforderlich.");
        put("inactive", "此页面已不再对应当前账号或编辑窗口，未发送请求。", "此頁面已不再對應目前帳號或編輯視窗，未傳送請求。", "This page is no longer the active account or editor. No request sent.", "Esta página ya no corresponde a la cuenta o editor activos. No se envió la solicitud.", "Cette page ne correspond plus au compte ou à l’éditeur actif. Aucune demande envoyée.", "Diese Seite gehört nicht mehr zum aktiven Konto oder Editor. Keine Anfrage gesendet.");
        put("unreadable", "本机资料暂不可读取，原文件已保留。请先核对订单，不要清除 APP 数据。", "本機資料暫時無法讀取，原檔案已保留。請先核對訂單，勿清除 APP 資料。", "Local details cannot be read. The original file is retained. Check the order; do not clear app data.", "No se pueden leer los datos locales. El archivo original se conserva. Revisa el pedido; no borres los datos de la app.", "Données locales illisibles. Le fichier original est conservé. Vérifiez la commande ; n’effacez pas les données de l’application.", "Lokale Angaben sind nicht lesbar. Die Originaldatei bleibt erhalten. Prüfen Sie die Bestellung; löschen Sie keine App-Daten.");
        put("original", "查看本次提交的原资料", "查看本次提交的原資料", "View original submitted details", "Ver datos originales enviados", "Voir les données initiales envoyées", "Ursprünglich gesendete Angaben ansehen");
        put("hideOriginal", "收起原资料", "收起原資料", "Hide original details", "Ocultar datos originales", "Masquer les données initiales", "Ursprüngliche Angaben ausblenden");
        put("retry", "重试原请求", "重試原請求", "Retry original request", "Reintentar solicitud original", "Réessayer la demande initiale", "Ursprüngliche Anfrage erneut senden");
        put("submit", "确认提交", "確認提交", "Confirm and submit", "Confirmar y enviar", "Confirmer et envoyer", "Bestätigen und senden");
        put("latest", "核对最新订单", "核對最新訂單", "Review latest order", "Revisar pedido actualizado", "Vérifier la commande actualisée", "Aktualisierte Bestellung prüfen");
        put("latestLoading", "正在读取最新订单…", "正在讀取最新訂單…", "Loading latest order…", "Cargando pedido actualizado…", "Chargement de la commande actualisée…", "Aktualisierte Bestellung wird geladen…");
        put("latestFailed", "最新订单暂不可读取，填写内容已保留。请重试。", "最新訂單暫時無法讀取，填寫內容已保留。請重試。", "Latest order unavailable. Your text is retained. Retry.", "Pedido actualizado no disponible. El texto se conserva. Reintenta.", "Commande actualisée indisponible. Votre texte est conservé. Réessayez.", "Aktualisierte Bestellung nicht verfügbar. Ihr Text bleibt erhalten. Erneut versuchen.");
        put("latestRead", "已读取最新订单，请核对当前状态后继续。", "已讀取最新訂單，請核對目前狀態後繼續。", "Latest order loaded. Review its current state before continuing.", "Pedido actualizado cargado. Revisa el estado antes de continuar.", "Commande actualisée chargée. Vérifiez son état avant de poursuivre.", "Aktualisierte Bestellung geladen. Prüfen Sie den aktuellen Status, bevor Sie fortfahren.");
        put("changed", "订单记录已变化。请先核对最新记录，再明确准备新的提交。", "訂單記錄已變更。請先核對最新記錄，再明確準備新的提交。", "The order changed. Review the latest record before preparing a new submission.", "El pedido cambió. Revisa el registro actualizado antes de preparar otro envío.", "La commande a changé. Vérifiez le dossier actualisé avant une nouvelle demande.", "Die Bestellung wurde geändert. Prüfen Sie den aktuellen Datensatz vor einer neuen Anfrage.");
        put("notAllowed", "当前订单状态不允许这项操作。原填写内容仍保留在本机。", "目前訂單狀態不允許這項操作。原填寫內容仍保留在本機。", "This operation is unavailable in the current order state. Your text remains on this device.", "La operación no está disponible en este estado. El texto sigue en este dispositivo.", "Cette opération n’est pas disponible dans l’état actuel. Votre texte reste sur cet appareil.", "Dieser Vorgang ist im aktuellen Status nicht verfügbar. Ihr Text bleibt auf diesem Gerät.");
        put("next", "按已核对记录准备新提交", "按已核對記錄準備新提交", "Prepare new request from reviewed record", "Preparar solicitud con el registro revisado", "Préparer une demande avec le dossier vérifié", "Neue Anfrage mit geprüftem Datensatz vorbereiten");
        put("clear", "清除本机填写内容", "清除本機填寫內容", "Clear local details", "Borrar datos locales", "Effacer les données locales", "Lokale Angaben löschen");
        put("clearConfirm", "仅清除本机填写内容，不会撤销已发出的请求、发货或售后记录。是否继续？", "只清除本機填寫內容，不會撤銷已發出的請求、出貨或售後記錄。是否繼續？", "Clear details on this device only? This does not undo requests already sent, shipments or aftersales records.", "¿Borrar solo los datos de este dispositivo? No anula solicitudes enviadas, envíos ni registros de posventa.", "Effacer uniquement les données sur cet appareil ? Cela n’annule pas les demandes envoyées, expéditions ou dossiers après-vente.", "Nur Angaben auf diesem Gerät löschen? Bereits gesendete Anfragen, Versand- und Kundendienstdaten werden nicht rückgängig gemacht.");
        put("records", "本机填写与提交记录", "本機填寫與提交記錄", "Local drafts and operations", "Borradores y operaciones locales", "Brouillons et opérations locales", "Lokale Entwürfe und Vorgänge");
        // The phase_ rows hold short status labels, unlike the full sentences and button captions
        // above. Where both Chinese scripts spell the label the same way, as here, the first two
        // columns are simply identical.
        put("phase_draft", "尚未提交", "尚未提交", "Not submitted", "Sin enviar", "Non envoyé", "Nicht gesendet");
        put("phase_uncertain", "结果待确认", "結果待確認", "Result unconfirmed", "Resultado sin confirmar", "Résultat non confirmé", "Ergebnis unbestätigt");
        put("phase_confirmed", "已确认", "已確認", "Confirmed", "Confirmado", "Confirmé", "Bestätigt");
        put("phase_rejected", "平台未接受", "平台未接受", "Not accepted", "No aceptado", "Non accepté", "Nicht angenommen");
        // Pairs with the longer "unreadable" message above; both describe the case where a local
        // file could not be read but was kept rather than deleted.
        put("phase_unreadable", "原文件已保留", "原檔案已保留", "Original retained", "Original conservado", "Original conservé", "Original erhalten");
    }
    /**
     * Stores the varargs array itself as the row, so the number of arguments decides the row
     * length. Nothing checks that exactly six were given, so the rule about column count is kept
     * only by the calls above.
     */
    private static void put(String key, String... values) { WORDS.put(key, values); }
    // Unknown languages fall back to the first column.
    static String t(String lang, String key) {
        // Finds the whole row for the key first; the language only chooses a column afterwards.
        String[] values = WORDS.get(key);
        // An unknown key yields the empty string rather than null or an exception, so a mistyped
        // key shows blank text on screen instead of failing.
        if (values == null) return "";
        // Worked example: t("es", "saved") finds "es" at position 3 and returns "Texto guardado en
        // este dispositivo". For t("ja", "saved"), indexOf gives -1, Math.max lifts it to 0, and
        // the simplified Chinese text is returned. Matching is exact and case-sensitive, so "EN"
        // or "en-US" also land on column 0. A null lang returns -1 as well, because the list's
        // indexOf compares null without throwing.
        return values[Math.max(0, Arrays.asList("cn", "zh", "en", "es", "fr", "de").indexOf(lang))];
    }
    /**
     * Blocks instantiation, including from other classes in the package; the class serves only as
     * a holder for the static table and lookup.
     */
    private OrderActionCopy() {}
}
