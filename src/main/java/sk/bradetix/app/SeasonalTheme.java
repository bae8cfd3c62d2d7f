/*
 * Chooses a decorative theme name from a mode string and a date. An explicit known mode is
 * returned as is, and "auto" picks a theme from fixed calendar windows.
 */
package sk.bradetix.app;

import java.time.LocalDate;

final class SeasonalTheme {
    static String resolve(String mode, LocalDate d) {
        // Any mode other than "auto" or the four known names gives "off".
        if (!"auto".equals(mode)) return "easter".equals(mode) || "hearts".equals(mode) || "pumpkin".equals(mode) || "snow".equals(mode) ? mode : "off";
        if (d.getMonthValue() == 2 && d.getDayOfMonth() == 14) return "hearts";
        if (d.getMonthValue() == 10 && d.getDayOfMonth() >= 25) return "pumpkin";
        if (d.getMonthValue() == 12) return "snow";
        // Only March and April are checked because Easter Sunday always falls in them. The window
        // runs from three days before to one day after Easter Sunday; for Easter on Mar 31, that
        // is Mar 28 to Apr 1.
        if (d.getMonthValue() == 3 || d.getMonthValue() == 4) { LocalDate e = easterSunday(d.getYear()); if (!d.isBefore(e.minusDays(3)) && !d.isAfter(e.plusDays(1))) return "easter"; }
        return "off";
    }

    // Gregorian Easter Sunday (anonymous Gregorian algorithm)
    static LocalDate easterSunday(int year) {
        // Pure integer arithmetic that relies on Java's truncating division for the positive years
        // it is given.
        int a = year % 19, b = year / 100, c = year % 100, d = b / 4, e = b % 4;
        int f = (b + 8) / 25, g = (b - f + 1) / 3, h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4, k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451, month = (h + l - 7 * m + 114) / 31, day = ((h + l - 7 * m + 114) % 31) + 1;
        return LocalDate.of(year, month, day);
    }

}
