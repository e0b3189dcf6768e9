/*
 * Returns fixed strings for listing several pieces of one model in other colors or sizes, in
 * simplified Chinese, traditional Chinese or English according to engine.
 */
package com.garneria.mobile.beta;

final class VariantCopy {
  private VariantCopy(){}
  static String t(String engine, String key) {
    // "cn" picks simplified and "zh" traditional Chinese, and every other engine, including "es",
    // "fr" and "de", gets English. engine is read before key, so a null engine throws
    // NullPointerException even for an unknown key.
    boolean hans=engine.equals("cn"), zh=engine.equals("zh");
    switch(key) {
      case "title": return hans?"同款实物 · 颜色与规格":zh?"同款實物 · 顏色與規格":"Available pieces · Color and size";
      case "add": return hans?"添加同款颜色／规格":zh?"添加同款顏色／規格":"Add another color / size";
      case "one": return hans?"可售 1 件":zh?"可售 1 件":"1 piece available";
      case "reuse": return hans?"已复用品牌、款式、材质、尺寸和发货地，请核对。请为这件实物重新上传照片，填写颜色、成色、瑕疵和价格。":zh?"已複用品牌、款式、材質、尺寸與發貨地，請核對。請為這件實物重新上傳照片，填寫顏色、成色、瑕疵與價格。":"Brand, model, material, size and origin are reused for review. Add this piece's own photos, color, condition, faults and price.";
      case "hint": return hans?"每张卡片是一件独立实物，照片、成色、价格和可售状态分别管理。":zh?"每張卡片是一件獨立實物，照片、成色、價格與可售狀態分別管理。":"Each card is a separate piece, with its own photos, condition, price and availability.";
      case "needModel": return hans?"请先填写明确型号／款式。不同型号不能只当作换颜色。":zh?"請先填寫明確型號／款式。不同型號不能只當作換顏色。":"Enter the exact model first. Different models cannot be grouped as colors.";
      case "mismatch": return hans?"同款的品牌或型号不一致。请核对，或改为独立款式后提交。":zh?"同款的品牌或型號不一致。請核對，或改為獨立款式後提交。":"Brand or model differs. Check it, or submit as a separate model.";
      case "standalone": return hans?"改为独立款式，不关联同款":zh?"改為獨立款式，不關聯同款":"Make this a separate model instead";
      case "upgrade": return hans?"同款功能需要先安装本次服务器升级，草稿已保留。":zh?"同款功能需要先安裝本次伺服器升級，草稿已保留。":"Install this server update for item variants. Your draft is preserved.";
      // An unknown key comes back unchanged.
      default: return key;
    }
  }
}
