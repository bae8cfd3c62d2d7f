/*
 * Builds the scoring rules screen from plain views and passes it to app.showContent. A header and
 * three summary cards come first. Next come ten heart-rate band cards, each showing its seconds
 * per point, then four numbered rule cards and a closing note. At 900 dp or wider, the band table
 * and the rule cards sit in two columns weighted 1.4 to 1. On narrower screens both column
 * variables point to root, so everything stacks. The seconds come from Training.secondsPerPoint,
 * so the table follows the scoring code.
 */
package sk.bradetix.app;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ScoringGuide {
    private ScoringGuide() {}

    static void show(MainActivity app) {
        LinearLayout root = app.column();
        root.setTag("scoring-guide");
        app.padded(root, app.tablet() ? 20 : 12);
        root.addView(label(app, "KAŽDÝ IMPULZ SA POČÍTA", 12, 0xFFE6FF00, true));
        root.addView(label(app, "Tvoj výkon. Tvoj postup.", app.tablet() ? 28 : 23,
                0xFFF3F6F8, true));
        root.addView(label(app,
                "Body získavaš za čas v tepovej zóne podľa svojho osobného HRmax.",
                15, 0xFF8C9AA5, false));
        LinearLayout overviewRow = app.row();
        overviewRow.setGravity(Gravity.TOP);
        overviewRow.setBaselineAligned(false);
        root.addView(overviewRow, spaced(app, 12));
        // The 450 goal, bonus and length here are literals, as is the rule text below; none is
        // read from training settings.
        metric(app, overviewRow, Integer.toString(450),
                "CIEĽ", "IMPULZOV", 0xFFE6FF00);
        metric(app, overviewRow, "+100", "BONUS", "za platných 60 min",
                0xFF54DBC7);
        metric(app, overviewRow, "60 min", "TRÉNING", "predvolená dĺžka", 0xFF71B8FF);

        int orientation = app.widthDp() >= 900 ? LinearLayout.HORIZONTAL :
                LinearLayout.VERTICAL;
        // Both columns default to root, so the narrow layout appends everything to the single
        // column in order.
        LinearLayout leftColumn = root;
        LinearLayout rightColumn = root;
        if (orientation == LinearLayout.HORIZONTAL) {
            LinearLayout columns = app.row();
            columns.setGravity(Gravity.TOP);
            columns.setBaselineAligned(false);
            root.addView(columns, spaced(app, 6));
            leftColumn = app.column();
            rightColumn = app.column();
            LinearLayout.LayoutParams leftParams =
                    new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f);
            // The 16 dp gap between the columns sits on the left column's right edge.
            leftParams.setMargins(0, 0, app.dp(16), 0);
            LinearLayout.LayoutParams rightParams =
                    new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            columns.addView(leftColumn, leftParams);
            columns.addView(rightColumn, rightParams);
        }

        leftColumn.addView(label(app, "AKO RÝCHLO PRIBÚDAJÚ BODY", 12,
                0xFF8C9AA5, true));
        leftColumn.addView(label(app, "Čas na 1 IMPULZ", 21, 0xFFF3F6F8, true));
        leftColumn.addView(label(app, "Pod 50 % HRmax • bez bodov", 14,
                0xFFACB8C4, false));
        // Five rows of two cards cover bands 0 to 9 via band = (zone - 1) * 2 + slot. For example,
        // zone 3 slot 1 is band 5, which starts at 50 + 25 = 75 %.
        for (int zone = 1; zone <= 5; zone++) {
            LinearLayout zoneRow = app.row();
            zoneRow.setGravity(Gravity.TOP);
            zoneRow.setBaselineAligned(false);
            for (int slot = 0; slot < 2; slot++) {
                int band = (zone - 1) * 2 + slot;
                int percent = 50 + band * 5;
                // The color is sampled 2 % inside the band, e.g. at 52 for the 50–54 band.
                int accent = ZoneBackdrop.colorForPercent(percent + 2);
                LinearLayout card = app.column();
                card.setTag("scoring-band-" + band);
                app.padded(card, 12);
                card.setBackground(app.panel(tint(accent), accent));
                card.addView(label(app, bandLabel(band) + " HRmax", 14, accent,
                        true));
                card.addView(label(app, seconds(band) + " s", 26, 0xFFF3F6F8,
                        true));
                card.addView(label(app, "za 1 IMPULZ", 12, 0xFF8C9AA5, false));
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(0,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                // A 5 dp inner margin on each card gives a 10 dp gutter while the outer edges stay
                // flush.
                params.setMargins(slot == 0 ? 0 : app.dp(5), 0,
                        slot == 0 ? app.dp(5) : 0, 0);
                zoneRow.addView(card, params);
            }
            leftColumn.addView(zoneRow, spaced(app, 8));
        }
        leftColumn.addView(label(app,
                "Rozsahy 50–54 % znamenajú od 50 % do menej než 55 %, rovnako aj ďalšie pásma. Výpočet používa presné percento HRmax.",
                12, 0xFF8C9AA5, false));
        leftColumn.addView(label(app,
                "Vyšší tep automaticky neznamená viac bodov. Body nie sú pokyn zvyšovať intenzitu.",
                13, 0xFF8C9AA5, false));

        info(app, rightColumn, "01  CIEĽ A BONUS", 0xFFE6FF00,
                "Predvolený cieľ je 450 IMPULZOV. Bonus +100 získaš po 60 minútach platného merania v tréningu gymu. Bonus nie je podmienený splnením cieľa a do cieľa sa nezapočítava. Majiteľ môže pred tréningom upraviť cieľ, dĺžku aj výšku bonusu.");
        info(app, rightColumn, "02  GYM A DOMÁCI TRÉNING", 0xFF54DBC7,
                "V tréningu vedenom majiteľom gymu získavaš body aj bonus, vrátane SOLO LIVE a SOLO VIDEO v gyme. Samotné členstvo nestačí.\n\nDoma máš meranie a históriu, bez bodov, bonusu a sezónneho postupu. Ukážka body iba simuluje; výsledky sa neukladajú.");
        info(app, rightColumn, "03  PLYNULÝ POSTUP", 0xFF71B8FF,
                "Linka okolo PULZIHO ukazuje postup k ďalšiemu bodu vo farbe jeho levelu. Pri zmene zóny rozpracovaný bod zostáva.\n\nPri pauze, neplatnom alebo chýbajúcom tepe a pod 50 % HRmax body nepribúdajú. Pauza zastaví aj časovač. Poradie používa celé IMPULZY.");
        info(app, rightColumn, "04  SEZÓNA A FARBA PULZIHO", 0xFFC2A4FF,
                "Každý štvrtrok začína nová sezóna od nuly a bielej farby. Rebríček zostáva v archíve; uložené výsledky sa touto úpravou nemenia.\n\nOd 15. dňa neaktivity klesá iba zostatok pre farbu o 0,1 % denne, najviac o 20 bodov denne. Po 30 dňoch PULZI sedí. Majiteľ môže úbytok pozastaviť.");
        root.addView(label(app,
                "Farba tepovej zóny a sezónna farba PULZIHO sú dve rôzne veci. Kalórie a HRmax podľa veku sú odhady."
                , 12, 0xFF8C9AA5, false));
        app.showContent("IMPULZY • aktuálne pravidlá", root);
    }

    static int seconds(int band) {
        // Passes the band's lower edge (band 4 gives 70 %) and a fixed 100 to
        // Training.secondsPerPoint.
        return Training.secondsPerPoint(50 + band * 5, 100);
    }

    static String bandLabel(int band) {
        int first = 50 + band * 5;
        // Band 9 is open-ended. Other bands span five whole values written inclusively, so band 2
        // gives "60–64 %".
        return band == 9 ? "Od 95 %" : first + "–" + (first + 4) + " %";
    }

    static String zoneRate(int zone) {
        // Zone 0 earns nothing. Zone z covers bands 2(z-1) and 2(z-1)+1, so zone 3 lists 70–74 %
        // and 75–79 %.
        if (zone == 0) return "Bez bodov";
        int first = (zone - 1) * 2;
        return bandLabel(first) + ": " + seconds(first) + " s / bod • "
                + bandLabel(first + 1) + ": " + seconds(first + 1) + " s / bod";
    }

    private static void metric(MainActivity app, LinearLayout row, String value,
            String unit, String note, int accent) {
        LinearLayout card = app.column();
        app.padded(card, app.tablet() ? 14 : 8);
        card.setBackground(app.panel(tint(accent), accent));
        card.addView(label(app, unit, 11, accent, true));
        card.addView(label(app, value, app.tablet() ? 28 : 23, 0xFFF3F6F8,
                true));
        card.addView(label(app, note, 12, 0xFF8C9AA5, false));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        // Only cards after the first get an 8 dp left gap. Zero width with weight 1 splits the row
        // evenly, and MATCH_PARENT stretches each card to the row's height.
        if (row.getChildCount() > 0) params.setMargins(app.dp(8), 0, 0, 0);
        row.addView(card, params);
    }

    private static void info(MainActivity app, LinearLayout root, String title,
            int color, String text) {
        LinearLayout card = app.column();
        app.padded(card, 16);
        // Every rule card uses the same dark panel, and only the title takes the accent color.
        card.setBackground(app.panel(0xFF10191F, 0xFF30404B));
        card.addView(label(app, title, 13, color, true));
        card.addView(label(app, text, 15, 0xFFF3F6F8, false));
        root.addView(card, spaced(app, 10));
    }

    private static TextView label(MainActivity app, String value, int size,
            int color, boolean bold) {
        TextView text = app.text(value, size, color);
        // A null typeface with BOLD keeps the default family and changes only the weight.
        if (bold) text.setTypeface(null, Typeface.BOLD);
        text.setPadding(0, app.dp(3), 0, app.dp(3));
        text.setLineSpacing(app.dp(2), 1f);
        return text;
    }

    private static LinearLayout.LayoutParams spaced(MainActivity app, int top) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // Full width, with the caller's top margin and a fixed 6 dp bottom margin.
        params.setMargins(0, app.dp(top), 0, app.dp(6));
        return params;
    }

    // Blends the color 7:1 with a dark base for card backgrounds.
    private static int tint(int color) {
        // Each channel is (c + 7 * base) / 8 with a base of 16, 25 and 31. For example, 0xFFE6FF00
        // gives (230 + 112) / 8 = 42, (255 + 175) / 8 = 53 and 217 / 8 = 27, which is 0xFF2A351B.
        int red = ((color >> 16 & 255) + 16 * 7) / 8;
        int green = ((color >> 8 & 255) + 175) / 8;
        int blue = ((color & 255) + 217) / 8;
        return 0xFF000000 | red << 16 | green << 8 | blue;
    }

}
