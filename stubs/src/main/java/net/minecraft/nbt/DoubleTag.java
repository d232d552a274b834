// Stand-in for the host class net.minecraft.nbt.DoubleTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record DoubleTag(double value) implements NumericTag {
    /**
     * This stub's tag type holds only an id and a name, while the game's tag types also read, skip
     * and parse payloads.
     */
    public static final TagType<DoubleTag> TYPE = new TagType<>(TAG_DOUBLE, "DOUBLE");

    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public TagType<DoubleTag> getType() {
        return TYPE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeDouble(value);
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
