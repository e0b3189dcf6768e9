/*
 * Maps a text key and a language code to one of six fixed translations, with English as the
 * fallback. Each case fills a six-entry array whose order must match langs, and the code's
 * position in langs picks the entry.
 */
package com.garneria.mobile.beta;

import java.util.Arrays;

final class SocialCopy {
    static String t(String lang, String key) {
        // Column order for every values array below, so a new language needs an entry here and one
        // in each case at the same position.
        String[] langs = {"cn", "zh", "en", "es", "fr", "de"};
        String[] values;
        switch (key) {
            case "explore": values = new String[]{"逛逛圈子", "逛逛圈子", "Explore Circle", "Explorar el foro", "Explorer le fil", "Feed entdecken"}; break;
            case "newPost": values = new String[]{"写动态", "寫動態", "New post", "Nueva publicación", "Nouvelle publication", "Neuer Beitrag"}; break;
            case "mine": values = new String[]{"我的动态", "我的動態", "My posts", "Mis publicaciones", "Mes publications", "Meine Beiträge"}; break;
            case "refresh": values = new String[]{"刷新动态", "重新整理動態", "Refresh posts", "Actualizar publicaciones", "Actualiser les publications", "Beiträge aktualisieren"}; break;
            case "emptyTitle": values = new String[]{"你的日常，值得分享", "你的日常，值得分享", "Make room for your stories", "Tus historias tienen su lugar", "Vos histoires ont leur place", "Platz für Ihre Geschichten"}; break;
            case "emptyBody": values = new String[]{"晒好物、聊感受，记录属于你的风格。", "曬好物、聊感受，記錄屬於你的風格。", "Good finds, honest thoughts, your own point of view.", "Buenos hallazgos, opiniones sinceras y tu estilo.", "Belles trouvailles, avis sincères et style personnel.", "Schöne Fundstücke, ehrliche Gedanken, Ihr Stil."}; break;
            case "allEmpty": values = new String[]{"来聊聊你的好物日常", "來聊聊你的好物日常", "A place for everyday discoveries", "Un lugar para tus descubrimientos", "Un espace pour vos découvertes", "Ein Ort für Entdeckungen"}; break;
            case "topic": values = new String[]{"话题", "話題", "Topic", "Tema", "Sujet", "Thema"}; break;
            case "photos": values = new String[]{"照片", "照片", "Photos", "Fotos", "Photos", "Fotos"}; break;
            case "draft": values = new String[]{"草稿自动保存于当前账号", "草稿自動儲存於目前帳號", "Drafts are saved locally for this account", "Borrador local de esta cuenta", "Brouillon local lié à ce compte", "Lokaler Entwurf für dieses Konto"}; break;
            case "placeholder": values = new String[]{"分享一件好物，或聊聊今天的心情…", "分享一件好物，或聊聊今天的心情…", "A good find, a care ritual, a thought from today…", "Un hallazgo, un consejo o una idea de hoy…", "Une trouvaille, un rituel, une pensée du jour…", "Ein Fundstück, ein Pflegetipp, ein Gedanke…"}; break;
            case "rules": values = new String[]{"发布须知", "發佈須知", "Posting guidelines", "Normas de publicación", "Règles de publication", "Hinweise zum Veröffentlichen"}; break;
            case "consent": values = new String[]{"我同意公开昵称、本次动态及照片", "我同意公開暱稱、本次動態及照片", "I agree to make my display name, this post and its photos public", "Acepto publicar mi nombre, esta publicación y sus fotos", "J’accepte de rendre publics mon nom, ce message et ses photos", "Ich stimme der Veröffentlichung meines Namens, Beitrags und seiner Fotos zu"}; break;
            case "publish": values = new String[]{"发布", "發佈", "Publish", "Publicar", "Publier", "Teilen"}; break;
            case "firstPost": values = new String[]{"写第一条动态", "寫第一則動態", "Write your first post", "Tu primera publicación", "Votre première publication", "Ersten Beitrag schreiben"}; break;
            // An unknown key comes back unchanged, for example t("fr", "share") returns "share". A
            // null key throws NullPointerException, since switching on a null String does.
            default: return key;
        }
        // A language code not in the list, null included, gives -1 because the list holds no
        // nulls.
        int index = Arrays.asList(langs).indexOf(lang);
        // -1 falls back to index 2, the "en" column. For example t("fr", "publish") finds index 4
        // and returns "Publier", while t("it", "publish") gets -1 and returns "Publish".
        return values[index >= 0 ? index : 2];
    }

    /**
     * The private constructor keeps the class as a holder of static lookups only.
     */
    private SocialCopy() {}
}
