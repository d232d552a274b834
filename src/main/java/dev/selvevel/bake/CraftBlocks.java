package dev.selvevel.bake;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

/**
 * A model whose cells are whole blocks, kept as block state ids, with copycat materials per cell.
 */
public final class CraftBlocks {

    public final int sizeX, sizeY, sizeZ;

    /** Block state ids, 0 being air. */
    final int[] states;

    /** Material per cell, for the cells that hold copycats. */
    final Int2IntMap copycats;

    public CraftBlocks(int sizeX, int sizeY, int sizeZ, int[] states, Int2IntMap copycats) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.states = states;
        this.copycats = copycats;
    }

    /** Blocks of the given size, all of them air. */
    public static int[] empty(int sizeX, int sizeY, int sizeZ) {
        // Java zero-fills the array, so every cell starts as air. The product must fit in an int.
        return new int[sizeX * sizeY * sizeZ];
    }

    public static int index(int sizeX, int sizeZ, int x, int y, int z) {
        // x varies fastest, then z, then y. For sizeX 4 and sizeZ 3, cell (1, 2, 1) is (2*3+1)*4+1
        // = 29.
        return (y * sizeZ + z) * sizeX + x;
    }

    /** The state at a cell. */
    public int state(int index) {
        return states[index];
    }

    /** The material of the copycat at a cell, or 0 where it is not one. */
    public int copycat(int index) {
        return copycats.getOrDefault(index, 0);
    }

    /** Every block state and copycat material present, air excluded. */
    public IntSet ids() {
        IntOpenHashSet set = new IntOpenHashSet();
        // Only changes between neighbouring cells are added, which skips long runs cheaply. The
        // set removes any remaining duplicates.
        for (int i = 0, last = 0; i < states.length; i++) {
            if (states[i] != last) set.add(last = states[i]);
        }
        set.addAll(copycats.values());
        // Air gets added wherever it follows another id, and copycat values may be 0.
        set.remove(0);
        return set;
    }

    public int volume() {
        return states.length;
    }

    /** The look of a cell, from its copycat material where it has one, else from its state id. */
    int look(BlockLooks looks, int index) {
        int id = states[index];
        // Air, or a model with no copycats, needs no map lookup.
        if (id == 0 || copycats.isEmpty()) return looks.ensure(id);
        int material = copycats.getOrDefault(index, 0);
        return material == 0 ? looks.ensure(id) : looks.copycat(id, material);
    }

    /** The world box of these cells under a pose, built by transforming every corner. */
    public double[] box(double[] pose) {
        // Bounds start inverted, so the first corner sets both min and max.
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int c = 0; c < 8; c++) {
            // Bits 0, 1 and 2 of c choose the low or high end on x, y and z.
            double x = (c & 1) * sizeX, y = (c >> 1 & 1) * sizeY, z = (c >> 2 & 1) * sizeZ;
            for (int a = 0; a < 3; a++) {
                // The pose holds at least 12 values: a translation, then the x, y and z axis
                // vectors.
                double w = pose[a] + pose[3 + a] * x + pose[6 + a] * y + pose[9 + a] * z;
                box[a] = Math.min(box[a], w);
                box[3 + a] = Math.max(box[3 + a], w);
            }
        }
        return box;
    }

    /** Whether two models have the same size and copycats and every cell looks the same. */
    public boolean looksLike(CraftBlocks other, BlockLooks looks) {
        // Copycat materials must match exactly. Only plain states are compared by look.
        if (sizeX != other.sizeX || sizeY != other.sizeY || sizeZ != other.sizeZ
                || !copycats.equals(other.copycats)) {
            return false;
        }
        for (int i = 0; i < states.length; i++) {
            // Equal ids skip the look comparison.
            if (states[i] != other.states[i] && !looks.sameLook(states[i], other.states[i])) return false;
        }
        return true;
    }
}
