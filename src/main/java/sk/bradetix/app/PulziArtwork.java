package sk.bradetix.app;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Bitmap render layer for the two PULZI poses. Runtime code recolours the mapped body accents to the
 * level colour, adds a soft pedestal glow, a polish sweep on odd levels and a gentle breathing motion.
 */
final class PulziArtwork {
  /**
   * Caches shared by every instance: slots 0 to 9 hold the standing variants and 10 to 19 the
   * resting ones, so each recoloured bitmap is built only once per process.
   */
  private static final Bitmap[] variants = new Bitmap[20];
  private static final Bitmap[] masks = new Bitmap[20];
  private static final Rect[] crops = new Rect[20];
  private final Path bodyClip = new Path();

  private Bitmap artwork;
  private Bitmap accentMask;
  private Drawable seasonalArt;
  private Drawable eggArt;
  private Rect source;
  private Resources resources;
  private String currentTheme = "off";
  private int current = -1;
  private boolean resting;
  private boolean polished;
  private final Paint shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final RectF bounds = new RectF();

  /**
   * Changing the pose clears the cached level, so the next setLevel call picks up the variant for
   * the new pose even if the level is unchanged.
   */
  void setResting(boolean value) {
    if (resting != value) {
      resting = value;
      current = -1;
    }
  }

  /**
   * Resources are stored before the early return because draw loads the seasonal drawables from
   * them. Example: level 7 is polished and uses variant 3 when standing or 13 when resting; level
   * 25 is clamped to 19 and uses variant 9.
   */
  void setLevel(Resources res, int level) {
    resources = res;
    if (current == level) return;
    current = level;
    int safeLevel = Math.max(0, Math.min(19, level));
    int accent = Progression.COLORS[safeLevel];
    polished = safeLevel % 2 == 1;
    // Ten standing and ten resting variants, one per pair of levels, cached across instances.
    int variant = (safeLevel / 2) + (resting ? 10 : 0);
    if (variants[variant] == null) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Decode at the resource's own pixel size, with no density scaling, so the crop and the mask
      // match the decoded pixels exactly.
      options.inScaled = false;
      // The resting pose is decoded at half resolution.
      options.inSampleSize = resting ? 2 : 1;
      Bitmap base = BitmapFactory.decodeResource(res, resting ? R.drawable.pulzi_rest : R.drawable.pulzi, options);
      int w = base.getWidth();
      int h = base.getHeight();
      int[] pixels = new int[w * h];
      base.getPixels(pixels, 0, w, 0, 0, w, h);
      // Bounds start inverted so the first visible pixel sets all four. If no pixel is visible,
      // left stays greater than right and the whole image is used.
      int left = w;
      int top = h;
      int right = 0;
      int bottom = 0;
      for (int i = 0; i < pixels.length; i++) {
        // Near-transparent pixels (alpha 0x10 or less) do not widen the crop.
        if (Color.alpha(pixels[i]) <= 0x10) continue;
        int x = i % w;
        int y = i / w;
        left = Math.min(left, x);
        top = Math.min(top, y);
        right = Math.max(right, x);
        bottom = Math.max(bottom, y);
      }
      // Rect right and bottom are exclusive, hence the +1.
      crops[variant] = left <= right ? new Rect(left, top, right + 1, bottom + 1) : new Rect(0, 0, w, h);
      int[] highlights = new int[pixels.length];
      float[] hsv = new float[3];
      float[] accentHsv = new float[3];
      Color.colorToHSV(accent, accentHsv);
      for (int i = 0; i < pixels.length; i++) {
        if (Color.alpha(pixels[i]) == 0) continue;
        Color.colorToHSV(pixels[i], hsv);
        // Keep shadows/outlines untouched; tint the mapped body accent and save a bright mask for the
        // shared polished-tier specular sweep.
        if (hsv[0] < 42f || hsv[0] > 90f || hsv[1] <= 0.25f) continue;
        // Mask pixels are white with the source alpha. All other mask pixels stay 0, which is
        // fully transparent.
        highlights[i] = (Color.alpha(pixels[i]) << 24) | 0x00ffffff;
        hsv[0] = accentHsv[0];
        hsv[1] = accentHsv[1];
        // Only hue and saturation are replaced. Value is kept, so the shading of the source
        // survives the recolour.
        pixels[i] = Color.HSVToColor(Color.alpha(pixels[i]), hsv);
      }
      variants[variant] = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
      masks[variant] = Bitmap.createBitmap(highlights, w, h, Bitmap.Config.ARGB_8888);
      base.recycle();
    }
    artwork = variants[variant];
    accentMask = masks[variant];
    source = crops[variant];
    // The soft pedestal halo follows the level colour.
    int halo = accent & 0x00ffffff;
    // Unit-radius gradient at the origin; draw translates and scales it into place. It fades from
    // alpha 0xcc at the centre to 0x55 at 35% to transparent at the edge.
    glowPaint.setShader(new RadialGradient(0, 0, 1f, new int[]{0xcc000000 | halo, 0x55000000 | halo, halo},
        new float[]{0f, .35f, 1f}, Shader.TileMode.CLAMP));
  }

  void draw(Canvas canvas, float width, float height, float phase, boolean motion) {
    draw(canvas, width, height, phase, motion, "off");
  }

  /**
   * Does nothing until setLevel has supplied artwork. seasonalTheme must be non-null. currentTheme
   * starts as "off", so an "off" theme never loads anything.
   */
  void draw(Canvas canvas, float width, float height, float phase, boolean motion, String seasonalTheme) {
    if (artwork == null || width == 0 || height == 0) return;
    if (!seasonalTheme.equals(currentTheme)) {
      currentTheme = seasonalTheme;
      int art = 0;
      if (seasonalTheme.equals("easter")) art = R.drawable.pulzi_season_easter;
      else if (seasonalTheme.equals("pumpkin")) art = R.drawable.pulzi_season_pumpkin;
      else if (seasonalTheme.equals("hearts")) art = R.drawable.pulzi_season_hearts;
      else if (seasonalTheme.equals("snow")) art = R.drawable.pulzi_season_snow;
      // Load the seasonal drawables once per theme change, not once per frame.
      seasonalArt = art == 0 ? null : resources.getDrawable(art, null).mutate();
      eggArt = seasonalTheme.equals("easter") ? resources.getDrawable(R.drawable.pulzi_season_easter_egg, null).mutate() : null;
    }
    boolean xmas = seasonalTheme.equals("snow");
    boolean easter = seasonalTheme.equals("easter");
    // Leave room around the body for outfits that extend beyond it.
    float outfitScale = easter ? 1.12f : xmas ? 1.12f : 1f;
    float verticalRoom = easter ? 1.45f : xmas ? 1.22f : 1f;
    float scale = Math.min(width / (source.width() * outfitScale), height / (source.height() * verticalRoom)) * .94f;
    float drawW = source.width() * scale;
    float drawH = source.height() * scale;
    // Positive lift moves the figure down to leave room for outfit parts above the head.
    float lift = easter ? drawH * .09f : xmas ? drawH * .045f : 0f;
    bounds.set((width - drawW) / 2f, (height - drawH) / 2f + lift, (width + drawW) / 2f, (height + drawH) / 2f + lift);
    // phase runs from 0 to 1, so breath completes one full sine cycle per loop. It peaks at 1 when
    // phase is 0.25.
    double animationPhase = Math.PI * phase;
    float breath = (float) Math.sin(2.0 * animationPhase);
    canvas.save();
    canvas.clipRect(0f, 0f, width, height);
    // A subtle full-body breath anchored at the bottom of the figure.
    canvas.translate(0f, -drawH * .006f * breath);
    // Scaling pivots on the bottom centre, so the base stays put while the body swells up to 0.6%
    // wider and 1.4% taller.
    canvas.scale(1f + breath * .006f, 1f + breath * .014f, width / 2f, bounds.bottom);
    // The easter outfit is drawn before the body, so the body covers it. The other outfits are
    // drawn last, on top.
    if (easter) drawOutfit(canvas, drawW, drawH, seasonalTheme);
    // This save limits the pumpkin clip to the body and its polish. The LEDs and outfits are drawn
    // after it is restored.
    int layer = canvas.save();
    if (seasonalTheme.equals("pumpkin")) clipOldHead(canvas, drawW, drawH);
    canvas.drawBitmap(artwork, source, bounds, imagePaint);
    if (polished && accentMask != null) {
      // A separate layer is needed for SRC_IN so the white polish follows the accent mask pixels.
      // Without motion the gradient is held at a fixed position.
      int polish = canvas.saveLayer(bounds, null);
      canvas.drawBitmap(accentMask, source, bounds, imagePaint);
      float cycle = motion ? phase : 0.48f;
      // Sweep the highlight across the body.
      float start = bounds.left - drawW * 0.60f + cycle * drawW * 2.20f;
      shinePaint.setShader(new LinearGradient(start, bounds.top, start + drawW * 0.38f, bounds.top + drawH * 0.15f,
          new int[]{0x00ffffff, 0xcfffffff, 0x00ffffff}, new float[]{0f, .5f, 1f}, Shader.TileMode.CLAMP));
      shinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
      canvas.drawRect(bounds, shinePaint);
      shinePaint.setXfermode(null);
      canvas.restoreToCount(polish);
    }
    canvas.restoreToCount(layer);
    if (motion && resting && !seasonalTheme.equals("pumpkin")) {
      // Pulse a single visor LED while resting.
      imagePaint.setColor(0xffb1eaff);
      // sin(π·phase) stays between 0 and 1 over a loop, so alpha moves from 90 to 180 and back.
      imagePaint.setAlpha((int) (90 + Math.sin(animationPhase) * 90));
      canvas.drawCircle(bounds.left + drawW * .635f, bounds.top + drawH * (.34f + phase * .035f), drawW * .009f, imagePaint);
      // imagePaint also draws the bitmaps, whose drawing uses the paint's alpha, so it must go
      // back to opaque.
      imagePaint.setAlpha(255);
    }
    if (motion && !resting && !seasonalTheme.equals("hearts")) {
      // Charge pulses on the centred underside LED; suppressed for the hearts theme.
      canvas.save();
      // Negative halves are dropped and the power of 6 sharpens each hump into a short flash,
      // giving two flashes per loop.
      float pulse = (float) Math.pow(Math.max(0.0, Math.sin(animationPhase * 4.0)), 6.0);
      glowPaint.setAlpha(Math.round(pulse * 180f));
      canvas.translate(bounds.left + drawW * .500f, bounds.top + drawH * .389f);
      float glow = drawW * .125f;
      // The unit gradient becomes a glow with a radius of 12.5% of the drawn width.
      canvas.scale(glow, glow);
      canvas.drawCircle(0f, 0f, 1f, glowPaint);
      canvas.restore();
    }
    if (easter) drawEgg(canvas, drawW, drawH);
    else if (seasonalArt != null) drawOutfit(canvas, drawW, drawH, seasonalTheme);
    canvas.restore();
  }

  // Clip the body to exclude the head area. Fractional outline points are scaled by PULZI's current
  // bounds so the cut stays aligned at any size.
  void clipOldHead(Canvas canvas, float width, float height) {
    bodyClip.reset();
    bodyClip.setFillType(Path.FillType.EVEN_ODD);
    bodyClip.addRect(bounds, Path.Direction.CW);
    if (!resting) {
      bodyClip.addRect(bounds.left - width, bounds.top - height, bounds.right + width, bounds.top + height * .282f, Path.Direction.CW);
    } else {
      // Pairs of (x, y) fractions of the body bounds. Values below 0 reach outside the bounds.
      float[] outline = {.08f,-.10f,.90f,-.10f,.96f,.08f,.91f,.19f,.88f,.29f,.75f,.37f,.53f,.43f,.30f,.44f,.17f,.36f,.12f,.26f,.17f,.13f,.33f,.03f};
      for (int i = 0; i < outline.length; i += 2) {
        float px = bounds.left + outline[i] * width;
        float py = bounds.top + outline[i + 1] * height;
        if (i == 0) bodyClip.moveTo(px, py); else bodyClip.lineTo(px, py);
      }
      bodyClip.close();
    }
    canvas.clipPath(bodyClip);
  }

  void drawEgg(Canvas canvas, float width, float height) {
    if (eggArt == null) return;
    // Fractions of the body bounds that place the egg in the rider's hand for each pose.
    float left = resting ? .40f : .86f;
    float top = resting ? .55f : .57f;
    float right = resting ? .56f : 1.00f;
    float bottom = resting ? .70f : .70f;
    canvas.save();
    canvas.translate(bounds.left + width * left, bounds.top + height * top);
    // Stretches the 200x160 drawable units onto the target box, so the drawable's own aspect is
    // not kept.
    canvas.scale(width * (right - left) / 200f, height * (bottom - top) / 160f);
    eggArt.setBounds(0, 0, 200, 160);
    eggArt.draw(canvas);
    canvas.restore();
  }

  // Places the 200x160 outfit drawable at fractions of the body bounds specific to theme and pose.
  void drawOutfit(Canvas canvas, float width, float height, String seasonalTheme) {
    float left;
    float top;
    float right;
    float bottom;
    float rotation = 0f;
    if (seasonalTheme.equals("pumpkin")) {
      left = resting ? .11f : .165f;
      right = resting ? .91f : .835f;
      top = resting ? -.005f : -.005f;
      bottom = resting ? .43f : .28f;
      rotation = resting ? -12f : 0f;
    } else if (seasonalTheme.equals("hearts")) {
      left = resting ? .455f : .393f;
      top = resting ? .455f : .310f;
      right = resting ? .615f : .609f;
      bottom = resting ? .590f : .443f;
      rotation = resting ? -14f : 0f;
    } else if (seasonalTheme.equals("easter")) {
      left = resting ? .23f : .19f;
      top = resting ? -.31f : -.24f;
      right = resting ? .99f : .84f;
      bottom = resting ? .11f : .04f;
      rotation = resting ? -12f : 0f;
    } else {
      left = resting ? .08f : .13f;
      top = resting ? -.16f : -.13f;
      right = resting ? 1.08f : .99f;
      bottom = resting ? .24f : .15f;
      rotation = resting ? -12f : 0f;
    }
    float cropW = width * (right - left);
    float cropH = height * (bottom - top);
    float localLeft = bounds.left + width * left;
    float localTop = bounds.top + height * top;
    canvas.save();
    // The rotation is applied before the translate, so its pivot is the crop centre in canvas
    // coordinates.
    canvas.rotate(rotation, localLeft + cropW * .5f, localTop + cropH * .5f);
    canvas.translate(localLeft, localTop);
    // Example: with width 300 and the standing snow fractions 0.13 to 0.99, cropW is 258 and the x
    // scale is 1.29.
    canvas.scale(cropW / 200f, cropH / 160f);
    seasonalArt.setBounds(0, 0, 200, 160);
    seasonalArt.draw(canvas);
    canvas.restore();
  }
}
