/*
 * Turns a pasted, free-form listing description with labels in Chinese, English, Spanish, French
 * or German into a map of field keys to values. values() cleans the text, gives bare label lines a
 * colon, pulls "label: value" pairs with one regex built from LABELS, and normalises condition,
 * category and price. It then fills still-missing fields from fallbacks: measurement lines,
 * leading brand names, colon-less labels, inline sizes, Louis Vuitton model names and bag words.
 * Finally it passes the map to ListingTextFacts.enrich. Each fallback writes only absent keys, and
 * dimensionEvidence checks every size found outside a size label.
 */
package com.garneria.mobile.beta;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ListingPaste {
    // Lower-cased label text -> field key; an empty key marks labels that are recognised but ignored.
    static final LinkedHashMap<String, String> LABELS = new LinkedHashMap<>();
    static {
        // Iteration order sets the order of the regex alternation. A label put twice keeps only
        // the key from its last group.
        group("brand", "品牌|品牌名称|Brand|Marca|Marque|Marke");
        group("model", "型号|型號|型号款式|型號款式|款式|系列|Model|Modelo|Modèle|Modell");
        group("color", "颜色|顏色|配色|Colour|Color|Couleur|Farbe");
        group("material", "材质|材質|质地|質地|面料|Material|Matière");
        group("size", "尺寸|尺寸规格|尺寸規格|规格|規格|大小|Size|Medidas|Dimensions|Maße");
        group("accessories", "配件|随附配件|隨附配件|附件|Accessories|Accesorios|Accessoires|Zubehör");
        group("defects", "瑕疵|已知瑕疵|使用痕迹|使用痕跡|Known faults|Defects|Defectos|Défauts|Mängel");
        group("region", "发货地|發貨地|所在地|地区|地區|Shipping from|Location");
        group("condition", "成色|状态|狀態|Condition|Estado|État|Zustand");
        group("category", "品类|品類|类别|類別|类型|類型|Category|Type");
        group("display_title", "商品名称|商品名稱|品名|标题|標題|Title");
        group("price", "售价|售價|销售价|銷售價|出售价|出售價|期望价|期望價|Asking price|Price");
        // Ignored labels are still part of the pattern, so their text ends the previous value
        // instead of being swallowed by it.
        group("", "闭合方式|閉合方式|携带方式|攜帶方式|背带方式|背帶方式|肩带长度|肩帶長度|原价|原價|参考价|參考價|货号|貨號|重量");
    }

    private static void group(String key, String labels) {
        for (String label : labels.split("\\|")) LABELS.put(label.toLowerCase(Locale.ROOT), key);
    }

    static String clean(String text) {
        if (text == null) return "";
        // NFKC folds compatibility forms such as full-width characters, bidi embedding and isolate
        // controls are removed, and CR/CRLF become LF so the later split on "\n" sees every line.
        return Normalizer.normalize(text, Normalizer.Form.NFKC)
                .replaceAll("[\\u202A-\\u202E\\u2066-\\u2069]", "")
                .replace("\r\n", "\n")
                .replace('\r', '\n');
    }

    static Map<String, String> values(String input) {
        String text = clean(input);
        // The limit is checked after cleaning and bounds the work of the regexes built below.
        if (text.length() > 1200) throw new IllegalArgumentException("Description too long");
        StringBuilder alternation = new StringBuilder();
        for (String label : LABELS.keySet()) {
            if (alternation.length() > 0) alternation.append('|');
            alternation.append(Pattern.quote(label));
        }
        String labels = alternation.toString();
        // The -1 limit keeps trailing empty rows, so joining the rows back restores the text's
        // line count.
        String[] rows = text.split("\n", -1);
        // A line holding only a label gets a colon so it parses like "label: value".
        for (int i = 0; i < rows.length; i++) {
            String candidate = rows[i].trim().replaceAll("[:：]$", "").trim();
            // A row that already holds a colon anywhere is left alone, e.g. "品牌" becomes "品牌:" but
            // "品牌：" stays as it is.
            if (LABELS.containsKey(candidate.toLowerCase(Locale.ROOT)) && !rows[i].matches(".*[:：].*")) rows[i] = rows[i].trim() + ":";
        }
        text = String.join("\n", rows);
        // Each value runs until the next known label followed by a colon, or the end of the text.
        Pattern labelPattern = Pattern.compile("(?iu)(?:^|[\\s;；,，])(" + labels + ")\\s*[:：][ \t]*(.*?)(?=(?:[\\s;；,，]+(?:" + labels + ")\\s*[:：])|$)", Pattern.DOTALL);
        // Without MULTILINE, ^ and $ mean the start and end of the whole text, so later labels
        // need a preceding whitespace or separator. The lazy DOTALL value stops at the lookahead,
        // which consumes nothing and leaves the separator for the next match: "Brand: Gucci Color:
        // Red" yields Gucci and Red.
        Matcher labelMatcher = labelPattern.matcher(text);
        Map<String, String> result = new LinkedHashMap<>();
        while (labelMatcher.find()) {
            // The match is case-insensitive, so "BRAND" is lower-cased back to a map key here.
            String key = LABELS.get(labelMatcher.group(1).toLowerCase(Locale.ROOT));
            String value = labelMatcher.group(2).trim();
            if (key == null || key.isEmpty() || value.isEmpty()) continue;
            // Placeholder answers are skipped, which leaves the key open for a later label or a
            // fallback.
            if (value.matches("(?iu)(未知|不确定|不確定|待核对|待核對|unknown|not sure|n/?a|常规|常規)")) continue;
            if (key.equals("condition")) {
                value = condition(value);
                if (value.isEmpty()) continue;
            }
            if (key.equals("category")) {
                value = category(value);
                if (value.isEmpty()) continue;
            }
            if (key.equals("price")) {
                // Price writes asking_price and currency, never "price". A later valid price
                // overwrites an earlier one, while other fields keep their first value.
                price(value, result);
                continue;
            }
            // Keys without a listed cap (defects, condition, category) allow 300 characters.
            int maxLength = key.equals("display_title") ? 120 : key.equals("model") || key.equals("size") ? 100 : key.equals("brand") || key.equals("region") ? 80 : key.equals("color") || key.equals("material") ? 60 : key.equals("accessories") ? 200 : 300;
            // A value that spans lines is dropped whole, not cut, and the first accepted value for
            // a key wins.
            if (value.length() <= maxLength && !value.contains("\n") && !result.containsKey(key)) result.put(key, value);
        }
        // Fall back to the first line that consists only of a measurement.
        if (!result.containsKey("size")) {
            for (String row : rows) {
                String line = row.trim();
                // Accepts a line that is only a measurement, e.g. "长 30cm × 20cm". Only the first
                // such line is tried; if the evidence check rejects it, no later line is looked
                // at.
                if (line.length() <= 100 && line.matches("(?iu)^(?:[长長宽寬高深lwh]\\s*)?\\d+(?:\\.\\d+)?\\s*(?:cm|mm|厘米|公分|毫米|英寸|in)[\\s×x*/，,长長宽寬高深lwh0-9.cm英寸公分厘米毫米]*$")) {
                    // indexOf finds the first place the trimmed line occurs, so the 40-character
                    // context is taken from there.
                    if (dimensionEvidence(text, text.indexOf(line), line)) result.put("size", line);
                    break;
                }
            }
        }
        // Brand names are only recognised at the start of the first line, after an optional numeric prefix.
        String firstLine = rows.length == 0 ? "" : rows[0].trim().replaceFirst("^[（(]?\\d{4,12}[)）]?\\s*", "");
        // Brands are tried in list order and the first match stops the loop. The lookahead keeps
        // "LV" from matching the start of a longer Latin word.
        for (String[] brand : new String[][]{{"Louis Vuitton", "LV|Louis Vuitton|路易威登|路易·威登"}, {"Gucci", "Gucci|古驰|古馳"}, {"Chanel", "Chanel|香奈儿|香奈兒"}, {"Hermès", "Hermès|Hermes|爱马仕|愛馬仕"}, {"Saint Laurent", "Saint Laurent|YSL|圣罗兰|聖羅蘭"}, {"Prada", "Prada|普拉达|普拉達"}, {"Dior", "Dior|迪奥|迪奧"}, {"Celine", "Celine|思琳"}, {"Loewe", "Loewe|罗意威|羅意威"}, {"Goyard", "Goyard|戈雅"}}) {
            if (!result.containsKey("brand") && Pattern.compile("(?iu)^(?:" + brand[1] + ")(?![a-z])").matcher(firstLine).find()) {
                result.put("brand", brand[0]);
                break;
            }
        }
        // These run after the label pass, so they only fill fields that no "label: value" pair
        // supplied.
        inline(text, result, "color", "颜色|顏色|配色");
        inline(text, result, "model", "型号|型號|款式");
        inline(text, result, "material", "材质|材質|质地|質地|面料");
        if (!result.containsKey("size")) {
            // Needs at least two numbers joined by ×, x or *, with a single unit at the end, e.g.
            // "30×20×10cm".
            Matcher inlineMatcher = Pattern.compile("(?iu)(?:[长長]\\s*)?\\d+(?:\\.\\d+)?\\s*[×x*]\\s*\\d+(?:\\.\\d+)?(?:\\s*[×x*]\\s*\\d+(?:\\.\\d+)?)?\\s*(?:cm|mm|厘米|公分|毫米|英寸)").matcher(text);
            if (inlineMatcher.find() && dimensionEvidence(text, inlineMatcher.start(), inlineMatcher.group())) result.put("size", inlineMatcher.group().trim());
        }
        // Otherwise take the longest run of measurements that looks like a size.
        if (!result.containsKey("size")) {
            // Each number carries its own unit, so "长30cm 宽20cm 高10cm" matches as one run. The
            // longest run that passes the evidence check is kept if it fits 100 characters.
            Matcher inlineMatcher = Pattern.compile("(?iu)(?:[长長宽寬高深厚]\\s*)?\\d+(?:\\.\\d+)?\\s*(?:cm|mm|厘米|公分|毫米|英寸)(?:\\s*(?:[×x*/，,]\\s*)?(?:[长長宽寬高深厚]\\s*)?\\d+(?:\\.\\d+)?\\s*(?:cm|mm|厘米|公分|毫米|英寸))*").matcher(text);
            String best = "";
            while (inlineMatcher.find()) if (dimensionEvidence(text, inlineMatcher.start(), inlineMatcher.group()) && inlineMatcher.group().length() > best.length()) best = inlineMatcher.group();
            if (!best.isEmpty() && best.length() <= 100) result.put("size", best);
        }
        // Louis Vuitton model names are used only when the text mentions a single one.
        if (!result.containsKey("model") && "Louis Vuitton".equals(result.get("brand"))) {
            Matcher modelMatcher = Pattern.compile("(?iu)(?<![a-z0-9])(?:ONTHEGO|NEVERFULL|SPEEDY(?:\\s+(?:BB|PM|MM|GM|[0-9]{2}))?|ALMA(?:\\s+(?:BB|PM|MM|GM))?|CAPUCINES|N[EÉ]ONO[EÉ]|POCHETTE M[EÉ]TIS|TWIST)(?![a-z0-9])").matcher(text);
            String model = ""; boolean ambiguous = false;
            // Repeats of the same name in any case are allowed. Any two different names make the
            // result ambiguous. The spelling of the last occurrence is kept.
            while (modelMatcher.find()) { if (!model.isEmpty() && !model.equalsIgnoreCase(modelMatcher.group())) ambiguous = true; model = modelMatcher.group(); }
            if (!ambiguous && !model.isEmpty()) result.put("model", model);
        }
        // The title is built only when both parts are known, e.g. "Louis Vuitton NEVERFULL".
        if (!result.containsKey("display_title") && result.containsKey("brand") && result.containsKey("model")) result.put("display_title", result.get("brand") + " " + result.get("model"));
        if (!result.containsKey("category") && Pattern.compile("(?iu)托特包|手提包|单肩包|單肩包|斜挎包|购物袋|購物袋|tote\\s*(?:bag)?").matcher(text).find()) result.put("category", "bags");
        // enrich receives the text with the added colons and the map as filled so far.
        ListingTextFacts.enrich(text, result);
        return result;
    }

    private static String condition(String value) {
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // The whole value must match, so "全新" alone maps to "" and the condition is dropped.
        if (normalized.matches("unused|未使用|闲置未使用|閒置未使用|全新未使用")) return "unused";
        if (normalized.matches("excellent|轻微使用痕迹|輕微使用痕跡")) return "excellent";
        if (normalized.matches("good|正常使用痕迹|正常使用痕跡")) return "good";
        if (normalized.matches("worn|明显使用痕迹|明顯使用痕跡")) return "worn";
        return "";
    }

    private static String category(String value) {
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.matches("bags?|包袋|箱包|手袋|包包|托特包|手提包|单肩包|單肩包|斜挎包|双肩包|雙肩包|背包|钱包|錢包")) return "bags";
        if (normalized.matches("shoes|鞋履|鞋靴|运动鞋|運動鞋|皮鞋")) return "shoes";
        if (normalized.matches("clothing|服装|服裝|衣服")) return "clothing";
        if (normalized.matches("accessories|配饰|配飾")) return "accessories";
        if (normalized.matches("watches|腕表|腕錶|手表|手錶")) return "watches";
        if (normalized.matches("jewelry|珠宝|珠寶")) return "jewelry";
        return "";
    }

    private static void price(String value, Map<String, String> result) {
        // The currency must come before the amount. The amount is 1 to 8 digits with no leading
        // zero and up to two decimals: "RMB 1200.5" passes, "1200元" and "CNY 0" do not.
        Matcher matcher = Pattern.compile("(?iu)^(CNY|RMB|HKD|USD|TWD|EUR|GBP|人民币|人民幣|港币|港幣|美元|欧元|歐元|英镑|英鎊|台币|台幣)\\s*([1-9][0-9]{0,7}(?:\\.[0-9]{1,2})?)$").matcher(value);
        if (!matcher.matches()) return;
        String currency = matcher.group(1).toUpperCase(Locale.ROOT);
        // Matching is case-insensitive, so "rmb" is upper-cased to "RMB" and then mapped to CNY.
        if (currency.matches("RMB|人民币|人民幣")) currency = "CNY";
        if (currency.matches("港币|港幣")) currency = "HKD";
        if (currency.equals("美元")) currency = "USD";
        if (currency.matches("欧元|歐元")) currency = "EUR";
        if (currency.matches("英镑|英鎊")) currency = "GBP";
        if (currency.matches("台币|台幣")) currency = "TWD";
        result.put("asking_price", matcher.group(2));
        result.put("currency", currency);
    }

    // Picks up "label value" pairs written without a colon, stopping before the next known label.
    private static void inline(String text, Map<String, String> result, String key, String labels) {
        if (result.containsKey(key)) return;
        // This pattern is case-sensitive. The value stops at a line break, comma, semicolon or
        // full stop; the atomic separator keeps a blank label from taking its own colon.
        Matcher matcher = Pattern.compile("(?:" + labels + ")(?>[ \\t]*[:：]?[ \\t]*)([^\\n,，;；。]{1,100})").matcher(text);
        if (!matcher.find()) return;
        // Cuts the value before a following label, e.g. "颜色 黑色 尺寸 30cm" gives "黑色".
        String value = matcher.group(1).split("\\s+(?=(?:尺寸|规格|規格|颜色|顏色|配色|款式|型号|型號|材质|材質|成色|配件))", 2)[0].trim();
        int maxLength = key.equals("model") ? 100 : 60;
        if (!value.isEmpty() && value.length() <= maxLength && !value.matches("未知|不确定|不確定|待核对|待核對")) result.put(key, value);
    }

    // True when a dimension word appears more than once (simplified and traditional forms counted together).
    static boolean sizeNeedsReview(String value) {
        // Only 長 and 寬 need folding, since 高, 深 and 厚 are written the same in both scripts. "長30
        // 长20" returns true.
        Matcher matcher = Pattern.compile("[长長宽寬高深厚]").matcher(value);
        Set<String> seen = new HashSet<>();
        while (matcher.find()) if (!seen.add(matcher.group().replace('長', '长').replace('寬', '宽'))) return true;
        return false;
    }

    // Decides from the preceding context whether a measurement describes the item's size rather than a strap or defect.
    private static boolean dimensionEvidence(String text, int index, String candidate) {
        // A -1 index comes from indexOf not finding the line.
        if (index < 0) return false;
        String before = text.substring(Math.max(0, index - 40), index);
        // A strap or defect word within 24 characters before the number rejects it, e.g.
        // "肩带长度：120cm".
        if (Pattern.compile("(?iu)(?:肩带|肩帶|背带|背帶|肩带长度|肩帶長度|划痕|劃痕|瑕疵|裂口|strap|scratch)[^\\n,，;；。]{0,24}[:：]?\\s*$").matcher(before).find()) return false;
        // A size word directly before the number accepts it, even if there is only one number.
        if (Pattern.compile("(?iu)(?:尺寸|规格|規格|大小|size|dimensions)\\s*[:：]?\\s*$").matcher(before).find()) return true;
        Matcher numbers = Pattern.compile("\\d+(?:\\.\\d+)?").matcher(candidate);
        int count = 0;
        while (numbers.find()) count++;
        // Otherwise the candidate needs at least two numbers or must be the whole text, so a lone
        // "30cm" inside a sentence is rejected.
        return count >= 2 || text.trim().equals(candidate.trim());
    }

    /**
     * The private constructor means the class is used only through its static members.
     */
    private ListingPaste() {}
}
