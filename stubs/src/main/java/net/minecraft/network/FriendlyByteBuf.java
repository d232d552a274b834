// Stand-in for the host class net.minecraft.network.FriendlyByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.WrappedByteBuf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** A byte buffer that also reads and writes the game's values: var ints, strings, ids and NBT. */
public class FriendlyByteBuf extends WrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUtf(String text) {
        // No length cap; the game's writeUtf refuses strings over 32767 characters.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        // No maximum length is checked; the game's readUtf rejects strings over 32767 characters.
        int length = readVarInt();
        if (length < 0 || length > readableBytes()) throw new IllegalStateException("String length " + length + " past the buffer");
        String text = toString(readerIndex(), length, StandardCharsets.UTF_8);
        skipBytes(length);
        return text;
    }

    public FriendlyByteBuf writeIdentifier(Identifier id) {
        return writeUtf(id.toString());
    }

    public Identifier readIdentifier() {
        return Identifier.parse(readUtf());
    }

    /** An unnamed compound tag, or the end tag's single zero byte for none. */
    public FriendlyByteBuf writeNbt(@Nullable CompoundTag tag) {
        if (tag == null) {
            writeByte(0);
            return this;
        }
        // Writes an empty root name after the type byte; the game's network NBT has no root name,
        // so these bytes differ from the game's.
        try (ByteBufOutputStream out = new ByteBufOutputStream(this)) {
            NbtIo.write(tag, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public @Nullable CompoundTag readNbt() {
        if (getByte(readerIndex()) == 0) {
            skipBytes(1);
            return null;
        }
        // Reads with no size quota; the game limits network NBT to 2097152 bytes.
        try (ByteBufInputStream in = new ByteBufInputStream(this)) {
            return NbtIo.read(in);
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't read a compound tag", e);
        }
    }
}
