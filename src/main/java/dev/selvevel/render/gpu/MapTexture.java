package dev.selvevel.render.gpu;

/// An owned texture the canvas can draw from; released with `close`.
public interface MapTexture extends AutoCloseable {

    /// A square texture of `size` with `levels` mip levels.
    static MapTexture create(String label, int size, int levels) {
        // Every texture here is a `StateTexture`, and the canvas casts to it to bind and render.
        return new StateTexture(label, size, levels);
    }

    /// A square texture a canvas renders into rather than uploads to.
    static MapTexture createTarget(String label, int size) {
        // A render target gets a single level, with no mip chain.
        return new StateTexture(label, size, 1, true);
    }

    /// Writes a square of `edge` x `edge` packed pixels at (`x`, `y`) of mip
    /// `level`.
    void write(int level, int x, int y, int edge, int[] pixels);

    /**
     * Overridden without `throws`, so callers need no checked-exception handling.
     */
    @Override
    void close();
}
