/*
 * Holds the settings behind the map's look (camera pitch, colour grading, lighting, occlusion,
 * fog, water and outline) and keeps one style as the current one for the whole process. The
 * presets build on one another: BASELINE is written out in full, FLAT is derived from it, DEFAULT
 * from FLAT, and each entry of VARIANTS takes DEFAULT and puts one knob back to its BASELINE value
 * or turns it off. Every with-method returns a new copy and leaves the receiver unchanged. The
 * presets must stay declared in this order, because each static initializer reads the ones above
 * it. set is the single place that changes the current style, and it also passes the pitch on to
 * Projection.
 */
package dev.selvevel;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * The whole set of knobs behind the map's look.
 */
public record MapStyle(
        /** What the style is called. */
        String name,
        /** Degrees below horizontal. */
        double pitchDegrees,
        /** 1 leaves the colours alone. */
        float saturation,
        float exposure,
        /** Multiplies a lit face. */
        float[] sunTint,
        /** Multiplies a shaded face. */
        float[] shadowTint,
        float outline,
        float blockVariation,
        boolean roundedFog,
        boolean clearWater,
        float skyOcclusion,
        /** Degrees above the horizon. */
        double sunElevation,
        float ambient,
        float sunStrength,
        float heightShade,
        float cornerOcclusion) {
    /**
     * Built directly through the canonical constructor, which does no clamping. 51.3 already lies
     * inside the 25 to 60 sun-elevation range, so this value is stored as written.
     */
    public static final MapStyle BASELINE = new MapStyle("Baseline", 60, 1.18f, 1.06f,
            new float[]{1.06f, 1.00f, 0.90f}, new float[]{0.90f, 0.95f, 1.08f},
            0f, 0f, false, false, 0f, 51.3, 0.50f, 0.484f, 0f, 0f);

    /** The baseline with an outline and rounded fog. */
    public static final MapStyle FLAT = BASELINE.withName("Flat").withOutline(0.38f)
            .withRoundedFog(true);

    /** The look the map uses unless another is set. */
    public static final MapStyle DEFAULT = FLAT.withName("Default").withPitch(50)
            .withGrade(1.35f, 1.16f, new float[]{1.14f, 1.00f, 0.80f}, new float[]{0.74f, 0.86f, 1.18f})
            .withSkyOcclusion(0.85f).withSunElevation(38).withLight(0.34f, 0.62f)
            .withHeightShade(0.22f).withCornerOcclusion(1.5f).withClearWater(true);

    /** Styles to compare against the default: the flat look, then the default with one
        knob moved back to the baseline or off. */
    public static final List<MapStyle> VARIANTS = List.of(
            FLAT,
            DEFAULT.withName("No sky occlusion").withSkyOcclusion(0f),
            DEFAULT.withName("High sun").withSunElevation(BASELINE.sunElevation),
            DEFAULT.withName("Soft light").withLight(BASELINE.ambient, BASELINE.sunStrength),
            DEFAULT.withName("No height shade").withHeightShade(0f),
            DEFAULT.withName("Corners in shade only").withCornerOcclusion(0f),
            DEFAULT.withName("Steeper camera").withPitch(BASELINE.pitchDegrees),
            DEFAULT.withName("Neutral colour").withGrade(BASELINE.saturation, BASELINE.exposure,
                        BASELINE.sunTint, BASELINE.shadowTint));

    /** Every variant, followed by the default. */
    public static List<MapStyle> tour() {
        // Gives 9 styles: the 8 VARIANTS in their declared order, then DEFAULT last. Stream.toList
        // returns an unmodifiable list, so callers cannot reorder the tour.
        return Stream.concat(VARIANTS.stream(), Stream.of(DEFAULT)).toList();
    }

    /**
     * Volatile, so a style set on one thread is seen by get on any other thread. It starts as
     * DEFAULT, which is already built here because it is declared above this field.
     */
    private static volatile MapStyle current = DEFAULT;

    public static MapStyle get() {
        return current;
    }

    public static void set(MapStyle style) {
        // The style is stored before the projection is updated. These two writes are not done as
        // one step.
        current = style;
        // Only the pitch goes to Projection, so the projection stays in line with the current
        // style's camera angle.
        Projection.setPitch(style.pitchDegrees);
    }

    /** Equal in every knob, the name and rounded fog excepted. */
    public boolean looksLike(MapStyle other) {
        // Floats and doubles are compared with ==, which makes 0.0 equal to -0.0. The tints are
        // compared by content with Arrays.equals, whereas the record's generated equals compares
        // array references. For example,
        // BASELINE.looksLike(BASELINE.withName("x").withRoundedFog(true)) is true, but
        // BASELINE.looksLike(FLAT) is false because their outlines differ.
        return pitchDegrees == other.pitchDegrees
                && saturation == other.saturation && exposure == other.exposure
                && Arrays.equals(sunTint, other.sunTint)
                && Arrays.equals(shadowTint, other.shadowTint)
                && outline == other.outline && blockVariation == other.blockVariation
                && clearWater == other.clearWater && skyOcclusion == other.skyOcclusion
                && sunElevation == other.sunElevation && ambient == other.ambient
                && sunStrength == other.sunStrength && heightShade == other.heightShade
                && cornerOcclusion == other.cornerOcclusion;
    }

    /**
     * Each with-method copies every other component unchanged. The tint arrays are passed by
     * reference, so a copy shares its sunTint and shadowTint arrays with the style it came from.
     */
    public MapStyle withName(String name) {
        return new MapStyle(name, pitchDegrees, saturation, exposure, sunTint, shadowTint, outline, blockVariation, roundedFog, clearWater, skyOcclusion, sunElevation, ambient, sunStrength, heightShade, cornerOcclusion);
    }
    public MapStyle withPitch(double v) {
        return new MapStyle(name, v, saturation, exposure, sunTint, shadowTint, outline, blockVariation, roundedFog, clearWater, skyOcclusion, sunElevation, ambient, sunStrength, heightShade, cornerOcclusion);
    }
    /**
     * Sets the four colour-grading components together. The "Neutral colour" variant uses this to
     * put back all four of BASELINE's values at once.
     */
    public MapStyle withGrade(float saturation, float exposure, float[] sunTint, float[] shadowTint) {
        return new MapStyle(name, pitchDegrees, saturation, exposure, sunTint, shadowTint, outline, blockVariation, roundedFog, clearWater, skyOcclusion, sunElevation, ambient, sunStrength, heightShade, cornerOcclusion);
    }
    public MapStyle withOutline(float v) {
        return new MapStyle(name, pitchDegrees, saturation, exposure, sunTint, shadowTint, v, blockVariation, roundedFog, clearWater, skyOcclusion, sunElevation, ambient, sunStrength, heightShade, cornerOcclusion);
    }
    public MapStyle withBlockVariation(float v) {
        return new MapStyle(name, pitchDegrees, saturation, exposure, sunTint, shadowTint, outline, v, roundedFog, clearWater, skyOcclusion, sunElevation, ambient, sunStrength, heightShade, cornerOcclusion);
    }
    public MapStyle withClearWater(boolean v) {
        return new MapStyle(name, pitchDegrees, saturation, exposure, sunTint, shadowTint, outline, blockVariation, roundedFog, v, skyOcclusion, sunElevation, ambient, sunStrength, heightShade, cornerOcclusion);
    }

    public MapStyle withRoundedFog(boolean v) {
        return new MapStyle(name, pitchDegrees, saturation, exposure, sunTint, shadowTint, outline, blockVariation, v, clearWater, skyOcclusion, sunElevation, ambient, sunStrength, heightShade, cornerOcclusion);
    }

    public MapStyle withSkyOcclusion(float v) {
        return new MapStyle(name, pitchDegrees, saturation, exposure, sunTint, shadowTint, outline, blockVariation, roundedFog, clearWater, v, sunElevation, ambient, sunStrength, heightShade, cornerOcclusion);
    }

    /**
     * Changes ambient and sun strength together. Sun elevation is a separate knob and is not
     * touched here.
     */
    public MapStyle withLight(float ambient, float sunStrength) {
        return new MapStyle(name, pitchDegrees, saturation, exposure, sunTint, shadowTint, outline, blockVariation, roundedFog, clearWater, skyOcclusion, sunElevation, ambient, sunStrength, heightShade, cornerOcclusion);
    }

    public MapStyle withHeightShade(float v) {
        return new MapStyle(name, pitchDegrees, saturation, exposure, sunTint, shadowTint, outline, blockVariation, roundedFog, clearWater, skyOcclusion, sunElevation, ambient, sunStrength, v, cornerOcclusion);
    }

    public MapStyle withCornerOcclusion(float v) {
        return new MapStyle(name, pitchDegrees, saturation, exposure, sunTint, shadowTint, outline, blockVariation, roundedFog, clearWater, skyOcclusion, sunElevation, ambient, sunStrength, heightShade, v);
    }

    /** The range the sun elevation is clamped to, in degrees. */
    public static final double MIN_SUN_ELEVATION = 25;
    public static final double MAX_SUN_ELEVATION = 60;

    public MapStyle withSunElevation(double v) {
        // Keeps the elevation within 25 to 60 degrees. For example, 70 becomes 60, 10 becomes 25,
        // and 38 or 51.3 pass through unchanged. These bounds are compile-time constants, so their
        // values are already fixed while DEFAULT is being built, even though they are declared
        // further down.
        double clamped = Math.max(MIN_SUN_ELEVATION, Math.min(MAX_SUN_ELEVATION, v));
        return new MapStyle(name, pitchDegrees, saturation, exposure, sunTint, shadowTint, outline, blockVariation, roundedFog, clearWater, skyOcclusion, clamped, ambient, sunStrength, heightShade, cornerOcclusion);
    }
}
