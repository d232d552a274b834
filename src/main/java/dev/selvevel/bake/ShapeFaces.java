package dev.selvevel.bake;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/** The exposed top and south faces of a block shape's boxes, as packed pieces, cached per
 *  shape array. */
final class ShapeFaces {
	/** Shape coordinates are quantized to 1/UNIT of a block. */
	static final int UNIT = 128;
	static final int FULL_LO = 0;
	/**
	 * Corners run 0..UNIT, so each fits its 8-bit field; FULL_HI holds 128 in all three.
	 */
	static final int FULL_HI = pack(UNIT, UNIT, UNIT);

	/** Packs a corner as x | y << 8 | z << 16. */
	static int pack(int x, int y, int z) { return x | y << 8 | z << 16; }

	/** Whether a piece's plane lies below the block's top (top faces) or short of its south
	 *  edge (south faces). */
	static boolean inset(int hi, boolean top) {
		return (top ? hi >> 8 & 255 : hi >> 16 & 255) < UNIT;
	}

	/** Keyed by the shape array; weak so dropped shapes leave the cache. */
	private static final Map<float[], ShapeFaces> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

	static ShapeFaces of(float[] boxes) {
		// Arrays compare by identity here, so an equal copy gets its own entry. The value keeps no
		// reference to its key array, which would stop the entry from clearing.
		return CACHE.computeIfAbsent(boxes, ShapeFaces::new);
	}

	/** The seen top and south pieces per sun pitch, computed once each. */
	private final Map<Pitch, int[][]> seen = new ConcurrentHashMap<>();

	/**
	 * Compared exactly, so each distinct sin/cos pair computes and keeps its own pieces.
	 */
	private record Pitch(double sin, double cos) {}

	int[][] seen(double sin, double cos) {
		return seen.computeIfAbsent(new Pitch(sin, cos), k -> new int[][]{
			unhidden(this.top, true, sin, cos), unhidden(this.south, false, sin, cos)});
	}

	/** Cuts from each piece the parts shadowed by the shape's own boxes for the given sun
	 *  direction. */
	private int[] unhidden(int[] pieces, boolean top, double sin, double cos) {
		List<int[]> out = new ArrayList<>();
		for (int p = 0; p < pieces.length; p += 2) {
			int lo = pieces[p], hi = pieces[p + 1];
			int k = top ? hi >> 8 & 255 : hi >> 16 & 255;
			// The piece as [x-lo, x-hi, lo, hi] on its plane: z for top faces, y for south faces.
			List<int[]> left = new ArrayList<>(List.of(top
				? new int[]{lo & 255, hi & 255, lo >> 16 & 255, hi >> 16 & 255}
				: new int[]{lo & 255, hi & 255, lo >> 8 & 255, hi >> 8 & 255}));
			for (int[] b : boxBounds) {
				if (top) {
					// Only boxes rising above plane k can shadow it, which also skips the piece's
					// own box. t0 and t1 are ray distances to the box's bottom and top; with k =
					// 64, a box over y 64..128 and z 0..128, and a 45° sun, the shadow covers z
					// −64..128. floor and ceil round the shadow outward.
					if (b[4] <= k) continue;
					double t0 = Math.max(0, (b[1] - k) / sin), t1 = (b[4] - k) / sin;
					subtract(left, b[0], b[3],
						(int) Math.floor(b[2] - t1 * cos),
						(int) Math.ceil(b[5] - t0 * cos));
				} else {
					if (b[5] <= k) continue;
					double t0 = Math.max(0, (b[2] - k) / cos), t1 = (b[5] - k) / cos;
					subtract(left, b[0], b[3],
						(int) Math.floor(b[1] - t1 * sin),
						(int) Math.ceil(b[4] - t0 * sin));
				}
			}
			for (int[] r : left) out.add(top
				? new int[]{pack(r[0], k, r[2]), pack(r[1], k, r[3])}
				: new int[]{pack(r[0], r[2], k), pack(r[1], r[3], k)});
		}
		return flatten(out);
	}

	/** Exposed top and south face pieces as packed lo/hi pairs. */
	final int[] top;
	final int[] south;
	private final int[][] boxBounds;
	/** Packed lo/hi corners of each box. */
	final int[] boxes;
	/** The full top and south faces of the cell minus the parts covered by boxes reaching the
	 *  top or the south edge. */
	final int[] wetTop;
	final int[] wetSouth;
	/** Whether any box cuts into the full top or south face. */
	final boolean wetCut;

	/** Quantizes the boxes and cuts each box's top and south faces by the other boxes covering
	 *  them. */
	private ShapeFaces(float[] shape) {
		int n = shape.length / 6;
		int[][] b = new int[n][6];
		for (int i = 0; i < n; i++)
			for (int k = 0; k < 6; k++)
				b[i][k] = Math.max(0, Math.min(UNIT, Math.round(shape[i * 6 + k] * (float) UNIT)));
		boxes = new int[n * 2];
		boxBounds = b;
		List<int[]> top = new ArrayList<>(), south = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			int[] a = b[i];
			boxes[i * 2] = pack(a[0], a[1], a[2]);
			boxes[i * 2 + 1] = pack(a[3], a[4], a[5]);
			List<int[]> pieces = new ArrayList<>(
				List.of(new int[]{a[0], a[3], a[2], a[5]}));
			for (int j = 0; j < n; j++) {
				// Box j covers box i's top only when it spans height a[4], starting at or below it
				// and ending above it. A box ending exactly there, or an identical box, leaves the
				// top exposed.
				if (j == i || b[j][1] > a[4] || b[j][4] <= a[4]) continue;
				subtract(pieces, b[j][0], b[j][3], b[j][2], b[j][5]);
			}
			for (int[] r : pieces)
				top.add(new int[]{pack(r[0], a[4], r[2]), pack(r[1], a[4], r[3])});
			pieces = new ArrayList<>(List.of(new int[]{a[0], a[3], a[1], a[4]}));
			for (int j = 0; j < n; j++) {
				if (j == i || b[j][2] > a[5] || b[j][5] <= a[5]) continue;
				subtract(pieces, b[j][0], b[j][3], b[j][1], b[j][4]);
			}
			for (int[] r : pieces)
				south.add(new int[]{pack(r[0], r[2], a[5]), pack(r[1], r[3], a[5])});
		}
		this.top = flatten(top);
		this.south = flatten(south);
		List<int[]> wet = new ArrayList<>(List.of(new int[]{FULL_LO, FULL_HI >> 8 & 255, FULL_LO, FULL_HI >> 16 & 255}));
		for (int[] a : b) if (a[4] == UNIT) subtract(wet, a[0], a[3], a[2], a[5]);
		List<int[]> wetTop = new ArrayList<>();
		for (int[] r : wet) wetTop.add(new int[]{pack(r[0], UNIT, r[2]), pack(r[1], UNIT, r[3])});
		this.wetTop = flatten(wetTop);
		wet = new ArrayList<>(List.of(new int[]{FULL_LO, FULL_HI >> 8 & 255, FULL_LO, FULL_HI >> 16 & 255}));
		for (int[] a : b) if (a[5] == UNIT) subtract(wet, a[0], a[3], a[1], a[4]);
		List<int[]> wetSouth = new ArrayList<>();
		for (int[] r : wet) wetSouth.add(new int[]{pack(r[0], r[2], UNIT), pack(r[1], r[3], UNIT)});
		this.wetSouth = flatten(wetSouth);
		wetCut = this.wetTop.length != 2 || this.wetTop[0] != pack(FULL_LO, UNIT, FULL_LO)
			|| this.wetTop[1] != FULL_HI || this.wetSouth.length != 2
			|| this.wetSouth[0] != pack(FULL_LO, FULL_LO, UNIT) || this.wetSouth[1] != FULL_HI;
	}

	/** Removes the rectangle [s0, s1) × [t0, t1) from each piece [lo0, hi0, lo1, hi1],
	 *  splitting what remains into rectangles. */
	private static void subtract(List<int[]> pieces, int s0, int s1, int t0, int t1) {
		List<int[]> left = new ArrayList<>();
		for (int[] r : pieces) {
			// Rectangles are half-open, so rectangles that only share an edge count as disjoint.
			// The cut may extend past the piece; what remains is at most two full-height side
			// strips and two strips over the overlap.
			if (s1 <= r[0] || s0 >= r[1] || t1 <= r[2] || t0 >= r[3]) {
				left.add(r);
				continue;
			}
			if (r[0] < s0) left.add(new int[]{r[0], s0, r[2], r[3]});
			if (s1 < r[1]) left.add(new int[]{s1, r[1], r[2], r[3]});
			int m0 = Math.max(r[0], s0), m1 = Math.min(r[1], s1);
			if (r[2] < t0) left.add(new int[]{m0, m1, r[2], t0});
			if (t1 < r[3]) left.add(new int[]{m0, m1, t1, r[3]});
		}
		pieces.clear();
		pieces.addAll(left);
	}

	private static int[] flatten(List<int[]> pairs) {
		int[] out = new int[pairs.size() * 2];
		for (int i = 0; i < pairs.size(); i++) {
			out[i * 2] = pairs.get(i)[0];
			out[i * 2 + 1] = pairs.get(i)[1];
		}
		return out;
	}
}
