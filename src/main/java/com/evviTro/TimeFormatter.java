package com.evviTro;

import java.util.Locale;

/**
 * Playback times as text.
 */
public final class TimeFormatter {
    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on; negative values are "0:00".
     */
    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
