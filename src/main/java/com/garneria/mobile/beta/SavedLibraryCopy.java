/*
 * Holds the saved-items screen's user-facing text in six languages and looks up one string by
 * language code and key. A static initializer fills a shared map once, when the class first loads,
 * with one array per key whose positions follow a fixed language order. After that, t only reads
 * the map. It picks the array slot for the language, and uses English for codes it does not know.
 * If the key itself is unknown, it returns the key unchanged.
 */
package com.garneria.mobile.beta;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Static-only lookup table; the private constructor below stops instances, so callers use t
 * directly.
 */
final class SavedLibraryCopy {
    /**
     * Maps each message key to its translations. Array positions 0 to 5 match the language list in
     * t: cn, zh, en, es, fr, de. The map is filled only inside the static block, since put is
     * private, and later calls only read it.
     */
    private static final Map<String, String[]> WORDS = new HashMap<>();

    static {
        // Each put must pass exactly six values in the order cn, zh, en, es, fr, de. t indexes the
        // array without checking its length, so a shorter entry would fail for the later
        // languages, and swapping two values would show the wrong language.
        put("emptyTitle", "留住你的心动", "留住你的心動", "Keep what catches your eye", "Guarda lo que te inspira", "Gardez vos coups de cœur", "Bewahren Sie Ihre Favoriten");
        put("noMatchTitle", "换个关键词试试", "換個關鍵詞試試", "Try another search", "Prueba otra búsqueda", "Essayez une autre recherche", "Versuchen Sie eine andere Suche");
        put("local", "本机收藏", "本機收藏", "On this device", "En este dispositivo", "Sur cet appareil", "Auf diesem Gerät");
        put("account", "账号收藏", "帳號收藏", "In your account", "En tu cuenta", "Sur votre compte", "Im Konto");
        put("search", "搜索收藏名称或品牌", "搜尋收藏名稱或品牌", "Search saved names or brands", "Buscar nombre o marca", "Rechercher un nom ou une marque", "Gespeicherten Namen oder Marke suchen");
        put("all", "全部", "全部", "All", "Todos", "Tous", "Alle");
        put("product", "商品", "商品", "Items", "Artículos", "Articles", "Produkte");
        put("article", "文章", "文章", "Guides", "Guías", "Guides", "Ratgeber");
        put("other", "其它内容", "其他內容", "Other content", "Otro contenido", "Autres contenus", "Andere Inhalte");
        // The localNote and accountNote texts explain how device saves and account saves are
        // stored apart. Changing one of these notes in one language but not the others leaves the
        // languages telling users different things.
        put("localNote", "本机收藏不随账号切换；卸载或清除APP数据会丢失。", "本機收藏不隨帳號切換；解除安裝或清除APP資料會遺失。", "Device saves are shared on this device. Uninstalling or clearing app data removes them.", "Se comparten en este dispositivo. Desinstalar o borrar datos los elimina.", "Partagés sur cet appareil. Désinstaller ou effacer les données les supprime.", "Auf diesem Gerät gemeinsam gespeichert. Deinstallation oder Datenlöschung entfernt sie.");
        put("accountNote", "只显示当前账号本次载入的收藏。本机收藏可按需同步。", "只顯示目前帳號本次載入的收藏。本機收藏可按需同步。", "Loaded saves for your current account. You can sync device saves when needed.", "Guardados cargados de tu cuenta actual. Puedes sincronizar los del dispositivo.", "Favoris chargés du compte actuel. Vous pouvez synchroniser ceux de l’appareil.", "Geladene Favoriten des aktuellen Kontos. Gerätefavoriten lassen sich bei Bedarf synchronisieren.");
        // The pattern is returned unformatted; the caller fills it. Positional specifiers %1$d and
        // %2$d bind arguments by index rather than by where they appear, so a translation could
        // move the numbers around. For example, String.format(t("en", "count"), 3, 12) gives "3
        // matches / 12 loaded".
        put("count", "符合 %1$d / 本次载入 %2$d 条", "符合 %1$d / 本次載入 %2$d 項", "%1$d matches / %2$d loaded", "%1$d coincidencias / %2$d cargados", "%1$d résultats / %2$d chargés", "%1$d Treffer / %2$d geladen");
        put("empty", "还没有收藏，去目录看看。", "尚未有收藏，前往目錄看看。", "No saves yet. Explore the catalogue.", "Aún no hay guardados. Explora el catálogo.", "Aucun favori. Explorez le catalogue.", "Noch keine Favoriten. Entdecken Sie den Katalog.");
        put("noMatch", "没有符合此筛选或搜索的收藏。", "沒有符合此篩選或搜尋的收藏。", "No saves match this filter or search.", "Ningún guardado coincide.", "Aucun favori ne correspond.", "Keine passenden Favoriten.");
        // Several messages state that existing saves are kept on failure or when space runs out. A
        // translation must keep that promise, not just a general error.
        put("capacity", "本机收藏已满或资料较大，请先整理。原有收藏不会自动移除。", "本機收藏已滿或資料較大，請先整理。原有收藏不會自動移除。", "Device saves are full or too large. Manage them first. Existing saves are never removed automatically.", "El espacio está lleno. Organiza los guardados; no se elimina ninguno automáticamente.", "Espace plein ou données volumineuses. Gérez les favoris ; aucun n’est supprimé automatiquement.", "Gerätespeicher voll oder Daten zu groß. Favoriten ordnen; bestehende werden nicht automatisch entfernt.");
        put("manage", "整理收藏", "整理收藏", "Manage saves", "Organizar guardados", "Gérer les favoris", "Favoriten verwalten");
        put("readError", "暂时无法读取收藏，原资料仍保留。请重试。", "暫時無法讀取收藏，原資料仍保留。請重試。", "Saves could not be read. Existing data is retained. Retry.", "No se pueden leer. Se conservan los datos. Reintenta.", "Lecture impossible. Les données sont conservées. Réessayez.", "Favoriten nicht lesbar. Daten bleiben erhalten. Erneut versuchen.");
        put("saveError", "收藏未能保存，原资料仍保留。请重试。", "收藏未能儲存，原資料仍保留。請重試。", "Save failed. Existing data is retained. Retry.", "No se pudo guardar. Se conservan los datos. Reintenta.", "Enregistrement impossible. Les données sont conservées. Réessayez.", "Speichern fehlgeschlagen. Daten bleiben erhalten. Erneut versuchen.");
        put("changed", "收藏已在别处更改，最新内容已保留。请重新核对。", "收藏已在別處變更，最新內容已保留。請重新核對。", "This save changed elsewhere. The latest details were kept. Review again.", "Se modificó en otra vista. Se conservaron los datos recientes. Revísalo.", "Favori modifié ailleurs. Les dernières données sont conservées. Vérifiez à nouveau.", "Anderweitig geändert. Die neuesten Angaben bleiben erhalten. Erneut prüfen.");
        put("removeLocal", "移除此本机收藏？不会删除商品或文章。", "移除此本機收藏？不會刪除商品或文章。", "Remove this device save? The item or guide is not deleted.", "¿Eliminar este guardado local? No borra el artículo o la guía.", "Retirer ce favori local ? L’article ou le guide ne sera pas supprimé.", "Diesen Gerätefavoriten entfernen? Produkt oder Ratgeber werden nicht gelöscht.");
        // This text states that removing an account save also removes the unchanged device copy
        // and keeps newer device data. Translations must describe the same two-part outcome as the
        // English.
        put("removeAccount", "移除此账号收藏？若本机仍是页面所见的同一份收藏，会一并移除；后来保存或无法核对的资料会保留。", "移除此帳號收藏？若本機仍是頁面所見的同一份收藏，會一併移除；其後儲存或無法核對的資料會保留。", "Remove this account save? The unchanged device copy is removed too. Newer or unreadable device data is retained.", "¿Eliminar de la cuenta? También la copia local coincidente; se conserva si se guardó de nuevo después.", "Retirer du compte et la copie locale correspondante ? Un favori réenregistré plus tard est conservé.", "Aus dem Konto und passende Gerätekopie entfernen? Später neu gespeicherte Inhalte bleiben erhalten.");
        put("removed", "已移除这条收藏。", "已移除此項收藏。", "Save removed.", "Guardado eliminado.", "Favori retiré.", "Favorit entfernt.");
        put("savedPrice", "收藏时价格", "收藏時價格", "Price when saved", "Precio al guardar", "Prix enregistré", "Preis beim Speichern");
        put("help", "说明", "說明", "Info", "Info", "Infos", "Info");
        // The limit of 80 appears as a literal in every language's text, so changing the limit
        // means editing all six strings.
        put("helpBody", "本机最多保留80条收藏，不会自动挤走旧内容。账号收藏与本机收藏分别保存；只有当前登录账号可同步。收藏时的价格与在售状态仅供回看，打开商品后请核对最新资料。", "本機最多保留80項收藏，不會自動移除舊內容。帳號收藏與本機收藏分別儲存；只可同步至目前登入帳號。收藏時的價格與在售狀態僅供回看，開啟商品後請核對最新資料。", "Up to 80 device saves; older entries are never evicted. Device and account saves are separate. Sync only uses the signed-in account. Saved prices and availability are snapshots; open the item to check current details.", "Hasta 80 guardados locales, sin expulsar los anteriores. Cuenta y dispositivo se guardan aparte. La sincronización usa tu cuenta actual. Abre el artículo para confirmar precio y disponibilidad.", "Jusqu’à 80 favoris locaux, sans suppression automatique. Compte et appareil sont séparés. La synchronisation utilise le compte connecté. Ouvrez l’article pour vérifier prix et disponibilité.", "Bis zu 80 Gerätefavoriten ohne automatisches Verdrängen. Konto und Gerät sind getrennt. Synchronisierung nur mit dem angemeldeten Konto. Aktuellen Preis und Verfügbarkeit im Produkt prüfen.");
        put("syncConfirm", "将此设备当前收藏同步至当前登录账号？离开此页会停止剩余同步，已完成的不会撤销。", "將此設備目前收藏同步至目前登入帳號？離開此頁會停止其餘同步，已完成的操作不會撤銷。", "Sync current device saves to the signed-in account? Leaving stops remaining work; completed saves are retained.", "¿Sincronizar con tu cuenta actual? Salir detiene lo pendiente; se conserva lo completado.", "Synchroniser avec le compte connecté ? Quitter arrête le reste et conserve les favoris déjà synchronisés.", "Gerätefavoriten mit dem angemeldeten Konto synchronisieren? Verlassen stoppt den Rest; bereits gespeicherte bleiben erhalten.");
        put("syncProgress", "正在同步 %1$d / %2$d", "正在同步 %1$d / %2$d", "Syncing %1$d / %2$d", "Sincronizando %1$d / %2$d", "Synchronisation %1$d / %2$d", "Synchronisierung %1$d / %2$d");
        put("uncertain", "结果尚未确认，部分操作可能已完成。请刷新账号收藏核对。", "結果尚未確認，部分操作可能已完成。請重新整理帳號收藏核對。", "The result is unconfirmed; some changes may have completed. Refresh account saves to check.", "Resultado sin confirmar; puede haber cambios completos. Actualiza la cuenta para comprobarlo.", "Résultat non confirmé ; certains changements ont pu aboutir. Actualisez les favoris du compte.", "Ergebnis unbestätigt; einige Änderungen können erfolgt sein. Kontofavoriten zur Prüfung aktualisieren.");
        // Unlike count, this pattern has a single plain %d, so the caller supplies one integer
        // argument.
        put("previousCount", "上次载入 %d 条收藏", "上次載入 %d 項收藏", "%d saves from the last load", "%d guardados de la última carga", "%d favoris du dernier chargement", "%d Favoriten vom letzten Laden");
        put("browse", "浏览目录", "瀏覽目錄", "Explore catalogue", "Explorar catálogo", "Explorer le catalogue", "Katalog entdecken");
        put("accountRemovedLocalKept", "账号收藏已移除；本机资料未能更改，原收藏仍保留。", "帳號收藏已移除；本機資料未能變更，原收藏仍保留。", "Account save removed. Device data could not be changed; the original save is retained.", "Eliminado de la cuenta. No cambió la copia local; se conserva.", "Favori retiré du compte. La copie locale n’a pas pu être modifiée et reste conservée.", "Aus dem Konto entfernt. Gerätekopie unverändert und erhalten.");
        put("accountChanged", "账号或语言已更改，请返回后重新打开收藏。", "帳號或語言已變更，請返回後重新開啟收藏。", "Account or language changed. Go back and reopen saves.", "Cambió la cuenta o el idioma. Vuelve a abrir los guardados.", "Compte ou langue modifié. Revenez et rouvrez les favoris.", "Konto oder Sprache geändert. Zurückgehen und Favoriten erneut öffnen.");
        put("invalidLink", "此收藏链接暂时不可用。原收藏仍保留，可自行移除。", "此收藏連結暫時無法使用。原收藏仍保留，可自行移除。", "This saved link is unavailable. The save is retained and can be removed.", "Este enlace no está disponible. El guardado se conserva y puedes eliminarlo.", "Lien indisponible. Le favori est conservé ; vous pouvez le retirer.", "Dieser gespeicherte Link ist nicht verfügbar. Der Favorit bleibt erhalten und kann entfernt werden.");
        // Used as a label when saved content has no title of its own, so it is kept generic.
        put("missingTitle", "已保存内容", "已儲存內容", "Saved content", "Contenido guardado", "Contenu enregistré", "Gespeicherter Inhalt");
    }

    /**
     * A repeated key replaces the earlier array, because HashMap.put overwrites. The values become
     * the stored array as passed by the varargs call.
     */
    private static void put(String key, String... values) {
        WORDS.put(key, values);
    }

    /**
     * Resolves a key in two steps: first the key's array, then the slot for the language. Both
     * misses fall back, so no call ever returns null for a non-null key.
     */
    static String t(String language, String key) {
        String[] values = WORDS.get(key);
        // An unknown key returns the key text itself. A typo then shows up on screen as the raw
        // key instead of throwing an error.
        if (values == null) {
            return key;
        }
        // Values are ordered by this language list; unknown languages fall back to English.
        int index = Arrays.asList("cn", "zh", "en", "es", "fr", "de").indexOf(language);
        // A result of -1 is replaced by 2, the English slot. For example, t("ja", "manage")
        // returns "Manage saves".
        return values[index >= 0 ? index : 2];
    }

    /**
     * Private and empty so the class cannot be created. All use goes through the static t.
     */
    private SavedLibraryCopy() {
    }
}
