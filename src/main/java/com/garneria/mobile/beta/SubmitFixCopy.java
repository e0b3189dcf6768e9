/*
 * Supplies the user-facing text for the listing submission flow: upload progress, interrupted
 * connections, resuming and checking results, reviewing extracted details and dimension warnings.
 * Each call maps one message key to a simplified Chinese, traditional Chinese or English string,
 * with nothing cached or shared between calls.
 */
package com.garneria.mobile.beta;

final class SubmitFixCopy {
    /**
     * All three variants are filled for the key first, and one is picked at the end. An unknown
     * key matches no case, so the result is the empty string in every language. A null key makes
     * the string switch throw NullPointerException, and a null lang throws at the final equals
     * call.
     */
    static String t(String lang, String key) {
        String cn = "", zh = "", en = "";
        switch (key) {
            case "photos":
                cn = "正在上传照片";
                zh = "正在上傳照片";
                en = "Uploading photos";
                break;
            case "review":
                cn = "核对本次识别的资料";
                zh = "核對本次識別的資料";
                en = "Review extracted details";
                break;
            case "sending":
                cn = "照片已上传，正在提交审核…";
                zh = "照片已上傳，正在提交審核…";
                en = "Photos uploaded. Submitting for review…";
                break;
            // The interrupted-connection text tells the user the draft is kept and can be resumed
            // without choosing photos again; "notFound" and "check" carry the same promise on the
            // result-check path.
            case "network":
                cn = "网络未完成，照片和资料已保存。可继续上次提交，不需要重新选图。";
                zh = "網絡未完成，照片與資料已儲存。可繼續上次提交，不必重新選圖。";
                en = "Connection interrupted. Photos and details are saved. Resume without selecting photos again.";
                break;
            case "checking":
                cn = "正在核对是否已提交成功…";
                zh = "正在核對是否已提交成功…";
                en = "Checking whether submission succeeded…";
                break;
            case "applied":
                cn = "本次商品资料已更新，请核对后提交。";
                zh = "本次商品資料已更新，請核對後提交。";
                en = "Item details updated. Check before submitting.";
                break;
            case "nothing":
                cn = "商品说明已保留，可直接提交审核。";
                zh = "商品說明已保留，可直接提交審核。";
                en = "Description saved. You can submit it for review.";
                break;
            // The size warning says the original dimension text is kept as written when a length,
            // width or height label repeats, and that no corrected value is offered in any
            // language.
            case "sizeWarning":
                cn = "尺寸原文重复了长／宽／高标签，请核对。系统保留原文，不擅自改成其他尺寸。";
                zh = "尺寸原文重複了長／寬／高標籤，請核對。系統保留原文，不擅自改成其他尺寸。";
                en = "A dimension label is repeated. Check the original dimensions; no correction has been guessed.";
                break;
            case "description":
                cn = "商品说明";
                zh = "商品說明";
                en = "Description";
                break;
            case "preparing":
                cn = "正在保存提交资料…";
                zh = "正在儲存提交資料…";
                en = "Saving submission…";
                break;
            case "synced":
                cn = "说明中的资料已填入下方。";
                zh = "說明中的資料已填入下方。";
                en = "Details from this description are already filled in.";
                break;
            case "conflict":
                cn = "资料有变化，点“整理说明中的资料”核对并更新，避免沿用上一件商品。";
                zh = "資料有變化，點「整理說明中的資料」核對更新，避免沿用上一件商品。";
                en = "Details differ. Review extracted details to avoid reusing a previous item's values.";
                break;
            case "empty":
                cn = "未填写";
                zh = "未填寫";
                en = "Empty";
                break;
            case "replace":
                cn = "确认更新所选资料";
                zh = "確認更新所選資料";
                en = "Update selected fields";
                break;
            case "checkOnly":
                cn = "只核对提交结果";
                zh = "只核對提交結果";
                en = "Check result only";
                break;
            case "hint":
                cn = "下面显示旧值 → 本次文字中的新值。取消勾选可保留旧值；不会修改照片。";
                zh = "下方顯示舊值 → 本次文字中的新值。取消勾選可保留舊值；不會修改照片。";
                en = "Old → new text values. Uncheck to keep an old value. Photos will not change.";
                break;
            case "notFound":
                cn = "暂未查到提交记录，资料仍保留。请继续上次提交。";
                zh = "暫未查到提交記錄，資料仍保留。請繼續上次提交。";
                en = "No matching record found yet. Your draft is saved; resume the submission.";
                break;
            case "check":
                cn = "核对并继续上次提交";
                zh = "核對並繼續上次提交";
                en = "Check and resume submission";
                break;
        }
        // Matching is exact and case-sensitive: "cn" picks simplified and "zh" traditional, while
        // anything else, such as "CN", "zh-TW" or "en", gets English.
        return lang.equals("cn") ? cn : lang.equals("zh") ? zh : en;
    }

    /**
     * The private constructor keeps the class to its static lookup.
     */
    private SubmitFixCopy() {}
}
