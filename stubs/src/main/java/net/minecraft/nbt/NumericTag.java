// Stand-in for the host class net.minecraft.nbt.NumericTag.
package net.minecraft.nbt;

/** A tag holding one number. */
public interface NumericTag extends Tag {
}
