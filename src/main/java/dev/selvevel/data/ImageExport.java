package dev.selvevel.data;

import dev.selvevel.Selvevel;
import dev.selvevel.bake.TileKey;
import dev.selvevel.render.NightLook;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.DoubleConsumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/** Exports the map to a PNG file. */
public final class ImageExport {
	/** A map tile's edge, in pixels. */
	private static final int TILE = 512;

	/** The coarsest a level can be exported at. */
	public static final int COARSEST = 3;

	/** The biggest edge an exported image can have, in pixels. */
	public static final int MAX_EDGE = 16_384;

	/** A comfortable default edge, for filling a screen without being unwieldy. */
	public static final double WHOLE_MAP_MARGIN = 32.0;

	/** A comfortable default edge, in pixels. */
	public static final int DEFAULT_EDGE = MAX_EDGE / 2;

	/** Roughly how many bytes each pixel writes, by level. */
	private static final double[] BYTES_PER_PIXEL = {1.1, 2, 2.3, 2.4};

	private ImageExport() {}

	/** A rectangle of one LOD's tile pixels. */
	public record Area(int lod, long x, long y, int width, int height) {
		/** This area as the same rectangle counted at another LOD. */
		public Area at(int lod) {
			if (lod == lod()) return this;
			// Going to a coarser level the scale is below 1. For example, lod 1 x=10 width 3 at
			// lod 2 gives x0=5 and x1=ceil(6.5)=7.
			double scale = Math.pow(2.0, lod() - lod);
			long x0 = (long) Math.floor(x() * scale);
			long y0 = (long) Math.floor(y() * scale);
			long x1 = (long) Math.ceil((x() + width()) * scale);
			long y1 = (long) Math.ceil((y() + height()) * scale);
			// The start is floored and the end ceiled, so the result always covers the source.
			// Each axis keeps at least one pixel.
			return new Area(lod, x0, y0, (int) Math.max(1, x1 - x0), (int) Math.max(1, y1 - y0));
		}

		/** The smallest area covering these draw units, in this level's pixels. */
		public static Area ofUnits(int lod, double u0, double v0, double u1, double v1) {
			// 4 pixels per unit at lod 0, 1 at lod 2, 0.5 at lod 3. The min and max calls let the
			// corners come in either order.
			double perUnit = 4.0 / (1 << lod);
			long x0 = (long) Math.floor(Math.min(u0, u1) * perUnit);
			long y0 = (long) Math.floor(Math.min(v0, v1) * perUnit);
			long x1 = (long) Math.ceil(Math.max(u0, u1) * perUnit);
			long y1 = (long) Math.ceil(Math.max(v0, v1) * perUnit);
			return new Area(lod, x0, y0, (int) Math.max(1, x1 - x0), (int) Math.max(1, y1 - y0));
		}

		/**
		 * The pixels whose centers lie inside these units, never growing past them;
		 * at least one pixel on each axis.
		 */
		public static Area within(int lod, double u0, double v0, double u1, double v1) {
			double perUnit = 4.0 / (1 << lod);
			long[] x = within(Math.min(u0, u1) * perUnit, Math.max(u0, u1) * perUnit);
			long[] y = within(Math.min(v0, v1) * perUnit, Math.max(v0, v1) * perUnit);
			// Widths past Integer.MAX_VALUE are clamped rather than wrapping negative in the cast.
			return new Area(lod, x[0], y[0], (int) Math.min(Integer.MAX_VALUE, x[1] - x[0]),
					(int) Math.min(Integer.MAX_VALUE, y[1] - y[0]));
		}

		/** The whole pixels whose centers lie in {@code from..to}, or the middle one if none do. */
		private static long[] within(double from, double to) {
			// Pixel i has its center at i+0.5, so this keeps the pixels where from <= center < to.
			// For example, 1.2..3.9 gives first=1 and end=4: pixels 1, 2 and 3.
			long first = (long) Math.ceil(from - 0.5);
			long end = (long) Math.ceil(to - 0.5);
			// For example, 1.2..1.4 holds no center, so pixel floor(1.3)=1 is used alone.
			if (end <= first) {
				first = (long) Math.floor((from + to) / 2);
				end = first + 1;
			}
			return new long[] {first, end};
		}

		/** How many draw units one pixel spans. */
		public double unitsPerPixel() {
			// The inverse of the per-unit factor in ofUnits: 0.25 units per pixel at lod 0.
			return (1 << lod()) / 4.0;
		}

		/** This area back in draw units, as {@code u0, v0, u1, v1}. */
		public double[] units() {
			double k = unitsPerPixel();
			return new double[] {x() * k, y() * k, (x() + width()) * k, (y() + height()) * k};
		}

		public long pixels() {
			// Multiplied as long because width times height can pass the int range.
			return (long) width() * height();
		}
	}

	/**
	 * The levels at which an area can be exported with no edge past {@link #MAX_EDGE},
	 * finest first.
	 */
	public static List<Integer> levels(double u0, double v0, double u1, double v1) {
		List<Integer> levels = new ArrayList<>();
		// Ascending, so the list comes out finest first. defaultLevel relies on that order.
		for (int lod = 0; lod <= COARSEST; lod++) {
			Area area = Area.ofUnits(lod, u0, v0, u1, v1);
			if (Math.max(area.width(), area.height()) <= MAX_EDGE) levels.add(lod);
		}
		return levels;
	}

	/**
	 * The finest level at which an area fits {@link #DEFAULT_EDGE}; failing that the coarsest
	 * exportable one, or {@link #COARSEST} if none is.
	 */
	public static int defaultLevel(double u0, double v0, double u1, double v1) {
		List<Integer> levels = levels(u0, v0, u1, v1);
		for (int lod : levels) {
			Area area = Area.ofUnits(lod, u0, v0, u1, v1);
			if (Math.max(area.width(), area.height()) <= DEFAULT_EDGE) return lod;
		}
		// The last entry is the coarsest exportable level.
		return levels.isEmpty() ? COARSEST : levels.get(levels.size() - 1);
	}

	/** Roughly how big the image of an area will be. */
	public static long estimateBytes(Area area) {
		// Levels past the table use its last rate. For example, 1000×1000 at lod 0 comes to about
		// 1,100,000 bytes.
		return Math.round(area.pixels() * BYTES_PER_PIXEL[Math.min(area.lod(), BYTES_PER_PIXEL.length - 1)]);
	}

	/** The smallest area holding every pixel explored from this level, in this level's pixels, or {@code null}. */
	public static @Nullable Area explored(TileStore store, int lod) {
		// Scanning coarser tiles is enough, and much cheaper than the finest ones.
		int coarse = Math.min(11, lod + 3);
		Set<TileKey> keys = store.saved(coarse);
		long minX = Long.MAX_VALUE;
		long minY = Long.MAX_VALUE;
		long maxX = Long.MIN_VALUE;
		long maxY = Long.MIN_VALUE;
		for (TileKey key : keys) {
			int[] pixels = store.read(key);
			if (pixels == null) continue;
			for (int y = 0; y < TILE; y++) {
				for (int x = 0; x < TILE; x++) {
					// A pixel with zero alpha counts as unexplored.
					if (pixels[y * TILE + x] >>> 24 == 0) continue;
					long gx = key.tileU() * (long) TILE + x;
					long gy = key.tileV() * (long) TILE + y;
					minX = Math.min(minX, gx);
					minY = Math.min(minY, gy);
					maxX = Math.max(maxX, gx);
					maxY = Math.max(maxY, gy);
				}
			}
		}
		// Nothing opaque was found, including when there are no tiles, so the bounds never
		// crossed.
		if (minX > maxX) return null;
		long width = maxX - minX + 1;
		long height = maxY - minY + 1;
		if (width > Integer.MAX_VALUE || height > Integer.MAX_VALUE) throw new IllegalStateException("Mapped area too large");
		return new Area(coarse, minX, minY, (int) width, (int) height).at(lod);
	}

	/** Where an export reads saved tiles from. */
	public interface Tiles {
		/** The saved tile at that tile position, or {@code null}. */
		TileStore.@Nullable Saved tile(int tileU, int tileV, int lod);

		/** Loads every tile the area could read, reporting progress as {@code 0..1}. */
		default void prepare(Area area, DoubleConsumer progress) {}

		/** The share of the export's progress that {@link #prepare} takes. */
		default double prepareShare() {
			return 0;
		}

		/** Tiles read from a store, where nothing saved draws nothing. */
		static Tiles of(TileStore store) {
			return (tileU, tileV, lod) -> store.readSaved(new TileKey(Integer.MIN_VALUE, tileU, tileV, lod));
		}
	}

	/** Something to draw on top of each row, in its own pixels, already lit. */
	public interface Finish {
		/** A finish that draws nothing. */
		Finish NONE = (abgr, y, x0) -> {};

		/** Draw on top of one row. */
		void row(int[] abgr, long y, long x0);

		/** This finish, then another on top of it. */
		default Finish then(Finish next) {
			return (abgr, y, x0) -> {
				row(abgr, y, x0);
				next.row(abgr, y, x0);
			};
		}

		/** A finish that puts a color under each row's pixels. */
		static Finish over(int argb) {
			return (abgr, y, x0) -> {
				// Every pixel is made opaque, so a later finish sees no transparency.
				for (int i = 0; i < abgr.length; i++) abgr[i] = ImageExport.over(abgr[i], argb);
			};
		}
	}

	/**
	 * Writes an area of the saved tiles as a PNG; where nothing is saved, nothing is drawn.
	 *
	 * @param progress progress as {@code 0..1}
	 * @throws IOException if unable to write the file
	 */
	public static void write(TileStore store, Area area, Path file, Finish finish, DoubleConsumer progress)
			throws IOException {
		write(store, area, file, finish, 0, progress);
	}

	/**
	 * Writes an area of the saved tiles as a PNG; where nothing is saved, nothing is drawn.
	 *
	 * @param night how far to fade the tiles toward night, as {@code 0..1}
	 * @param progress progress as {@code 0..1}
	 * @throws IOException if unable to write the file
	 */
	public static void write(TileStore store, Area area, Path file, Finish finish, float night, DoubleConsumer progress)
			throws IOException {
		write(Tiles.of(store), area, file, finish, night, progress);
	}

	/** The same, reading tiles from another source. */
	public static void write(Tiles source, Area area, Path file, Finish finish, float night, DoubleConsumer progress)
			throws IOException {
		int lod = area.lod();
		// floorDiv keeps negative coordinates in the right tile: y=-1 falls in tile -1, not tile
		// 0.
		long tileV0 = Math.floorDiv(area.y(), TILE);
		// The last pixel is inclusive, hence the -1.
		long tileV1 = Math.floorDiv(area.y() + area.height() - 1, TILE);
		long tileU0 = Math.floorDiv(area.x(), TILE);
		long tileU1 = Math.floorDiv(area.x() + area.width() - 1, TILE);
		// For example, x=500 with width 30 touches tiles 0 and 1, so 2 columns.
		int columns = (int) (tileU1 - tileU0 + 1);
		int[][] tiles = new int[columns][];
		byte[][] lights = new byte[columns][];
		// One reused buffer per row of a tile-tall band, never the whole image.
		int[][] band = new int[TILE][];

		// Written beside the file and moved onto its name, so it lands in full or not at all.
		Path temp = file.resolveSibling(file.getFileName() + ".tmp");
		// The parent folder is made first so the temporary stream can open.
		Files.createDirectories(file.toAbsolutePath().getParent());
		// Resources close in reverse, so the PNG writer finishes before its stream closes. Both
		// are closed before the move below.
		try (OutputStream stream = Files.newOutputStream(temp);
				PngWriter png = new PngWriter(stream, area.width(), area.height())) {
			png.text("Software", "Selvevel");
			for (long tv = tileV0; tv <= tileV1; tv++) {
				for (int c = 0; c < columns; c++) {
					TileStore.Saved saved = source.tile((int) (tileU0 + c), (int) tv, lod);
					tiles[c] = saved == null ? null : saved.pixels();
					lights[c] = saved == null ? null : saved.blockLight();
				}
				// The image rows this band of tiles covers.
				long rowStart = Math.max(area.y(), tv * TILE);
				// The first and last bands are clipped. For example, y=100 with height 1000 gives
				// 412 rows in band 0.
				int rows = (int) (Math.min(area.y() + area.height(), (tv + 1) * TILE) - rowStart);
				int[][] out = band;
				// Rows are filled in parallel, so finish.row must cope with being called from
				// several threads in no set order.
				IntStream.range(0, rows).parallel().forEach(r -> {
					int[] row = out[r] != null && out[r].length == area.width() ? out[r] : new int[area.width()];
					out[r] = row;
					long gy = rowStart + r;
					// A row index within the tile that stays in 0..511 for negative gy. For
					// example, gy=-1 gives 511.
					int ty = (int) (gy - Math.floorDiv(gy, TILE) * TILE);
					for (int c = 0; c < columns; c++) {
						long tileXStart = (tileU0 + c) * (long) TILE;
						// For example, with x=500 and width 30: tile 0 copies 500..512 to at=0,
						// and tile 1 copies 0..18 to at=12.
						int from = (int) Math.max(0, area.x() - tileXStart);
						int to = (int) Math.min(TILE, area.x() + area.width() - tileXStart);
						int at = (int) (tileXStart + from - area.x());
						int[] tile = tiles[c];
						if (tile == null) {
							// Buffers are reused across bands, so empty stretches must be cleared
							// to transparent.
							Arrays.fill(row, at, at + (to - from), 0);
						} else {
							System.arraycopy(tile, ty * TILE + from, row, at, to - from);
							// Fade toward night, kept lit by the tile's block light.
							if (night > 0) {
								byte[] light = lights[c];
								// A tile without block light fades as if unlit.
								for (int x = from; x < to; x++) row[at + x - from] = NightLook.light(row[at + x - from], light == null ? 0 : lightAt(light, x, ty), night);
							}
						}
					}
					finish.row(row, gy, area.x());
				});
				// The PNG takes rows strictly in order, so they are written one by one after the
				// parallel fill.
				for (int r = 0; r < rows; r++) png.row(out[r], 0);
				// Progress steps once per band. For example, four bands report 0.25, 0.5, 0.75 and
				// 1.
				progress.accept((double) (tv - tileV0 + 1) / (tileV1 - tileV0 + 1));
			}
		} catch (IOException | RuntimeException e) {
			// Any failure removes the temporary file and rethrows, leaving an existing target file
			// as it was.
			Files.deleteIfExists(temp);
			throw e;
		}
		try {
			// An earlier export with the same name is overwritten.
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException | RuntimeException e) {
			Files.deleteIfExists(temp);
			throw e;
		}
	}

	/** The block light at a tile pixel, bilinear off its four neighbors, as {@code 0..1}. */
	private static float lightAt(byte[] light, int x, int y) {
		// A 128×128 grid, one light sample per 4×4 pixels of a 512 tile.
		int edge = 128;
		// Sample centers sit at pixel 1.5, 5.5 and so on. For example, x=6 gives fx=1.125, which
		// blends samples 1 and 2 at 0.125.
		float fx = (x + 0.5f) / 4.0f - 0.5f;
		float fy = (y + 0.5f) / 4.0f - 0.5f;
		int x0 = (int) Math.floor(fx);
		int y0 = (int) Math.floor(fy);
		float tx = fx - x0;
		float ty = fy - y0;
		// Indices are clamped at the grid edge. For example, x=0 gives x0=-1, so both taps read
		// sample 0.
		int xa = Math.max(0, x0);
		int xb = Math.min(edge - 1, x0 + 1);
		int ya = Math.max(0, y0);
		int yb = Math.min(edge - 1, y0 + 1);
		float top = (light[ya * edge + xa] & 0xff) * (1 - tx) + (light[ya * edge + xb] & 0xff) * tx;
		float bottom = (light[yb * edge + xa] & 0xff) * (1 - tx) + (light[yb * edge + xb] & 0xff) * tx;
		return (top * (1 - ty) + bottom * ty) / 255;
	}

	/** Deletes the unfinished exports with that prefix left in a folder. */
	public static void deleteUnfinished(Path folder, String prefix) {
		if (!Files.isDirectory(folder)) return;
		// One failed delete is logged and ends the whole sweep.
		try (Stream<Path> files = Files.list(folder)) {
			for (Path file : files.toList()) {
				String name = file.getFileName().toString();
				// Only temporaries of .png exports match.
				if (name.startsWith(prefix) && name.endsWith(".png.tmp")) Files.deleteIfExists(file);
			}
		} catch (IOException e) {
			Selvevel.LOGGER.warn("Couldn't clear unfinished exports in {}", folder, e);
		}
	}

	/** A {@code 0xAABBGGRR} pixel blended over an opaque {@code 0xAARRGGBB} background color. */
	static int over(int abgr, int argb) {
		int a = abgr >>> 24;
		// Opaque pixels pass through untouched. The background's own alpha is never read.
		if (a == 0xFF) return abgr;
		int br = argb >> 16 & 0xFF;
		int bg = argb >> 8 & 0xFF;
		int bb = argb & 0xFF;
		// For example, red 255 at alpha 128 over red 0 gives 255*128/255=128.
		int r = ((abgr & 0xFF) * a + br * (255 - a)) / 255;
		int g = ((abgr >> 8 & 0xFF) * a + bg * (255 - a)) / 255;
		int b = ((abgr >> 16 & 0xFF) * a + bb * (255 - a)) / 255;
		return 0xFF000000 | b << 16 | g << 8 | r;
	}
}
