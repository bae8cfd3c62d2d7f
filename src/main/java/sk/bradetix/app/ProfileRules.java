/*
 * Static checks used by ProfileForm; every failure is an IllegalArgumentException carrying a
 * user-facing message. Dates move between the typed d.M.uuuu form, ISO strings and the dd.MM.uuuu
 * display form. Age and max HR are derived from the ISO birth date.
 */
package sk.bradetix.app;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

/** Validation and age rules for rider profiles. */
final class ProfileRules {
  static int maximum(String birthIso, boolean auto, int manual, LocalDate today) {
    // Automatic max is 220 minus age, e.g. age 40 gives 180; age throws for out-of-range ages.
    if (auto) return 220 - age(birthIso, today);
    if (manual < 100 || manual > 240)
      throw new IllegalArgumentException("HRmax musí byť 100–240.");
    return manual;
  }

  static String dateIso(String text) {
    try {
      // Strict resolving rejects impossible dates such as 31.02; the single-letter d and M accept
      // one or two digits.
      return LocalDate.parse(text.trim(), DateTimeFormatter.ofPattern("d.M.uuuu")
          .withResolverStyle(ResolverStyle.STRICT)).toString();
    } catch (Exception ignored) {
      throw new IllegalArgumentException("Dátum narodenia zadaj ako deň.mesiac.rok.");
    }
  }

  static int age(String birthIso, LocalDate today) {
    try {
      LocalDate birth = LocalDate.parse(birthIso);
      int years = Period.between(birth, today).getYears();
      // Period counts full years, so one day short of an 18th birthday gives 17 and is rejected,
      // as are future dates.
      if (birth.isAfter(today) || years < 18 || years > 100) throw new IllegalArgumentException();
      return years;
    } catch (Exception ignored) {
      throw new IllegalArgumentException("Táto testovacia verzia je pre dospelých vo veku 18–100 rokov.");
    }
  }

  static String displayDate(String iso) {
    // A missing or unparseable ISO date displays as an empty string.
    try { return LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("dd.MM.uuuu")); }
    catch (Exception ignored) { return ""; }
  }

  static boolean email(String value) {
    // Requires no whitespace, a single @, and a dot after it, within 254 characters.
    return value != null && value.length() <= 254
        && value.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");
  }

  static void validate(String name, String birthIso, double weight, int maximum, int sex,
                       boolean reports, String address) {
    if (name.trim().isEmpty() || name.trim().length() > 64)
      throw new IllegalArgumentException("Meno musí mať 1–64 znakov.");
    // Birth date is rechecked against today through age.
    age(birthIso, LocalDate.now());
    if (!Double.isFinite(weight) || weight < 30 || weight > 250)
      throw new IllegalArgumentException("Zadaj hmotnosť 30–250 kg.");
    if (maximum < 100 || maximum > 240)
      throw new IllegalArgumentException("HRmax musí byť 100–240.");
    if (sex < 0 || sex > 1)
      throw new IllegalArgumentException("Vyber Žena alebo Muž.");
    // An email is required when reports are on; otherwise an empty address passes, but a non-empty
    // one must be valid.
    if ((reports || !address.isEmpty()) && !email(address))
      throw new IllegalArgumentException("Skontroluj e-mailovú adresu.");
  }
}
