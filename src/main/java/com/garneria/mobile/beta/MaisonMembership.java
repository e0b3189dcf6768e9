/*
 * Builds the club membership views for the account and club screens from a member summary JSON
 * object. compact shows an account card at once, reuses a per-activity Snapshot keyed by owner,
 * language and member epoch, and fetches a fresh summary on a background thread no more than once
 * per 60 seconds. When the fetch completes, it re-renders every still-referenced card on the UI
 * thread. render is the shared drawing path: with an open action it draws the compact row and
 * growth progress, and without one it hands off to lounge for the full hero. rail, overview and
 * the benefit tiles build standalone views from the same data, and finishStyles and savedLimit
 * resolve per-tier values from the current data, a policy object or built-in defaults.
 */
package com.garneria.mobile.beta;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Club membership cards: compact account card, hero, tier rail and benefit tiles.
final class MaisonMembership {
  // In-memory summary per activity, tied to owner, language and member epoch.
  static final Map<MainActivity, Snapshot> summaries = new WeakHashMap<>();
  /**
   * Holds the cached summary and refresh state shared between compact calls and their background
   * fetch. Cards are held by weak reference, so a card dropped from the layout can be collected
   * and is pruned on the next completed fetch.
   */
  static final class Snapshot {
    /**
     * checked is the elapsedRealtime of the last completed fetch, and 0 means none has completed
     * yet; busy marks a fetch in flight so repeated compact calls do not start parallel requests.
     */
    JSONObject data; String owner, language; long checked; boolean busy;
    int epoch; final List<WeakReference<LinearLayout>> views = new ArrayList<>();
  }
  static int dp(Context c, int v) { return AdaptiveUi.dp(c, v); }
  /**
   * Forwards six localized strings to DetailCopy.choose for language l; at every call site they
   * come in the order Simplified Chinese, Traditional Chinese, English, Spanish, French, German.
   */
  static String t(String l, String z, String t, String e, String s, String f, String d) {
    return DetailCopy.choose(l, z, t, e, s, f, d);
  }
  static LinearLayout col(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
  static TextView text(Context c, String language, String value, int sp, boolean bold) {
    // The text locale follows the display language, so glyph selection and line breaking match the
    // copy being shown.
    TextView t = new AdaptiveUi.Text(c); t.setTextLocale(MarketPresentation.locale(language)); t.setText(value); t.setTextSize(sp);
    // Font padding is removed and 2dp of extra line spacing is added to keep text blocks tight;
    // bold means the medium sans family, not a synthetic bold style.
    t.setTextColor(0xff211f24); t.setIncludeFontPadding(false); t.setLineSpacing(dp(c, 2), 1); t.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL)); return t;
  }
  /**
   * Appends v at full width and wrap height with a top margin of top dp, which gives each column
   * its vertical rhythm.
   */
  static void space(Context c, LinearLayout parent, View v, int top) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    p.topMargin = dp(c, top); parent.addView(v, p);
  }
  /**
   * Re-reads and re-parses club.json on every call, capped at 200000 bytes by NativeApi.bounded,
   * then looks up "tier"+n under the language key. Any failure, such as a missing asset, language
   * or key, yields the generic "Member" label instead of an error.
   */
  static String tier(Context c, String language, int tier) {
    try {
      JSONObject club = new JSONObject(new String(NativeApi.bounded(c.getAssets().open("club.json"), 200000), StandardCharsets.UTF_8));
      return club.getJSONObject(language).getString("tier" + tier);
    } catch (Exception ignored) { return t(language, "会员", "會員", "Member", "Miembro", "Membre", "Mitglied"); }
  }
  /**
   * Returns whole growth points, or null when the value is unknown. In the milli format,
   * growth_milli is counted in thousandths and truncated, so 2750 gives 2, but only when
   * MemberConsumptionState.ready accepts the data. Otherwise the plain "growth" value must pass
   * integerCount and be non-negative, so -5 gives null.
   */
  static Long growthWhole(JSONObject data) {
    if (data.optBoolean("growth_membership_ready")) {
      if (!MemberConsumptionState.ready(data)) return null;
      return data.optLong("growth_milli") / 1000L;
    }
    Object value = data.opt("growth");
    return MemberConsumptionState.integerCount(value) && ((Number) value).longValue() >= 0L
        ? ((Number) value).longValue() : null;
  }
  /**
   * A null growth shows the localized "unavailable" copy. The milli format passes the full
   * thousandths to MemberConsumptionState.points. The plain format is grouped for the locale, so
   * 12500 shows as "12,500" in English.
   */
  static String growthAmount(String language, JSONObject data) {
    Long whole = growthWhole(data);
    if (whole == null) return MemberConsumptionCopy.t(language, "unavailable");
    return data.optBoolean("growth_membership_ready")
        ? MemberConsumptionState.points(language, data.optLong("growth_milli"))
        : NumberFormat.getIntegerInstance(MarketPresentation.locale(language)).format(whole);
  }

  // Compact account card; refreshes the member summary in the background at most once a minute.
  static View compact(MainActivity a) {
    LinearLayout card = col(a);
    card.setTag("account-club-card");
    // Renders with no data first, so the card shows the generic benefits row at once; a signed-out
    // user never gets more than this.
    render(a, a.lang, card, null, () -> ClubActivity.open(a, "club"));
    if (!a.memberSigned()) return card;
    // Owner, language and epoch are captured here so the background result can later be checked
    // against the state that requested it.
    String owner = a.memberOwner(a.memberSession), language = a.lang;
    int epoch = a.memberEpoch();
    Snapshot snapshot = summaries.get(a);
    // A cached snapshot is reused only if owner, language and epoch all match. Otherwise it is
    // replaced, and a fetch still running for the old entry then fails the identity check and is
    // dropped.
    if (snapshot == null || !owner.equals(snapshot.owner)
        || !language.equals(snapshot.language) || epoch != snapshot.epoch) {
      snapshot = new Snapshot(); snapshot.owner = owner; snapshot.language = language;
      snapshot.epoch = epoch; summaries.put(a, snapshot);
    }
    // The card is registered so that a pending or later fetch can repaint it.
    final Snapshot entry = snapshot; entry.views.add(new WeakReference<>(card));
    if (entry.data != null) render(a, language, card, entry.data, () -> ClubActivity.open(a, "club"));
    // Skips the fetch while one is running or if the last one completed less than 60000 ms ago.
    // For example, checked at 10000 and now at 55000 gives 45000 ms, so the card is returned as
    // is. checked is also set after a failed fetch, so failures wait a minute as well.
    if (entry.busy || (entry.checked > 0 && SystemClock.elapsedRealtime() - entry.checked < 60000L)) return card;
    entry.busy = true;
    new Thread(() -> {
      // Any exception, including a response without "data", leaves fresh null.
      JSONObject fresh = null; try { fresh = a.memberApi.clubRead("summary", null, language, owner).getJSONObject("data"); } catch (Exception ignored) {}
      final JSONObject data = fresh; a.ui(() -> {
        // busy is cleared and the timestamp taken before the checks below, so even a discarded or
        // failed result starts the 60-second wait.
        entry.busy = false; entry.checked = SystemClock.elapsedRealtime();
        // Drops the result if the snapshot was replaced or the epoch, language or signed-in owner
        // changed since the request, or if the response has no member object; entry.data keeps its
        // previous value.
        if (summaries.get(a) != entry || a.memberEpoch() != epoch || !language.equals(a.lang) || !owner.equals(a.memberOwner(a.memberSession))
            || data == null || data.optJSONObject("member") == null) return;
        entry.data = data;
        // Repaints each card that is still alive and removes references whose card has been
        // collected.
        for (Iterator<WeakReference<LinearLayout>> iterator = entry.views.iterator(); iterator.hasNext();) {
          LinearLayout target = iterator.next().get(); if (target == null) iterator.remove(); else render(a, language, target, data, () -> ClubActivity.open(a, "club"));
        }
      });
    }, "orbuy-member-summary").start();
    return card;
  }

  // Full member hero for the club screen.
  static View hero(Activity a, String language, JSONObject data) {
    LinearLayout hero = col(a);
    hero.setTag("club-member-hero");
    // A null open action sends render down the lounge path, so the hero gets the full layout
    // rather than the account row.
    render(a, language, hero, data, null);
    return hero;
  }

  static void render(Activity a, String language, LinearLayout root, JSONObject data, Runnable open) {
    // Clearing root first lets the same container be repainted many times, as compact does when a
    // fetch lands.
    root.removeAllViews();
    boolean member = data != null && data.optJSONObject("member") != null;
    // The tier is clamped to 0..3, so 5 becomes 3 and -1 becomes 0; non-members always get 0.
    int level = member ? Math.max(0, Math.min(3, data.optInt("tier"))) : 0;
    if (open != null) {
      root.setPadding(0, 0, 0, 0); root.setBackgroundColor(Color.TRANSPARENT);
      // The compact path casts a to MainActivity, so any caller passing an open action must pass a
      // MainActivity.
      View row = NativePages.row((MainActivity) a, member ? tier(a, language, level) : t(language, "会员礼遇", "會員禮遇", "Member benefits", "Ventajas para miembros", "Avantages membres", "Mitgliedervorteile"), "", "member", open);
      row.setTag("member-account-benefits");
      InnerSurface.touch((MainActivity) a, row, 0xffffffff, 12);
      root.addView(row);
      // Progress appears only for members whose data has either growth key; growthWhole may still
      // return null, and then the amount reads "unavailable" with no suffix or bar.
      if (member && (data.has("growth") || data.has("growth_milli"))) {
        Long growth = growthWhole(data);
        long next = Math.max(0, data.optLong("next_threshold"));
        // The " / next" suffix needs a known growth value, a tier below 3 and a positive
        // threshold. For example, plain growth 1200 with next_threshold 2000 shows "1,200 /
        // 2,000".
        String suffix = growth != null && level < 3 && next > 0 ? " / " + NumberFormat.getIntegerInstance(MarketPresentation.locale(language)).format(next) : "";
        LinearLayout progress = col(a); progress.setPadding(dp(a, 16), 0, dp(a, 16), dp(a, 12));
        progress.setBackground(ShopStyle.bg(a, Color.WHITE, 12));
        progress.addView(text(a, language, t(language, "成长积分", "成長積分", "Growth points", "Puntos", "Points", "Punkte"), 11, false));
        TextView value = text(a, language, growthAmount(language, data) + suffix, 13, true);
        value.setTag("member-compact-growth-amount"); progress.addView(value);
        // The bar needs a threshold that fits in an int for setMax. Progress is capped at the
        // threshold, so 2500 of 2000 draws a full bar.
        if (growth != null && next > 0 && next <= Integer.MAX_VALUE) {
          ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
          bar.setMax((int) next); bar.setProgress((int) Math.min(next, growth));
          bar.setProgressTintList(ColorStateList.valueOf(0xffffd326));
          bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xffe7e2d6));
          LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(a, 3)); p.topMargin = dp(a, 5);
          progress.addView(bar, p);
        }
        root.addView(progress);
      }
      // Returning here keeps the compact card from also getting the lounge layout.
      return;
    }
    lounge(a, language, root, data, member, level);
  }

  /**
   * Lays out the hero as an eyebrow, then a headline and tagline beside a fixed 94x126dp Sculpture
   * emblem, then an optional progress row and bar. Growth, suffix and bar rules match the compact
   * path.
   */
  static void lounge(Activity a, String language, LinearLayout hero, JSONObject data, boolean member, int level) {
    hero.setBackgroundColor(Color.TRANSPARENT); hero.setPadding(dp(a, 6), dp(a, 18), dp(a, 6), dp(a, 20));
    TextView eyebrow = text(a, language, t(language, "会员礼遇", "會員禮遇", "MEMBER BENEFITS", "VENTAJAS DE MIEMBRO", "AVANTAGES MEMBRES", "MITGLIEDSVORTEILE"), 10, true);
    eyebrow.setLetterSpacing(0.15f); eyebrow.setTextColor(0xff8e6e22); hero.addView(eyebrow);
    LinearLayout body = new LinearLayout(a); body.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout words = col(a);
    TextView headline = text(a, language, member ? tier(a, language, level) : t(language, "收藏家会员", "收藏家會員", "Collectors’ membership", "Club de coleccionistas", "Club des collectionneurs", "Sammlermitgliedschaft"), 28, true);
    headline.setTextColor(0xff302a1b); words.addView(headline);
    TextView body_text = text(a, language, t(language, "为每一份热爱，留一份礼遇。", "為每一份熱愛，留一份禮遇。", "A little more for the things you love.", "Un poco más para lo que te gusta.", "Un peu plus pour ce que vous aimez.", "Mehr für das, was Sie lieben."), 12, false);
    // Zero width with weight 1 lets the text column take all the width the emblem leaves.
    body_text.setTextColor(0xff7b725c); space(a, words, body_text, 10); body.addView(words, new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1));
    LinearLayout.LayoutParams side = new LinearLayout.LayoutParams(dp(a, 94), dp(a, 126)); side.leftMargin = dp(a, 10);
    body.addView(new Sculpture(a, level), side); space(a, hero, body, 6);
    if (member && (data.has("growth") || data.has("growth_milli"))) {
      Long growth = growthWhole(data);
      long next = Math.max(0, data.optLong("next_threshold"));
      LinearLayout progress = new LinearLayout(a);
      TextView label = text(a, language, t(language, "会员成长", "會員成長", "Member progress", "Tu progreso", "Votre progression", "Ihr Fortschritt"), 11, false);
      label.setTextColor(0xff7b725c);
      progress.addView(label, new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1));
      TextView value = text(a, language, growthAmount(language, data) + (growth != null && level < 3 && next > 0 ? " / " + NumberFormat.getIntegerInstance(MarketPresentation.locale(language)).format(next) : ""), 12, true);
      value.setTag("member-hero-growth-amount"); value.setTextColor(0xff5c4713); progress.addView(value);
      space(a, hero, progress, 7);
      // The bar is added to the hero itself, below the label row, not inside the row.
      if (growth != null && next > 0 && next <= Integer.MAX_VALUE) {
        ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax((int) next); bar.setProgress((int) Math.min(next, growth));
        bar.setProgressTintList(ColorStateList.valueOf(0xffc59313));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xffebe0bd));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(a, 3)); p.topMargin = dp(a, 8);
        hero.addView(bar, p);
      }
    }
  }

  // Four-step tier rail with the current tier highlighted.
  static View rail(Context c, String language, JSONObject data) {
    // data must be non-null here, since optInt is called on it directly; the tier is clamped to
    // 0..3.
    int tier = Math.max(0, Math.min(3, data.optInt("tier")));
    LinearLayout wrap = col(c); wrap.setTag("club-tier-rail");
    View line = new View(c) { final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      // Splits the width into four equal slots of x0 and runs the line from the centre of the
      // first slot to the centre of the last, with one dot per slot centre. At a width of 400, x0
      // is 100, the line spans 50 to 350 and the dots sit at 50, 150, 250 and 350. The current
      // tier gets a dark 5dp dot, lower tiers a medium 3dp dot and higher tiers a pale one.
      @Override protected void onDraw(Canvas cv) { float x0 = getWidth() / 4f, y = getHeight() / 2f; p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(c, 1)); p.setColor(0xffd9c584); cv.drawLine(x0 / 2, y, getWidth() - x0 / 2, y, p); p.setStyle(Paint.Style.FILL); for (int i = 0; i < 4; i++) { p.setColor(i == tier ? 0xff7e5a11 : i < tier ? 0xffb89a44 : 0xffdccc9f); cv.drawCircle(x0 * (i + .5f), y, dp(c, i == tier ? 5 : 3), p); } }
    };
    wrap.addView(line, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(c, 20)));
    AtelierUi.Grid grid = new AtelierUi.Grid(c, 4, c.getResources().getConfiguration().fontScale > 1.3f ? 110 : 65, 4, false);
    for (int i = 0; i < 4; i++) {
      LinearLayout cell = col(c); cell.setGravity(Gravity.CENTER); cell.setPadding(dp(c, 2), dp(c, 4), dp(c, 2), dp(c, 15));
      TextView label = text(c, language, tier(c, language, i), 11, i == tier); label.setGravity(Gravity.CENTER); label.setTextColor(i == tier ? 0xff3c3017 : 0xff8c8164); cell.addView(label);
      // Each cell's caption depends on its index against the current tier: equal means current,
      // lower means unlocked, higher means still to unlock.
      TextView minimum = text(c, language, i == tier ? t(language, "当前等级", "目前等級", "Your tier", "Tu nivel", "Votre niveau", "Ihre Stufe") : i < tier ? t(language, "已解锁", "已解鎖", "Unlocked", "Desbloqueado", "Débloqué", "Freigeschaltet") : t(language, "待解锁", "待解鎖", "To unlock", "Por desbloquear", "À débloquer", "Noch gesperrt"), 9, false);
      minimum.setTextColor(i == tier ? 0xff8a6216 : 0xff93886c); minimum.setGravity(Gravity.CENTER); space(c, cell, minimum, 4); grid.cell(cell);
    }
    wrap.addView(grid); return wrap;
  }
  /**
   * Resolves card styles in order. First, the data's own allowed_card_styles, used only for the
   * member's actual tier, outside a preview and when non-empty. Next, the non-empty
   * policy.card_styles entry for the tier. Last, the first tier+1 built-in names, so tier 2 gives
   * onyx, ivory, cocoa.
   */
  static JSONArray finishStyles(JSONObject data, int tier) {
    tier = MemberEmblem.clamp(tier);
    JSONArray current = data.optJSONArray("allowed_card_styles");
    // The requested tier is compared with the raw, unclamped tier in the data.
    if (tier == data.optInt("tier") && !data.optBoolean("presentation_tier_preview") && current != null && current.length() > 0) return current;
    JSONArray configured = data.optJSONObject("policy") == null ? null : data.optJSONObject("policy").optJSONArray("card_styles");
    JSONArray styles = configured == null ? null : configured.optJSONArray(tier);
    if (styles != null && styles.length() > 0) return styles;
    JSONArray fallback = new JSONArray(); String[] values = {"onyx", "ivory", "cocoa", "gold"};
    for (int index = 0; index <= tier; index++) fallback.put(values[index]); return fallback;
  }
  /**
   * The data's saved_limit is used only for the member's own tier when the key is present.
   * Otherwise policy.saved_limits[tier] is used, falling back to 200/400/800/1200 when the array
   * or entry is missing, so tier 1 with no policy gives 400. Negative results become 0.
   */
  static int savedLimit(JSONObject data, int tier) {
    tier = MemberEmblem.clamp(tier);
    if (tier != data.optInt("tier") || !data.has("saved_limit")) {
      JSONArray configured = data.optJSONObject("policy") == null ? null : data.optJSONObject("policy").optJSONArray("saved_limits");
      int fallback = new int[]{200, 400, 800, 1200}[tier];
      return Math.max(0, configured == null ? fallback : configured.optInt(tier, fallback));
    }
    return Math.max(0, data.optInt("saved_limit"));
  }
  static View overview(Context c, String language, JSONObject data) {
    // icons, titles and values below are parallel arrays indexed 0..5: entries 0 and 1 feed the
    // stat tiles and entries 2 to 5 feed the benefit tiles.
    int tier = MemberEmblem.clamp(data.optInt("tier"));
    int limit = savedLimit(data, tier);
    int styles = finishStyles(data, tier).length();
    boolean stacked = c.getResources().getConfiguration().fontScale > 1.3f;
    LinearLayout wrap = col(c); wrap.setTag("club-benefit-overview"); wrap.setPadding(dp(c, 12), dp(c, 15), dp(c, 12), dp(c, 13));
    wrap.setBackground(AccountEdition.surface(c, 0xfffff8df , 20, false));
    // Two headline stats (saved limit, finish count), then four included benefits.
    String[] icons = {"saved", "profile", "tier", "camera", "journal", "messages"};
    String[] titles = {
      t(language, "收藏空间", "收藏空間", "Saved pieces", "Favoritos", "Favoris", "Favoriten"),
      t(language, "名片配色", "名片配色", "Card finishes", "Estilos de tarjeta", "Styles de carte", "Kartenstile"),
      t(language, "身份徽章", "身份徽章", "Tier emblem", "Emblema", "Emblème", "Stufenemblem"),
      t(language, "照片分析", "照片分析", "Photo analysis", "Análisis", "Analyse photo", "Fotoanalyse"),
      t(language, "完整档案", "完整檔案", "Private records", "Archivo privado", "Archives privées", "Private Akten"),
      t(language, "同好圈子", "同好圈子", "Community", "Comunidad", "Communauté", "Community")
    };
    // The two stats are numbers, the emblem entry shows the tier name and the last three all read
    // "Included".
    String[] values = {String.valueOf(limit), String.valueOf(styles), tier(c, language, tier),
      t(language, "会员免费", "會員免費", "Included", "Incluido", "Inclus", "Inklusive"),
      t(language, "会员免费", "會員免費", "Included", "Incluido", "Inclus", "Inklusive"),
      t(language, "会员免费", "會員免費", "Included", "Incluido", "Inclus", "Inklusive")};
    AtelierUi.Grid stats = new AtelierUi.Grid(c, stacked ? 2 : 2, stacked ? 225 : 126, 8, false);
    for (int i = 0; i < 2; i++) {
      LinearLayout tile = col(c);
      tile.setTag("club-tier-benefit-" + i);
      tile.setPadding(dp(c, 15), dp(c, 14), dp(c, 15), dp(c, 14));
      tile.setBackground(AccountEdition.surface(c, i == 0 ? 0xff25271f : 0xffffdf69, 14, false));
      LinearLayout top = new LinearLayout(c); top.setGravity(Gravity.CENTER_VERTICAL);
      top.addView(new ShopStyle.Icon(c, icons[i], i == 0 ? 0xffffdf69 : 0xff56431b),
        new LinearLayout.LayoutParams(dp(c, 18), dp(c, 18)));
      TextView label = text(c, language, titles[i], 11, false);
      label.setTextColor(i == 0 ? 0xffe9dfc0 : 0xff56431b); label.setPadding(dp(c, 7), 0, 0, 0);
      top.addView(label, new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1));
      tile.addView(top);
      TextView value = text(c, language, values[i], 27, true);
      value.setTag(i == 0 ? "club-tier-saved-limit" : "club-tier-finish-count");
      value.setTextColor(i == 0 ? 0xffffffff : 0xff302b1d);
      // At font scales above 1.3, the value moves into the top row beside the label instead of
      // sitting below it.
      if (stacked) { top.addView(value); value.setPadding(dp(c, 10), 0, 0, 0); }
      else space(c, tile, value, 6);
      stats.cell(tile);
    }
    wrap.addView(stats);
    TextView label = text(c, language, t(language, "礼遇一览", "禮遇一覽", "Your benefits", "Tus ventajas", "Vos avantages", "Ihre Vorteile"), 10, true);
    label.setTextColor(0xff887139); label.setLetterSpacing(0.05f); space(c, wrap, label, 14);
    AtelierUi.Grid benefits = new AtelierUi.Grid(c, stacked ? 2 : 2, stacked ? 225 : 126, 8, false);
    // The loop continues from index 2 of the shared arrays. The emblem entry uses an Insignia for
    // the current tier at 28dp, while the other icons are 22dp.
    for (int i = 2; i < 6; i++) {
      LinearLayout tile = new LinearLayout(c); tile.setTag("club-tier-benefit-" + i);
      tile.setGravity(Gravity.CENTER_VERTICAL);
      tile.setPadding(dp(c, 7), dp(c, 11), dp(c, 7), dp(c, 11));
      View icon = i == 2 ? new Insignia(c, tier) : new ShopStyle.Icon(c, icons[i], 0xff92701e);
      int iconMargin = i == 2 ? 28 : 22;
      // The icon sits centred in a fixed 30x32dp bay, so titles line up across tiles whatever the
      // icon size.
      FrameLayout iconBay = new FrameLayout(c); iconBay.addView(icon, new FrameLayout.LayoutParams(dp(c, iconMargin), dp(c, iconMargin), Gravity.CENTER));
      tile.addView(iconBay, new LinearLayout.LayoutParams(dp(c, 30), dp(c, 32)));
      LinearLayout copy = col(c); copy.setPadding(dp(c, 8), 0, 0, 0);
      TextView title = text(c, language, titles[i], 11, true); title.setTextColor(0xff40341d);
      copy.addView(title);
      TextView hint = text(c, language, values[i], 10, false); hint.setTag("club-tier-hint-" + i);
      hint.setTextColor(0xff81765e); space(c, copy, hint, 3); tile.addView(copy, new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1));
      benefits.cell(tile);
    }
    space(c, wrap, benefits, 2); return wrap;
  }

  // Featured member benefit card that runs the given action on tap.
  static View featuredBenefit(Context c, String language, String title, String body, Runnable open) {
    LinearLayout tile = col(c); tile.setPadding(dp(c, 21), dp(c, 22), dp(c, 21), dp(c, 20));
    GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xffffe881, 0xffffd23f});
    gradient.setCornerRadius(dp(c, 22)); gradient.setStroke(dp(c, 1), 0xffeddb9b); tile.setBackground(gradient);
    TextView badge = text(c, language, t(language, "会员专享礼遇", "會員專享禮遇", "MEMBER PRIVILEGE", "VENTAJA DE MIEMBRO", "AVANTAGE MEMBRE", "MITGLIEDSVORTEIL"), 10, true);
    badge.setTextColor(0xff8a661b); badge.setLetterSpacing(.10f); tile.addView(badge);
    TextView headline = text(c, language, title, 23, true); headline.setTextColor(0xff3b2e17);
    space(c, tile, headline, 14); TextView copy = text(c, language, body, 12, false); copy.setTextColor(0xff756546); space(c, tile, copy, 6);
    LinearLayout result = col(c); result.setPadding(dp(c, 17), dp(c, 18), dp(c, 17), dp(c, 17));
    result.setBackground(MaisonUi.shape(c, 0x88ffffff, 12, false));
    TextView value = text(c, language, t(language, "会员免费", "會員免費", "Included for members", "Gratis para miembros", "Offert aux membres", "Für Mitglieder kostenlos"), 25, true); value.setTextColor(0xff44320f); result.addView(value);
    TextView detail = text(c, language, t(language, "照片线索 · 体检档案 · 养护建议", "照片線索 · 體檢檔案 · 養護建議", "Photo findings · condition · care", "Fotos · estado · cuidados", "Photos · état · entretien", "Fotohinweise · Zustand · Pflege"), 11, false); detail.setTextColor(0xff7a6a46); space(c, result, detail, 6);
    space(c, tile, result, 20);
    TextView action = text(c, language, t(language, "开始照片分析", "開始照片分析", "Start photo analysis", "Analizar fotos", "Analyser mes photos", "Fotoanalyse starten") + "  →", 12, true); action.setTextColor(0xff654911); action.setMinimumHeight(dp(c, 44)); action.setGravity(Gravity.CENTER_VERTICAL); space(c, tile, action, 9);
    tile.setFocusable(true); tile.setOnClickListener(view -> open.run());
    // The tile sets its own layout params with a 14dp bottom margin, so a parent that adds it
    // without params keeps that spacing.
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT); p.bottomMargin = dp(c, 14); tile.setLayoutParams(p); return tile;
  }
  /**
   * open is optional here: with null, the tile shows no chevron and is not focusable or clickable.
   */
  static View benefit(Context c, String language, String title, String body, String icon, Runnable open) {
    LinearLayout tile = col(c); tile.setPadding(dp(c, 16), dp(c, 17), dp(c, 16), dp(c, 17));
    tile.setBackground(AccountEdition.surface(c, 0xfffffefa, 16, true));
    LinearLayout top = new LinearLayout(c); top.setGravity(Gravity.CENTER_VERTICAL);
    FrameLayout badge = new FrameLayout(c); badge.setBackground(MaisonUi.shape(c, 0xffffe585 ,12,false));
    badge.addView(new ShopStyle.Icon(c, icon, 0xff795800), new FrameLayout.LayoutParams(dp(c,22),dp(c,22),Gravity.CENTER));
    // The zero-width spacer with weight 1 pushes the chevron to the far edge of the row.
    top.addView(badge,new LinearLayout.LayoutParams(dp(c,39),dp(c,39))); top.addView(new Space(c),new LinearLayout.LayoutParams(0,1,1));
    if(open!=null) top.addView(new ShopStyle.Icon(c,"chevron",0xffa8a294),new LinearLayout.LayoutParams(dp(c,14),dp(c,14)));
    tile.addView(top);
    space(c, tile, text(c, language, title, 14, true), 13);
    TextView text = text(c, language, body, 11, false);
    text.setTextColor(0xff66636e); space(c, tile, text, 6);
    if (open != null) { tile.setFocusable(true); tile.setOnClickListener(view -> open.run()); }
    return tile;
  }
  private MaisonMembership() {}
  /**
   * Sculpture and Insignia differ only in the boolean they pass to MemberEmblem; the hero uses
   * Sculpture and the benefit grid uses Insignia.
   */
  static final class Sculpture extends MemberEmblem {
    Sculpture(Context c, int tier) { super(c, tier, true); }
  }
  static final class Insignia extends MemberEmblem {
    Insignia(Context c, int level) { super(c, level, false); }
  }
}
