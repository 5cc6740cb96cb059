/*
 * Turns server timestamps into display strings in Asia/Shanghai time. It tries strict parsing
 * first and falls back to cutting the string, so it does not throw on malformed text, and null
 * becomes "".
 */
package app.core;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public abstract class DateUtils {
    public static final ZoneId shanghaiZone = ZoneId.of("Asia/Shanghai");
    public static final DateTimeFormatter minuteFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    public static String toIsoDate(String dateText) {
        if (dateText == null) {
            return "";
        }
        try {
            // Converting to Shanghai time (UTC+8) can change the calendar day, for example an
            // instant at 18:00 UTC falls on the next day.
            return OffsetDateTime.parse(dateText).atZoneSameInstant(shanghaiZone).format(DateTimeFormatter.ISO_LOCAL_DATE);
        } catch (DateTimeParseException ignored) {
            try {
                return LocalDate.parse(dateText).toString();
            } catch (DateTimeParseException ignoredAgain) {
                // For text that is neither an offset timestamp nor a plain date, the part before
                // 'T' is kept. Text that starts with 'T' or has no 'T' is returned unchanged.
                int separator = dateText.indexOf('T');
                return separator > 0 ? dateText.substring(0, separator) : dateText;
            }
        }
    }

    public static String toShortDateTime(String dateTimeText) {
        if (dateTimeText == null) {
            return "";
        }
        try {
            return OffsetDateTime.parse(dateTimeText)
                    .atZoneSameInstant(shanghaiZone)
                    .format(minuteFormatter);
        } catch (DateTimeParseException ignored) {
            String normalized = dateTimeText.replace('T', ' ');
            // Sixteen characters is the length of the "yyyy-MM-dd HH:mm" pattern, so a local
            // timestamp without an offset loses its seconds and fraction.
            return normalized.length() > 16 ? normalized.substring(0, 16) : normalized;
        }
    }
}
