/*
 * Finds Sable sub-levels (ships) through reflection and turns each one into a Body. Each Body's
 * blocks are copied out of the plot chunks, and its placement comes from the ship's pose. ready()
 * resolves every method once, and holds, bodies and the Ship methods all depend on it and on the
 * shared failed flag, so a linkage failure anywhere switches everything off, including ships
 * already handed out. container() caches the container per level and clears the edit counts
 * whenever it fetches a new one. edited() bumps a per-plot count that bodies() copies into each
 * Ship, so version() moves on block edits. Other reflective or runtime errors drop only the one
 * ship or call through skip(), which logs at most once.
 */
package dev.selvevel.compat;

import dev.selvevel.Selvevel;
import dev.selvevel.bake.BlockLooks;
import dev.selvevel.bake.CraftBlocks;
import dev.selvevel.craft.Body;
import dev.selvevel.data.Copycats;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Create Aeronautics' ships. Their blocks live in Sable's plot space, not where they appear on
 * screen, so they have to be found in {@code SubLevelContainer} and placed by their pose. Sable is
 * reached only by reflection, so its absence or a changed API just leaves ships off the map.
 *
 * <p>The blocks are read through the client level's chunks at each ship's plot bounds.
 */
public final class SubLevels {
    /**
     * Set before the lookup is tried, so a lookup that fails is never retried.
     */
    private static boolean started;
    // Sable absent, or it broke once: either way, stay quiet about it from now on.
    private static boolean failed;
    /**
     * Shared by every skip() call, so only the first per-ship failure of the session is logged.
     */
    private static boolean warned;
    /**
     * These handles are assigned only in ready(), and the code that invokes them runs only after
     * ready() has returned true.
     */
    private static Method getContainer;
    private static Method inBounds;
    private static Method all;
    private static Method uniqueId;
    private static Method removed;
    private static Method plot;
    private static Method logicalPose;
    private static Method renderPose;
    private static @Nullable Method finalized;
    private static Method plotSize;
    private static Method bounds;
    /**
     * Filled in the order minX, minY, minZ, maxX, maxY, maxZ, which is the index order Ship's box
     * array relies on.
     */
    private static final Method[] CORNER = new Method[6];
    private static Method transform;
    private static @Nullable Held held;

    /**
     * The container and its plot size, cached for one client level. Held weakly so a dead level
     * and its container can be collected.
     */
    private record Held(WeakReference<ClientLevel> level, WeakReference<Object> container, int plotBits) {}

    /** Edit counts per plot, as reported through {@link #edited}; cleared when the container changes. */
    private static final Long2IntMap EDITS = new Long2IntOpenHashMap();

    private SubLevels() {}

    /**
     * A missing Sable class turns the compat off silently, while any other lookup error is logged
     * once through fail(); from then on this returns false.
     */
    private static boolean ready() {
        if (!started) {
            started = true;
            try {
                Class<?> containers = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer");
                Class<?> ship = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel");
                Class<?> pose = Class.forName("dev.ryanhcode.sable.companion.math.Pose3dc");
                Class<?> box = Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3ic");
                getContainer = containers.getMethod("getContainer", ClientLevel.class);
                inBounds = containers.getMethod("inBounds", int.class, int.class);
                all = containers.getMethod("getAllSubLevels");
                uniqueId = ship.getMethod("getUniqueId");
                removed = ship.getMethod("isRemoved");
                plot = ship.getMethod("getPlot");
                logicalPose = ship.getMethod("logicalPose");
                renderPose = Class.forName("dev.ryanhcode.sable.sublevel.ClientSubLevel").getMethod("renderPose", float.class);
                // Optional: without it, every ship reported is treated as ready to read.
                try {
                    // Looked up on the class that declares renderPose, the client ship class,
                    // because bodies() only invokes it on ships of that class.
                    finalized = renderPose.getDeclaringClass().getMethod("isFinalized");
                } catch (NoSuchMethodException ignored) {
                    finalized = null;
                }
                plotSize = containers.getMethod("getLogPlotSize");
                // Resolved on whatever type getPlot returns, so the plot class never has to be
                // named.
                bounds = plot.getReturnType().getMethod("getBoundingBox");
                String[] corners = {"minX", "minY", "minZ", "maxX", "maxY", "maxZ"};
                for (int i = 0; i < 6; i++) {
                    CORNER[i] = box.getMethod(corners[i]);
                }
                transform = pose.getMethod("transformPosition", Vec3.class);
            } catch (ClassNotFoundException e) {
                failed = true;   // No Sable: stay off quietly.
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                fail(e);
            }
        }
        return !failed;
    }

    /**
     * Only the first failure is logged; because Ship.read and Ship.pose check failed, ships found
     * earlier also stop working.
     */
    private static void fail(Throwable e) {
        if (!failed) {
            failed = true;
            Selvevel.LOGGER.warn("Couldn't read Sable's sub-levels; Create Aeronautics ships won't show on the map", e);
        }
    }

    private static void skip(Exception e) {
        if (!warned) {
            warned = true;
            Selvevel.LOGGER.warn("Couldn't read a Sable sub-level; skipping it", e);
        }
    }

    /**
     * The cached container is reused only when the level is the same object and the container has
     * not been collected; otherwise Sable is asked again. A null container is not cached, so the
     * next call asks again.
     */
    private static @Nullable Object container(ClientLevel level) throws ReflectiveOperationException {
        Held last = held;
        if (last != null && last.level.get() == level) {
            Object container = last.container.get();
            if (container != null) {
                return container;
            }
        }
        Object container = getContainer.invoke(null, level);
        if (container != null) {
            // The plot size is kept as a shift count that turns chunk coordinates into plot
            // coordinates. EDITS is cleared because its plot keys belonged to the previous
            // container.
            held = new Held(new WeakReference<>(level), new WeakReference<>(container), (Integer) plotSize.invoke(container));
            EDITS.clear();
        }
        return container;
    }

    /** Whether this chunk lies in Sable's plot space. */
    public static boolean holds(ClientLevel level, int chunkX, int chunkZ) {
        if (!ready()) {
            return false;
        }
        try {
            Object container = container(level);
            return container != null && (Boolean) inBounds.invoke(container, chunkX, chunkZ);
        } catch (LinkageError e) {
            fail(e);
            return false;
        } catch (ReflectiveOperationException | RuntimeException e) {
            skip(e);
            return false;
        }
    }

    /**
     * Record a block change in a plot chunk. Keyed by the plot the chunk belongs to, so an edit
     * only counts for the ship in that plot.
     */
    public static void edited(int chunkX, int chunkZ) {
        // Edits reported before any container has been cached are dropped. With plotBits 3, chunk
        // (17, -9) shifts to plot (2, -2), because an arithmetic shift floors negative values.
        Held last = held;
        if (last != null) {
            long key = plotKey(chunkX >> last.plotBits, chunkZ >> last.plotBits);
            // A missing key reads as 0, so the first edit to a plot stores 1.
            EDITS.put(key, EDITS.get(key) + 1);
        }
    }

    private static long plotKey(int plotX, int plotZ) {
        // Plot X goes in the high 32 bits and plot Z in the low 32 bits; the mask stops a negative
        // Z from sign-extending over X, so (1, -1) becomes 0x00000001FFFFFFFF.
        return ((long) plotX << 32) | (plotZ & 0xFFFFFFFFL);
    }

    /**
     * The ships in the level, each with its plot bounds. Empty if Sable is absent or broken.
     */
    public static List<Body> bodies(ClientLevel level) {
        if (!ready()) {
            return List.of();
        }
        try {
            Object container = container(level);
            // A container result that is not a list is treated the same as having no ships.
            if (container == null || !(all.invoke(container) instanceof List<?> ships) || ships.isEmpty()) {
                return List.of();
            }
            var bodies = new ArrayList<Body>();
            for (Object ship : ships) {
                try {
                    // Skips nulls, ships that are not client ships, ships that are removed, and
                    // ships that report themselves as unfinished.
                    if (ship == null || !renderPose.getDeclaringClass().isInstance(ship)
                            || (Boolean) removed.invoke(ship)
                            // Only live client ships that are finalized, where Sable tells.
                            || (finalized != null && !((Boolean) finalized.invoke(ship)))) {
                        continue;
                    }
                    Object box = bounds.invoke(plot.invoke(ship));
                    int[] corners = new int[6];
                    for (int i = 0; i < 6; i++) {
                        corners[i] = (Integer) CORNER[i].invoke(box);
                    }
                    // Any axis whose minimum exceeds its maximum marks an empty box, and no Body
                    // is made for it.
                    if (corners[0] > corners[3] || corners[1] > corners[4] || corners[2] > corners[5]) {
                        continue;
                    }
                    if (uniqueId.invoke(ship) instanceof UUID id) {
                        // Block to chunk, then chunk to plot.
                        Held last = held;
                        // With minX 130, minZ -40 and bits 3, the chunk is (8, -3) and the plot is
                        // (1, -1), the same key edited() builds for any chunk in that plot.
                        int bits = last == null ? 0 : last.plotBits;
                        bodies.add(new Ship(id, ship, level, corners, EDITS.get(plotKey(
                                (corners[0] >> 4) >> bits, (corners[2] >> 4) >> bits))));
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    skip(e);
                }
            }
            return bodies;
        } catch (LinkageError e) {
            fail(e);
            return List.of();
        } catch (ReflectiveOperationException | RuntimeException e) {
            skip(e);
            return List.of();
        }
    }

    /** One ship, read from Sable and from the plot chunks its blocks sit in. */
    private record Ship(UUID id, Object ship, ClientLevel level, int[] box, int edits) implements Body {
        /**
         * Changes when the bounds change or an edit lands in the ship's plot, since block updates
         * can leave the bounds identical.
         */
        @Override
        public long version() {
            // Each edit raises the version by one, while a change of bounds shifts it through the
            // scaled array hash.
            return (31L * Arrays.hashCode(box)) + edits;
        }

        @Override
        public Body.@Nullable Blocks read(BlockLooks looks) {
            if (SubLevels.failed) {
                return null;   // Sable broke since the ship was found
            }
            int x0 = box[0];
            int y0 = box[1];
            int z0 = box[2];
            // Bounds are inclusive, so min 0 and max 15 give a size of 16.
            int sx = box[3] - x0 + 1;
            int sy = box[4] - y0 + 1;
            int sz = box[5] - z0 + 1;
            // Too large to read.
            if ((long) sx * sy * sz > 4194304L) {
                return null;
            }
            try {
                int[] states = CraftBlocks.empty(sx, sy, sz);
                Int2IntOpenHashMap map = new Int2IntOpenHashMap();
                BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                // Walks every chunk column the x and z bounds touch; the shift by 4 floors, so
                // negative coordinates map to the right chunk.
                for (int cx = x0 >> 4; cx <= box[3] >> 4; cx++) {
                    for (int cz = z0 >> 4; cz <= box[5] >> 4; cz++) {
                        LevelChunk chunk = level.getChunk(cx, cz);
                        LevelChunkSection[] sections = chunk.getSections();
                        for (int s = 0; s < sections.length; s++) {
                            LevelChunkSection section = sections[s];
                            // This is the block y of the section's lowest layer, so each section
                            // covers bottom to bottom + 15.
                            int bottom = chunk.getSectionYFromSectionIndex(s) << 4;
                            // Sections that are absent, all air or entirely outside the box's y
                            // range are passed over without being scanned.
                            if (section == null || section.hasOnlyAir() || bottom > box[4] || bottom + 15 < y0) {
                                continue;
                            }
                            // The three loops are clamped to where this section overlaps the box.
                            for (int y = Math.max(y0, bottom); y <= Math.min(box[4], bottom + 15); y++) {
                                for (int z = Math.max(z0, cz << 4); z <= Math.min(box[5], (cz << 4) + 15); z++) {
                                    for (int x = Math.max(x0, cx << 4); x <= Math.min(box[3], (cx << 4) + 15); x++) {
                                        // Masking with 15 gives the local coordinate even for
                                        // negatives, so -1 maps to 15.
                                        BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
                                        // Air is left as CraftBlocks.empty filled the cell.
                                        if (state.isAir()) {
                                            continue;
                                        }
                                        int index = CraftBlocks.index(sx, sz, x - x0, y - y0, z - z0);
                                        states[index] = Block.BLOCK_STATE_REGISTRY.getId(state);
                                        // Copycats show their material.
                                        if (Copycats.INSTALLED && state.hasBlockEntity()) {
                                            // The states array keeps the copycat block itself,
                                            // while its material goes into the side map under the
                                            // same cell index.
                                            var material = Copycats.material(chunk.getBlockEntity(pos.set(x, y, z)));
                                            if (material != null) {
                                                map.put(index, Block.BLOCK_STATE_REGISTRY.getId(material));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The box minimum is returned as the origin the cell indices are counted from.
                return new Body.Blocks(new CraftBlocks(sx, sy, sz, states, map), new int[] {x0, y0, z0});
            } catch (RuntimeException e) {
                skip(e);
                return null;
            }
        }

        @Override
        public boolean pose(int[] min, float partialTick, double[] out) {
            if (SubLevels.failed) {
                return false;
            }
            try {
                // A partial tick of 1 or more takes the logical pose; anything lower takes the
                // interpolated render pose.
                Object pose = partialTick >= 1.0F
                        ? logicalPose.invoke(ship)
                        : renderPose.invoke(ship, partialTick);
                double[] points = new double[12];
                // Transforms the min corner plus the points one block along x, y and z, giving the
                // origin and three axis ends.
                for (int i = 0; i < 4; i++) {
                    Vec3 p = (Vec3) transform.invoke(pose, new Vec3(
                            min[0] + (i == 1 ? 1 : 0),
                            min[1] + (i == 2 ? 1 : 0),
                            min[2] + (i == 3 ? 1 : 0)));
                    points[i * 3] = p.x;
                    points[i * 3 + 1] = p.y;
                    points[i * 3 + 2] = p.z;
                }
                // out receives the world origin in slots 0 to 2 and then each axis as end minus
                // origin. For example, out[4] = points[4] - points[1] is the y part of the x axis,
                // so out needs at least 12 slots.
                System.arraycopy(points, 0, out, 0, 3);
                for (int i = 3; i < 12; i++) {
                    out[i] = points[i] - points[i % 3];
                }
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
}
