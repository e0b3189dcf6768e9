/*
 * Supplies localized text for an order and aftersales screen, keyed by a short string, with each
 * key holding six translations in a fixed column order. The static initializer fills one shared
 * map through put when the class is initialized. t chooses a column by finding the language code's
 * position in a fixed list, so every put call must list its values in that same order. state
 * accepts only a fixed set of order and aftersales status keys and maps any other value to the
 * "unknown" text. All members are static, and the class cannot be instantiated.
 */
package com.garneria.mobile.beta;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class OrderCopy {
    /**
     * Maps each key to an array whose positions follow the cn, zh, en, es, fr, de order used in t.
     * Entries are written only during class initialization, and the class's methods only read them
     * afterwards, so the language's class-initialization rules let readers on any thread see the
     * filled map.
     */
    private static final Map<String, String[]> WORDS = new HashMap<String, String[]>();
    static {
        // Each entry needs exactly six values in column order. An entry with fewer values would
        // throw ArrayIndexOutOfBoundsException in t for any language whose index is past its last
        // value.
        put("title", "交易与售后", "交易與售後", "Order and aftersales", "Pedido y posventa", "Commande et après-vente", "Bestellung und Kundendienst");
        put("order", "订单", "訂單", "Order", "Pedido", "Commande", "Bestellung");
        put("amount", "成交金额", "成交金額", "Sale amount", "Importe de venta", "Montant de la vente", "Verkaufsbetrag");
        put("reference", "订单编号", "訂單編號", "Order reference", "Referencia del pedido", "Référence de commande", "Bestellnummer");
        put("buyer", "买家订单", "買家訂單", "Buyer order", "Pedido de comprador", "Commande acheteur", "Käuferbestellung");
        put("seller", "卖家订单", "賣家訂單", "Seller order", "Pedido de vendedor", "Commande vendeur", "Verkäuferbestellung");
        put("confirmed", "已记录成交", "已記錄成交", "Sale recorded", "Venta registrada", "Vente enregistrée", "Verkauf erfasst");
        put("preparing", "备货中", "備貨中", "Preparing", "Preparando", "En préparation", "In Vorbereitung");
        put("shipped", "已发货", "已出貨", "Shipped", "Enviado", "Expédiée", "Versendet");
        put("received", "已收货", "已收貨", "Received", "Recibido", "Réception confirmée", "Empfang bestätigt");
        put("completed", "已完成", "已完成", "Completed", "Completado", "Terminée", "Abgeschlossen");
        put("cancelled", "已取消", "已取消", "Cancelled", "Cancelado", "Annulée", "Storniert");
        put("requested", "待受理", "待受理", "Awaiting review", "Pendiente de revisión", "Examen en attente", "Prüfung ausstehend");
        put("reviewing", "处理中", "處理中", "Under review", "En revisión", "En cours d’examen", "In Prüfung");
        put("approved", "售后已同意", "售後已同意", "Aftersales approved", "Posventa aprobada", "Demande acceptée", "Anfrage genehmigt");
        put("rejected", "已驳回", "已駁回", "Rejected", "Rechazado", "Rejetée", "Abgelehnt");
        put("return_shipped", "退件已寄出", "退件已寄出", "Return dispatched", "Devolución enviada", "Retour expédié", "Rücksendung versendet");
        put("return_received", "退件已收到", "退件已收到", "Return received", "Devolución recibida", "Retour reçu", "Rücksendung erhalten");
        put("resolved", "售后已结案", "售後已結案", "Aftersales closed", "Posventa cerrada", "Dossier clôturé", "Kundendienst abgeschlossen");
        put("withdrawn", "已撤回", "已撤回", "Withdrawn", "Retirado", "Retirée", "Zurückgezogen");
        // Shown by state for any status it does not accept, including null.
        put("unknown", "状态暂不可用", "狀態暫不可用", "Status unavailable", "Estado no disponible", "État indisponible", "Status nicht verfügbar");
        put("recorded", "成交记录时间", "成交記錄時間", "Sale recorded at", "Venta registrada el", "Vente enregistrée le", "Verkauf erfasst am");
        put("updated", "最近更新", "最近更新", "Last updated", "Última actualización", "Dernière mise à jour", "Zuletzt aktualisiert");
        put("shipment", "物流资料", "物流資料", "Shipment", "Envío", "Expédition", "Versand");
        put("noShipment", "暂未登记物流资料", "暫未登記物流資料", "No shipment details recorded", "Sin datos de envío registrados", "Aucune expédition renseignée", "Noch keine Versanddaten erfasst");
        put("carrier", "承运商", "承運商", "Carrier", "Transportista", "Transporteur", "Versanddienst");
        put("tracking", "运单号", "運單號", "Tracking number", "Número de seguimiento", "Numéro de suivi", "Sendungsnummer");
        put("aftersales", "售后服务", "售後服務", "Aftersales", "Posventa", "Après-vente", "Kundendienst");
        put("noAftersales", "暂无售后记录", "暫無售後記錄", "No aftersales requests", "Sin solicitudes de posventa", "Aucune demande après-vente", "Keine Kundendienstanfragen");
        // One entry holds a full notice rather than a short label. It is looked up through t like
        // any other key.
        put("platform", "售后由平台审核；提交申请或补充说明不会直接退款或重新入库。", "售後由平台審核；提交申請或補充說明不會直接退款或重新入庫。", "The platform reviews aftersales. A request or note does not issue a refund or restock an item.", "La plataforma revisa la posventa. Una solicitud o nota no reembolsa ni repone existencias.", "La plateforme examine l’après-vente. Une demande ou une note ne déclenche ni remboursement ni remise en stock.", "Die Plattform prüft den Kundendienst. Eine Anfrage oder Notiz löst keine Erstattung oder Wiedereinlagerung aus.");
        put("reason", "申请说明", "申請說明", "Request details", "Detalles de la solicitud", "Détails de la demande", "Angaben zur Anfrage");
        put("reply", "平台回复", "平台回覆", "Platform reply", "Respuesta de la plataforma", "Réponse de la plateforme", "Antwort der Plattform");
        put("history", "处理记录", "處理記錄", "Activity", "Actividad", "Historique", "Verlauf");
        put("noHistory", "暂无处理记录", "暫無處理記錄", "No activity recorded", "Sin actividad registrada", "Aucune activité enregistrée", "Noch kein Verlauf erfasst");
        put("note", "补充说明", "補充說明", "Additional note", "Nota adicional", "Note complémentaire", "Zusätzlicher Hinweis");
        put("refresh", "刷新记录", "重新整理記錄", "Refresh record", "Actualizar registro", "Actualiser le dossier", "Datensatz aktualisieren");
        put("loading", "正在读取订单…", "正在讀取訂單…", "Loading order…", "Cargando pedido…", "Chargement de la commande…", "Bestellung wird geladen…");
        put("refreshing", "正在更新；操作将在读取完成后恢复。", "正在更新；讀取完成後可繼續操作。", "Refreshing; actions resume when the latest record is loaded.", "Actualizando; las acciones vuelven al cargar el registro.", "Actualisation ; les actions seront rétablies après le chargement.", "Wird aktualisiert; Aktionen sind nach dem Laden wieder verfügbar.");
        put("failed", "暂时无法读取订单，请重试。", "暫時無法讀取訂單，請重試。", "Order unavailable. Please retry.", "Pedido no disponible. Reintenta.", "Commande indisponible. Réessayez.", "Bestellung nicht verfügbar. Bitte erneut versuchen.");
        put("retained", "更新失败，已保留上次读取的内容。请重新读取后再操作。", "更新失敗，已保留上次讀取的內容。請重新讀取後再操作。", "Refresh failed. The previous record is retained. Reload before taking action.", "Falló la actualización. Se conserva el registro anterior. Recarga antes de actuar.", "Échec de l’actualisation. Le dossier précédent est conservé. Rechargez avant toute action.", "Aktualisierung fehlgeschlagen. Der bisherige Datensatz bleibt sichtbar. Vor Aktionen neu laden.");
        put("receive", "确认已收到商品", "確認已收到商品", "Confirm receipt", "Confirmar recepción", "Confirmer la réception", "Empfang bestätigen");
        put("receiveConfirm", "确认已收到此商品？", "確認已收到此商品？", "Have you received this item?", "¿Has recibido este artículo?", "Avez-vous reçu cet article ?", "Haben Sie diesen Artikel erhalten?");
        put("request", "申请售后", "申請售後", "Request aftersales", "Solicitar posventa", "Demander le service après-vente", "Kundendienst anfragen");
        put("issue", "问题与诉求", "問題與訴求", "Issue and request", "Problema y solicitud", "Problème et demande", "Problem und Anliegen");
        put("required", "请填写问题与诉求", "請填寫問題與訴求", "Please describe the issue", "Describe el problema", "Décrivez le problème", "Bitte beschreiben Sie das Problem");
        // Keys are case-sensitive, so "noShipment" and "noshipment" would be separate entries.
        put("unconfirmed", "保存结果尚未确认，请刷新记录核对，勿重复提交。", "儲存結果尚未確認，請重新讀取記錄核對，勿重複提交。", "Save result unconfirmed. Refresh the record before retrying.", "Resultado sin confirmar. Actualiza el registro antes de repetir.", "Résultat non confirmé. Actualisez le dossier avant de réessayer.", "Speicherergebnis unbestätigt. Vor erneutem Senden aktualisieren.");
    }
    /**
     * The varargs array is stored as the map value. Calling put again with an existing key
     * replaces the earlier translations, so the last call wins.
     */
    private static void put(String key, String... values) { WORDS.put(key, values); }
    static String t(String language, String key) {
        // A key with no entry returns an empty string rather than null, so callers can display the
        // result without a null check.
        String[] words = WORDS.get(key);
        // Worked example for the column choice: t("en", "order") finds "en" at index 2 and returns
        // "Order". t("it", "order") gets -1 from indexOf, which Math.max raises to 0, so it
        // returns the first column. A null language also gets -1, because List.indexOf accepts
        // null, and so it falls back to the first column too.
        if (words == null) return "";
        // An unrecognised language falls back to the first column.
        return words[Math.max(0, Arrays.asList("cn", "zh", "en", "es", "fr", "de").indexOf(language))];
    }
    /**
     * Accepts fourteen status keys. Other keys in the map, such as "title" or "order", return the
     * "unknown" text when passed as a status, so an unexpected status value never shows as an
     * unrelated label. A null status fails the contains check and also returns the "unknown" text.
     * For example, state("de", "shipped") gives "Versendet", and state("en", "refunded") gives
     * "Status unavailable".
     */
    static String state(String language, String state) {
        return Arrays.asList("confirmed", "preparing", "shipped", "received", "completed", "cancelled", "requested", "reviewing", "approved", "rejected", "return_shipped", "return_received", "resolved", "withdrawn").contains(state) ? t(language, state) : t(language, "unknown");
    }
    /**
     * The private constructor prevents instances, because the class holds only static lookups.
     */
    private OrderCopy() {}
}
