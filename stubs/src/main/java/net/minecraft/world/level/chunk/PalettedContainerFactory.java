// Stand-in for the host class net.minecraft.world.level.chunk.PalettedContainerFactory.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.util.ZeroBitStorage;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Makes a level's section containers and their codecs. The saved form is the chunk format's:
 * {palette: [entries], data: packed longs}, data left out when the palette holds one entry.
 */
public final class PalettedContainerFactory {
    private final Registry<Biome> biomes;
    private final Holder<Biome> defaultBiome;
    private final Codec<PalettedContainer<BlockState>> blockStatesCodec;
    private final Codec<PalettedContainerRO<Holder<Biome>>> biomeCodec;

    public PalettedContainerFactory(Registry<Biome> biomes, Holder<Biome> defaultBiome) {
        this.biomes = biomes;
        this.defaultBiome = defaultBiome;
        this.blockStatesCodec = new ContainerCodec<>(PalettedContainer.Strategy.SECTION_STATES,
                t -> t instanceof CompoundTag c ? DataResult.success(NbtUtils.readBlockState(c)) : DataResult.error(() -> "Not a block state: " + t),
                NbtUtils::writeBlockState);
        this.biomeCodec = new ReadOnly<>(new ContainerCodec<>(PalettedContainer.Strategy.SECTION_BIOMES, this::readBiome, this::writeBiome));
    }

    public PalettedContainer<BlockState> createForBlockStates() {
        return new PalettedContainer<>(Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES);
    }

    public PalettedContainer<Holder<Biome>> createForBiomes() {
        return new PalettedContainer<>(defaultBiome, PalettedContainer.Strategy.SECTION_BIOMES);
    }

    public Codec<PalettedContainer<BlockState>> blockStatesContainerCodec() {
        return blockStatesCodec;
    }

    public Codec<PalettedContainerRO<Holder<Biome>>> biomeContainerCodec() {
        return biomeCodec;
    }

    private DataResult<Holder<Biome>> readBiome(Tag tag) {
        Identifier id = tag.asString().map(Identifier::tryParse).orElse(null);
        Holder<Biome> biome = id == null ? null : biomes.get(id).orElse(null);
        return biome != null ? DataResult.success(biome) : DataResult.error(() -> "Unknown biome: " + tag);
    }

    private Tag writeBiome(Holder<Biome> biome) {
        return StringTag.valueOf(biome.unwrapKey().map(k -> k.identifier().toString()).orElse(Biomes.PLAINS.identifier().toString()));
    }

    private record ContainerCodec<E>(PalettedContainer.Strategy strategy, Function<Tag, DataResult<E>> reader,
                                     Function<E, Tag> writer) implements Codec<PalettedContainer<E>> {
        @Override
        public <T> DataResult<PalettedContainer<E>> parse(DynamicOps<T> ops, T input) {
            // Only NBT ops are accepted here, in parsing and encoding alike, whereas the game's
            // container codecs work with any DynamicOps.
            if (ops != NbtOps.INSTANCE) return DataResult.error(() -> "Only NBT is supported");
            if (!(input instanceof CompoundTag tag)) return DataResult.error(() -> "Not a compound: " + input);
            ListTag paletteTag = tag.getListOrEmpty("palette");
            if (paletteTag.isEmpty()) return DataResult.error(() -> "Empty palette");
            List<E> palette = new ArrayList<>();
            for (Tag entry : paletteTag) {
                DataResult<E> read = reader.apply(entry);
                if (read.isError()) return DataResult.error(() -> read.errorMessage().orElse("Bad palette entry"));
                palette.add(read.getOrThrow());
            }
            int n = strategy.entryCount();
            if (palette.size() == 1) {
                return DataResult.success(new PalettedContainer<>(strategy, new SingleValuePalette<>(palette.get(0)), new ZeroBitStorage(n)));
            }
            long[] data = tag.getLongArray("data").orElse(null);
            if (data == null) return DataResult.error(() -> "Missing data for a palette of " + palette.size());
            // the fewest bits that index the palette, or more if the packed length says so
            int bits = Math.max(strategy.minBits(), Mth.ceillog2(palette.size()));
            while (bits <= 32 && (n + 64 / bits - 1) / (64 / bits) != data.length) bits++;
            if (bits > 32) return DataResult.error(() -> "Packed data of length " + data.length + " fits no bit width");
            SimpleBitStorage storage = new SimpleBitStorage(bits, n, data.clone());
            for (int i = 0; i < n; i++) {
                if (storage.get(i) >= palette.size()) return DataResult.error(() -> "Palette index out of range");
            }
            // palette ids must stay as saved, so the entries go in by position
            HashMapPalette<E> ids = new HashMapPalette<>(List.of());
            for (E e : palette) ids.idFor(e);
            if (ids.getSize() != palette.size()) return DataResult.error(() -> "Duplicate palette entry");
            return DataResult.success(new PalettedContainer<>(strategy, ids, storage));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, PalettedContainer<E> container) {
            if (ops != NbtOps.INSTANCE) return DataResult.error(() -> "Only NBT is supported");
            // compact: only the values present, numbered in order of first appearance
            HashMapPalette<E> used = new HashMapPalette<>(List.of());
            int n = strategy.entryCount();
            int[] ids = new int[n];
            for (int i = 0; i < n; i++) ids[i] = used.idFor(container.get(i));
            CompoundTag tag = new CompoundTag();
            ListTag paletteTag = new ListTag();
            for (E e : used.values()) paletteTag.add(writer.apply(e));
            tag.put("palette", paletteTag);
            if (used.getSize() > 1) {
                int bits = Math.max(strategy.minBits(), Mth.ceillog2(used.getSize()));
                tag.putLongArray("data", new SimpleBitStorage(bits, n, ids).getRaw());
            }
            return DataResult.success((T) tag);
        }
    }

    /** A container codec typed for read-only containers. */
    private record ReadOnly<E>(ContainerCodec<E> codec) implements Codec<PalettedContainerRO<E>> {
        @Override
        public <T> DataResult<PalettedContainerRO<E>> parse(DynamicOps<T> ops, T input) {
            return codec.parse(ops, input).map(c -> c);
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, PalettedContainerRO<E> value) {
            return codec.encodeStart(ops, value instanceof PalettedContainer<E> c ? c : value.copy());
        }
    }
}
