/*
 * Builds the rider profile editor into two columns of a parent layout, pre-filled from an existing
 * rider when one is given. Identity fields (name, email and birth date) go in one column. The
 * birth date field formats dots as digits are typed and has a calendar picker. Fitness fields
 * (weight, sex, automatic or manual max HR, email reports) go in the other. read collects the
 * fields into a new Training.Rider after ProfileRules checks them, throwing
 * IllegalArgumentException with a user-facing message. It also carries over the existing rider's
 * id and linked device and cloud values.
 */
package sk.bradetix.app;

import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.Locale;
import java.util.UUID;

final class ProfileForm {
  final MainActivity app;
  final LinearLayout body, identity, fitness;
  /**
   * Rider being edited, or null for a new profile; read copies its id and links.
   */
  final Training.Rider existing;
  final EditText name, email, birth, weight, max;
  final RadioGroup sex;
  final RadioButton woman, man;
  final CheckBox automatic, reports;

  ProfileForm(MainActivity activity, LinearLayout parent, Training.Rider rider, boolean editing) {
    app = activity; body = parent; existing = rider;
    LinearLayout[] split = app.splitColumns(body);
    identity = split[0]; fitness = split[1];
    name = app.input(identity, "Meno alebo prezývka", rider == null ? "" : rider.name, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    // When editing, the label drops its optional suffix.
    email = app.input(identity, "E-mail" + (editing ? "" : " (voliteľný)"), rider == null ? "" : rider.email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    // Stored ISO dates are shown as dd.MM.uuuu; an unparseable one shows blank.
    birth = app.input(identity, "Dátum narodenia • DD.MM.RRRR", rider == null ? "" : ProfileRules.displayDate(rider.birthDate), InputType.TYPE_CLASS_NUMBER);
    birth.setHint("DD.MM.RRRR");
    // Ten characters fit exactly DD.MM.RRRR.
    birth.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
    automaticDateDots(birth);
    identity.addView(app.button("Vybrať dátum v kalendári", false, () -> {
      // The picker opens 35 years back for a new rider, or the rider's age back, unless the typed
      // date parses.
      LocalDate initial = LocalDate.now().minusYears(rider == null ? 35 : rider.age);
      try {
        if (!birth.getText().toString().isEmpty()) initial = LocalDate.parse(ProfileRules.dateIso(birth.getText().toString()));
      } catch (Exception ignored) {}
      new DatePickerDialog(app, R.style.BradetixDialog,
          (picker, year, month, day) -> birth.setText(String.format(Locale.ROOT,
              "%02d.%02d.%04d", day, month + 1, year)),
          initial.getYear(), initial.getMonthValue() - 1, initial.getDayOfMonth()).show();
    }));
    weight = app.input(fitness, "Hmotnosť • kg", rider == null ? "" : String.valueOf(rider.weight), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    TextView sexLabel = app.text("Pohlavie", app.tablet() ? 14 : 12, 0xff8c9aa5);
    sexLabel.setPadding(0, app.dp(12), 0, app.dp(4));
    fitness.addView(sexLabel);
    sex = new RadioGroup(app); sex.setOrientation(LinearLayout.HORIZONTAL);
    woman = option("Žena"); man = option("Muž");
    // Zero width with weight 1 splits the row evenly between the two options.
    sex.addView(woman, new RadioGroup.LayoutParams(0, app.dp(52 * app.formScale()), 1));
    sex.addView(man, new RadioGroup.LayoutParams(0, app.dp(52 * app.formScale()), 1));
    fitness.addView(sex); sex.setOnCheckedChangeListener((g, id) -> paintSex());
    // A new rider has no sex preselected, so read yields -1 and validation rejects it until one is
    // chosen.
    if (rider != null) sex.check((rider.female ? woman : man).getId());
    // Paints the initial state, since the listener fires only on later changes.
    paintSex();
    automatic = new CheckBox(app);
    automatic.setText("Automaticky podľa veku (odhad 220 − vek)");
    // New riders default to the automatic max HR estimate.
    automatic.setTextColor(0xfff3f6f8); automatic.setChecked(rider == null || rider.automaticMaxHr);
    fitness.addView(automatic); max = app.input(fitness, "Ručne nameraný maximálny tep", rider != null ? String.valueOf(rider.maxHr) : "", InputType.TYPE_CLASS_NUMBER);
    // The manual field is editable only while automatic is off, at start and after each toggle.
    max.setEnabled(!automatic.isChecked());
    automatic.setOnCheckedChangeListener((b, checked) -> max.setEnabled(!checked));
    fitness.addView(app.text("Automatický odhad sa obnoví pred novým tréningom. Ručná hodnota má prednosť po vypnutí automatiky. História tréningov zostáva zachovaná.", 12, 0xff8c9aa5));
    reports = new CheckBox(app);
    reports.setText("Chcem výsledky tréningu e-mailom");
    reports.setTextColor(0xfff3f6f8); reports.setTextSize(14 * app.formScale());
    reports.setChecked(rider != null && rider.emailReports); reports.setMinHeight(app.dp(52 * app.formScale()));
    fitness.addView(reports);
    fitness.addView(app.text("Výsledky môžeš zdieľať cez poštovú aplikáciu. Automatický report sa odosiela po synchronizácii tréningu, ak máš overený e-mail a zapnuté výsledky e-mailom.", 12, 0xff8c9aa5));
  }

  RadioButton option(String label) {
    RadioButton button = new RadioButton(app);
    // A generated id is needed because RadioGroup checks buttons by id.
    button.setId(View.generateViewId()); button.setText(label); button.setTextSize(17 * app.formScale());
    button.setTypeface(null, Typeface.BOLD); button.setPadding(app.dp(12), 0, app.dp(8), 0); return button;
  }

  static void automaticDateDots(EditText field) {
    field.addTextChangedListener(new TextWatcher() {
      // Set while the watcher rewrites the text itself, so the nested callback from setText
      // returns at once.
      boolean changing;
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
      @Override public void afterTextChanged(Editable editable) {
        if (changing) return;
        // Keeps at most 8 digits and inserts dots before the third and fifth, e.g. "01021990"
        // becomes "01.02.1990".
        String digits = editable.toString().replaceAll("[^0-9]", "");
        if (digits.length() > 8) digits = digits.substring(0, 8);
        StringBuilder formatted = new StringBuilder();
        for (int index = 0; index < digits.length(); index++) {
          if (index == 2 || index == 4) formatted.append('.');
          formatted.append(digits.charAt(index));
        }
        String value = formatted.toString();
        // Returning when nothing changed stops the rewrite from looping.
        if (value.equals(editable.toString())) return;
        changing = true;
        field.setText(value);
        // Keeps the cursor at the end after the rewrite.
        field.setSelection(value.length());
        changing = false;
      }
    });
  }

  void paintSex() {
    for (RadioButton button : new RadioButton[]{woman, man}) {
      button.setTextColor(button.isChecked() ? 0xffe6ff00 : 0xfff3f6f8);
      // Fill and border colors follow the checked state, so the chosen option stands out.
      button.setBackground(app.panel(0xff12171c, button.isChecked() ? 0xffe6ff00 : 0xff34424e));
    }
  }

  Training.Rider read() {
    // dateIso rejects bad formats and age rejects ages outside 18–100; their messages reach the
    // caller unchanged.
    String birthIso = ProfileRules.dateIso(birth.getText().toString());
    int age = ProfileRules.age(birthIso, LocalDate.now());
    double kilograms;
    // A comma decimal is accepted, e.g. "72,5" parses as 72.5.
    try { kilograms = Double.parseDouble(weight.getText().toString().replace(',', '.')); }
    catch (Exception ignored) { throw new IllegalArgumentException("Zadaj hmotnosť v kg."); }
    int maximum;
    try {
      // When automatic is on, the manual field is never parsed; 0 is passed and ignored.
      maximum = ProfileRules.maximum(birthIso, automatic.isChecked(), automatic.isChecked() ? 0
          : Integer.parseInt(max.getText().toString().trim()), LocalDate.now());
    } catch (Exception ignored) { throw new IllegalArgumentException("Skontroluj maximálny tep."); }
    String riderName = name.getText().toString().trim();
    String riderEmail = email.getText().toString().trim();
    // 0 is woman, 1 is man, and -1 means nothing chosen, which validate rejects.
    int selectedSex = woman.isChecked() ? 0 : man.isChecked() ? 1 : -1;
    ProfileRules.validate(riderName, birthIso, kilograms, maximum, selectedSex, reports.isChecked(), riderEmail);
    // Editing keeps the rider's id; a new profile gets a random UUID.
    Training.Rider result = new Training.Rider(existing == null ? UUID.randomUUID().toString() : existing.id, riderName);
    result.age = age; result.birthDate = birthIso; result.email = riderEmail;
    result.female = selectedSex == 0; result.weight = kilograms; result.maxHr = maximum;
    result.automaticMaxHr = automatic.isChecked();
    result.emailReports = reports.isChecked();
    // Fields the form does not edit are copied so sensors, cloud and booking links survive an
    // edit.
    if (existing != null) {
      result.hrAddress = existing.hrAddress; result.cadenceAddress = existing.cadenceAddress;
      result.cloudId = existing.cloudId; result.loaner = existing.loaner;
      result.bookingId = existing.bookingId; result.gymId = existing.gymId;
    }
    return result;
  }

}
