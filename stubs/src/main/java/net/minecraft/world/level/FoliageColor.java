// Stand-in for the host class net.minecraft.world.level.FoliageColor.
package net.minecraft.world.level;

/** The foliage colour map, read by temperature and downfall; the map is a blank placeholder, as the other missing art. */
public final class FoliageColor {
    private static final int[] PIXELS = new int[256 * 256];

    private FoliageColor() {
    }

    public static int get(double temperature, double downfall) {
        downfall *= temperature;
        int at = (int) ((1 - downfall) * 255) << 8 | (int) ((1 - temperature) * 255);
        return at >= 0 && at < PIXELS.length ? PIXELS[at] : 0xFFFF00FF;
    }
}
