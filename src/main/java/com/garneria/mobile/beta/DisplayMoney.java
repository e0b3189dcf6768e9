/*
 * Converts item prices for display into a currency the shopper picks, using exchange rates quoted
 * per one CNY. Rates come from a cached JSON copy in shared preferences, or else a bundled asset,
 * and are refreshed at most daily from the Frankfurter API on a background thread. Every source
 * passes through parse before it is published in the volatile rates field. Price labels register
 * through bind or price, and refresh rewrites an activity's registered labels and tagged currency
 * controls whenever the rates or the choice change. The choice is stored per signed-in owner or
 * per guest, and sheet lets the user change it.
 */
package com.garneria.mobile.beta;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class DisplayMoney {
    /**
     * Requests the five non-CNY display currencies quoted against CNY; parse needs five distinct
     * supported quotes, matching the five requested here.
     */
    static final String URL = "https://api.frankfurter.dev/v2/rates?base=CNY&quotes=HKD,USD,EUR,GBP,TWD";
    /**
     * Seven days in milliseconds. Both parse and convert reject rates older than this.
     */
    static final long MAX_AGE = 604_800_000L;
    /**
     * Keys are weak, so labels that are no longer referenced drop out without an unbind. Values
     * hold only a weak reference to their activity.
     */
    static final WeakHashMap<TextView, Binding> bindings = new WeakHashMap<>();
    /**
     * Written by start on the calling thread and by the fetch thread, and read on the UI thread,
     * so volatile makes a newly parsed snapshot visible across threads. Null means no usable
     * rates, and prices then show in their original currency.
     */
    static volatile Snapshot rates;
    /**
     * inFlight and attempted are only read and written inside blocks synchronized on
     * DisplayMoney.class.
     */
    static boolean inFlight;
    static long attempted;
    /**
     * Builds the preferences key for the saved choice from a digest of the session owner. With no
     * session or an empty owner, it digests "guest-" plus the channel's default currency instead,
     * so each account keeps its own choice. A failing digest surfaces as an unchecked
     * IllegalStateException.
     */
    static String key(MainActivity a) {
        String owner = a.memberSession == null ? "" :
                a.memberOwner(a.memberSession);
        try {
            return "currency_" + MessengerVault.digest(
                    owner.isEmpty()
                            ? "guest-" + DistributionChannel.defaultCurrency()
                            : owner);
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
    static String preferred(MainActivity a) {
        String saved = a.getSharedPreferences("display_money_v1", Context.MODE_PRIVATE)
                .getString(key(a), "");
        // A stored code that is missing or no longer supported falls through to the currency taken
        // from the profile; for guests that profile is null.
        if (ProfilePreferences.supported(saved)) return saved;
        return ProfilePreferences.listingCurrency(
                a.memberSession == null ? null
                        : a.memberSession.optJSONObject("profile"));
    }
    static void choose(MainActivity a, String code) {
        // Unsupported codes are ignored: nothing is saved or refreshed.
        if (!ProfilePreferences.supported(code)) return;
        a.getSharedPreferences("display_money_v1", Context.MODE_PRIVATE).edit()
                .putString(key(a), code).apply();
        // Rewrites every bound label of this activity so the new choice shows at once.
        refresh(a);
    }
    /**
     * Immutable set of rates, each giving that currency's amount per one CNY. It also holds the
     * shared observation day, both as epoch milliseconds at UTC midnight and as the original text.
     */
    static final class Snapshot {
        final Map<String, BigDecimal> values;
        final long date;
        final String day;
        Snapshot(Map<String, BigDecimal> values, long date, String day) {
            this.values = Collections.unmodifiableMap(values);
            this.date = date;
            this.day = day;
        }
    }
    /**
     * Validates a JSON array of rows with base, quote, rate and date fields, and throws on the
     * first bad row. A malformed or partial payload therefore never replaces the current snapshot.
     */
    static Snapshot parse(JSONArray rows, long now) throws Exception {
        Map<String, BigDecimal> values = new HashMap<>();
        Set<String> codes = new HashSet<>();
        // CNY is seeded at one so that conversions to or from the base go through the same
        // division.
        values.put("CNY", BigDecimal.ONE);
        Long expected = null;
        String day = "";
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String quote = row.getString("quote");
            // codes.add returns false for a repeated quote, so a duplicate row is rejected rather
            // than overwriting an earlier one.
            if (!row.getString("base").equals("CNY") ||
                    !ProfilePreferences.supported(quote) ||
                    quote.equals("CNY") || !codes.add(quote)) {
                throw new IOException("Invalid rate identity");
            }
            // The rate may arrive as a JSON number or a string. Its text form is parsed as a
            // BigDecimal, and a non-numeric value throws NumberFormatException.
            String text = row.get("rate").toString();
            BigDecimal rate = new BigDecimal(text);
            // Accepts rates from 0.00000001 to 10000000 inclusive.
            if (rate.compareTo(new BigDecimal("0.00000001")) < 0 ||
                    rate.compareTo(new BigDecimal("10000000")) > 0) {
                throw new IOException("Invalid rate range");
            }
            day = row.getString("date");
            long observed = LocalDate.parse(day)
                    .atStartOfDay(ZoneOffset.UTC).toInstant()
                    .toEpochMilli();
            // A rate day may be at most one day ahead of now and at most seven days behind it.
            if (observed > now + 86_400_000L ||
                    now - observed > MAX_AGE) {
                throw new IOException("Expired rate");
            }
            // All rows must share one date. day ends as the last row's date, which by then equals
            // that shared date.
            if (expected == null) expected = observed;
            else if (!expected.equals(observed)) {
                throw new IOException("Mixed rate dates");
            }
            values.put(quote, rate);
        }
        // Six entries means CNY plus five distinct quotes. An empty array leaves expected null and
        // fails here as well.
        if (values.size() != 6 || expected == null) {
            throw new IOException("Incomplete rates");
        }
        return new Snapshot(values, expected, day);
    }
    /**
     * Returns the amount in the target currency as a plain string with two decimals, or an empty
     * string when conversion is not possible. Because every rate is per one CNY, amount × toRate ÷
     * fromRate converts directly: 10 USD to HKD, with USD at 0.14 and HKD at 1.09, gives 10.9 ÷
     * 0.14 = 77.857…, rounded half-up to 77.86.
     */
    static String convert(String origin, String amount, String target,
                          Snapshot source, long now) {
        // Same-currency amounts are returned untouched, even when there are no rates or the amount
        // is not valid.
        if (origin.equals(target)) return amount;
        // The age window repeats parse's checks because a snapshot loaded earlier can go stale
        // while the app runs. Amounts must be 0, or up to twelve digits without a leading zero,
        // with at most two decimals; signs, exponents and separators are rejected.
        if (source == null || now - source.date > MAX_AGE ||
                source.date > now + 86_400_000L ||
                !amount.matches(
                        "(?:0|[1-9][0-9]{0,11})(?:\\.[0-9]{1,2})?"))
            return "";
        BigDecimal fromRate = source.values.get(origin);
        BigDecimal toRate = source.values.get(target);
        // A currency absent from the snapshot gives an empty result rather than an exception.
        if (fromRate == null || toRate == null) return "";
        return new BigDecimal(amount)
                .multiply(toRate)
                .divide(fromRate, 2, RoundingMode.HALF_UP)
                .toPlainString();
    }
    /**
     * Falls back to the original price whenever convert returns an empty result. A converted value
     * gets a leading "≈ " to mark it as an estimate, and the prefix is skipped when the target
     * equals the origin.
     */
    static String text(MainActivity a, String origin, String amount) {
        String target = preferred(a);
        String converted = convert(origin, amount, target, rates,
                System.currentTimeMillis());
        if (converted.isEmpty()) {
            return MarketPresentation.money(origin, amount, a.lang);
        }
        return (target.equals(origin) ? "" : "≈ ") +
                MarketPresentation.money(target, converted, a.lang);
    }
    /**
     * Registers the label before setting its text so that later refresh calls keep it in step.
     * Binding the same view again replaces its earlier entry.
     */
    static void bind(MainActivity a, TextView view, String origin,
                     String amount) {
        bindings.put(view, new Binding(a, origin, amount));
        view.setText(text(a, origin, amount));
    }
    static void unbind(TextView view) {
        bindings.remove(view);
    }
    static TextView price(MainActivity a, String origin, String amount,
                          int size, boolean bold) {
        TextView value = a.text("", size, bold);
        bind(a, value, origin, amount);
        return value;
    }
    static void refresh(MainActivity a) {
        // Iterates over a copy of the entries, so changes to the map during the loop do not
        // disturb iteration.
        for (Map.Entry<TextView, Binding> entry
                : new ArrayList<>(bindings.entrySet())) {
            TextView view = entry.getKey();
            Binding binding = entry.getValue();
            // Only labels bound through this activity are updated. Entries whose activity has been
            // collected return null and never match.
            if (view != null && binding.activityRef.get() == a) {
                view.setText(text(a, binding.currency, binding.amount));
            }
        }
        // The currency control and current-value labels are found by tag anywhere in the window,
        // so they update without being bound.
        View root = a.getWindow().getDecorView();
        TextView control =
                (TextView) root.findViewWithTag("display-currency-control");
        if (control != null) {
            control.setText(preferred(a) + "  ▾");
        }
        TextView current = (TextView) root.findViewWithTag(
                "display-currency-current");
        if (current != null) current.setText(preferred(a));
    }
    /**
     * Loads a snapshot if none is held yet, updates the labels, and then starts at most one
     * background fetch.
     */
    static void start(MainActivity a) {
        // The cache from a previous fetch takes precedence over the bundled asset. Parse failures,
        // including stale dates, are swallowed so that the next source is tried.
        if (rates == null) {
            try {
                SharedPreferences p = a.getSharedPreferences(
                        "display_money_v1", Context.MODE_PRIVATE);
                String cached = p.getString("daily_rates", "");
                if (!cached.isEmpty()) {
                    rates = parse(new JSONArray(cached),
                            System.currentTimeMillis());
                }
            } catch (Exception ignored) {}
            if (rates == null) {
                try (InputStream in =
                        a.getAssets().open("display-rates.json")) {
                    // The asset is read through NativeApi.bounded with a 32,768-byte limit, the
                    // same limit used for the network body.
                    rates = parse(new JSONArray(new String(
                            NativeApi.bounded(in, 32_768),
                            StandardCharsets.UTF_8)),
                            System.currentTimeMillis());
                } catch (Exception ignored) {}
            }
        }
        // Labels are updated with whatever snapshot is now held, before any network work starts.
        refresh(a);
        boolean due;
        synchronized (DisplayMoney.class) {
            SharedPreferences p = a.getSharedPreferences(
                    "display_money_v1", Context.MODE_PRIVATE);
            // A fetch starts only if none is running, at least an hour has passed since the last
            // attempt, and either no rates are held or the last successful check is at least a day
            // old. Because attempted is stamped before the request, a failed fetch still waits an
            // hour before retrying.
            due = !inFlight &&
                    System.currentTimeMillis() - attempted >= 3_600_000L &&
                    (rates == null ||
                    System.currentTimeMillis() - p.getLong(
                            "rate_checked", 0) >= 86_400_000L);
            if (due) {
                inFlight = true;
                attempted = System.currentTimeMillis();
            }
            if (!due) return;
        }
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(URL).openConnection();
                // Redirects are not followed, so any non-200 status, including a 3xx, fails the
                // fetch.
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(8_000);
                c.setReadTimeout(8_000);
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("User-Agent",
                        "GARNERIA-Currency/1.0");
                if (c.getResponseCode() != 200) throw new IOException("Rate unavailable");
                byte[] body;
                try (InputStream in = c.getInputStream()) {
                    body = NativeApi.bounded(in, 32_768);
                }
                String text = new String(body, StandardCharsets.UTF_8);
                // A payload that fails parse throws before the cache is written, so stored text
                // has always parsed at the moment it was saved.
                rates = parse(new JSONArray(text),
                        System.currentTimeMillis());
                a.getSharedPreferences("display_money_v1", Context.MODE_PRIVATE)
                        .edit()
                        .putString("daily_rates", text)
                        .putLong("rate_checked",
                                System.currentTimeMillis()).apply();
                // This runs on the worker thread, so labels are touched only through the
                // activity's UI callback.
                a.ui(() -> refresh(a));
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
                // Cleared in finally so that a failed or thrown fetch never blocks later attempts.
                synchronized (DisplayMoney.class) { inFlight = false; }
            }
        }, "orbuy-display-rates").start();
    }
    static String copy(String lang, String zh, String tw,
                       String en, String es, String fr, String de) {
        return DetailCopy.choose(lang, zh, tw, en, es, fr, de);
    }
    /**
     * Builds the currency picker: one tappable row per supported currency, with the current choice
     * ticked and highlighted.
     */
    static void sheet(MainActivity a) {
        LinearLayout box = a.column();
        box.setTag("display-currency-sheet");
        String selected = preferred(a);
        for (String code : ProfilePreferences.CURRENCIES) {
            TextView row = a.text(
                    code + (selected.equals(code) ? "  ✓" : ""),
                    15, selected.equals(code));
            row.setTag("currency-option-" + code);
            row.setPadding(a.dp(12), a.dp(15),
                    a.dp(12), a.dp(15));
            row.setMinimumHeight(a.dp(50));
            row.setTextColor(selected.equals(code) ? 0xff795800 : 0xff211f24);
            row.setBackground(MaisonUi.shape(a,
                    selected.equals(code) ? 0xfffff4bd : 0, 10, false));
            box.addView(row);
            // A tap saves the choice through choose, which refreshes the page labels. It then
            // re-marks the rows in this sheet, reading each option's code back from its tag.
            row.setOnClickListener(view -> {
                choose(a, code);
                for (int i = 0; i < box.getChildCount(); i++) {
                    View child = box.getChildAt(i);
                    if (!(child instanceof TextView) ||
                            !String.valueOf(child.getTag())
                                    .startsWith("currency-option-")) continue;
                    String value = String.valueOf(child.getTag())
                            .substring("currency-option-".length());
                    ((TextView) child).setText(value +
                            (code.equals(value) ? "  ✓" : ""));
                    child.setBackground(MaisonUi.shape(a,
                            code.equals(value) ? 0xfffff4bd : 0, 10, false));
                }
            });
        }
        a.note(box, copy(a.lang,
                "换算价仅供浏览，原报价和订单币种保持不变。",
                "換算價僅供瀏覽，原報價與訂單幣種保持不變。",
                "Converted prices are indicative. Original quotes and order currencies stay unchanged.",
                "La conversión es orientativa. Se conserva la moneda del pedido.",
                "Conversion indicative. La devise de la commande reste inchangée.",
                "Umrechnung als Orientierung. Die Bestellwährung bleibt erhalten."));
        // Shows the source and date of the held rates, or, when none are loaded, a notice that
        // prices stay in their original currency.
        a.note(box, rates == null
                ? copy(a.lang, "汇率暂不可用，显示原价。",
                "匯率暫不可用，顯示原價。",
                "Rates unavailable; showing original prices.",
                "Sin tipo de cambio: precio original.",
                "Taux indisponible : prix d’origine.",
                "Kurs nicht verfügbar: Originalpreis.")
                : "Frankfurter · " + rates.day);
        NativePages.sheet(a,
                copy(a.lang, "显示币种", "顯示幣種", "Display currency",
                        "Moneda de visualización", "Devise d’affichage",
                        "Anzeigewährung"), box);
    }
    /**
     * Remembers what a label shows, its origin currency and amount, so that refresh can recompute
     * its text. The weak activity reference stops a retained binding from keeping its activity
     * reachable.
     */
    static final class Binding {
        final WeakReference<MainActivity> activityRef;
        final String currency;
        final String amount;
        Binding(MainActivity activity, String currency, String amount) {
            this.activityRef = new WeakReference<>(activity);
            this.currency = currency;
            this.amount = amount;
        }
    }
    private DisplayMoney() {}
}
