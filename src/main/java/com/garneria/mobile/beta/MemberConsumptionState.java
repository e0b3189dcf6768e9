/*
 * Pure static helpers that read a member's point state from JSON: tier clamping, readiness checks,
 * the growth needed to reach the next tier, and locale-aware formatting of points and multipliers.
 * Point amounts are stored in milli units, with 1000 milli to a point.
 */
package com.garneria.mobile.beta;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

/** Pure helpers over the member point state. */
final class MemberConsumptionState {
    /**
     * Indexed by tier 0..3. toNextMilli multiplies these by 1000 to compare them with
     * growth_milli.
     */
    static final long[] THRESHOLDS = {0, 100000, 500000, 2000000};
    /**
     * With DENOMINATORS, this gives each tier's multiplier: tier 1 is 6/5, shown as "1.2×", and
     * tier 3 is 3/1, shown as "3×".
     */
    static final int[] NUMERATORS = {1, 6, 9, 3};
    static final int[] DENOMINATORS = {1, 5, 5, 1};

    private MemberConsumptionState() {}

    static int tier(int value) { return Math.max(0, Math.min(3, value)); }
    static boolean integerCount(Object value) {
        return value instanceof Byte || value instanceof Short
            || value instanceof Integer || value instanceof Long;
    }
    /**
     * Ready only when the flag is true, growth_point_scale is exactly 1000, and growth_milli is a
     * non-negative integer type. A value such as 12.5, a string, or a missing value fails.
     */
    static boolean ready(JSONObject state) {
        Object milli = state.opt("growth_milli");
        return state.optBoolean("growth_membership_ready", false)
            && state.optInt("growth_point_scale") == 1000
            && integerCount(milli) && ((Number) milli).longValue() >= 0;
    }
    static int ownTier(JSONObject state) {
        // Takes earned_tier first, then own_tier, then tier. The result is always clamped to 0..3.
        return tier(state.optInt("earned_tier", state.optInt("own_tier", state.optInt("tier"))));
    }
    static int benefitTier(JSONObject state) {
        return tier(state.optInt("effective_benefit_tier", state.optInt("tier")));
    }
    static long milli(JSONObject state) {
        return Math.max(0, state.optLong("growth_milli", 0));
    }
    /**
     * Tier 3 has no next tier and returns 0. For example, at own tier 1 with growth_milli of
     * 120,000,000 it returns 500,000,000 - 120,000,000 = 380,000,000. The result never goes below
     * 0.
     */
    static long toNextMilli(JSONObject state) {
        int current = ownTier(state);
        return current == 3 ? 0
                : Math.max(0, THRESHOLDS[current + 1] * 1000 - milli(state));
    }
    static int familyCapacity(int childLinks) {
        // 0 or 1 links give 0, 2 links give 2, and 3 or more give 3.
        return childLinks >= 3 ? 3 : childLinks == 2 ? 2 : 0;
    }
    static String points(String language, long milli) {
        NumberFormat format = NumberFormat.getNumberInstance(locale(language));
        format.setMaximumFractionDigits(3);
        format.setMinimumFractionDigits(0);
        // BigDecimal with scale 3 turns milli into points without rounding through double. For
        // example, 1234567 becomes "1,234.567" in English. Negative input is shown as 0.
        return format.format(BigDecimal.valueOf(Math.max(0, milli), 3));
    }
    static String integer(String language, long value) {
        return NumberFormat.getIntegerInstance(locale(language)).format(value);
    }
    static String multiplier(String language, int rawTier) {
        int current = tier(rawTier);
        NumberFormat fraction = NumberFormat.getNumberInstance(locale(language));
        fraction.setMaximumFractionDigits(1);
        double pointRate = NUMERATORS[current] / (double) DENOMINATORS[current];
        return fraction.format(pointRate) + "×";
    }
    static String pendingKey(String reason) {
        // Any reason other than the three known ones, including null, maps to "pendingReview".
        return "settlement_pending".equals(reason) ? "pendingSettlement"
            : "return_excluded".equals(reason) ? "pendingReturn"
            : "fx_pending".equals(reason) ? "pendingFx" : "pendingReview";
    }
    private static Locale locale(String language) {
        // Unknown language codes format as English.
        return switch (language) {
            case "fr" -> Locale.FRENCH;
            case "de" -> Locale.GERMAN;
            case "es" -> new Locale("es");
            case "cn" -> Locale.SIMPLIFIED_CHINESE;
            case "zh" -> Locale.TRADITIONAL_CHINESE;
            default -> Locale.ENGLISH;
        };
    }
}
