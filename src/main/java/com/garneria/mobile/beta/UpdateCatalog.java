/*
 * Parses a JSON update catalog for an app package and a theme stylesheet, and exposes its fields.
 * parse builds the object through the private constructor and returns it only once every field
 * passes validUrl, hash and the other checks. safeCss is a separate public check on stylesheet
 * text.
 */
package com.garneria.mobile.beta;

import java.net.URI;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class UpdateCatalog {
  public final int versionCode;
  public final String versionName;
  public final String apkUrl;
  public final String apkHash;
  public final int themeVersion;
  public final String themeUrl;
  public final String themeHash;
  private final JSONObject notes;

  private UpdateCatalog(JSONObject o) {
    // Missing or non-numeric codes default to 0, which parse then rejects as below 1.
    versionCode = o.optInt("version_code",0); themeVersion = o.optInt("theme_version",0);
    versionName = o.optString("version_name",""); apkUrl = o.optString("apk_url","");
    apkHash = o.optString("apk_sha256",""); themeUrl = o.optString("theme_url","");
    themeHash = o.optString("theme_sha256",""); notes = o.optJSONObject("release_notes");
  }

  /** Release notes for the language, from "release_notes" keyed by language code; "" when there are none. */
  public String note(String lang){return notes==null?"":notes.optString(lang,"");}

  public static UpdateCatalog parse(String text) throws Exception {
    JSONObject o = new JSONObject(text); UpdateCatalog u = new UpdateCatalog(o);
    if(o.optInt("schema")!=1||!"com.garneria.mobile.beta".equals(o.optString("package"))||u.versionCode<1||u.themeVersion<1||
      u.versionName.length()>40||!validUrl(u.apkUrl,".apk")||!validUrl(u.themeUrl,".css")||
      !hash(u.apkHash)||!hash(u.themeHash)) throw new IllegalArgumentException("Invalid update catalog");
    return u;
  }
  public static boolean validUrl(String raw,String suffix){try{URI u=new URI(raw);return
    "https".equals(u.getScheme())&&"www.store.example".equals(u.getHost())&&u.getUserInfo()==null&&
    (u.getPort()==-1||u.getPort()==443)&&u.getQuery()==null&&u.getFragment()==null&&
    u.getRawPath()!=null&&u.getRawPath().equals(u.getPath())&&u.getPath().startsWith("/app-updates/")&&
    !u.getPath().contains("..")&&u.getPath().endsWith(suffix);}catch(Exception e){return false;}}
  /**
   * Whole-string match of exactly 64 lowercase hex characters, so an uppercase digest is rejected.
   */
  private static boolean hash(String s){return s.matches("[a-f0-9]{64}");}
  /**
   * The text must be 101 to 65536 characters long and contain no backslash.
   */
  public static boolean safeCss(String css){if(css.length()<=100||css.length()>65536||css.contains("\\"))return false;
    String s=css.replaceAll("(?s)/\\*.*?\\*/","");
    // The pattern ignores case and allows whitespace before the parenthesis.
    return !Pattern.compile("(?is)@import|@font-face|\\b(?:url|src|image|image-set)\\s*\\(|expression\\s*\\(").matcher(s).find();
  }
}
