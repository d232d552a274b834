/*
 * Keeps a chunk body as one deflated byte stream plus a table of block states. `pack` writes each
 * non-null block section (bit width, palette as places in the shared table, raw words), then every
 * block light layer, every sky light layer and an optional tint set, and deflates it all behind a
 * four-byte length. `unpack` inflates and reads back in exactly that order, so writer and reader
 * must change together. The stream doesn't record which sections had blocks, so the caller's flags
 * must match. A runtime failure while packing sets a static flag that stops all later packing.
 */
package dev.selvevel.data;

import dev.selvevel.Selvevel;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.BitStorage;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

/**
 * A chunk body held compressed: blocks, light and tints deflated into bytes, with the block states the palettes point
 * at kept in a table beside them.
 */
final class ChunkPack {

    /** How a light layer is stored. */
    private static final int ABSENT = 0;
    /**
     * Tag bytes written before each light layer; `readLight` reads any tag other than `ABSENT` or
     * `ONE_VALUE` as a full array.
     */
    private static final int ONE_VALUE = 1;
    private static final int ARRAY = 2;

    /**
     * A light layer holds 4096 four-bit values, so a full array is 2048 bytes; `readLight` reads
     * exactly this many.
     */
    private static final int LIGHT_BYTES = 2048;
    /**
     * Entries per section; `writeBlocks` refuses any storage of another size.
     */
    private static final int BLOCKS = 16 * 16 * 16;

    /** Set once packing fails; from then on chunks stay unpacked. */
    private static volatile boolean failed;

    /**
     * Each thread gets its own inflater, reset on every `inflate` call.
     */
    private static final ThreadLocal<Inflater> INFLATER = ThreadLocal.withInitial(() -> new Inflater());
    private static final Deflater DEFLATER = new Deflater(Deflater.BEST_SPEED);

    /** Counters for packing and unpacking. */
    static final AtomicLong PACKED = new AtomicLong();
    /**
     * `PACKED_BYTES` sums the compressed lengths, header included; the nanosecond counters add
     * `System.nanoTime` differences per call.
     */
    static final AtomicLong PACKED_BYTES = new AtomicLong();
    static final AtomicLong PACK_NANOS = new AtomicLong();
    static final AtomicLong UNPACKED = new AtomicLong();
    static final AtomicLong UNPACK_NANOS = new AtomicLong();

    /**
     * The four-byte raw length followed by the deflate output.
     */
    private final byte[] bytes;
    /**
     * The state table that palette places in the stream index into.
     */
    private final BlockState[] state;

    /**
     * Blocks read back from a packed chunk: a bit storage of palette indices and the palette.
     */
    record Unpacked(BitStorage storage, BlockState[] palette) implements ChunkSnapshot.Blocks {
        @Override public BlockState get(int x, int y, int z) {
            // Index is `y * 256 + z * 16 + x`; for x=3, z=2, y=1 that is 256+32+3=291.
            return palette[storage.get(y << 8 | z << 4 | x)];
        }

        @Override public boolean maybeHas(Predicate<BlockState> predicate) {
            // Answers from the palette alone, so true can come from an entry no slot uses; only
            // false is certain.
            for (BlockState state : palette) {
                if (predicate.test(state)) return true;
            }
            return false;
        }

        @Override public ChunkSnapshot.Packed packed() {
            return new ChunkSnapshot.Packed(storage, palette);
        }
    }

    private ChunkPack(byte[] bytes, BlockState[] state) {
        this.bytes = bytes;
        this.state = state;
    }

    int size() {
        // Compressed bytes, four per state-table reference, plus a fixed 16.
        return bytes.length + 4 * state.length + 16;
    }

    /** Packs a body, or returns null if a section can't be packed or packing has failed before. */
    static @Nullable ChunkPack pack(ChunkSnapshot.Body body, ChunkSnapshot.@Nullable Tints tints) {
        if (failed) return null;
        long started = System.nanoTime();
        // A heap buffer, so `deflate` can read its backing array; it grows past `COPY_AT` as
        // needed.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(COPY_AT));
        try {
            // Keyed by identity, so one state instance seen in several sections gets one place in
            // the table.
            Map<BlockState, Integer> places = new IdentityHashMap<>();
            List<BlockState> state = new ArrayList<>();
            for (ChunkSnapshot.Blocks blocks : body.blocks()) {
                if (blocks == null) continue;
                // A section that can't be packed makes the whole chunk unpacked but leaves
                // `failed` unset; `finally` still releases the buffer.
                if (!writeBlocks(buf, blocks, places, state)) return null;
            }
            for (DataLayer light : body.blockLight()) writeLight(buf, light);
            for (DataLayer light : body.skyLight()) writeLight(buf, light);
            // Presence flag, then the four tint arrays in a fixed order that `unpack` repeats.
            buf.writeBoolean(tints != null);
            if (tints != null) {
                writeTint(buf, tints.grass());
                writeTint(buf, tints.foliage());
                writeTint(buf, tints.dryFoliage());
                writeTint(buf, tints.water());
            }
            ChunkPack pack = new ChunkPack(deflate(buf), state.toArray(new BlockState[0]));
            PACKED.incrementAndGet();
            PACKED_BYTES.addAndGet(pack.bytes.length);
            PACK_NANOS.addAndGet(System.nanoTime() - started);
            return pack;
        } catch (RuntimeException e) {
            failed = true;
            Selvevel.LOGGER.warn("Couldn't pack a chunk; the map keeps its chunks unpacked", e);
            return null;
        } finally {
            // Runs on every exit, including the early null return.
            buf.release();
        }
    }

    /** The body again; the flags mark the sections that were packed with blocks. */
    ChunkSnapshot.Body unpack(boolean[] sections) {
        long started = System.nanoTime();
        FriendlyByteBuf buf = new FriendlyByteBuf(
                Unpooled.wrappedBuffer(inflate(bytes)));
        // Light is read for every flag, so the body's light arrays must have as many layers as
        // there are flags.
        int count = sections.length;
        ChunkSnapshot.Blocks[] blocks = new ChunkSnapshot.Blocks[count];
        for (int i = 0; i < count; i++) {
            if (sections[i]) blocks[i] = readBlocks(buf);
        }
        DataLayer[] blockLight = new DataLayer[count];
        for (int i = 0; i < count; i++) blockLight[i] = readLight(buf);
        DataLayer[] skyLight = new DataLayer[count];
        for (int i = 0; i < count; i++) skyLight[i] = readLight(buf);
        ChunkSnapshot.Tints tints = buf.readBoolean()
                ? new ChunkSnapshot.Tints(readTint(buf), readTint(buf), readTint(buf), readTint(buf)) : null;
        UNPACKED.incrementAndGet();
        UNPACK_NANOS.addAndGet(System.nanoTime() - started);
        return new ChunkSnapshot.Body(blocks, blockLight, skyLight, tints);
    }

    private static boolean writeBlocks(FriendlyByteBuf buf, ChunkSnapshot.Blocks blocks,
            Map<BlockState, Integer> places, List<BlockState> state) {
        ChunkSnapshot.Packed packed = blocks.packed();
        // Only a `SimpleBitStorage` of exactly 4096 entries can be rebuilt by `readBlocks`.
        if (packed == null || !(packed.storage() instanceof SimpleBitStorage) || packed.storage().getSize() != BLOCKS) {
            return false;
        }
        BitStorage storage = packed.storage();
        BlockState[] palette = packed.palette();
        // Bit width fits in one byte; `readBlocks` reads it back with `readByte`.
        buf.writeByte(storage.getBits());
        buf.writeVarInt(palette.length);
        // Palette entries are written as their places in the chunk's shared state table; a missing entry counts as air.
        for (BlockState entry : palette) {
            // A null entry is stored and later read back as air.
            BlockState known = entry == null ? Blocks.AIR.defaultBlockState() : entry;
            Integer place = places.get(known);
            if (place == null) {
                place = state.size();
                places.put(known, place);
                state.add(known);
            }
            buf.writeVarInt(place);
        }
        long[] raw = storage.getRaw();
        // Word count comes first, so the reader can size its array.
        buf.writeVarInt(raw.length);
        for (long word : raw) buf.writeLong(word);
        return true;
    }

    private ChunkSnapshot.Blocks readBlocks(FriendlyByteBuf buf) {
        int bits = buf.readByte();
        BlockState[] palette = new BlockState[buf.readVarInt()];
        // Each palette entry is looked up in this pack's table by the place written in
        // `writeBlocks`.
        for (int i = 0; i < palette.length; i++) palette[i] = state[buf.readVarInt()];
        long[] raw = new long[buf.readVarInt()];
        for (int i = 0; i < raw.length; i++) raw[i] = buf.readLong();
        return new Unpacked(new SimpleBitStorage(bits, BLOCKS, raw), palette);
    }

    /** Writes a light layer as absent, a single value, or its full array. */
    private static void writeLight(ByteBuf buf, @Nullable DataLayer light) {
        if (light == null) {
            buf.writeByte(ABSENT);
        } else if (light.isDefinitelyHomogenous()) {
            buf.writeByte(ONE_VALUE);
            // A homogeneous layer keeps only its value at (0, 0, 0); the `int` constructor
            // rebuilds a layer holding that value.
            buf.writeByte(light.get(0, 0, 0));
        } else {
            buf.writeByte(ARRAY);
            buf.writeBytes(light.getData());
        }
    }

    private static @Nullable DataLayer readLight(ByteBuf buf) {
        int kind = buf.readByte();
        if (kind == ABSENT) return null;
        if (kind == ONE_VALUE) return new DataLayer(buf.readByte());
        byte[] data = new byte[LIGHT_BYTES];
        buf.readBytes(data);
        return new DataLayer(data);
    }

    private static void writeTint(ByteBuf buf, int[] colors) {
        for (int color : colors) buf.writeInt(color);
    }

    private static int[] readTint(ByteBuf buf) {
        // One tint per column of the 16 by 16 chunk, matching the 256 ints `writeTint` writes for
        // each array.
        int[] colors = new int[16 * 16];
        for (int i = 0; i < colors.length; i++) colors[i] = buf.readInt();
        return colors;
    }

    /** The initial capacity of the packing buffer. */
    private static final int COPY_AT = 48 * 1024;

    /** Deflates the readable bytes behind a four-byte big-endian length. */
    private static byte[] deflate(ByteBuf buf) {
        int length = buf.readableBytes();
        // One shared deflater, reset for each chunk.
        Deflater deflater = DEFLATER;
        deflater.reset();
        deflater.setInput(buf.array(), buf.arrayOffset() + buf.readerIndex(), length);
        deflater.finish();
        // Starts at input length plus about 1/256 plus 64 bytes, doubled whenever full; 10000
        // input bytes give 10000+39+64=10103.
        byte[] out = new byte[length + (length >> 8) + 64];
        // The uncompressed length goes first in big-endian order, so `inflate` can allocate the
        // exact output size.
        out[0] = (byte) (length >> 24);
        out[1] = (byte) (length >> 16);
        out[2] = (byte) (length >> 8);
        out[3] = (byte) length;
        int size = 4;
        while (!deflater.finished()) {
            if (size == out.length) out = Arrays.copyOf(out, out.length * 2);
            size += deflater.deflate(out, size, out.length - size);
        }
        return Arrays.copyOf(out, size);
    }

    private static byte[] inflate(byte[] bytes) {
        // Rebuilds the big-endian length from the four header bytes.
        int length = (bytes[0] & 255) << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255;
        byte[] out = new byte[length];
        Inflater inflater = INFLATER.get();
        inflater.reset();
        inflater.setInput(bytes, 4, bytes.length - 4);
        try {
            int size = 0;
            while (size < length) {
                int read = inflater.inflate(out, size, length - size);
                // Stops once no bytes come out and the stream has ended or run out of input; the
                // size check below then reports a short result.
                if (read == 0 && (inflater.finished() || inflater.needsInput())) break;
                size += read;
            }
            if (size != length) throw new IllegalStateException("A packed chunk unpacks to " + size + " bytes, not " + length);
            return out;
        } catch (DataFormatException e) {
            // Unlike packing, failures here propagate to the caller instead of disabling anything.
            throw new IllegalStateException("A packed chunk doesn't unpack", e);
        }
    }
}
