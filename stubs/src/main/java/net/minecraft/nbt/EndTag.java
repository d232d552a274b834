// Stand-in for the host class net.minecraft.nbt.EndTag.
package net.minecraft.nbt;

import java.io.DataOutput;

/** Marks the end of a compound; also what a missing value reads as. */
public final class EndTag implements Tag {
    public static final TagType<EndTag> TYPE = new TagType<>(TAG_END, "END");
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public TagType<EndTag> getType() {
        return TYPE;
    }

    @Override
    public void write(DataOutput out) {
    }

    @Override
    public String toString() {
        return "END";
    }
}
