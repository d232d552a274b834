/*
 * Static helpers that pass raw GL state changes to GlStateManager, mostly turning a boolean into
 * the matching enable or disable call. The class holds no state of its own and cannot be
 * instantiated.
 */
package dev.selvevel.render.gpu;

import com.mojang.renderpearl.backend.opengl.GlStateManager;

// Thin wrappers over GlStateManager for the raw GL state changed while rendering.
final class GlState {
    private GlState() {
    }

    static void bindFramebuffer(int target, int framebuffer) {
        GlStateManager._glBindFramebuffer(target, framebuffer);
    }

    static void activeTexture(int unit) {
        // Texture units are counted from zero and offset from GL_TEXTURE0, so unit 2 selects
        // GL_TEXTURE0 + 2.
        GlStateManager._activeTexture(org.lwjgl.opengl.GL13.GL_TEXTURE0 + unit);
    }

    static void bindTexture(int texture) {
        GlStateManager._bindTexture(texture);
    }

    static void blend(boolean enabled) {
        // Blending is switched for slots 0 and 1 together.
        for (int slot = 0; slot < 2; slot++) {
            if (enabled) GlStateManager._enableBlend(slot); else GlStateManager._disableBlend(slot);
        }
    }

    static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GlStateManager._blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    static void depthTest(boolean enabled) {
        if (enabled) GlStateManager._enableDepthTest(); else GlStateManager._disableDepthTest();
    }

    static void depthFunc(int function) {
        GlStateManager._depthFunc(function);
    }

    static void depthMask(boolean enabled) {
        GlStateManager._depthMask(enabled);
    }

    static void colorMaskAll() {
        // 0xF sets all four bits that colorMask below uses, enabling red, green, blue and alpha
        // writes.
        GlStateManager._colorMask(0xF);
    }

    /**
     * Turns off both face culling and the scissor test in one call.
     */
    static void noCullNoScissor() {
        GlStateManager._disableCull();
        GlStateManager._disableScissorTest();
    }

    static void cull(boolean enabled) {
        if (enabled) GlStateManager._enableCull(); else GlStateManager._disableCull();
    }

    static void scissor(boolean enabled) {
        if (enabled) GlStateManager._enableScissorTest(); else GlStateManager._disableScissorTest();
    }

    static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        // Red, green, blue and alpha map to bits 0x1, 0x2, 0x4 and 0x8, so red and alpha alone
        // give 0x9.
        int mask = (red ? 0x1 : 0) | (green ? 0x2 : 0) | (blue ? 0x4 : 0) | (alpha ? 0x8 : 0);
        GlStateManager._colorMask(mask);
    }

    // Sets each of the two blend slots on or off as given; the blend function
    // is left alone.
    static void restoreBlend(boolean slot0, boolean slot1) {
        for (int slot = 0; slot < 2; slot++) {
            if (slot == 0 ? slot0 : slot1) GlStateManager._enableBlend(slot); else GlStateManager._disableBlend(slot);
        }
    }

    static void viewport(int width, int height) {
        // The viewport starts at the origin here; viewportAt takes an offset.
        GlStateManager._viewport(0, 0, width, height);
    }

    static void viewportAt(int x, int y, int width, int height) {
        GlStateManager._viewport(x, y, width, height);
    }

    static void useProgram(int program) {
        GlStateManager._glUseProgram(program);
    }

    static void bindVertexArray(int vertexArray) {
        GlStateManager._glBindVertexArray(vertexArray);
    }

    static void forgetBuffers() {
    }
}
