// Stand-in for the host class net.minecraft.nbt.TagType.
package net.minecraft.nbt;

/** One kind of tag: its id in the format and its name. */
public record TagType<T extends Tag>(byte id, String getName) {
}
