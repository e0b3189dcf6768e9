/*
 * Holds the text of a drafts screen in six languages and looks it up by key. The static block
 * fills one shared map from keys to arrays of translations when the class loads. The method t then
 * picks one element of an array by where a language code sits in a fixed list. Entries are only
 * added during class loading, because put is private and is called only from the static block.
 */
package com.garneria.mobile.beta;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class ListingDraftCopy {
    /**
     * Maps each text key to its translations, in the order of the language list in t: two Chinese
     * variants, then English, Spanish, French and German.
     */
    private static final Map<String, String[]> WORDS = new HashMap<>();

    static {
        // Each call's argument order must match the language list in t. A value placed out of
        // order shows up under the wrong language, and a shorter array makes t throw for the
        // missing positions.
        put("nav","草稿箱","草稿箱","Drafts","Borradores","Brouillons","Entwürfe");
        put("title","本机草稿","本機草稿","On-device drafts","Borradores locales","Brouillons sur cet appareil","Entwürfe auf diesem Gerät");
        put("intro","集中整理尚未完成的商品和入驻资料。","集中整理尚未完成的商品及入駐資料。","Keep unfinished items and seller applications together.","Organiza artículos y solicitudes de vendedor sin terminar.","Retrouvez les articles et demandes vendeur à terminer.","Unfertige Artikel und Verkäuferanträge an einem Ort.");
        put("local","仅保存在本机；卸载或清除APP数据会丢失。","只儲存在本機；解除安裝或清除APP資料會遺失。","Stored only on this device. Uninstalling or clearing app data removes drafts.","Solo en este dispositivo. Desinstalar o borrar datos elimina los borradores.","Uniquement sur cet appareil. Désinstaller ou effacer les données supprime les brouillons.","Nur auf diesem Gerät. Deinstallation oder Datenlöschung entfernt die Entwürfe.");
        put("help","说明","說明","Info","Info","Infos","Info");
        put("search","搜索名称、品牌或草稿内容","搜尋名稱、品牌或草稿內容","Search name, brand or draft text","Buscar nombre, marca o texto","Rechercher nom, marque ou texte","Name, Marke oder Text suchen");
        put("all","全部","全部","All","Todos","Tous","Alle");
        put("editable","未提交","未提交","Not submitted","Sin enviar","Non envoyés","Nicht gesendet");
        put("pending","待确认","待確認","To verify","Por verificar","À vérifier","Unbestätigt");
        put("unreadable","暂不可读取","暫時無法讀取","Unreadable","Ilegibles","Illisibles","Nicht lesbar");
        // This value is a format pattern rather than finished text, and t returns it unformatted.
        // It needs two integer arguments when formatted: the draft count, then the limit. For
        // example, with 3 and 20 it gives "3 drafts · limit 20".
        put("count","%1$d 份草稿 · 上限 %2$d 份","%1$d 份草稿 · 上限 %2$d 份","%1$d drafts · limit %2$d","%1$d borradores · límite %2$d","%1$d brouillons · limite %2$d","%1$d Entwürfe · Grenze %2$d");
        put("item","商品草稿","商品草稿","Item draft","Artículo","Article","Artikelentwurf");
        put("merchant","入驻资料","入駐資料","Seller application","Solicitud de vendedor","Demande vendeur","Verkäuferantrag");
        put("pendingHelp","提交结果尚未确认。请先核对原请求；不会因打开草稿再次提交，也不能直接移除。","提交結果尚未確認。請先核對原請求；開啟草稿不會再次提交，也不能直接移除。","The submission result is unconfirmed. Check the original request first. Opening a draft never resubmits it; direct removal is unavailable.","Resultado sin confirmar. Revisa la solicitud original. Abrir no reenvía; no se puede eliminar directamente.","Résultat non confirmé. Vérifiez la demande d’origine. Ouvrir ne renvoie rien ; suppression directe indisponible.","Ergebnis unbestätigt. Zuerst die ursprüngliche Anfrage prüfen. Öffnen sendet nicht erneut; direktes Entfernen ist gesperrt.");
        put("verify","核对提交","核對提交","Check submission","Verificar envío","Vérifier l’envoi","Einreichung prüfen");
        put("refresh","刷新草稿","重新整理草稿","Refresh drafts","Actualizar borradores","Actualiser les brouillons","Entwürfe aktualisieren");
        put("empty","尚无本机草稿，可先新建商品。","尚無本機草稿，可先新增商品。","No drafts on this device. Start with a new item.","No hay borradores locales. Crea un artículo.","Aucun brouillon sur cet appareil. Créez un article.","Keine lokalen Entwürfe. Beginnen Sie mit einem neuen Artikel.");
        put("noMatch","这个分组或搜索下没有草稿。","此分組或搜尋下沒有草稿。","No drafts match this filter or search.","Ningún borrador coincide.","Aucun brouillon ne correspond.","Keine passenden Entwürfe.");
        put("loadError","暂时无法读取草稿，原资料仍保留。请重试。","暫時無法讀取草稿，原資料仍保留。請重試。","Drafts could not be read. Saved details are retained. Retry.","No se pudieron leer. Se conservan los datos. Reintenta.","Lecture impossible. Les données sont conservées. Réessayez.","Entwürfe nicht lesbar. Gespeicherte Daten bleiben erhalten. Erneut versuchen.");
        put("changed","草稿内容或状态已变化，最新资料已保留。请重新核对。","草稿內容或狀態已變更，最新資料已保留。請重新核對。","Draft content or status changed. The latest details were kept. Review again.","El borrador cambió. Se conservaron los datos más recientes. Revísalo.","Le brouillon a changé. Les dernières données sont conservées. Vérifiez à nouveau.","Inhalt oder Status geändert. Die neuesten Angaben bleiben erhalten. Erneut prüfen.");
        put("editorChanged","此草稿已在别处更新或移除，当前文字不会覆盖新资料。请返回草稿箱核对。","此草稿已在別處更新或移除，目前文字不會覆蓋新資料。請返回草稿箱核對。","This draft was updated or removed elsewhere. Current text will not overwrite newer details. Return to drafts to review.","Actualizado o eliminado en otra vista. El texto actual no sobrescribe datos nuevos. Vuelve a borradores.","Modifié ou supprimé ailleurs. Ce texte n’écrasera pas les nouvelles données. Revenez aux brouillons.","Anderweitig geändert oder entfernt. Der aktuelle Text überschreibt keine neueren Daten. Entwürfe erneut öffnen.");
        put("removed","已移除此本机草稿。","已移除此本機草稿。","Local draft removed.","Borrador local eliminado.","Brouillon local supprimé.","Lokaler Entwurf entfernt.");
        put("removeConfirm","移除此草稿及其本机照片？此操作不取消已经提交的申请。","移除此草稿及其本機照片？此操作不會取消已提交的申請。","Remove this draft and its local photos? This does not cancel any submitted application.","¿Eliminar el borrador y sus fotos locales? No cancela solicitudes enviadas.","Supprimer ce brouillon et ses photos locales ? Cela n’annule aucune demande envoyée.","Diesen Entwurf mit lokalen Fotos entfernen? Bereits gesendete Anträge bleiben bestehen.");
        put("currencyMissing","币种待填写","幣種待填寫","Currency needed","Falta moneda","Devise à renseigner","Währung fehlt");
        put("transferBusy","正在传输，请先处理上传记录，再整理草稿。","正在傳輸，請先處理上傳記錄，再整理草稿。","A transfer is running. Check uploads before organizing drafts.","Hay una transferencia activa. Revisa las cargas antes de organizar borradores.","Un transfert est en cours. Consultez les téléversements avant de ranger les brouillons.","Eine Übertragung läuft. Zuerst die Uploads prüfen, dann Entwürfe ordnen.");
        put("accountChanged","账号或语言已更改，请返回后重新打开草稿箱。","帳號或語言已變更，請返回後重新開啟草稿箱。","Account or language changed. Go back and reopen drafts.","Cambió la cuenta o el idioma. Vuelve a abrir borradores.","Compte ou langue modifié. Revenez et rouvrez les brouillons.","Konto oder Sprache geändert. Zurückgehen und Entwürfe erneut öffnen.");
    }

    /**
     * Stores the varargs array itself as the value. Reusing a key replaces the earlier entry, so
     * the last put for a key wins.
     */
    private static void put(String key, String... values) { WORDS.put(key, values); }
    // Unknown keys come back unchanged; unknown languages fall back to English.
    static String t(String language, String key) {
        // A key with no entry yields null here, which is what triggers the early return below.
        String[] values = WORDS.get(key);
        if (values == null) return key;
        // Position in this list is the array index, so "cn" is 0, "en" is 2 and "de" is 5.
        // Matching is exact and case-sensitive: "EN" or "en-US" is not found. A null language also
        // gives -1, because the list's indexOf compares with equals.
        int index = Arrays.asList("cn", "zh", "en", "es", "fr", "de").indexOf(language);
        // Any index of -1 falls back to 2, the English column. For example, t("fr", "refresh")
        // finds index 4 and returns "Actualiser les brouillons", while t("ja", "nav") gets -1 and
        // returns "Drafts".
        return values[index >= 0 ? index : 2];
    }
    /**
     * The private constructor blocks instances, so all use goes through the static lookup.
     */
    private ListingDraftCopy() {}
}
