// Stand-in for the host class net.minecraft.nbt.StreamTagVisitor.
package net.minecraft.nbt;

/** Something a stored tag is handed to when it is scanned. */
public interface StreamTagVisitor {
    /** Takes in the whole tag that was read. */
    void visitTag(Tag tag);
}
