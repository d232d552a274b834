/*
 * Turns map drawing calls into elements on the GUI render state of one graphics extractor, so
 * nothing is drawn here. Each element is recorded with its pipeline, a texture setup resolved at
 * the call, and the scissor rectangle on top of the stack at that moment. Single quads also
 * capture a copy of the current pose, while the batched quad methods pass their coordinates with
 * no pose. Map textures handed in are cast to StateTexture, so only textures of that class can
 * reach these methods. Fog computes its own clip from a screen rectangle instead of using the
 * scissor directly.
 */
package dev.selvevel.render.gpu;

import dev.selvevel.render.SelvevelPipelines;
import dev.selvevel.render.QuadElement;
import dev.selvevel.render.QuadsElement;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;

/**
 * Extracts canvas calls into gui elements: textures and samplers are resolved at extraction
 * time, and the current scissor travels with every element.
 */
final class StateCanvas implements MapCanvas {
    /**
     * Every element goes to this extractor's render state and reads its pose and scissor stack, so
     * each call lands in whatever pose and scissor the caller has pushed at that moment.
     */
    private final GuiGraphicsExtractor graphics;

    StateCanvas(final GuiGraphicsExtractor graphics) {
        this.graphics = graphics;
    }

    @Override
    public void quad(final MapTexture texture, final Sampling sampling, final float[] corners,
            final float[] uvs, final int argb) {
        // Area-sampled tiles take the dedicated tile pipeline and every other sampling the plain
        // textured one. The pose is copied so that later changes to the pose stack do not move an
        // element already recorded.
        this.graphics.guiRenderState.addGuiElement(QuadElement.of(
            sampling == Sampling.TILE_AREA ? SelvevelPipelines.TILE : RenderPipelines.GUI_TEXTURED,
            ((StateTexture) texture).single(sampling),
            new Matrix3x2f(this.graphics.pose()),
            corners, uvs, argb,
            this.graphics.scissorStack.peek()));
    }

    @Override
    public void nightTile(final MapTexture tile, final Sampling sampling, final MapTexture light,
            final float[] corners, final float[] uvs, final int params) {
        // The light texture is always sampled smooth, whatever sampling the tile uses, and params
        // goes into the slot the other quads use for their colour.
        this.graphics.guiRenderState.addGuiElement(QuadElement.of(
            SelvevelPipelines.TILE_NIGHT,
            StateTexture.pair((StateTexture) tile, sampling, (StateTexture) light, Sampling.TILE_SMOOTH),
            new Matrix3x2f(this.graphics.pose()),
            corners, uvs, params,
            this.graphics.scissorStack.peek()));
    }

    @Override
    public void solid(final float[] corners, final int argb) {
        // No uvs are passed because the quad has no texture, so argb alone colours it.
        this.graphics.guiRenderState.addGuiElement(QuadElement.of(
            RenderPipelines.GUI,
            TextureSetup.noTexture(),
            new Matrix3x2f(this.graphics.pose()),
            corners, null, argb,
            this.graphics.scissorStack.peek()));
    }

    @Override
    public void blit(final Identifier texture, final int x, final int y, final int u, final int v,
            final int w, final int h, final int texW, final int texH, final int argb) {
        // Width and height are passed twice, so the region read from the texture is the same size
        // as the area drawn and no scaling takes place.
        this.graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, w, h, w, h, texW, texH, argb);
    }

    @Override
    public void solids(final float[] xyz, final int[] colors, final int quads) {
        this.graphics.guiRenderState.addGuiElement(QuadsElement.of(
            RenderPipelines.GUI, TextureSetup.noTexture(),
            xyz, null, colors, quads, this.graphics.scissorStack.peek()));
    }

    @Override
    public void blits(final Identifier texture, final float[] xyz, final float[] uvs,
            final int[] colors, final int quads) {
        // The game texture is looked up on each call, so its current view and sampler go into the
        // element.
        final AbstractTexture gameTexture =
            Minecraft.getInstance().getTextureManager().getTexture(texture);
        this.graphics.guiRenderState.addGuiElement(QuadsElement.of(
            RenderPipelines.GUI_TEXTURED,
            TextureSetup.singleTexture(gameTexture.getTextureView(), gameTexture.getSampler()),
            xyz, uvs, colors, quads, this.graphics.scissorStack.peek()));
    }

    @Override
    public void rects(final MapTexture texture, final Sampling sampling, final float[] xyz,
            final float[] uvs, final int[] colors, final int quads) {
        this.graphics.guiRenderState.addGuiElement(QuadsElement.of(
            RenderPipelines.GUI_TEXTURED,
            ((StateTexture) texture).single(sampling),
            xyz, uvs, colors, quads, this.graphics.scissorStack.peek()));
    }

    // The same emitters, built as kept elements.
    @Override
    public void solidsKept(final float[] xyz, final int[] colors, final int quads) {
        this.graphics.guiRenderState.addGuiElement(QuadsElement.kept(
            RenderPipelines.GUI, TextureSetup.noTexture(),
            xyz, null, colors, quads, this.graphics.scissorStack.peek()));
    }

    @Override
    public void rectsKept(final MapTexture texture, final Sampling sampling, final float[] xyz,
            final float[] uvs, final int[] colors, final int quads) {
        this.graphics.guiRenderState.addGuiElement(QuadsElement.kept(
            RenderPipelines.GUI_TEXTURED,
            ((StateTexture) texture).single(sampling),
            xyz, uvs, colors, quads, this.graphics.scissorStack.peek()));
    }

    @Override
    public void playerFace(final AbstractClientPlayer player, final int x, final int y, final int size, final int argb) {
        PlayerFaceExtractor.extractRenderState(this.graphics, player.getSkin(), x, y, size, argb);
    }

    @Override
    public void fog(final MapTexture mask, final MapTexture noise, final MapTexture detail,
            final float[] corners, final float[] uvs, final int x, final int y, final int width,
            final int height, final int params) {
        final Matrix3x2f pose = new Matrix3x2f(this.graphics.pose());
        // The fog rectangle is transformed by the pose to its screen bounds and then narrowed to
        // the active scissor. When the two do not overlap, no element is added; without a scissor,
        // the transformed rectangle alone clips the fog.
        ScreenRectangle clip = new ScreenRectangle(x, y, width, height).transformMaxBounds(pose);
        final ScreenRectangle scissor = this.graphics.scissorStack.peek();
        if (scissor != null) {
            clip = clip.intersection(scissor);
            if (clip == null) return;
        }
        // Mask and detail are clamped while the noise repeats, all filtered linearly, and the
        // copied pose is reused for the element.
        this.graphics.guiRenderState.addGuiElement(QuadElement.of(
            SelvevelPipelines.FOG,
            StateTexture.triple(
                (StateTexture) mask, Sampling.CLAMP_LINEAR,
                (StateTexture) noise, Sampling.REPEAT_LINEAR,
                (StateTexture) detail, Sampling.CLAMP_LINEAR),
            pose,
            corners, uvs, params, clip));
    }
}
