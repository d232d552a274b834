package dev.selvevel;

import dev.selvevel.bake.BlockLooks;
import dev.selvevel.bake.Overlays;
import dev.selvevel.compat.SubLevels;
import dev.selvevel.craft.Crafts;
import dev.selvevel.data.ChunkSnapshot;
import dev.selvevel.data.Copycats;
import dev.selvevel.data.SeenBiomes;
import dev.selvevel.light.Lights;
import dev.selvevel.render.MapLevel;
import dev.selvevel.render.SavedChunkImport;
import dev.selvevel.waypoint.Portals;
import dev.selvevel.waypoint.WaypointStore;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

/**
 * Follows one world: owns the {@link MapLevel} and turns the client level's chunk traffic into
 * debounced {@link ChunkSnapshot}s.
 */
public final class MapSession {
	private static final long LOAD_DELAY_MS = 750;  // let newly arrived chunks' own block updates land first
	private static final long CHANGE_DELAY_MS = 250; // debounce bursty block changes on loaded chunks
	private static final int SNAPSHOTS_PER_TICK = 24; // cap per-tick work when a burst of chunks lands
	private static final int PICTURES_PER_FRAME = 2; // finished tile pictures taken in per frame, more while the GPU is idle

	private static @Nullable MapSession current;

	/** Tallies which block transitions slip past the colour check, when {@code Selvevel.DEBUG} is on. */
	private static final boolean DEBUG_CHANGES = Selvevel.DEBUG;
	/**
	 * The TreeMap keeps the logged tally sorted by transition text.
	 */
	private static final Map<String, Integer> CHANGE_TALLY = new TreeMap<>();
	private static long lastTallyLog;

	private final ClientLevel level;
	private final MapLevel map;
	private final Lights lights;
	private final Crafts crafts;
	/** The surface biomes seen while mapping; none without a map folder. */
	private final @Nullable SeenBiomes seenBiomes;
	/** Drawing the map from the world's saved chunks; null while that is off or there is no save. */
	private @Nullable SavedChunkImport savedChunks;
	/**
	 * Keyed by ChunkSnapshot.key, so each chunk has at most one pending read.
	 */
	private final Map<Long, Pending> pending = new LinkedHashMap<>();
	private boolean underground;
	private MapStyle style = MapStyle.get();
	private int ticks;

	// Cave-sight propagation state.
	private @Nullable BlockPos lastSightOrigin;
	private int sightCooldown;
	private @Nullable CaveSight sight;

	private MapSession(ClientLevel level, @Nullable String key) {
		this.level = level;
		// Dimensions with a ceiling get a roof at the top of their logical height.
		int roof = level.dimensionType().hasCeiling() ? level.getMinY() + level.dimensionType().logicalHeight() : Integer.MIN_VALUE;
		// The map's stored data lives under this world+dimension folder (none without a world key).
		Path folder = mapFolder(level, key);
		// The map faces the way the player chose for this world.
		if (key != null) Projection.setFacing(Maps.of(key).facing());
		this.map = new MapLevel(level.getMinY(), level.getMaxY() + 1, roof, folder);
		this.lights = new Lights(level, map);
		// A moved craft changes what its box of the world shows, so that box is read again.
		this.crafts = new Crafts(level, map, folder, this::craftMoved);
		this.seenBiomes = folder == null ? null : new SeenBiomes(folder.resolve("biomes"));
	}

	/** The folder of the dimension's active map. */
	private static @Nullable Path mapFolder(ClientLevel level, @Nullable String key) {
		if (key == null) return null;
		String dimension = level.dimension().identifier().toString();
		var maps = Maps.of(key);
		return maps.tileFolder(dimension, maps.active(dimension));
	}

	private void craftMoved(int[] box) {
		for (int cx = box[0] >> 4; cx <= box[3] >> 4; cx++)
			for (int cz = box[2] >> 4; cz <= box[5] >> 4; cz++)
				schedule(cx, cz, CHANGE_DELAY_MS, new int[]{ box[0], box[1], box[2], box[3], box[4], box[5], 1 });
	}

	/** The entity the map follows: the camera's, else the player; null outside a world. */
	public static @Nullable Entity viewer() {
		var mc = Minecraft.getInstance();
		Entity camera = mc.getCameraEntity();
		return camera != null ? camera : mc.player;
	}

	public Lights lights() {
		return lights;
	}

	public Crafts crafts() {
		return crafts;
	}

	public @Nullable SeenBiomes seenBiomes() {
		return seenBiomes;
	}

	/** The drawing from saved chunks under way, or null. */
	public @Nullable SavedChunkImport savedChunks() {
		return savedChunks;
	}

	/** Per-frame work: takes in finished tile pictures between ticks. */
	public static void frame(boolean gpuIdle) {
		var session = current;
		if (session != null) session.map.takeFinished(gpuIdle ? PICTURES_PER_FRAME * 4 : PICTURES_PER_FRAME);
	}

	/**
	 * Turns the map by quarter turns and keeps the new facing for the world. False, with nothing
	 * changed, outside a world or when the facing can't be kept.
	 */
	public static boolean turn(int quarterTurns) {
		var maps = Maps.get();
		if (current == null || maps == null) return false;
		Facing now = Projection.facing().next(quarterTurns);
		if (!maps.facing(now)) return false;
		Projection.setFacing(now);
		facingChanged();
		return true;
	}

	/** The facing changed: pictures, their store and the light sprites belong to the old one. */
	public static void facingChanged() {
		var session = current;
		if (session == null) return;
		session.map.colorsChanged();
		session.lights.close();
		if (session.savedChunks != null) session.savedChunks.rescanSoon();
	}

	/** A dimension's active map changed: the session for it closes, and the next tick opens the new map. */
	public static void mapChanged(String dimension) {
		var session = current;
		if (session != null && session.level.dimension().identifier().toString().equals(dimension)) {
			session.end();
			current = null;
		}
	}

	/** Lets go of everything the session holds. */
	private void end() {
		if (savedChunks != null) savedChunks.stop();
		savedChunks = null;
		lights.close();
		crafts.close(ticks);
		if (seenBiomes != null) seenBiomes.close();
		map.close();
	}

	public static @Nullable MapSession get() {
		return current;
	}

	/**
	 * The integrated server's overworld seed, for slime-chunk tinting. {@code null} on multiplayer and
	 * in other dimensions; slime only tints the overworld.
	 */
	public @Nullable Long slimeSeed() {
		var server = Minecraft.getInstance().getSingleplayerServer();
		return server != null && level.dimension() == Level.OVERWORLD ? server.overworld().getSeed() : null;
	}

	public static void close() {
		if (current != null) {
			current.end();
			current = null;
		}
	}

	/** Level follower and debounce flusher. */
	public static void tick(Minecraft mc) {
		var session = forLevel(mc.level);
		if (session == null) return;

		// Build the block→colour table when missing, and rebuild it once it goes stale.
		if (BlockLooks.get() == null) {
			BlockLooks.build();
		} else if (session.style != MapStyle.get()) {
			// Only a style that looks different re-bakes colours; the new style is adopted either
			// way.
			boolean rebake = !MapStyle.get().looksLike(session.style);
			session.style = MapStyle.get();
			if (rebake) session.map.colorsChanged(); // baked colours follow the style; layout doesn't
		} else if (BlockLooks.isStale() && mc.gui.overlay() == null) {
			// Resources finished reloading and we're back in the world: rebuild the palette, re-tint the
			// regions we already know, and re-read loaded chunks.
			BlockLooks.build();
			session.map.colorsChanged();
			session.resnapshotLoaded();
		}

		session.tickSession(mc);
	}

	private static @Nullable MapSession forLevel(@Nullable ClientLevel level) {
		// A different ClientLevel object means a new session, even when the old one had no map
		// folder.
		if (current != null && current.level != level) {
			current.end(); // close the outgoing world's map before the switch
			current = null;
		}
		if (level != null && current == null) {
			var key = WorldKey.current(level);
			// A null key with no wait pending still opens a session, with no folder on disk.
			if (key == null && WorldKey.waiting(level)) return null; // wait for the world key
			current = new MapSession(level, key);
			BlockLooks.invalidate(); // block -> colour table rebuilds on the next tick
		}
		return current;
	}

	/** A chunk just came into the client's view. */
	public static void chunkLoaded(ClientLevel level, LevelChunk chunk) {
		var session = forLevel(level);
		if (session == null) return;
		int cx = chunk.getPos().x(), cz = chunk.getPos().z();
		if (SubLevels.holds(level, cx, cz)) return; // plot space holds ships, not land
		// Let the chunk's own block updates land before snapshotting it whole.
		session.schedule(cx, cz, LOAD_DELAY_MS, null);

		// Repair stale edge biomes: when a neighbour already loaded without the biomes on this side,
		// re-snapshot the strip of it that faces this chunk, up to reach blocks deep.
		int reach = 12;
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				ChunkSnapshot around = session.map.chunk(cx + dx, cz + dz);
				// hasBiomesAround takes the direction from the neighbour back to this chunk, hence
				// the negated offsets.
				if ((dx != 0 || dz != 0) && around != null && !around.hasBiomesAround(-dx, -dz)) {
					int x0 = around.chunkX << 4, z0 = around.chunkZ << 4;
					// With x0 = 32 and reach 12, a west neighbour (dx = -1) gets x 36..47, an east
					// one (dx = 1) gets x 32..43, and dx = 0 spans all 16 columns. Y covers the
					// full height, and the flag is 1.
					int[] strip = {
						dx < 0 ? x0 + 16 - reach : x0, level.getMinY(), dz < 0 ? z0 + 16 - reach : z0,
						dx > 0 ? x0 + reach - 1 : x0 + 15, level.getMaxY(), dz > 0 ? z0 + reach - 1 : z0 + 15, 1
					};
					session.schedule(around.chunkX, around.chunkZ, CHANGE_DELAY_MS, strip);
				}
			}
		}
	}

	/**
	 * A block changed in the client level. Re-snapshots the chunk after a short delay, but only when the
	 * change alters the drawn look: most are invisible to the map and must not queue work.
	 */
	public static void blockChanged(ClientLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
		var session = current;
		if (session == null || session.level != level) return;
		// Skip changes between states that look the same on the map.
		var looks = BlockLooks.get();
		int oldId = Block.BLOCK_STATE_REGISTRY.getId(oldState);
		int newId = Block.BLOCK_STATE_REGISTRY.getId(newState);
		// Negative ids skip the look test, so such a change is always queued; a missing palette
		// queues every change too.
		if (looks != null && oldId >= 0 && newId >= 0 && looks.sameLook(oldId, newId)) return;
		// A transition that changes the drawn look: tally it and log the tally every ten seconds at most.
		if (DEBUG_CHANGES) {
			CHANGE_TALLY.merge(oldState.getBlock() + " -> " + newState.getBlock(), 1, Integer::sum);
			long now = System.currentTimeMillis();
			if (now - lastTallyLog > 10_000) {
				lastTallyLog = now;
				Selvevel.LOGGER.info("Visible block changes so far: {}", CHANGE_TALLY);
			}
		}
		// The arithmetic shift floors, so x = -1 falls in chunk -1. Likewise & 15 gives a local
		// column of 0..15 for negative coordinates.
		int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
		if (SubLevels.holds(level, cx, cz)) {
			SubLevels.edited(cx, cz); // counts for its ship, which redraws it
			return;
		}
		// Flag the change surface-level when the block or a neighbour gets sky light.
		int surface = session.visibleFromSky(pos) ? 1 : 0;
		int[] box = {pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ(), surface};
		session.schedule(cx, cz, CHANGE_DELAY_MS, box);
		// A change to emitted light can reach neighbouring chunks, so then all eight are re-read;
		// otherwise only the neighbours whose border the block sits on.
		boolean light = oldState.getLightEmission() != newState.getLightEmission();
		int lx = pos.getX() & 15, lz = pos.getZ() & 15;
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				// A block at lx = 0, lz = 15 touches the west, south and south-west neighbours; a
				// block mid-chunk touches none.
				boolean touches = (dx == 0 || (dx == -1 && lx == 0) || (dx == 1 && lx == 15))
					&& (dz == 0 || (dz == -1 && lz == 0) || (dz == 1 && lz == 15));
				if ((dx != 0 || dz != 0) && (light || touches)) session.schedule(cx + dx, cz + dz, CHANGE_DELAY_MS, box);
			}
		}
	}

	/**
	 * A block entity changed. With copycats installed, a changed copycat material alters the look without
	 * a block-state swap, so re-snapshot on that alone.
	 */
	public static void blockEntityChanged(ClientLevel level, BlockPos pos) {
		if (!Copycats.INSTALLED) return;
		MapSession session = current;
		if (session == null || session.level != level) return;
		ChunkSnapshot snapshot = session.map.chunk(pos.getX() >> 4, pos.getZ() >> 4);
		if (snapshot == null) return;
		var entity = level.getBlockEntity(pos);
		if (Copycats.material(entity) != snapshot.copycatMaterial(pos.getX(), pos.getY(), pos.getZ())) {
			int surface = session.visibleFromSky(pos) ? 1 : 0;
			session.schedule(pos.getX() >> 4, pos.getZ() >> 4, CHANGE_DELAY_MS,
				new int[]{ pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ(), surface });
		}
	}

	/** Light in a section changed: re-read the whole section. */
	public static void lightSectionChanged(ClientChunkCache source, SectionPos section) {
		var session = current;
		if (session == null || session.level.getChunkSource() != source) return;
		int x = section.minBlockX(), y = section.minBlockY(), z = section.minBlockZ();
		// Spawn-spot and roofless maps flag the re-read with 2; others with 0.
		int surface = session.map.spawnSpots() || session.map.roofless() ? 2 : 0;
		session.schedule(section.x(), section.z(), CHANGE_DELAY_MS, new int[]{ x, y, z, x + 15, y + 15, z + 15, surface });
	}

	/** Light in a chunk changed: re-read the chunk's whole column. */
	public static void lightUpdated(ClientLevel level, int chunkX, int chunkZ) {
		var session = current;
		if (session == null || session.level != level) return;
		int x = chunkX << 4, z = chunkZ << 4;
		// Spawn-spot and roofless maps flag the re-read with 2; others with 0.
		int surface = session.map.spawnSpots() || session.map.roofless() ? 2 : 0;
		session.schedule(chunkX, chunkZ, CHANGE_DELAY_MS,
			new int[]{ x, level.getMinY(), z, x + 15, level.getMaxY(), z + 15, surface });
	}

	/** Does the block or any of its neighbours get sky light? Always true without sky light. */
	private boolean visibleFromSky(BlockPos pos) {
		if (!level.dimensionType().hasSkyLight()) return true;
		var checker = new BlockPos.MutableBlockPos();
		if (level.getBrightness(LightLayer.SKY, pos) > 0) return true;
		for (var side : DIRECTIONS) {
			if (level.getBrightness(LightLayer.SKY, checker.setWithOffset(pos, side)) > 0) return true;
		}
		return false;
	}

	private static final class Pending {
		long due; int @Nullable [] box; // x0,y0,z0,x1,y1,z1,[6]=surface flags; null = whole chunk
		Pending(long due, int @Nullable [] box) { this.due = due; this.box = box; }
	}

	private void schedule(int chunkX, int chunkZ, long delayMs, int @Nullable [] box) {
		long key = ChunkSnapshot.key(chunkX, chunkZ);
		long due = System.currentTimeMillis() + delayMs;
		Pending p = pending.get(key);
		if (p == null)
			pending.put(key, new Pending(due, box == null ? null : box.clone()));
		else {
			// The earliest due time wins, so later requests never postpone a batch. A load due at
			// 750 ms followed by a change due at 600 ms still runs at 600 ms, and a later change
			// never pushes it past 750 ms.
			p.due = Math.min(p.due, due);
			if (p.box == null || box == null)
				p.box = null; // any whole-chunk request widens the whole thing
			else {
				for (int i = 0; i < 3; i++) {
					p.box[i] = Math.min(p.box[i], box[i]);
					p.box[i + 3] = Math.max(p.box[i + 3], box[i + 3]);
				}
				p.box[6] |= box[6]; // keeps every surface flag in the batch
			}
		}
	}

	/**
	 * Re-request loaded chunks near the player that the map lacks and that aren't pending, so they
	 * can't get stuck blank.
	 */
	private void sweepLoadedChunks(LocalPlayer player) {
		// At render distance 12 this checks a 29 × 29 square, which is 841 chunks.
		int radius = mc().options.renderDistance().get() + 2;
		int pcx = player.blockPosition().getX() >> 4, pcz = player.blockPosition().getZ() >> 4;
		for (int cx = pcx - radius; cx <= pcx + radius; cx++) {
			for (int cz = pcz - radius; cz <= pcz + radius; cz++) {
				// Known and queued chunks are skipped. Scheduling them again would widen their box
				// to the whole chunk and make them due at once.
				if (map.chunk(cx, cz) != null || pending.containsKey(ChunkSnapshot.key(cx, cz))) continue;
				if (level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false) != null)
					schedule(cx, cz, 0, null);
			}
		}
	}

	/** Re-request every already-loaded chunk near the player as a whole-chunk read. */
	private void resnapshotLoaded() {
		var player = mc().player;
		if (player == null) return;
		int radius = mc().options.renderDistance().get() + 2;
		int pcx = player.blockPosition().getX() >> 4, pcz = player.blockPosition().getZ() >> 4;
		for (int cx = pcx - radius; cx <= pcx + radius; cx++)
			for (int cz = pcz - radius; cz <= pcz + radius; cz++)
				if (level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false) != null)
					schedule(cx, cz, 0, null);
	}

	private static Minecraft mc() {
		return Minecraft.getInstance();
	}

	private void tickSession(Minecraft mc) {
		var player = mc.player;
		// ticks advances only while a player exists. The sweep runs on the first such tick and on
		// every 40th after it.
		if (player != null && ticks++ % 40 == 0) sweepLoadedChunks(player); // self-heal missed debounce jobs

		// Periodically save the seen memory.
		if (ticks % 600 == 0) {
			map.saveSeen();
			if (seenBiomes != null) seenBiomes.save();
		}

		// Without a player, chunk 0,0 is passed as the player's chunk.
		int playerChunkX = player == null ? 0 : player.blockPosition().getX() >> 4;
		int playerChunkZ = player == null ? 0 : player.blockPosition().getZ() >> 4;
		long now = System.currentTimeMillis();
		int budget = SNAPSHOTS_PER_TICK;
		var it = pending.entrySet().iterator();
		// Entries run in first-request order, since rescheduling an existing key keeps its place.
		// Only actual snapshots spend the budget, and entries not yet due stay queued.
		while (it.hasNext() && budget > 0) {
			var entry = it.next();
			var p = entry.getValue();
			if (p.due > now) continue;
			// A due entry is dropped even when its chunk is no longer loaded. The periodic sweep
			// re-requests loaded chunks the map still lacks.
			it.remove();
			long key = entry.getKey();
			// This unpacking must mirror ChunkSnapshot.key: chunk X in the high 32 bits, chunk Z
			// in the low 32.
			int cx = (int) (key >> 32), cz = (int) key;
			var chunk = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
			if (chunk instanceof LevelChunk loaded && !SubLevels.holds(level, cx, cz)) {
				// A re-read of a known chunk gets the pending box; a first-ever read gets none.
				boolean known = map.chunk(cx, cz) != null;
				var snapshot = ChunkSnapshot.take(loaded, level);
				map.put(snapshot, known ? p.box : null, playerChunkX, playerChunkZ);
				// The chunk's portals are marked, and marks whose portal is gone are forgotten.
				var store = WaypointStore.get();
				if (store != null) Portals.chunkSeen(snapshot, level.dimension().identifier().toString(), store, map.world());
				if (seenBiomes != null) seenBiomes.record(loaded);
				budget--;
			}
		}

		// Fog of war as the server rules say.
		boolean fog = ServerRules.fogOfWar(level.dimension() == Level.NETHER);
		if (Selvevel.DEBUG && fog != map.fogOfWar())
			Selvevel.LOGGER.info("Fog of war {}; underground={}", fog, underground);
		map.setFogOfWar(fog);

		// Overlays: chunk grid / slime-chunk / spawnable tint. Rebuilt when anything is on,
		// dropped entirely when all are off.
		var settings = Settings.get();
		boolean spawnSpots = settings.spawnSpots != Settings.SpawnSpots.OFF;
		boolean overlays = settings.chunkGrid || settings.slimeChunks || spawnSpots;
		map.setOverlays(overlays ? new Overlays(slimeSeed(), spawnSpots) : null);
		map.update();
		updateSavedChunks(fog);
		crafts.tick(viewer(), ticks);

		if (player != null) {
			updateUnderground(player);
			if (underground) updateSight(player);
			// Unlit end portals near the player are marked, once a second.
			var store = WaypointStore.get();
			if (store != null && ticks % 20 == 0)
				Portals.playerAt(player.getBlockX(), player.getBlockY(), player.getBlockZ(),
					level.dimension().identifier().toString(), store, map.world());
		}
	}

	/**
	 * Starts drawing from the saved chunks when the setting is on and the map has a store to draw
	 * into, and stops when either goes. Under fog of war only the remembered chunks are drawn.
	 */
	private void updateSavedChunks(boolean fog) {
		boolean wanted = Settings.get().mapSavedChunks && map.importFolder() != null;
		if (!wanted) {
			if (savedChunks != null) savedChunks.stop();
			savedChunks = null;
			return;
		}
		if (savedChunks == null) {
			String dimension = level.dimension().identifier().toString();
			int roof = map.roof();
			// Portals found in the save are marked on the client thread, where the waypoints live.
			savedChunks = SavedChunkImport.start(map, level, spots -> mc().execute(() -> {
				var store = WaypointStore.get();
				if (store != null) Portals.add(spots, dimension, store, roof);
			}));
		}
		if (savedChunks != null) savedChunks.onlyRemembered(fog);
	}

	/**
	 * Spread what the eye sees underground and reveal the newly seen box. Re-casts when the eye moves to
	 * another block, or otherwise once every 40 ticks.
	 */
	private void updateSight(LocalPlayer player) {
		var looks = BlockLooks.get();
		var eye = BlockPos.containing(player.getEyePosition());
		// Moving the eye to another block skips the cooldown check and re-casts at once. Without a
		// palette nothing happens, and the cooldown is left alone.
		if (looks == null || (eye.equals(lastSightOrigin) && sightCooldown-- > 0)) return;
		lastSightOrigin = eye;
		sightCooldown = 40;
		if (sight == null) sight = new CaveSight(level);
		var box = sight.spread(looks, player.getEyePosition(), map.seen());
		if (Selvevel.DEBUG)
			Selvevel.LOGGER.info("Sight from {}: visited {}, newly seen box {}", eye, sight.visited(), Arrays.toString(box));
		// A box[0] of Integer.MAX_VALUE marks an empty box, so there is nothing to reveal.
		if (box[0] != Integer.MAX_VALUE) map.revealed(box[0], box[1], box[2], box[3], box[4], box[5]);
	}

	private static final Direction[] DIRECTIONS = Direction.values();

	/**
	 * Underground = the eye can't see the sky and gets little sky light. With hysteresis: going
	 * underground needs sky light below 5, staying there below 10; seeing the sky ends it at once.
	 */
	private void updateUnderground(LocalPlayer player) {
		// Ceiling dimensions skip the sky test and the hysteresis entirely.
		if (level.dimensionType().hasCeiling()) { // ceiling dimensions are always underground
			underground = true;
			return;
		}
		var eye = BlockPos.containing(player.getEyePosition());
		int sky = level.getBrightness(LightLayer.SKY, eye);
		boolean covered = !level.canSeeSky(eye);
		// The gap between thresholds keeps the state from flickering. At sky light 7 under cover,
		// a player on the surface stays on the surface and one underground stays underground.
		underground = underground ? (covered && sky < 10) : (covered && sky < 5);
	}

	public MapLevel map() {
		return map;
	}

	/** Whether this session follows that level. */
	public boolean isFor(ClientLevel level) {
		return this.level == level;
	}

	public boolean isUnderground() {
		return underground;
	}

	/**
	 * The cave view band (4 blocks) for a feet Y, as a coordinate. The +5 offset shifts the band
	 * boundaries relative to the feet.
	 */
	public static int caveLayerFor(double feetY) {
		// floorDiv rounds toward negative infinity, so bands stay 4 wide below zero. Feet Y 64.3
		// gives floorDiv(69, 4) = 17, so 68; feet Y -7 gives floorDiv(-2, 4) = -1, so -4.
		return Math.floorDiv(Mth.floor(feetY) + 5, 4) * 4;
	}

	/**
	 * The cave view band to show, as a coordinate: the {@linkplain #caveLayerFor cave layer}
	 * underground, or {@link Integer#MIN_VALUE} on the surface.
	 */
	public int autoLayer(Entity viewer) {
		return underground ? caveLayer(viewer) : Integer.MIN_VALUE;
	}

	/** The cave view band at the viewer's feet, kept within this map's heights. */
	public int caveLayer(Entity viewer) {
		return Math.max(map.minY(), Math.min(caveLayerFor(viewer.getY()), map.maxY()));
	}
}
