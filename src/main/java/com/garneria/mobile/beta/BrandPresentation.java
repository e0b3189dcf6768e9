/*
 * Resolves brand strings to a canonical maison label and strips brand preludes from item titles.
 * Each public helper starts from group, which folds case, accents, spaces and punctuation and
 * accepts an alias group only when the folded value is made entirely of that group's aliases. key
 * and label turn the match into a comparison key or a display label. caption uses the same group
 * to collect every alias it may strip.
 */
package com.garneria.mobile.beta;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Groups a maison's spellings across scripts under one canonical label. */
final class BrandPresentation {
    /**
     * The first entry of each row is the canonical label. Groups are tried in order, and the first
     * that tiles the value wins.
     */
    private static final String[][] GROUPS = {
            {"LOUIS VUITTON", "LV", "路易威登", "路易維登", "路易威頓", "路易威顿"},
            {"GUCCI", "古驰", "古馳"}, {"CHANEL", "香奈儿", "香奈兒"},
            {"HERMÈS", "HERMES", "爱马仕", "愛馬仕"}, {"DIOR", "迪奥", "迪奧"},
            {"SAINT LAURENT", "YSL", "圣罗兰", "聖羅蘭"}, {"CELINE", "CÉLINE", "赛琳", "賽琳", "思琳"},
            {"GOYARD", "戈雅", "高雅德"}, {"PRADA", "普拉达", "普拉達"}, {"BALENCIAGA", "巴黎世家"},
            {"LOEWE", "罗意威", "羅意威"}, {"BOTTEGA VENETA", "BV", "葆蝶家", "宝缇嘉", "寶緹嘉"},
            {"FENDI", "芬迪"}, {"BURBERRY", "巴宝莉", "巴寶莉"}, {"CARTIER", "卡地亚", "卡地亞"},
            {"COACH", "蔻驰", "蔻馳"}, {"OMEGA", "欧米茄", "歐米茄"}, {"LONGINES", "浪琴"},
            {"TISSOT", "天梭"}, {"MONTBLANC", "万宝龙", "萬寶龍"},
    };
    private BrandPresentation() {}

    /**
     * NFKD splits accented letters into base plus combining mark, and the marks are then dropped,
     * so "É" folds to "e"; null folds to "".
     */
    private static String fold(String value) {
        String decomposed = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKD);
        return decomposed.replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Also removes whitespace and punctuation runs, so spacing and dot differences between
     * spellings compare equal.
     */
    static String normalized(String value) { return fold(value).replaceAll("[\\s\\p{P}]+", ""); }

    private static int group(String value) {
        String candidate = normalized(value);
        // The 256-character cap bounds the reachability scan below, which is quadratic in the
        // value's length times the alias count.
        if (candidate.isEmpty() || candidate.length() > 256) return -1;
        for (int index = 0; index < GROUPS.length; index++)
            if (onlyAliases(candidate, GROUPS[index])) return index;
        return -1;
    }

    /** True only when the whole value is a concatenation of the group's aliases. */
    private static boolean onlyAliases(String value, String[] aliases) {
        // reachable[i] is true when the first i characters split into aliases. For example, with
        // aliases "ab" and "c", "abcab" reaches 0, 2, 3 and 5, so it passes, while "abx" never
        // reaches 3.
        boolean[] reachable = new boolean[value.length() + 1];
        reachable[0] = true;
        for (int start = 0; start < value.length(); start++) {
            if (!reachable[start]) continue;
            for (String alias : aliases) {
                String key = normalized(alias);
                if (value.startsWith(key, start)) reachable[start + key.length()] = true;
            }
        }
        return reachable[value.length()];
    }

    static String key(String value) {
        int index = group(value);
        // Every alias of a group yields the same key, so different spellings of one maison compare
        // equal.
        return index < 0 ? normalized(value) : normalized(GROUPS[index][0]);
    }

    static String label(String value) {
        int index = group(value);
        if (index >= 0) return GROUPS[index][0];
        // Unknown brands lose bracketed parts (ASCII or full-width, shortest match) and then Han
        // characters. If nothing remains, the bracket-stripped original, Han included, is
        // upper-cased instead.
        String cleaned = (value == null ? "" : value).replaceAll("[（(].*?[)）]", "").trim();
        cleaned = cleaned.replaceAll("[\\p{IsHan}]", "").trim();
        return (cleaned.isEmpty() ? (value == null ? "" : value).replaceAll("[（(].*?[)）]", "").trim() : cleaned).toUpperCase(Locale.ROOT);
    }

    private static boolean boundary(String text, int index) {
        if (index >= text.length()) return true;
        // Needs index of at least 1. A cut counts as a boundary before a non-letter or when either
        // side is Han, so a brand prefix followed directly by more Latin letters is kept.
        char before = text.charAt(index - 1), after = text.charAt(index);
        return !Character.isLetter(after) || Character.UnicodeScript.of(after) == Character.UnicodeScript.HAN
                || Character.UnicodeScript.of(before) == Character.UnicodeScript.HAN;
    }

    /** Removes only a maison prelude that ends at a text boundary, at most six times. */
    static String caption(String title, String brand) {
        if (title == null) return "";
        String value = title.trim();
        String de = brand == null ? "" : brand.trim();
        if (de.isEmpty()) return value;
        Set<String> aliases = new LinkedHashSet<>();
        aliases.add(de);
        // The raw brand, its bracket-free form, its label and the whole group, if known, are all
        // strippable. The set drops duplicates.
        aliases.add(de.replaceAll("[（(].*?[)）]", "").trim()); aliases.add(label(de));
        int index = group(de); if (index >= 0) Collections.addAll(aliases, GROUPS[index]);
        List<String> ordered = new ArrayList<>(aliases); ordered.removeIf(String::isEmpty);
        // Longest first, so a longer alias is stripped whole before a shorter one that is its
        // prefix.
        ordered.sort((left, right) -> Integer.compare(right.length(), left.length()));
        for (int round = 0; round < 6; round++) {
            String stripped = value;
            // The length check keeps at least one character after the alias. The comparison
            // ignores case and accents.
            for (String alias : ordered) if (value.length() > alias.length()
                    && fold(value.substring(0, alias.length())).equals(fold(alias))
                    && boundary(value, alias.length())) {
                stripped = value.substring(alias.length()).replaceFirst("^[\\s·:：—–-]+", "").trim(); break;
            }
            // For title "Brand · Brand Bag" and brand "Brand", round one gives "Brand Bag", round
            // two gives "Bag", and round three matches nothing and stops. A strip that would leave
            // only separators is discarded.
            if (stripped.equals(value) || stripped.isEmpty()) break;
            value = stripped;
        }
        return value.isEmpty() ? title : value;
    }
}
