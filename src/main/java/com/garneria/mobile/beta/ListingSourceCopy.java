/*
 * Returns user-facing text for a fixed set of message keys about where listing data comes from,
 * such as this item's description or the clipboard. Each key has three variants, and a language
 * code picks one. Callers pass a language code and a key to the single static lookup and get one
 * string back. No state is kept between calls.
 */
package com.garneria.mobile.beta;

/**
 * Holds no state. Package-private access limits the lookup to code in this package.
 */
final class ListingSourceCopy {
    /**
     * Every branch assigns all three locals, so the single return can choose among them. For
     * example, t("zh", "rule") yields the zh string, and t("de", "rule") yields the English
     * sentence about not guessing missing dimensions.
     */
    static String t(String languageCode, String key) {
        String cn;
        String zh;
        String en;
        // Keys match exactly and case-sensitively, and a null key throws NullPointerException here
        // before any language check.
        switch (key) {
            case "current":
                cn = "\u8bc6\u522b\u5f53\u524d\u5546\u54c1\u8bf4\u660e";
                zh = "\u8b58\u5225\u76ee\u524d\u5546\u54c1\u8aaa\u660e";
                en = "Read this item's description";
                break;
            case "clipboard":
                cn = "\u4ece\u526a\u8d34\u677f\u5bfc\u5165\u65b0\u8d44\u6599";
                zh = "\u5f9e\u526a\u8cbc\u7c3f\u532f\u5165\u65b0\u8cc7\u6599";
                en = "Import different clipboard text";
                break;
            // The English text asks the user to vouch that clipboard text belongs to this item,
            // the same concern importWarning states.
            case "confirmItem":
                cn = "\u6211\u786e\u8ba4\u526a\u8d34\u677f\u8fd9\u6bb5\u8d44\u6599\u5c5e\u4e8e\u5f53\u524d\u8fd9\u4ef6\u5546\u54c1";
                zh = "\u6211\u78ba\u8a8d\u526a\u8cbc\u7c3f\u9019\u6bb5\u8cc7\u6599\u5c6c\u65bc\u76ee\u524d\u9019\u4ef6\u5546\u54c1";
                en = "I confirm this clipboard text belongs to this exact item";
                break;
            case "importWarning":
                cn = "\u526a\u8d34\u677f\u53ef\u80fd\u8fd8\u4fdd\u5b58\u7740\u4e0a\u4e00\u4ef6\u5546\u54c1\u3002\u5bfc\u5165\u540e\u5c06\u6309\u672c\u6b21\u786e\u8ba4\u66ff\u6362\u8bf4\u660e\uff0c\u8bf7\u6838\u5bf9\u5546\u54c1\u662f\u5426\u4e00\u81f4\u3002";
                zh = "\u526a\u8cbc\u7c3f\u53ef\u80fd\u4ecd\u662f\u4e0a\u4e00\u4ef6\u5546\u54c1\u3002\u532f\u5165\u5f8c\u6703\u6309\u672c\u6b21\u78ba\u8a8d\u53d6\u4ee3\u8aaa\u660e\uff0c\u8acb\u6838\u5c0d\u662f\u5426\u540c\u4e00\u5546\u54c1\u3002";
                en = "The clipboard may contain a previous item. Confirm it is the same item before replacing the description.";
                break;
            case "currentSource":
                cn = "\u8d44\u6599\u6765\u6e90\uff1a\u4e0a\u65b9\u5f53\u524d\u5546\u54c1\u8bf4\u660e";
                zh = "\u8cc7\u6599\u4f86\u6e90\uff1a\u4e0a\u65b9\u76ee\u524d\u5546\u54c1\u8aaa\u660e";
                en = "Source: this item's description above";
                break;
            case "clipboardSource":
                cn = "\u8d44\u6599\u6765\u6e90\uff1a\u526a\u8d34\u677f\uff0c\u4e0d\u662f\u4e0a\u65b9\u8bf4\u660e\u7684\u8bc6\u522b\u7ed3\u679c";
                zh = "\u8cc7\u6599\u4f86\u6e90\uff1a\u526a\u8cbc\u7c3f\uff0c\u4e26\u975e\u4e0a\u65b9\u8aaa\u660e\u7684\u8b58\u5225\u7d50\u679c";
                en = "Source: clipboard, NOT a result extracted from the description above";
                break;
            // previousAuto and missingSize describe values left unfilled because the current text
            // lacks them, in line with the rule message.
            case "previousAuto":
                cn = "\u6e05\u9664\u4e0a\u4e00\u6bb5\u8bf4\u660e\u7684\u81ea\u52a8\u503c\uff1b\u672c\u6b21\u6587\u5b57\u672a\u63d0\u4f9b";
                zh = "\u6e05\u9664\u4e0a\u4e00\u6bb5\u8aaa\u660e\u7684\u81ea\u52d5\u503c\uff1b\u672c\u6b21\u6587\u5b57\u672a\u63d0\u4f9b";
                en = "Clear an earlier automatic value; not present in this text";
                break;
            case "missingSize":
                cn = "\u5f53\u524d\u8bf4\u660e\u672a\u63d0\u4f9b\u5c3a\u5bf8\uff0c\u672a\u81ea\u52a8\u586b\u5199\uff1b\u624b\u52a8\u586b\u5199\u7684\u5b9e\u6d4b\u503c\u8bf7\u81ea\u884c\u6838\u5bf9\u3002";
                zh = "\u76ee\u524d\u8aaa\u660e\u672a\u63d0\u4f9b\u5c3a\u5bf8\uff0c\u672a\u81ea\u52d5\u586b\u5beb\uff1b\u624b\u52d5\u586b\u5beb\u7684\u5be6\u6e2c\u503c\u8acb\u81ea\u884c\u6838\u5c0d\u3002";
                en = "No dimensions were provided in this description. None were autofilled; check any manually entered measurements.";
                break;
            case "rule":
                cn = "\u53ea\u8bc6\u522b\u5f53\u524d\u6587\u5b57\uff1b\u6ca1\u5199\u51fa\u7684\u5c3a\u5bf8\u3001\u6210\u8272\u7b49\u4fe1\u606f\u4e0d\u4f1a\u63a8\u6d4b\u3002";
                zh = "\u53ea\u8b58\u5225\u76ee\u524d\u6587\u5b57\uff1b\u672a\u63d0\u4f9b\u7684\u5c3a\u5bf8\u3001\u6210\u8272\u7b49\u8cc7\u6599\u4e0d\u4f5c\u63a8\u6e2c\u3002";
                en = "Only the current text is read. Missing dimensions or condition are not guessed.";
                break;
            case "changed":
                cn = "\u5f53\u524d\u8bf4\u660e\u5df2\u7ecf\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u8bc6\u522b\uff0c\u672a\u5e94\u7528\u65e7\u7684\u8bc6\u522b\u7ed3\u679c\u3002";
                zh = "\u76ee\u524d\u8aaa\u660e\u5df2\u8b8a\u66f4\uff0c\u8acb\u91cd\u65b0\u8b58\u5225\uff0c\u672a\u5957\u7528\u820a\u7d50\u679c\u3002";
                en = "The description changed. Read it again; stale results were not applied.";
                break;
            // An unrecognized key, such as "Current" with a capital letter, leaves all three
            // empty, so the result is "" whatever the language code.
            default:
                cn = "";
                zh = "";
                en = "";
        }
        // Only the exact codes "cn" and "zh" select those variants; "CN", "en" or any other value
        // falls back to English. A null languageCode throws NullPointerException here, after the
        // key has already been matched.
        return languageCode.equals("cn") ? cn : languageCode.equals("zh") ? zh : en;
    }

    /**
     * Blocks instantiation, since the class only offers the static lookup.
     */
    private ListingSourceCopy() {}
}
