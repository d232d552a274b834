package dev.selvevel.bake;

import dev.selvevel.Selvevel;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The look of every block state: its kind, colours, tint, light, spawn rules
 * and shape. A state's look is worked out the first time it is asked for.
 * Filled copycats get looks of their own at ids past the registry.
 */
public abstract class Looks {
    /**
     * Kinds a look can take, stored in kind; NOT_YET is kept apart from them so a look not worked
     * out is never mistaken for AIR.
     */
    public static final byte AIR = 0;
    public static final byte SOLID = 1;
    /** A fluid other than lava, without collision. */
    public static final byte WATER = 2;
    /** Lava, without collision. */
    public static final byte LAVA = 3;
    /** A see-through solid. */
    public static final byte GLASS = 4;
    /** A block without collision that holds no fluid. */
    public static final byte PLANT = 5;

    public static final byte TINT_NONE = 0;
    public static final byte TINT_GRASS = 1;
    public static final byte TINT_FOLIAGE = 2;
    public static final byte TINT_DRY_FOLIAGE = 3;
    public static final byte TINT_WATER = 4;

    /** The kind of a look not worked out yet. */
    protected static final byte NOT_YET = -1;

    /**
     * Acquire/release access to the elements of {@link #kind}; a kind stored
     * with release publishes the rest of that look.
     */
    protected static final VarHandle KINDS = MethodHandles.arrayElementVarHandle(byte[].class);

    /** Indexed by block state id; ids past the registry are filled copycats. */
    public final byte[] kind;
    public final byte[] tint;
    public final byte[] emission;

    public final int[] top, topTinted;
    public final float[] topTintWeight;
    public final int[] side, sideTinted;
    public final float[] sideTintWeight;
    public final int[] constantTint;

    public final boolean[] spawnOn, spawnIn;

    /** 0 draws as a full block; other values index {@link #shapes}. */
    public final int[] shape;
    /**
     * Index 0 is the empty array that draws as a full block. The array is grown and published
     * again as shapes are added, so it can be longer than the number of shapes recorded; slots
     * past that are null.
     */
    public volatile float[][] shapes = {{}};
    /**
     * Filled lazily and without a lock, so two threads may each build the same faces and the later
     * store wins. Its length follows shapes when a higher index is asked for.
     */
    private volatile @Nullable ShapeFaces @Nullable [] faces;
    /** The id of the water block a shaped state holds, or -1. */
    public final int[] wetShape;

    /**
     * Room for 16384 filled copycats past the registry, given only when the subclass sizes the
     * arrays for it.
     */
    protected static final int COPYCAT_LOOKS = 1 << 14;
    protected final int registrySize;
    /**
     * Keyed by copycat id in the high 32 bits and material id in the low 32.
     */
    private final Map<Long, Integer> copycatIds = new ConcurrentHashMap<>();
    private final AtomicInteger copycatCount = new AtomicInteger();
    private volatile boolean warnedCopycats;
    /**
     * These maps and the list are plain collections, so work has to run one state at a time;
     * TableLooks does this by calling it under its lock.
     */
    private final Map<VoxelShape, Integer> shapeByVoxels = new IdentityHashMap<>();
    private final Map<String, Integer> shapeByBoxes = new HashMap<>();
    private final List<float[]> shapeList = new ArrayList<>(List.of(new float[0]));
    private boolean warnedShape;
    /** Past this many boxes a shape is taken from its bounds alone. */
    private static final int MAX_BOXES = 16;

    /**
     * size is at least registrySize; ids from registrySize up are copycat slots, which start at 0
     * (AIR) until addCopycat fills them.
     */
    protected Looks(int registrySize, int size) {
        this.registrySize = registrySize;
        kind = new byte[size];
        tint = new byte[size];
        emission = new byte[size];
        top = new int[size];
        topTinted = new int[size];
        topTintWeight = new float[size];
        side = new int[size];
        sideTinted = new int[size];
        sideTintWeight = new float[size];
        constantTint = new int[size];
        spawnOn = new boolean[size];
        spawnIn = new boolean[size];
        shape = new int[size];
        wetShape = new int[size];
        Arrays.fill(wetShape, -1);
        // Only registry ids start as NOT_YET, so ensure never tries to make a copycat slot.
        Arrays.fill(kind, 0, registrySize, NOT_YET);
    }

    /** Works a state's look out; called the first time it is asked for. */
    protected abstract void make(int id);

    /** Fills in the state's colours and returns its kind, possibly changed; AIR draws nothing. */
    protected abstract byte colours(int id, BlockState state, byte kind);

    /** Flat colours from the state's map colour; AIR where it has none. */
    protected byte flatColours(int id, BlockState state, byte kind) {
        int mapColor = mapColor(state);
        // A map colour of 0 draws nothing.
        if (mapColor == 0) return AIR;
        var face = new FaceColor();
        // Splits the packed colour into channels in 0-1 with alpha 1; 0x7F3FB2 gives about 0.50,
        // 0.25, 0.70.
        face.add(new float[] {
                ((mapColor >> 16) & 0xFF) / 255f,
                ((mapColor >> 8) & 0xFF) / 255f,
                (mapColor & 0xFF) / 255f, 1}, -1);
        setColours(id, face, face);
        return kind;
    }

    protected void setColours(int id, FaceColor topFace, FaceColor sideFace) {
        top[id] = topFace.untinted();
        topTinted[id] = topFace.tinted();
        topTintWeight[id] = topFace.tintWeight();
        side[id] = sideFace.untinted();
        sideTinted[id] = sideFace.tinted();
        sideTintWeight[id] = sideFace.tintWeight();
    }

    protected static int mapColor(BlockState state) {
        try {
            // A block whose map colour throws gets 0 and so draws as AIR.
            return state.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col;
        } catch (RuntimeException | Error ignored) {
            return 0;
        }
    }

    /** Shared channels, spawn tests, shape and the kind's colours. */
    protected final byte work(int id, BlockState state) {
        // Light emission is 0-15, so the byte cast keeps it.
        emission[id] = (byte) state.getLightEmission();
        // -1 marks no constant tint unless colours sets one.
        constantTint[id] = -1;

        // The world's own tests for where a zombie may spawn.
        try {
            // Asked of an empty world at the origin, so only the state itself decides.
            spawnOn[id] = state.isValidSpawn(EmptyBlockGetter.INSTANCE, BlockPos.ZERO, EntityTypes.ZOMBIE);
            spawnIn[id] = NaturalSpawner.isValidEmptySpawnBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO,
                            state, state.getFluidState(), EntityTypes.ZOMBIE)
                    && state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
        } catch (RuntimeException | Error ignored) {
            spawnOn[id] = false;
            spawnIn[id] = false;
        }

        // If classify or the shape throws, the state stays SOLID with shape 0 and draws as a full
        // block.
        byte kind = SOLID;
        try {
            kind = classify(state);
            if (kind == SOLID) shape[id] = shapeIndex(state);
        } catch (RuntimeException | Error e) {
            if (!warnedShape) {
                warnedShape = true;
                Selvevel.LOGGER.warn("The shape of {} failed when asked for ({}); such blocks draw as full blocks",
                        state, e.toString());
            }
        }
        if (kind == AIR) return AIR;

        kind = colours(id, state, kind);
        // Clears a shape found before colours turned the state to AIR.
        if (kind == AIR) {
            shape[id] = 0;
            return AIR;
        }

        // A shaped state holding water remembers the water block it holds.
        if (shape[id] != 0 && !state.getFluidState().isEmpty()) {
            int fluid = Block.BLOCK_STATE_REGISTRY.getId(
                    state.getFluidState().createLegacyBlock());
            // fluid != id keeps ensure from working out the state being made here, which is still
            // NOT_YET and would start this work again.
            if (fluid >= 0 && fluid < registrySize && fluid != id
                    && this.kind[ensure(fluid)] == WATER) wetShape[id] = fluid;
        }
        return kind;
    }

    /** A shape's faces, made on first ask. */
    ShapeFaces faces(int shape) {
        var faces = this.faces;
        // Reads the field once so the checks and the copy use the same array.
        if (faces == null || shape >= faces.length) {
            faces = Arrays.copyOf(faces == null ? new ShapeFaces[0]
                    : faces, shapes.length);
            this.faces = faces;
        }
        var made = faces[shape];
        if (made == null) {
            made = ShapeFaces.of(shapes[shape]);
            faces[shape] = made;
        }
        return made;
    }

    /** The id of a state in the running game. */
    public static int id(BlockState state) {
        // Falls back to the block's default state, then air, so the result is never negative.
        int id = Block.BLOCK_STATE_REGISTRY.getId(state);
        if (id < 0) id = Block.BLOCK_STATE_REGISTRY.getId(state.getBlock().defaultBlockState());
        if (id < 0) id = Block.BLOCK_STATE_REGISTRY.getId(Blocks.AIR.defaultBlockState());
        return Math.max(id, 0);
    }

    /**
     * The id of a state while baking; a state missing from the registry
     * throws {@link StatesRenumbered} once the registry has changed size.
     */
    protected static int bakeId(BlockState state, @Nullable Looks looks) {
        int id = Block.BLOCK_STATE_REGISTRY.getId(state);
        if (id >= 0 && (looks == null || id < looks.registrySize)) return id;
        // A missing state with the registry still at the baked size falls back to id(); a size
        // change aborts the baking.
        if (looks != null && Block.BLOCK_STATE_REGISTRY.size() != looks.registrySize)
            throw StatesRenumbered.INSTANCE;
        return id(state);
    }

    /** Works the look out if it has not been yet, and returns the id. */
    public int ensure(int id) {
        // Negative ids and copycat ids are handed back untouched. The acquire read pairs with the
        // release store of the kind in make.
        if (id >= 0 && id < registrySize
                && (byte) KINDS.getAcquire(kind, id) == NOT_YET) make(id);
        return id;
    }

    /** The id the look is served from, after the look itself worked out if it had to. */
    public int lookId(BlockState state) {
        return ensure(id(state));
    }

    /** {@link #lookId} for baking; throws {@link StatesRenumbered} if the registry changed. */
    public int bakeLookId(BlockState state) {
        int id = ensure(bakeId(state, this));
        // A registry id still NOT_YET after ensure is taken as a renumbering too.
        if (id < registrySize && (byte) KINDS.getAcquire(kind, id) == NOT_YET)
            throw StatesRenumbered.INSTANCE;
        return id;
    }

    /** Thrown once the registry has moved: a baking made under the old one stops there. */
    public static final class StatesRenumbered extends RuntimeException {
        /**
         * One shared instance with no stack trace or suppression, so throwing it costs nothing.
         */
        static final StatesRenumbered INSTANCE = new StatesRenumbered();
        private StatesRenumbered() {
            super("Block states are being numbered again", null, false, false);
        }
    }

    /** Whether two states would draw and hold themselves identically. */
    public boolean sameLook(int first, int second) {
        // Both looks are worked out first, so the plain reads below see finished values.
        ensure(first);
        ensure(second);
        return kind[first] == kind[second]
                && top[first] == top[second] && topTinted[first] == topTinted[second]
                && side[first] == side[second] && sideTinted[first] == sideTinted[second]
                && topTintWeight[first] == topTintWeight[second]
                && sideTintWeight[first] == sideTintWeight[second]
                && tint[first] == tint[second] && constantTint[first] == constantTint[second]
                && emission[first] == emission[second]
                && spawnOn[first] == spawnOn[second] && spawnIn[first] == spawnIn[second]
                && shape[first] == shape[second] && wetShape[first] == wetShape[second];
    }

    /**
     * The look id of a copycat filled with a material: a look of its own with
     * the copycat's shape and spawn rules and the material's colours, or the
     * copycat's own where there is nothing to fill it with or no room is left.
     */
    public int copycat(int copycat, int material) {
        // With no copycat slots (size equal to registrySize) every copycat keeps its own look.
        if (copycat < 0 || copycat >= registrySize || material < 0 || material >= registrySize
                || kind.length == registrySize)
            return ensure(copycat);
        ensure(copycat);
        ensure(material);
        byte frame = kind[copycat];
        // Only a SOLID, GLASS or PLANT frame with a worked-out, drawn material gets a look of its
        // own.
        if ((frame != SOLID && frame != GLASS && frame != PLANT)
                || kind[material] == AIR || kind[material] == NOT_YET) return copycat;
        // Both ids are non-negative and below registrySize, so the shift and the or cannot
        // overlap; copycat 5 with material 9 gives 0x0000000500000009.
        var key = (long) copycat << 32 | material;
        Integer id = copycatIds.get(key);
        if (id != null) return id;
        // A quick check before the map call; racing threads can still pass it, so addCopycat
        // checks the slot again.
        if (copycatCount.get() >= kind.length - registrySize) {
            warnFull();
            return copycat;
        }
        // computeIfAbsent runs addCopycat at most once per key. Threads that get the id from the
        // map see the slot's fields written before it went in.
        return copycatIds.computeIfAbsent(key, unused -> addCopycat(copycat, material));
    }

    private void warnFull() {
        if (!warnedCopycats) {
            warnedCopycats = true;
            Selvevel.LOGGER.warn("More than {} kinds of filled copycat; the rest draw as they do empty", COPYCAT_LOOKS);
        }
    }

    private int addCopycat(int copycat, int material) {
        // The count goes up even when the slot is past the end; the copycat's own id is then
        // cached for this key.
        int id = registrySize + copycatCount.getAndIncrement();
        if (id >= kind.length) {
            warnFull();
            return copycat;
        }
        // The copycat gives the shape and spawn rules; the material gives the colours and light.
        kind[id] = kind[copycat] == PLANT ? PLANT
                : kind[material] == GLASS ? GLASS : SOLID;
        shape[id] = shape[copycat];
        spawnOn[id] = spawnOn[copycat];
        spawnIn[id] = spawnIn[copycat];
        wetShape[id] = wetShape[copycat];
        top[id] = top[material];
        topTinted[id] = topTinted[material];
        topTintWeight[id] = topTintWeight[material];
        side[id] = side[material];
        sideTinted[id] = sideTinted[material];
        sideTintWeight[id] = sideTintWeight[material];
        tint[id] = tint[material];
        constantTint[id] = constantTint[material];
        emission[id] = emission[material];
        return id;
    }

    /** Records the state's shape and returns its id in the shape list. */
    private int shapeIndex(BlockState state) {
        // Two caches: by shape object identity first, then by the flattened boxes, so equal shapes
        // built as different objects share one index.
        var byVoxels = shapeByVoxels;
        var shapes = shapeList;
        VoxelShape outline;
        try {
            outline = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        } catch (RuntimeException | Error ignored) {
            return 0;
        }
        Integer known = byVoxels.get(outline);
        if (known != null) return known;
        int index = 0;
        // Empty outlines and the full block keep index 0.
        if (!outline.isEmpty() && outline != Shapes.block()) {
            List<AABB> boxes = outline.toAabbs();
            // Past MAX_BOXES the outline is reduced to one bounding box.
            if (boxes.size() > MAX_BOXES) boxes = List.of(outline.bounds());
            float[] flat = new float[boxes.size() * 6];
            int n = 0;
            boolean full = false;
            for (AABB box : boxes) {
                // Boxes are clamped to the block; one that is left with no volume is dropped.
                float[] bounds = {clamp01(box.minX), clamp01(box.minY), clamp01(box.minZ),
                        clamp01(box.maxX), clamp01(box.maxY), clamp01(box.maxZ)};
                if (bounds[0] >= bounds[3] || bounds[1] >= bounds[4] || bounds[2] >= bounds[5]) continue;
                System.arraycopy(bounds, 0, flat, n, 6);
                n += 6;
                // If any box fills the whole block, the shape is treated as a full block.
                full |= bounds[0] == 0f && bounds[1] == 0f && bounds[2] == 0f
                        && bounds[3] == 1f && bounds[4] == 1f && bounds[5] == 1f;
            }
            float[] kept = Arrays.copyOf(flat, n);
            if (!full && n > 0) {
                // Arrays.toString keys on the exact floats in order, so the same boxes listed in
                // another order get a separate index.
                index = shapeByBoxes.computeIfAbsent(Arrays.toString(kept), key -> {
                    shapes.add(kept);
                    // Grow the published array when it is full, then publish it with a volatile store.
                    var published = this.shapes;
                    if (published.length < shapes.size()) {
                        // Doubles the capacity, with at least 16 slots.
                        published = Arrays.copyOf(published, Math.max(16, published.length * 2));
                    }
                    // The new slot is written before the volatile store, so a reader that sees the
                    // stored array also sees it.
                    published[shapes.size() - 1] = kept;
                    this.shapes = published;
                    return shapes.size() - 1;
                });
            }
        }
        // Index 0 is cached as well, so full and empty outlines are not looked at again.
        byVoxels.put(outline, index);
        return index;
    }

    private static float clamp01(double v) {
        return (float) Math.max(0, Math.min(1, v));
    }

    private static byte classify(BlockState state) {
        // An invisible state holding a fluid is not AIR; it goes on to be classified by its fluid.
        if (state.isAir() || state.getRenderShape() == RenderShape.INVISIBLE
                && state.getFluidState().isEmpty()) return AIR;
        FluidState fluid = state.getFluidState();
        // Leaves never count as without collision.
        boolean noCollision = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty()
                && !(state.getBlock() instanceof LeavesBlock) && !state.is(BlockTags.LEAVES);
        // A fluid counts only without collision; a collidable block holding fluid is SOLID.
        if (!fluid.isEmpty() && noCollision) return fluid.is(FluidTags.LAVA) ? LAVA : WATER;
        // Snow layers without collision still draw as solid.
        if (noCollision) return state.getBlock() instanceof SnowLayerBlock ? SOLID : PLANT;
        return SOLID;
    }
}
