/*
 * Looks inside a block-state PalettedContainer by reflection, in two ways resolved once when the
 * class loads. A required path through the container's "data" field and that field type's
 * "palette" method lets singleValue tell whether a section holds one state. An optional path of
 * method handles, found by searching for a nested record holding a BitStorage and a Palette, lets
 * packed hand out a section's raw packed entries with its palette states. When the optional path
 * isn't found, packed simply returns null.
 */
package dev.selvevel.data;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.SingleValuePalette;

import org.jspecify.annotations.Nullable;

/**
 * Reflective access to the internals of {@link PalettedContainer}.
 */
final class Sections {

    private static final Field DATA;
    private static final Method PALETTE;
    // handles for the container's data record and its storage and palette, or null where they weren't found
    private static final @Nullable MethodHandle PACKED_DATA;
    private static final @Nullable MethodHandle PACKED_STORAGE;
    private static final @Nullable MethodHandle PACKED_PALETTE;

    static {
        try {
            // If this field or method is missing, static initialization throws and the class can't
            // be used at all.
            DATA = PalettedContainer.class.getDeclaredField("data");
            DATA.setAccessible(true);
            PALETTE = DATA.getType().getDeclaredMethod("palette");
            PALETTE.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("PalettedContainer layout changed", e);
        }

        // looks for an instance field whose type is a record nested in PalettedContainer holding a BitStorage and a Palette
        MethodHandle data = null, storage = null, palette = null;
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            for (Field field : PalettedContainer.class.getDeclaredFields()) {
                Class<?> type = field.getType();
                // Skips static fields and any field whose type isn't a record nested directly in
                // PalettedContainer.
                if (!type.isRecord() || type.getEnclosingClass() != PalettedContainer.class || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                MethodHandle s = null, p = null;
                for (RecordComponent component : type.getRecordComponents()) {
                    Method accessor = component.getAccessor();
                    if (component.getType() == BitStorage.class) {
                        accessor.setAccessible(true);
                        // Widening the receiver to Object lets invokeExact take the data record,
                        // whose type isn't named here.
                        s = lookup.unreflect(accessor).asType(MethodType.methodType(BitStorage.class, Object.class));
                    } else if (component.getType() == Palette.class) {
                        accessor.setAccessible(true);
                        p = lookup.unreflect(accessor).asType(MethodType.methodType(Palette.class, Object.class));
                    }
                }
                // A field qualifies only with both components; if several qualify, the last one
                // found is kept.
                if (s != null && p != null) {
                    field.setAccessible(true);
                    data = lookup.unreflectGetter(field).asType(MethodType.methodType(Object.class, PalettedContainer.class));
                    storage = s;
                    palette = p;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any failure during the search turns off packed reads entirely instead of failing
            // class loading.
            data = storage = palette = null;
        }
        PACKED_DATA = data;
        // Storage and palette handles are kept only together with the data getter, so one null
        // check covers all three.
        PACKED_STORAGE = data == null ? null : storage;
        PACKED_PALETTE = data == null ? null : palette;
    }

    private Sections() {
    }

    /**
     * The section's packed 4096 entries and their palette states, or {@code null} when they can't be
     * read this way or use more than 8 bits an entry.
     */
    static ChunkSnapshot.@Nullable Packed packed(PalettedContainer<BlockState> states) {
        if (PACKED_DATA == null) {
            return null;
        }
        try {
            // The raw cast makes the call's static types match the handle's exact type, as
            // invokeExact requires.
            Object data = PACKED_DATA.invokeExact((PalettedContainer) states);
            BitStorage storage = (BitStorage) PACKED_STORAGE.invokeExact(data);
            Palette<BlockState> palette = (Palette<BlockState>) PACKED_PALETTE.invokeExact(data);
            if (storage == null || palette == null || storage.getSize() != 4096) {
                return null;
            }
            int bits = storage.getBits(), size = palette.getSize();
            // With 4 bits an entry only 16 palette indices fit, so a 17-entry palette is refused;
            // capping at 8 bits keeps every index within a byte.
            if (bits > 8 || size > 1 << bits) {
                return null; // more palette entries than the bits can index
            }
            BlockState[] entries = new BlockState[size];
            for (int p = 0; p < size; p++) {
                entries[p] = palette.valueFor(p);
            }
            return new ChunkSnapshot.Packed(storage, entries);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The section's only state when its palette is a single value, otherwise {@code null}.
     */
    static @Nullable BlockState singleValue(PalettedContainer<BlockState> states) {
        try {
            Object palette = PALETTE.invoke(DATA.get(states));
            // A single-value palette holds the same state at every position, so the corner stands
            // for the whole section.
            return palette instanceof SingleValuePalette ? states.get(0, 0, 0) : null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

}
