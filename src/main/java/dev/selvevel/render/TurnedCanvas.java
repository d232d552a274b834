/*
 * Wraps another canvas and rotates free-form geometry about a fixed centre before forwarding it.
 * The constructor fixes the centre and the turn angle. The quad, nightTile, solid and fog calls
 * rotate their corner arrays through one shared helper. Every other call reaches the wrapped
 * canvas unchanged, so only corner-array geometry turns.
 */
package dev.selvevel.render;

import dev.selvevel.render.gpu.MapCanvas;
import dev.selvevel.render.gpu.MapTexture;
import dev.selvevel.render.gpu.Sampling;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;

/**
 * A canvas that turns the corners of its free-form primitives about a centre before passing
 * them to the canvas below. Axis-aligned and batched primitives pass through unturned.
 */
final class TurnedCanvas implements MapCanvas {
	private final MapCanvas canvas;
	private final float cx;
	private final float cy;
	/**
	 * Sine and cosine are computed once here, so turning each corner costs only multiplies and
	 * adds.
	 */
	private final float sin;
	private final float cos;

	TurnedCanvas(final MapCanvas canvas, final float cx, final float cy, final float turn) {
		this.canvas = canvas;
		this.cx = cx;
		this.cy = cy;
		this.sin = (float) Math.sin(turn);
		this.cos = (float) Math.cos(turn);
	}

	/**
	 * Rotates each x, y pair about (cx, cy) into a new array, leaving the caller's corners
	 * untouched; the corners must come in pairs. For a turn of pi/2 (cos 0, sin 1) about (0, 0),
	 * the corner (1, 0) becomes (0, 1).
	 */
	private float[] turned(final float[] corners) {
		final float[] turned = new float[corners.length];
		for (int i = 0; i < corners.length; i += 2) {
			final float dx = corners[i] - cx;
			final float dy = corners[i + 1] - cy;
			turned[i] = cx + dx * cos - dy * sin;
			turned[i + 1] = cy + dx * sin + dy * cos;
		}
		return turned;
	}

	@Override
	public void quad(final MapTexture texture, final Sampling sampling, final float[] corners, final float[] uvs, final int argb) {
		// The uvs stay as given, so the texture turns along with the quad.
		canvas.quad(texture, sampling, turned(corners), uvs, argb);
	}

	@Override
	public void nightTile(final MapTexture tile, final Sampling sampling, final MapTexture light, final float[] corners, final float[] uvs, final int params) {
		canvas.nightTile(tile, sampling, light, turned(corners), uvs, params);
	}

	@Override
	public void solid(final float[] corners, final int argb) {
		canvas.solid(turned(corners), argb);
	}

	@Override
	public void blit(final Identifier texture, final int x, final int y, final int u, final int v, final int w, final int h, final int texW, final int texH, final int argb) {
		// A blit is given as an integer axis-aligned rectangle, which has no corners to turn.
		canvas.blit(texture, x, y, u, v, w, h, texW, texH, argb);
	}
	@Override
	public void solids(final float[] xyz, final int[] colors, final int quads) {
		// Batched quads are forwarded as they are, unturned.
		canvas.solids(xyz, colors, quads);
	}

	@Override
	public void blits(final Identifier texture, final float[] xyz, final float[] uvs, final int[] colors, final int quads) {
		canvas.blits(texture, xyz, uvs, colors, quads);
	}

	@Override
	public void rects(final MapTexture texture, final Sampling sampling, final float[] xyz, final float[] uvs, final int[] colors, final int quads) {
		canvas.rects(texture, sampling, xyz, uvs, colors, quads);
	}

	@Override
	public void playerFace(final AbstractClientPlayer player, final int x, final int y, final int size, final int argb) {
		canvas.playerFace(player, x, y, size, argb);
	}

	@Override
	public void fog(final MapTexture mask, final MapTexture noise, final MapTexture detail, final float[] corners, final float[] uvs, final int x, final int y, final int width, final int height, final int params) {
		// Only the corners turn; the integer x, y, width and height are forwarded as given.
		canvas.fog(mask, noise, detail, turned(corners), uvs, x, y, width, height, params);
	}
}
