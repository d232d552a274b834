package dev.selvevel.bake;

import dev.selvevel.MapStyle;

import org.jspecify.annotations.Nullable;

/** A grid of baked tile surfaces queried by pixel coordinates across tile edges; the
 *  null-tolerant queries read pixels outside the grid as empty. */
public record SurfaceArea(int tileU0, int tileV0, int columns, int rows, @Nullable TileSurface[] tiles) {
	private @Nullable TileSurface at(int pu, int pv) {
		int size = 512;
		// Tiles are 512 pixels a side; floorDiv here and floorMod in index put pu = −1 in the tile
		// left of 0, at offset 511.
		int column = Math.floorDiv(pu, size) - tileU0, row = Math.floorDiv(pv, size) - tileV0;
		return column >= 0 && row >= 0 && column < columns && row < rows ? tiles[row * columns + column] : null;
	}
	private static int index(TileSurface surface, int pu, int pv) {
		return surface.index(Math.floorMod(pu, 512), Math.floorMod(pv, 512));
	}
	/**
	 * A negative index from the tile reads as missing, like a pixel outside the grid.
	 */
	public float near(int pu, int pv) { TileSurface surface = at(pu, pv); int i = surface == null ? -1 : index(surface, pu, pv); return i < 0 || surface.near().length == 0 ? Float.NaN : surface.near()[i]; }
	public float y(int pu, int pv) { TileSurface surface = at(pu, pv); int i = surface == null ? -1 : index(surface, pu, pv); return i < 0 ? Float.NaN : surface.y()[i]; }
	/** The daylight factor, 0..1; 0 outside the grid. */
	public float sun(int pu, int pv) { TileSurface surface = at(pu, pv); int i = surface == null ? -1 : index(surface, pu, pv); return i < 0 ? 0 : (surface.sun()[i] & 0xFF) / 255f; }
	public int shaded(int pu, int pv) { TileSurface surface = at(pu, pv); int i = surface == null ? -1 : index(surface, pu, pv); return i < 0 ? 0 : surface.albedo()[i]; }
	/**
	 * Not null-tolerant: top, blockLight and relit need a pixel inside the grid with a tile
	 * present.
	 */
	public boolean top(int pu, int pv) { TileSurface surface = at(pu, pv); return surface.top()[index(surface, pu, pv)]; }
	/** The low nibble of the pixel's light byte: its block light. */
	public int blockLight(int pu, int pv) { TileSurface surface = at(pu, pv); return surface.light()[index(surface, pu, pv)] & 0x0F; }
	/** The pixel's colour lit by the given block light, with cave fog and outline darkening. */
	public int relit(int pu, int pv, float blockLight, int alpha, MapStyle style, float[] scratch) {
	    TileSurface surface = at(pu, pv);
	    int i = index(surface, pu, pv);
	    // caveLight writes the factors read from scratch[0..2] below, so scratch must hold at
	    // least three.
	    surface.caveLight(i, blockLight, scratch);
	    int albedo = surface.albedo()[i];
	    float[] lin = TileBaker.SRGB_TO_LINEAR;
	    float fog = TileSurface.fog(surface.light()[i]);
	    // Combined alpha: alpha 255 over albedo alpha 128 gives 255 · 128 / 255 = 128.
	    int pixel = TileBaker.abgr(style,
	        lin[albedo >> 16 & 0xFF] * scratch[0] + Lighting.CAVE_FOG[0] * fog,
	        lin[albedo >> 8 & 0xFF] * scratch[1] + Lighting.CAVE_FOG[1] * fog,
	        lin[albedo & 0xFF] * scratch[2] + Lighting.CAVE_FOG[2] * fog,
	        alpha * (albedo >>> 24) / 255);
	    float outline = surface.outline()[i];
	    return outline > 0 ? TileBaker.darken(pixel, 1f - style.outline() * outline) : pixel;
	}
	/** Whether both cover the same grid with the same tile instances. */
	public boolean same(SurfaceArea other) {
		if (tileU0 != other.tileU0 || tileV0 != other.tileV0 || columns != other.columns || rows != other.rows) return false;
		// Tiles are compared by identity, not by equals.
		for (int i = 0; i < tiles.length; i++) if (tiles[i] != other.tiles[i]) return false;
		return true;
	}
}
