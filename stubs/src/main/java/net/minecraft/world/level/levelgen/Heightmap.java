// Stand-in for the host class net.minecraft.world.level.levelgen.Heightmap.
package net.minecraft.world.level.levelgen;

import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * For each of a chunk's 256 columns (index x + z * 16), one above the highest block the type counts,
 * stored as that Y minus the chunk's minimum Y (0 = nothing counted in the column).
 */
public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final SimpleBitStorage data;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        this.data = new SimpleBitStorage(Mth.ceillog2(chunk.getHeight() + 1), 256);
    }

    /** Works out the given heightmaps of a chunk from its blocks. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        for (Types type : types) {
            Heightmap map = chunk.getOrCreateHeightmapUnprimed(type);
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) map.recompute(x, z);
        }
    }

    private void recompute(int x, int z) {
        int top = chunk.getMinY();
        for (int y = chunk.getMaxY(); y >= chunk.getMinY(); y--) {
            if (type.isOpaque().test(chunk.getBlockState(x, y, z))) {
                top = y + 1;
                break;
            }
        }
        setHeight(x, z, top);
    }

    /** Follows a block put at (x, y, z) in chunk-local x and z; true when the height changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y < first - 1) return false;
        if (type.isOpaque().test(state)) {
            if (y >= first) {
                setHeight(x, z, y + 1);
                return true;
            }
            return false;
        }
        if (y == first - 1) {
            recompute(x, z);
            return getFirstAvailable(x, z) != first;
        }
        return false;
    }

    private void setHeight(int x, int z, int y) {
        data.set(x + z * 16, y - chunk.getMinY());
    }

    public int getFirstAvailable(int x, int z) {
        return data.get(x + z * 16) + chunk.getMinY();
    }

    public void setRawData(ChunkAccess chunk, Types type, long[] raw) {
        long[] own = data.getRaw();
        if (raw.length == own.length) System.arraycopy(raw, 0, own, 0, raw.length);
        else primeHeightmaps(chunk, Set.of(type));
    }

    public long[] getRawData() {
        return data.getRaw();
    }

    public enum Types {
        WORLD_SURFACE_WG(s -> !s.isAir()),
        WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR_WG(Types::blocksMotion),
        OCEAN_FLOOR(Types::blocksMotion),
        MOTION_BLOCKING(s -> blocksMotion(s) || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(s -> (blocksMotion(s) || !s.getFluidState().isEmpty()) && !s.is(BlockTags.LEAVES));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        private static boolean blocksMotion(BlockState state) {
            // Uses the block's collision flag alone, whereas the game asks
            // BlockState.blocksMotion, which depends on the state being solid and excludes cobweb
            // and bamboo sapling.
            return state.getBlock().properties().hasCollision();
        }

        public Predicate<BlockState> isOpaque() {
            return opaque;
        }

        public String getSerializationKey() {
            return name();
        }

        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
