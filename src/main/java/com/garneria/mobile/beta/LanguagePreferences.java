/*
 * Loads and stores the UI language code in the MainActivity preferences file. read tries that file
 * first, then a legacy file, copying a valid legacy value forward. Failing both, it derives a
 * default from the first configured locale through LanguageDefaults.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Locale;

final class LanguagePreferences {
    private static boolean supported(String language) {
        return Arrays.asList("cn", "zh", "en", "es", "fr", "de").contains(language);
    }

    static String read(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        String stored = preferences.getString("lang", "");
        // Only the six supported codes count; an empty or unknown stored value falls through to
        // the next source.
        if (supported(stored)) return stored;
        String legacy = context.getSharedPreferences("com.garneria.mobile.beta.MainActivity", Context.MODE_PRIVATE)
                .getString("lang", "");
        if (supported(legacy)) {
            preferences.edit().putString("lang", legacy).apply();
            return legacy;
        }
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return LanguageDefaults.choose(DistributionChannel.IS_MAINLAND, locale.getLanguage(),
                locale.getScript(), locale.getCountry());
    }

    static void save(Context context, String language) {
        // save throws for any code outside the six, so a value written here always passes read's
        // check.
        if (!supported(language)) throw new IllegalArgumentException("Unsupported UI language");
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .edit().putString("lang", language).apply();
    }

    private LanguagePreferences() {}
}
