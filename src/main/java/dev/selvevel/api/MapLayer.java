/*
 * A named closeable layer; replace swaps its whole content at once.
 */
package dev.selvevel.api;

public interface MapLayer extends Handle {
    int MAX_OPEN = 16;

    int MAX_DRAWN_MARKERS = 8192;

    int MAX_DRAWN_LINE_PIECES = 32768;

    String name();

    /** Replaces everything the layer shows. */
    void replace(LayerContent content);
}
