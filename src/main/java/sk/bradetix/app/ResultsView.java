/*
 * Draws the end-of-workout results screen on a fixed virtual canvas (1080×1720 in portrait,
 * 1920×1000 in landscape) that is scaled to the view's real size. A stage computed from the time
 * elapsed since start picks what to draw. Stages 0 to 2 each feature a single place, rank = stage
 * + 1, and keep scheduling redraws so the animation runs. Stage 3, or skip, draws a static summary
 * with a podium and one table row per entry. Every helper shares the single Paint p, so each one
 * resets the shader, shadow, color or style it depends on before drawing. Mascot artwork is cached
 * per level.
 */
package sk.bradetix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ResultsView extends View {
    // Jumps straight to the final results table.
    boolean skip;
    // A video plays behind the view, so the podium stages draw no background.
    boolean videoBackground;
    /**
     * Source of rows, mode, duration, the demo flag and the stage timeline.
     */
    final WorkoutResults data;
    /**
     * SystemClock.elapsedRealtime() base for both the stage lookup and the animation time t.
     */
    final long start;
    /**
     * When false, fireworks and mascot bouncing are skipped and redraws slow from every 50 ms to
     * every 180 ms.
     */
    final boolean motion;
    /**
     * Shared by all helpers, and its state carries over between calls.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Keyed by the clamped level 0 to 19, so each level's artwork is built once for the life of
     * this view.
     */
    final Map<Integer, PulziArtwork> art = new HashMap<>();

    ResultsView(Context context, WorkoutResults data, long start, boolean motion) {
        super(context);
        this.data = data;
        this.start = start;
        this.motion = motion;
        setBackgroundColor(0xFF080A0B);
        setContentDescription("Výsledky tréningu BRADETIX");
    }

    /**
     * Returning 3 is what selects the final table in onDraw.
     */
    int stage() { return skip ? 3 : data.stage(SystemClock.elapsedRealtime() - start); }

    /**
     * Clears any shader and shadow left by an earlier draw. When maxWidth is positive and the text
     * is too wide, the size is scaled by maxWidth/width. For example, text measuring 600 at size
     * 40 with maxWidth 300 is drawn at size 20, since text width grows roughly in proportion to
     * size. A maxWidth of 0 disables shrinking.
     */
    void label(Canvas c, String s, float x, float y, float size, int color, Paint.Align a, float maxWidth) {
        p.setShader(null); p.clearShadowLayer();
        p.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        p.setTextAlign(a); p.setTextSize(size); p.setColor(color);
        if (maxWidth > 0 && p.measureText(s) > maxWidth) p.setTextSize(size * maxWidth / p.measureText(s));
        c.drawText(s, x, y, p);
    }

    /**
     * Corner radius 20 is in virtual canvas units, so it scales with the view.
     */
    void box(Canvas c, float x, float y, float w, float h, int color) {
        p.setColor(color); p.setShader(null); p.clearShadowLayer();
        c.drawRoundRect(x, y, x + w, y + h, 20, 20, p);
    }

    /**
     * Renders shadowed text, shrinking it to fit maxWidth when that is positive.
     */
    void podiumLabel(Canvas c, String s, float x, float y, float size, int color,
                     Paint.Align a, float maxWidth) {
        // Cleared because the gradient backgrounds leave a shader on p.
        p.setShader(null);
        p.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        p.setTextAlign(a);
        p.setTextSize(size);
        p.setColor(color);
        if (maxWidth > 0 && p.measureText(s) > maxWidth) {
            p.setTextSize(size * maxWidth / p.measureText(s));
        }
        // The shadow separates the text from the background.
        p.setShadowLayer(Math.max(5f, size * 0.12f), 0, 3, 0xE6000000);
        c.drawText(s, x, y, p);
        // Cleared so the shadow does not carry over to later draws on the shared paint.
        p.clearShadowLayer();
    }

    void mascot(Canvas c, WorkoutResults.Entry e, float x, float y, float w, float h, boolean podium, float t) {
        // Clamps the level to the artwork range: a level of 25 draws level 19, and -3 draws level
        // 0.
        int level = Math.max(0, Math.min(19, e.level));
        PulziArtwork artwork = art.get(level);
        if (artwork == null) {
            artwork = new PulziArtwork();
            artwork.setLevel(getResources(), level);
            art.put(level, artwork);
        }
        // save/restore confines the translate and animation transforms to this mascot.
        c.save();
        c.translate(x, y);
        // Bouncing, swaying animation for the podium mascot.
        if (podium && motion) {
            // |sin 7t| repeats about every 0.45 s and drives the hop, the squash and the stretch.
            // The sway uses sin 3.5t, about 1.8 s per cycle. At pulse 1 the mascot is lifted 9% of
            // h, 5.5% wider and 4.5% shorter, scaled about its bottom center. It tilts up to ±13°
            // around a point near its feet.
            float pulse = Math.abs((float)Math.sin(7f * t));
            c.translate(w * 0.09f * (float)Math.sin(3.5f * t), -h * 0.09f * pulse);
            c.rotate(13f * (float)Math.sin(7f * t), w * 0.5f, h * 0.8f);
            c.scale(1f + 0.055f * pulse, 1f - 0.045f * pulse, w * 0.5f, h);
        }
        // Passes the fraction of the current second as the artwork phase. The seasonal theme is
        // read from the "seasonal" preference (default "off") on every call and resolved against
        // today's date.
        artwork.draw(c, w, h, t % 1f, false, SeasonalTheme.resolve(getContext().getSharedPreferences("bradetix_v1", Context.MODE_PRIVATE).getString("seasonal", "off"), LocalDate.now()));
        c.restore();
    }

    void fireworks(Canvas c, float w, float h, float t) {
        if (!motion) return;
        int[] colors = {0xFFE6FF00, 0xFF8FDCFF, 0xFFFFCA73};
        for (int i = 0; i < 7; i++) {
            // Each of 7 bursts is offset in phase by 0.173 and repeats every 1/0.55 ≈ 1.82 s. The
            // modulo spreads the centers: for i = 3, 0.819 % 0.80 = 0.019, giving x = 0.119w. For
            // i = 4, 0.548 % 0.45 = 0.098, giving y = 0.198h.
            float phase = (0.55f * t + i * 0.173f) % 1f;
            float cx = w * (0.10f + (i * 0.273f % 0.80f));
            float cy = h * (0.10f + (i * 0.137f % 0.45f));
            p.setColor(colors[i % colors.length]);
            // Alpha fades from 220 to 0 as the burst expands.
            p.setAlpha((int)(220 * (1f - phase)));
            for (int s = 0; s < 22; s++) {
                double a = 2 * Math.PI * s / 22;
                float radius = w * 0.11f * phase;
                float px = cx + (float)Math.cos(a) * radius;
                // The 70·phase² term makes the sparks fall faster as the burst ages.
                float py = cy + (float)Math.sin(a) * radius + 70f * phase * phase;
                p.setStrokeWidth(3f);
                // Each of the 22 sparks is a 12-unit line pointing back toward the burst center.
                c.drawLine(px, py, px - (float)Math.cos(a) * 12f, py - (float)Math.sin(a) * 12f, p);
            }
        }
        // Restores full opacity, since the alpha was lowered per burst.
        p.setAlpha(255);
    }

    /**
     * Returns the first row in list order with this rank, or null when no row has it.
     */
    WorkoutResults.Entry rankEntry(int rank) {
        for (WorkoutResults.Entry e : data.rows) if (e.rank == rank) return e;
        return null;
    }

    /**
     * Tied entries share a rank, so all their names are joined, for example "A • B".
     */
    String rankNames(int rank) {
        StringBuilder names = new StringBuilder();
        for (WorkoutResults.Entry e : data.rows) if (e.rank == rank) {
            if (names.length() > 0) names.append(" • ");
            names.append(e.name);
        }
        return names.toString();
    }

    /**
     * Geometry is relative to size: a rounded cup, two arc handles, a stem and a base. Paint style
     * is left at FILL.
     */
    void trophy(Canvas c, float cx, float cy, float size, int color) {
        p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(color);
        RectF cup = new RectF(cx - size * .28f, cy - size * .35f, cx + size * .28f, cy + size * .03f);
        c.drawRoundRect(cup, size * .08f, size * .08f, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(size * .08f);
        RectF l = new RectF(cx - size * .43f, cy - size * .3f, cx - size * .12f, cy + size * .02f);
        RectF r = new RectF(cx + size * .12f, cy - size * .3f, cx + size * .43f, cy + size * .02f);
        c.drawArc(l, 95, 190, false, p); c.drawArc(r, 255, 190, false, p);
        p.setStyle(Paint.Style.FILL);
        c.drawRect(cx - size * .055f, cy + size * .02f, cx + size * .055f, cy + size * .28f, p);
        c.drawRoundRect(cx - size * .23f, cy + size * .25f, cx + size * .23f, cy + size * .36f, size * .035f, size * .035f, p);
    }

    /**
     * Subtitle width is capped at 26% of w and the status text at 34%, so the three labels do not
     * overlap.
     */
    void header(Canvas c, float w, boolean portrait, String subtitle) {
        float y = portrait ? 42 : 38;
        podiumLabel(c, "BRADETIX", 32, y, portrait ? 27 : 30, 0xFFE6FF00, Paint.Align.LEFT, 0);
        podiumLabel(c, subtitle, w / 2, y, portrait ? 19 : 22, 0xFFFFCF4A, Paint.Align.CENTER, w * .26f);
        podiumLabel(c, data.demo ? "DEMO • NEUKLADÁ SA" : "TRÉNING DOKONČENÝ", w - 32, y,
                portrait ? 17 : 19, 0xFFF3F6F8, Paint.Align.RIGHT, w * .34f);
    }

    /**
     * Draws nothing when no entry holds this rank. Colors run gold, silver and bronze. Rank 2 is
     * mirrored, with the trophy and right-aligned text against the panel's right edge.
     */
    void focusedPanel(Canvas c, int rank, float x, float y, float w, float h, boolean portrait) {
        WorkoutResults.Entry e = rankEntry(rank);
        if (e == null) return;
        int color = rank == 1 ? 0xFFFFCF4A : rank == 2 ? 0xFFD9E0E8 : 0xFFC98657;
        Paint.Align align = rank == 2 ? Paint.Align.RIGHT : Paint.Align.LEFT;
        float textX = rank == 2 ? x + w : x;
        trophy(c, rank == 2 ? x + w - (portrait ? 74 : 82) : x + (portrait ? 74 : 82), y + (portrait ? 62 : 70), portrait ? 92 : 104, color);
        podiumLabel(c, rank + ". MIESTO", textX, y + (portrait ? 155 : 170),
                portrait ? 38 : 46, color, align, w);
        podiumLabel(c, rankNames(rank), textX, y + (portrait ? 220 : 238),
                portrait ? 46 : 56, 0xFFF3F6F8, align, w);
        podiumLabel(c, WorkoutResults.number(e.points) + " IMPULZOV", textX,
                y + (portrait ? 275 : 300), portrait ? 29 : 34,
                0xFFE6FF00, align, w);
        podiumLabel(c, String.format(Locale.getDefault(), "%.0f KCAL*", e.kcal),
                textX, y + (portrait ? 318 : 348), portrait ? 24 : 28,
                0xFFF3F6F8, align, w);
    }

    /**
     * No background or mascot is drawn here, so the video behind the view stays visible. Stage 0
     * is rank 1.
     */
    void drawVideoStage(Canvas c, float w, float h, boolean portrait, int stage, float t) {
        int rank = stage + 1;
        header(c, w, portrait, rank == 1 ? "GRATULUJEME K 1. MIESTU!" : rank + ". MIESTO");
        // Fireworks only celebrate first place.
        if (rank == 1) fireworks(c, w, h, t);

        // In landscape, w = 1920 gives panelW = 595.2, so the rank 2 panel starts at 1920 − 595.2
        // − 42 = 1282.8. Other ranks sit at the left margin.
        float panelW = portrait ? .56f * w : .31f * w;
        float panelX = rank == 2
                ? w - panelW - (portrait ? 34 : 42)
                : (portrait ? 34 : 42);
        focusedPanel(c, rank, panelX, portrait ? .57f * h : 160,
                panelW, portrait ? .30f * h : h - 220, portrait);

        // Only a small calorie footnote; no table is drawn over the video.
        label(c, "* Kalórie sú odhad.", w - 24, h - 12, portrait ? 17 : 20,
                0xFF8C9AA5, Paint.Align.RIGHT, w * .45f);
    }

    /**
     * Paints its own diagonal gradient and an animated mascot. If no entry holds the rank, only
     * the background is drawn.
     */
    void drawNativeStage(Canvas c, float w, float h, boolean portrait, int stage, float t) {
        p.setShader(new LinearGradient(0, 0, w, h, new int[]{0xFF182D30, 0xFF090F16}, null, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, p); p.setShader(null);
        int rank = stage + 1;
        WorkoutResults.Entry e = rankEntry(rank);
        if (e == null) return;
        header(c, w, portrait, rank == 1 ? "GRATULUJEME K 1. MIESTU!" : rank + ". MIESTO");
        if (rank == 1) fireworks(c, w, h, t);
        mascot(c, e, portrait ? .18f * w : .33f * w, portrait ? 120 : 80,
                portrait ? .64f * w : .34f * w, portrait ? .50f * h : .78f * h, true, t);
        float panelW = portrait ? .56f * w : .31f * w;
        float panelX = rank == 2
                ? w - panelW - (portrait ? 34 : 42)
                : (portrait ? 34 : 42);
        focusedPanel(c, rank, panelX, portrait ? .57f * h : 160,
                panelW, portrait ? .30f * h : h - 220, portrait);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Dimensions are zero before layout, and the scale below would divide by zero.
        if (getWidth() == 0 || getHeight() == 0) return;
        boolean portrait = getHeight() > getWidth();
        // The scale is not uniform: a 1080×2400 portrait view gives factors 1.0 and 2400/1720 ≈
        // 1.40.
        float w = portrait ? 1080 : 1920, h = portrait ? 1720 : 1000;
        canvas.save();
        canvas.scale(getWidth() / w, getHeight() / h);
        int stage = stage();
        float t = (SystemClock.elapsedRealtime() - start) / 1000f;
        if (stage < 3) {
            // With a video background only the overlay is drawn; otherwise the
            // native stage paints its own background and mascot.
            if (videoBackground) drawVideoStage(canvas, w, h, portrait, stage, t);
            else drawNativeStage(canvas, w, h, portrait, stage, t);
            // Balances the save before the early return.
            canvas.restore();
            // The redraw loop runs only while the view is visible. Each redraw re-reads the stage,
            // which is how the timeline moves on to the table.
            if (isShown() && getWindowVisibility() == View.VISIBLE) {
                postInvalidateDelayed(motion ? 50 : 180);
            }
            return;
        }
        // The table stage schedules no further redraw, so it stays a static frame until something
        // else invalidates the view.
        p.setShader(new LinearGradient(0, 0, w, h, new int[]{0xFF182D30, 0xFF090F16}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, p); p.setShader(null);

        label(canvas, "BRADETIX", 48, 65, 35, 0xFFE6FF00, Paint.Align.LEFT, 0);
        label(canvas, data.demo ? "DEMO • NEUKLADÁ SA" : "TRÉNING DOKONČENÝ",
                w - 48, 62, 24, 0xFF8C9AA5, Paint.Align.RIGHT, w * .55f);

        drawTable(canvas, w, h, portrait, t);
        canvas.restore();
    }

    void drawTable(Canvas c, float w, float h, boolean portrait, float t) {
        // In portrait the table starts at y = 640 below the podium. In landscape it fills the left
        // 64% from y = 240, and the podium takes a right column starting at 69% of w.
        float tableX = 40, tableY = portrait ? 640 : 240;
        float tableW = portrait ? w - 80 : .64f * w, tableH = h - tableY - 70;
        label(c, "SPOLU SME TO DALI.", 48, 133, portrait ? 48 : 55,
                0xFFF3F6F8, Paint.Align.LEFT, w - 96);
        label(c, data.mode + "  •  " + MainActivity.duration(data.duration) + "  •  " + data.rows.size() + " účastníkov",
                48, 177, 26, 0xFF8C9AA5, Paint.Align.LEFT, w - 96);

        List<WorkoutResults.Entry> podium = new ArrayList<>();
        // Takes at most the first three rows ranked 1 to 3, in list order. With ties, for example
        // two firsts, a second and a third, the third row in the list is left out of the podium.
        for (WorkoutResults.Entry e : data.rows) if (e.rank > 0 && e.rank <= 3 && podium.size() < 3) podium.add(e);
        if (podium.isEmpty()) {
            label(c, "ĎAKUJEME ZA TRÉNING", portrait ? w / 2 : w * .83f, portrait ? 410 : 500,
                    30, 0xFFE6FF00, Paint.Align.CENTER, portrait ? w - 80 : w * .30f);
        } else {
            float px = portrait ? 40 : w * .69f, py = portrait ? 210 : 225;
            float pw = portrait ? w - 80 : w * .28f, ph = portrait ? 390 : h - 310;
            for (int i = 0; i < podium.size(); i++) {
                WorkoutResults.Entry e = podium.get(i);
                float slotX, slotY, slotW, slotH;
                if (portrait) {
                    // In portrait the first entry goes in the middle slot, the second on the left
                    // and the third on the right. The non-first slots are lowered by 45 units.
                    slotW = pw / 3; int display = i == 0 ? 1 : i == 1 ? 0 : 2;
                    slotX = px + display * slotW; slotY = py + (i == 0 ? 0 : 45); slotH = ph - (i == 0 ? 0 : 45);
                } else if (i == 0) {
                    // In landscape the first place fills the top 58% of the column, and the other
                    // two share the space from 60% down, side by side.
                    slotW = pw; slotX = px; slotY = py; slotH = ph * .58f;
                } else {
                    slotW = pw / 2; slotX = px + (i - 1) * slotW; slotY = py + ph * .6f; slotH = ph * .4f;
                }
                // Static mascot above each podium name.
                mascot(c, e, slotX + slotW * .15f, slotY,
                        slotW * .70f, slotH * .66f,
                        false, t);
                label(c, e.name, slotX + slotW / 2, slotY + slotH * .78f,
                        i == 0 ? 34 : 27, 0xFFF3F6F8, Paint.Align.CENTER, slotW - 12);
                label(c, e.rank + ". MIESTO", slotX + slotW / 2,
                        slotY + slotH * .92f, 28, 0xFFE6FF00,
                        Paint.Align.CENTER, slotW - 12);
            }
        }

        float y = tableY - 20;
        label(c, "#", tableX + 20, y, 23, 0xFF8C9AA5, Paint.Align.LEFT, 0);
        label(c, "MENO", tableX + 85, y, 23, 0xFF8C9AA5, Paint.Align.LEFT, 0);
        label(c, "BODY", tableX + tableW * .67f, y, 22, 0xFF8C9AA5, Paint.Align.RIGHT, 0);
        label(c, "KCAL*", tableX + tableW * .83f, y, 22, 0xFF8C9AA5, Paint.Align.RIGHT, 0);
        label(c, "ČAS¹", tableX + tableW - 18, y, 22, 0xFF8C9AA5, Paint.Align.RIGHT, 0);
        // Row height is capped at 63 or 65 and shrinks to fit. For example, in landscape tableH =
        // 1000 − 240 − 70 = 690, so 20 rows get 34.5 each. Math.max avoids dividing by zero when
        // there are no rows.
        float row = Math.min(portrait ? 63 : 65, tableH / Math.max(1, data.rows.size()));
        int idx = 0;
        for (WorkoutResults.Entry e : data.rows) {
            float rowY = tableY + idx++ * row;
            // First place gets a lighter row.
            box(c, tableX, rowY, tableW, row - 4, e.rank == 1 ? 0xFF304133 : 0xFF1B2933);
            float ty = rowY + row * .66f;
            // Text takes 60% of the row height, up to 29 or 28.
            float textSize = Math.min(portrait ? 29 : 28, row * .6f);
            // Rank 0 is shown as a dash instead of a number.
            label(c, e.rank == 0 ? "—" : e.rank + ".", tableX + 18, ty, textSize,
                    0xFFE6FF00, Paint.Align.LEFT, 65); label(c, e.name, tableX + 85, ty, textSize, 0xFFF3F6F8, Paint.Align.LEFT, tableW * .44f - 85);
            label(c, WorkoutResults.number(e.points), tableX + tableW * .67f, ty, textSize, 0xFFF3F6F8, Paint.Align.RIGHT, tableW * .20f);
            label(c, String.format(Locale.getDefault(), "%.0f", e.kcal), tableX + tableW * .83f, ty, textSize, 0xFFF3F6F8, Paint.Align.RIGHT, tableW * .14f);
            label(c, MainActivity.duration(e.validMs), tableX + tableW - 18, ty, textSize, 0xFFF3F6F8, Paint.Align.RIGHT, tableW * .15f);
        }
        label(c, "* Kalórie sú odhad.  ¹ Čas s platným tepom.  Rovnaké body = rovnaké miesto.",
                tableX, h - 22, portrait ? 21 : 23, 0xFF8C9AA5, Paint.Align.LEFT, w - 80);
    }
}
