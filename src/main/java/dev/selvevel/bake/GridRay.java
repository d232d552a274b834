package dev.selvevel.bake;

import org.jspecify.annotations.Nullable;

/**
 * Unit-grid ray walking over a {@link CraftBlocks} footprint in local space. A ray from outside
 * starts at the box's entry face; the first cell is picked a small nudge past the start.
 */
final class GridRay {
    private final int[] size;

    GridRay(CraftBlocks blocks) {
        this.size = new int[]{blocks.sizeX, blocks.sizeY, blocks.sizeZ};
    }

    final int[] cell = new int[3];
    int axis; // axis of the last boundary crossed; 1 when the walk starts without crossing one
    double enter;
    private final double[] o = new double[3], r = new double[3];
    private final int[] step = new int[3];
    private final double[] next = new double[3], delta = new double[3];
    private double end;

    /** Start the walk no earlier than {@code from}; false if the ray misses the footprint. */
    boolean start(double ox, double oy, double oz, double rx, double ry, double rz, double from) {
        double[] o = this.o, r = this.r;
        o[0] = ox; o[1] = oy; o[2] = oz; r[0] = rx; r[1] = ry; r[2] = rz;
        // Slab clipping: t0 is raised to the latest entry face, and t1 is lowered to the earliest
        // exit face.
        double t0 = from, t1 = Double.MAX_VALUE;
        axis = -1;
        for (int a = 0; a < 3; a++) {
            if (Math.abs(r[a]) < 1e-12) {
                // A ray parallel to an axis hits only if its origin lies within that slab, faces
                // included.
                if (o[a] < 0 || o[a] > size[a]) return false;
            } else {
                double ta = -o[a] / r[a], tb = (size[a] - o[a]) / r[a];
                // The axis whose face sets t0 is recorded as the entry axis.
                if (Math.min(ta, tb) > t0) { t0 = Math.min(ta, tb); axis = a; }
                t1 = Math.min(t1, Math.max(ta, tb));
            }
        }
        if (t0 >= t1) return false;
        this.end = t1;
        this.enter = t0;
        if (axis < 0) axis = 1;
        // The 1e-7 nudge picks the cell just inside the entry face rather than the one behind it.
        // The clamp absorbs rounding at the far faces.
        double inside = t0 + 1e-7;
        for (int a = 0; a < 3; a++) {
            this.cell[a] = Math.max(0, Math.min(size[a] - 1, (int) Math.floor(o[a] + r[a] * inside)));
            if (Math.abs(r[a]) < 1e-12) {
                step[a] = 0; next[a] = Double.MAX_VALUE; delta[a] = Double.MAX_VALUE;
            } else {
                step[a] = r[a] > 0 ? 1 : -1;
                // Parameter of the first boundary ahead on this axis; delta is the parameter
                // spacing of later ones.
                next[a] = (cell[a] + (r[a] > 0 ? 1 : 0) - o[a]) / r[a];
                delta[a] = Math.abs(1 / r[a]);
            }
        }
        return true;
    }

    double exit() {
        // The current cell is left at the nearest boundary ahead, but never later than the box
        // exit.
        return Math.min(end, Math.min(next[0], Math.min(next[1], next[2])));
    }

    /** Advance across the next unit boundary; false once past the exit face. */
    boolean next() {
        // Ties go to the higher axis.
        int a = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
        if (next[a] >= end) return false;
        cell[a] += step[a];
        if (cell[a] < 0 || cell[a] >= size[a]) return false;
        enter = next[a];
        next[a] += delta[a];
        axis = a;
        return true;
    }

    static double @Nullable [] invert(double[] l) {
        // l is column-major: l[0..2] is the image of the x axis. The inverse is the adjugate
        // divided by the determinant.
        double a = l[0], b = l[3], c = l[6], d = l[1], e = l[4], f = l[7], g = l[2], h = l[5], i = l[8];
        double det = a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
        if (Math.abs(det) <= 1e-9 || !Double.isFinite(det)) return null; // singular or broken matrix
        double k = 1.0 / det;
        return new double[]{
                (e * i - f * h) * k, (c * h - b * i) * k, (b * f - c * e) * k,
                (f * g - d * i) * k, (a * i - c * g) * k, (c * d - a * f) * k,
                (d * h - e * g) * k, (b * g - a * h) * k, (a * e - b * d) * k};
    }
}
