// Stand-in for the host class net.minecraft.nbt.ByteTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record ByteTag(byte value) implements NumericTag {
    public static final TagType<ByteTag> TYPE = new TagType<>(TAG_BYTE, "BYTE");

    /**
     * Makes a new record on each call; the game returns cached instances.
     */
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    @Override
    public TagType<ByteTag> getType() {
        return TYPE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(value);
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
