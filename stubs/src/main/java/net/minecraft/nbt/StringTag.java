// Stand-in for the host class net.minecraft.nbt.StringTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record StringTag(String value) implements Tag {
    public static final TagType<StringTag> TYPE = new TagType<>(TAG_STRING, "STRING");

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public TagType<StringTag> getType() {
        return TYPE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    @Override
    public Optional<String> asString() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        // Always uses double quotes; the game's quoting can pick single quotes when the text holds
        // a double quote.
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
