package dev.selvevel;

import dev.selvevel.bake.BlockLooks;
import dev.selvevel.data.SeenBlocks;

import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Sees into the caves around the player.
 *
 * <p>A breadth-first flood from the block the player's eyes are in, spreading
 * through open blocks that are in sight of the eyes. Every open block it reaches
 * is marked seen, and so is every solid block in sight next to one, so walls are
 * drawn without being flooded through. What has been seen is kept by
 * {@link dev.selvevel.data.SeenBlocks}.
 *
 * <p>The reach is {@link #RADIUS} blocks about the eyes, and a flood stops once it
 * has visited {@link #MAX_BLOCKS} cells.
 */
final class CaveSight {
    /** The reach, about the player. */
    static final int RADIUS = 24;

    /** The budget: the most cells one flood may visit. */
    static final int MAX_BLOCKS = 60000;

    /** The side of the box a flood may reach across, about the player. */
    private static final int SIZE = RADIUS * 2 + 1;

    /**
     * Direction.values() returns a new array on every call, so it is taken once here and reused by
     * every flood and every cell.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * UNKNOWN must stay 0: the fill at the start of a flood then clears both the kind bits and
     * VISITED, and a read kind can be ORed into the cell.
     */
    private static final byte UNKNOWN = 0;
    private static final byte OPEN = 1;
    private static final byte SOLID = 2;

    /** The bits holding a cell's kind, remembered so each block is read only once. */
    private static final byte KIND = 0b0011;

    /** Entered into a flood, so it is never visited twice. */
    private static final byte VISITED = 0b0100;

    private final ClientLevel level;

    // Allocated once and reused by every flood.
    private final byte[] cells = new byte[SIZE * SIZE * SIZE];
    /**
     * The queue never overflows. Each entry is counted in visited before it is queued, and the
     * loop stops taking cells once visited reaches MAX_BLOCKS. The last cell taken adds at most
     * six more, so at most MAX_BLOCKS + 5 entries are ever queued.
     */
    private final int[] queue = new int[MAX_BLOCKS + DIRECTIONS.length];

    /**
     * Reused for every world read, so reading a block allocates nothing.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    private BlockLooks looks;
    private int eyeX;
    private int eyeY;
    private int eyeZ;

    private int visited;

    CaveSight(ClientLevel level) {
        this.level = level;
    }

    /** How many cells the last flood visited. */
    int visited() {
        return this.visited;
    }

    /**
     * Floods out from the player's eyes and marks what is seen.
     *
     * @return the box of newly seen blocks, as {@code [minX, minY, minZ, maxX, maxY, maxZ]},
     *         with the minimums at {@code Integer.MAX_VALUE} and the maximums at
     *         {@code Integer.MIN_VALUE} when nothing new was seen
     */
    int[] spread(BlockLooks looks, Vec3 eyes, SeenBlocks seen) {
        this.looks = looks;
        this.eyeX = Mth.floor(eyes.x);
        this.eyeY = Mth.floor(eyes.y);
        this.eyeZ = Mth.floor(eyes.z);

        // Cells are placed relative to the eye block, which may have moved since the last flood,
        // so the cached kinds and visited marks are cleared every time.
        Arrays.fill(this.cells, UNKNOWN);

        var box = new int[] {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                             Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};

        int minY = this.level.getMinY();
        int maxY = this.level.getMaxY();
        int horizon = RADIUS * RADIUS;

        int head = 0;
        int tail = 0;

        // The flood starts from the block the eyes are in.
        int start = index(0, 0, 0);
        this.queue[tail++] = start;
        this.cells[start] |= VISITED;
        this.visited = 1;

        // Cells marked visited count against the budget even if they turn out to be out of sight
        // or solid, so a flood can stop with cells still queued.
        while (head < tail && this.visited < MAX_BLOCKS) {
            int cell = this.queue[head++];

            // This undoes index(). With SIZE 49 the start cell is 58824, which gives x 24, z 24
            // and y 24, so all three offsets are 0.
            int x = this.eyeX + cell % SIZE - RADIUS;
            int z = this.eyeZ + cell / SIZE % SIZE - RADIUS;
            int y = this.eyeY + cell / (SIZE * SIZE) - RADIUS;

            reveal(seen, x, y, z, box);

            for (var direction : DIRECTIONS) {
                int nx = x + direction.getStepX();
                int ny = y + direction.getStepY();
                int nz = z + direction.getStepZ();

                // A sphere about the player, not a box.
                int dx = nx - this.eyeX;
                int dy = ny - this.eyeY;
                int dz = nz - this.eyeZ;

                // This test must come before index(): a cell within the sphere is at most RADIUS
                // from the eyes on each axis, so its index stays inside the cells array.
                if (dx * dx + dy * dy + dz * dz > horizon) {
                    continue;
                }

                if (ny < minY || ny > maxY) {
                    continue;
                }

                int next = index(dx, dy, dz);

                if ((this.cells[next] & VISITED) != 0) {
                    continue;
                }

                // The cell is marked visited whether or not it can be seen. Sight depends only on
                // the eyes and the cell, so testing it again from another neighbour would give the
                // same answer.
                this.cells[next] |= VISITED;
                this.visited++;

                // What the eyes cannot see is neither revealed nor spread through,
                // so the flood turns corners rather than passing through walls.
                if (!inSight(eyes, nx, ny, nz)) {
                    continue;
                }

                // A solid block in sight is revealed, but the flood does not
                // spread through it.
                if (solid(next, nx, ny, nz)) {
                    reveal(seen, nx, ny, nz, box);

                    continue;
                }

                this.queue[tail++] = next;
            }
        }

        return box;
    }

    /**
     * The layout runs x fastest, then z, then y, so the strides are 1, SIZE and SIZE * SIZE. For
     * example, (1, 0, 0) is 58825 and (0, 1, 0) is 58824 + 2401.
     */
    private static int index(int dx, int dy, int dz) {
        return ((dy + RADIUS) * SIZE + (dz + RADIUS)) * SIZE + (dx + RADIUS);
    }

    /**
     * Whether nothing solid lies between the eyes and a block, found by a voxel
     * walk from the eyes towards the block's centre.
     */
    private boolean inSight(Vec3 eyes, int tx, int ty, int tz) {
        // The centre rather than a corner: seeing the corner of a block is seeing
        // a diagonal line through air that, in a one-block gap, is not there.
        double dx = tx + 0.5 - eyes.x;
        double dy = ty + 0.5 - eyes.y;
        double dz = tz + 0.5 - eyes.z;

        int x = this.eyeX;
        int y = this.eyeY;
        int z = this.eyeZ;

        int stepX = dx > 0 ? 1 : -1;
        int stepY = dy > 0 ? 1 : -1;
        int stepZ = dz > 0 ? 1 : -1;

        // Each delta is the share of the whole ray needed to cross one block along that axis. The
        // ray runs from 0 at the eyes to 1 at the target's centre. An axis the ray does not move
        // along gets MAX_VALUE, so it is never chosen as the next step.
        double deltaX = dx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx);
        double deltaY = dy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy);
        double deltaZ = dz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);

        // The share of the ray at which it first crosses out of the eye block along each axis.
        double maxX = dx == 0 ? Double.MAX_VALUE : (dx > 0 ? x + 1 - eyes.x : eyes.x - x) * deltaX;
        double maxY = dy == 0 ? Double.MAX_VALUE : (dy > 0 ? y + 1 - eyes.y : eyes.y - y) * deltaY;
        double maxZ = dz == 0 ? Double.MAX_VALUE : (dz > 0 ? z + 1 - eyes.z : eyes.z - z) * deltaZ;

        // Stepped incrementally rather than recomputed: each step moves one block
        // along one axis, so the cell index changes by a signed stride of the grid.
        int cell = index(0, 0, 0);
        int target = index(tx - this.eyeX, ty - this.eyeY, tz - this.eyeZ);

        // These strides must match the layout used by index(). Because the index is linear in x, y
        // and z, it stays right even if the walk leaves the box and later comes back.
        int strideY = stepY * SIZE * SIZE;
        int strideZ = stepZ * SIZE;

        int x0 = this.eyeX - RADIUS;
        int y0 = this.eyeY - RADIUS;
        int z0 = this.eyeZ - RADIUS;

        // A target within the sphere is at most 41 single-axis steps away, since 24 times the
        // square root of 3 is about 41.6. Ninety-six steps leave room to spare, and a walk that
        // never reaches the target counts as not in sight.
        for (int i = 0; i < RADIUS * 4; i++) {
            if (maxX < maxY && maxX < maxZ) {
                x += stepX;
                cell += stepX;
                maxX += deltaX;
            } else if (maxY < maxZ) {
                y += stepY;
                cell += strideY;
                maxY += deltaY;
            } else {
                z += stepZ;
                cell += strideZ;
                maxZ += deltaZ;
            }

            // Inside the box the cells' cached kinds are used. The compare reads
            // as unsigned so the negative side fails in the same compare.
            if (Integer.compareUnsigned(x - x0, SIZE) < 0
                    && Integer.compareUnsigned(y - y0, SIZE) < 0
                    && Integer.compareUnsigned(z - z0, SIZE) < 0) {
                // The target is matched before the solid test, so a solid block is still in sight
                // when nothing else blocks it.
                if (cell == target) {
                    return true;
                }

                if (solid(cell, x, y, z)) {
                    return false;
                }

                continue;
            }

            // Outside the box the world is read directly.
            if (read(x, y, z) == SOLID) {
                return false;
            }
        }

        return false;
    }

    /**
     * Whether a block stops the gaze, read from the world once and then kept in
     * its cell.
     */
    private boolean solid(int cell, int x, int y, int z) {
        // OPEN is nonzero, so an open block is also read from the world only once per flood.
        int kind = this.cells[cell] & KIND;

        if (kind == UNKNOWN) {
            kind = read(x, y, z);
            this.cells[cell] |= kind;
        }

        return kind == SOLID;
    }

    private byte read(int x, int y, int z) {
        int id = this.looks.lookId(this.level.getBlockState(this.pos.set(x, y, z)));

        // An id beyond the kind table counts as open. Only a kind of 1 counts as solid.
        return id < this.looks.kind.length && this.looks.kind[id] == 1 ? SOLID : OPEN;
    }

    /**
     * Marks a block seen and, if it was not seen before, widens the box by it.
     */
    private static void reveal(SeenBlocks seen, int x, int y, int z, int[] box) {
        if (!seen.markSeen(x, y, z)) {
            return;
        }

        // The box grows only for blocks markSeen reports as new, so an unchanged view returns the
        // empty box.
        box[0] = Math.min(box[0], x);
        box[1] = Math.min(box[1], y);
        box[2] = Math.min(box[2], z);
        box[3] = Math.max(box[3], x);
        box[4] = Math.max(box[4], y);
        box[5] = Math.max(box[5], z);
    }
}
