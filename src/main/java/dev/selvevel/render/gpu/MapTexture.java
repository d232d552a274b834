package dev.selvevel.render.gpu;

/// An owned texture the canvas can draw from; released with `close`.
public interface MapTexture extends AutoCloseable {

    /// A square texture of `size` with `levels` mip levels.
    static MapTexture create(String label, int size, int levels) {
        // Every texture here is a `GlIdTexture`, and the canvas casts to it to bind and render.
        return new GlIdTexture(size, levels);
    }

    /// A square texture a canvas renders into rather than uploads to.
    static MapTexture createTarget(String label, int size) {
        // A render target gets a single level, with no mip chain.
        return new GlIdTexture(size, 1);
    }

    /// Writes a rectangle of `width` x `height` packed pixels at
    /// (`originX`, `originY`).
    void write(int originX, int originY, int width, int height, int[] pixels);

    /**
     * Overridden without `throws`, so callers need no checked-exception handling.
     */
    @Override
    void close();
}
