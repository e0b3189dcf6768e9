/*
 * Builds page URLs for the site from a page type and a language code. It also sorts candidate
 * links into site pages that count as internal and links meant for outside handling.
 */
package com.garneria.mobile.beta;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class Routes {
    private Routes() {}

    public static final String BASE = "https://www.shop.example";
    public static final String AI_PATH = "/ai-authentication/review.php";
    public static final Set<String> LANGS = Collections.unmodifiableSet(
        new HashSet<String>(Arrays.asList("cn", "zh", "en", "es", "fr", "de")));

    /**
     * Unknown or null codes fall back to "en", so "it" yields "en".
     */
    public static String language(String value) { return LANGS.contains(value) ? value : "en"; }

    public static String page(int type, String value) {
        String v = language(value);
        // "cn" maps to the root with no prefix, while other codes get one, so "fr" gives "/fr".
        String path = v.equals("cn") ? "" : ("/" + v);
        // Type 2 skips the prefix and passes the language as a query. Types other than 1, 2 and 4
        // fall through to the news listing.
        if (type == 2) return BASE + AI_PATH + "?lang=" + v;
        if (type == 4) return BASE + path + "/Users/index";
        return BASE + path + (type == 1 ? "/all-product/luxury/" : "/all-article/news/");
    }

    public static boolean internal(String value) {
        try {
            URI uri = new URI(value);
            // Only https on the default port with no user info passes. Any parse error reaches the
            // catch and returns false.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)) return false;
            String host = uri.getHost();
            String path = uri.getPath() == null ? "/" : uri.getPath();
            String query = uri.getQuery() == null ? "" : uri.getQuery().toLowerCase(Locale.ROOT);
            // On this host only the privacy page is internal.
            if ("ai.shop.example".equalsIgnoreCase(host)) return path.equals("/privacy.php");
            if (!"www.shop.example".equalsIgnoreCase(host) && !"shop.example".equalsIgnoreCase(host)) return false;
            // Login and admin paths, and queries containing uiset= or m=admin, stay out even on
            // the main hosts. The lowercasing lets case variants match.
            if (path.toLowerCase(Locale.ROOT).contains("/login.php")) return false;
            if (path.toLowerCase(Locale.ROOT).contains("/admin")) return false;
            return !(query.contains("uiset=") || query.contains("m=admin"));
        } catch (Exception e) { return false; }
    }

    public static boolean external(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            // mailto and tel links are external before any host check.
            if ("mailto".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme)) return true;
            if (!"https".equalsIgnoreCase(scheme) || uri.getUserInfo() != null || uri.getHost() == null) return false;
            if (uri.getPort() != -1 && uri.getPort() != 443) return false;
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            // Any other https host is external, while the three site hosts return false here.
            return !Arrays.asList("www.shop.example", "shop.example", "ai.shop.example").contains(host);
        } catch (Exception e) { return false; }
    }
}
