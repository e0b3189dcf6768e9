/*
 * Fixes the distribution market the app is built for and derives from it the payment methods,
 * phone prefix, language, currency and update catalog that differ between the mainland and Hong
 * Kong/overseas channels. acceptsUpdate and apkPath check and build update download locations, so
 * an update for the other market or from another host is refused.
 */
package com.garneria.mobile.beta;

import java.net.URI;
import java.util.Arrays;

public final class DistributionChannel {
    public static final String HK_OVERSEAS = "HK_OVERSEAS";
    public static final String MAINLAND = "MAINLAND";
    /**
     * Set to HK_OVERSEAS here, so IS_MAINLAND is false and none of the mainland branches below is
     * taken.
     */
    public static final String MARKET = "HK_OVERSEAS";
    public static final boolean IS_MAINLAND = MAINLAND.equals(MARKET);
    public static final String UPDATE_CATALOG =
            "https://www.garneria.com/app-updates/" +
                    (IS_MAINLAND ? "mainland/" : "") + "android.json";
    /**
     * Upper bound on version codes of updates that carry an empty channel but are still accepted
     * in the HK_OVERSEAS market.
     */
    private static final int LAST_PRE_SPLIT_CODE = 55;
    private DistributionChannel() {}
    public static boolean allowsPaymentMethod(String method) {
        return IS_MAINLAND
                ? Arrays.asList("wechat_pay", "alipay").contains(method)
                : Arrays.asList("fps", "bank_transfer", "card",
                "apple_pay", "google_pay").contains(method);
    }
    public static String defaultPhoneCountryCode() {
        return IS_MAINLAND ? "+86" : "+852";
    }
    public static String defaultLanguage() {
        return IS_MAINLAND ? "cn" : "zh";
    }
    public static String defaultCurrency() {
        return IS_MAINLAND ? "CNY" : "HKD";
    }
    /**
     * Accepts an update only for this package. The channel must be HK_OVERSEAS, or it may be empty
     * when the market is HK_OVERSEAS and the version code is between 1 and 55.
     */
    public static boolean acceptsUpdate(String packageName, String channel,
                                        int code, String apkUrl) {
        if (!"com.garneria.mobile.beta".equals(packageName)) return false;
        boolean returningPreSplit =
                HK_OVERSEAS.equals(MARKET) && HK_OVERSEAS.equals(channel) ||
                        HK_OVERSEAS.equals(MARKET) && channel.isEmpty() &&
                                code > 0 && code <= LAST_PRE_SPLIT_CODE;
        if (!HK_OVERSEAS.equals(channel) && !returningPreSplit) return false;
        try {
            // The URL must use https on the site's host with the default port or 443, and carry no
            // user info, query or fragment. Its decoded path must equal the raw path, so
            // percent-escapes cannot hide characters; it must also contain no ".." and end in
            // .apk. A malformed URL throws and returns false.
            URI uri = new URI(apkUrl);
            String path = uri.getPath();
            if (!"https".equals(uri.getScheme())
                    || !"www.garneria.com".equals(uri.getHost())
                    || uri.getUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443
                    || uri.getQuery() != null || uri.getFragment() != null
                    || path == null || !path.equals(uri.getRawPath())
                    || path.contains("..") || !path.endsWith(".apk")
                    || path == null) return false;
            // Mainland builds accept only the mainland folder. Other builds accept the shared
            // folder but not its mainland subfolder.
            if (IS_MAINLAND) {
                return path.startsWith("/app-updates/mainland/");
            }
            return path.startsWith("/app-updates/") &&
                    !path.startsWith("/app-updates/mainland/");
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * The name must start with a letter or digit and use only letters, digits, dots, underscores
     * and hyphens before .apk, so it cannot add directories. A null or non-matching name throws.
     */
    public static String apkPath(String file) {
        if (file == null
                || !file.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,100}\\.apk")) {
            throw new IllegalArgumentException(
                    "Invalid distribution artifact name");
        }
        return "/app-updates/" + (IS_MAINLAND ? "mainland/" : "") + file;
    }
}
