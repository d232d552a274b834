package dev.selvevel.render;

import dev.selvevel.MapSession;
import dev.selvevel.Settings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/**
 * How night looks on the map: colours are shifted toward a moonlit blue rather than darkened to black,
 * and lit blocks are warmed back up. ABGR here means alpha, then blue, green, red from the high byte
 * down.
 */
public final class NightLook {
  // The multiplier each channel is shifted toward at full night.
  private static final float[] MOON = {0.27f, 0.33f, 0.49f};

  // The warm tint light adds, per channel; it may go brighter than white before clamping.
  private static final float[] WARM = {1.15f, 0.82f, 0.50f};

  // How strong the light glow is.
  private static final float GLOW = 1.35f;

  // The exponent the light level is curved by.
  private static final float GLOW_CURVE = 0.90f;

  // The sky darkening value that counts as full night.
  private static final int FULL_NIGHT = 11;

  // How long the shown amount takes to ease toward the target.
  private static final float EASE_SECONDS = 1.5f;

  // The eased amount last returned, negative before the first read, and when and for which level.
  private static float shown = -1;
  /**
   * This state is shared by every caller. shownFor is compared by reference, so a new level object
   * makes the next read jump straight to its target.
   */
  private static long shownAt;
  private static ClientLevel shownFor;

  private NightLook() {}

  /**
   * How much night applies to a map view: only for the map of the current session, without a roof, on
   * layer {@link Integer#MIN_VALUE}, and with a loaded level; otherwise none.
   */
  public static float forView(MapLevel map, int focusY) {
    ClientLevel world = Minecraft.getInstance().level;
    MapSession session = MapSession.get();
    // The night look applies only to the current session's own map, compared by reference.
    return focusY == Integer.MIN_VALUE && !map.roofless() && world != null && session != null && session.map() == map
      ? amount(world)
      : 0;
  }

  /**
   * How much night it is in {@code level}, 0..1, following the day/night setting: never by day or in a
   * dimension with fixed time, always at the night setting, and otherwise read off the sky darkening and
   * eased over time.
   */
  public static float amount(ClientLevel level) {
    Settings.DayNight setting = Settings.get().dayNight;
    if (setting == Settings.DayNight.DAY || level.dimensionType().hasFixedTime()) {
      return 0;
    }
    if (setting == Settings.DayNight.NIGHT) {
      return 1;
    }
    // For example, a sky darkening of 4 gives 4 / 11, about 0.36, and 11 or more gives full night.
    float target = Mth.clamp(level.getSkyDarken() / (float) FULL_NIGHT, 0, 1);
    long now = System.nanoTime();
    if (shownFor != level || shown < 0) {
      // First read, or a different level: jump straight to the target.
      shown = target;
    } else {
      // Ease toward the target by the time since the last read.
      float step = Math.min(1, (now - shownAt) / 1.0E9F / EASE_SECONDS);
      shown += (target - shown) * step;
    }
    shownFor = level;
    shownAt = now;
    return shown;
  }

  /** The night tint alone as an ARGB colour with the given alpha. */
  public static int dim(float amount, int alpha) {
    // At full night this gives red 69, green 84 and blue 125; with no night it gives white.
    int r = Math.round(Mth.lerp(amount, 1, MOON[0]) * 255);
    int g = Math.round(Mth.lerp(amount, 1, MOON[1]) * 255);
    int b = Math.round(Mth.lerp(amount, 1, MOON[2]) * 255);
    // alpha is expected in 0..255, since it is shifted in unmasked.
    return alpha << 24 | r << 16 | g << 8 | b;
  }

  /**
   * An ABGR colour shifted toward the night tint and warmed by light, each channel clamped at 255.
   *
   * @param light the light level, 0..1
   * @param night how much night it is, 0..1; the glow scales with it as well
   */
  public static int light(int abgr, float light, float night) {
    // For example, full light at full night gives a glow of 1.35, so red is scaled by 0.27 + 1.15
    // × 1.35, about 1.82. With no night there is no glow and the colour comes back unchanged.
    float glow = (float) Math.pow(light, GLOW_CURVE) * GLOW * night;
    // In ABGR, red is in the low byte and blue in the third.
    int r = channel((abgr & 0xff) * (Mth.lerp(night, 1, MOON[0]) + WARM[0] * glow));
    int g = channel(((abgr >> 8) & 0xff) * (Mth.lerp(night, 1, MOON[1]) + WARM[1] * glow));
    int b = channel(((abgr >> 16) & 0xff) * (Mth.lerp(night, 1, MOON[2]) + WARM[2] * glow));
    return (abgr & ~0xffffff) | b << 16 | g << 8 | r;
  }

  /** An RGB colour with the night tint applied. */
  public static float[] darken(float[] rgb, float amount) {
    return new float[] {
      rgb[0] * Mth.lerp(amount, 1, MOON[0]),
      rgb[1] * Mth.lerp(amount, 1, MOON[1]),
      rgb[2] * Mth.lerp(amount, 1, MOON[2])
    };
  }

  /**
   * For light and night in 0..1 the factors are never negative, so only the top needs clamping.
   */
  private static int channel(float value) {
    return Math.min(255, Math.round(value));
  }

  /** An ARGB colour with the night tint applied, alpha kept. */
  public static int darken(int argb, float amount) {
    // The unsigned shift keeps alpha in 0..255 even when its top bit is set.
    int a = argb >>> 24;
    int r = Math.round(((argb >> 16) & 0xff) * Mth.lerp(amount, 1, MOON[0]));
    int g = Math.round(((argb >> 8) & 0xff) * Mth.lerp(amount, 1, MOON[1]));
    int b = Math.round((argb & 0xff) * Mth.lerp(amount, 1, MOON[2]));
    return a << 24 | r << 16 | g << 8 | b;
  }

  /**
   * Packs the night amount, a flag and an alpha into one int: alpha in the top byte, the amount in the
   * next, and the flag as 0xff or 0 in the one after.
   */
  public static int params(float amount, boolean skyAllowed, int alpha) {
    // The amount is kept to steps of 1/255. For example, 0.5 packs as 128 and comes back from
    // tintOf as about 0.502. The low byte is left 0.
    return alpha << 24 | Math.round(amount * 255) << 16 | (skyAllowed ? 0xff : 0) << 8;
  }

  /** The tint {@link #dim(float, int)} gives for the amount and alpha packed by {@link #params}. */
  public static int tintOf(int params) {
    // The flag byte is not read here.
    return dim(((params >> 16) & 0xff) / 255f, params >>> 24);
  }
}
