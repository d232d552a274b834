package dev.selvevel.bake;

/**
 * Accumulates one block face's colour layers into its look attributes {@code (r, g, b, tintWeight)}.
 *
 * <p>Layers are weighted by coverage. Untinted and tinted layers accumulate apart, and
 * {@link #tintWeight()} gives the share of weight that is tinted.
 */
final class FaceColor {

    private float ur, ug, ub, uw; // untinted
    private float tr, tg, tb, tw; // tinted
    private float coverage; // the strongest coverage seen on any layer
    private int count;
    private int tintIndex = -1;

    /** Mix one layer in, weighted by its coverage {@code avg[3]}; layers with no coverage are skipped. */
    void add(float[] avg, int tintIndex) {
        float w = avg[3];
        // A skipped layer is not counted, so isEmpty stays true if every layer lacked coverage.
        if (w <= 0f) return;
        if (tintIndex >= 0) {
            // Keep the tint index of the first tinted layer.
            if (this.tintIndex < 0) this.tintIndex = tintIndex;
            tr += avg[0] * w;
            tg += avg[1] * w;
            tb += avg[2] * w;
            tw += w;
        } else {
            ur += avg[0] * w;
            ug += avg[1] * w;
            ub += avg[2] * w;
            uw += w;
        }
        // This keeps the maximum coverage, not a sum.
        coverage = Math.max(coverage, w);
        count++;
    }

    boolean isEmpty() {
        return count == 0;
    }

    /** The strongest coverage of any added layer. */
    float coverage() {
        return coverage;
    }

    /** The tint index of the first tinted layer, or {@code -1} where no layer was tinted. */
    int tintIndex() {
        return tintIndex;
    }

    /** The averaged untinted colour, or 0 where no layer was untinted. */
    int untinted() {
        // For example, untinted red at coverage 0.5 plus blue at 1.0 gives r 1/3 and b 2/3, which
        // packs as 85 and 170.
        return uw == 0 ? 0 : pack(ur / uw, ug / uw, ub / uw);
    }

    /** The averaged tinted colour, or 0 where no layer was tinted. */
    int tinted() {
        return tw == 0 ? 0 : pack(tr / tw, tg / tw, tb / tw);
    }

    /** Coverage-weighted fraction of the layers that carries the tint; 0 for an untinted face. */
    float tintWeight() {
        float total = uw + tw;
        // With untinted weight 1 and tinted weight 3, this returns 0.75.
        return total == 0 ? 0f : tw / total;
    }

    static int pack(float r, float g, float b) {
        // The packed value is 0xRRGGBB with no alpha.
        return clamp255(r) << 16 | clamp255(g) << 8 | clamp255(b);
    }

    private static int clamp255(float v) {
        // Channels are expected in 0..1 and values outside are clamped. 0.5 rounds to 128.
        return Math.max(0, Math.min(255, Math.round(v * 255f)));
    }
}
