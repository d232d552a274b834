package dev.selvevel.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;
import org.jspecify.annotations.Nullable;

/**
 * A {@link GuiElementRenderState} that draws one quad, solid or textured, its four corners placed
 * freely and moved by the pose it was extracted with. {@link QuadsElement} is the batched kind.
 *
 * @param corners  four corners interleaved {@code x, y}, before the pose.
 * @param uvs      {@code null} for a solid colour, else two floats per corner.
 * @param argb     the colour of every corner.
 * @param bounds   the clipped screen bounds of the posed quad.
 */
public record QuadElement(
		RenderPipeline pipeline,
		TextureSetup textureSetup,
		Matrix3x2f pose,
		float[] corners,
		float @Nullable [] uvs,
		int argb,
		@Nullable ScreenRectangle scissorArea,
		@Nullable ScreenRectangle bounds
) implements GuiElementRenderState {

	/** Copies the corners and uvs, so the caller may reuse them; the pose is kept as given. */
	public static QuadElement of(
			final RenderPipeline pipeline,
			final TextureSetup textures,
			final Matrix3x2f pose,
			final float[] corners,
			final float @Nullable [] uvs,
			final int argb,
			final @Nullable ScreenRectangle scissor
	) {
		float x0 = Float.MAX_VALUE;
		float y0 = Float.MAX_VALUE;
		float x1 = -Float.MAX_VALUE;
		float y1 = -Float.MAX_VALUE;
		final Vector2f at = new Vector2f();
		for (int i = 0; i < 8; i += 2) {
			pose.transformPosition(corners[i], corners[i + 1], at);
			x0 = Math.min(x0, at.x);
			x1 = Math.max(x1, at.x);
			y0 = Math.min(y0, at.y);
			y1 = Math.max(y1, at.y);
		}
		// Partly covered pixels fall inside, as in QuadsElement.
		int ix = (int) Math.floor(x0);
		int iy = (int) Math.floor(y0);
		ScreenRectangle bounds = new ScreenRectangle(ix, iy, (int) Math.ceil(x1) - ix, (int) Math.ceil(y1) - iy);
		if (scissor != null) {
			bounds = scissor.intersection(bounds);
		}
		return new QuadElement(pipeline, textures, pose, corners.clone(),
				uvs == null ? null : uvs.clone(), argb, scissor, bounds);
	}

	@Override
	public void buildVertices(final VertexConsumer consumer) {
		final Vector2f at = new Vector2f();
		for (int i = 0; i < 4; i++) {
			pose.transformPosition(corners[i * 2], corners[i * 2 + 1], at);
			final VertexConsumer vertex = consumer.addVertex(at.x, at.y, 0f);
			if (uvs != null) {
				vertex.setUv(uvs[i * 2], uvs[i * 2 + 1]);
			}
			vertex.setColor(argb);
		}
	}
}
