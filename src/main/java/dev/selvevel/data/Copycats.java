/*
 * Finds the block a Create or Copycats+ copycat block entity is filled with, using reflection
 * against class names that are matched by walking each type's hierarchy. Two ClassValues cache
 * per-class lookups: one maps an entity class to a Reader, and the other maps a multi-state block
 * class to its part-query methods. material is the entry point: it fetches the cached Reader, runs
 * it, and drops air and the empty copycat base. A failure while building or running a Reader sets
 * a shared flag that turns every later call into null.
 */
package dev.selvevel.data;

import dev.selvevel.Selvevel;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Reads what a copycat block is filled with, in a mod we can't import.
 * <p>
 * For multi-state copycats the filled part at the top wins; ties go to the material used most often there.
 */
public final class Copycats {
    private static final String CREATE = "com.simibubi.create.content.decoration.copycat.CopycatBlockEntity";
    private static final String PLUS = "com.copycatsplus.copycats.foundation.copycat.ICopycatBlockEntity";
    private static final String PLUS_MULTI = "com.copycatsplus.copycats.foundation.copycat.multistate.IMultiStateCopycatBlockEntity";
    private static final String PLUS_MULTI_BLOCK = "com.copycatsplus.copycats.foundation.copycat.multistate.IMultiStateCopycatBlock";
    private static final String EMPTY = "create:copycat_base";

    /**
     * Checked once when the class loads; if the create mod isn't loaded, material returns null
     * before any reflection.
     */
    public static final boolean INSTALLED = installed();

    /**
     * The result, null included, is cached per entity class, so later calls for the same class
     * don't repeat reader's lookup or its warning.
     */
    private static final ClassValue<@Nullable Reader> READERS = new ClassValue<>() {
        @Override
        protected @Nullable Reader computeValue(final Class<?> type) {
            return reader(type);
        }
    };
    /**
     * Per block class, holds partExists then getVectorFromProperty, an order topPart relies on. It
     * is null when the class doesn't implement the multi-state block interface or lacks either
     * method.
     */
    private static final ClassValue<Method @Nullable[]> PART_GETTERS = new ClassValue<>() {
        @Override
        protected Method @Nullable[] computeValue(final Class<?> type) {
            final Class<?> block = supertype(type, PLUS_MULTI_BLOCK);
            try {
                return block == null ? null : new Method[]{
                        block.getMethod("partExists", BlockState.class, String.class),
                        block.getMethod("getVectorFromProperty", BlockState.class, String.class)
                };
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
    };
    /**
     * Once set by a failed lookup or read, material returns null for every entity from then on;
     * nothing here clears it.
     */
    private static volatile boolean failed;

    private Copycats() {
    }

    private static boolean installed() {
        return FabricLoader.getInstance().isModLoaded("create");
    }

    /** Null unless {@code entity} is a Create / Copycat+ copycat filled with something. */
    public static @Nullable BlockState material(final @Nullable BlockEntity entity) {
        if (!INSTALLED || failed || entity == null) {
            return null;
        }
        final Reader reader = READERS.get(entity.getClass());
        if (reader == null) {
            return null;
        }
        try {
            final BlockState material = reader.material(entity);
            return material == null || isEmpty(material) ? null : material;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            failed = true;
            Selvevel.LOGGER.warn("Couldn't read what a copycat ({}) is filled with; filled copycats draw as they do empty",
                    entity.getClass().getName(), e);
            return null;
        }
    }

    private static boolean isEmpty(final BlockState material) {
        return material.isAir() || BuiltInRegistries.BLOCK.getKey(material.getBlock()).toString().equals(EMPTY);
    }

    /**
     * The multi-state interface is checked first, so an entity that also matches a single-state
     * type reads through its part map. Otherwise, the Copycats+ single-state interface takes
     * precedence over Create's base class, and the returned Reader keeps the Methods found here.
     */
    private static @Nullable Reader reader(final Class<?> type) {
        try {
            final Class<?> multi = supertype(type, PLUS_MULTI);
            if (multi != null) {
                final Method storage = multi.getMethod("getMaterialItemStorage");
                final Method parts = storage.getReturnType().getMethod("getMaterialMap");
                return entity -> topPart(entity, (Map<?, ?>) parts.invoke(storage.invoke(entity)));
            }
            final Class<?> single = supertype(type, PLUS);
            final Class<?> base = single == null ? supertype(type, CREATE) : single;
            if (base == null) {
                return null;
            }
            final Method getter = base.getMethod("getMaterial");
            return entity -> {
                final Object material = getter.invoke(entity);
                // A getMaterial result that isn't a BlockState, null included, reads as unfilled.
                return material instanceof BlockState state ? state : null;
            };
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            failed = true;
            Selvevel.LOGGER.warn("Couldn't find how {} keeps what it's filled with; filled copycats draw as they do empty",
                    type.getName(), e);
            return null;
        }
    }

    /**
     * Keeps only parts that have a String name and a non-empty BlockState and that exist on the
     * current block state. Among those with the greatest Y offset, it returns the most frequent
     * material, or null if no part qualifies.
     */
    private static @Nullable BlockState topPart(final BlockEntity entity, final Map<?, ?> parts)
            throws ReflectiveOperationException {
        final BlockState state = entity.getBlockState();
        final Method[] getters = PART_GETTERS.get(state.getBlock().getClass());
        if (getters == null) {
            return null;
        }
        final Method exists = getters[0];
        final Method vector = getters[1];
        int topY = Integer.MIN_VALUE;
        final Map<BlockState, Integer> atTop = new LinkedHashMap<>();
        // The TreeMap copy visits parts in sorted name order, and the strict comparison below
        // means a tie goes to the material first met. For example, parts a oak, b stone and c oak
        // at Y 1 with d glass at Y 0 give oak with 2, while a oak and b stone alone also give oak.
        for (final Map.Entry<?, ?> part : new TreeMap<>(parts).entrySet()) {
            if (!(part.getKey() instanceof String name) || !(part.getValue() instanceof BlockState material)
                    || isEmpty(material) || !Boolean.TRUE.equals(exists.invoke(state.getBlock(), state, name))) {
                continue;
            }
            // A part whose vector isn't a Vec3i counts as Y 0.
            final int y = vector.invoke(state.getBlock(), state, name) instanceof Vec3i offset ? offset.getY() : 0;
            if (y > topY) {
                topY = y;
                atTop.clear();
            }
            if (y == topY) {
                atTop.merge(material, 1, Integer::sum);
            }
        }
        BlockState best = null;
        for (final Map.Entry<BlockState, Integer> entry : atTop.entrySet()) {
            if (best == null || entry.getValue() > atTop.get(best)) {
                best = entry.getKey();
            }
        }
        return best;
    }

    /**
     * Depth-first match on exact class name that searches the superclass chain before the directly
     * implemented interfaces. The first match found wins, and the search returns null when none
     * matches.
     */
    private static @Nullable Class<?> supertype(final @Nullable Class<?> type, final String name) {
        if (type == null) {
            return null;
        }
        if (type.getName().equals(name)) {
            return type;
        }
        Class<?> found = supertype(type.getSuperclass(), name);
        for (final Class<?> parent : type.getInterfaces()) {
            found = found == null ? supertype(parent, name) : found;
        }
        return found;
    }

    /**
     * A reflective lookup bound to one entity class; anything it throws is caught in material.
     */
    private interface Reader {
        @Nullable BlockState material(BlockEntity entity) throws ReflectiveOperationException;
    }
}
