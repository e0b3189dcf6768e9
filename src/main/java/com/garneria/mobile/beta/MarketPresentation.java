/*
 * Turns language codes into locales and edition names, and converts money and price text between
 * canonical form and what each language shows. Canonical amounts use a dot decimal with no
 * grouping. priceInput reads localized entry into that form and editingAmount turns it back into
 * editable text, so the two round-trip, e.g. "1234.5" becomes "1234,5" for es and back again.
 */
package com.garneria.mobile.beta;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

final class MarketPresentation {
    private MarketPresentation() { }

    static Locale locale(String language) {
        // A null code falls back to DistributionChannel.defaultLanguage(), and any unmatched code
        // yields Locale.US.
        if (language == null) language = DistributionChannel.defaultLanguage();
        switch (language) {
            case "cn": return Locale.forLanguageTag("zh-Hans-CN");
            case "zh": return Locale.forLanguageTag("zh-Hant-HK");
            case "es": return Locale.forLanguageTag("es-ES");
            case "fr": return Locale.FRANCE;
            case "de": return Locale.GERMANY;
            default: return Locale.US;
        }
    }

    static String marketName(String language) {
        // The list order must match both name arrays. A null or unknown code falls back to index
        // 2, English.
        int index = Arrays.asList("cn", "zh", "en", "es", "fr", "de").indexOf(language);
        if (index < 0) index = 2;
        String[] mainland = {"中国内地版", "中國內地版", "Mainland China edition",
                "Edición de China continental", "Édition Chine continentale", "Ausgabe für Festlandchina"};
        String[] world = {"香港／海外版", "香港／海外版", "Hong Kong / International edition",
                "Edición de Hong Kong e internacional", "Édition Hong Kong et internationale", "Ausgabe für Hongkong und international"};
        return (DistributionChannel.IS_MAINLAND ? mainland : world)[index];
    }

    static String money(String currency, String amount, String language) {
        currency = currency == null ? "" : currency;
        amount = amount == null ? "" : amount;
        // Input that fails either check is returned as given, joined and trimmed, e.g. a null
        // currency and "5" give "5".
        if (!currency.matches("[A-Z]{3}")) return (currency + " " + amount).trim();
        if (!amount.matches("-?(?:0|[1-9][0-9]{0,11})(?:\\.[0-9]{1,2})?")) {
            return (currency + " " + amount).trim();
        }
        BigDecimal value = new BigDecimal(amount);
        int digits = 2;
        try {
            // Math.max guards against the -1 that pseudo-currencies such as XXX report.
            digits = Math.max(0, Currency.getInstance(currency).getDefaultFractionDigits());
        } catch (IllegalArgumentException ignored) {
            // Unknown currency codes keep two fraction digits.
        }
        NumberFormat format = NumberFormat.getNumberInstance(locale(language));
        format.setGroupingUsed(true);
        // Shows at least the currency's digits but never drops typed ones: USD "1234.5" in de
        // gives "USD 1.234,50", while JPY "1200.5" keeps one decimal.
        format.setMinimumFractionDigits(Math.max(digits, value.scale()));
        format.setMaximumFractionDigits(Math.max(digits, value.scale()));
        return currency + " " + format.format(value);
    }

    static String priceInput(String raw, String language) {
        String trimmed = raw == null ? "" : raw.trim();
        String value = trimmed;
        List<String> commaLanguages = Arrays.asList("es", "de");
        // Each branch matches one complete localized form and strips its grouping, e.g. de
        // "1.234,56", fr "1 234,56" and en "1,234.56" all become "1234.56". Grouped forms need
        // decimals. language must be non-null once this first test fails.
        if (commaLanguages.contains(language)
                && value.matches("[1-9][0-9]{0,2}(?:\\.[0-9]{3})+,[0-9]{1,2}")) {
            value = value.replace(".", "").replace(',', '.');
        } else if (language.equals("fr")
                && value.matches("[1-9][0-9]{0,2}(?:[ \\u00a0\\u202f][0-9]{3})+,[0-9]{1,2}")) {
            value = value.replaceAll("[ \\u00a0\\u202f]", "").replace(',', '.');
        } else if (Arrays.asList("es", "fr", "de").contains(language)
                && value.matches("(?:0|[1-9][0-9]{0,7}),[0-9]{1,2}")) {
            value = value.replace(',', '.');
        } else if (Arrays.asList("cn", "zh", "en").contains(language)
                && value.matches("[1-9][0-9]{0,2}(?:,[0-9]{3})+\\.[0-9]{1,2}")) {
            value = value.replace(",", "");
        }
        // Anything not ending in canonical form comes back trimmed but unchanged, e.g. de "1.234"
        // stays "1.234". Canonical form allows up to eight integer digits and two decimals.
        return value.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,2})?") ? value : trimmed;
    }

    static String editingAmount(String canonical, String language) {
        canonical = canonical == null ? "" : canonical;
        // Only valid canonical values in es, fr or de get a comma. No grouping is added, so
        // priceInput's plain-comma branch reads the result back.
        if (canonical.matches("(?:0|[1-9][0-9]{0,7})(?:\\.[0-9]{1,2})?")
                && Arrays.asList("es", "fr", "de").contains(language)) {
            return canonical.replace('.', ',');
        }
        return canonical;
    }
}
