package dev.selvevel.data;

import dev.selvevel.Facing;
import dev.selvevel.mixin.BiomeManagerAccessor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.BitStorage;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * The blocks, biomes and light of one chunk, copied so a mesh can be built without touching the
 * live world.
 *
 * <p>A snapshot's bulk can rest {@link #pack packed} and is unpacked again when it is read.
 */
public final class ChunkSnapshot {
	/** One section's blocks, answered whatever its storage. */
	public interface Blocks {
		BlockState get(int x, int y, int z);

		boolean maybeHas(Predicate<BlockState> predicate);

		/** The packed container's storage and palette, or null if it has none. */
		@Nullable Packed packed();
	}

	private record Copied(PalettedContainer<BlockState> states) implements Blocks {
		@Override
		public BlockState get(int x, int y, int z) {
			return states.get(x, y, z);
		}

		@Override
		public boolean maybeHas(Predicate<BlockState> predicate) {
			return states.maybeHas(predicate);
		}

		@Override
		public @Nullable Packed packed() {
			return Sections.packed(states);
		}
	}

	/** The bulk of a snapshot, packed away by {@link #pack} and unpacked when read. */
	record Body(@Nullable Blocks[] blocks, @Nullable DataLayer[] blockLight, @Nullable DataLayer[] skyLight, @Nullable Tints tints) {}

	public final int chunkX;
	public final int chunkZ;
	public final int minSectionY;
	/** Which sections hold a copied container rather than a uniform state or nothing. */
	private final boolean[] mixed;
	private volatile @Nullable Body body;
	private volatile @Nullable ChunkPack pack;
	private volatile @Nullable WeakReference<Body> unpacked;
	private final AtomicBoolean packing = new AtomicBoolean();

	/** The non-air block of each section that holds only one, else null: the common case needs no container. */
	private final @Nullable BlockState[] uniform;

	/** Whether the dimension has sky light; when not, sky light reads are skipped. */
	private final boolean hasSkyLight;

	public static final int BIOME_REACH = 12;

	/** The biome containers of this chunk and its neighbours, by (dx + 1) * 3 + (dz + 1). */
	private final @Nullable PalettedContainerRO<Holder<Biome>>[] @Nullable [] biomes;
	/** Per-column surface height, indexed z << 4 | x. */
	private final int[] surface = new int[256];

	/** The dimension's biome zoom seed. */
	public final long biomeZoomSeed;

	/** The biome blend radius the snapshot was taken with. */
	public final int blendRadius;

	public final Holder<Biome> fallbackBiome;

	/** Per-column grass, foliage, dry foliage and water colors, once set. */
	private volatile @Nullable Tints tints;

	public record Tints(int[] grass, int[] foliage, int[] dryFoliage, int[] water) {}

	/** The highest surface height, or {@code Integer.MIN_VALUE} when no column rises above the bottom. */
	public final int maxY;

	/** 24 blocks below the lowest motion-blocking height, or the bottom of the world when there is none. */
	public final int floorY;

	/** Each copycat host in the chunk, by section: where its block sits and what it mimics. */
	private final @Nullable SectionCopycats @Nullable [] copycats;

	/** The rotation this snapshot reads its base's blocks in. */
	private final Facing facing;

	/** The uncut snapshot a {@linkplain #turned rotated} view shares every table of; null on the base. */
	private final @Nullable ChunkSnapshot base;

	/** Cached quarter-turn views of this snapshot, by turn count; null on a view. */
	private final @Nullable ChunkSnapshot @Nullable [] views;

	/** This snapshot seen in quarter turns, or this itself; each rotation is made once and cached. */
	public ChunkSnapshot turned(Facing frame) {
		if (frame == Facing.NORTH) return this;
		// Unsynchronized: racing callers may each build a view and the last write wins. Every view
		// reads the same shared tables.
		var view = views[frame.turns];

		if (view == null) views[frame.turns] = view = new ChunkSnapshot(this, frame);
		return view;
	}

	/** A quarter-turn of {@code base}: positions drawn in its frame, blocks turned, looked up in its own. */
	private ChunkSnapshot(ChunkSnapshot base, Facing frame) {
		this.base = base;
		facing = frame;
		views = null;

		chunkX = frame.blockX(base.chunkX, base.chunkZ);
		chunkZ = frame.blockZ(base.chunkX, base.chunkZ);
		minSectionY = base.minSectionY;
		mixed = base.mixed;
		uniform = base.uniform;
		hasSkyLight = base.hasSkyLight;
		biomes = base.biomes;
		biomeZoomSeed = base.biomeZoomSeed;
		blendRadius = base.blendRadius;
		fallbackBiome = base.fallbackBiome;
		maxY = base.maxY;
		floorY = base.floorY;
		copycats = turnedCopycats(base.copycats, frame);
		// A column's height is rotation-invariant, so the cut surface is the base's, read in the new frame.
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				// The view's column (x, z) shows the base's column (localX, localZ).
				surface[z << 4 | x] = base.surface(localX(x, z), localZ(x, z));
			}
		}
	}

	private int localX(int dx, int dz) {
		// Maps a column of this view back to the base's frame; & 15 keeps it inside the chunk.
		return facing.worldBlockX(dx, dz) & 15;
	}

	private int localZ(int dx, int dz) {
		return facing.worldBlockZ(dx, dz) & 15;
	}

	/** Each copycat re-placed under the face turn, its position and its mimicked material turned with it. */
	private static @Nullable SectionCopycats @Nullable [] turnedCopycats(@Nullable SectionCopycats @Nullable [] copycats, Facing frame) {
		if (copycats == null) return null;
		var out = new SectionCopycats[copycats.length];

		for (int i = 0; i < copycats.length; i++) {
			if (copycats[i] == null) continue;
			var at = copycats[i].at().clone();

			for (int k = 0; k < at.length; k++) {
				int x = at[k] & 15;
				int z = at[k] >> 4 & 15;
				// The low byte holds z << 4 | x and the rest holds y. For example 0x3A5 is y 3, z
				// 10, x 5; only the column is turned, and y keeps its bits.
				at[k] = at[k] & ~0xFF | (frame.blockZ(x, z) & 15) << 4 | frame.blockX(x, z) & 15;
			}

			var materials = copycats[i].material().clone();
			for (int k = 0; k < materials.length; k++) materials[k] = frame.turned(materials[k]);
			out[i] = new SectionCopycats(at, materials);
		}

		return out;
	}

	/** The block this view shows at {@code (x, y, z)}, read from the base's blocks and turned. */
	public BlockState state(Blocks states, int x, int y, int z) {
		return facing.turned(states.get(localX(x, z), y, localZ(x, z)));
	}

	/** The unturned snapshot the blocks come from; this one, for an unturned view. */
	public ChunkSnapshot chunk() {
		return base != null ? base : this;
	}

	/** A block as this view's frame shows it: the snapshot's own block, redrawn by the face turn. */
	public BlockState turned(BlockState state) {
		return facing.turned(state);
	}

	private ChunkSnapshot(LevelChunk chunk, ClientLevel level) {
		facing = Facing.NORTH;
		base = null;
		views = new ChunkSnapshot[4];
		chunkX = chunk.getPos().x();
		chunkZ = chunk.getPos().z();
		minSectionY = chunk.getMinSectionY();

		LevelChunkSection[] sections = chunk.getSections();
		var ownStates = new PalettedContainer[sections.length];
		uniform = new BlockState[sections.length];
		@SuppressWarnings({"unchecked", "rawtypes"})
		@Nullable PalettedContainerRO<Holder<Biome>>[] @Nullable[] biomes = new PalettedContainerRO[9][];
		// The biome containers of this chunk and of each loaded neighbour.
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				var around = dx == 0 && dz == 0
						? chunk
						: level.getChunkSource().getChunk(chunkX + dx, chunkZ + dz, ChunkStatus.BIOMES, false);

				if (around != null) {
					var aroundSections = around.getSections();
					var cell = new PalettedContainerRO[aroundSections.length];
					for (int i = 0; i < aroundSections.length; i++) {
						cell[i] = aroundSections[i] == null ? null : aroundSections[i].getBiomes();
					}
					biomes[(dx + 1) * 3 + dz + 1] = cell;
				}
			}
		}
		this.biomes = biomes;
		biomeZoomSeed = ((BiomeManagerAccessor) level.getBiomeManager()).selvevel$biomeZoomSeed();
		// The blend radius is frozen at capture time, so a later change in the options does not
		// reach this snapshot.
		blendRadius = Minecraft.getInstance().options.biomeBlendRadius().get();
		fallbackBiome = level.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS);
		hasSkyLight = level.dimensionType().hasSkyLight();
		var blockLight = new DataLayer[sections.length];
		var skyLight = new DataLayer[sections.length];
		var light = level.getLightEngine();

		for (int i = 0; i < sections.length; i++) {
			var section = sections[i];
			if (section != null && !section.hasOnlyAir()) {
				var states = section.getStates();
				var single = Sections.singleValue(states);

				if (single != null) uniform[i] = single;
				else ownStates[i] = states.copy();
			}

			var at = SectionPos.of(chunkX, minSectionY + i, chunkZ);
			var block = light.getLayerListener(LightLayer.BLOCK).getDataLayerData(at);
			var sky = light.getLayerListener(LightLayer.SKY).getDataLayerData(at);
			blockLight[i] = block == null ? null : block.copy();
			skyLight[i] = sky == null ? null : sky.copy();
		}

		mixed = mixed(ownStates);
		body = new Body(copied(ownStates), blockLight, skyLight, null);

		int top = Integer.MIN_VALUE;
		int floor = Integer.MAX_VALUE;
		for (int z = 0; z < 16; z++) {
			for (int x = 0; x < 16; x++) {
				int surface = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
				int solid = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
				top = Math.max(top, surface);
				floor = Math.min(floor, solid);
				this.surface[z << 4 | x] = surface;
			}
		}

		// A column with nothing in it reports the world's bottom, so a chunk whose every column
		// does is marked empty with MIN_VALUE.
		maxY = top <= chunk.getMinY() ? Integer.MIN_VALUE : top;
		floorY = floorY(floor, chunk.getMinY());
		copycats = Copycats.INSTALLED ? copycats(chunk, sections.length) : null;
	}

	private ChunkSnapshot(ChunkAccess chunk, ClientLevel level, boolean full) {
		facing = Facing.NORTH;
		base = null;
		views = new ChunkSnapshot[4];
		chunkX = chunk.getPos().x();
		chunkZ = chunk.getPos().z();
		minSectionY = chunk.getMinSectionY();

		LevelChunkSection[] sections = chunk.getSections();
		var ownStates = new PalettedContainer[sections.length];
		uniform = new BlockState[sections.length];

		// When not FULL nothing is copied: every section is empty, surface stays all zeros and
		// maxY is MIN_VALUE.
		for (int i = 0; full && i < sections.length; i++) {
			var section = sections[i];
			if (section != null && !section.hasOnlyAir()) {
				var states = section.getStates();
				var single = Sections.singleValue(states);

				if (single != null) uniform[i] = single;
				else ownStates[i] = states.copy();
			}
		}

		mixed = mixed(ownStates);
		body = new Body(copied(ownStates), new DataLayer[sections.length], new DataLayer[sections.length], null);
		// No biomes are captured here, so every lookup answers the plains fallback.
		biomes = new PalettedContainerRO[9][];
		biomeZoomSeed = 0;
		blendRadius = 0;
		fallbackBiome = level.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS);
		// With sky light off, skyLight answers 0; the empty block light layers answer 0 too.
		hasSkyLight = false;

		// Heights are read only from a FULL chunk.
		int top = Integer.MIN_VALUE;
		for (int z = 0; full && z < 16; z++) {
			for (int x = 0; x < 16; x++) {
				int surface = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
				top = Math.max(top, surface);
				this.surface[z << 4 | x] = surface;
			}
		}

		maxY = top <= chunk.getMinY() ? Integer.MIN_VALUE : top;
		floorY = chunk.getMinY();
		copycats = null;
	}

	/**
	 * A snapshot of a server chunk. Only a {@code FULL} chunk has its blocks and heights copied;
	 * any other is taken empty.
	 */
	public static ChunkSnapshot fromServer(ChunkAccess chunk, ClientLevel level) {
		return new ChunkSnapshot(chunk, level, chunk.getPersistedStatus().isOrAfter(ChunkStatus.FULL));
	}

	private ChunkSnapshot(SavedChunk chunk, @Nullable SavedChunk[] around, Level level, int blendRadius) {
		facing = Facing.NORTH;
		base = null;
		views = new ChunkSnapshot[4];
		chunkX = chunk.chunkX();
		chunkZ = chunk.chunkZ();
		minSectionY = level.getMinSectionY();

		int count = chunk.states().length;
		@SuppressWarnings("unchecked")
		var ownStates = new PalettedContainer[count];
		uniform = new BlockState[count];

		for (int i = 0; i < count; i++) {
			var states = chunk.states()[i];
			if (states == null) continue;

			var single = Sections.singleValue(states);

			// A saved container is kept as given. A section holding only air ends as neither mixed
			// nor uniform, so it reads as empty.
			if (single == null) ownStates[i] = states;
			else if (!single.isAir()) uniform[i] = single;
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		@Nullable PalettedContainerRO<Holder<Biome>>[] @Nullable[] biomes = new PalettedContainerRO[9][];
		// around is indexed like biomes, (dx + 1) * 3 + dz + 1, and must hold nine entries.
		for (int i = 0; i < 9; i++) if (around[i] != null) biomes[i] = around[i].biomes();

		this.biomes = biomes;
		biomeZoomSeed = ((BiomeManagerAccessor) level.getBiomeManager()).selvevel$biomeZoomSeed();
		this.blendRadius = blendRadius;
		fallbackBiome = level.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS);
		hasSkyLight = level.dimensionType().hasSkyLight();
		mixed = mixed(ownStates);
		body = new Body(copied(ownStates), chunk.blockLight(), chunk.skyLight(), null);

		int top = Integer.MIN_VALUE;
		int floor = Integer.MAX_VALUE;
		for (int i = 0; i < 256; i++) {
			top = Math.max(top, chunk.surface()[i]);
			floor = Math.min(floor, chunk.solid()[i]);
			surface[i] = chunk.surface()[i];
		}
		maxY = top <= level.getMinY() ? Integer.MIN_VALUE : top;
		floorY = floorY(floor, level.getMinY());
		copycats = null;
	}

	/** A snapshot of a saved chunk with its neighbours' biomes, at the biome blend radius in the options. */
	public static ChunkSnapshot fromSave(SavedChunk chunk, @Nullable SavedChunk[] around, Level level) {
		return new ChunkSnapshot(chunk, around, level, Minecraft.getInstance().options.biomeBlendRadius().get());
	}

	/** The same, frozen at an explicit biome blend radius rather than the one in the options. */
	public static ChunkSnapshot fromSave(SavedChunk chunk, @Nullable SavedChunk[] around, Level level, int blendRadius) {
		return new ChunkSnapshot(chunk, around, level, blendRadius);
	}

	/** 24 blocks below the lowest motion-blocking height, or the bottom when there is none or it lies above 320. */
	private static int floorY(int solid, int minY) {
		// For example, solid 64 gives 40. Both no column and a height above 320 fall back to the
		// bottom of the world.
		return solid == Integer.MAX_VALUE || solid > 320 ? minY : solid - 24;
	}

	private static @Nullable SectionCopycats @Nullable[] copycats(LevelChunk chunk, int sectionCount) {
		List<Integer>[] at = null;
		List<BlockState>[] materials = null;

		for (var entity : chunk.getBlockEntities().values()) {
			var material = Copycats.material(entity);
			if (material == null) continue;

			var pos = entity.getBlockPos();
			// A block entity outside the section range is skipped; the arrays are only allocated
			// once a host is found, so a chunk without hosts keeps null.
			int section = (pos.getY() >> 4) - chunk.getMinSectionY();
			if (section < 0 || section >= sectionCount) continue;

			if (at == null) {
				at = new List[sectionCount];
				materials = new List[sectionCount];
			}

			if (at[section] == null) {
				at[section] = new ArrayList<>();
				materials[section] = new ArrayList<>();
			}

			// Packed as y << 8 | z << 4 | x within the section, the layout copycatMaterial and
			// turnedCopycats read back.
			at[section].add((pos.getY() & 15) << 8 | (pos.getZ() & 15) << 4 | pos.getX() & 15);
			materials[section].add(material);
		}

		if (at == null) return null;
		var out = new SectionCopycats[sectionCount];

		for (int i = 0; i < sectionCount; i++) {
			if (at[i] != null) {
				out[i] = new SectionCopycats(at[i].stream().mapToInt(Integer::intValue).toArray(), materials[i].toArray(new BlockState[0]));
			}
		}

		return out;
	}

	public record SectionCopycats(int[] at, BlockState[] material) {}

	/** The section's copycat hosts, or null when it has none. */
	public @Nullable SectionCopycats copycats(int index) {
		return copycats == null ? null : copycats[index];
	}

	/** The material the copycat at the position mimics, or null when none sits there. */
	public @Nullable BlockState copycatMaterial(int x, int y, int z) {
		int section = (y >> 4) - minSectionY;
		var in = copycats != null && section >= 0 && section < copycats.length ? copycats[section] : null;

		if (in != null) {
			int at = (y & 15) << 8 | (z & 15) << 4 | x & 15;

			for (int i = 0; i < in.at.length; i++) {
				if (in.at[i] == at) return in.material[i];
			}
		}

		return null;
	}

	public static ChunkSnapshot take(LevelChunk chunk, ClientLevel level) {
		return new ChunkSnapshot(chunk, level);
	}

	private static @Nullable Blocks[] copied(@Nullable PalettedContainer<BlockState>[] states) {
		var blocks = new Blocks[states.length];

		for (int i = 0; i < states.length; i++) {
			blocks[i] = states[i] == null ? null : new Copied(states[i]);
		}

		return blocks;
	}

	/** Which sections the snapshot took a copy of, and so hold rather than a uniform state. */
	private static boolean[] mixed(@Nullable PalettedContainer<BlockState>[] states) {
		var mixed = new boolean[states.length];
		for (int i = 0; i < states.length; i++) mixed[i] = states[i] != null;
		return mixed;
	}

	/** The base snapshot's body, unpacked when it rests packed. */
	private Body body() {
		var chunk = base != null ? base : this;
		var live = chunk.body;
		return live != null ? live : chunk.unpackedBody();
	}

	/** The packed body, unpacked and kept weakly so a later read may reuse it. */
	private Body unpackedBody() {
		var last = unpacked;
		var body = last == null ? null : last.get();
		if (body != null) return body;

		// Double-checked under the base's lock, so concurrent readers unpack once per collection
		// of the weak body rather than once each.
		synchronized (this) {
			last = unpacked;
			body = last == null ? null : last.get();
			// The weak reference lets the collector reclaim the unpacked bulk; a later read simply
			// unpacks again.
			if (body == null) unpacked = new WeakReference<>(body = pack.unpack(mixed));
		}

		return body;
	}

	/** Whatever reachable object holds this snapshot's block data, keeping it from a collection. */
	public Object hold() {
		// A caller keeping this strong reference stops the weakly kept unpacked body from being
		// collected while a bake reads it.
		return body();
	}

	/** Claims the packing of this base snapshot, once; false when it has no body or was already claimed. */
	public boolean startPacking() {
		// Views share the base's body and never pack; only the first caller wins the claim.
		return base == null && body != null && packing.compareAndSet(false, true);
	}

	/** Whether the bulk rests packed; it may change as soon as it is read. */
	public boolean isPacked() {
		// Another thread's read or pack may flip this right after it answers.
		return chunk().body == null;
	}

	/** The packed size, 0 while unpacked. */
	public int packedSize() {
		var pack = chunk().pack;
		return pack == null ? 0 : pack.size();
	}

	/** Drops the weakly kept unpacked body. */
	public void forgetUnpacked() {
		// The next read unpacks again.
		chunk().unpacked = null;
	}

	/** The {@link ChunkPack} counters: packed, packed bytes, pack nanos, unpacked, unpack nanos. */
	public static long[] packStats() {
		return new long[]{ChunkPack.PACKED.get(), ChunkPack.PACKED_BYTES.get(), ChunkPack.PACK_NANOS.get(),
				ChunkPack.UNPACKED.get(), ChunkPack.UNPACK_NANOS.get()};
	}

	/** Packs the bulk into a {@link ChunkPack}; a no-op once packed or when packing yields nothing. */
	public void pack() {
		var body = this.body;
		if (body == null) return;

		var tints = this.tints;
		var pack = ChunkPack.pack(body, tints);
		if (pack == null) return;

		// A packed snapshot has no body, so sameBlocks could only answer false; dropping the link
		// also lets the predecessor be collected.
		replaced = null;
		// Cached views are dropped; views made later turn the base's tints afresh, read through
		// the packed body.
		Arrays.fill(views, null);
		// The pack is set before the body is cleared. A reader that sees the volatile body as null
		// must also see the pack, or unpackedBody would dereference a null pack.
		this.pack = pack;
		// The current body, with the tints it is about to lose, seeds the weak cache, so reads
		// right after packing cost no unpack until the collector clears it.
		unpacked = new WeakReference<>(new Body(body.blocks(), body.blockLight(), body.skyLight(), tints));
		this.body = null;
		// From here the tints live only in the pack, and tints() on the base reaches them through
		// body().
		if (tints != null) this.tints = null;
	}

	public int sectionCount() {
		return mixed.length;
	}

	/** The section's loose blocks, or null when the snapshot kept none: uniform, or untouched. */
	public @Nullable Blocks section(int index) {
		return mixed[index] ? body().blocks()[index] : null;
	}

	/** The section kept a copy of its blocks, {@link #section} answering with them. */
	public boolean hasBlocks(int index) {
		return mixed[index];
	}

	/** The section's single non-air state, or null when it holds several, keeps a copy, or is air. */
	public @Nullable BlockState uniformSection(int index) {
		return uniform[index];
	}

	public @Nullable Packed packed(int index) {
		var blocks = section(index);
		return blocks == null ? null : blocks.packed();
	}

	/** The contents of a section's paletted container, as {@link Sections#packed} opens it. */
	public record Packed(BitStorage storage, @Nullable BlockState[] palette) {}

	/** {@link #columns}, ready per facing. */
	private static final int[][] COLUMNS = new int[4][];

	static {
		for (var frame : Facing.values()) {
			var columns = new int[256];

			for (int x = 0; x < 16; x++) {
				for (int z = 0; z < 16; z++) {
					// The same column mapping localX and localZ give, built once per facing.
					columns[z << 4 | x] = (frame.worldBlockZ(x, z) & 15) << 4 | frame.worldBlockX(x, z) & 15;
				}
			}

			COLUMNS[frame.turns] = columns;
		}
	}

	/** Maps each column index {@code z << 4 | x} of this view to the base's; null when unturned. */
	public int @Nullable [] columns() {
		return facing == Facing.NORTH ? null : COLUMNS[facing.turns];
	}

	public int blockLight(int sectionIndex, int x, int y, int z) {
		var layer = body().blockLight()[sectionIndex];
		// A section without a block light layer reads as 0.
		return layer == null ? 0 : layer.get(localX(x, z), y, localZ(x, z));
	}

	/** A missing layer takes the bottom row of the nearest layer above, else full sky. */
	public int skyLight(int sectionIndex, int x, int y, int z) {
		if (!hasSkyLight) return 0;
		int turnedX = x;
		// turnedX keeps the view's x, because x is overwritten before z is mapped.
		x = localX(turnedX, z);
		z = localZ(turnedX, z);
		var layers = body().skyLight();
		var layer = layers[sectionIndex];
		if (layer != null) return layer.get(x, y, z);

		// Only the bottom row (y 0) of the nearest stored layer above is read; with none above the
		// column is open sky at 15.
		for (int i = sectionIndex + 1; i < layers.length; i++) {
			if (layers[i] != null) return layers[i].get(x, 0, z);
		}

		return 15;
	}

	/** The noise biome at the quart, or the fallback when it is unknown. */
	public Holder<Biome> noiseBiome(int quartX, int quartY, int quartZ) {
		var biome = knownNoiseBiome(quartX, quartY, quartZ);
		return biome != null ? biome : fallbackBiome;
	}

	/** The noise biome at the quart, or null when its chunk's biomes were not captured. */
	public @Nullable Holder<Biome> knownNoiseBiome(int quartX, int quartY, int quartZ) {
		if (base != null) {
			// Quart positions are turned with the same mapping as block positions.
			return base.knownNoiseBiome(
					facing.worldBlockX(quartX, quartZ),
					quartY,
					facing.worldBlockZ(quartX, quartZ)
					);
		}

		// A quart is four blocks and a chunk four quarts, so quartX >> 2 is the chunk. Only this
		// chunk and its eight neighbours are held.
		int dx = (quartX >> 2) - chunkX;
		int dz = (quartZ >> 2) - chunkZ;
		var sections = dx < -1 || dx > 1 || dz < -1 || dz > 1 ? null : biomes[(dx + 1) * 3 + dz + 1];
		if (sections == null) return null;

		int minQuart = minSectionY << 2;
		// y is clamped into the captured sections. With minSectionY -4 and 24 sections, quarts run
		// -16 to 79.
		int y = Mth.clamp(quartY, minQuart, minQuart + (sections.length << 2) - 1);
		var section = sections[(y >> 2) - minSectionY];
		return section == null ? null : section.get(quartX & 3, y & 3, quartZ & 3);
	}

	/** Whether the neighbouring chunk at {@code (dx, dz)} had its biomes captured. */
	public boolean hasBiomesAround(int dx, int dz) {
		if (base != null) return base.hasBiomesAround((int) facing.worldX(dx, dz), (int) facing.worldZ(dx, dz));
		// dx and dz must lie in -1..1; other values index outside the nine cells.
		return biomes[(dx + 1) * 3 + dz + 1] != null;
	}

	/** The column's surface height, as the heightmaps knew it. */
	public int surface(int x, int z) {
		return surface[(z & 15) << 4 | x & 15];
	}

	/** One above the highest surface height below the ceiling, or {@code Integer.MIN_VALUE} when there is none. */
	public int topBelow(int ceiling) {
		// Fast path: when even the highest column lies below the ceiling no scan is needed.
		// Otherwise, for example, heights 64 and 70 under ceiling 68 give 65.
		if (maxY < ceiling) return maxY == Integer.MIN_VALUE ? Integer.MIN_VALUE : maxY + 1;
		int top = Integer.MIN_VALUE;
		for (int y : surface) {
			if (y < ceiling) top = Math.max(top, y + 1);
		}
		return top;
	}

	/** The bottom of the first non-empty section at or above {@code y}, or {@code y} itself when there is none. */
	public int firstSectionFrom(int y) {
		// For example, with minSectionY -4 and y 0 the scan starts at index 4; a y below the
		// bottom starts at index 0.
		for (int i = Math.max(0, (y >> 4) - minSectionY); i < mixed.length; i++) {
			if (mixed[i] || uniform[i] != null) return (minSectionY + i) << 4;
		}

		return y;
	}

	/** The top of the highest non-empty section below {@code y}, or {@code Integer.MIN_VALUE} when there is none. */
	public int lastSectionTopBelow(int y) {
		// The section containing y is never checked. With minSectionY 0 and y 20, only section 0
		// is, and a hit answers 16.
		for (int i = Math.min(mixed.length, (y >> 4) - minSectionY) - 1; i >= 0; i--) {
			if (mixed[i] || uniform[i] != null) return (minSectionY + i + 1) << 4;
		}

		return Integer.MIN_VALUE;
	}

	public @Nullable Tints tints() {
		if (base == null) {
			var tints = this.tints;
			// On the base a missing field with a packed body means the tints went into the pack.
			return tints == null && body == null ? body().tints() : tints;
		}

		// A view turns the base's tints once and keeps them; a base without tints leaves it null.
		var from = tints == null ? base.tints() : null;
		if (from != null) {
			this.tints = new Tints(
					turnedColumns(from.grass()),
					turnedColumns(from.foliage()),
					turnedColumns(from.dryFoliage()),
					turnedColumns(from.water())
					);
		}

		return this.tints;
	}

	/** The base's per-column values, reordered into this view's frame. */
	private int[] turnedColumns(int[] columns) {
		var out = new int[256];

		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				// Each view column takes the value of the base column it shows, as in the surface
				// loop of the view constructor.
				out[z << 4 | x] = columns[localZ(x, z) << 4 | localX(x, z)];
			}
		}

		return out;
	}

	public void setTints(Tints tints) {
		this.tints = tints;
	}

	/** Identity taken over from the replaced snapshot while the blocks stay the same. */
	private Object blocksToken = new Object();

	/** The bake data a re-bake reuses when every block the bake reads reads the same. */
	private AtomicReference<@Nullable Object> bakeData = new AtomicReference<>();

	/** The snapshot this one replaces, compared once for equal blocks. */
	private volatile @Nullable ChunkSnapshot replaced;

	public void replacing(ChunkSnapshot before) {
		// Cutting the old link keeps at most one predecessor reachable from each snapshot.
		before.replaced = null;
		// Only base snapshots are compared.
		if (base == null && before.base == null) replaced = before;
	}

	public Object blocksToken() {
		compare();
		return blocksToken;
	}

	public AtomicReference<@Nullable Object> bakeData() {
		compare();
		return bakeData;
	}

	private void compare() {
		var before = replaced;
		if (before == null) return;

		synchronized (this) {
			before = replaced;
			if (before == null) return;

			// The predecessor first settles against its own predecessor, so a token can pass down
			// a chain of unchanged snapshots.
			before.compare();
			if (sameBlocks(before)) {
				blocksToken = before.blocksToken;
				bakeData = before.bakeData;
			}

			// Cleared whether or not the blocks matched, so each snapshot is compared at most
			// once.
			replaced = null;
		}
	}

	/** Whether every block the bake reads holds both times: the ids where uniform, the bulk where mixed. */
	private boolean sameBlocks(ChunkSnapshot before) {
		var body = this.body;
		var bodyBefore = before.body;
		// Both bodies must be unpacked, and snapshots with copycat hosts never share a token.
		// Heights must match exactly too.
		if (body == null || bodyBefore == null || chunkX != before.chunkX || chunkZ != before.chunkZ
				|| minSectionY != before.minSectionY || copycats != null || before.copycats != null
				|| mixed.length != before.mixed.length || !Arrays.equals(surface, before.surface)) {
			return false;
		}

		for (int i = 0; i < mixed.length; i++) {
			// Uniform states are compared by reference.
			if (uniform[i] != before.uniform[i]) return false;

			var mine = body.blocks()[i];
			var theirs = bodyBefore.blocks()[i];
			if (mine == theirs) continue;

			if (mine == null || theirs == null || !samePacked(mine.packed(), theirs.packed())) return false;
		}

		return true;
	}

	/** The two sections hold the same storage, to the bit, under the same palette. */
	private static boolean samePacked(@Nullable Packed a, @Nullable Packed b) {
		if (a == null || b == null || a.storage().getBits() != b.storage().getBits()
				|| a.storage().getSize() != b.storage().getSize()) {
			return false;
		}

		int size = a.palette().length;
		if (size != b.palette().length || !Arrays.equals(a.storage().getRaw(), b.storage().getRaw())) return false;

		// Palette entries are compared by reference; equal raw storage under the same palette
		// means every block reads the same.
		for (int p = 0; p < size; p++) if (a.palette()[p] != b.palette()[p]) return false;
		return true;
	}

	/** This chunk's position packed into one long. */
	public long key() {
		return key(chunkX, chunkZ);
	}

	public static long key(int chunkX, int chunkZ) {
		// The mask stops a negative chunkZ from filling the upper half. For example, (1, -1) gives
		// 0x00000001FFFFFFFF.
		return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
	}
}
