/*
 * Supplies localized text for the selling, contact and notification screens from a fixed table
 * keyed by language code and string key. get finds a language row in WORDS and a column by the
 * key's position in KEYS. priceEntry and retry carry their own six strings inline and pass them
 * through choose. Both paths use the same language order and fall back to the third (en) row for
 * an unrecognised code.
 */
package com.garneria.mobile.beta;

import java.util.Arrays;

final class DetailCopy {
    /**
     * Column index for WORDS: a key's position here is the column read in every language row. A
     * new key must be appended here and at the same position in all six rows, or get returns
     * another key's text or throws ArrayIndexOutOfBoundsException on a shorter row.
     */
    static final String[] KEYS = {"quick", "describe", "descriptionHint", "optional", "price", "quote",
        "contact", "contactHint", "details", "unknown", "optionalBrand", "optionalCondition", "saveHint",
        "missingPhotos", "missingDescription", "missingContact", "badPrice", "photoOptions", "makeCover",
        "moveLeft", "moveRight", "remove", "sending", "uncertain", "success", "application", "contactTeam",
        "draftWarning", "more", "noChats", "noChatsHint", "noNotifications", "notificationsHint", "contextRequest",
        "contextItem", "photoHint"};
    /**
     * One row per language in the order cn, zh, en, es, fr, de, matching the list in get. Each row
     * holds 36 strings aligned with KEYS, so WORDS[4][4] is the fr text for "price".
     */
    static final String[][] WORDS = {{"卖闲置","说说你的商品","例如：Gucci 黑色包，用过两年，边角有轻微磨损。请说明已知瑕疵。","选填","期望价格","不知道价格，请帮我估价","联系你","从账号带出，可修改；不公开展示。","补充资料","不确定 / 暂不填写","品牌（选填）","成色（选填）","填写时自动保存本机草稿；提交后由我们审核联系你。","先添加至少一张商品照片。","请简单描述商品和已知瑕疵。","请补充一种联系方式。","价格须大于 0，最多两位小数；也可选择帮我估价。","照片操作","设为封面","往前移动","往后移动","移除照片","正在提交，请稍候…","提交结果暂未确认。请先查看审核申请，核对后再操作；资料已保留。","申请已收到","查看审核申请","联系团队","草稿保存失败，请勿退出，先重试保存。","更多","还没有对话","有商品或寄卖问题，直接联系 GARNERIA 团队。","暂无通知","审核和报告状态来自实际记录，不影响聊天未读数。","寄卖申请","关联商品","最多 8 张；点击照片可查看、换封面和排序。"},
    {"賣閒置","說說你的商品","例如：Gucci 黑色包，用過兩年，邊角有輕微磨損。請說明已知瑕疵。","選填","期望價格","不知道價格，請幫我估價","聯絡你","從帳號帶出，可修改；不公開展示。","補充資料","不確定 / 暫不填寫","品牌（選填）","成色（選填）","填寫時自動保存本機草稿；提交後由我們審核聯絡你。","先添加至少一張商品照片。","請簡單描述商品和已知瑕疵。","請補充一種聯絡方式。","價格須大於 0，最多兩位小數；也可選擇幫我估價。","照片操作","設為封面","往前移動","往後移動","移除照片","正在提交，請稍候…","提交結果暫未確認。請先查看審核申請，核對後再操作；資料已保留。","申請已收到","查看審核申請","聯絡團隊","草稿保存失敗，請勿退出，先重試保存。","更多","還沒有對話","有商品或寄賣問題，直接聯絡 GARNERIA 團隊。","暫無通知","審核和報告狀態來自實際記錄，不影響聊天未讀數。","寄賣申請","關聯商品","最多 8 張；點擊照片可查看、換封面和排序。"},
    {"Sell an item","Tell us about it","For example: a black Gucci bag, used for two years, with light corner wear. Describe known faults.","Optional","Expected price","I need a quote","Contact details","Taken from your account; editable and not public.","More details","Not sure / leave blank","Brand (optional)","Condition (optional)","A local draft is saved as you type. We contact you after review.","Add at least one item photo.","Describe the item and known faults.","Add a way to contact you.","Use a positive amount with up to two decimals, or ask for a quote.","Photo actions","Use as cover","Move earlier","Move later","Remove photo","Submitting…","Submission is not confirmed. Check review requests before proceeding. Your details are preserved.","Request received","View review requests","Contact the team","Draft could not be saved. Please retry before leaving.","More","No conversations yet","Ask the GARNERIA team about an item or consignment.","No notifications","Review and report status uses actual records; chat unread counts are separate.","Consignment request","Related item","Up to 8 photos. Tap to view, change cover or reorder."},
    {"Vender","Describe tu artículo","Por ejemplo: bolso Gucci negro con dos años de uso. Indica los defectos conocidos.","Opcional","Precio esperado","Necesito una valoración","Contacto","Datos de tu cuenta; editables y privados.","Más detalles","No sé / sin rellenar","Marca (opcional)","Estado (opcional)","Borrador local automático. Te contactamos tras revisar.","Añade una foto como mínimo.","Describe la pieza y sus defectos.","Añade un contacto.","Precio positivo con hasta dos decimales, o solicita valoración.","Opciones de foto","Usar como portada","Mover antes","Mover después","Eliminar foto","Enviando…","Envío sin confirmar. Consulta las solicitudes antes de continuar. Los datos se conservan.","Solicitud recibida","Ver solicitudes","Contactar","No se guardó el borrador. Reintenta antes de salir.","Más","Sin conversaciones","Consulta al equipo sobre productos o consignación.","Sin avisos","Estados de registros reales; no cambian los mensajes sin leer.","Solicitud","Artículo relacionado","Hasta 8 fotos. Toca para ver, ordenar o elegir portada."},
    {"Vendre","Décrivez votre article","Exemple : sac Gucci noir utilisé deux ans. Précisez les défauts connus.","Facultatif","Prix souhaité","Demander une estimation","Contact","Données de votre compte, modifiables et privées.","Autres détails","Je ne sais pas / vide","Marque (facultatif)","État (facultatif)","Brouillon local automatique. Nous vous contactons après examen.","Ajoutez au moins une photo.","Décrivez l’article et ses défauts.","Ajoutez un contact.","Montant positif avec deux décimales maximum, ou demandez une estimation.","Options de photo","Photo de couverture","Déplacer avant","Déplacer après","Supprimer","Envoi…","Envoi non confirmé. Vérifiez les demandes avant de continuer. Données conservées.","Demande reçue","Voir les demandes","Contacter l’équipe","Brouillon non enregistré. Réessayez avant de quitter.","Plus","Aucune conversation","Contactez l’équipe pour un article ou un dépôt-vente.","Aucune notification","États des dossiers réels, séparés des messages non lus.","Demande de dépôt","Article associé","8 photos maximum. Touchez pour voir, ordonner ou choisir la couverture."},
    {"Verkaufen","Artikel beschreiben","Zum Beispiel: schwarze Gucci-Tasche, zwei Jahre genutzt. Bekannte Mängel angeben.","Optional","Wunschpreis","Bitte schätzen","Kontakt","Aus Ihrem Konto, änderbar und nicht öffentlich.","Weitere Angaben","Unsicher / leer lassen","Marke (optional)","Zustand (optional)","Lokaler Entwurf wird gespeichert. Kontakt nach Prüfung.","Mindestens ein Artikelfoto hinzufügen.","Artikel und bekannte Mängel beschreiben.","Kontaktmöglichkeit ergänzen.","Positiver Betrag mit höchstens zwei Dezimalstellen oder Schätzung anfordern.","Fotooptionen","Als Titelbild","Nach vorne","Nach hinten","Foto entfernen","Wird gesendet…","Versand unbestätigt. Anträge vor weiteren Schritten prüfen. Angaben bleiben erhalten.","Antrag erhalten","Anträge ansehen","Team kontaktieren","Entwurf nicht gespeichert. Vor Verlassen erneut versuchen.","Mehr","Noch keine Gespräche","Fragen zu Artikeln oder Kommission an das Team senden.","Keine Hinweise","Status aus echten Einträgen, getrennt von ungelesenen Nachrichten.","Kommissionsantrag","Zugehöriger Artikel","Bis zu 8 Fotos. Tippen zum Ansehen, Sortieren oder Titelbild wählen."}};

    /**
     * Example: get("fr", "price") finds row 4 and column 4 and returns "Prix souhaité". get("it",
     * "price") falls back to row 2 and returns "Expected price".
     */
    static String get(String lang, String key) {
        // indexOf yields -1 for any code not in the list, including null, so the row is checked
        // before it is used as an index.
        int row = Arrays.asList("cn", "zh", "en", "es", "fr", "de").indexOf(lang);
        int col = Arrays.asList(KEYS).indexOf(key);
        // An unknown key is returned unchanged, so a missing entry shows the raw key instead of
        // failing. A null key also ends here and returns null.
        if (col < 0) return key;
        // A row of -1 is replaced by 2, the en row.
        return WORDS[row >= 0 ? row : 2][col];
    }

    /**
     * This text is not in KEYS, so it can be reached only through this method and not through get.
     */
    static String priceEntry(String lang) {
        return choose(lang, "填写期望价", "填寫期望價", "Enter a price", "Indicar precio", "Indiquer un prix", "Preis angeben");
    }

    /**
     * Like priceEntry, this passes all six translations to choose in the cn, zh, en, es, fr, de
     * order.
     */
    static String retry(String lang) {
        return choose(lang, "重试提交同一申请", "重試提交同一申請", "Retry this request", "Reintentar solicitud", "Réessayer cette demande", "Diesen Antrag erneut senden");
    }

    /**
     * The arguments are placed into an array by position, so callers must pass them in the same
     * language order get uses. An unknown or null lang returns the en argument.
     */
    static String choose(String lang, String cn, String zh, String en, String es, String fr, String de) {
        int row = Arrays.asList("cn", "zh", "en", "es", "fr", "de").indexOf(lang);
        return new String[]{cn, zh, en, es, fr, de}[row >= 0 ? row : 2];
    }

    /**
     * Private constructor, because the class is used only through its static members.
     */
    private DetailCopy() {}
}
