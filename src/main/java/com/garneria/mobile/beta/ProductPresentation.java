/*
 * Produces display text for product items held as JSON objects. plain collapses whitespace; title
 * keeps the item's title unless it is empty or looks like a parameter list, and otherwise builds
 * one from brand and model. value strips a leading size label, or blanks accessories text that
 * describes carrying or closure. parameterTitle is the shared test for text that reads like
 * specification fields.
 */
package com.garneria.mobile.beta;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class ProductPresentation {
  static boolean parameterTitle(
      String title
  ) {
    // Key-parameter, carrying or closure keywords always match, while size, type or material words
    // count only when the text exceeds 65 characters.
    return title.matches(
        "(?s).*(重点参数|重點參數|携带方式|攜帶方式|闭合方式|閉合方式).*"
    ) || title.length() > 65
        && title.matches(
            "(?s).*(尺寸|类型|類型|材质|材質).*"
        );
  }

  static String plain(String value) {
    // Line breaks and tabs become spaces before runs of whitespace collapse, so "a\n\n b" becomes
    // "a b".
    return value
        .replaceAll("[\\r\\n\\t]+", " ")
        .replaceAll("\\s{2,}", " ")
        .trim();
  }

  static String title(
      JSONObject item
  ) {
    String title =
        plain(
            item.optString("title")
        );
    if (
        !parameterTitle(title)
            && !title.isEmpty()
    ) return title;
    String brand =
        plain(
            item.optString("brand")
        );
    String model =
        plain(
            item.optString("model")
        );
    // A model that reads like parameters or runs past 80 characters is treated as absent.
    if (
        parameterTitle(model)
            || model.length() > 80
    ) model = "";
    // With only one of brand and model present, that one is returned; with neither, the cleaned
    // title is returned, even if empty.
    if (
        brand.isEmpty()
            || model.isEmpty()
    ) return brand.isEmpty()
        ? (
            model.isEmpty()
                ? title
                : model
        )
        : brand;
    // Takes the bracketed part of brand, in ASCII or full-width parentheses; for brand "Acme（ACM）"
    // and model "ACM X1", model becomes "X1".
    Matcher match =
        Pattern.compile(
            "[（(]([^）)]+)[）)]"
        ).matcher(brand);
    if (
        match.find()
            && model.startsWith(
                match.group(1)
            )
    ) model =
        model.substring(
            match.group(1).length()
        ).trim();
    if (model.isEmpty())
      return brand;
    // Case-insensitive prefix check, so a model that already starts with the brand is not joined
    // to it a second time.
    if (
        model.toLowerCase(Locale.ROOT)
            .startsWith(
                brand.toLowerCase(
                    Locale.ROOT
                )
            )
    ) return model;
    return brand + " · " + model;
  }

  static String value(
      JSONObject item,
      String key
  ) {
    String value =
        plain(
            item.optString(key)
        );
    if (key.equals("size"))
      value =
          value.replaceFirst(
              "^(?:(?:重点参数|重點參數)\\s*[:：]?\\s*)?"
                  + "(?:尺寸|规格|規格)\\s*[:：]?\\s*",
              ""
          );
    if (
        key.equals("accessories")
            && value.matches(
                "(?s).*(携带方式|攜帶方式"
                    + "|闭合方式|閉合方式).*"
            )
    ) return "";
    return value;
  }

  private ProductPresentation() {}
}
