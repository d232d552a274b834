package dev.selvevel.render.gpu;

/// How a texture is sampled when a canvas binds it.
public enum Sampling {
    /**
     * Mipmapped, with linear magnification and clamped coordinates.
     */
    TILE_SMOOTH,
    /// Drawn through the tile shader when it is available.
    TILE_AREA,
    TILE_CRISP,
    /**
     * No mips, linear magnification and clamped coordinates.
     */
    CLAMP_LINEAR,
    CLAMP_CRISP,
    REPEAT_LINEAR;

    /// Whether the texture is sampled through its mip chain.
    public boolean mipmapped() {
        // Only the three tile modes use mips.
        return this == TILE_SMOOTH || this == TILE_AREA || this == TILE_CRISP;
    }

    /// Whether magnification is nearest.
    public boolean crisp() {
        return this == TILE_CRISP || this == CLAMP_CRISP;
    }

    /// Whether coordinates wrap instead of clamping.
    public boolean repeats() {
        return this == REPEAT_LINEAR;
    }
}
