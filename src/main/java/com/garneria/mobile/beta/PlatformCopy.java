/*
 * Supplies display text for the app's labels and messages in six language variants. A caller
 * passes a language code and a label key. get turns the code into a column index, scans a fixed
 * table for the key's row and returns that row's text in the chosen column. If no row matches, it
 * returns the key itself. The class holds no state, so calls need no particular order and do not
 * affect one another.
 */
package com.garneria.mobile.beta;

/**
 * Marked final so the lookup cannot be changed by a subclass; callers reach it only through the
 * static get.
 */
final class PlatformCopy {
    /**
     * The code must not be null, since it is dereferenced with equals below. A null key matches no
     * row, because String.equals(null) is false, so it comes back as null. Each row holds the key
     * plus six translations, so the column index chosen below is always within the row.
     */
    static String get(String code, String key) {
        // Each row: key, simplified Chinese, traditional Chinese, English, Spanish, French, German
        String[][] values = {
            {"sold","已成交","已成交","Sold","Vendido","Vendu","Verkauft"},
            {"off_shelf","已下架","已下架","Off shelf","Retirado","Retiré","Nicht mehr angeboten"},
            {"manageOwn","查看我的上架与审核记录","查看我的上架與審核記錄","My listings and reviews","Mis artículos y revisiones","Mes annonces et examens","Meine Artikel und Prüfungen"},
            {"customerMessages","查看客户消息","查看客戶訊息","Customer messages","Mensajes de clientes","Messages des clients","Kundennachrichten"},
            {"afterSale","联系平台／售后咨询","聯絡平台／售後諮詢","Contact platform / after-sales","Contacto / posventa","Contact / après-vente","Plattform / Kundendienst"},
            {"transaction","成交记录","成交記錄","Transaction record","Registro de venta","Transaction","Transaktion"},
            {"continueChat","商品已停止公开展示，可在当前会话继续沟通。","商品已停止公開展示，可在目前對話繼續溝通。","Item no longer public. Continue in this conversation.","Artículo no público. Continúa en esta conversación.","Article non public. Poursuivez cette conversation.","Artikel nicht mehr öffentlich. Gespräch hier fortsetzen."},
            {"model","型号","型號","Model","Modelo","Modèle","Modell"},
            {"color","颜色","顏色","Colour","Color","Couleur","Farbe"},
            {"size","尺寸／规格","尺寸／規格","Size","Tamaño","Dimensions","Größe"},
            {"material","材质","材質","Material","Material","Matière","Material"},
            {"accessories","随附配件","隨附配件","Accessories","Accesorios","Accessoires","Zubehör"},
            {"condition","成色","成色","Condition","Estado","État","Zustand"},
            {"condition_unused","未使用","未使用","Unused","Sin usar","Non utilisé","Unbenutzt"},
            {"condition_excellent","轻微使用痕迹","輕微使用痕跡","Minor signs of use","Uso leve","Légères traces d’usage","Leichte Gebrauchsspuren"},
            {"condition_good","正常使用痕迹","正常使用痕跡","Normal signs of use","Uso normal","Traces d’usage normales","Normale Gebrauchsspuren"},
            {"condition_worn","明显使用痕迹","明顯使用痕跡","Visible wear","Desgaste visible","Usure visible","Deutliche Gebrauchsspuren"},
            {"profile","编辑个人资料","編輯個人資料","Edit profile","Editar perfil","Modifier le profil","Profil bearbeiten"},
            {"avatar","更换头像","更換頭像","Change avatar","Cambiar foto","Changer la photo","Profilbild ändern"},
            {"name","昵称","暱稱","Display name","Nombre","Nom affiché","Anzeigename"},
            {"region","所在地区","所在地區","Your region","Región","Votre région","Ihre Region"},
            {"cn","中国内地","中國內地","Mainland China","China continental","Chine continentale","Festlandchina"},
            {"hk","香港","香港","Hong Kong","Hong Kong","Hong Kong","Hongkong"},
            {"other","其他国家／地区","其他國家／地區","Other country / region","Otro país / región","Autre pays / région","Anderes Land / Region"},
            {"country","国家／地区名称","國家／地區名稱","Country / region name","País / región","Nom du pays / région","Land / Region"},
            {"currency","希望使用的报价币种","希望使用的報價幣種","Preferred quote currency","Moneda preferida","Devise souhaitée","Gewünschte Preiswährung"},
            {"save","保存并同步网站","保存並同步網站","Save and sync website","Guardar y sincronizar","Enregistrer et synchroniser","Speichern und synchronisieren"},
            {"saved","资料已同步网站账号","資料已同步網站帳號","Website profile updated","Perfil web actualizado","Profil du site mis à jour","Website-Profil aktualisiert"},
            {"retry","网络暂未连接，资料已保留，请重试。","網絡暫未連接，資料已保留，請重試。","Connection unavailable. Your edits are preserved; retry.","Sin conexión. Cambios conservados; reintenta.","Connexion indisponible. Modifications conservées.","Keine Verbindung. Änderungen bleiben erhalten."},
            {"delivery","内地、香港和海外的配送、运费、税费及最终报价，由平台客服逐笔确认。","內地、香港與海外的配送、運費、稅費及最終報價，由平台客服逐筆確認。","Platform support confirms delivery, shipping charges, taxes and final quote for your destination.","La plataforma confirma destino, envío, tasas y precio final.","L’assistance confirme destination, livraison, taxes et prix final.","Der Plattformservice bestätigt Zielort, Versand, Steuern und Endpreis."},
            {"publicConsent","我同意平台审核资料、公开审核通过的商品照片与描述，并参与商品咨询。","我同意平台審核資料、公開審核通過的商品照片與描述，並參與商品諮詢。","I agree to review, publication of approved item photos and descriptions, and platform participation in item enquiries.","Acepto la revisión, publicación de fotos y descripción aprobadas y asistencia de la plataforma.","J’accepte l’examen, la publication des photos et descriptions approuvées et l’assistance de la plateforme.","Ich stimme Prüfung, Veröffentlichung freigegebener Fotos und Angaben sowie Plattformhilfe bei Anfragen zu."},
            {"review","提交后先审核，尚未公开；通过审核并上架后，照片和商品资料同步 APP 与网页。联系方式不公开。","提交後先審核，尚未公開；通過審核並上架後，照片和資料同步 APP 與網頁。聯絡方式不公開。","Submission is private until reviewed and published. Approved item data is shared by app and website; contact details stay private.","Privado hasta revisión y publicación. App y web comparten el artículo; contacto privado.","Privé avant examen et publication. App et site partagent l’article ; contacts privés.","Bis zur Prüfung und Freigabe privat. App und Website teilen Artikeldaten; Kontakt bleibt privat."},
            {"buy","咨询购买","諮詢購買","Ask about buying","Consultar compra","Demander à acheter","Kauf anfragen"},
            {"quote","报价待确认","報價待確認","Request a quote","Solicitar precio","Demander un devis","Preis anfragen"},
            {"amount","原币种报价，最终价格由客服确认","原幣種報價，最終價格由客服確認","Original-currency asking price; confirm final quote","Precio original; confirma precio final","Prix en devise d’origine ; devis final à confirmer","Preis in Originalwährung; Endpreis bestätigen"},
            {"seller","商家","商家","Seller","Vendedor","Vendeur","Verkäufer"},
            {"platform","平台客服","平台客服","Platform support","Atención de plataforma","Assistance plateforme","Plattformservice"},
            {"workbench","商家工作台","商家工作台","Seller workspace","Panel vendedor","Espace vendeur","Verkäuferbereich"},
            {"gallery","从相册选择","從相簿選擇","Choose a photo","Elegir foto","Choisir une photo","Foto auswählen"},
            {"avatarNotice","头像会显示在网站账号及聊天中；请不要使用身份证、付款码等敏感照片。","頭像會顯示在網站帳號與聊天中；請勿使用身份證、付款碼等敏感照片。","Your avatar is shown on your website account and chats. Do not use identity documents or payment codes.","La foto se muestra en web y chat. No uses documentos ni códigos de pago.","Photo visible sur le site et les chats. Pas de documents ni codes de paiement.","Profilbild ist auf Website und in Chats sichtbar. Keine Ausweise oder Zahlungscodes."},
            {"invalid","请填写昵称；选择海外时请填写国家／地区。","請填寫暱稱；選擇海外時請填寫國家／地區。","Enter a display name and, for other regions, your country.","Indica nombre y país para otras regiones.","Indiquez un nom et un pays pour les autres régions.","Anzeigename und bei anderen Regionen ein Land angeben."},
            {"live","商品状态已从网站更新","商品狀態已從網站更新","Item status updated from website","Estado actualizado desde web","État mis à jour du site","Artikelstatus von Website aktualisiert"}
        };
        // Turns the code into a column: cn gives simplified Chinese (1), zh traditional Chinese
        // (2), and es, fr and de give columns 4 to 6. Any other code falls back to English (3),
        // including a differently cased one, because equals is case-sensitive. For example, code
        // ja or FR both give index 3.
        int index = code.equals("cn") ? 1 : code.equals("zh") ? 2 : code.equals("es") ? 4 : code.equals("fr") ? 5 : code.equals("de") ? 6 : 3;
        // Walks the rows in table order and compares keys exactly and case-sensitively, so if a
        // key appeared twice the first row would win. Example: get("fr", "color") reaches the
        // color row, takes index 5 and returns Couleur, while get("xx", "color") returns Colour.
        for (String[] row : values) if (row[0].equals(key)) return row[index];
        // A key with no row is returned unchanged rather than as null or an empty string, so a
        // missing translation shows up on screen as its raw key. For example, get("de", "missing")
        // yields missing.
        return key;
    }

    /**
     * A private constructor prevents instances, since the class offers nothing but the static
     * lookup.
     */
    private PlatformCopy() {}
}
