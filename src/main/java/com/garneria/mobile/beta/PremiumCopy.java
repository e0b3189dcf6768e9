/*
 * Looks up one short interface string by a text key and a language code, with one static method
 * holding every translation inline. A switch picks a six-entry row for the key, and the language
 * code's position in a fixed code list chooses the column. An unmatched key is returned unchanged,
 * and an unmatched language code resolves to the third column. The class holds no state, so calls
 * can come in any order.
 */
package com.garneria.mobile.beta;

import java.util.Arrays;

/**
 * A holder for the lookup only; the private constructor below means it is never instantiated.
 */
final class PremiumCopy {
    private PremiumCopy() {}

    /**
     * Resolves the key first, then the language, so an unknown key returns before the language is
     * looked at. A null key makes the string switch throw a NullPointerException.
     */
    static String t(String language, String key) {
        String[] item;
        // Each case must list exactly six strings in the same order as the code list used below:
        // cn, zh, en, es, fr, de. Adding a language means appending a code to that list and a
        // string in the same position in every case. A row with too few entries would throw
        // ArrayIndexOutOfBoundsException for the missing columns.
        switch (key) {
            case "all": item = new String[]{"\u5e7f\u573a", "\u5ee3\u5834", "For you", "Para ti", "\u00c0 d\u00e9couvrir", "Entdecken"}; break;
            case "refresh": item = new String[]{"\u5237\u65b0\u52a8\u6001", "\u91cd\u65b0\u6574\u7406\u52d5\u614b", "Refresh feed", "Actualizar", "Actualiser", "Aktualisieren"}; break;
            case "identify": item = new String[]{"\u6c42\u52a9", "\u6c42\u52a9", "Advice", "Consejos", "Conseils", "Rat gesucht"}; break;
            case "care": item = new String[]{"\u517b\u62a4", "\u990a\u8b77", "Care", "Cuidados", "Entretien", "Pflege"}; break;
            case "experience": item = new String[]{"\u5fc3\u5f97", "\u5fc3\u5f97", "Stories", "Experiencias", "Exp\u00e9riences", "Erfahrungen"}; break;
            case "chat": item = new String[]{"\u65e5\u5e38", "\u65e5\u5e38", "Everyday", "D\u00eda a d\u00eda", "Quotidien", "Alltag"}; break;
            case "rant": item = new String[]{"\u5410\u69fd", "\u5410\u69fd", "Rants", "Desahogo", "Coups de gueule", "Mal Dampf ablassen"}; break;
            case "comment": item = new String[]{"\u8bc4\u8bba", "\u8a55\u8ad6", "Comments", "Comentarios", "Commentaires", "Kommentare"}; break;
            case "photoHint": item = new String[]{"\u4e0a\u4f20\u7167\u7247\uff0c\u67e5\u770b\u5206\u6790\u6863\u6848", "\u4e0a\u50b3\u7167\u7247\uff0c\u67e5\u770b\u5206\u6790\u6a94\u6848", "Photos into an item report", "Fotos para tu informe", "Des photos \u00e0 votre dossier", "Fotos f\u00fcr deinen Bericht"}; break;
            case "bodyHint": item = new String[]{"\u8fd9\u4e00\u523b\uff0c\u60f3\u8bf4\u70b9\u4ec0\u4e48\uff1f", "\u9019\u4e00\u523b\uff0c\u60f3\u8aaa\u9ede\u751a\u9ebc\uff1f", "What is on your mind?", "\u00bfQu\u00e9 te apetece contar?", "Qu\u2019avez-vous en t\u00eate ?", "Was m\u00f6chtest du erz\u00e4hlen?"}; break;
            case "post": item = new String[]{"\u53d1\u52a8\u6001", "\u767c\u52d5\u614b", "Post a moment", "Crear publicaci\u00f3n", "Publier un moment", "Beitrag schreiben"}; break;
            case "empty": item = new String[]{"\u4eca\u5929\uff0c\u4ece\u4f60\u5f00\u59cb\u3002", "\u4eca\u5929\uff0c\u5f9e\u4f60\u958b\u59cb\u3002", "Make the first moment yours.", "El primer momento es tuyo.", "Le premier moment est \u00e0 vous.", "Der erste Moment geh\u00f6rt dir."}; break;
            case "mine": item = new String[]{"\u6211\u7684\u52a8\u6001", "\u6211\u7684\u52d5\u614b", "My moments", "Mis publicaciones", "Mes moments", "Meine Beitr\u00e4ge"}; break;
            case "club": item = new String[]{"\u4f1a\u5458\u4e2d\u5fc3", "\u6703\u54e1\u4e2d\u5fc3", "Members club", "Club de miembros", "Club membres", "Mitgliederclub"}; break;
            case "showcase": item = new String[]{"\u6652\u597d\u7269", "\u66ec\u597d\u7269", "My finds", "Hallazgos", "Mes trouvailles", "Fundst\u00fccke"}; break;
            case "circle": item = new String[]{"\u5708\u5b50", "\u5708\u5b50", "Circle", "C\u00edrculo", "Cercle", "Community"}; break;
            case "circleHint": item = new String[]{"\u6652\u4e00\u6652\uff0c\u804a\u4e00\u804a\uff0c\u5076\u5c14\u5410\u4e2a\u69fd\u3002", "\u66ec\u4e00\u66ec\uff0c\u804a\u4e00\u804a\uff0c\u5076\u723e\u5410\u500b\u69fd\u3002", "Share a find, a moment or a little rant.", "Comparte un hallazgo o lo que piensas.", "Une trouvaille, un moment, un coup de gueule.", "Fundst\u00fccke, Alltag und auch mal Frust."}; break;
            case "sellHint": item = new String[]{"\u8ba9\u95f2\u7f6e\u9047\u89c1\u4e0b\u4e00\u4f4d\u4e3b\u4eba", "\u8b93\u9592\u7f6e\u9047\u898b\u4e0b\u4e00\u4f4d\u4e3b\u4eba", "Find your piece a new owner", "Dale una nueva vida", "Offrez une nouvelle vie", "Ein neues Zuhause f\u00fcr dein St\u00fcck"}; break;
            case "headline": item = new String[]{"\u6709\u597d\u7269\uff0c\u4e5f\u6709\u65e5\u5e38\u3002", "\u6709\u597d\u7269\uff0c\u4e5f\u6709\u65e5\u5e38\u3002", "Good finds. Real life.", "Hallazgos y vida real.", "Belles pi\u00e8ces, vraie vie.", "Lieblingsst\u00fccke. Echtes Leben."}; break;
            case "postHint": item = new String[]{"\u6587\u5b57\u3001\u7167\u7247\uff0c\u5206\u4eab\u6b64\u523b", "\u6587\u5b57\u3001\u7167\u7247\uff0c\u5206\u4eab\u6b64\u523b", "Words, photos, everyday moments", "Texto, fotos y momentos", "Texte, photos et quotidien", "Text, Fotos und Momente"}; break;
            case "welcome": item = new String[]{"\u4e3a\u4f60\u7684\u54c1\u5473\uff0c\u7559\u4e00\u5e2d\u3002", "\u70ba\u4f60\u7684\u54c1\u5473\uff0c\u7559\u4e00\u5e2d\u3002", "A place for your taste.", "Un lugar para tu estilo.", "Une place pour votre style.", "Ein Platz f\u00fcr deinen Stil."}; break;
            case "memberHint": item = new String[]{"\u4f60\u7684\u7b49\u7ea7\u3001\u6210\u957f\u4e0e\u4e13\u5c5e\u5361\u7247", "\u4f60\u7684\u7b49\u7d1a\u3001\u6210\u9577\u8207\u5c08\u5c6c\u5361\u7247", "Your tier, growth and personal card", "Tu nivel y tarjeta personal", "Votre niveau et votre carte", "Dein Status und deine Karte"}; break;
            case "freeMember": item = new String[]{"\u6ce8\u518c\u5e76\u767b\u5f55\u4f1a\u5458\uff0c\u5373\u53ef\u514d\u8d39\u9274\u5b9a\u3002", "\u8a3b\u518a\u4e26\u767b\u5165\u6703\u54e1\uff0c\u5373\u53ef\u514d\u8cbb\u9451\u5b9a\u3002", "Register and sign in for free member analysis.", "Reg\u00edstrate para un an\u00e1lisis gratuito.", "Inscrivez-vous pour une analyse gratuite.", "Melde dich f\u00fcr die kostenlose Analyse an."}; break;
            // Returning the key itself lets a caller show the raw key instead of failing. For
            // example, t("en", "unknownKey") gives "unknownKey".
            default: return key;
        }
        // The match is exact and case-sensitive: "fr" gives 4, but "FR" or "fr-CA" give -1. A null
        // language also gives -1, because List.indexOf compares with null rather than calling
        // equals on it. The list is rebuilt on every call.
        int index = Arrays.asList("cn", "zh", "en", "es", "fr", "de").indexOf(language);
        // Unknown languages fall back to English.
        if (index < 0) index = 2;
        // The index is now between 0 and 5, and every row has six entries, so this lookup stays in
        // range. For example, t("de", "care") finds "de" at position 5 and returns "Pflege".
        // t("it", "care") falls back to position 2 and returns "Care".
        return item[index];
    }
}
