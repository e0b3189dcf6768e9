/*
 * Picks a default UI language code from locale parts. Chinese becomes cn only when mainland is
 * true, the script isn't Hant and the country isn't HK, MO or TW, and zh otherwise. en, es, fr and
 * de pass through, and other languages fall back to cn, zh or en.
 */
package com.garneria.mobile.beta;

import java.util.Arrays;
import java.util.Locale;

final class LanguageDefaults {
    static String choose(boolean mainland, String language, String script, String country) {
        if ("zh".equals(language))
            return !"Hant".equalsIgnoreCase(script)
                    && !Arrays.asList("HK", "MO", "TW").contains(country.toUpperCase(Locale.ROOT))
                    && mainland ? "cn" : "zh";
        if (Arrays.asList("en", "es", "fr", "de").contains(language)) return language;
        if (mainland) return "cn";
        return Arrays.asList("HK", "MO", "TW").contains(country.toUpperCase(Locale.ROOT))
                ? "zh" : "en";
    }

    private LanguageDefaults() {}
}
