/*
 * Returns the localized user-facing text for the photo correction review screen, given a locale
 * and a short key. copyFor switches on the key and passes the text in six languages to pick, which
 * hands them to DetailCopy.choose to select one by locale. The variants go in a fixed order:
 * Simplified Chinese, Traditional Chinese, English, Spanish, French, German. The class holds no
 * state, so its methods can be called from any place in any order. Keys cover labels, buttons,
 * status names and notices about drafts, submissions and receipts. A key with no matching case
 * throws instead of returning a fallback.
 */
package com.garneria.mobile.beta;

/**
 * Static-only holder with no fields; the private constructor further down keeps callers from
 * creating instances.
 */
final class CorrectionCopy {
    /**
     * Each case returns whatever pick yields for the same six-slot argument order, so adding a key
     * means adding one case with all six variants in that order. The locale value is passed
     * through unchanged; this method never reads it.
     */
    static String copyFor(String locale, String key) {
        // Java switches on String by exact, case-sensitive match, so "Title" or "title " reaches
        // the default branch and throws. A null key throws a NullPointerException here, before any
        // case is tried.
        switch (key) {
            case "title":
                // Heading for the screen, in six language variants.
                return pick(locale, "照片复核", "照片覆核", "Photo review", "Revisión de fotos",
                        "Vérification photo", "Fotoprüfung");
            case "intro":
                // Tells the user that the platform reviews suggestions, and that this is not a
                // certificate of authenticity.
                return pick(locale, "对照原图，补充你观察到的细节。平台会复核建议，这不代表真伪认证。",
                        "對照原圖，補充你觀察到的細節。平台會覆核建議，這不代表真偽認證。",
                        "Describe the details you can see in the original photo. The platform reviews suggestions; this is not an authenticity certificate.",
                        "Describe los detalles visibles en la foto original. La plataforma revisa las sugerencias; esto no es un certificado de autenticidad.",
                        "Décrivez les détails visibles sur la photo d’origine. La plateforme vérifie les suggestions ; il ne s’agit pas d’un certificat d’authenticité.",
                        "Beschreibe sichtbare Details im Originalfoto. Die Plattform prüft Vorschläge; dies ist kein Echtheitszertifikat.");
            case "local":
                // Notice that drafts are kept only on the device and are not sent on their own.
                // The text claims the drafts are encrypted, so it has to change if the way drafts
                // are stored changes.
                return pick(locale,
                        "草稿仅加密保存在本机；卸载或清除 APP 数据会丢失。不会自动提交。",
                        "草稿僅加密保存在本機；解除安裝或清除 APP 資料會遺失。不會自動提交。",
                        "Drafts are encrypted on this device. Uninstalling or clearing app data removes them. They are never sent automatically.",
                        "Los borradores se cifran en este dispositivo. Se pierden al desinstalar o borrar los datos de la app. Nunca se envían automáticamente.",
                        "Les brouillons sont chiffrés sur cet appareil. Désinstaller ou effacer les données de l’app les supprime. Ils ne sont jamais envoyés automatiquement.",
                        "Entwürfe werden auf diesem Gerät verschlüsselt. Deinstallation oder Löschen der App-Daten entfernt sie. Sie werden nie automatisch gesendet.");
            case "form":
                return pick(locale, "补充观察", "補充觀察", "Your observation", "Tu observación",
                        "Votre observation", "Deine Beobachtung");
            case "part":
                // Both Chinese slots hold the same characters; each slot still needs a value
                // because pick takes all six.
                return pick(locale, "部位", "部位", "Part", "Zona", "Partie", "Bereich");
            case "photo":
                return pick(locale, "照片编号", "照片編號", "Photo number", "Número de foto",
                        "Numéro de photo", "Fotonummer");
            case "value":
                // The French text matches the English text; each slot still needs its own entry.
                return pick(locale, "纠正内容", "修正內容", "Correction", "Corrección", "Correction",
                        "Korrektur");
            case "reason":
                return pick(locale, "原图依据", "原圖依據", "Evidence in the photo",
                        "Indicios en la foto", "Éléments visibles sur la photo", "Beleg im Foto");
            case "saved":
                return pick(locale, "草稿已保存在本机", "草稿已儲存在本機", "Draft saved on this device",
                        "Borrador guardado en este dispositivo", "Brouillon enregistré sur cet appareil",
                        "Entwurf auf diesem Gerät gespeichert");
            case "clearNote":
                // Explains that clearing removes the local text and the submission receipt but
                // does not withdraw anything the server already has. It also asks the user to
                // check progress first when the result is unconfirmed, so the same suggestion is
                // not sent twice.
                return pick(locale,
                        "只清除本机填写内容及提交凭据，不会撤回服务器已收到的建议。若结果未确认，请先查看复核进度，避免重复提交。",
                        "只清除本機填寫內容及提交憑據，不會撤回伺服器已收到的建議。若結果未確認，請先查看覆核進度，避免重複提交。",
                        "This clears local text and the submission receipt. It does not withdraw suggestions already received by the server. Check review progress first if the result is unconfirmed to avoid duplicates.",
                        "Se borran el texto y el comprobante locales. Las sugerencias recibidas por el servidor no se retiran. Si el resultado no está confirmado, comprueba primero el estado para evitar duplicados.",
                        "Le texte et le justificatif locaux seront effacés. Les suggestions déjà reçues par le serveur ne seront pas retirées. Si le résultat est incertain, consultez d’abord le suivi pour éviter les doublons.",
                        "Dies löscht lokalen Text und Sendebeleg. Bereits empfangene Vorschläge werden nicht zurückgezogen. Prüfe bei unbestätigtem Ergebnis zuerst den Verlauf, um doppelte Vorschläge zu vermeiden.");
            case "sending":
                // Shown while a submission is in progress, as opposed to "sent", which reports
                // that it is done.
                return pick(locale, "正在提交…", "正在提交…", "Submitting…", "Enviando…",
                        "Envoi en cours…", "Wird gesendet…");
            case "submit":
                return pick(locale, "提交复核", "提交覆核", "Submit for review", "Enviar a revisión",
                        "Envoyer pour vérification", "Zur Prüfung senden");
            case "sent":
                return pick(locale, "已提交，等待平台对照原图复核。",
                        "已提交，等待平台對照原圖覆核。",
                        "Submitted for a review against the original photo.",
                        "Enviado para revisión con la foto original.",
                        "Envoyé pour vérification avec la photo d’origine.",
                        "Zur Prüfung anhand des Originalfotos gesendet.");
            case "clear":
                return pick(locale, "清除本机草稿", "清除本機草稿", "Clear local draft",
                        "Borrar borrador local", "Effacer le brouillon local",
                        "Lokalen Entwurf löschen");
            case "invalid":
                // The message states the accepted input rules: photo number from 1 to 30, all four
                // fields filled, and no angle brackets or control characters. If the input rules
                // change, all six variants must change with them.
                return pick(locale,
                        "请填写 1–30 的照片编号、部位、纠正内容和原图依据；请勿输入尖括号或控制字符。",
                        "請填寫 1–30 的照片編號、部位、修正內容和原圖依據；請勿輸入尖括號或控制字元。",
                        "Enter a photo number from 1–30, part, correction and photo evidence. Avoid angle brackets and control characters.",
                        "Introduce un número de foto del 1 al 30, zona, corrección e indicios. Evita los signos < y > y los caracteres de control.",
                        "Indiquez un numéro de photo de 1 à 30, la partie, la correction et les éléments visibles. Évitez les chevrons et les caractères de contrôle.",
                        "Gib Fotonummer 1–30, Bereich, Korrektur und Fotobeleg ein. Vermeide spitze Klammern und Steuerzeichen.");
            case "refresh":
                return pick(locale, "刷新进度", "重新整理進度", "Refresh progress", "Actualizar estado",
                        "Actualiser le suivi", "Status aktualisieren");
            case "history":
                return pick(locale, "复核进度", "覆核進度", "Review progress", "Estado de revisión",
                        "Suivi de la vérification", "Prüfstatus");
            case "loading":
                return pick(locale, "正在读取进度…", "正在讀取進度…", "Loading review history…",
                        "Cargando revisiones…", "Chargement des vérifications…",
                        "Prüfverlauf wird geladen…");
            case "historyFailed":
                // States that a failed refresh keeps the records already shown, so the text relies
                // on the history list staying as it was when loading fails.
                return pick(locale, "暂时无法刷新进度，已显示的记录会保留。",
                        "暫時無法重新整理進度，已顯示的記錄會保留。",
                        "The history could not be refreshed. Previously displayed records remain visible.",
                        "No se pudo actualizar el historial. Los registros mostrados se conservan.",
                        "Impossible d’actualiser le suivi. Les éléments déjà affichés restent visibles.",
                        "Der Verlauf konnte nicht aktualisiert werden. Bereits angezeigte Einträge bleiben sichtbar.");
            case "empty":
                return pick(locale, "暂无复核记录", "暫無覆核記錄", "No corrections yet",
                        "Aún no hay correcciones", "Aucune correction pour le moment",
                        "Noch keine Korrekturvorschläge");
            case "missing":
                // Shown when the local access receipt for a report is unavailable. The only way
                // out it offers is reopening from the original report.
                return pick(locale, "这份报告的本机访问凭据不可用，请从原报告重新打开。",
                        "這份報告的本機存取憑據無法使用，請從原報告重新開啟。",
                        "This report’s local access receipt is unavailable. Reopen it from the original report.",
                        "El comprobante de acceso local no está disponible. Abre de nuevo el informe original.",
                        "Le justificatif d’accès local est indisponible. Rouvrez le rapport d’origine.",
                        "Der lokale Zugriffsbeleg ist nicht verfügbar. Öffne den Originalbericht erneut.");
            case "inactive":
                return pick(locale, "本页已关闭，请从报告重新打开复核。",
                        "本頁已關閉，請從報告重新開啟覆核。",
                        "This page is inactive. Reopen photo review from the report.",
                        "Esta página está inactiva. Abre de nuevo la revisión desde el informe.",
                        "Cette page est inactive. Rouvrez la vérification depuis le rapport.",
                        "Diese Seite ist inaktiv. Öffne die Fotoprüfung erneut über den Bericht.");
            case "photos":
                return pick(locale, "查看原图", "查看原圖", "View original photos", "Ver fotos originales",
                        "Voir les photos d’origine", "Originalfotos ansehen");
            case "pending":
                // Status labels start here. Pending, approved, rejected and retired are the names
                // of review outcomes, and "unknown" below covers a status that is not yet
                // confirmed.
                return pick(locale, "待复核", "待覆核", "Pending review", "Pendiente de revisión",
                        "En attente de vérification", "Prüfung ausstehend");
            case "approved":
                return pick(locale, "已采纳", "已採納", "Accepted", "Aceptada", "Acceptée",
                        "Übernommen");
            case "rejected":
                return pick(locale, "未采纳", "未採納", "Not accepted", "No aceptada", "Non retenue",
                        "Nicht übernommen");
            case "retired":
                return pick(locale, "已停用", "已停用", "Retired", "Retirada", "Désactivée",
                        "Nicht mehr verwendet");
            case "new":
                return pick(locale, "新建一份复核", "新增一份覆核", "New correction", "Nueva corrección",
                        "Nouvelle correction", "Neuer Korrekturvorschlag");
            case "newer":
                // For the case where the earlier correction was sent but later edits stay local
                // and unsent. It keeps the sent version apart from the working draft.
                return pick(locale, "上一份已提交；你随后修改的内容仍保留在本机，尚未提交。",
                        "上一份已提交；你隨後修改的內容仍保留在本機，尚未提交。",
                        "The previous correction was submitted. Your newer changes remain on this device and have not been sent.",
                        "Se envió la corrección anterior. Los cambios posteriores siguen en este dispositivo y no se han enviado.",
                        "La correction précédente a été envoyée. Vos modifications suivantes restent sur cet appareil et n’ont pas été envoyées.",
                        "Der vorige Vorschlag wurde gesendet. Neuere Änderungen bleiben auf diesem Gerät und wurden noch nicht gesendet.");
            case "original":
                // "original" and "hideOriginal" are paired labels for showing and hiding the
                // submitted content.
                return pick(locale, "查看原提交内容", "查看原提交內容", "View original submission",
                        "Ver el envío original", "Voir l’envoi initial",
                        "Ursprünglichen Vorschlag ansehen");
            case "hideOriginal":
                return pick(locale, "收起原提交内容", "收起原提交內容", "Hide original submission",
                        "Ocultar el envío original", "Masquer l’envoi initial",
                        "Ursprünglichen Vorschlag einklappen");
            case "retry":
                return pick(locale, "重试原提交", "重試原提交", "Retry original submission",
                        "Reintentar el envío original", "Réessayer l’envoi initial",
                        "Ursprünglichen Vorschlag erneut senden");
            case "receiptFailed":
                // The server confirmed receipt, but the local receipt could not be saved. The text
                // sends the user to retry the original submission rather than create a new one,
                // which avoids duplicates.
                return pick(locale, "服务器已确认，但本机提交凭据尚未保存。请重试原提交核对，勿新建重复内容。",
                        "伺服器已確認，但本機提交憑據尚未儲存。請重試原提交核對，勿新增重複內容。",
                        "The server confirmed receipt, but it could not be saved locally. Retry the original submission to verify it before creating another.",
                        "El servidor confirmó la recepción, pero no se pudo guardar localmente. Reintenta el envío original antes de crear otro.",
                        "Le serveur a confirmé la réception, mais elle n’a pas pu être enregistrée ici. Réessayez l’envoi initial avant d’en créer un autre.",
                        "Der Server hat den Empfang bestätigt, der lokale Beleg konnte aber nicht gespeichert werden. Prüfe den ursprünglichen Vorschlag erneut, bevor du einen neuen erstellst.");
            case "uncertain":
                // Says that retrying sends the original correction and not the newer edits. Any
                // retry logic must match this promise, or the text will mislead the user.
                return pick(locale, "尚未确认提交结果。重试会发送原来的内容，不会发送你随后修改的内容。",
                        "尚未確認提交結果。重試會傳送原來的內容，不會傳送你隨後修改的內容。",
                        "The submission result is unconfirmed. Retry sends the original correction, preserving your newer changes.",
                        "El resultado del envío no está confirmado. Reintentar envía la corrección original y conserva los cambios posteriores.",
                        "Le résultat de l’envoi n’est pas confirmé. Réessayer renvoie la correction initiale et conserve vos modifications suivantes.",
                        "Das Sendeergebnis ist unbestätigt. Erneutes Senden verwendet den ursprünglichen Vorschlag und behält neuere Änderungen.");
            case "unknown":
                return pick(locale, "状态待确认", "狀態待確認", "Status unconfirmed",
                        "Estado sin confirmar", "Statut non confirmé", "Status unbestätigt");
            case "cancel":
                return pick(locale, "取消", "取消", "Cancel", "Cancelar", "Annuler", "Abbrechen");
            case "unreadable":
                // A draft that cannot be read is kept, not overwritten. The user must clear it on
                // purpose before starting another.
                return pick(locale, "原草稿无法读取，已保留。请先清除这份本机草稿，再填写新内容。",
                        "原草稿無法讀取，已保留。請先清除這份本機草稿，再填寫新內容。",
                        "The existing draft could not be read and has been preserved. Clear this local draft explicitly before starting another.",
                        "No se pudo leer el borrador existente y se ha conservado. Bórralo explícitamente antes de crear otro.",
                        "Le brouillon existant est illisible et a été conservé. Effacez-le explicitement avant d’en créer un autre.",
                        "Der vorhandene Entwurf ist nicht lesbar und bleibt erhalten. Lösche ihn ausdrücklich, bevor du einen neuen beginnst.");
            case "saveFailed":
                // Saving failed; the input is still only on the page, so the text asks the user to
                // keep the page open and retry.
                return pick(locale, "未能保存本机草稿，当前输入仍在本页。请保留本页并重试。",
                        "未能儲存本機草稿，目前輸入仍在本頁。請保留本頁並重試。",
                        "The local draft could not be saved. Your input remains on this page. Keep it open and try again.",
                        "No se pudo guardar el borrador local. El texto sigue en esta página. Déjala abierta y vuelve a intentarlo.",
                        "Impossible d’enregistrer le brouillon local. Votre texte reste sur cette page. Gardez-la ouverte et réessayez.",
                        "Der lokale Entwurf konnte nicht gespeichert werden. Deine Eingabe bleibt auf dieser Seite. Lass sie offen und versuche es erneut.");
            default:
                // An unknown key throws instead of returning an empty or English string, so a
                // missing or misspelled key shows up at the call site. The key is included in the
                // message.
                throw new IllegalArgumentException("Unknown correction copy: " + key);
        }
    }

    /**
     * Keeps each case short and fixes the order of the six variants in one place. Swapping two
     * arguments in any case would show the wrong language, and nothing here would catch it.
     */
    private static String pick(String locale, String simplified, String traditional,
                               String english, String spanish, String french, String german) {
        // Locale matching and the choice of fallback are left entirely to DetailCopy.choose; this
        // method adds no logic of its own.
        return DetailCopy.choose(locale, simplified, traditional, english, spanish, french, german);
    }

    /**
     * Private and empty so the class cannot be instantiated; only the static methods are meant to
     * be used.
     */
    private CorrectionCopy() { }
}
