/*
 * Pulls brand, model, color, material, size, category and display-title facts out of free-form
 * Chinese or English listing text into a caller-supplied map. enrich does the work: head strips a
 * leading number and title label, a known brand is matched at the title start (or a capitalized
 * word before a code-like token), labeled fields are used as a fallback, and then model, color,
 * material, size, category and title are scanned for. Each fact is written only while its key is
 * absent, so values already in the map are kept. negated suppresses color and material hits that
 * follow a negation word.
 */
package com.garneria.mobile.beta;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Extracts brand, model, color, material, size, category and title facts from listing text. */
final class ListingTextFacts {
    private ListingTextFacts() {}

    /**
     * Field labels that end a labeled value early when preceded by a space or tab, so "颜色 黑色 尺寸 M"
     * captures only "黑色".
     */
    static final String STOP = "品牌(?:名称|名稱)?|型号|型號|款式|系列|颜色|顏色|配色|材质|材質|面料|尺寸|规格|規格|成色|瑕疵|发货地|發貨地|所在地|配件|售价|售價|Price|Brand|Model|Colour|Color|Material|Size";

    /**
     * Pairs of canonical name and pattern alternatives; enrich takes the first entry, in this
     * order, whose pattern matches at the title start.
     */
    static final String[][] BRANDS = {
        {"Louis Vuitton", "Louis\\s+Vuitton|LV|路易[·・]?威登"},
        {"Saint Laurent", "Saint\\s+Laurent|YSL|圣罗兰|聖羅蘭"},
        {"Michael Kors", "Michael\\s+(?:Michael\\s+)?Kors|迈克[尔爾]高仕|迈克科尔斯"},
        {"Marc Jacobs", "Marc\\s+Jacobs|马克雅可布|馬克雅可布"},
        {"Bottega Veneta", "Bottega\\s+Veneta|葆蝶家"},
        {"Alexander McQueen", "Alexander\\s+McQueen|亚历山大麦昆"}, {"COOGI", "COOGI"}, {"Champion", "Champion|冠军|冠軍"},
        {"Longines", "Longines|浪琴"}, {"Disney", "Disney|迪士尼"}, {"COACH", "COACH|蔻驰|蔻馳"},
        {"Gucci", "Gucci|古驰|古馳"}, {"Chanel", "Chanel|香奈[儿兒]"}, {"Hermès", "Herm[eè]s|爱马仕|愛馬仕"},
        {"Prada", "Prada|普拉[达達]"}, {"Dior", "Dior|迪[奥奧]"}, {"Celine", "C[eé]line|思琳|赛琳|賽琳"},
        {"Loewe", "Loewe|罗意威|羅意威"}, {"Goyard", "Goyard|戈雅"}, {"Fendi", "Fendi|芬迪"},
        {"Givenchy", "Givenchy|纪梵希|紀梵希"}, {"Balenciaga", "Balenciaga|巴黎世家"},
        {"Burberry", "Burberry|博柏利|巴宝莉|巴寶莉"}, {"MCM", "MCM"}, {"Tory Burch", "Tory\\s+Burch|汤丽柏琦|湯麗柏琦"},
        {"Kate Spade", "Kate\\s+Spade|凯特丝蓓|凱特絲蓓"}, {"Furla", "Furla|芙拉"},
        {"Montblanc", "Montblanc|万宝龙|萬寶龍"}, {"Rolex", "Rolex|劳力士|勞力士"}, {"Omega", "Omega|欧米茄|歐米茄"},
        {"Tissot", "Tissot|天梭"}, {"Cartier", "Cartier|卡地亚|卡地亞"}, {"IWC", "IWC|万国|萬國"}, {"Tudor", "Tudor|帝舵"},
        {"Seiko", "Seiko|精工"}, {"Casio", "Casio|卡西欧|卡西歐"},
        {"Patek Philippe", "Patek\\s+Philippe|百达翡丽|百達翡麗"}, {"Audemars Piguet", "Audemars\\s+Piguet|爱彼|愛彼"},
        {"Nike", "Nike|耐克"}, {"Adidas", "Adidas|阿迪达斯|阿迪達斯"}, {"New Balance", "New\\s+Balance|新百伦|新百倫"},
        {"Converse", "Converse|匡威"}, {"Puma", "Puma|彪马|彪馬"}, {"Onitsuka Tiger", "Onitsuka\\s+Tiger|鬼冢虎"},
        {"Uniqlo", "Uniqlo|优衣库|優衣庫"}, {"Canada Goose", "Canada\\s+Goose|加拿大鹅|加拿大鵝"},
        {"Moncler", "Moncler|盟可睐|盟可睞"}, {"The North Face", "The\\s+North\\s+Face|北面"},
        {"Ralph Lauren", "Ralph\\s+Lauren|拉夫劳伦|拉夫勞倫"}, {"Swarovski", "Swarovski|施华洛世奇|施華洛世奇"},
        {"Tiffany & Co.", "Tiffany(?:\\s*&\\s*Co\\.?)?|蒂芙尼"}, {"Pandora", "Pandora|潘多拉"}
    };

    /**
     * Drops leading whitespace, one optionally bracketed 4–12 digit number, then a leading title
     * label with a colon, e.g. "(123456) 标题：Neo bag" becomes "Neo bag".
     */
    static String head(String text) {
        return text.stripLeading().replaceFirst("^[（(]?\\d{4,12}[)）]?\\s*", "")
                .replaceFirst("^(?:商品名称|商品名稱|商品|标题|標題)\\s*[:：]\\s*", "");
    }

    static boolean unknown(String value) {
        // matches needs the whole string, so "unknown" is a placeholder but "unknown color" is a
        // real value.
        return value.isBlank() || value.matches("[:：\\s]*")
                || value.matches("(?iu)未知|不确定|不確定|未提供|待填写|待填寫|待核对|待核對|unknown|not sure|n/?a");
    }

    /**
     * First writer wins: a trimmed value is stored only if the key is absent, it is not a
     * placeholder and its length is within max.
     */
    static void add(Map<String, String> facts, String name, String raw, int max) {
        String value = raw.trim();
        if (!facts.containsKey(name) && !unknown(value) && value.length() <= max) {
            facts.put(name, value);
        }
    }

    /**
     * Only the first label occurrence is examined; if its value is rejected, later occurrences of
     * the label are not tried.
     */
    static void labeled(String text, Map<String, String> facts, String name, String labels, int max) {
        if (facts.containsKey(name)) return;
        // The label must start the text or follow whitespace or punctuation; the value is captured
        // lazily up to the next spaced STOP label, a separator, a line break or the end.
        Matcher m = Pattern.compile("(?iu)(?:^|[\\s,，;；。])(?:" + labels
                + ")[ \\t]*[:：]?[ \\t]*([^\\r\\n]+?)(?=(?:[ \\t]+(?:" + STOP
                + ")[ \\t]*[:：]?)|[,，;；。\\r\\n]|$)").matcher(text);
        if (m.find()) {
            String value = m.group(1).trim();
            // Rejects a value that is itself a bare field label, and for brand a value starting
            // with a logo or print word, which names a mark rather than a maker.
            if (!value.matches("(?iu)(?:品牌(?:名称|名稱)?|型号|型號|款式|系列|颜色|顏色|配色|材质|材質|面料|尺寸|规格|規格|成色|瑕疵|发货地|發貨地|所在地|配件|售价|售價|Price|Brand|Model|Colour|Color|Material|Size)[ \\t]*[:：]?")
                && !("brand".equals(name) && value.matches(
                "(?iu)(?:徽标|徽標|标志|標誌|标识|標識|字样|字樣|logo|印花).*"))) {
                add(facts, name, value, max);
            }
        }
    }

    static void enrich(String text, Map<String, String> facts) {
        // residual is the title with any matched brand removed; the model search runs on it.
        String head = head(text), residual = head;
        String[] matched = null;
        for (String[] candidate : BRANDS) {
            // The (?![a-z]) guard stops a short alternative such as "LV" from matching the start
            // of a longer word.
            Matcher b = Pattern.compile("(?iu)^(?:" + candidate[1] + ")(?![a-z])").matcher(head);
            if (b.find()) {
                matched = candidate;
                add(facts, "brand", candidate[0], 80);
                residual = head.substring(b.end()).stripLeading();
                // A brand written twice in different scripts, e.g. "Tissot 天梭 T-Race…", is skipped
                // again so the model search starts after both.
                Matcher repeat = Pattern.compile("(?iu)^(?:" + candidate[1] + ")(?![a-z])")
                        .matcher(residual);
                if (repeat.find()) residual = residual.substring(repeat.end()).stripLeading();
                break;
            }
        }
        if (!facts.containsKey("brand")) {
            // Fallback for unlisted brands: a capitalized word followed by a token with a trailing
            // digit, e.g. "Arvo A12 lamp" yields "Arvo".
            Matcher brand = Pattern.compile("^([A-Z][A-Za-z&'-]{1,24})\\s+(?=[A-Za-z][A-Za-z0-9]*[0-9])").matcher(head);
            if (brand.find() && !brand.group(1).matches("(?iu)size|model|brand|vintage|fashion|women|mens|sale|new|item|code|sku")) {
                add(facts, "brand", brand.group(1), 80);
                residual = head.substring(brand.end()).stripLeading();
            }
        }
        // Runs after the head checks, so a labeled brand is used only when none was found at the
        // start of the title. "Brand new" and "brand-new" describe the condition, not a brand.
        labeled(text, facts, "brand", "品牌(?:名称|名稱)?|Brand(?![ \\t-]*new\\b)|Marca|Marque|Marke", 80);
        // Models are looked for only once some brand is known.
        if (!facts.containsKey("model") && facts.containsKey("brand")) {
            // A candidate starts with a letter and may carry dotted and dash or slash parts, e.g.
            // "GG-0061S" or "M40.2".
            Matcher model = Pattern.compile("(?iu)(?<![a-z0-9])([a-z][a-z0-9]*(?:\\.[a-z0-9]+){0,7}(?:[-/][a-z0-9]+){0,3})(?![a-z0-9])").matcher(residual);
            while (model.find()) {
                String token = model.group(1),
                        left = residual.substring(Math.max(0, model.start() - 12), model.start()),
                        right = residual.substring(model.end(), Math.min(residual.length(), model.end() + 16));
                // The first candidate with a digit wins, unless it is a measurement like "cm30",
                // follows an item-number, movement or lens label within 12 characters, or is
                // followed by a movement word. In "Neo M40.2 bag", "Neo" has no digit and "M40.2"
                // is taken.
                if (token.matches(".*[0-9].*") && token.length() <= 60
                        && !token.matches("(?iu)(?:cm|mm|in|us|uk|eu)[0-9].*")
                        && !left.matches("(?is).*(?:货号|貨號|sku|机芯|機芯|镜头|鏡頭)\\s*[:：]?\\s*$")
                        && !right.matches("(?is)^\\s*(?:自动|自動)?(?:机械|機械)?(?:机芯|機芯).*")) {
                    add(facts, "model", token, 100);
                    break;
                }
            }
            // Series names are accepted only after a brand from BRANDS, not one found by the
            // fallback or a label.
            if (!facts.containsKey("model") && matched != null) {
                Matcher series = Pattern.compile("^([\\p{IsHan}A-Za-z][\\p{IsHan}A-Za-z0-9 -]{0,22}系列)(?=\\s|[,，。]|$)").matcher(residual);
                if (series.find()) add(facts, "model", series.group(1), 100);
            }
        }
        if (!facts.containsKey("color")) {
            // Compound colors are listed first so "深蓝色" is taken whole rather than as "蓝色".
            Matcher color = Pattern.compile("卡其色|香槟色|香檳色|奶油白|米白色|奶白色|玫瑰金|藏蓝色|藏藍色|海军蓝|海軍藍|酒红色|酒紅色|浅蓝色|淺藍色|深蓝色|深藍色|宝蓝色|寶藍色|浅粉色|淺粉色|梦幻紫|夢幻紫|桃粉色|多色|黑色|白色|棕色|褐色|米色|蓝色|藍色|红色|紅色|绿色|綠色|粉色|紫色|黄色|黃色|灰色|金色|银色|銀色").matcher(text);
            LinkedHashSet<String> values = new LinkedHashSet<>();
            while (color.find()) if (!negated(text, color.start())) values.add(color.group());
            // A color is stored only when exactly one distinct unnegated color appears; two
            // different colors leave it unset.
            if (values.size() == 1) add(facts, "color", values.iterator().next(), 60);
        }
        if (!facts.containsKey("material")) {
            Matcher material = Pattern.compile("(?iu)仿小牛皮|仿牛皮|仿羊皮|仿鳄鱼皮|仿鱷魚皮|合成革|人造革|人工皮革|PU皮|PVC|牛皮革|小牛皮|羊皮革|小羊皮|牛皮|羊皮|猪皮|豬皮|鹿皮|鳄鱼皮|鱷魚皮|鸵鸟皮|鴕鳥皮|皮革|帆布|尼龙|尼龍|涤纶|滌綸|聚酯纤维|聚酯纖維|精钢|精鋼|不锈钢|不鏽鋼|钛合金|鈦合金|陶瓷|硅胶|矽膠|羊绒|羊絨|羊毛|纯棉|純棉|真丝|真絲|人造丝|人造絲").matcher(text);
            LinkedHashSet<String> values = new LinkedHashSet<>();
            while (material.find()) if (!negated(text, material.start())) values.add(material.group());
            // Every distinct material is kept in first-seen order, e.g. "牛皮 / 帆布".
            if (!values.isEmpty()) add(facts, "material", String.join(" / ", values), 60);
        }
        if (!facts.containsKey("size")) {
            // The diameter label may come before or after the number, so the value is in group 1
            // or group 2.
            Matcher size = Pattern.compile("(?iu)(?:(?:表径|錶徑|表壳直径|錶殼直徑|直径|直徑|diameter)\\s*[:：]?\\s*(\\d+(?:\\.\\d+)?\\s*(?:mm|cm|毫米|厘米))|(\\d+(?:\\.\\d+)?\\s*(?:mm|cm|毫米|厘米))\\s*(?:表径|錶徑|表壳直径|錶殼直徑|直径|直徑|diameter))").matcher(text);
            if (size.find()) add(facts, "size", size.group(1) != null ? size.group(1) : size.group(2), 100);
        }
        if (!facts.containsKey("category")) {
            String category = null;
            // Groups are tried in this order and the first hit decides, so text naming both a
            // watch and a strap-like accessory is filed as watches.
            if (Pattern.compile("腕表|腕錶|手表|手錶|表盘|錶盤|表径|錶徑|机芯|機芯|(?i:watch)").matcher(text).find()) category = "watches";
            else if (Pattern.compile("连衣裙|連衣裙|外套|夹克|夾克|衬衫|襯衫|羽绒服|羽絨服|毛衣|卫衣|衛衣|T恤|长裤|長褲").matcher(text).find()) category = "clothing";
            else if (Pattern.compile("运动鞋|運動鞋|休闲鞋|休閒鞋|皮鞋|高跟鞋|球鞋|短靴|长靴|長靴|(?i:sneaker|loafer)").matcher(text).find()) category = "shoes";
            else if (Pattern.compile("项链|項鏈|手镯|手鐲|耳环|耳環|戒指|珠宝|珠寶").matcher(text).find()) category = "jewelry";
            else if (Pattern.compile("腰带|腰帶|围巾|圍巾|墨镜|墨鏡|太阳镜|太陽鏡").matcher(text).find()) category = "accessories";
            if (category != null) facts.put("category", category);
        }
        if (!facts.containsKey("display_title")) {
            // The title is the first line or sentence of head, cut to 120 characters, and is
            // skipped when it begins with a field label.
            String title = head.split("[\\n。]", 2)[0].trim();
            if (!title.isEmpty() && !title.matches("(?iu)^(?:品牌(?:名称|名稱)?|型号|型號|款式|系列|颜色|顏色|配色|材质|材質|面料|尺寸|规格|規格|成色|瑕疵|发货地|發貨地|所在地|配件|售价|售價|Price|Brand|Model|Colour|Color|Material|Size)\\s*[:：].*")) {
                facts.put("display_title", title.substring(0, Math.min(120, title.length())).trim());
            }
        }
    }

    static boolean negated(String text, int index) {
        // Only the 12 characters before the hit are checked, and the negation word must end them,
        // allowing spaces or tabs in between.
        String before = text.substring(Math.max(0, index - 12), index);
        // A 非 preceded by a direction character does not count as a negation.
        return Pattern.compile("(?:不是|并非|並非|不含|没有|沒有|(?<![东東西南北])非|无|無)[ \t]*$")
                .matcher(before).find();
    }
}
