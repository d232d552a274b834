package dev.selvevel.render;

import dev.selvevel.render.gpu.MapTexture;
import dev.selvevel.render.gpu.Sampling;

import org.jspecify.annotations.Nullable;

/** Vector marker glyphs (a dot, a heading caret), bitmap-generated then sampled linearly. */
public final class MapIcons {
  private static final int SIZE = 32;
  private static @Nullable MapTexture dot;
  private static @Nullable MapTexture caret;

  private MapIcons() {}

  /** Coverage generator: returns 0..1 for a point in -1..1 icon space at pixel centres. */
  private interface Shape {
    float coverage(float x, float y);
  }

  /** A dot centred at (x, y), spanning `size` pixels. */
  public static void dot(IconBatch icons, float x, float y, float size, int argb) {
    // Built once on first use and kept for the class's lifetime; nothing here ever closes it.
    if (dot == null) {
      dot = create("selvevel dot", MapIcons::circle);
    }
    // Shifting by half the size centres the square on (x, y).
    draw(icons, dot, x - size / 2, y - size / 2, size, argb, false);
  }

  /** A heading caret centred at (x, y), pointing down when `flipped`. */
  public static void caret(
      IconBatch icons, float x, float y, float size, int argb, boolean flipped) {
    if (caret == null) {
      caret = create("selvevel caret", MapIcons::triangle);
    }
    draw(icons, caret, x - size / 2, y - size / 2, size, argb, flipped);
  }

  private static void draw(
      IconBatch icons, MapTexture texture, float x, float y, float size, int argb, boolean flip) {
    // Flipping swaps the two v coordinates, so the same texture serves both caret directions.
    icons.rect(
        texture,
        Sampling.CLAMP_LINEAR,
        x,
        y,
        x + size,
        y + size,
        0,
        flip ? 1 : 0,
        1,
        flip ? 0 : 1,
        argb); // flipped: the texture is mirrored vertically
  }

  /** A soft white disc filling the icon space, with a 1-pixel antialiased edge. */
  private static float circle(float x, float y) {
    float radius = (float) Math.sqrt(x * x + y * y);
    // One pixel spans 2/32 of icon space, so scaling by 16 turns distance into pixels: the edge
    // sits at radius 0.94 and full coverage starts 1/16 inside it, e.g. radius 0.90 gives 0.64.
    return Math.max(0, Math.min(1, (0.94f - radius) * SIZE / 2f));
  }

  /** An up-pointing soft triangle. */
  private static float triangle(float x, float y) {
    // Row 0 is icon y = -1, so the apex (half-width 0 at y = -0.80) is at the top and the base at
    // y = 0.75 is about 0.96 wide each side.
    float halfWidth = (y + 0.80f) * 0.62f;
    if (y < -0.80f || y > 0.75f) {
      return 0;
    }
    return Math.max(0, Math.min(1, (halfWidth - Math.abs(x)) * SIZE / 2f));
  }

  /** Rasterise a shape into a small white texture with antialiased coverage. */
  private static MapTexture create(String label, Shape shape) {
    var pixels = new int[SIZE * SIZE];
    for (var y = 0; y < SIZE; y++) {
      for (var x = 0; x < SIZE; x++) {
        // -1..1 icon space, at the centre of each pixel.
        var px = (x + 0.5f) / SIZE * 2 - 1;
        var py = (y + 0.5f) / SIZE * 2 - 1;
        var coverage = Math.round(shape.coverage(px, py) * 255);
        // Only alpha varies; the colour is white so the argb passed to draw sets the hue.
        pixels[y * SIZE + x] = coverage << 24 | 0x00FFFFFF;
      }
    }
    var texture = MapTexture.create(label, SIZE, 1);
    texture.write(0, 0, 0, SIZE, pixels);
    return texture;
  }
}
