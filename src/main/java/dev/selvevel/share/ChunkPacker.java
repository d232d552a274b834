/*
 * Turns one chunk's saved NBT into a smaller deflated copy. pack builds 4096-bit opacity maps for
 * the sections between a floor and the highest point, plus one section on each side, lets hide
 * replace enclosed cells, and writes a trimmed tag. Border cells are tested against neighbouring
 * chunks fetched lazily through the supplied function. The results land in access-ordered maps
 * that persist across calls until forgetIfOld clears them. A missing or unfinished neighbour
 * counts as fully open, so cells facing it are never replaced.
 */
package dev.selvevel.share;

import dev.selvevel.data.ChunkTags;
import dev.selvevel.data.Nbt;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.jspecify.annotations.Nullable;

/**
 * Packs finished chunks into deflated NBT, replacing every block enclosed on all six faces by
 * opaque blocks with a single hidden state (stone, or end stone in the End). Faces on the
 * chunk border are checked against neighbour chunks, whose opacity is cached per section.
 */
final class ChunkPacker {
    /** When the floor plus 24 lies above this, the whole column down to the world's bottom is packed. */
    private static final int ORDINARY_TOP = 320;
    /** Bound on cached section opacity bitsets. */
    private static final int CACHED_SECTIONS = 8 * 1024;
    /** An all-open section's bitset, shared. */
    private static final long[] OPEN = new long[64];

    private final Level level;
    private final ChunkTags tags;
    private final BlockState hidden;
    /**
     * Takes chunk x and z and returns that chunk's NBT or null. Only neighbour calls it, once per
     * column, until the caches reset or the column is evicted.
     */
    private final BiFunction<Integer, Integer, @Nullable CompoundTag> neighbours;

    /** Opacity cached per state identity. */
    private final Map<BlockState, Boolean> opaque = new IdentityHashMap<>();
    /** Per-section opacity bitsets of packed chunks and neighbour fetches, LRU-bounded. */
    private final Map<Long, long[]> sections = new LinkedHashMap<>(CACHED_SECTIONS, 0.75F, true) {
        // The map is in access order, so the eldest entry is the least recently read or written
        // one, and it is dropped once the map holds more than 8192 entries.
        @Override
        protected boolean removeEldestEntry(final Map.Entry<Long, long[]> eldest) {
            return this.size() > CACHED_SECTIONS;
        }
    };
    /** Sections by Y of recently fetched neighbour chunks. */
    private final Map<Long, Map<Integer, CompoundTag>> neighbourTags = new LinkedHashMap<>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<Long, Map<Integer, CompoundTag>> eldest) {
            return this.size() > 32;
        }
    };
    /** Absent or unfinished neighbours are remembered so they are not probed again until the caches reset. */
    private final Map<Long, Boolean> missing = new LinkedHashMap<>(1024, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<Long, Boolean> eldest) {
            return this.size() > 4096;
        }
    };

    /** Running count of blocks replaced with the hidden state. */
    long hiddenBlocks;

    /** Time of the last cache reset. */
    private long keptSince = System.currentTimeMillis();

    private static final long KEEP_MS = 30_000;

    ChunkPacker(final Level level, final ChunkTags tags,
                final BiFunction<Integer, Integer, @Nullable CompoundTag> neighbours) {
        this.level = level;
        this.tags = tags;
        this.neighbours = neighbours;
        this.hidden = level.dimension() == Level.END
            ? Blocks.END_STONE.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    /** Drops every cache once KEEP_MS has passed since the last reset. */
    void forgetIfOld() {
        final long now = System.currentTimeMillis();
        // Resets happen only when this method is called, and the per-state opacity map is left as
        // it is.
        if (now - this.keptSince > KEEP_MS) {
            this.sections.clear();
            this.neighbourTags.clear();
            this.missing.clear();
            this.keptSince = now;
        }
    }

    /**
     * Returns the chunk as deflated NBT with enclosed blocks replaced, or null when it is not
     * finished, lacks its height data or has nothing above the world's bottom. Every section is
     * listed with its biomes; block states and block light are kept only between floor and top.
     */
    byte @Nullable [] pack(final int x, final int z, final CompoundTag data) {
        if (!ChunkTags.finished(data)) return null;
        final int[] heights = this.tags.surface(data);
        final int[] floors = this.tags.solid(data);
        if (heights == null || floors == null) return null;
        final ChunkTags.Summary summary = ChunkTags.summaryOf(heights, floors);
        // A chunk whose highest point is at or below the world's bottom has nothing to pack.
        if (summary.maxY() <= this.level.getMinY()) return null;
        final int estimate = summary.floorY() + 24;
        // With a floor of 300 the estimate is 324, which is above 320, so packing starts at the
        // world's bottom. With a floor of 64 the estimate is 88, and packing starts at 64.
        final int floorY = estimate > ORDINARY_TOP ? this.level.getMinY() : summary.floorY();

        final int bottomSection = this.level.getMinSectionY();
        final int topSection = bottomSection + this.level.getSectionsCount() - 1;
        // floorDiv keeps negative heights in the right section: Y -1 gives section -1, where plain
        // division would give 0. Both ends are clamped to the world's sections.
        final int lowSection = Math.max(bottomSection, Math.floorDiv(floorY, 16));
        final int highSection = Math.min(topSection, Math.floorDiv(summary.maxY(), 16));

        final Map<Integer, CompoundTag> byY = sectionsByY(data);
        final Map<Integer, PalettedContainer<BlockState>> states = new HashMap<>();
        final Map<Integer, long[]> opacity = new HashMap<>();
        // One section beyond each end is read so that hide always finds bitsets above and below,
        // and sections without block states count as open. Only sections inside the range go into
        // the shared cache, where later packs of neighbouring chunks read them.
        for (int sectionY = lowSection - 1; sectionY <= highSection + 1; sectionY++) {
            final CompoundTag tag = byY.get(sectionY);
            final PalettedContainer<BlockState> blocks = tag == null ? null : this.tags.blockStates(tag);
            if (blocks != null) states.put(sectionY, blocks);
            final long[] bits = blocks == null ? OPEN : opacity(blocks);
            opacity.put(sectionY, bits);
            if (sectionY >= lowSection && sectionY <= highSection) {
                this.sections.put(sectionKey(x, z, sectionY), bits);
            }
        }

        // All opacity maps are built before any cell is replaced, so a replacement never changes
        // the enclosure test of a later cell.
        for (int sectionY = lowSection; sectionY <= highSection; sectionY++) {
            final PalettedContainer<BlockState> blocks = states.get(sectionY);
            if (blocks != null) this.hide(x, z, sectionY, blocks, opacity);
        }

        final CompoundTag out = new CompoundTag();
        out.putInt("DataVersion", ChunkTags.dataVersion());
        out.putString("Status", "minecraft:full");
        out.putInt("xPos", x);
        out.putInt("zPos", z);
        final ListTag sections = new ListTag();
        // The TreeMap writes sections in ascending Y. Every section stays listed with its biomes,
        // while block states and block light are dropped outside the range; a state container that
        // fails to encode is left out.
        for (final Map.Entry<Integer, CompoundTag> found : new TreeMap<>(byY).entrySet()) {
            final int sectionY = found.getKey();
            final CompoundTag tag = found.getValue();
            final CompoundTag kept = new CompoundTag();
            kept.putByte("Y", (byte) sectionY);
            final CompoundTag biomes = Nbt.compound(tag, "biomes");
            if (!biomes.isEmpty()) kept.put("biomes", biomes);
            if (sectionY >= lowSection && sectionY <= highSection) {
                final PalettedContainer<BlockState> blocks = states.get(sectionY);
                if (blocks != null) {
                    final Tag encoded = this.tags.blockStates()
                        .encodeStart(NbtOps.INSTANCE, blocks).result().orElse(null);
                    if (encoded != null) kept.put("block_states", encoded);
                }
                final byte[] light = Nbt.bytes(tag, "BlockLight");
                if (light != null) kept.putByteArray("BlockLight", light);
            }
            sections.add(kept);
        }
        out.put("sections", sections);

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(2048);
        final Deflater deflater = new Deflater(6);
        // Closing the stream finishes the deflate before finally ends the deflater and frees its
        // native memory, and only after that are the bytes read.
        try (DataOutputStream stream = new DataOutputStream(new DeflaterOutputStream(bytes, deflater))) {
            NbtIo.write(out, stream);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            deflater.end();
        }
        return bytes.toByteArray();
    }

    /**
     * Replaces every block whose six neighbours are opaque with the hidden state; faces leaving
     * the chunk are checked against neighbour chunks.
     */
    private void hide(final int x, final int z, final int sectionY,
                      final PalettedContainer<BlockState> blocks, final Map<Integer, long[]> opacity) {
        final long[] self = opacity.get(sectionY);
        final long[] below = opacity.get(sectionY - 1);
        final long[] above = opacity.get(sectionY + 1);
        // Neighbour chunk sections are fetched only when a border cell needs them.
        long[] west = null, east = null, north = null, south = null;
        // A cell's index is px plus 16 times pz plus 256 times py. Below and above therefore reuse
        // the same column at py 15 and py 0, and neighbour chunks reuse the same row at px or pz
        // 15 or 0. A cell is replaced only when all six face neighbours are opaque, whatever the
        // cell itself holds.
        for (int index = 0; index < 4096; index++) {
            final int px = index & 15, pz = (index >> 4) & 15, py = index >> 8;
            // Vertical faces are tested first, inside this chunk, so a border cell that fails them
            // never fetches a neighbour chunk.
            if ((py == 0 ? !bit(below, index | 0xF00) : !bit(self, index - 256))
                || (py == 15 ? !bit(above, index & 0xFF) : !bit(self, index + 256))) continue;
            if (px == 0) {
                west = west != null ? west : this.neighbour(x - 1, z, sectionY);
                if (!bit(west, index | 0xF)) continue;
            } else if (!bit(self, index - 1)) continue;
            if (px == 15) {
                east = east != null ? east : this.neighbour(x + 1, z, sectionY);
                if (!bit(east, index & ~0xF)) continue;
            } else if (!bit(self, index + 1)) continue;
            // For index 261 (px 5, pz 0, py 1), the north face is bit 261 | 0xF0 = 501 of the
            // chunk at z - 1, which is the cell at pz 15 in the same column. Each neighbour is
            // fetched at most once per call, since even OPEN is non-null.
            if (pz == 0) {
                north = north != null ? north : this.neighbour(x, z - 1, sectionY);
                if (!bit(north, index | 0xF0)) continue;
            } else if (!bit(self, index - 16)) continue;
            if (pz == 15) {
                south = south != null ? south : this.neighbour(x, z + 1, sectionY);
                if (!bit(south, index & ~0xF0)) continue;
            } else if (!bit(self, index + 16)) continue;
            // Skip blocks that already hold the hidden state.
            if (blocks.get(px, py, pz) != this.hidden) {
                blocks.getAndSetUnchecked(px, py, pz, this.hidden);
                this.hiddenBlocks++;
            }
        }
    }

    private static boolean bit(final long[] bits, final int index) {
        // Bits are packed 64 to a word, so index 261 reads word 4, bit 5.
        return (bits[index >> 6] & (1L << (index & 63))) != 0;
    }

    private long[] neighbour(final int x, final int z, final int sectionY) {
        // A cached bitset, whether from an earlier pack or an earlier fetch, answers first;
        // otherwise the column's sections, parsed once, supply it.
        final long key = sectionKey(x, z, sectionY);
        final long[] known = this.sections.get(key);
        if (known != null) return known;
        // The column key reuses sectionKey with Y 0, but it only addresses neighbourTags and
        // missing, never sections.
        final long column = sectionKey(x, z, 0);
        Map<Integer, CompoundTag> byY = this.neighbourTags.get(column);
        if (byY == null) {
            if (this.missing.containsKey(column)) return OPEN;
            final CompoundTag tag = this.neighbours.apply(x, z);
            if (tag == null || !ChunkTags.finished(tag)) {
                this.missing.put(column, Boolean.TRUE);
                return OPEN;
            }
            byY = sectionsByY(tag);
            this.neighbourTags.put(column, byY);
        }
        final CompoundTag neighbour = byY.get(sectionY);
        final PalettedContainer<BlockState> blocks = neighbour == null ? null : this.tags.blockStates(neighbour);
        // An absent section is stored as OPEN, which every such entry shares, so it must never be
        // written to.
        final long[] bits = blocks == null ? OPEN : opacity(blocks);
        this.sections.put(key, bits);
        return bits;
    }

    private long[] opacity(final PalettedContainer<BlockState> blocks) {
        final long[] bits = new long[64];
        for (int index = 0; index < 4096; index++) {
            // The axes follow the same index layout as hide: x in the low four bits, z in the next
            // four and y in the top four.
            if (this.opaque(blocks.get(index & 15, index >> 8, (index >> 4) & 15))) {
                bits[index >> 6] |= 1L << (index & 63);
            }
        }
        return bits;
    }

    private boolean opaque(final BlockState state) {
        Boolean known = this.opaque.get(state);
        if (known == null) {
            // BlockState instances are shared per state, which lets an identity map stand in for
            // equals.
            known = state.isSolidRender();
            this.opaque.put(state, known);
        }
        return known;
    }

    private static Map<Integer, CompoundTag> sectionsByY(final CompoundTag data) {
        final Map<Integer, CompoundTag> byY = new HashMap<>();
        final ListTag sections = Nbt.list(data, "sections");
        for (int index = 0; index < sections.size(); index++) {
            final CompoundTag tag = Nbt.compound(sections, index);
            // If two sections share a Y, the later one is kept.
            byY.put(Nbt.sectionY(tag), tag);
        }
        return byY;
    }

    private static long sectionKey(final int x, final int z, final int sectionY) {
        // Each chunk coordinate keeps its low 22 bits and the section Y its low 8: x sits at bits
        // 30 to 51, z at 8 to 29 and Y at 0 to 7. For example, x = -1 becomes 0x3FFFFF.
        return ((long) (x & 0x3FFFFF) << 30) | ((long) (z & 0x3FFFFF) << 8) | (sectionY & 0xFF);
    }
}
