/*
 * Turns short keys used in a photo-review report into localized labels. t passes six variants per
 * key to DetailCopy.choose: simplified and traditional Chinese, then English, Spanish, French and
 * German.
 */
package com.garneria.mobile.beta;

final class QualityCopy {
    /**
     * Key matching is exact and case-sensitive, so "reviewNote" matches but "reviewnote" falls to
     * the default case. An unknown key is returned unchanged, so a missing entry shows the raw key
     * instead of failing. A null key throws, because a switch on a null String does.
     */
    static String t(String language, String key) {
        switch (key) {
            case "reviewed": return DetailCopy.choose(language, "已完成图片复核", "已完成圖片複核",
                    "Photo review completed", "Revisión de fotos completada", "Examen photo terminé",
                    "Fotoprüfung abgeschlossen");
            case "observed": return DetailCopy.choose(language, "已提取可见信息", "已提取可見資訊",
                    "Visible details identified", "Detalles visibles identificados", "Détails visibles identifiés",
                    "Sichtbare Details erkannt");
            case "updated": return DetailCopy.choose(language, "报告已更新", "報告已更新",
                    "Updated report", "Informe actualizado", "Rapport actualisé", "Bericht aktualisiert");
            case "partial": return DetailCopy.choose(language, "已有部分资料核对", "已有部分資料核對",
                    "Some sources checked", "Fuentes parcialmente revisadas", "Sources partiellement vérifiées",
                    "Quellen teilweise geprüft");
            case "concern": return DetailCopy.choose(language, "存在待核对差异", "存在待核對差異",
                    "Differences need checking", "Diferencias por verificar", "Différences à vérifier",
                    "Abweichungen prüfen");
            case "appearance": return DetailCopy.choose(language, "可见外观", "可見外觀",
                    "Visible appearance", "Aspecto visible", "Aspect visible", "Sichtbares Aussehen");
            case "details": return DetailCopy.choose(language, "照片细节", "相片細節",
                    "Photo details", "Detalles", "Détails photo", "Fotodetails");
            case "original": return DetailCopy.choose(language, "查看相关原图", "查看相關原圖",
                    "View related photo", "Ver foto relacionada", "Voir la photo associée", "Zugehöriges Foto ansehen");
            case "result": return DetailCopy.choose(language, "本次结论", "本次結論",
                    "Review summary", "Resumen", "Bilan", "Ergebnis");
            case "sources": return DetailCopy.choose(language, "参考对照", "參考對照",
                    "References", "Referencias", "Références", "Referenzen");
            case "reviewNote": return DetailCopy.choose(language, "复核资料说明", "複核資料說明",
                    "Reference review note", "Nota sobre la referencia", "Note sur la référence", "Hinweis zur Referenz");
            case "next": return DetailCopy.choose(language, "下一步核对", "下一步核對",
                    "Next checks", "Siguientes pasos", "Vérifications suivantes", "Nächste Schritte");
            default: return key;
        }
    }

    private QualityCopy() { }
}
