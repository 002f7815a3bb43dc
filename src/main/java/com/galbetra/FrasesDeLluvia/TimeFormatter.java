/*
 * Splits whole seconds into hours, minutes and seconds and picks the short or the long pattern.
 */
package com.galbetra.FrasesDeLluvia;

import java.util.Locale;

/** Formats a position or duration in milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A negative value (-1: not known) shows as "0:00". */
    static String format(int ms) {
        // For example, 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s and gives 1:02:05; 65999
        // ms gives 1:05.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
