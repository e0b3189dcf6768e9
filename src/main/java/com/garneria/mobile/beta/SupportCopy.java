/*
 * Maps a support-screen key and a language code to one of six fixed translations, choosing the
 * column through choose. Each case passes its strings in the fixed order Simplified Chinese,
 * Traditional Chinese, English, Spanish, French, German, and choose selects one by language code.
 * A key with no case is returned unchanged, so a missing entry shows up on screen as its raw key.
 */
package com.garneria.mobile.beta;

/**
 * Localised strings for the support screens.
 *
 * <p>Language packs: {@code cn} is Simplified, {@code zh} Traditional.
 * English is the fallback column.</p>
 */
final class SupportCopy {
    static String get(String lang, String key) {
        // The match is on exact, case-sensitive strings, so "ItemTitle" would fall to the default;
        // a null key makes the switch throw.
        switch (key) {
            case "itemTitle":
                return choose(lang,
                        "正在咨询的商品", "正在諮詢的商品", "About this item",
                        "Sobre este artículo", "À propos de cet article",
                        "Zu diesem Artikel");
            case "chatAction":
                return choose(lang,
                        "开始咨询", "開始諮詢", "Start a conversation",
                        "Iniciar consulta", "Commencer la discussion", "Gespräch beginnen");
            case "chatTitle":
                return choose(lang,
                        "APP 内咨询", "APP 內諮詢", "Chat in the app",
                        "Chat en la app", "Discuter dans l’app", "Chat in der App");
            // Its English wording asks the reader to sign in first, while chatBodySigned omits
            // that step; callers decide which one applies.
            case "chatBody":
                return choose(lang,
                        "登录后，可在消息中继续跟进。",
                        "登入後，可在訊息中繼續跟進。",
                        "Sign in to follow the conversation in Messages.",
                        "Inicia sesión para seguir la conversación en Mensajes.",
                        "Connectez-vous pour suivre la discussion dans Messages.",
                        "Nach der Anmeldung findest du das Gespräch unter Nachrichten.");
            case "chatBodySigned":
                return choose(lang,
                        "在消息中查看回复并继续咨询。",
                        "在訊息中查看回覆並繼續諮詢。",
                        "Follow replies and continue in Messages.",
                        "Consulta las respuestas y continúa en Mensajes.",
                        "Retrouvez les réponses et poursuivez dans Messages.",
                        "Antworten und weitere Nachrichten findest du unter Nachrichten.");
            case "openWhatsApp":
                return choose(lang,
                        "打开 WhatsApp", "開啟 WhatsApp", "Open WhatsApp",
                        "Abrir WhatsApp", "Ouvrir WhatsApp", "WhatsApp öffnen");
            case "wechatId":
                return choose(lang,
                        "微信号", "微信號", "WeChat ID",
                        "ID de WeChat", "Identifiant WeChat", "WeChat-ID");
            case "copyPhone":
                return choose(lang,
                        "复制号码", "複製號碼", "Copy number",
                        "Copiar número", "Copier le numéro", "Nummer kopieren");
            // This message and emailFallback tell the reader to copy a value, and pair with the
            // copyPhone and copyEmail button labels.
            case "whatsappFallback":
                return choose(lang,
                        "无法打开 WhatsApp 链接。你可以复制以下号码，在 WhatsApp 中联系平台。",
                        "未能開啟 WhatsApp 連結。你可以複製以下號碼，在 WhatsApp 中聯絡平台。",
                        "The WhatsApp link couldn't open. Copy this number to contact us in WhatsApp.",
                        "No se pudo abrir el enlace de WhatsApp. Copia este número para contactarnos por WhatsApp.",
                        "Impossible d’ouvrir le lien WhatsApp. Copiez ce numéro pour nous contacter dans WhatsApp.",
                        "Der WhatsApp-Link konnte nicht geöffnet werden. Kopiere diese Nummer, um uns in WhatsApp zu kontaktieren.");
            case "email":
                return choose(lang,
                        "电子邮件", "電子郵件", "Email",
                        "Correo electrónico", "E-mail", "E-Mail");
            case "sendEmail":
                return choose(lang,
                        "发送邮件", "傳送電郵", "Send email",
                        "Escribir correo", "Écrire un e-mail", "E-Mail schreiben");
            case "copyEmail":
                return choose(lang,
                        "复制地址", "複製地址", "Copy address",
                        "Copiar dirección", "Copier l’adresse", "Adresse kopieren");
            case "emailFallback":
                return choose(lang,
                        "无法打开邮件应用。你可以复制以下地址，在邮箱中联系平台。",
                        "未能開啟電郵應用程式。你可以複製以下地址，在郵箱中聯絡平台。",
                        "The email app couldn't open. Copy this address to contact us from your email app.",
                        "No se pudo abrir el correo. Copia esta dirección para escribirnos desde tu correo.",
                        "Impossible d’ouvrir la messagerie. Copiez cette adresse pour nous écrire depuis votre application e-mail.",
                        "Die E-Mail-App konnte nicht geöffnet werden. Kopiere diese Adresse und schreibe uns aus deiner E-Mail-App.");
            // Short confirmation text shown after a copy action succeeds.
            case "copied":
                return choose(lang,
                        "已复制", "已複製", "Copied", "Copiado", "Copié", "Kopiert");
            case "clientUnavailable":
                return choose(lang,
                        "暂时无法打开", "暫時未能開啟", "Couldn't open",
                        "No se puede abrir", "Ouverture impossible", "Öffnen nicht möglich");
            case "intro":
                return choose(lang,
                        "商品、寄卖及售后咨询",
                        "商品、寄賣及售後諮詢",
                        "Questions about items, selling or aftersales",
                        "Consultas sobre artículos, ventas y posventa",
                        "Articles, vente et service après-vente",
                        "Fragen zu Artikeln, Verkauf und Kundendienst");
            // Returning the key itself means an unknown key never yields null.
            default:
                return key;
        }
    }

    private static String choose(String lang, String cn, String zh,
            String en, String es, String fr, String de) {
        // Index 2 is English, used for "en" and for any code not listed, e.g. "pt" or an empty
        // string; lang must not be null because equals is called on it.
        int index = 2;
        if (lang.equals("cn")) index = 0;
        else if (lang.equals("zh")) index = 1;
        else if (lang.equals("es")) index = 3;
        else if (lang.equals("fr")) index = 4;
        else if (lang.equals("de")) index = 5;
        // The array order must match the parameter order, so swapping two arguments in any case
        // silently swaps those languages.
        return new String[]{cn, zh, en, es, fr, de}[index];
    }

    /**
     * The private constructor keeps this static lookup class from being instantiated.
     */
    private SupportCopy() { }
}
