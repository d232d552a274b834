// Stand-in for the host class net.minecraft.world.level.chunk.storage.SerializableChunkData.
package net.minecraft.world.level.chunk.storage;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jspecify.annotations.Nullable;

/**
 * A copy of a chunk taken on the level's thread that can be written as a saved chunk tag anywhere:
 * DataVersion, xPos/zPos/yPos, Status, LastUpdate, InhabitedTime, sections (Y, block_states, biomes,
 * BlockLight, SkyLight) and Heightmaps.
 */
public final class SerializableChunkData {
    private final PalettedContainerFactory containers;
    private final ChunkPos pos;
    private final int minSectionY;
    private final ChunkStatus status;
    private final long lastUpdate;
    private final long inhabitedTime;
    private final LevelChunkSection[] sections;
    private final @Nullable DataLayer[] blockLight;
    private final @Nullable DataLayer[] skyLight;
    private final Map<Heightmap.Types, long[]> heightmaps = new EnumMap<>(Heightmap.Types.class);

    private SerializableChunkData(Level level, LevelChunk chunk) {
        containers = level.palettedContainerFactory();
        pos = chunk.getPos();
        minSectionY = level.getMinSectionY();
        status = chunk.getPersistedStatus();
        lastUpdate = level.getGameTime();
        inhabitedTime = chunk.getInhabitedTime();
        LevelChunkSection[] own = chunk.getSections();
        sections = new LevelChunkSection[own.length];
        blockLight = new DataLayer[own.length];
        skyLight = new DataLayer[own.length];
        LevelLightEngine light = level.getLightEngine();
        // Only the chunk's own sections are copied, while the game also keeps light for the
        // section just below and the one just above the chunk.
        for (int i = 0; i < own.length; i++) {
            sections[i] = own[i].copy();
            SectionPos at = SectionPos.of(pos, minSectionY + i);
            DataLayer block = light.getLayerListener(LightLayer.BLOCK).getDataLayerData(at);
            DataLayer sky = light.getLayerListener(LightLayer.SKY).getDataLayerData(at);
            blockLight[i] = block == null ? null : block.copy();
            skyLight[i] = sky == null ? null : sky.copy();
        }
        for (Heightmap.Types type : EnumSet.of(Heightmap.Types.WORLD_SURFACE, Heightmap.Types.MOTION_BLOCKING,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Heightmap.Types.OCEAN_FLOOR)) {
            if (!chunk.hasPrimedHeightmap(type)) Heightmap.primeHeightmaps(chunk, EnumSet.of(type));
            heightmaps.put(type, chunk.getOrCreateHeightmapUnprimed(type).getRawData().clone());
        }
    }

    public static SerializableChunkData copyOf(Level level, LevelChunk chunk) {
        return new SerializableChunkData(level, chunk);
    }

    public ChunkPos chunkPos() {
        return pos;
    }

    /**
     * The tag holds only the fields listed on the class, whereas the game's chunk tag also carries
     * block entities, block and fluid ticks, structures, post-processing lists and isLightOn.
     */
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        tag.putInt("xPos", pos.x);
        tag.putInt("yPos", minSectionY);
        tag.putInt("zPos", pos.z);
        tag.putLong("LastUpdate", lastUpdate);
        tag.putLong("InhabitedTime", inhabitedTime);
        tag.putString("Status", status.toString());
        ListTag list = new ListTag();
        for (int i = 0; i < sections.length; i++) {
            CompoundTag section = new CompoundTag();
            section.putByte("Y", (byte) (minSectionY + i));
            Tag states = containers.blockStatesContainerCodec().encodeStart(NbtOps.INSTANCE, sections[i].getStates()).getOrThrow();
            Tag biomes = containers.biomeContainerCodec().encodeStart(NbtOps.INSTANCE, sections[i].getBiomes()).getOrThrow();
            section.put("block_states", states);
            section.put("biomes", biomes);
            if (blockLight[i] != null && !blockLight[i].isEmpty()) section.putByteArray("BlockLight", blockLight[i].getData().clone());
            if (skyLight[i] != null && !skyLight[i].isEmpty()) section.putByteArray("SkyLight", skyLight[i].getData().clone());
            list.add(section);
        }
        tag.put("sections", list);
        CompoundTag maps = new CompoundTag();
        heightmaps.forEach((type, data) -> maps.putLongArray(type.getSerializationKey(), data));
        tag.put("Heightmaps", maps);
        return tag;
    }
}
