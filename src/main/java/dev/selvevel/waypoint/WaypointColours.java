package dev.selvevel.waypoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The colours a waypoint can be given: a fixed list of named swatches, random picks, and
 * conversions between RGB, HSV and hex.
 */
public final class WaypointColours {
    /** Swatches per row. */
    public static final int COLUMNS = 16;

    /** One colour with its name. */
    public record Swatch(int argb, Component name) {}

    /**
     * Read by index alongside Waypoint.PALETTE, so it needs at least as many entries as the
     * palette.
     */
    private static final String[] CLASSIC_NAMES = {
        "red", "orange", "amber", "green", "teal", "sky", "indigo", "violet", "pink", "white", "silver", "slate",
        "brown", "lime", "ice", "blossom"};

    /** The game's dye colours, and their names. */
    private static final int[] DYES = {
        0xF9FFFE, 0x9D9D97, 0x474F52, 0x1D1D21, 0x835432, 0xB02E26, 0xF9801D, 0xFED83D,
        0x80C71F, 0x5E7C16, 0x169C9C, 0x3AB3DA, 0x3C44AA, 0x8932B8, 0xC74EBD, 0xF38BAA};
    /**
     * Matches DYES entry for entry.
     */
    private static final String[] DYE_NAMES = {
        "white", "light_gray", "gray", "black", "brown", "red", "orange", "yellow",
        "lime", "green", "cyan", "light_blue", "blue", "purple", "magenta", "pink"};

    /** Every swatch: the classic palette, then the dyes. */
    public static final List<Swatch> ALL;

    static {
        List<Swatch> all = new ArrayList<>();
        for (int i = 0; i < Waypoint.PALETTE.length; i++) {
            all.add(new Swatch(Waypoint.PALETTE[i], Component.translatable("selvevel.colour.classic." + CLASSIC_NAMES[i])));
        }
        for (int i = 0; i < DYES.length; i++) {
            // Dye values carry no alpha, so they are made opaque here.
            all.add(new Swatch(0xFF_00_00_00 | DYES[i], Component.translatable("color.minecraft." + DYE_NAMES[i])));
        }
        ALL = Collections.unmodifiableList(all);
    }

    private WaypointColours() {}

    /** How many rows the swatches need. */
    public static int rows() {
        // Rounds up: 32 swatches need 2 rows and 33 need 3.
        return (ALL.size() + COLUMNS - 1) / COLUMNS;
    }

    /** The swatch of this colour, alpha ignored, or null if there is none. */
    public static @Nullable Swatch named(int argb) {
        // Only RGB is compared, and the first match in ALL wins, so a classic swatch is found
        // before a dye of the same colour.
        for (Swatch swatch : ALL) if ((swatch.argb() & 0xFF_FF_FF) == (argb & 0xFF_FF_FF)) return swatch;
        return null;
    }

    /**
     * A random, fairly saturated and bright colour whose hue is at least a sixth of the wheel away
     * from that of {@code avoid}.
     */
    public static int random(int avoid) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        float avoidHue = hsv(avoid)[0];
        float hue;
        // Rejection sampling. The excluded band is a third of the wheel, so it takes 1.5 tries on
        // average. A grey avoid has hue 0, so reds are skipped.
        do hue = rng.nextFloat(); while (hueDistance(hue, avoidHue) < 1 / 6F);
        // Saturation falls in 0.60 to 0.95 and value in 0.80 to 1.0.
        return rgb(hue, 0.60F + rng.nextFloat() * 0.35F, 0.80F + rng.nextFloat() * 0.20F);
    }

    private static float hueDistance(float a, float b) {
        // Distance round the wheel: 0.95 and 0.05 are 0.1 apart.
        float d = Math.abs(a - b) % 1F;
        return Math.min(d, 1 - d);
    }

    /** An opaque colour from hue, saturation and value, 0xFFrrggbb. */
    public static int rgb(float hue, float saturation, float value) {
        float h = (hue - (float) Math.floor(hue)) * 6;
        // The % 6 guards a fraction that rounds up to 1.0, which would give h = 6. That case then
        // falls into sector 0 with f = 0.
        int sector = (int) h % 6;
        float f = h - (int) h;
        float p = value * (1 - saturation);
        float q = value * (1 - saturation * f);
        float t = value * (1 - saturation * (1 - f));

        float[] c = switch (sector) {
            case 0 -> new float[]{value, t, p};
            case 1 -> new float[]{q, value, p};
            case 2 -> new float[]{p, value, t};
            case 3 -> new float[]{p, q, value};
            case 4 -> new float[]{t, p, value};
            default -> new float[]{value, p, q};
        };
        return 0xFF_00_00_00 | Math.round(c[0] * 255) << 16 | Math.round(c[1] * 255) << 8 | Math.round(c[2] * 255);
    }

    /** Hue, saturation and value of a colour, each in 0..1, hue in fractions of the wheel. */
    public static float[] hsv(int argb) {
        float r = (argb >> 16 & 0xFF) / 255F, g = (argb >> 8 & 0xFF) / 255F, b = (argb & 0xFF) / 255F;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), d = max - min;
        float hue = 0;
        if (d > 0) {
            if (max == r) hue = (g - b) / d / 6;
            else if (max == g) hue = (2 + (b - r) / d) / 6;
            else hue = (4 + (r - g) / d) / 6;
        }
        // Wraps the negative hues of the red branch into 0..1. Black gets saturation 0.
        return new float[]{hue - (float) Math.floor(hue), max == 0 ? 0 : d / max, max};
    }

    /**
     * A point along a hue's shades: from white to full colour over the first half, then sliding
     * toward black.
     */
    public static int shade(float hue, float t) {
        // For example, t = 0.25 gives half saturation at full value. t = 1 stops at value 0.1,
        // never pure black.
        return t <= 0.5F
                ? rgb(hue, t * 2, 1)
                : rgb(hue, 1, 1 - (t - 0.5F) * 2 * 0.9F);
    }

    /** Where a colour sits along the shades of {@link #shade}. */
    public static float shadeOf(int argb) {
        float[] hsv = hsv(argb);
        // The inverse of shade(): value 0.55 gives 0.5 + (0.45 / 0.9) / 2 = 0.75. A value of 0.99
        // or more is read as the first half.
        return hsv[2] >= 0.99F ? hsv[1] / 2 : 0.5F + Math.min(1, (1 - hsv[2]) / 0.9F) / 2;
    }

    /** The colour as #RRGGBB. */
    public static String hex(int argb) {
        return String.format(Locale.ROOT, "#%06X", argb & 0xFF_FF_FF);
    }

    /**
     * A typed colour: six hex digits or the three-digit shorthand, with or without a leading #.
     * Returns null if it cannot be read.
     */
    public static @Nullable Integer parse(String text) {
        String t = text.trim();

        if (t.startsWith("#")) t = t.substring(1);
        // The three-digit shorthand doubles each digit: f80 becomes ff8800.
        if (t.length() == 3) t = "" + t.charAt(0) + t.charAt(0) + t.charAt(1) + t.charAt(1) + t.charAt(2) + t.charAt(2);
        if (t.length() != 6) return null;

        try {
            // The result is always opaque.
            return 0xFF_00_00_00 | Integer.parseInt(t, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
