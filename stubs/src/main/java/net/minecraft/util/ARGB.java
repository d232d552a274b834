// Stand-in for the host class net.minecraft.util.ARGB.
package net.minecraft.util;

/** Packs and unpacks 0xAARRGGBB colours. */
public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int c) {
        return c >>> 24;
    }

    public static int red(int c) {
        return c >> 16 & 255;
    }

    public static int green(int c) {
        return c >> 8 & 255;
    }

    public static int blue(int c) {
        return c & 255;
    }

    public static int color(int a, int r, int g, int b) {
        return (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | b & 255;
    }

    public static int color(int r, int g, int b) {
        return color(255, r, g, b);
    }

    public static int color(int alpha, int rgb) {
        return (alpha & 255) << 24 | rgb & 0xFFFFFF;
    }

    public static int opaque(int c) {
        return c | 0xFF000000;
    }

    public static int white(float alpha) {
        return color(Math.round(alpha * 255), 255, 255, 255);
    }

    public static int multiply(int a, int b) {
        return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255);
    }

    public static int lerp(float t, int a, int b) {
        return color(Math.round(alpha(a) + t * (alpha(b) - alpha(a))), Math.round(red(a) + t * (red(b) - red(a))),
                Math.round(green(a) + t * (green(b) - green(a))), Math.round(blue(a) + t * (blue(b) - blue(a))));
    }
}
