/*
 * Wraps CompoundTag and ListTag lookups so a missing entry yields an empty compound, empty list,
 * empty string or zero, while absent byte and long arrays yield null.
 */
package dev.selvevel.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.jspecify.annotations.Nullable;

/** {@link CompoundTag} readers with defaults for missing entries. */
public final class Nbt {
	private Nbt() {}

	public static CompoundTag compound(CompoundTag tag, String name) {
		return tag.getCompoundOrEmpty(name);
	}

	public static CompoundTag compound(ListTag list, int index) {
		return list.getCompoundOrEmpty(index);
	}

	public static ListTag list(CompoundTag tag, String name) {
		return tag.getListOrEmpty(name);
	}

	public static String string(CompoundTag tag, String name) {
		return tag.getStringOr(name, "");
	}

	/** The Y of a chunk section, or 0 where it is missing. */
	public static int sectionY(CompoundTag section) {
		// The byte widens to int with its sign kept, so sections below zero keep their negative Y.
		return section.getByteOr("Y", (byte) 0);
	}

	public static long longValue(CompoundTag tag, String name) {
		return tag.getLongOr(name, 0);
	}

	public static byte @Nullable [] bytes(CompoundTag tag, String name) {
		// The getter gives an Optional, so callers must check for null here.
		return tag.getByteArray(name).orElse(null);
	}

	public static long @Nullable [] longs(CompoundTag tag, String name) {
		return tag.getLongArray(name).orElse(null);
	}
}
