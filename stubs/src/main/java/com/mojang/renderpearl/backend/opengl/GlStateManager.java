// Stand-in for the host class com.mojang.renderpearl.backend.opengl.GlStateManager.
package com.mojang.renderpearl.backend.opengl;

import java.util.Arrays;

/** Keeps the GL state it is told to set; no GL call is made. */
public final class GlStateManager {
    public static int framebufferTarget;
    public static int framebuffer;
    public static int activeTexture;
    public static int boundTexture;
    public static final boolean[] BLEND = new boolean[8];
    public static final int[] BLEND_FUNC = new int[4];
    public static boolean depthTest;
    public static int depthFunc;
    public static boolean depthMask = true;
    public static int colorMask = 0xF;
    public static boolean cull;
    public static boolean scissorTest;
    public static final int[] VIEWPORT = new int[4];
    public static int program;
    public static int vertexArray;

    private GlStateManager() {
    }

    public static void _glBindFramebuffer(int target, int id) {
        framebufferTarget = target;
        framebuffer = id;
    }

    public static void _activeTexture(int unit) {
        activeTexture = unit;
    }

    public static void _bindTexture(int id) {
        boundTexture = id;
    }

    public static void _enableBlend(int slot) {
        BLEND[slot] = true;
    }

    public static void _disableBlend(int slot) {
        BLEND[slot] = false;
    }

    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        BLEND_FUNC[0] = srcRgb;
        BLEND_FUNC[1] = dstRgb;
        BLEND_FUNC[2] = srcAlpha;
        BLEND_FUNC[3] = dstAlpha;
    }

    public static void _enableDepthTest() {
        depthTest = true;
    }

    public static void _disableDepthTest() {
        depthTest = false;
    }

    public static void _depthFunc(int function) {
        depthFunc = function;
    }

    public static void _depthMask(boolean mask) {
        depthMask = mask;
    }

    /** Bit 0x1 red, 0x2 green, 0x4 blue, 0x8 alpha. */
    public static void _colorMask(int mask) {
        colorMask = mask;
    }

    public static void _enableCull() {
        cull = true;
    }

    public static void _disableCull() {
        cull = false;
    }

    public static void _enableScissorTest() {
        scissorTest = true;
    }

    public static void _disableScissorTest() {
        scissorTest = false;
    }

    public static void _viewport(int x, int y, int width, int height) {
        VIEWPORT[0] = x;
        VIEWPORT[1] = y;
        VIEWPORT[2] = width;
        VIEWPORT[3] = height;
    }

    public static void _glUseProgram(int id) {
        program = id;
    }

    public static void _glBindVertexArray(int id) {
        vertexArray = id;
    }

    public static String describe() {
        return "blend " + Arrays.toString(Arrays.copyOf(BLEND, 2)) + ", depth " + depthTest + ", cull " + cull
                + ", scissor " + scissorTest + ", viewport " + Arrays.toString(VIEWPORT) + ", program " + program;
    }
}
