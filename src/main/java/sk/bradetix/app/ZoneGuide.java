/*
 * Builds the six-zone legend strip and the detailed zone explanation screen from the RANGE, NAME
 * and DETAIL arrays and Training.COLORS, all indexed by zone 0 to 5. strip lays the zones out as
 * equal-width cells and opens show on tap. show stacks an intro, one coloured card per zone and
 * closing notes into a body handed to activity.showContent. Both loops are fixed at six, so every
 * array must keep six entries in the same order.
 */
package sk.bradetix.app;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared zone data for the always-visible legend strip and its detailed explanation. */
final class ZoneGuide {
    /**
     * Entry i of each array describes the same zone, and Training.COLORS[i] supplies its colour.
     */
    static final String[] RANGE =
            {"< 50 %", "50–59 %", "60–69 %", "70–79 %", "80–89 %", "≥ 90 %"};
    static final String[] NAME = {"Voľné tempo", "Rozohriatie", "Vytrvalosť",
            "Kondícia", "Intervaly", "Vysoká intenzita"};
    static final String[] DETAIL = {
            "Veľmi ľahké úsilie alebo oddych. V tejto zóne sa IMPULZY nepripisujú.",
            "Ľahké tempo na rozohriatie a postupné upokojenie po tréningu. Rozprávanie je zvyčajne pohodlné.",
            "Rovnomerné tempo na budovanie základnej vytrvalosti. Dýchanie je rýchlejšie, krátky rozhovor býva možný.",
            "Náročnejšie súvislé tempo na rozvoj kondície a vytrvalosti. Rozhovor je už obmedzený.",
            "Vysoké úsilie využívané v intenzívnych úsekoch. Zaradenie a dĺžku prispôsob tréningu a pokynom trénera.",
            "Veľmi vysoké úsilie, nie cieľ na celý tréning. Červená neprináša vyššiu bodovú odmenu než oranžová."
    };

    static LinearLayout strip(MainActivity activity) {
        LinearLayout strip = activity.row();
        strip.setTag("zone-legend");
        strip.setBackgroundColor(0xff12171c);
        for (int zone = 0; zone < 6; zone++) {
            LinearLayout item = activity.column();
            item.setPadding(activity.dp(3), activity.dp(3), activity.dp(3), activity.dp(3));
            // Phones get smaller text than tablets so six cells fit across the strip.
            TextView percent = activity.text(RANGE[zone], activity.tablet() ? 12 : 10,
                    Training.COLORS[zone]);
            percent.setTypeface(null, Typeface.BOLD);
            percent.setGravity(Gravity.CENTER);
            item.addView(percent);
            TextView name = activity.text(NAME[zone], activity.tablet() ? 11 : 9, 0xfff3f6f8);
            name.setGravity(Gravity.CENTER);
            // Single line with an end ellipsis keeps longer names from wrapping in the narrow
            // cells.
            name.setSingleLine();
            name.setEllipsize(TextUtils.TruncateAt.END);
            item.addView(name);
            // Zero width with weight 1 splits the strip into six equal columns whatever the text
            // length.
            strip.addView(item, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // The description and focusability give accessibility services a label and a way to reach
        // the tap that opens the explanation.
        strip.setContentDescription("Tepové zóny: percentá osobného HRmax. Dotykom otvoríš vysvetlenie.");
        strip.setOnClickListener(tapped -> show(activity));
        strip.setFocusable(true);
        return strip;
    }

    static void show(MainActivity activity) {
        LinearLayout body = activity.column();
        activity.padded(body, 14);
        body.addView(activity.text(
                "FAREBNÝ RÁM A PRECHOD = AKTUÁLNA TEPOVÁ ZÓNA.\n\n"
                        + "PULZI NA TMAVOM PODKLADE + LEVEL = ZÍSKANÁ SEZÓNNA ÚROVEŇ.\n\n"
                        + "Tieto farby sú nezávislé: napríklad modrý PULZI môže trénovať v oranžovej zóne.",
                16, 0xfff3f6f8));
        for (int zone = 0; zone < 6; zone++) {
            LinearLayout card = activity.column();
            activity.padded(card, 12);
            // The card's panel uses the zone colour, matching its title colour.
            card.setBackground(activity.panel(0xff12171c, Training.COLORS[zone]));
            TextView title = activity.text(RANGE[zone] + " HRmax • " + NAME[zone],
                    18, Training.COLORS[zone]);
            title.setTypeface(null, Typeface.BOLD);
            card.addView(title);
            card.addView(activity.text(DETAIL[zone], 15, 0xff8c9aa5));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 8 dp top margin separates each card from the view above it.
            params.setMargins(0, activity.dp(8), 0, 0);
            body.addView(card, params);
        }
        body.addView(activity.text(
                "Číselné bodovanie je len v obrazovke Ako získavaš IMPULZY, aby sa vždy zobrazovala jedna platná tabuľka.",
                15, 0xfff3f6f8));
        body.addView(activity.text(
                "Rozsahy sú orientačné a závisia od správne nastaveného HRmax. Body nie sú pokyn zvyšovať intenzitu. Pri zdravotných obmedzeniach konzultuj vhodnú záťaž s lekárom. Kalórie a HRmax podľa veku sú odhady.",
                14, 0xff8c9aa5));
        body.addView(activity.text(
                "Podklad: Cleveland Clinic • Exercise and Heart Rate Zones; American Heart Association • Target Heart Rates. Farby a bodovanie sú pravidlá PULZONU.",
                12, 0xff8c9aa5));
        // All views are built first, then passed here in one step under the screen title.
        activity.showContent("Farby a tepové zóny", body);
    }
}
