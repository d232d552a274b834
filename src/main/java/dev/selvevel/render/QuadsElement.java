package dev.selvevel.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Arrays;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.jspecify.annotations.Nullable;

/**
 * A {@link GuiElementRenderState} that draws any number of independent quads in one batch,
 * each its own solid colour or texture sub-rectangle, every corner placed freely.
 *
 * @param xyz      four corners per quad, interleaved {@code x, y, z}; {@code z} is ignored.
 * @param uvs      {@code null} for a solid colour, else two floats per corner.
 * @param colors   one colour per quad, shared by its corners.
 * @param bounds   the clipped screen bounds of the quads.
 */
public record QuadsElement(
		RenderPipeline pipeline,
		TextureSetup textureSetup,
		float[] xyz,
		float @Nullable [] uvs,
		int[] colors,
		int quads,
		@Nullable ScreenRectangle scissorArea,
		@Nullable ScreenRectangle bounds
) implements GuiElementRenderState {

	/** Copies the used part of the arrays, so the caller may reuse them. */
	public static QuadsElement of(
			final RenderPipeline pipeline,
			final TextureSetup textures,
			final float[] xyz,
			final float @Nullable [] uvs,
			final int[] colors,
			final int quads,
			final @Nullable ScreenRectangle scissor
	) {
		return make(pipeline, textures, xyz, uvs, colors, quads, scissor, true);
	}

	/** Shares the arrays instead of copying them; the caller must not change them afterwards. */
	public static QuadsElement kept(
			final RenderPipeline pipeline,
			final TextureSetup textures,
			final float[] xyz,
			final float @Nullable [] uvs,
			final int[] colors,
			final int quads,
			final @Nullable ScreenRectangle scissor
	) {
		return make(pipeline, textures, xyz, uvs, colors, quads, scissor, false);
	}

	private static QuadsElement make(
			final RenderPipeline pipeline,
			final TextureSetup textures,
			final float[] xyz,
			final float @Nullable [] uvs,
			final int[] colors,
			final int quads,
			final @Nullable ScreenRectangle scissor,
			final boolean copy
	) {
		float x0 = Float.MAX_VALUE;
		float y0 = Float.MAX_VALUE;
		float x1 = -Float.MAX_VALUE;
		float y1 = -Float.MAX_VALUE;
		// Each quad holds 12 floats, four corners of x, y and z. This loop reads only x and y.
		for (int i = 0, n = quads * 12; i < n; i += 3) {
			x0 = Math.min(x0, xyz[i]);
			x1 = Math.max(x1, xyz[i]);
			y0 = Math.min(y0, xyz[i + 1]);
			y1 = Math.max(y1, xyz[i + 1]);
		}
		// Floor the minimum and ceil the maximum so partly covered pixels fall inside. For x from
		// 1.2 to 3.7 this gives x 1 and width 3.
		int ix = (int) Math.floor(x0);
		int iy = (int) Math.floor(y0);
		ScreenRectangle bounds = new ScreenRectangle(ix, iy, (int) Math.ceil(x1) - ix, (int) Math.ceil(y1) - iy);
		if (scissor != null) {
			// Bounds never extend past the scissor.
			bounds = scissor.intersection(bounds);
		}
		if (!copy) {
			return new QuadsElement(pipeline, textures, xyz, uvs, colors, quads, scissor, bounds);
		}
		return new QuadsElement(
				pipeline,
				textures,
				Arrays.copyOf(xyz, quads * 12),
				uvs == null ? null : Arrays.copyOf(uvs, quads * 8),
				Arrays.copyOf(colors, quads),
				quads,
				scissor,
				bounds
		);
	}

	@Override
	public void buildVertices(final VertexConsumer consumer) {
		// Corners are emitted in stored order, four per quad.
		for (int i = 0, n = quads * 4; i < n; i++) {
			vertex(consumer.addVertex(xyz[i * 3], xyz[i * 3 + 1], 0f), i);
		}
	}

	private void vertex(final VertexConsumer consumer, final int corner) {
		if (uvs != null) {
			consumer.setUv(uvs[corner * 2], uvs[corner * 2 + 1]);
		}
		// All four corners of a quad share its one colour.
		consumer.setColor(colors[corner / 4]);
	}
}
