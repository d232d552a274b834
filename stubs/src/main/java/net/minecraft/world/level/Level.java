// Stand-in for the host class net.minecraft.world.level.Level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * A dimension's world: the chunks, entities, time and border put into it. Chunks live in its chunk source
 * (subclasses may hand out their own); positions outside loaded chunks read as air and the default biome.
 */
public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final boolean isClientSide;
    private final PalettedContainerFactory palettedContainerFactory;
    private final Holder<Biome> defaultBiome;
    private volatile @Nullable ChunkSource chunkSource;
    private final BiomeManager biomeManager;
    private final WorldBorder worldBorder = new WorldBorder();
    /**
     * Entities sit in one map keyed by id here; Minecraft's server and client levels keep them in
     * section-based entity storage.
     */
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();
    private long gameTime;
    private long dayTime;
    private int seaLevel = 63;
    private int skyDarken;
    private BlockPos sharedSpawnPos = BlockPos.ZERO;

    public Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean isClientSide) {
        this(dimension, dimensionType, RegistryAccess.withDefaults(), isClientSide, 0L);
    }

    public Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess, boolean isClientSide, long biomeZoomSeed) {
        BuiltInRegistries.bootstrap();
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        // new chunks hold the dimension's own biome: nether wastes, the end, else plains
        Registry<Biome> biomes = registryAccess.lookupOrThrow(Registries.BIOME);
        ResourceKey<Biome> biome = dimension == NETHER ? Biomes.NETHER_WASTES : dimension == END ? Biomes.THE_END : Biomes.PLAINS;
        this.palettedContainerFactory = new PalettedContainerFactory(biomes, biomes.getOrThrow(biome));
        this.defaultBiome = palettedContainerFactory.createForBiomes().get(0, 0, 0);
        this.biomeManager = new BiomeManager(this::getNoiseBiome, biomeZoomSeed);
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    /**
     * Always null in this stub; a Minecraft server level returns its server.
     */
    public @Nullable MinecraftServer getServer() {
        return null;
    }

    public PalettedContainerFactory palettedContainerFactory() {
        return palettedContainerFactory;
    }

    /** The level's own chunk source, made on first use (subclasses that hand out their own never make it). */
    @Override
    public ChunkSource getChunkSource() {
        ChunkSource source = chunkSource;
        if (source == null) {
            synchronized (this) {
                if (chunkSource == null) chunkSource = new ChunkSource(this);
                source = chunkSource;
            }
        }
        return source;
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    @Override
    public int getMinY() {
        return dimensionType.minY();
    }

    public int getSeaLevel() {
        return seaLevel;
    }

    public void setSeaLevel(int seaLevel) {
        this.seaLevel = seaLevel;
    }

    // chunks

    public @Nullable LevelChunk getChunk(int x, int z) {
        return getChunkSource().getChunkNow(x, z);
    }

    public @Nullable LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean hasChunk(int x, int z) {
        return getChunkSource().hasChunk(x, z);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** An empty chunk of this level (air, default biome), made for filling and then {@link #addChunk}. */
    public LevelChunk createChunk(int x, int z) {
        return new LevelChunk(this, new ChunkPos(x, z));
    }

    /** Puts a chunk into this level's chunk source. */
    public void addChunk(LevelChunk chunk) {
        getChunkSource().addChunk(chunk);
    }

    // blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Heights outside the build range read as plain air here, where Minecraft returns void
        // air.
        LevelChunk chunk = isOutsideBuildHeight(pos.getY()) ? null : getChunkAt(pos);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY()) ? Fluids.EMPTY.defaultFluidState() : getBlockState(pos).getFluidState();
    }

    /** Puts a state in a loaded chunk; false where no chunk is loaded or nothing changed. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        LevelChunk chunk = isOutsideBuildHeight(pos.getY()) ? null : getChunkAt(pos);
        // The flags are ignored, so no neighbour updates, light updates or client notices follow;
        // in Minecraft the flags choose which of these run.
        return chunk != null && chunk.setBlockState(pos, state, false) != null;
    }

    /** A block changed and those who show it should know; the server tells its clients. */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = getChunkAt(pos);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity entity) {
        LevelChunk chunk = getChunkAt(entity.getBlockPos());
        if (chunk != null) {
            entity.setLevel(this);
            chunk.setBlockEntity(entity);
        }
    }

    /** One above the highest block the heightmap type counts (the minimum Y where no chunk is loaded). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = getChunk(x >> 4, z >> 4);
        // Minecraft answers sea level plus one for columns beyond the world's horizontal limit;
        // this stub has no such case and treats them as any unloaded column.
        return chunk == null ? getMinY() : chunk.getHeight(type, x & 15, z & 15) + 1;
    }

    // biomes

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        LevelChunk chunk = getChunk(quartX >> 2, quartZ >> 2);
        return chunk == null ? defaultBiome : chunk.getNoiseBiome(quartX, quartY, quartZ);
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biomeManager.getBiome(pos);
    }

    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    // light

    @Override
    public LevelLightEngine getLightEngine() {
        return getChunkSource().getLightEngine();
    }

    @Override
    public float getShade(Direction direction, boolean shade) {
        // 1.0 for every face whether or not shading is asked; Minecraft's client level darkens
        // bottom and side faces when shading.
        return 1.0f;
    }

    public int getSkyDarken() {
        return skyDarken;
    }

    public void setSkyDarken(int skyDarken) {
        this.skyDarken = skyDarken;
    }

    // time

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** The day clock of the overworld; this stand-in's levels each keep their own. */
    public long getOverworldClockTime() {
        return dayTime;
    }

    /** Night runs from tick 13000 to 23000 of each 24000-tick day. */
    public boolean isDarkOutside() {
        // Decides by the clock here; Minecraft decides by the sky darkness, counting it dark from
        // 4 up, so rain can darken it too.
        long t = Math.floorMod(dayTime, 24000L);
        return !dimensionType.hasFixedTime() && t >= 13000 && t < 23000;
    }

    /** Advances the clocks one tick and ticks the entities. */
    public void tick() {
        gameTime++;
        if (!dimensionType.hasFixedTime()) dayTime++;
        for (Entity entity : new ArrayList<>(entities.values())) entity.tick();
    }

    public BlockPos getSharedSpawnPos() {
        return sharedSpawnPos;
    }

    public void setSharedSpawnPos(BlockPos pos) {
        sharedSpawnPos = pos;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    // entities

    /** Puts an entity into this level. */
    public void addFreshEntity(Entity entity) {
        // Returns nothing here; Minecraft's version returns whether the entity was added.
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
    }

    public boolean removeEntity(Entity entity) {
        return entities.remove(entity.getId(), entity);
    }

    public @Nullable Entity getEntity(int id) {
        return entities.get(id);
    }

    public @Nullable Entity getEntity(UUID uuid) {
        for (Entity e : entities.values()) if (e.getUUID().equals(uuid)) return e;
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public @Nullable Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e != except && box.intersects(e.getBoundingBox()) && filter.test(e)) out.add(e);
        return out;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, _ -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) if (type.isInstance(e) && box.intersects(e.getBoundingBox()) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, _ -> true);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.identifier() + "]";
    }
}
