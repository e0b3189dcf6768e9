/*
 * Lists the currencies the profile editor accepts and decides which currency a profile uses. It
 * falls back to the channel default when no currency is set, or when the server assigned a default
 * HKD to a profile with no region or country.
 */
package com.garneria.mobile.beta;

import org.json.JSONObject;

final class ProfilePreferences {
    static final String[] CURRENCIES = { "CNY", "HKD", "USD", "TWD", "EUR", "GBP" };
    private ProfilePreferences() {}

    static boolean supported(String value) {
        for (String code : CURRENCIES) if (code.equals(value)) return true;
        return false;
    }

    static String currency(JSONObject profile) {
        String value = profile == null ? "" : profile.optString("currency");
        if (value.isEmpty()) return DistributionChannel.defaultCurrency();
        Object schema = profile.opt("quote_preferences_schema");
        Object source = profile.opt("quote_currency_source");
        // The schema must be an integer type equal to 1; a string "1" or a floating 1.0 does not
        // match.
        boolean structuredDefault =
                ((schema instanceof Integer || schema instanceof Long) && ((Number) schema).longValue() == 1L)
                        && source instanceof String
                        && ("default".equals(source) || "avatar_default".equals(source))
                        && "HKD".equals(value)
                        && profile.optString("region").isEmpty()
                        && profile.optString("country").isEmpty();
        // A server-assigned HKD default without region or country falls back to the channel default.
        return structuredDefault ? DistributionChannel.defaultCurrency() : value;
    }

    static String listingCurrency(JSONObject profile) {
        String value = currency(profile);
        // A stored but unsupported code, for example "JPY", becomes the channel default.
        return supported(value) ? value : DistributionChannel.defaultCurrency();
    }
}
