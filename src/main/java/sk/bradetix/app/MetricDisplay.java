/*
 * Maps metric ids to a per-screen preference key, a formatted value, a unit and a title. selected
 * reads the stored choice for the current screen, falls back on the older "hr_display" setting in
 * SOLO, and the result feeds value, unit and title.
 */
package sk.bradetix.app;

import java.util.Locale;

/** Selectable SOLO/participant metric value and its context-specific title. */
final class MetricDisplay {
  /**
   * VALUES and LABELS are parallel by index.
   */
  static final String[] VALUES = {"bpm", "percent", "kcal", "average"};
  static final String[] LABELS = {"Aktuálny tep · BPM", "% maximálneho tepu · HRmax",
      "Kalórie · kcal", "Priemerný tep · AVG %"};

  static String key(MainActivity app) {
    if (!app.screen.equals("SOLO")) return app.screen.toLowerCase(Locale.ROOT) + "_metric";
    // SOLO keeps separate choices for video and live modes.
    return app.soloVideo() ? "solo_video_metric" : "solo_live_metric";
  }

  static String selected(MainActivity app) {
    // With no stored choice, SOLO shows "percent" only if hr_display is "percent", and every other
    // screen shows "bpm".
    return app.store.prefs.getString(key(app),
        app.screen.equals("SOLO")
            ? (app.store.prefs.getString("hr_display", "both").equals("percent") ? "percent" : "bpm")
            : "bpm");
  }

  static String value(String metric, Training.Stats stats, long now) {
    if (metric.equals("kcal")) return String.format(Locale.getDefault(), "%.0f", stats.calories);
    // Average is shown as percent of max HR, e.g. average 150 with max 200 gives "75%"; it shows a
    // dash until some valid time is recorded.
    if (metric.equals("average")) return stats.validMs > 0
        ? Math.round(stats.average() * 100.0 / stats.maxHr()) + "%" : "—";
    // Calories and average appear even with stale data, but live bpm or percent shows a dash once
    // readings are not fresh.
    if (!stats.fresh(now)) return "—";
    return metric.equals("percent") ? stats.percent() + "%" : stats.bpm.toString();
  }

  static String unit(String metric) {
    return metric.equals("kcal") ? "kcal" : metric.equals("average") ? "AVG"
        : metric.equals("percent") ? "HRmax" : "BPM";
  }

  static String title(String metric) {
    return metric.equals("kcal") ? "KALÓRIE / KCAL"
        : metric.equals("average") ? "PRIEMERNÝ TEP / % HRMAX"
        : metric.equals("percent") ? "TEP / % HRMAX" : "TEP / BPM";
  }
}
