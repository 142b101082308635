/*
 * Formats a LocalDateTime relative to the device's current local date. Today and yesterday get
 * words, any other day uses the M/d pattern, and times use the h:mma pattern. The two formatters
 * are created lazily and kept in static fields shared by all three methods.
 */
package com.drabetix.clapplib;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeUtil {
    private static DateTimeFormatter dateTimeFormatter;
    private static DateTimeFormatter timeFormatter;

    public static String colloquialDate(LocalDateTime dt) {
        String formatted;
        if(dt.toLocalDate().equals(LocalDate.now())) {
            formatted = "Today";
        } else if (dt.toLocalDate().equals(LocalDate.now().minusDays(1))) {
            formatted = "Yesterday";
        } else {
            if(dateTimeFormatter == null) {
                dateTimeFormatter = DateTimeFormat.forPattern("M/d");
            }
            formatted = dateTimeFormatter.print(dt);
        }
        return formatted;
    }

    public static String colloquialTime(LocalDateTime dt) {
        if(timeFormatter == null) {
            timeFormatter = DateTimeFormat.forPattern("h:mma");
        }
        return timeFormatter.print(dt);
    }

    public static String colloquialDateTime(LocalDateTime dt) {
        String formatted;
        if(timeFormatter == null) {
            timeFormatter = DateTimeFormat.forPattern("h:mma");
        }
        // Only this method checks for null, returning "N/A".
        if (dt == null) {
            formatted = "N/A";
        } else {
            StringBuilder dateTimeBuilder = new StringBuilder();
            if(dt.toLocalDate().equals(LocalDate.now())) {
                dateTimeBuilder.append("Today, ");
            } else if (dt.toLocalDate().equals(LocalDate.now().minusDays(1))) {
                dateTimeBuilder.append("Yesterday, ");
            } else {
                if(dateTimeFormatter == null) {
                    dateTimeFormatter = DateTimeFormat.forPattern("M/d");
                }
                dateTimeBuilder.append(dateTimeFormatter.print(dt));
                dateTimeBuilder.append(" ");
            }
            // Shortens the half-day marker when the locale prints AM or PM, so 3:05 in the
            // afternoon becomes "3:05p" and a result reads "Today, 3:05p". Other days have a
            // space, not a comma, after M/d.
            dateTimeBuilder.append(timeFormatter.print(dt).replace("AM", "a").replace("PM", "p"));
            formatted = dateTimeBuilder.toString();
        }
        return formatted;
    }
}
