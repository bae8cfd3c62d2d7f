package sk.bradetix.app;

import java.util.Locale;

final class GymInvite {
  static String code(String value) {
    String text = value == null ? "" : value.trim();
    if (text.regionMatches(true, 0, "bradetix://gym/", 0, 15)) text = text.substring(15);
    text = text.trim().toUpperCase(Locale.ROOT);
    if (!text.matches("[A-HJ-NP-Z2-9]{6}"))
      throw new IllegalArgumentException("Neplatný kód gymu");
    return text;
  }

  static String link(String value) { return "bradetix://gym/" + code(value); }
}
