/*
 * register() builds the terms JSON once from the TERMS rows, taking columns 8 to 17 as the labels
 * in LABELS' order, and must run before label(), whose lookups read that static field. A submit
 * passes only after a session call in the same session has stored a challenge, with an
 * X-CSRF-Token header equal to the session's csrf and a member permit that redeemPermit accepts
 * and thereby consumes; the form and photos then go to Reports.open.
 */
package standin;

import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in (see Backend): the AI photo service. ai.storefront.example's
 * beta.php opens a session (its own cookie and csrf, the photo guide and a member challenge) and
 * takes a submission: the photos, posted in that session with a member permit from account.php
 * analysis_permit (Accounts.redeemPermit), become a case of Reports, answered with its id and
 * receipt. www.storefront.example serves the service's terms, ai-terms.json. No package here can
 * judge photos, so the service's terms say what its reports are: a restatement of what was sent.
 */
final class AiService {
    static final String TERMS_VERSION = "2026-12-17-standin";
    static final int MAX_IMAGES = 12;
    /** The part labels of the photo guide, as the app stores them. */
    static final List<String> LABELS = Arrays.asList("自动判断", "整体正反面", "品牌标识", "五金", "刻印", "内标/款号", "走线",
            "拉链", "内衬", "鞋底");
    // lang, agreement, accept, training, what the reports are (heading, body), photos (heading,
    // body), then the ten labels in LABELS' order
    private static final String[][] TERMS = {
            {"cn", "AI 看包服务协议（替身）", "我已阅读并同意服务协议", "允许使用我的照片改进服务（可选）",
                    "报告是什么", "这是后端替身服务：它不鉴定任何物品，报告只复述收到的照片、标注与时间。",
                    "照片", "照片只保存在替身的内存中，用于生成报告与原图查看。",
                    "自动判断", "整体正反面", "品牌标识", "五金", "刻印", "内标/款号", "走线", "拉链", "内衬", "鞋底"},
            {"zh", "AI 看包服務協議（替身）", "我已閱讀並同意服務協議", "允許使用我的相片改善服務（選填）",
                    "報告是甚麼", "這是後端替身服務：它不鑑定任何物品，報告只複述收到的相片、標註與時間。",
                    "相片", "相片只保存在替身的記憶體中，用於生成報告與原圖檢視。",
                    "自動判斷", "整體正反面", "品牌標識", "五金", "刻印", "內標/款號", "走線", "拉鍊", "內襯", "鞋底"},
            {"en", "AI check service agreement (stand-in)", "I have read and accept the service agreement",
                    "Let my photos be used to improve the service (optional)",
                    "What the report is", "This is the backend stand-in: it judges no item. Its report restates the photos, labels and time it received.",
                    "Photos", "Photos stay in the stand-in's memory, for the report and the original-photo view.",
                    "Auto", "Front and back", "Logo", "Hardware", "Stamp", "Inner tag / style no.", "Stitching", "Zip", "Lining", "Sole"},
            {"es", "Acuerdo del servicio de análisis IA (sustituto)", "He leído y acepto el acuerdo de servicio",
                    "Permitir usar mis fotos para mejorar el servicio (opcional)",
                    "Qué es el informe", "Este es el sustituto del servidor: no evalúa ningún artículo. El informe repite las fotos, etiquetas y la hora recibidas.",
                    "Fotos", "Las fotos quedan en la memoria del sustituto, para el informe y la vista original.",
                    "Automático", "Frente y dorso", "Logotipo", "Herrajes", "Sello", "Etiqueta interior / referencia", "Costuras", "Cremallera", "Forro", "Suela"},
            {"fr", "Conditions du service d’analyse IA (substitut)", "J’ai lu et j’accepte les conditions du service",
                    "Autoriser l’usage de mes photos pour améliorer le service (facultatif)",
                    "Ce qu’est le rapport", "Ceci est le substitut du serveur : il n’évalue aucun article. Son rapport reprend les photos, libellés et l’heure reçus.",
                    "Photos", "Les photos restent dans la mémoire du substitut, pour le rapport et la vue d’origine.",
                    "Automatique", "Avant et arrière", "Logo", "Quincaillerie", "Marquage", "Étiquette intérieure / référence", "Coutures", "Fermeture éclair", "Doublure", "Semelle"},
            {"de", "Vereinbarung zur KI-Prüfung (Platzhalter)", "Ich habe die Vereinbarung gelesen und stimme zu",
                    "Meine Fotos zur Verbesserung des Dienstes nutzen (optional)",
                    "Was der Bericht ist", "Dies ist der Backend-Platzhalter: Er beurteilt keinen Artikel. Sein Bericht gibt Fotos, Bezeichnungen und Zeitpunkt wieder.",
                    "Fotos", "Die Fotos bleiben im Speicher des Platzhalters, für den Bericht und die Originalansicht.",
                    "Automatisch", "Vorder- und Rückseite", "Logo", "Beschläge", "Prägung", "Innenetikett / Modellnr.", "Nähte", "Reißverschluss", "Futter", "Sohle"},
    };
    private static JSONObject terms;

    private AiService() {
    }

    static void register() throws Exception {
        terms = new JSONObject().put("version", TERMS_VERSION);
        for (String[] row : TERMS) {
            JSONObject messages = new JSONObject();
            for (int i = 0; i < LABELS.size(); i++) messages.put(LABELS.get(i), row[8 + i]);
            terms.put(row[0], new JSONObject().put("agreement", row[1]).put("accept", row[2]).put("training", row[3])
                    .put("terms", new JSONArray().put(new JSONArray().put(row[4]).put(row[5]))
                            .put(new JSONArray().put(row[6]).put(row[7])))
                    .put("messages", messages));
        }
        Backend.route("/ai-authentication/ai-terms.json", exchange -> exchange.json(new JSONObject(terms.toString())));
        Backend.route("/beta.php", AiService::beta);
    }

    /** A label as the terms name it in the language. */
    static String label(String lang, String label) {
        JSONObject messages = terms.optJSONObject(lang).optJSONObject("messages");
        return messages.optString(label, label);
    }

    private static void beta(Exchange exchange) throws Exception {
        Sessions.Session session = Sessions.of(exchange);
        String api = exchange.arg("api");
        if (api.equals("session")) {
            String challenge = Sessions.hex(16);
            session.values.put("ai_challenge", challenge);
            exchange.json(new JSONObject().put("enabled", true).put("csrf", session.csrf)
                    .put("terms_version", TERMS_VERSION).put("training_enabled", true).put("member_challenge", challenge)
                    .put("photo_guide", new JSONObject().put("max_images", MAX_IMAGES).put("labels", new JSONArray(LABELS))));
        } else if (api.equals("submit") && exchange.method.equals("POST")) {
            if (!session.csrf.equals(exchange.header("X-CSRF-Token")) || !session.values.containsKey("ai_challenge"))
                throw new Exchange.Refusal(403, "session_expired");
            Users.User member = Accounts.redeemPermit(exchange.arg("member_permit"));
            if (member == null) throw new Exchange.Refusal(403, "member_required");
            if (!exchange.arg("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !terms.has(exchange.arg("lang")))
                throw new Exchange.Refusal(400, "invalid_form");
            Reports.Case opened = Reports.open(member.username, exchange.arg("email"), exchange.arg("lang"),
                    exchange.arg("advice").equals("1"), Reports.photos(exchange, MAX_IMAGES));
            exchange.json(new JSONObject().put("id", opened.id).put("receipt", opened.receipt).put("status", "queued"));
        } else {
            throw new Exchange.Refusal(400, "unknown_api");
        }
    }
}
