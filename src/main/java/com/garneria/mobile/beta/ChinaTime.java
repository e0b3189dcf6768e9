/*
 * Formats epoch timestamps as text in the Asia/Shanghai zone using root-locale patterns, and
 * returns an empty string for zero or negative inputs.
 */
package com.garneria.mobile.beta;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class ChinaTime {
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    static String millis(long epochMillis) {
        return epochMillis <= 0 ? "" : format(epochMillis, "yyyy-MM-dd HH:mm:ss") + " 北京时间";
    }

    static String seconds(long epochSeconds) {
        // multiplyExact makes an overflowing seconds value throw ArithmeticException instead of
        // wrapping to a wrong date.
        return epochSeconds <= 0 ? "" : millis(Math.multiplyExact(epochSeconds, 1000L));
    }

    static String format(long epochMillis, String pattern) {
        return DateTimeFormatter.ofPattern(pattern, Locale.ROOT)
            .withZone(ZONE).format(Instant.ofEpochMilli(epochMillis));
    }

    static String message(long epochSeconds) {
        if (epochSeconds <= 0) return "";
        long millis = Math.multiplyExact(epochSeconds, 1000L);
        // Today and the message day are both taken in the Shanghai zone, so a same-day message
        // shows as 14:05 and any other day as 03-07 14:05.
        String sameDay = format(System.currentTimeMillis(), "yyyy-MM-dd");
        String messageDay = format(millis, "yyyy-MM-dd");
        return format(millis, sameDay.equals(messageDay) ? "HH:mm" : "MM-dd HH:mm");
    }
}
