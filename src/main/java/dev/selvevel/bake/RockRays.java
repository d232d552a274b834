package dev.selvevel.bake;

import org.jspecify.annotations.Nullable;

/** Interval arithmetic for rays crossing rock: where a ray band lies inside rock, and which
 *  parts of a packed face piece are left once those intervals are cut out. */
final class RockRays {
	static final int MAX = 4;
	static final int ALL = -1;
	/**
	 * One cut yields at most MAX + 1 parts: a gap before each of up to MAX rock intervals, plus
	 * one after the last.
	 */
	static final int MAX_PIECES = 5;
	private static final double EPS = 1e-9;

	private RockRays() {}

	/** Collects into {@code out} the parts of the cell's ray band covered by rock: the upper half
	 *  from {@code above}, the lower half from {@code south}.  Returns the interval count,
	 *  {@link #ALL} when the whole band is covered, or more than {@link #MAX} on overflow. */
	static int enter(
		double[] out,
		double @Nullable [] above,
		int aboveN,
		double @Nullable [] south,
		int southN,
		int y,
		int z,
		double cot
	) {
		if (aboveN == ALL && southN == ALL) return ALL;
		// Band edges in u = z − y·cot over the cell's corners; y = 0, z = 0, cot = 1 give low −1,
		// middle 0, high 1.
		double low = z - (y + 1) * cot;
		double middle = z + 1 - (y + 1) * cot;
		double high = z + 1 - y * cot;
		int n = clip(out, 0, above, aboveN, low, middle);
		if (n > MAX) return n;
		n = clip(out, n, south, southN, middle, high);
		// One interval spanning the whole band means the band is fully covered.
		if (n == 1 && out[0] <= low + EPS && out[1] >= high - EPS) return ALL;
		return n;
	}

	/** Clips the rock spans to [a, b] and appends them; {@link #ALL} covers the whole range. */
	private static int clip(
		double[] out,
		int n,
		double @Nullable [] span,
		int spanN,
		double a,
		double b
	) {
		if (spanN == ALL) return add(out, n, a, b);
		// add merges only into the last interval, so spans must come in ascending order; stopping
		// once n passes MAX lets the overflow reach the caller.
		for (int k = 0; k < spanN && n <= MAX; k++) {
			double lo = Math.max(span[k * 2], a);
			double hi = Math.min(span[k * 2 + 1], b);
			if (hi - lo > EPS) n = add(out, n, lo, hi);
		}
		return n;
	}

	/** Appends an interval, merging with the previous one when they touch; returns
	 *  {@code MAX + 1} when there is no room left. */
	private static int add(
		double[] out,
		int n,
		double lo,
		double hi
	) {
		if (n > 0 && out[n * 2 - 1] >= lo - EPS) {
			out[n * 2 - 1] = Math.max(out[n * 2 - 1], hi);
			return n;
		}
		// Signals overflow without writing, so out needs room for 2 × MAX doubles.
		if (n == MAX) return MAX + 1;
		out[n * 2] = lo;
		out[n * 2 + 1] = hi;
		return n + 1;
	}

	/** Cuts one packed face piece by the rock intervals, appending the kept parts to
	 *  {@code out} as packed lo/hi words and returning the new end.  With {@code inside} the
	 *  covered parts are kept, otherwise the uncovered ones. */
	static int pieces(
		int[] out,
		int at,
		boolean top,
		int lo,
		int hi,
		double[] rock,
		int rockN,
		int y,
		int z,
		double cot,
		boolean inside
	) {
		if (rockN == 0 || rockN == ALL) {
			// Whole-piece cases: keep the piece when inside and fully covered, or when outside and
			// not covered at all.
			if (inside == (rockN == ALL)) {
				out[at] = lo;
				out[at + 1] = hi;
				at += 2;
			}
			return at;
		}
		double unit = 128.0;
		int a = top ? lo >> 16 & 255 : lo >> 8 & 255;
		int b = top ? hi >> 16 & 255 : hi >> 8 & 255;
		int p = top ? hi >> 8 & 255 : hi >> 16 & 255;
		// For south pieces u falls as y rises, so ua comes from the upper edge b and ub from a;
		// this keeps ua ≤ ub for non-negative cot.
		double ua = top ? z + a / unit - (y + p / unit) * cot : z + p / unit - (y + b / unit) * cot;
		double ub = top ? z + b / unit - (y + p / unit) * cot : z + p / unit - (y + a / unit) * cot;
		boolean touched = false;
		for (int k = 0; k < rockN; k++) {
			if (Math.min(rock[k * 2 + 1], ub) - Math.max(rock[k * 2], ua) > EPS) {
				touched = true;
				break;
			}
		}
		// An untouched piece is passed through exactly, with no quantization.
		if (!touched) {
			if (!inside) {
				out[at] = lo;
				out[at + 1] = hi;
				at += 2;
			}
			return at;
		}
		double cursor = ua;
		for (int k = 0; k < rockN; k++) {
			double r0 = Math.max(ua, rock[k * 2]);
			double r1 = Math.min(ub, rock[k * 2 + 1]);
			if (r1 - r0 <= EPS) continue;
			at = inside ? emit(out, at, top, lo, hi, r0, r1, y, z, p, cot)
				: emit(out, at, top, lo, hi, cursor, r0, y, z, p, cot);
			cursor = Math.max(cursor, r1);
		}
		return inside ? at : emit(out, at, top, lo, hi, cursor, ub, y, z, p, cot);
	}

	/** Quantize a u-interval back to the piece's line, clamped to its own span; empty
	 *  intervals emit nothing. */
	private static int emit(
		int[] out,
		int at,
		boolean top,
		int lo,
		int hi,
		double u0,
		double u1,
		int y,
		int z,
		int p,
		double cot
	) {
		if (u1 - u0 <= EPS) return at;
		double unit = 128.0;
		if (top) {
			int a0 = clamp((int) Math.round((u0 - z + (y + p / unit) * cot) * unit), lo >> 16 & 255, hi >> 16 & 255);
			int a1 = clamp((int) Math.round((u1 - z + (y + p / unit) * cot) * unit), lo >> 16 & 255, hi >> 16 & 255);
			if (a1 <= a0) return at;
			out[at] = lo & ~0xFF0000 | a0 << 16;
			out[at + 1] = hi & ~0xFF0000 | a1 << 16;
		} else {
			// Divides by cot, so south pieces need a nonzero cot.
			int b0 = clamp((int) Math.round(((z + p / unit - u1) / cot - y) * unit), lo >> 8 & 255, hi >> 8 & 255);
			int b1 = clamp((int) Math.round(((z + p / unit - u0) / cot - y) * unit), lo >> 8 & 255, hi >> 8 & 255);
			if (b1 <= b0) return at;
			out[at] = lo & ~0xFF00 | b0 << 8;
			out[at + 1] = hi & ~0xFF00 | b1 << 8;
		}
		return at + 2;
	}

	private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
}
