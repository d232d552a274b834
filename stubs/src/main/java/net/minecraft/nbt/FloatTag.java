// Stand-in for the host class net.minecraft.nbt.FloatTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record FloatTag(float value) implements NumericTag {
    /**
     * This stub's tag type has only an id and a name; the game's also reads and skips payloads.
     */
    public static final TagType<FloatTag> TYPE = new TagType<>(TAG_FLOAT, "FLOAT");

    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override
    public TagType<FloatTag> getType() {
        return TYPE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeFloat(value);
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
