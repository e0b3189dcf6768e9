/*
 * Decides whether a listing's title, brand and model match a free-text search query, treating a
 * brand's Latin and Chinese spellings as equivalent. compile folds the query into terms and, for
 * each term position, finds the brand aliases that one to three joined terms start with. matches
 * then walks the terms, taking several at once when a brand alias fits the listing. Text folds a
 * listing once and caches brand lookups per group, and all text passes through fold and normalize,
 * so case, accents, spaces and punctuation don't matter.
 */
package com.garneria.mobile.beta;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class BrandMatch {

    /**
     * Each row is one brand: every spelling in a row counts as the same brand, and the row index
     * is the group number used below.
     */
    static final String[][] GROUPS = {
        {"louisvuitton","lv","路易威登","路易維登","路易威頓","路易威顿"},
        {"gucci","古驰","古馳"},
        {"chanel","香奈儿","香奈兒"},
        {"hermes","hermès","爱马仕","愛馬仕"},
        {"dior","迪奥","迪奧"},
        {"saintlaurent","ysl","圣罗兰","聖羅蘭"},
        {"celine","céline","赛琳","賽琳","思琳"},
        {"goyard","戈雅","高雅德"},
        {"prada","普拉达","普拉達"},
        {"balenciaga","巴黎世家"},
        {"loewe","罗意威","羅意威"},
        {"bottegaveneta","bv","葆蝶家","宝缇嘉","寶緹嘉"},
        {"fendi","芬迪"},
        {"burberry","巴宝莉","巴寶莉"},
        {"cartier","卡地亚","卡地亞"},
    };

    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern SEPARATORS = Pattern.compile("[\\s\\p{P}]+");
    private static final Pattern EDGES = Pattern.compile("^[\\s\\p{P}]+|[\\s\\p{P}]+$");
    private static final Pattern WORDS = Pattern.compile("[^\\p{L}\\p{N}]+");
    /**
     * Declared after GROUPS and the patterns, since static fields initialise in order and aliases
     * needs them.
     */
    private static final String[][] ALIASES = aliases();

    // Strips combining marks only when the text holds non-ASCII characters, then lower-cases it.
    private static String fold(String text) {
        if (text == null) return "";
        boolean unicode = false;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 127) { unicode = true; break; }
        }
        // NFKD splits a letter such as è into a base letter and a combining mark, which MARKS then
        // removes, so hermès folds to hermes.
        if (unicode) text = MARKS.matcher(
                Normalizer.normalize(text, Normalizer.Form.NFKD)).replaceAll("");
        return text.toLowerCase(Locale.ROOT);
    }

    static String normalize(String text) {
        return SEPARATORS.matcher(fold(text)).replaceAll("");
    }

    /**
     * Normalised duplicates are dropped and order is kept; céline, for example, folds to celine,
     * which the row already holds.
     */
    private static String[][] aliases() {
        String[][] out = new String[GROUPS.length][];
        for (int i = 0; i < out.length; i++) {
            LinkedHashSet<String> values = new LinkedHashSet<>();
            for (String alias : GROUPS[i]) values.add(normalize(alias));
            out[i] = values.toArray(new String[0]);
        }
        return out;
    }

    private static String[] terms(String query) {
        // Leading and trailing spaces and punctuation are cut first, so a blank query gives no
        // terms rather than one empty term.
        String trimmed = EDGES.matcher(fold(query)).replaceAll("");
        return trimmed.isEmpty() ? new String[0] : SEPARATORS.split(trimmed);
    }

    /**
     * True for at most three lowercase a-z letters, such as lv, bv or ysl; brand matches these by
     * whole words, not substrings.
     */
    private static boolean shortLatin(String value) {
        if (value.length() > 3) return false;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < 'a' || value.charAt(i) > 'z') return false;
        }
        return true;
    }

    static Query compile(String query) { return new Query(query); }

    static final class Query {
        private final String[] terms;
        private final boolean[] wholeBrand;
        private final List<List<Alias>> choices = new ArrayList<>();

        Query(String query) {
            terms = terms(query);
            wholeBrand = new boolean[terms.length];
            for (int i = 0; i < terms.length; i++) {
                List<Alias> values = new ArrayList<>();
                choices.add(values);
                // Wider windows come first, so matches tries the aliases that take more terms
                // first. Example: "LV bag" gives, at term 0, an lv alias over 2 words with rest
                // bag, then an lv alias over 1 word with an empty rest.
                for (int width = Math.min(3, terms.length - i); width > 0; width--) {
                    String joined = "";
                    for (int j = 0; j < width; j++) joined += terms[i + j];
                    for (int group = 0; group < ALIASES.length; group++) {
                        for (String value : ALIASES[group]) {
                            if (!joined.startsWith(value)) continue;
                            String rest = joined.substring(value.length());
                            // A term that is itself a brand spelling is marked, so it can't later
                            // match as plain text.
                            if (rest.isEmpty()) wholeBrand[i] = true;
                            // A leftover after the brand counts when empty, at least two characters, or all digits.
                            if (rest.isEmpty() || rest.length() >= 2 || rest.matches("[0-9]+"))
                                values.add(new Alias(group, width, rest));
                        }
                    }
                }
            }
        }

        /**
         * Walks the terms from left to right. At each term it uses the first alias whose brand the
         * listing has and whose rest appears in the listing, taking that alias's words; otherwise
         * a term that is not a whole brand must appear as a substring. One unmatched term rejects
         * the item, and an empty query accepts every non-null item.
         */
        boolean matches(JSONObject item) {
            if (item == null) return false;
            if (terms.length == 0) return true;
            Text listing = new Text(item);
            for (int i = 0; i < terms.length;) {
                boolean byBrand = false;
                for (Alias alias : choices.get(i)) {
                    if (listing.brand(alias.group) && listing.hay.contains(alias.rest)) {
                        i += alias.words; byBrand = true; break;
                    }
                }
                if (byBrand) continue;
                // So a query of lv doesn't match a listing just because silver contains those
                // letters.
                if (!wholeBrand[i] && listing.hay.contains(terms[i])) { i++; continue; }
                return false;
            }
            return true;
        }
    }

    private static final class Alias {
        final int group;
        final int words;
        final String rest;
        Alias(int group, int words, String rest) {
            this.group = group; this.words = words; this.rest = rest;
        }
    }

    private static final class Text {
        final String hay;
        final String folded;
        final String declared;
        /**
         * Per-group cache for brand; null means that group has not been checked yet.
         */
        final Boolean[] found = new Boolean[GROUPS.length];
        /**
         * Split from folded only when a short alias first needs it.
         */
        String[] words;
        Text(JSONObject item) {
            declared = normalize(item.optString("brand"));
            folded = fold(item.optString("title") + " " + item.optString("brand")
                    + " " + item.optString("model"));
            // hay is the folded text with spaces and punctuation removed, used for every substring
            // test.
            hay = SEPARATORS.matcher(folded).replaceAll("");
        }
        boolean brand(int group) {
            if (found[group] != null) return found[group];
            boolean hit = false;
            for (String alias : ALIASES[group]) {
                // A short alias hits only if it is the declared brand or equals one to three
                // consecutive words joined, such as y s l; it is never searched as a substring.
                if (shortLatin(alias)) {
                    if (declared.equals(alias)) { hit = true; break; }
                    if (words == null) words = WORDS.split(folded);
                    for (int i = 0; i < words.length && !hit; i++) {
                        String joined = "";
                        for (int j = i; j < Math.min(words.length, i + 3); j++) {
                            joined += words[j];
                            if (joined.equals(alias)) { hit = true; break; }
                            // Stops adding words once the joined text reaches the alias's length,
                            // since longer text can't equal it.
                            if (joined.length() >= alias.length()) break;
                        }
                    }
                } else if (hay.contains(alias)) { hit = true; break; }
            }
            return found[group] = hit;
        }
    }

    static boolean matches(JSONObject item, String query) {
        return compile(query).matches(item);
    }

    private BrandMatch() {}
}
