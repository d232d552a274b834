// Stand-in for the host class net.minecraft.util.Mth.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float DEG_TO_RAD = PI / 180f;
    public static final float RAD_TO_DEG = 180f / PI;

    private Mth() {
    }

    public static int floor(double v) {
        return (int) Math.floor(v);
    }

    public static int floor(float v) {
        return (int) Math.floor(v);
    }

    public static int ceil(double v) {
        return (int) Math.ceil(v);
    }

    public static int ceil(float v) {
        return (int) Math.ceil(v);
    }

    public static int clamp(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    public static long clamp(long v, long min, long max) {
        return Math.min(Math.max(v, min), max);
    }

    public static float clamp(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double clamp(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    public static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    public static float wrapDegrees(float deg) {
        float w = deg % 360f;
        if (w >= 180f) w -= 360f;
        if (w < -180f) w += 360f;
        return w;
    }

    public static double wrapDegrees(double deg) {
        double w = deg % 360.0;
        if (w >= 180.0) w -= 360.0;
        if (w < -180.0) w += 360.0;
        return w;
    }

    public static int wrapDegrees(int deg) {
        int w = deg % 360;
        if (w >= 180) w -= 360;
        if (w < -180) w += 360;
        return w;
    }

    /** Interpolates angles in degrees the short way round. */
    public static float rotLerp(float t, float a, float b) {
        return a + t * wrapDegrees(b - a);
    }

    public static double rotLerp(double t, double a, double b) {
        return a + t * wrapDegrees(b - a);
    }

    public static boolean isPowerOfTwo(int v) {
        return v != 0 && (v & v - 1) == 0;
    }

    /** The number of bits needed to hold values below v (0 for v of 1). */
    public static int ceillog2(int v) {
        return v <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(v - 1);
    }

    public static int log2(int v) {
        return ceillog2(v) - (isPowerOfTwo(v) ? 0 : 1);
    }

    public static int positiveModulo(int a, int b) {
        return Math.floorMod(a, b);
    }

    public static double positiveModulo(double a, double b) {
        return (a % b + b) % b;
    }

    public static float sqrt(float v) {
        return (float) Math.sqrt(v);
    }

    /**
     * This is exact, computed with Math.sin; Minecraft's Mth.sin reads a precomputed lookup table,
     * so its results differ slightly.
     */
    public static float sin(double v) {
        return (float) Math.sin(v);
    }

    /**
     * This is exact too; Minecraft's Mth.cos reads the same lookup table.
     */
    public static float cos(double v) {
        return (float) Math.cos(v);
    }

    public static double frac(double v) {
        return v - Math.floor(v);
    }

    public static float frac(float v) {
        return v - (float) Math.floor(v);
    }

    public static int square(int v) {
        return v * v;
    }

    public static double square(double v) {
        return v * v;
    }

    public static float square(float v) {
        return v * v;
    }

    public static double length(double x, double y) {
        return Math.sqrt(x * x + y * y);
    }

    public static boolean equal(double a, double b) {
        return Math.abs(b - a) < 1.0E-5;
    }
}
