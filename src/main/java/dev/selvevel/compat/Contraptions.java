/*
 * Shows Create contraptions as map bodies by reading each contraption entity through reflection.
 * `ready` looks up the classes and methods once and caches the result; `bodies` wraps each live
 * contraption entity in a `Moving`. `Moving.read` packs the contraption's block map into a grid
 * anchored at its minimum corner, and `Moving.pose` turns that corner and its unit neighbours into
 * world space. The static `failed` flag stops all reading after a missing API, while `warned`
 * keeps per-contraption failures to a single log line.
 */
package dev.selvevel.compat;

import dev.selvevel.Selvevel;
import dev.selvevel.bake.BlockLooks;
import dev.selvevel.bake.CraftBlocks;
import dev.selvevel.craft.Body;
import dev.selvevel.data.Copycats;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Create's contraptions as map bodies. The client already holds each contraption entity with its
/// blocks, and `toGlobalVector` turns a point of the contraption into world coordinates at a
/// partial tick. Everything is reached by name, so Create stays optional.
public final class Contraptions {

    private Contraptions() {}

    private static boolean started;
    private static boolean failed;
    /**
     * The contraption entity class; `bodies` uses it to pick contraptions out of all rendered
     * entities.
     */
    private static Class<?> entityType;
    private static boolean warned;

    private static Method contraption;
    private static Method blocks;
    private static Method toGlobal;
    /**
     * Null when Create lacks the method; then Copycat materials are not painted, but blocks are
     * still read.
     */
    private static @Nullable Method blockEntity;

    /**
     * Later calls just return the cached answer, so the reflective lookup runs only once.
     */
    private static boolean ready() {
        // Looked up once; a missing class or a failed lookup stays failed for the session.
        if (started) return !failed;
        started = true;
        try {
            entityType =
                Class.forName("com.simibubi.create.content.contraptions.AbstractContraptionEntity");
            Class<?> structure =
                Class.forName("com.simibubi.create.content.contraptions.Contraption");
            contraption = entityType.getMethod("getContraption");
            blocks = structure.getMethod("getBlocks");
            toGlobal = entityType.getMethod("toGlobalVector", Vec3.class, float.class);
            String blockEntityName = "getBlockEntityClientSide";
            // This method is optional, so its absence is caught here and doesn't fail the whole
            // lookup.
            try {
                blockEntity = structure.getMethod(blockEntityName, BlockPos.class);
            } catch (NoSuchMethodException absent) {
                blockEntity = null;
            }
        } catch (ClassNotFoundException absent) {
            // Create isn't installed: fail quietly, without the warning that `fail` logs.
            failed = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            fail(e);
        }
        return !failed;
    }

    /**
     * Sets `failed`, which both `Moving` methods check first, and logs only on the first call.
     */
    private static void fail(Throwable e) {
        if (!failed) {
            failed = true;
            Selvevel.LOGGER.warn("Couldn't read Create's contraptions; they won't show on the map", e);
        }
    }

    /// Every contraption entity the client holds that isn't removed. A train carriage keeps its
    /// carriage id; other contraptions use their entity's UUID.
    public static List<Body> bodies(ClientLevel level) {
        // Nothing is listed until `ready` has succeeded, so `Moving` always finds its methods set.
        if (!ready()) return List.of();
        List<Body> result = new ArrayList<>();
        for (Entity entity : level.entitiesForRendering()) {
            if (entityType.isInstance(entity) && !entity.isRemoved()) {
                // When `CreateTrains.craftId` gives a UUID, it is used in place of the entity's
                // own.
                UUID carriage = CreateTrains.craftId(entity);
                result.add(new Moving(carriage != null ? carriage : entity.getUUID(), entity));
            }
        }
        return result;
    }

    /// One contraption entity as a body.
    private record Moving(UUID id, Entity entity) implements Body {

        @Override
        public @Nullable Blocks read(BlockLooks looks) {
            if (failed) return null;
            try {
                Object held = contraption.invoke(entity);
                if (held == null) return null;
                if (!(blocks.invoke(held) instanceof Map<?, ?> structure)
                    || structure.isEmpty()) return null;

                // The bounds start inverted, and the map was checked to be non-empty, so each is
                // set by the first key.
                int min0 = Integer.MAX_VALUE, min1 = Integer.MAX_VALUE, min2 = Integer.MAX_VALUE;
                int max0 = Integer.MIN_VALUE, max1 = Integer.MIN_VALUE, max2 = Integer.MIN_VALUE;
                for (Object key : structure.keySet()) {
                    BlockPos offset = (BlockPos) key;
                    min0 = Math.min(min0, offset.getX());
                    min1 = Math.min(min1, offset.getY());
                    min2 = Math.min(min2, offset.getZ());
                    max0 = Math.max(max0, offset.getX());
                    max1 = Math.max(max1, offset.getY());
                    max2 = Math.max(max2, offset.getZ());
                }

                // Contraptions with a bounding box over 2^22 blocks are skipped.
                int sx = max0 - min0 + 1, sy = max1 - min1 + 1, sz = max2 - min2 + 1;
                // The product is taken as a long so that huge sizes can't overflow. For example,
                // 128×64×512 is exactly 2^22 and passes, but one more layer is skipped.
                if ((long) sx * sy * sz > 1L << 22) return null;

                int[] states = CraftBlocks.empty(sx, sy, sz);
                Int2IntOpenHashMap paint = new Int2IntOpenHashMap();

                for (Map.Entry<?, ?> entry : structure.entrySet()) {
                    BlockPos offset = (BlockPos) entry.getKey();
                    BlockState state = ((StructureTemplate.StructureBlockInfo) entry.getValue()).state();
                    if (state.isAir()) continue;
                    // Offsets are made relative to the minimum corner. For example, with min0 =
                    // -3, a block at x = -3 lands in column 0.
                    int index = CraftBlocks.index(sx, sz,
                        offset.getX() - min0, offset.getY() - min1, offset.getZ() - min2);

                    // Air was skipped above, so those cells keep the value `CraftBlocks.empty`
                    // gave them.
                    states[index] = Block.BLOCK_STATE_REGISTRY.getId(state);

                    // A Copycat block is painted with the material it wears.
                    if (Copycats.INSTALLED && blockEntity != null && state.hasBlockEntity()
                        && blockEntity.invoke(held, offset) instanceof BlockEntity inside) {
                        BlockState material = Copycats.material(inside);
                        if (material != null) {
                            paint.put(index, Block.BLOCK_STATE_REGISTRY.getId(material));
                        }
                    }
                }
                // The minimum corner is returned with the grid, so grid cell (0,0,0) can be placed
                // back at contraption offset min.
                return new Blocks(new CraftBlocks(sx, sy, sz, states, paint), new int[] {min0, min1, min2});
            } catch (LinkageError e) {
                // The API is gone: stop reading contraptions for good.
                fail(e);
                return null;
            } catch (ReflectiveOperationException | RuntimeException e) {
                skip(e);
                return null;
            }
        }

        @Override
        public boolean pose(int[] origin, float partialTick, double[] out) {
            if (failed) return false;
            try {
                // The origin and its three unit neighbours, turned into world coordinates.
                double[] g = new double[12];
                // The points go in this order: i = 0 is the origin, i = 1 is origin+x, i = 2 is
                // origin+y and i = 3 is origin+z.
                for (int i = 0; i < 4; i++) {
                    int x = origin[0] + (i == 1 ? 1 : 0);
                    int y = origin[1] + (i == 2 ? 1 : 0);
                    int z = origin[2] + (i == 3 ? 1 : 0);
                    Vec3 point = (Vec3) toGlobal.invoke(entity, new Vec3(x, y, z), partialTick);
                    g[i * 3] = point.x;
                    g[i * 3 + 1] = point.y;
                    g[i * 3 + 2] = point.z;
                }
                // World origin followed by the three world axes.
                System.arraycopy(g, 0, out, 0, 3);
                // Each axis is its neighbour minus the origin. For example, out[4] = g[4] - g[1]
                // is the y part of the world x-axis. `out` needs room for 12 values.
                for (int i = 3; i < 12; i++) out[i] = g[i] - g[i % 3];
                return true;
            } catch (LinkageError e) {
                fail(e);
                return false;
            } catch (ReflectiveOperationException | RuntimeException e) {
                skip(e);
                return false;
            }
        }
    }

    /// Skips one contraption that couldn't be read; only the first such failure is logged.
    private static void skip(Exception e) {
        // `failed` is not set here, so other contraptions keep being read after one bad one.
        if (!warned) {
            warned = true;
            Selvevel.LOGGER.warn("Couldn't read a Create contraption; skipping it", e);
        }
    }
}
