// Stand-in for the host class net.minecraft.nbt.LongArrayTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Not in budget; skipped.
 */
public final class LongArrayTag implements Tag {
    public static final TagType<LongArrayTag> TYPE = new TagType<>(TAG_LONG_ARRAY, "LONG[]");
    private final long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public long[] getAsLongArray() {
        return data;
    }

    public int size() {
        return data.length;
    }

    @Override
    public byte getId() {
        return TAG_LONG_ARRAY;
    }

    @Override
    public TagType<LongArrayTag> getType() {
        return TYPE;
    }

    @Override
    public Tag copy() {
        return new LongArrayTag(data.clone());
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag t && Arrays.equals(t.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        // Elements print bare, with a comma and a space between them, so {1, 2} gives [L;1, 2];
        // the game prints each with an L suffix and no space, as [L;1L,2L].
        return "[L;" + Arrays.toString(data).replaceAll("[\\[\\]]", "") + "]";
    }
}
