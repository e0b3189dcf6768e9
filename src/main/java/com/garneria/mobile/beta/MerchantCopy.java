/*
 * Holds the seller-facing screen text in six languages and returns the right text for a key and a
 * language code. A static initializer fills one shared map the first time the class is used,
 * pairing each key with an array of six texts. Lookups pick an element of that array by the
 * position of the language code in a fixed list. Unknown keys return the key itself and unknown
 * language codes return the first text, so a lookup with a non-null key never yields null. Callers
 * pass either a language code or the MainActivity whose lang field holds it.
 */
package com.garneria.mobile.beta;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The class is final and its only constructor is private, so every member is static: it cannot be
 * subclassed or instantiated, only called as MerchantCopy.t.
 */
final class MerchantCopy {
    /**
     * Maps each key to its six texts. It is filled during class initialization, which the JVM
     * finishes before any caller of t can run, so every lookup sees the full table.
     */
    private static final Map<String, String[]> WORDS = new HashMap<>();

    static {
        // Each put passes the key first and then the texts in the order of the language list in t:
        // cn, zh, en, es, fr, de. A text placed out of that order would be shown for the wrong
        // language, because t only knows positions, not which language a string is written in.
        put("desk", "商家工作台", "商家工作台", "Seller workspace", "Panel de vendedor",
                "Espace vendeur", "Verkäuferbereich");
        put("drafts", "商品草稿箱", "商品草稿箱", "Item drafts", "Borradores", "Brouillons",
                "Artikelentwürfe");
        // The limit of 20 appears here only as literal text in several columns and is not derived
        // from any constant in this class. Changing the draft cap means editing each text that
        // states it, so the six versions stay in agreement.
        put("kept", "草稿仅保存在本机，不会因超过24小时自动删除；卸载或清除APP数据会丢失。最多保留20份，请及时提交或自行整理。",
                "草稿只儲存在本機，不會因超過24小時自動刪除；解除安裝或清除APP資料會遺失。最多保留20份。",
                "Drafts stay on this device with no 24-hour expiry. Uninstalling or clearing app data removes them. Up to 20 drafts.",
                "Borradores locales sin caducidad de 24 horas. Desinstalar o borrar datos los elimina. Hasta 20.",
                "Brouillons locaux sans expiration de 24 h. Désinstaller ou effacer les données les supprime. Maximum 20.",
                "Lokale Entwürfe ohne 24-Stunden-Ablauf. Deinstallation oder Datenlöschung entfernt sie. Maximal 20.");
        put("noDrafts", "还没有商品草稿", "還沒有商品草稿", "No item drafts", "Sin borradores", "Aucun brouillon",
                "Keine Entwürfe");
        put("new", "新建商品", "新增商品", "New item", "Nuevo artículo", "Nouvel article", "Neuer Artikel");
        put("newKept", "新建一份，保留旧草稿", "新增一份，保留舊草稿", "New draft, keep existing",
                "Nuevo sin borrar anterior", "Nouveau, conserver l’ancien", "Neu, bisherigen behalten");
        put("resume", "继续填写", "繼續填寫", "Continue editing", "Continuar", "Continuer", "Weiter bearbeiten");
        put("unreadable", "草稿暂不可读取，原文件已保留，请不要清除APP数据。",
                "草稿暫時無法讀取，原檔案已保留，請勿清除APP資料。",
                "Draft unreadable. Original retained; do not clear app data.",
                "Borrador ilegible. Original conservado; no borres los datos.",
                "Brouillon illisible. Original conservé ; n’effacez pas les données.",
                "Entwurf nicht lesbar. Original bleibt erhalten; App-Daten nicht löschen.");
        put("draftLimit", "草稿箱已满，未覆盖旧资料。请先提交或整理草稿。", "草稿箱已滿，未覆蓋舊資料。請先提交或整理草稿。",
                "Draft box full; existing drafts were not overwritten.",
                "Borradores llenos; no se sobrescribieron.",
                "Brouillons pleins ; aucun écrasement.",
                "Entwurfsbox voll; nichts überschrieben.");
        put("quote", "暂不定价", "暫不定價", "Price not set", "Precio pendiente", "Prix non défini",
                "Preis noch offen");
        put("quoteHint",
                "暂不定价只表示价格待确认，不会自动生成估价。平台审核后，未标价商品仍显示询价。",
                "暫不定價只表示價格待確認，不會自動產生估價。平台審核後，未標價商品仍顯示詢價。",
                "No automatic valuation is generated. Unpriced items remain quote-only after review.",
                "No genera valoración automática. Sin precio, se solicita presupuesto.",
                "Aucune estimation automatique. Sans prix, devis requis après examen.",
                "Keine automatische Bewertung. Ohne Preis bleibt eine Preisanfrage nötig.");
        put("preview", "买家预览", "買家預覽", "Buyer preview", "Vista comprador", "Aperçu acheteur",
                "Käufervorschau");
        put("reviewPreview", "提交前核对", "提交前核對", "Check before submitting", "Revisar antes de enviar",
                "Vérifier avant envoi", "Vor dem Senden prüfen");
        put("reviewHint",
                "提交后进入审核，不代表已上架。请核对原图、报价和资料；未知内容可留空，勿编造。",
                "提交後進入審核，不代表已上架。請核對原圖、報價與資料；未知內容可留白，勿編造。",
                "Submission requests review, not publication. Check photos, price and facts; leave unknown details blank.",
                "Enviar no publica. Revisa fotos, precio y datos; deja vacíos los desconocidos.",
                "L’envoi demande un examen, pas une publication. Vérifiez photos, prix et faits.",
                "Senden beantragt eine Prüfung, keine Veröffentlichung. Fotos, Preis und Angaben prüfen.");
        put("items", "商品管理", "商品管理", "Manage items", "Gestionar artículos", "Gérer les articles",
                "Artikel verwalten");
        put("all", "全部", "全部", "All", "Todos", "Tous", "Alle");
        put("reviewing", "审核中", "審核中", "In review", "En revisión", "En examen", "In Prüfung");
        // The keys waiting and pending carry identical texts in every column, so looking up either
        // one shows the same label.
        put("waiting", "待审核", "待審核", "Awaiting review", "Pendiente", "À examiner", "Prüfung ausstehend");
        put("pending", "待审核", "待審核", "Awaiting review", "Pendiente", "À examiner", "Prüfung ausstehend");
        put("accepted", "待平台上架", "待平台上架", "Awaiting publication", "Pendiente de publicar",
                "Publication en attente", "Veröffentlichung ausstehend");
        put("rejected", "待补资料／已退回", "待補資料／已退回", "Returned for correction",
                "Devuelto para corregir", "À corriger", "Zur Korrektur zurück");
        put("withdrawn", "已撤回", "已撤回", "Withdrawn", "Retirado", "Retiré", "Zurückgezogen");
        put("published", "在售", "在售", "On sale", "En venta", "En vente", "Im Verkauf");
        // This key uses an underscore rather than the camelCase used by most other keys. HashMap
        // lookups match exactly and are case-sensitive, so callers must pass off_shelf exactly as
        // written here.
        put("off_shelf", "已下架", "已下架", "Off sale", "Retirado de venta", "Hors vente",
                "Nicht im Verkauf");
        put("sold", "已成交", "已成交", "Sold", "Vendido", "Vendu", "Verkauft");
        put("quoteFilter", "待报价", "待報價", "Price needed", "Precio pendiente", "Prix à définir",
                "Preis fehlt");
        put("orders", "卖家订单", "賣家訂單", "Seller orders", "Pedidos vendedor", "Commandes vendeur",
                "Verkäuferbestellungen");
        put("toShip", "待发货", "待出貨", "To ship", "Por enviar", "À expédier", "Zu versenden");
        put("aftersales", "售后跟进", "售後跟進", "Aftersales", "Posventa", "Après-vente",
                "Kundendienst");
        put("ship", "填写发货资料", "填寫出貨資料", "Enter shipment", "Datos de envío", "Saisir l’expédition",
                "Versand eintragen");
        put("carrier", "承运商", "承運商", "Carrier", "Transportista", "Transporteur", "Versanddienst");
        put("tracking", "运单号", "運單號", "Tracking number", "Número de seguimiento",
                "Numéro de suivi", "Sendungsnummer");
        put("shipHint", "请实际寄出后再登记。发货不会确认收款、完成订单或处理退款；售后由平台审核。",
                "請實際寄出後再登記。出貨不會確認收款、完成訂單或處理退款；售後由平台審核。",
                "Record only after dispatch. This does not confirm payment, complete the order or issue refunds. Platform reviews aftersales.",
                "Registra tras enviar. No confirma pagos ni reembolsos. La plataforma revisa posventa.",
                "Après expédition uniquement. Ne confirme aucun paiement ou remboursement. Après-vente examinée par la plateforme.",
                "Erst nach Versand eintragen. Keine Zahlungs- oder Erstattungsbestätigung. Plattform prüft Kundendienst.");
        put("shippingRequired", "请填写承运商和有效运单号。", "請填寫承運商及有效運單號。",
                "Enter carrier and tracking number.", "Indica transportista y seguimiento.",
                "Renseignez transporteur et suivi.", "Versanddienst und Sendungsnummer eingeben.");
        put("respond", "补充售后说明", "補充售後說明", "Add aftersales note", "Añadir nota posventa",
                "Ajouter une note", "Hinweis ergänzen");
        put("note", "说明与处理依据", "說明與處理依據", "Explanation and evidence", "Explicación y pruebas",
                "Explication et preuves", "Erklärung und Belege");
        put("platformOnly", "商家可以发货、补充说明；售后裁定、退款和重新入库由平台控制。",
                "商家可出貨、補充說明；售後裁定、退款及重新入庫由平台控制。",
                "Sellers can ship and add notes. Platform controls aftersales decisions, refunds and restocking.",
                "Vendedores envían y añaden notas. Plataforma decide posventa, reembolsos e inventario.",
                "Le vendeur expédie et ajoute des notes. La plateforme décide après-vente, remboursements et remise en stock.",
                "Verkäufer versenden und ergänzen Hinweise. Plattform entscheidet Kundendienst, Erstattung und Wiedereinlagerung.");
        put("pause", "下架", "下架", "Take off sale", "Retirar", "Retirer de vente", "Aus Verkauf nehmen");
        put("resumeItem", "恢复上架", "恢復上架", "Resume sale", "Reanudar venta", "Remettre en vente",
                "Erneut anbieten");
        put("pauseConfirm", "下架后买家将无法公开购买或浏览这件商品。是否继续？",
                "下架後買家將無法公開購買或瀏覽此商品。是否繼續？",
                "Buyers will no longer see this item publicly. Continue?",
                "Se ocultará el artículo. ¿Continuar?", "L’article ne sera plus public. Continuer ?",
                "Artikel wird nicht mehr öffentlich angezeigt. Fortfahren?");
        put("resumeConfirm", "仅恢复自己主动下架且审核仍有效的原商品，不会绕过平台审核。是否继续？",
                "只恢復自己主動下架且審核仍有效的原商品，不會略過平台審核。是否繼續？",
                "Restore only your own paused, still-approved listing. Review is not bypassed. Continue?",
                "Solo restaura tu artículo aprobado. ¿Continuar?",
                "Restaure uniquement votre annonce toujours approuvée. Continuer ?",
                "Nur eigenes, weiter freigegebenes Angebot wiederherstellen. Fortfahren?");
        put("search", "搜索商品名称、品牌或编号", "搜尋商品名稱、品牌或編號", "Search title, brand or ID",
                "Buscar nombre, marca o ID", "Chercher nom, marque ou ID", "Titel, Marke oder ID suchen");
        put("find", "查找", "尋找", "Search", "Buscar", "Chercher", "Suchen");
        put("previous", "上一页", "上一頁", "Previous", "Anterior", "Précédent", "Zurück");
        put("next", "下一页", "下一頁", "Next", "Siguiente", "Suivant", "Weiter");
        put("page", "页", "頁", "Page", "Página", "Page", "Seite");
        put("total", "总数", "總數", "Total", "Total", "Total", "Gesamt");
        put("stock", "可售件数", "可售件數", "Available units", "Unidades disponibles", "Unités disponibles",
                "Verfügbare Stücke");
        put("updated", "更新", "更新", "Updated", "Actualizado", "Mis à jour", "Aktualisiert");
        put("loadError", "暂时无法读取，请重试。不会将读取失败显示为零。",
                "暫時無法讀取，請重試。不會把讀取失敗顯示為零。",
                "Unable to load. Retry; failed reads are not shown as zero.",
                "No se pudo cargar. Reintenta; un fallo no significa cero.",
                "Lecture impossible. Réessayez ; un échec n’est pas un zéro.",
                "Laden fehlgeschlagen. Erneut versuchen; Fehler ist nicht null.");
        put("unsupported", "服务器尚未启用本次商家升级，旧功能与草稿仍可使用。",
                "伺服器尚未啟用本次商家升級，舊功能與草稿仍可使用。",
                "Server update required for this workspace. Existing features and drafts remain available.",
                "Actualiza el servidor. Funciones anteriores y borradores disponibles.",
                "Mise à jour serveur requise. Anciennes fonctions et brouillons restent disponibles.",
                "Serverupdate erforderlich. Bisherige Funktionen und Entwürfe bleiben verfügbar.");
        // Keys are grouped loosely by screen, but the map has no notion of groups; any key can be
        // looked up from any caller.
        put("uncertain", "保存结果尚未确认，请重新读取记录核对，不要重复提交。",
                "儲存結果尚未確認，請重新讀取記錄核對，勿重複提交。",
                "Save result unconfirmed. Reload the record before retrying.",
                "Resultado sin confirmar. Recarga antes de repetir.",
                "Résultat non confirmé. Rechargez avant de réessayer.",
                "Speicherergebnis unbestätigt. Vor Wiederholung neu laden.");
        put("saved", "已保存，请以刷新后的记录为准。", "已儲存，請以重新整理後的記錄為準。",
                "Saved. Check the refreshed record.", "Guardado. Comprueba al recargar.",
                "Enregistré. Vérifiez après actualisation.", "Gespeichert. Aktualisierten Datensatz prüfen.");
        put("reviewRequired", "平台已更新或退回此商品，请核对最新审核记录，不能直接重新上架。",
                "平台已更新或退回此商品，請核對最新審核記錄，不能直接重新上架。",
                "Listing changed or requires review; inspect its latest review record before restoring.",
                "Artículo cambiado o pendiente de revisión.", "Annonce modifiée ou à examiner.",
                "Angebot geändert oder erneut zu prüfen.");
        put("merchant", "商家入驻", "商家入駐", "Seller application", "Solicitud vendedor",
                "Candidature vendeur", "Verkäuferantrag");
        put("businessPhotos", "经营展示材料", "經營展示資料", "Business showcase", "Material del negocio",
                "Présentation d’activité", "Geschäftsnachweise");
        put("businessInfo", "经营资料", "經營資料", "Business details", "Datos del negocio",
                "Données d’activité", "Geschäftsdaten");
        put("businessConfirm", "确认入驻申请", "確認入駐申請", "Confirm seller application",
                "Confirmar solicitud", "Confirmer la candidature", "Verkäuferantrag bestätigen");
    }

    /**
     * Stores the varargs array under the key, replacing any earlier array for the same key, so
     * with a repeated key the last call wins. The number of texts is not checked here; the
     * six-entry order is kept by the calls in the static block.
     */
    static void put(String key, String... texts) {
        WORDS.put(key, texts);
    }

    /**
     * Returns the text for key in language lang. It first looks up the key's array and then
     * indexes it by the language's position in the fixed list, falling back to the first text when
     * the code is not in the list.
     */
    static String t(String lang, String key) {
        String[] texts = WORDS.get(key);
        // A missing key yields the key string itself, so a screen shows the raw key instead of
        // failing; for example t("en", "draftz") returns "draftz". A null key also reaches this
        // branch, since HashMap accepts a null lookup and finds no entry, and the method then
        // returns null.
        if (texts == null) {
            return key;
        }
        // indexOf gives 0 to 5 for a known code and -1 otherwise, and Math.max lifts -1 to 0. For
        // example t("en", "desk") finds "en" at position 2 and returns "Seller workspace", while
        // t("ja", "desk") gets -1, becomes 0 and returns the first text, "商家工作台". A null lang also
        // gives -1 and the same first-text fallback.
        return texts[Math.max(0, java.util.Arrays.asList("cn", "zh", "en", "es", "fr", "de").indexOf(lang))];
    }

    /**
     * Reads activity.lang on each call rather than caching it, so a language change on the
     * activity applies to the very next lookup. A null activity throws NullPointerException before
     * any lookup is made.
     */
    static String t(MainActivity activity, String key) {
        return t(activity.lang, key);
    }

    /**
     * Private so no instance can be created; the class serves only as a holder for the static
     * table and its lookup methods.
     */
    private MerchantCopy() {
    }
}
