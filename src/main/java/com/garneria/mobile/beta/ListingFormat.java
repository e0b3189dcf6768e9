/*
 * Supplies localized text for a listing-description template and reads back what a seller typed
 * into it. The label, hint and template methods each pass six translations to DetailCopy.choose,
 * in the order simplified Chinese, traditional Chinese, English, Spanish, French, German.
 * hasContent checks whether anything beyond the template's own labels was written, and explicit
 * pulls labelled values into a map keyed by fixed field names. All members are static, and they
 * share no state.
 */
package com.garneria.mobile.beta;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ListingFormat {
    static String label(String language) {
        return DetailCopy.choose(language,
                "使用填写格式", "使用填寫格式", "Use a writing template", "Usar formato",
                "Utiliser un modèle", "Vorlage verwenden");
    }

    static String hint(String language) {
        return DetailCopy.choose(language,
                "写两三句也能提交；知道的填，不知道的留空。尺寸要有单位，瑕疵请写清楚。",
                "寫兩三句也能提交；知道的填，不知道的留空。尺寸請附單位，瑕疵請說明。",
                "A few sentences are enough. Leave unknown details blank, include size units and disclose faults.",
                "Bastan unas frases. No inventes datos; indica medidas y defectos.",
                "Quelques phrases suffisent. Laissez les inconnues vides et signalez les défauts.",
                "Wenige Sätze genügen. Unbekanntes frei lassen, Maße und Mängel angeben.");
    }

    static String template(String language) {
        return DetailCopy.choose(language,
                "品牌：\n型号：\n颜色：\n尺寸：\n成色：\n瑕疵：\n随附配件：",
                "品牌：\n型號：\n顏色：\n尺寸：\n成色：\n瑕疵：\n隨附配件：",
                "Brand:\nModel:\nColour:\nSize:\nCondition:\nKnown faults:\nAccessories:",
                "Marca:\nModelo:\nColor:\nMedidas:\nEstado:\nDefectos:\nAccesorios:",
                "Marque :\nModèle :\nCouleur :\nDimensions :\nÉtat :\nDéfauts :\nAccessoires :",
                "Marke:\nModell:\nFarbe:\nMaße:\nZustand:\nMängel:\nZubehör:");
    }

    /** True when some text remains after removing the template labels and separators. */
    static boolean hasContent(String value) {
        // Labels are stripped only when followed by an ASCII or full-width colon, so the untouched
        // template reduces to an empty string and returns false, while "Brand:\nModel: X1" reduces
        // to "X1" and returns true.
        return !value.replaceAll(
                        "(?im)(品牌|型号|型號|颜色|顏色|尺寸|成色|瑕疵|随附配件|隨附配件|Brand|Model|Colour|Size|Condition|Known faults|Accessories|Marca|Modelo|Color|Medidas|Estado|Defectos|Accesorios|Marque|Modèle|Couleur|Dimensions|État|Défauts|Accessoires|Marke|Modell|Farbe|Maße|Zustand|Mängel|Zubehör)\\s*[:：]",
                        "")
                .replaceAll("[\\s:：;；·—_-]", "")
                .isEmpty();
    }

    /**
     * Collects the values of explicitly labelled fields (brand, model, color, size, material,
     * accessories), keeping the first non-empty, non-placeholder value for each field.
     */
    static Map<String, String> explicit(String value) {
        Map<String, String> fields = new LinkedHashMap<>();
        // The lookahead stops each lazy value just before a separator, another known label and a
        // colon, or at the end of input. It does not consume the separator, so the next find can
        // use it as the required leading boundary. For "Brand: Acme, Model: X1" this gives "Acme"
        // and then "X1".
        Matcher match = Pattern.compile(
                "(?iu)(?:^|[\\s;；,，])(品牌|Brand|Marca|Marque|Marke|型号|型號|Model|Modelo|Modèle|Modell|颜色|顏色|Colour|Color|Couleur|Farbe|尺寸|Size|Medidas|Dimensions|Maße|材质|材質|质地|質地|Material|Matière|随附配件|隨附配件|Accessories|Accesorios|Accessoires|Zubehör|成色|Condition|Estado|État|Zustand|瑕疵|Defectos|Défauts|Mängel|携带方式|攜帶方式|闭合方式|閉合方式)\\s*[:：]\\s*(.*?)(?=(?:[\\s;；,，]+(?:品牌|Brand|Marca|Marque|Marke|型号|型號|Model|Modelo|Modèle|Modell|颜色|顏色|Colour|Color|Couleur|Farbe|尺寸|Size|Medidas|Dimensions|Maße|材质|材質|质地|質地|Material|Matière|随附配件|隨附配件|Accessories|Accesorios|Accessoires|Zubehör|成色|Condition|Estado|État|Zustand|瑕疵|Defectos|Défauts|Mängel|携带方式|攜帶方式|闭合方式|閉合方式)\\s*[:：])|$)",
                Pattern.DOTALL).matcher(value);
        while (match.find()) {
            String label = match.group(1).toLowerCase(Locale.ROOT);
            String reply = match.group(2).trim();
            // The placeholder test must match the whole reply, so "n/a" and "na" are skipped but
            // "n/a, boxed" is kept.
            if (reply.isEmpty() || reply.matches("(?iu)(未知|不确定|不確定|待核对|待核對|unknown|not sure|n/?a)")) {
                continue;
            }
            // Condition, fault, carrying and closure labels fall through to "". They still end the
            // previous value but are never stored.
            String field = label.matches("品牌|brand|marca|marque|marke") ? "brand"
                    : label.matches("型号|型號|model|modelo|modèle|modell") ? "model"
                    : label.matches("颜色|顏色|colour|color|couleur|farbe") ? "color"
                    : label.matches("尺寸|size|medidas|dimensions|maße") ? "size"
                    : label.matches("材质|材質|质地|質地|material|matière") ? "material"
                    : label.matches("随附配件|隨附配件|accessories|accesorios|accessoires|zubehör") ? "accessories"
                    : "";
            // Checking the key keeps the earliest filled value, so a later "Color: red" does not
            // replace an earlier "颜色：黑色".
            if (!field.isEmpty() && !fields.containsKey(field)) {
                fields.put(field, reply);
            }
        }
        return fields;
    }

    /**
     * The class only offers static helpers and cannot be instantiated.
     */
    private ListingFormat() {}
}
