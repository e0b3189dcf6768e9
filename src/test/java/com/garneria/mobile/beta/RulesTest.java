/*
 * Plain JUnit tests, without Robolectric, for the app's pure rules. They cover the default
 * language choice, which links stay inside the app and which open outside, page URLs, update
 * catalogue parsing and its CSS check, locale number input, and pasted listing labels. Each test
 * feeds fixed inputs and asserts the return value or the exception thrown.
 */
package com.garneria.mobile.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The plain rules that the start, links, updates and price forms rest on. */
public class RulesTest {
    @Test
    public void languageDefaultFollowsLocaleAndChannel() {
        // With the first argument true, plain zh in CN gives "cn", as does ja in JP. A Hant script
        // or an HK region gives "zh" even then, and the region is compared without regard to case.
        assertEquals("cn", LanguageDefaults.choose(true, "zh", "", "CN"));
        assertEquals("zh", LanguageDefaults.choose(true, "zh", "Hant", "CN"));
        assertEquals("zh", LanguageDefaults.choose(true, "zh", "", "hk"));
        // With the first argument false, zh in CN gives "zh", ja in TW gives "zh", and ja in JP
        // falls back to "en".
        assertEquals("zh", LanguageDefaults.choose(false, "zh", "", "CN"));
        assertEquals("fr", LanguageDefaults.choose(true, "fr", "", "FR"));
        assertEquals("cn", LanguageDefaults.choose(true, "ja", "", "JP"));
        assertEquals("zh", LanguageDefaults.choose(false, "ja", "", "TW"));
        assertEquals("en", LanguageDefaults.choose(false, "ja", "", "JP"));
    }

    @Test
    public void internalLinksStayOnShopHosts() {
        // internal needs https on the default port and a listed host. It rejects an admin path or
        // query in any letter case, review.php on the ai host (while privacy.php passes), other
        // hosts and null.
        assertTrue(Routes.internal("https://www.shop.example/en/all-product/luxury/1"));
        assertTrue(Routes.internal("https://ai.shop.example/privacy.php"));
        assertFalse(Routes.internal("https://ai.shop.example/review.php"));
        assertFalse(Routes.internal("http://www.shop.example/"));
        assertFalse(Routes.internal("https://www.shop.example:8443/"));
        assertFalse(Routes.internal("https://www.shop.example/Admin/x"));
        assertFalse(Routes.internal("https://www.shop.example/?m=ADMIN"));
        assertFalse(Routes.internal("https://other.example/"));
        assertFalse(Routes.internal(null));
        // external takes mailto and https links to other hosts, but not the shop's own host or
        // plain http.
        assertTrue(Routes.external("mailto:someone@example.org"));
        assertTrue(Routes.external("https://other.example/"));
        assertFalse(Routes.external("https://shop.example/"));
        assertFalse(Routes.external("http://other.example/"));
        // Page 1 in "cn" carries no language prefix, and an unknown language such as "xx" falls
        // back to lang=en.
        assertEquals("https://www.shop.example/all-product/luxury/", Routes.page(1, "cn"));
        assertEquals("https://www.shop.example/ai-authentication/review.php?lang=en", Routes.page(2, "xx"));
    }

    /**
     * Only the APK URL and hash vary; every other field, including a lowercase 64-character theme
     * hash, is fixed and valid.
     */
    private static String catalog(String apk, String hash) {
        return "{\"schema\":1,\"package\":\"com.garneria.mobile.beta\",\"version_code\":111,"
                + "\"version_name\":\"0.31.16\",\"theme_version\":2,\"apk_url\":\"" + apk + "\","
                + "\"apk_sha256\":\"" + hash + "\",\"theme_url\":\"https://www.store.example/app-updates/t.css\","
                + "\"theme_sha256\":\"" + "b".repeat(64) + "\",\"release_notes\":{\"en\":\"Fixes\"}}";
    }

    @Test
    public void updateCatalogAcceptsOnlyPinnedDownloads() throws Exception {
        UpdateCatalog ok = UpdateCatalog.parse(catalog("https://www.store.example/app-updates/a.apk", "a".repeat(64)));
        assertEquals(111, ok.versionCode);
        assertEquals("Fixes", ok.note("en"));
        // A missing language gives an empty note rather than the "en" text.
        assertEquals("", ok.note("de"));
        // Each row changes one thing from the accepted catalogue: a foreign host, a ".." segment,
        // a query string or an uppercase hash. Each must be refused with IllegalArgumentException.
        String[][] bad = {
            {"https://evil.example/app-updates/a.apk", "a".repeat(64)},
            {"https://www.store.example/app-updates/../a.apk", "a".repeat(64)},
            {"https://www.store.example/app-updates/a.apk?x=1", "a".repeat(64)},
            {"https://www.store.example/app-updates/a.apk", "A".repeat(64)},
        };
        for (String[] each : bad) {
            try {
                UpdateCatalog.parse(catalog(each[0], each[1]));
                fail("accepted " + each[0]);
            } catch (IllegalArgumentException expected) {
            }
        }
        // One url( rule after ten harmless rules is enough to make safeCss false.
        assertFalse(UpdateCatalog.safeCss("a{color:red}".repeat(10) + "b{background:url(x)}"));
        assertTrue(UpdateCatalog.safeCss("a{color:red}".repeat(10)));
    }

    @Test
    public void priceInputReadsEachLanguagesNumbers() {
        // German reads dots as grouping and comma as decimal, so "1.234,56" gives "1234.56".
        // French also drops spaces, and English keeps the trailing zero in "1234.50".
        assertEquals("1234.56", MarketPresentation.priceInput("1.234,56", "de"));
        assertEquals("1234.5", MarketPresentation.priceInput(" 1 234,5 ", "fr"));
        assertEquals("12.5", MarketPresentation.priceInput("12,5", "es"));
        assertEquals("1234.50", MarketPresentation.priceInput("1,234.50", "en"));
        // In English a comma is grouping, so "12,5" comes back unchanged rather than being read as
        // 12.5; editingAmount turns the stored "12.5" back into French form.
        assertEquals("12,5", MarketPresentation.priceInput("12,5", "en"));
        assertEquals("12,5", MarketPresentation.editingAmount("12.5", "fr"));
    }

    @Test
    public void pastedListingFillsOnlyWhatItsLabelsGive() {
        // A label left blank takes nothing from the next line.
        assertFalse(ListingPaste.values("颜色：\n尺寸：30cm").containsKey("color"));
        // "Brand new" tells the condition and names no brand; a labelled brand still counts.
        assertFalse(ListingPaste.values("Leather tote\nCondition: brand new, never used").containsKey("brand"));
        assertEquals("Acme", ListingPaste.values("Leather tote\nBrand Acme").get("brand"));
    }
}
