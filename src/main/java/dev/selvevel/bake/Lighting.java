package dev.selvevel.bake;

import dev.selvevel.MapStyle;

/**
 * The map's lighting rules in one place: surface cells lit by the sun and the sky, and cave
 * cells lit by block light and sky light carried down.
 */
final class Lighting {
    private static final float CAVE_KNEE = 0.5f;
    static final float CAVE_FOG[] = {0.008f, 0.010f, 0.015f};
    static final float CAVE_CUT[] = {0.022f, 0.0230f, 0.027f};
    static final float CAVE_CUT_DARK[] = {0.0065f, 0.0068f, 0.0085f};
    private static final float CAVE_CEILING = 0.8f;   // share of sky light that counts in caves

    private final MapStyle style;
    final double sunX, sunY, sunZ;

    Lighting(MapStyle style) {
        this.style = style;
        double[] sun = CraftShadow.sun(style);
        sunX = sun[0]; sunY = sun[1]; sunZ = sun[2];
    }

    /**
     * One surface cell's color: sky ambient dimmed by occlusion, plus direct sun where
     * {@code lambert > 0} and the cell isn't shadowed, both tinted by the style and scaled by
     * height. Writes RGB; an {@code out} longer than 3 also receives the sun's share of the light.
     */
    void surface(double lambert, boolean shadowed, float ao, float sky, float emission, float facing, double y, float[] out) {
        MapStyle st = this.style;
        // For example, cornerOcclusion 0.5 and ao 0.6 give aoSun 0.8; aoSky then takes the smaller
        // value, 0.6.
        float aoSun = Math.max(0f, 1f - st.cornerOcclusion() * (1f - ao));
        float aoSky = Math.min(ao, aoSun);
        float direct = lambert > 0 && !shadowed ? (float) (st.sunStrength() * lambert) * aoSun : 0f;
        float ambient = st.ambient() * aoSky;
        float skyLight = st.skyOcclusion();
        // With skyOcclusion 1, ambient keeps 15% at sky 0 and all of it at sky 1.
        if (skyLight > 0f) ambient *= 1f - skyLight * (1f - (0.15f + 0.85f * sky));
        float[] shadowTint = st.shadowTint(), keyTint = st.sunTint();
        float r = ambient * shadowTint[0] + direct * keyTint[0];
        float g = ambient * shadowTint[1] + direct * keyTint[1];
        float b = ambient * shadowTint[2] + direct * keyTint[2];
        float heightShade = st.heightShade();                  // brighten or darken with altitude
        if (heightShade != 0f) {
            // Altitude maps to -1..1 over y 0..128; for example, y 96 gives 0.5.
            float high = (float) Math.max(-1, Math.min(1, (y - 64) / 64.0));
            float scale = 1f + heightShade * high;
            r *= scale; g *= scale; b *= scale;
        }
        // Sun share is only computed when asked for, and before the emission floor below.
        boolean wantSun = out.length > 3;
        float lit = wantSun ? luminance(r, g, b) : 0f;
        // The sun share is direct luminance over total luminance. The 1e-6 floor makes a black
        // cell give 0 rather than NaN.
        float sunSplit = wantSun
                ? luminance(direct * keyTint[0], direct * keyTint[1], direct * keyTint[2])
                / Math.max(1e-6f, luminance(ambient * shadowTint[0] + direct * keyTint[0],
                ambient * shadowTint[1] + direct * keyTint[1],
                ambient * shadowTint[2] + direct * keyTint[2])) : 0f;

        if (emission > 0f) {
            // Emitters get a grey floor on every channel.
            float floor = 0.35f + emission * 0.85f;
            r = Math.max(r, floor);
            g = Math.max(g, floor);
            b = Math.max(b, floor);
        }
        if (wantSun) {
            // Under glow the sun share shrinks by how much the floor raised the brightness.
            out[3] = emission > 0f ? sunSplit * Math.min(1f, lit / Math.max(1e-6f, luminance(r, g, b))) : sunSplit;
        }
        // facing is applied after the emission floor, so glowing cells are still shaded by facing.
        out[0] = r * facing;
        out[1] = g * facing;
        out[2] = b * facing;
    }

    /**
     * Brightness of water in a cave, from the stronger of block light and scaled sky light.
     */
    static float caveWater(float blockLight, int skyLight) {
        // For example, block light 15 gives 1.22, and sky light 15 (counted as 12) gives about
        // 0.99.
        return 0.42f + (float) Math.pow(Math.max(blockLight, skyLight * CAVE_CEILING) / 15.0f, 1.5) * 0.8f;
    }

    /**
     * One cave cell's color: a cool base plus warm block light and cool sky light, each on a
     * 1.5 power curve, scaled by {@code ao} and {@code fade}. Bright results are rolled off
     * above 0.5, and emitters get a grey floor.
     */
    static void cave(float blockLight, int skyLight, float ao, float fade, float emission, float facing, float[] out) {
        float bl = blockLight / 15f, sl = skyLight / 15f * CAVE_CEILING;
        float lamp = (float) Math.pow(bl, 1.5), sky = (float) Math.pow(sl, 1.5);
        float base = 0.42f;
        float r = (base * 0.92f + lamp * 0.9f + sky * 0.6f) * ao * fade;
        float g = (base * 0.96f + lamp * 0.75f + sky * 0.65f) * ao * fade;
        float b = (base * 1.08f + lamp * 0.5f + sky * 0.75f) * ao * fade;
        // Compress peaks above 0.5 instead of clipping them.
        float peak = Math.max(r, Math.max(g, b));
        if (peak > 0.5f) {
            // Continuous with slope 1 at 0.5 and tending to 0.8; for example, a peak of 0.8 rolls
            // to about 0.69. One ratio scales all three channels, so the hue is kept.
            float rolledPeak = 0.5f + 0.3f * (float) (1.0 - Math.exp(-(peak - 0.5f) / 0.3f));
            float roll = rolledPeak / peak;
            r *= roll; g *= roll; b *= roll;
        }
        if (emission > 0f) {
            float floor = 0.35f + emission * 0.85f;
            r = Math.max(r, floor);
            g = Math.max(g, floor);
            b = Math.max(b, floor);
        }
        out[0] = r * facing;
        out[1] = g * facing;
        out[2] = b * facing;
    }

    /** Relative luminance (Rec. 709). */
    static float luminance(float r, float g, float b) {
        return 0.2126f * r + 0.7152f * g + 0.0722f * b;
    }

}
