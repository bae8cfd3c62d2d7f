/*
 * Builds one participant's workout summary as text, as an HTML report and as a 1080 × 1920 story
 * image, then shows it in a dialog and exports it. image() draws the card with the drawing helpers
 * of a ResultsView, and plain() supplies the text used by the image description, the e-mail body
 * and the HTML. show() connects its buttons to save() and share(), and each of those renders a
 * fresh bitmap. share() writes files into a new cache subdirectory and exposes them through a
 * FileProvider. On Android Q and later save() writes straight to MediaStore; on older versions it
 * stores a cache file in activity.pendingStoryExport and expects finishSave() to get the result of
 * the SAVE_DOCUMENT picker.
 */
package sk.bradetix.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class WorkoutReport {
    /**
     * Request code that save() passes to startActivityForResult for the document picker; the
     * result of that request carries the destination URI that finishSave() needs.
     */
    static final int SAVE_DOCUMENT = 54;

    static String escape(String value) {
        // "&" must be replaced first. Otherwise the "&" inside the entities added later would be
        // escaped again, so "<" would become "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Clamps the level into 0..19 so it can index Progression.NAMES and Progression.COLORS, e.g.
     * -1 becomes 0 and 25 becomes 19.
     */
    static int levelIndex(WorkoutResults.Entry entry) {
        return Math.max(0, Math.min(19, entry.level));
    }

    /**
     * A negative level means the level is not known yet; otherwise the label is 1-based, so level
     * 4 reads "LEVEL 5 · " followed by NAMES[4].
     */
    static String level(WorkoutResults.Entry entry) {
        return entry.level < 0 ? "LEVEL ČAKÁ NA SYNCHRONIZÁCIU"
                : "LEVEL " + (levelIndex(entry) + 1) + " · " + Progression.NAMES[levelIndex(entry)];
    }

    /**
     * result.date is read as epoch milliseconds and formatted in the device locale and default
     * time zone; a new SimpleDateFormat is built on each call because instances are not
     * thread-safe to share.
     */
    static String date(WorkoutResults result) {
        return new SimpleDateFormat("dd.MM.yyyy · HH:mm", Locale.getDefault()).format(new Date(result.date));
    }

    /**
     * Rank 0 or below prints "bez poradia"; rank 2 in a workout with 8 rows prints "2. z 8".
     */
    static String plain(WorkoutResults result, WorkoutResults.Entry entry) {
        StringBuilder value = new StringBuilder();
        value.append("BRADETIX · ").append(entry.name).append("\n")
                .append(date(result)).append(" · ").append(result.mode).append("\n")
                .append(result.demo ? "DEMO\n" : "")
                .append("Tréning: ").append(MainActivity.duration(result.duration)).append("\n")
                .append("Platný tep: ").append(MainActivity.duration(entry.validMs)).append("\n")
                .append("Poradie v tréningu: ")
                .append(entry.rank > 0 ? entry.rank + ". z " + result.rows.size() : "bez poradia")
                .append("\nBody: ").append(WorkoutResults.number(entry.points))
                .append(" · bonus: ").append(entry.bonus)
                .append("\nKalórie (odhad): ").append(Math.round(entry.kcal)).append(" kcal")
                .append("\nPriemer: ").append(entry.average).append(" BPM · maximum: ")
                .append(entry.maximum).append(" BPM\n")
                .append(level(entry)).append("\n");
        // Reads six zone durations, so entry.zones needs at least six values, matched by index
        // with Training.ZONES.
        for (int i = 0; i < 6; i += 1) {
            value.append(Training.ZONES[i]).append(": ")
                    .append(MainActivity.duration(entry.zones[i])).append("\n");
        }
        // Unmeasured time is the workout duration minus valid pulse time, floored at zero:
        // 3,600,000 ms total and 3,000,000 ms valid gives 600,000 ms.
        return value.append("Bez merania: ")
                .append(MainActivity.duration(Math.max(0, result.duration - entry.validMs)))
                .append("\nZAPNI SVOJ VÝKON.").toString();
    }

    // Renders the 1080 × 1920 story card.
    static Bitmap image(MainActivity activity, WorkoutResults result, WorkoutResults.Entry entry) {
        // An ARGB_8888 bitmap of this size takes 1080 × 1920 × 4 = 8,294,400 bytes, so every
        // caller recycles it: show() when the dialog closes, writeImage() and save() in finally
        // blocks.
        Bitmap image = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        // The view is used only for its Paint and its label, box and mascot helpers, and that
        // shared Paint keeps whatever shader, style and colour was set last, so each gradient fill
        // below is followed by setShader(null).
        ResultsView render = new ResultsView(activity, result, 0, false);
        Paint paint = render.p;
        // Levels that are not known yet use a fixed yellow-green accent; otherwise the accent is
        // the colour of the clamped level.
        int accent = entry.level < 0 ? 0xffe6ff00 : Progression.COLORS[levelIndex(entry)];
        paint.setShader(new LinearGradient(0, 0, 1080, 1920,
                new int[] {0xff17262c, 0xff0a1017, 0xff090c11},
                new float[] {0f, .56f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 1080, 1920, paint);
        paint.setShader(null);
        // Keeps the accent's RGB and sets alpha to 0x13 (19 of 255, about 7 %) for a faint
        // diagonal band.
        paint.setColor((accent & 0x00ffffff) | 0x13000000);
        // The band is a parallelogram 230 px wide that runs from the top right corner to the lower
        // left.
        Path path = new Path();
        path.moveTo(850, 0);
        path.lineTo(1080, 0);
        path.lineTo(340, 1920);
        path.lineTo(110, 1920);
        path.close();
        canvas.drawPath(path, paint);
        // Stroke style serves only the frame and the two accent lines; it is switched back to FILL
        // before any further filled drawing.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(0xff35434d);
        canvas.drawRoundRect(42, 74, 1038, 1846, 42, 42, paint);
        paint.setStrokeWidth(7);
        paint.setColor(accent);
        canvas.drawLine(90, 74, 315, 74, paint);
        canvas.drawLine(765, 1846, 990, 1846, paint);
        paint.setStyle(Paint.Style.FILL);
        // The brand image is scaled to 490 px wide with its aspect ratio kept, e.g. a 1000 × 300
        // source gets a height of 147 and fills 82..572 × 145..292; it is decoded on each call and
        // recycled right after drawing, and if decoding returns null a text label is drawn
        // instead.
        android.graphics.Bitmap brand = BitmapFactory.decodeResource(activity.getResources(),
                R.drawable.bradetix_brand);
        if (brand != null) {
            float brandHeight = brand.getHeight() * 490f / brand.getWidth();
            canvas.drawBitmap(brand, null, new RectF(82, 145, 572, 145 + brandHeight), paint);
            brand.recycle();
        } else {
            render.label(canvas, "BRADETIX", 82, 218, 62, 0xffe6ff00,
                    Paint.Align.LEFT, 490);
        }
        render.box(canvas, 780, 155, 218, 58, 0xff203139);
        render.label(canvas, result.demo ? "DEMO" : result.mode, 889, 195, 25,
                0xfff3f6f8, Paint.Align.CENTER, 188);
        render.label(canvas, "MÔJ TRÉNING. MÔJ VÝKON.", 82, 320, 29, 0xff8c9aa5,
                Paint.Align.LEFT, 916);
        render.label(canvas, entry.name, 82, 407, 72, 0xfff3f6f8, Paint.Align.LEFT,
                916);
        render.label(canvas, date(result), 82, 452, 25, 0xff8c9aa5, Paint.Align.LEFT,
                916);

        // A radial glow behind the mascot, from the accent at alpha 0x31 in the centre to fully
        // transparent at radius 340.
        paint.setShader(new RadialGradient(290, 735, 340,
                new int[] {(accent & 0x00ffffff) | 0x31000000, 0},
                null, Shader.TileMode.CLAMP));
        canvas.drawCircle(290, 735, 340, paint);
        paint.setShader(null);
        render.mascot(canvas, entry, 65, 480, 440, 525, false, 0);
        render.label(canvas, "" + Math.round(entry.kcal), 565, 635, 126, 0xfff3f6f8,
                Paint.Align.LEFT, 420);
        render.label(canvas, "KCAL · ODHAD", 572, 677, 27, accent, Paint.Align.LEFT,
                410);
        render.label(canvas, MainActivity.duration(result.duration), 572, 778, 61,
                0xfff3f6f8, Paint.Align.LEFT, 410);
        render.label(canvas, "ČAS TRÉNINGU", 572, 819, 24, 0xff8c9aa5,
                Paint.Align.LEFT, 410);
        // A ranked entry shows its place in 64 px type; an unranked one gets a longer phrase in 37
        // px type so it fits the 410 px width.
        render.label(canvas, entry.rank > 0 ? entry.rank + ". z " + result.rows.size()
                : "BEZ PORADIA", 572, 912, entry.rank > 0 ? 64 : 37,
                        0xfff3f6f8, Paint.Align.LEFT, 410);
        render.label(canvas, entry.rank > 0 ? "MIESTO V TRÉNINGU" : "SVOJ VÝKON MÁM ZA SEBOU",
                572, 953, 22, 0xff8c9aa5, Paint.Align.LEFT, 410);

        render.box(canvas, 82, 1005, 916, 66, 0xff203039);
        render.label(canvas, level(entry), 540, 1049, 27,
                entry.level < 0 ? 0xff8c9aa5 : accent, Paint.Align.CENTER, 860);
        render.label(canvas, "MOJE TEPOVÉ ZÓNY", 82, 1141, 33, 0xfff3f6f8,
                Paint.Align.LEFT, 916);
        for (int i = 0; i < 6; i += 1) {
            // Zone rows sit 57 px apart, from y 1204 to y 1489 for the sixth row.
            float y = 1204 + i * 57;
            // A zone's share is its time over valid pulse time, clamped to 0..1, and is 0 when
            // validMs is 0 so there is no division by zero; 900,000 ms of 3,600,000 ms gives 0.25,
            // a 72 px bar and "25 %".
            float share = entry.validMs <= 0 ? 0
                    : Math.max(0f, Math.min(1f, (float) entry.zones[i] / entry.validMs));
            paint.setColor(Training.COLORS[i]);
            canvas.drawCircle(91, y - 9, 6, paint);
            render.label(canvas, Training.ZONES[i], 112, y, 25, 0xfff3f6f8,
                    Paint.Align.LEFT, 185);
            render.label(canvas, ZoneGuide.RANGE[i], 304, y, 21, 0xff8c9aa5,
                    Paint.Align.LEFT, 135);
            render.box(canvas, 450, y - 20, 288, 14, 0xff263541);
            // With a zero share only the grey track is drawn, with no coloured bar on top.
            if (share > 0)
                render.box(canvas, 450, y - 20, 288 * share, 14, Training.COLORS[i]);
            render.label(canvas, MainActivity.duration(entry.zones[i]), 887, y, 27,
                    0xfff3f6f8, Paint.Align.RIGHT, 140);
            render.label(canvas, Math.round(share * 100) + " %", 998, y, 22,
                    0xff8c9aa5, Paint.Align.RIGHT, 95);
        }
        render.label(canvas, "Ø " + entry.average + " BPM   ·   MAX " + entry.maximum + " BPM",
                82, 1590, 25, 0xfff3f6f8, Paint.Align.LEFT, 916);
        render.label(canvas, "Platný tep " + MainActivity.duration(entry.validMs)
                        + " · bez merania "
                        + MainActivity.duration(Math.max(0, result.duration - entry.validMs)),
                82, 1634, 22, 0xff8c9aa5, Paint.Align.LEFT, 916);
        render.box(canvas, 82, 1672, 916, 103, 0xff203039);
        render.label(canvas, WorkoutResults.number(entry.points) + " IMPULZOV", 109, 1735,
                38, 0xfff3f6f8, Paint.Align.LEFT, 490);
        render.label(canvas, "BONUS +" + entry.bonus, 966, 1735, 28, accent,
                Paint.Align.RIGHT, 340);
        render.label(canvas, result.demo ? "DEMO · UKÁŽKOVÉ ÚDAJE" : "REPORTS.EXAMPLE · ZAPNI SVOJ VÝKON.",
                540, 1811, 23, 0xff8c9aa5, Paint.Align.CENTER, 916);
        return image;
    }

    /**
     * The image is referenced by the relative name BRADETIX-story.png. share() writes the HTML into
     * the same directory as that file, so the reference resolves when both are attached. Every
     * interpolated value passes through escape().
     */
    static String html(WorkoutResults result, WorkoutResults.Entry entry) {
        // white-space:pre-wrap keeps the line breaks of plain() in the pre block and still wraps
        // long lines on narrow screens.
        return "<!doctype html><html lang='sk'><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width'>"
                + "<title>BRADETIX report</title><body style='margin:0;background:#0b131a;color:#fff;"
                + "font-family:Arial,sans-serif'><main style='max-width:540px;margin:auto;padding:24px'>"
                + "<h1 style='color:#e6ff00'>BRADETIX</h1><h2>" + escape(entry.name) + "</h2>"
                + "<p>" + escape(date(result)) + " · " + escape(result.mode) + "</p>"
                + "<img alt='Osobná karta tréningu s Pulzim' "
                + "src='BRADETIX-story.png' style='display:block;width:100%;height:auto'>"
                + "<pre style='white-space:pre-wrap;font:16px/1.7 Arial,sans-serif'>"
                + escape(plain(result, entry)) + "</pre></main></body></html>";

    }

    /**
     * Width 0 with weight 1 gives every button added this way an equal share of the row;
     * setMargins takes pixels, not density-independent units.
     */
    static void weighted(LinearLayout row, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(4, 4, 4, 4);
        row.addView(button, params);
    }

    /**
     * Any earlier story dialog is dismissed first, so activity.storyDialog refers to at most the
     * newest one; the dismiss listener of each dialog frees that dialog's own preview bitmap.
     */
    static void show(MainActivity activity, WorkoutResults result, WorkoutResults.Entry entry) {
        if (activity.storyDialog != null)
            activity.storyDialog.dismiss();
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.storyDialog = dialog;
        LinearLayout root = activity.column();
        root.setBackgroundColor(0xff080a0b);
        activity.padded(root, 14);
        LinearLayout header = activity.row();
        header.addView(activity.text("Príbeh tréningu", 21, 0xfff3f6f8),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(activity.button("Zavrieť", false, dialog::dismiss));
        root.addView(header);

        Bitmap story = image(activity, result, entry);
        ImageView view = new ImageView(activity);
        view.setImageBitmap(story);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setContentDescription("Osobný príbeh: " + plain(result, entry));
        // Width -1 (MATCH_PARENT) with height 0 and weight 1 lets the preview fill whatever height
        // the header and buttons leave.
        root.addView(view, new LinearLayout.LayoutParams(-1, 0, 1));

        root.addView(activity.text("1080 × 1920 · pripravené pre stories",
                13, 0xff8c9aa5));
        LinearLayout actions = activity.row();
        // save() and share() each render their own bitmap, so recycling the preview when the
        // dialog closes does not affect an export.
        weighted(actions, activity.button("Uložiť do galérie", false,
                () -> save(activity, result, entry)));
        weighted(actions, activity.button("Zdieľať príbeh", true,
                () -> share(activity, result, entry, false)));
        root.addView(actions);
        root.addView(activity.text("V ponuke zdieľania vyber Príbeh / Stories. Zverejnenie potvrdíš "
                +
                "v zvolenej aplikácii.", 12, 0xff8c9aa5));

        // The e-mail button appears only when the entry opted in to e-mail reports and its address
        // passes ProfileRules.email.
        if (entry.emailReports && ProfileRules.email(entry.email)) {
            root.addView(activity.button("Poslať report cez e-mail", false,
                    () -> share(activity, result, entry, true)));
        }
        dialog.setContentView(root);
        // The image view is cleared before the bitmap is recycled so it never draws a recycled
        // bitmap; the identity check leaves storyDialog alone if it already points to a newer
        // dialog.
        dialog.setOnDismissListener(done -> {
            view.setImageDrawable(null);
            story.recycle();
            if (activity.storyDialog == dialog)
                activity.storyDialog = null;
        });
        dialog.show();
        // setLayout is called after show() so the window exists; -1 sizes it to the full screen,
        // and the transparent background removes the default dialog frame.
        dialog.getWindow().setLayout(-1, -1);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Each call makes a new directory named by a random UUID, so exports never overwrite each
     * other and the HTML's relative reference to BRADETIX-story.png finds its own image; mkdirs
     * returning false becomes an IOException, and the bitmap is recycled whether or not encoding
     * works.
     */
    static File writeImage(MainActivity activity, WorkoutResults result, WorkoutResults.Entry entry)
            throws IOException {
        File directory = new File(activity.getCacheDir(),
                "reports/" + java.util.UUID.randomUUID());
        if (!directory.mkdirs())
            throw new IOException("report directory");
        File file = new File(directory, "BRADETIX-story.png");
        Bitmap image = image(activity, result, entry);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!image.compress(Bitmap.CompressFormat.PNG, 100, out))
                throw new IOException("PNG encoding");
        } finally {
            image.recycle();
        }
        return file;
    }

    /**
     * The URI is also put into ClipData because read grants from FLAG_GRANT_READ_URI_PERMISSION
     * apply to the intent's data and ClipData URIs, which lets the receiving app open the
     * EXTRA_STREAM content.
     */
    static Intent imageShare(MainActivity activity, Uri image) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png");
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_STREAM, image);
        share.putExtra(Intent.EXTRA_TITLE, "BRADETIX · môj tréning");
        share.setClipData(android.content.ClipData.newUri(activity.getContentResolver(),
                "BRADETIX story", image));
        return share;
    }

    /**
     * Any failure along the way, whether writing files, building a URI or starting the chooser,
     * ends in the same toast suggesting the gallery instead.
     */
    static void share(MainActivity activity, WorkoutResults result, WorkoutResults.Entry entry,
                      boolean email) {
        try {
            File image = writeImage(activity, result, entry);
            // The authority must match a FileProvider that covers the cache reports path; if it
            // does not, getUriForFile throws and the catch below handles it.
            Uri imageUri = FileProvider.getUriForFile(activity,
                    "sk.bradetix.app.preview.reports", image);
            Intent share = imageShare(activity, imageUri);
            if (email) {
                // The HTML goes beside the image in the same UUID directory so its relative image
                // reference resolves.
                File html = new File(image.getParentFile(), "BRADETIX-report.html");
                try (FileOutputStream out = new FileOutputStream(html)) {
                    out.write(html(result, entry).getBytes(StandardCharsets.UTF_8));
                }
                java.util.ArrayList<Uri> uris = new java.util.ArrayList<>();
                uris.add(imageUri);
                uris.add(FileProvider.getUriForFile(activity,
                        "sk.bradetix.app.preview.reports", html));
                share.setAction(Intent.ACTION_SEND_MULTIPLE);
                share.setType("*/*");
                share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                share.putExtra(Intent.EXTRA_EMAIL, new String[] {entry.email});
                share.putExtra(Intent.EXTRA_SUBJECT, "BRADETIX · tvoj tréning");
                share.putExtra(Intent.EXTRA_TEXT, plain(result, entry));
                // The ClipData from imageShare() holds only the image, so it is rebuilt with both
                // URIs so the read grant covers the HTML too.
                android.content.ClipData clip = android.content.ClipData.newUri(
                        activity.getContentResolver(), "BRADETIX report", imageUri);
                clip.addItem(new android.content.ClipData.Item(uris.get(1)));
                share.setClipData(clip);
            }
            activity.startActivity(Intent.createChooser(share, email ? "Odoslať osobný report"
                    : "Zdieľať príbeh · Instagram, Facebook…"));
        } catch (Exception e) {
            Toast.makeText(activity, "Obrázok sa nepodarilo zdieľať. Skús ho uložiť do galérie.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Locale.ROOT keeps the timestamp in ASCII digits on any device locale, and six characters of
     * a random UUID keep two saves of the same workout from getting the same name.
     */
    static String filename(WorkoutResults result) {
        return "BRADETIX-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(
                new Date(result.date)) + "-" + java.util.UUID.randomUUID().toString()
                .substring(0, 6) + ".png";
    }

    /**
     * Only for Android Q and later, where RELATIVE_PATH and IS_PENDING exist; the row is inserted
     * as pending, filled, then published by clearing IS_PENDING.
     */
    static Uri saveToGallery(Context context, Bitmap image, String name) throws IOException {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q)
            throw new IOException("Use document picker");
        android.content.ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/BRADETIX");
        // The entry stays hidden from other apps until it is published below.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        // insert can return null, e.g. when the provider refuses the row, and that is turned into
        // an IOException.
        Uri item = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (item == null)
            throw new IOException("gallery insert");
        try {
            try (OutputStream out = resolver.openOutputStream(item)) {
                // A null stream or a failed PNG encode throws inside the outer try, so the catch
                // below removes the half-made row.
                if (out == null || !image.compress(Bitmap.CompressFormat.PNG, 100, out))
                    throw new IOException("gallery write");
            }
            ContentValues ready = new ContentValues();
            ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Publishing counts as done only if exactly one row was updated.
            if (resolver.update(item, ready, null, null) != 1)
                throw new IOException("gallery publish");
            return item;
        } catch (Exception e) {
            try {
                resolver.delete(item, null, null);
            } catch (Exception ignored) {
            }
            throw new IOException("gallery save", e);
        }
    }

    /**
     * On Q and later the image goes straight to Pictures/BRADETIX; on older versions the PNG is
     * first written to the cache and the document picker then chooses where it is copied.
     */
    static void save(MainActivity activity, WorkoutResults result, WorkoutResults.Entry entry) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                Bitmap image = image(activity, result, entry);
                try {
                    saveToGallery(activity, image, filename(result));
                } finally {
                    image.recycle();
                }
                Toast.makeText(activity, "Uložené v galérii · Obrázky / BRADETIX",
                        Toast.LENGTH_LONG).show();
            } else {
                // The file has to exist before the picker opens, because finishSave() copies from
                // it once a destination is picked.
                activity.pendingStoryExport = writeImage(activity, result, entry);
                activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .setType("image/png").addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_TITLE, filename(result)), SAVE_DOCUMENT);
            }
        } catch (Exception e) {
            // Clearing the pending file on failure keeps finishSave() from copying an earlier
            // export.
            activity.pendingStoryExport = null;
            Toast.makeText(activity, "Obrázok sa nepodarilo uložiť. Skús zdieľanie.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pending file is taken and cleared first, so a cancelled picker, a missing URI or a
     * failed copy does not leave it for a later call; those cases return without a message.
     */
    static void finishSave(MainActivity activity, int result, Intent data) {
        File source = activity.pendingStoryExport;
        activity.pendingStoryExport = null;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null
                || source == null)
            return;
        // Both streams are closed by try-with-resources, and the copy moves 8 KB at a time until
        // read returns -1.
        try (InputStream in = new FileInputStream(source);
             OutputStream out = activity.getContentResolver().openOutputStream(data.getData())) {
            if (out == null)
                throw new IOException("document output");
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; )
                out.write(buffer, 0, read);
            Toast.makeText(activity, "Príbeh je uložený.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(activity, "Obrázok sa nepodarilo uložiť.", Toast.LENGTH_LONG).show();
        }
    }
}
