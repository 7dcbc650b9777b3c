package com.palmergames.townymap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Pure time and score-bar math. */
final class WarMath {
    private WarMath() {
    }

    /**
     * Clock hours from earliest to latest, wrapping past midnight; at most
     * 24 entries.
     */
    static List<Integer> hours(long earliest, long latest) {
        List<Integer> hours = new ArrayList<>();
        // floorMod maps negative values into 0..23. Example: earliest 22 and latest 2 give 22, 23,
        // 0, 1, 2. When both are equal there is one entry.
        int last = (int) Math.floorMod(latest, 24L);
        int hour = (int) Math.floorMod(earliest, 24L);
        for (; hours.size() < 24; hour = (hour + 1) % 24) {
            hours.add(hour);
            if (hour == last) {
                break;
            }
        }
        return hours;
    }

    /**
     * An hour as a window label, e.g. "15:00-19:00"; just the start hour
     * when length is not positive.
     */
    static String window(int hour, long length) {
        int start = Math.floorMod(hour, 24);
        if (length <= 0) {
            return String.format(Locale.ROOT, "%02d:00", start);
        }
        // The end wraps. Example: hour 22 with length 3 gives "22:00-01:00".
        return String.format(Locale.ROOT, "%02d:00-%02d:00",
            start, Math.floorMod(start + length, 24L));
    }

    /** Seconds as minutes:seconds; negative values show as 0:00. */
    static String clock(long seconds) {
        long shown = Math.max(0, seconds);
        // Minutes are not wrapped into hours. 125 gives "2:05", and 3725 gives "62:05".
        return String.format(Locale.ROOT, "%d:%02d", shown / 60, shown % 60);
    }

    /**
     * Pixels to fill for a score bar: a positive reading always shows at
     * least one pixel, and a score at or past the needed total (or with no
     * total) fills the bar completely.
     */
    static int fill(int width, long current, long total) {
        if (current <= 0 || width <= 0) {
            return 0;
        }
        // The long multiply avoids int overflow. Example: width 100, current 1, total 1000 gives
        // 0, raised to 1 so progress is visible.
        return total > 0 && current < total
            ? (int) Math.max(1, width * current / total)
            : width;
    }
}
