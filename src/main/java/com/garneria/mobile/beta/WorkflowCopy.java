/*
 * Holds the user-facing text for the listing workflow in three parallel variants and looks it up
 * by key. A static initializer fills one shared map through put, storing each entry as a
 * three-element array. t picks an element by language code, and error first turns a server error
 * code into one of those keys before delegating to t. The map is filled when the class loads, so
 * every later lookup sees all entries registered below.
 */
package com.garneria.mobile.beta;

import java.util.HashMap;
import java.util.Map;

final class WorkflowCopy {
  /**
   * Maps each key to an array ordered as in put: index 0 holds the cn argument, 1 the zh argument
   * and 2 the English text. One map serves every lookup, and nothing here removes entries.
   */
  private static final Map<String, String[]> WORDS = new HashMap<>();

  static {
    // Runs once at class load, before t or error can read the map. Each call passes the variants
    // in the cn, zh, en order that t indexes. A later put with an existing key would replace the
    // earlier entry.
    put("priceEdit", "\u8c03\u6574\u4ef7\u683c", "\u8abf\u6574\u50f9\u683c", "Change price");
    put("edit", "\u7f16\u8f91\u8d44\u6599", "\u7de8\u8f2f\u8cc7\u6599", "Edit listing");
    put("editNotice", "\u4fee\u6539\u56fe\u7247\u6216\u6b63\u6587\u540e\u9700\u91cd\u65b0\u5ba1\u6838\uff1b\u539f\u7167\u7247\u4f1a\u5e26\u5165\uff0c\u4e0d\u5fc5\u91cd\u65b0\u4e0a\u4f20\u3002",
        "\u4fee\u6539\u5716\u7247\u6216\u6b63\u6587\u5f8c\u9700\u91cd\u65b0\u5be9\u6838\uff1b\u539f\u7167\u7247\u6703\u5e36\u5165\uff0c\u4e0d\u5fc5\u91cd\u65b0\u4e0a\u50b3\u3002",
        "Photo or description edits require another review. Your existing photos are retained.");
    put("priceNotice", "\u5df2\u5ba1\u6838\u5546\u54c1\u7684\u5c55\u793a\u62a5\u4ef7\u4f1a\u540c\u6b65\u5230\u7f51\u9875\u548c APP\u3002\u8fd0\u8d39\u3001\u7a0e\u8d39\u4e0e\u6700\u7ec8\u4ea4\u6613\u6761\u4ef6\u53e6\u884c\u786e\u8ba4\u3002",
        "\u5df2\u5be9\u6838\u5546\u54c1\u7684\u5c55\u793a\u5831\u50f9\u6703\u540c\u6b65\u81f3\u7db2\u9801\u548c APP\u3002\u904b\u8cbb\u3001\u7a05\u8cbb\u8207\u6700\u7d42\u4ea4\u6613\u689d\u4ef6\u53e6\u884c\u78ba\u8a8d\u3002",
        "The displayed asking price updates on web and app. Shipping, tax and final terms are confirmed separately.");
    put("publicPrice", "\u5c55\u793a\u62a5\u4ef7", "\u5c55\u793a\u5831\u50f9", "Displayed asking price");
    put("fixed", "\u586b\u5199\u4ef7\u683c", "\u586b\u5beb\u50f9\u683c", "Enter a price");
    put("quote", "\u4ef7\u683c\u5f85\u786e\u8ba4", "\u50f9\u683c\u5f85\u78ba\u8a8d", "Quote required");
    put("priceSaved", "\u4ef7\u683c\u5df2\u4fdd\u5b58\uff0c\u4e24\u7aef\u5171\u7528\u540c\u4e00\u62a5\u4ef7\u3002",
        "\u50f9\u683c\u5df2\u5132\u5b58\uff0c\u5169\u7aef\u5171\u7528\u540c\u4e00\u5831\u50f9\u3002",
        "Price saved for both web and app.");
    put("required", "\u8865\u5145\u5546\u54c1\u4fe1\u606f\uff08\u9009\u586b\uff09",
        "\u88dc\u5145\u5546\u54c1\u8cc7\u6599\uff08\u9078\u586b\uff09",
        "Additional item details (optional)");
    put("title", "\u5546\u54c1\u540d\u79f0\uff08\u53ef\u4fee\u6539\uff09",
        "\u5546\u54c1\u540d\u7a31\uff08\u53ef\u4fee\u6539\uff09",
        "Item title (editable)");
    put("shipping_from", "\u53d1\u8d27\u5730", "\u767c\u8ca8\u5730", "Ships from");
    put("defects", "\u7455\u75b5\u4e0e\u7ef4\u4fee\u60c5\u51b5", "\u7455\u75b5\u8207\u7dad\u4fee\u60c5\u6cc1", "Defects and repairs");
    put("sizeHint", "\u586b\u5199\u957f\u5bbd\u9ad8\u3001\u89c4\u683c\uff0c\u6216\u6ce8\u660e\u89c1\u7b2c\u51e0\u5f20\u8be6\u60c5\u56fe\uff1b\u4e0d\u6e05\u695a\u8bf7\u660e\u786e\u5199\u4e0d\u786e\u5b9a\u3002",
        "\u586b\u5beb\u9577\u5bec\u9ad8\u3001\u898f\u683c\uff0c\u6216\u8a3b\u660e\u898b\u7b2c\u5e7e\u5f35\u8a73\u60c5\u5716\uff1b\u4e0d\u6e05\u695a\u8acb\u660e\u78ba\u5beb\u4e0d\u78ba\u5b9a\u3002",
        "Enter dimensions/specification or the detail-photo number. Clearly say if unknown.");
    // error selects this entry for every code that starts with required_.
    put("needDetails", "\u8bf7\u586b\u5199\u54c1\u724c\u3001\u989c\u8272\u3001\u6750\u8d28\u3001\u5c3a\u5bf8\u8bf4\u660e\u3001\u6210\u8272\u3001\u53d1\u8d27\u5730\u548c\u7455\u75b5\u60c5\u51b5\u3002",
        "\u8acb\u586b\u5beb\u54c1\u724c\u3001\u984f\u8272\u3001\u6750\u8cea\u3001\u5c3a\u5bf8\u8aaa\u660e\u3001\u6210\u8272\u3001\u767c\u8ca8\u5730\u53ca\u7455\u75b5\u60c5\u6cc1\u3002",
        "Complete brand, colour, material, size, condition, origin and defects.");
    // The first two variants are the same string for this entry and the next one.
    put("exitAgain", "\u518d\u6309\u4e00\u6b21\u8fd4\u56de\u9000\u51fa", "\u518d\u6309\u4e00\u6b21\u8fd4\u56de\u9000\u51fa", "Press Back again to exit");
    put("upload", "\u6b63\u5728\u63d0\u4ea4\u5546\u54c1", "\u6b63\u5728\u63d0\u4ea4\u5546\u54c1", "Submitting your listing");
    put("background", "\u53ef\u4ee5\u5207\u5230\u540e\u53f0\uff1b\u8bf7\u52ff\u5f3a\u884c\u505c\u6b62 APP\u3002",
        "\u53ef\u4ee5\u5207\u5230\u80cc\u666f\uff1b\u8acb\u52ff\u5f37\u884c\u505c\u6b62 APP\u3002",
        "You may switch apps. Do not force-stop the app.");
    put("resume", "\u7ee7\u7eed\u4e0a\u6b21\u63d0\u4ea4", "\u7e7c\u7e8c\u4e0a\u6b21\u63d0\u4ea4", "Resume submission");
    put("processing", "\u6b63\u5728\u5904\u7406\uff0c\u8bf7\u52ff\u91cd\u590d\u63d0\u4ea4\u3002", "\u6b63\u5728\u8655\u7406\uff0c\u8acb\u52ff\u91cd\u8907\u63d0\u4ea4\u3002",
        "Processing. Do not submit again.");
    put("check", "\u6b63\u5728\u6838\u5bf9\u4e0a\u6b21\u63d0\u4ea4\u7ed3\u679c", "\u6b63\u5728\u6838\u5c0d\u4e0a\u6b21\u63d0\u4ea4\u7d50\u679c",
        "Checking the previous submission");
    put("paused", "\u7f51\u7edc\u4e2d\u65ad\uff0c\u8d44\u6599\u5df2\u4fdd\u7559\uff0c\u53ef\u7ee7\u7eed\u63d0\u4ea4\u3002",
        "\u7db2\u7d61\u4e2d\u65b7\uff0c\u8cc7\u6599\u5df2\u4fdd\u7559\uff0c\u53ef\u7e7c\u7e8c\u63d0\u4ea4\u3002",
        "Connection lost. Your data is saved; you can resume.");
    put("uncertain", "\u63d0\u4ea4\u7ed3\u679c\u5c1a\u5f85\u6838\u5bf9\u3002\u7ee7\u7eed\u65f6\u5148\u67e5\u8bb0\u5f55\uff0c\u4e0d\u4f1a\u76f4\u63a5\u91cd\u590d\u53d1\u5e03\u3002",
        "\u63d0\u4ea4\u7d50\u679c\u5c1a\u5f85\u6838\u5c0d\u3002\u7e7c\u7e8c\u6642\u5148\u67e5\u8a18\u9304\uff0c\u4e0d\u6703\u76f4\u63a5\u91cd\u8907\u767c\u5e03\u3002",
        "Delivery is uncertain. Resume checks the existing record before sending again.");
    put("done", "\u63d0\u4ea4\u6210\u529f\uff0c\u7b49\u5f85\u5e73\u53f0\u5ba1\u6838",
        "\u63d0\u4ea4\u6210\u529f\uff0c\u7b49\u5f85\u5e73\u53f0\u5be9\u6838", "Submitted for review");
    put("otherJob", "\u8bf7\u5148\u5b8c\u6210\u6216\u6838\u5bf9\u4e0a\u4e00\u7b14\u63d0\u4ea4\uff0c\u518d\u53d1\u5e03\u4e0b\u4e00\u4ef6\u5546\u54c1\u3002",
        "\u8acb\u5148\u5b8c\u6210\u6216\u6838\u5c0d\u4e0a\u4e00\u7b46\u63d0\u4ea4\uff0c\u518d\u767c\u5e03\u4e0b\u4e00\u4ef6\u5546\u54c1\u3002",
        "Resolve the previous submission before starting another item.");
    // error reaches this entry only for the code intake_upgrade_required.
    put("upgrade", "\u8bf7\u5148\u5b89\u88c5\u672c\u6b21\u7f51\u7ad9\u5347\u7ea7\u5305\uff0c\u518d\u91cd\u8bd5\uff1b\u8d44\u6599\u5df2\u4fdd\u7559\u3002",
        "\u8acb\u5148\u5b89\u88dd\u672c\u6b21\u7db2\u7ad9\u5347\u7d1a\u5305\uff0c\u518d\u91cd\u8a66\uff1b\u8cc7\u6599\u5df2\u4fdd\u7559\u3002",
        "Install the matching server update first. Your data is saved.");
    // error selects this entry for both revision_conflict and request_changed.
    put("conflict", "\u8d44\u6599\u5df2\u88ab\u5176\u4ed6\u64cd\u4f5c\u4fee\u6539\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u6700\u65b0\u8d44\u6599\u518d\u7f16\u8f91\u3002",
        "\u8cc7\u6599\u5df2\u88ab\u5176\u4ed6\u64cd\u4f5c\u4fee\u6539\uff0c\u8acb\u91cd\u65b0\u958b\u555f\u6700\u65b0\u8cc7\u6599\u518d\u7de8\u8f2f\u3002",
        "This record changed elsewhere. Reopen the latest version before editing.");
    // error selects this entry for both daily_limit and photo_daily_limit.
    put("limit", "\u5df2\u8fbe\u5230\u4eca\u5929\u7684\u63d0\u4ea4\u989d\u5ea6\uff0c\u8d44\u6599\u5df2\u4fdd\u7559\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u6216\u8054\u7cfb\u5e73\u53f0\u3002",
        "\u5df2\u9054\u4eca\u5929\u7684\u63d0\u4ea4\u984d\u5ea6\uff0c\u8cc7\u6599\u5df2\u4fdd\u7559\uff0c\u8acb\u7a0d\u5f8c\u91cd\u8a66\u6216\u806f\u7d61\u5e73\u53f0\u3002",
        "Today's submission limit was reached. Your draft is saved; contact support or try later.");
    put("missingPhoto", "\u90e8\u5206\u539f\u7167\u7247\u5df2\u8fc7\u671f\u6216\u88ab\u5220\u9664\uff0c\u8bf7\u8865\u5145\u540e\u518d\u63d0\u4ea4\u3002",
        "\u90e8\u5206\u539f\u7167\u7247\u5df2\u904e\u671f\u6216\u88ab\u522a\u9664\uff0c\u8acb\u88dc\u5145\u5f8c\u518d\u63d0\u4ea4\u3002",
        "Some original photos expired or were removed. Add replacements before submitting.");
    put("follow", "\u5173\u6ce8\u5546\u5bb6", "\u95dc\u6ce8\u5546\u5bb6", "Follow seller");
    put("following", "\u5df2\u5173\u6ce8", "\u5df2\u95dc\u6ce8", "Following");
    put("update", "\u53d1\u73b0\u65b0\u7248\u672c", "\u767c\u73fe\u65b0\u7248\u672c", "Update available");
    put("allowNotifications", "\u663e\u793a\u4e0a\u4f20\u8fdb\u5ea6\u901a\u77e5",
        "\u986f\u793a\u4e0a\u50b3\u9032\u5ea6\u901a\u77e5", "Show upload notifications");
  }

  /**
   * Returns the variant for language. The comparisons are exact and case-sensitive, so "cn"
   * selects index 0, "zh" index 1, and any other value, such as "en" or "CN", falls through to
   * index 2. An unknown key comes back unchanged, so t("en", "missingKey") yields "missingKey"
   * rather than null.
   */
  static String t(String language, String key) {
    String[] values = WORDS.get(key);
    // This return happens before language is used, so a null language only throws once the key is
    // found and equals is called on it.
    if (values == null) return key;
    return values[language.equals("cn") ? 0 : language.equals("zh") ? 1 : 2];
  }

  /**
   * Wraps the three variants in a new array and stores it under key. The argument order fixes the
   * indexes that t reads.
   */
  static void put(String key, String cn, String zh, String en) {
    WORDS.put(key, new String[] {cn, zh, en});
  }

  /**
   * Turns a server error code into localized text by choosing a key and passing it to t. The
   * prefix test runs first, so any code starting with required_, such as required_brand, maps to
   * needDetails. The remaining codes must match exactly. A code that matches no branch returns an
   * empty string without calling t, so the raw code is never shown as text. code must be non-null.
   */
  static String error(String language, String code) {
    String key;
    if (code.startsWith("required_")) key = "needDetails";
    else if (code.equals("daily_limit") || code.equals("photo_daily_limit")) key = "limit";
    else if (code.equals("revision_conflict") || code.equals("request_changed")) key = "conflict";
    else if (code.equals("intake_upgrade_required")) key = "upgrade";
    else return "";
    return t(language, key);
  }

  /**
   * The private constructor stops instantiation, so callers use only the static methods.
   */
  private WorkflowCopy() {}
}
