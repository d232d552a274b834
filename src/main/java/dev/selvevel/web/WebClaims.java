package dev.selvevel.web;

import dev.selvevel.Selvevel;
import dev.selvevel.Facing;
import dev.selvevel.Projection;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

/**
 * The land claims that other mods keep - FTB Chunks and Open Parties and Claims - drawn on the web map.
 *
 * A read runs on the server thread a slice at a time, each slice at most a millisecond, and is picked up again on a later tick
 * while there is more of it. A background thread asks for the slices and waits between reads, so the time taken from the server
 * stays a small share of it.
 *
 * Both mods are found by reflection rather than linked, so a mod that changed breaks only its own read, and that is logged.
 */
final class WebClaims {

	/** Where the browser asks for the claims. */
	static final String PATH = "/claims.json";

	/** The least pause between reads, in milliseconds. */
	private static final long MIN_GAP_MS = 2_000;

	/** How many times the server time a read took is waited before the next one. */
	private static final int BUDGET = 200;

	/** The longest the server thread is turned over at a time, in nanoseconds. */
	private static final long TASK_NANOS = 1_000_000;

	/** A server tick, and the pause before a paused read is picked up again. */
	private static final long TICK_MS = 50;

	/** The least time a read stays on the page without being read again. */
	private static final long STALE_MS = 15_000;

	private final MinecraftServer server;

	/** The dimensions the map leaves out. */
	private final Predicate<ServerLevel> leftOut;

	/** The claim lists this can read. */
	private final List<Source> sources;

	private final Thread thread;

	private volatile boolean stopping;

	/** What happened on the last read, for the settings screen to state. */
	private volatile String summary = "land claims not read yet";

	/** Tells this run's versions apart from those of an earlier run. */
	private final String epoch = Long.toString(System.currentTimeMillis(), 36);

	/** The reads the current answer is built from. */
	private final List<Snapshot> answeredFrom = new ArrayList<>();

	/** The last answer to be built, shared by everyone who asks. */
	private String answered = "{\"dimensions\":[]}";

	/**
	 * Read and written only inside the synchronized answer.
	 */
	private long version;

	private WebClaims(MinecraftServer server, Predicate<ServerLevel> leftOut, List<Source> sources) {
		this.server = server;
		this.leftOut = leftOut;
		this.sources = sources;
		this.thread = new Thread(this::run, "Selvevel web map claims");
		// A daemon thread, so it does not keep the JVM running at shutdown.
		this.thread.setDaemon(true);
	}

	/** The reader, or null if no land-claim mod it knows is installed. */
	static @Nullable WebClaims of(MinecraftServer server, Predicate<ServerLevel> leftOut) {
		List<Source> sources = new ArrayList<>();
		if (loaded("ftbchunks")) sources.add(new FtbChunks());
		if (loaded("openpartiesandclaims")) sources.add(new OpenPartiesAndClaims());
		return sources.isEmpty() ? null : new WebClaims(server, leftOut, sources);
	}

	private static boolean loaded(String id) {
		return FabricLoader.getInstance().isModLoaded(id);
	}

	/** Deletes a leftover claims file from the folder. */
	static void deleteOldFile(Path folder) {
		// Both the finished file and a partly written one are removed.
		for (String name : new String[] { "claims.json", "claims.json.part" }) {
			try {
				Files.deleteIfExists(folder.resolve(name));
			} catch (IOException e) {
				Selvevel.LOGGER.debug("Couldn't delete the web map's old {} in {}", name, folder, e);
			}
		}
	}

	void start() {
		this.thread.start();
	}

	void stop() {
		stopping = true;
		// The interrupt wakes the sleeps in run and read; run then returns.
		thread.interrupt();
	}

	/** What is said of the claims on the settings screen. */
	String summary() {
		return summary;
	}

	/**
	 * The page's answer, or null when the asker already has this version. It is rebuilt only when the reads behind it are not the
	 * ones it was built from.
	 */
	synchronized @Nullable String answer(@Nullable String since) {
		long now = System.nanoTime();
		List<Snapshot> reads = new ArrayList<>();
		// Once stopping, no reads are used, so the answer becomes the empty dimension list.
		if (!stopping) for (Source source : sources) {
			Snapshot read = source.last;
			// Drops reads older than their own staleAfter; both sides are System.nanoTime values.
			if (read != null && now - read.at <= read.staleAfter) reads.add(read);
		}
		// Compared by identity: the same snapshots give the same answer.
		boolean same = reads.size() == answeredFrom.size();
		// Sources are in a fixed order, so comparing position by position is enough.
		for (int i = 0; same && i < reads.size(); i++) same = reads.get(i) == answeredFrom.get(i);
		if (!same) {
			String body = json(reads);
			// An answer that did not change keeps its version.
			if (!body.equals(answered)) {
				answered = body;
				// The version moves only when the text changes, so an asker holding the same text
				// gets null.
				version++;
			}
			answeredFrom.clear();
			answeredFrom.addAll(reads);
		}
		String tag = epoch + "-" + version;
		// The tag is the run's epoch and the version, for example "lq3k9x-7". The stored answer
		// starts with '{', so substring(1) drops it and the version field can go first.
		return tag.equals(since) ? null : "{\"version\":\"" + tag + "\"," + answered.substring(1);
	}

	private static final class Cost {

		long nanos;
		long longest;
		int tasks;
	}

	private void run() {
		long wait = 0;
		while (!this.stopping) {
			try {
				Thread.sleep(wait);
				long started = System.nanoTime();
				Cost cost = new Cost();
				int chunks = 0;
				for (Source source : this.sources) {
					long began = System.nanoTime();
					Map<String, Map<Long, Owner>> read = this.read(source, cost);
					// A stop during a read leaves the last snapshot as it was.
					if (this.stopping) return;
					// A read stays on the page for at least 15 s, or three times the wait before
					// it plus the time it took, whichever is longer, so it outlives the gap until
					// the next read. For example, a 2,000 ms wait and a 5 ms read give 6.015 s, so
					// 15 s is kept; a 100 s wait gives over 300 s.
					long staleAfter = Math.max(STALE_MS * 1_000_000, 3 * (wait * 1_000_000 + System.nanoTime() - began));
					// A null read clears the last one, so a failed source's claims leave the page
					// once the page asks again.
					source.last = read == null ? null : new Snapshot(read, began, staleAfter);
					if (read != null) for (Map<Long, Owner> dimension : read.values()) chunks += dimension.size();
				}
				// The next wait is 200 times the server time the read used. For example, 5 ms of
				// server time gives 1,000 ms, which is raised to the 2,000 ms floor; 20 ms gives 4
				// s. This keeps the server's share near one part in 201.
				wait = Math.max(MIN_GAP_MS, cost.nanos * BUDGET / 1_000_000);
				long took = System.nanoTime() - started;
				this.summary = String.format(Locale.ROOT,
					"%d claimed chunks on the page; the last read took %.1f ms of the server thread in %d tasks (the longest %.2f ms) over %.1f s, and the next is in %.0f s",
					chunks, cost.nanos / 1e6, cost.tasks, cost.longest / 1e6, took / 1e9, wait / 1000.0);
			} catch (InterruptedException stopped) {
				return;
			}
		}
	}

	/** One read, a slice at a time on the server thread, asked again on a later tick while there is more of it. */
	private @Nullable Map<String, Map<Long, Owner>> read(Source source, Cost cost) throws InterruptedException {
		@Nullable Job job = null;
		while (!this.stopping) {
			CompletableFuture<Step> asked = new CompletableFuture<>();
			@Nullable Job going = job;
			// An Error still completes the future, so the waiting thread is not left blocked. It
			// is then rethrown so the server sees it as before.
			this.server.execute(() -> {
				try {
					asked.complete(this.step(source, going));
				} catch (Error e) {
					asked.completeExceptionally(e);
					throw e;
				}
			});
			Step step = null;
			while (step == null) {
				try {
					// Waits in 500 ms spells, so a stop is noticed even when the server thread is
					// busy.
					step = asked.get(500, TimeUnit.MILLISECONDS);
				} catch (TimeoutException e) {
					if (this.stopping) return null;
				} catch (ExecutionException e) {
					// Only reached when step threw an Error, and then this source gives no read
					// this time.
					return null;
				}
			}
			cost.nanos += step.nanos;
			cost.longest = Math.max(cost.longest, step.nanos);
			cost.tasks++;
			// A finished step with no job means the source failed or had nothing to read. The
			// result is null, which clears the source's last read.
			if (step.done) return step.job == null ? null : step.job.claims;
			job = step.job;
			// Asked again at the next tick rather than at once.
			Thread.sleep(TICK_MS);
		}
		return null;
	}

	private record Step(@Nullable Job job, boolean done, long nanos) {}

	/**
	 * One slice: as much of the read as the task's time allows. Timed in the server thread's CPU time where that is supported.
	 */
	private Step step(Source source, @Nullable Job job) {
		var threads = ManagementFactory.getThreadMXBean();
		boolean cpu = threads.isCurrentThreadCpuTimeSupported();
		long start = cpu ? threads.getCurrentThreadCpuTime() : System.nanoTime();
		// The deadline is wall-clock time, while the reported cost is CPU time where supported. A
		// slice can therefore report less than it held the thread.
		long deadline = System.nanoTime() + TASK_NANOS;
		boolean done;
		try {
			if (job == null) {
				// Which dimensions are shown is decided on the server thread, where the levels are.
				Map<String, Boolean> shown = new HashMap<>();
				for (ServerLevel level : this.server.getAllLevels())
					shown.put(level.dimension().identifier().toString(), !this.leftOut.test(level));
				// A dimension id with no level here counts as not shown.
				job = source.begin(this.server, id -> shown.getOrDefault(id, false));
			}
			done = job == null || job.step(deadline);
		} catch (InvocationTargetException e) {
			// This catch must come before the broader one, because InvocationTargetException is
			// itself a ReflectiveOperationException. Here the mod's own code threw, so the source
			// is tried again on the next read. Any other reflective or linkage error turns the
			// source off for good.
			source.threw(e.getCause());
			job = null;
			done = true;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			source.fail(e);
			job = null;
			done = true;
		}
		return new Step(job, done, (cpu ? threads.getCurrentThreadCpuTime() : System.nanoTime()) - start);
	}

	/** One read being picked up where it stopped. */
	private abstract static class Job {

		/** The claims found so far, by dimension and chunk key. */
		final Map<String, Map<Long, Owner>> claims = new HashMap<>();

		/** Goes on with the read until the deadline; true when there is nothing of it left to do. */
		abstract boolean step(long deadline) throws ReflectiveOperationException;

		/** Keeps the first owner found for a chunk. */
		final void claim(String dimension, int chunkX, int chunkZ, Owner owner) {
			// A later owner for the same chunk and dimension is ignored.
			this.claims.computeIfAbsent(dimension, d -> new HashMap<>()).putIfAbsent(key(chunkX, chunkZ), owner);
		}
	}

	/** A finished read, when it began, and how long it stays on the page. */
	private record Snapshot(Map<String, Map<Long, Owner>> dimensions, long at, long staleAfter) {}

	/** One land-claim mod this reads. */
	private abstract static class Source {

		/**
		 * These flags are only touched from step, which runs on the server thread, so they are not
		 * volatile.
		 */
		private boolean looked;
		private boolean failed;
		private boolean warned;

		/** The last read, or null when it gave none. */
		volatile @Nullable Snapshot last;

		/** Starts a read; the mod's classes are looked up once, on the first. */
		final @Nullable Job begin(MinecraftServer server, Predicate<String> shown) throws ReflectiveOperationException {
			if (!this.looked) {
				this.looked = true;
				try {
					this.lookUp(server);
					Selvevel.LOGGER.info("{} is installed: the web map shows its land claims", this.name());
				} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
					this.fail(e);
				}
			}
			// Once the look-up fails, every later read gives null without trying again.
			return this.failed ? null : this.read(server, shown);
		}

		/** A read that threw: warned about once, and after that only in debug. */
		final void threw(Throwable cause) {
			if (!this.warned) {
				this.warned = true;
				Selvevel.LOGGER.warn("{} couldn't give its land claims to the web map; trying again", this.name(), cause);
			} else {
				Selvevel.LOGGER.debug("{} couldn't give its land claims", this.name(), cause);
			}
		}

		/** Stops reading this source for good, with one warning. */
		final void fail(Throwable cause) {
			if (!this.failed) {
				this.failed = true;
				Selvevel.LOGGER.warn("Couldn't read {}'s land claims; the web map won't show them", this.name(), cause);
			}
		}

		abstract String name();

		/** Finds the mod's classes and methods. */
		abstract void lookUp(MinecraftServer server) throws ReflectiveOperationException;

		/** Starts a read, or null when there is nothing to read. */
		abstract @Nullable Job read(MinecraftServer server, Predicate<String> shown) throws ReflectiveOperationException;
	}

	/** Who owns a claim, as the page shows it. */
	private record Owner(String id, String name, int rgb, boolean forced, boolean titled) {}

	/** A chunk's key: the two coordinates in one number. */
	private static long key(int chunkX, int chunkZ) {
		// Packs x into the high 32 bits and z into the low 32; the mask stops a negative z from
		// filling the high half with ones. For example, x = 1 and z = -1 give 0x00000001FFFFFFFF,
		// and (int) (key >> 32) and (int) key give back 1 and -1.
		return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
	}

	/**
	 * The page's JSON for these reads: each dimension's owners, and its chunks as x, z and owner index, turned to the map's facing.
	 */
	private static String json(List<Snapshot> reads) {
		// Sorted by dimension and chunk; the first read to claim a chunk keeps it.
		Map<String, TreeMap<Long, Owner>> byDimension = new TreeMap<>();
		Facing facing = Projection.facing();
		for (Snapshot read : reads) {
			for (Map.Entry<String, Map<Long, Owner>> dimension : read.dimensions().entrySet()) {
				TreeMap<Long, Owner> chunks = byDimension.computeIfAbsent(dimension.getKey(), d -> new TreeMap<>());
				for (Map.Entry<Long, Owner> chunk : dimension.getValue().entrySet()) {
					long at = chunk.getKey();
					int x = (int) (at >> 32);
					int z = (int) at;
					// Chunks are re-keyed in the map's facing. Two chunks that land on the same
					// key keep the earlier read's owner, and sources earlier in the list win.
					chunks.putIfAbsent(key(facing.blockX(x, z), facing.blockZ(x, z)), chunk.getValue());
				}
			}
		}
		StringBuilder json = new StringBuilder("{\"dimensions\":[");
		boolean first = true;
		for (Map.Entry<String, TreeMap<Long, Owner>> dimension : byDimension.entrySet()) {
			// A dimension whose chunks were all skipped is left out of the JSON.
			if (dimension.getValue().isEmpty()) continue;
			// Owner is a record and compares by value, so equal owners share one index within a
			// dimension.
			Map<Owner, Integer> indices = new HashMap<>();
			List<Owner> owners = new ArrayList<>();
			StringBuilder chunks = new StringBuilder();
			for (Map.Entry<Long, Owner> chunk : dimension.getValue().entrySet()) {
				Integer index = indices.get(chunk.getValue());
				if (index == null) {
					index = owners.size();
					indices.put(chunk.getValue(), index);
					owners.add(chunk.getValue());
				}
				long at = chunk.getKey();
				if (chunks.length() > 0) chunks.append(',');
				// Chunks are written as flat triples: x, z, owner index.
				chunks.append((int) (at >> 32)).append(',').append((int) at).append(',').append(index);
			}
			if (!first) json.append(',');
			first = false;
			json.append("{\"id\":\"").append(escape(dimension.getKey())).append("\",\"owners\":[");
			for (int i = 0; i < owners.size(); i++) {
				Owner owner = owners.get(i);
				if (i > 0) json.append(',');
				json.append("{\"id\":\"").append(escape(owner.id())).append("\",\"name\":\"").append(escape(owner.name()))
					.append(String.format(Locale.ROOT, "\",\"color\":\"#%06x\"", owner.rgb() & 0xFFFFFF));
				if (owner.forced()) json.append(",\"forced\":true");
				if (owner.titled()) json.append(",\"titled\":true");
				json.append('}');
			}
			json.append("],\"chunks\":[").append(chunks).append("]}");
		}
		return json.append("]}").toString();
	}

	/** The text for a JSON string: quotes and backslashes escaped, and anything but printable ASCII as a \\u escape. */
	static String escape(String text) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"' || c == '\\') out.append('\\').append(c);
			else if (c >= ' ' && c <= '~') out.append(c);
			else out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
		}
		return out.toString();
	}

	/** FTB Chunks, read through reflection. */
	private static final class FtbChunks extends Source {

		private Object api;
		private Method managerLoaded;
		private Method manager;
		private Method allChunks;
		private Method chunkPos;
		private Method chunkTeamData;
		private Method chunkForceLoaded;
		private Method posDimension;
		private Method posX;
		private Method posZ;
		private Method hidden;
		private Method team;
		private Method teamId;
		private Method getProperty;
		private Object colorProperty;
		private Object nameProperty;
		private Method rgb;

		@Override String name() {
			return "FTB Chunks";
		}

		@Override void lookUp(MinecraftServer server) throws ReflectiveOperationException {
			String api = "dev.ftb.mods.ftbchunks.api.";
			this.api = Class.forName(api + "FTBChunksAPI").getMethod("api").invoke(null);
			Class<?> apiType = Class.forName(api + "FTBChunksAPI$API");
			this.managerLoaded = apiType.getMethod("isManagerLoaded");
			this.manager = apiType.getMethod("getManager");
			this.allChunks = Class.forName(api + "ClaimedChunkManager").getMethod("getAllClaimedChunks");
			Class<?> chunk = Class.forName(api + "ClaimedChunk");
			this.chunkPos = chunk.getMethod("getPos");
			this.chunkTeamData = chunk.getMethod("getTeamData");
			this.chunkForceLoaded = chunk.getMethod("isForceLoaded");
			Class<?> pos = Class.forName("dev.ftb.mods.ftblibrary.math.ChunkDimPos");
			this.posDimension = pos.getMethod("dimension");
			this.posX = pos.getMethod("x");
			this.posZ = pos.getMethod("z");
			Class<?> teamData = Class.forName(api + "ChunkTeamData");
			this.hidden = teamData.getMethod("shouldHideClaims");
			this.team = teamData.getMethod("getTeam");
			Class<?> team = Class.forName("dev.ftb.mods.ftbteams.api.Team");
			this.teamId = team.getMethod("getId");
			this.getProperty = team.getMethod("getProperty",
				Class.forName("dev.ftb.mods.ftbteams.api.property.TeamProperty"));
			Class<?> properties = Class.forName("dev.ftb.mods.ftbteams.api.property.TeamProperties");
			this.colorProperty = properties.getField("COLOR").get(null);
			this.nameProperty = properties.getField("DISPLAY_NAME").get(null);
			this.rgb = Class.forName("dev.ftb.mods.ftblibrary.icon.Color4I").getMethod("rgb");
		}

		@Override @SuppressWarnings("unchecked") @Nullable Job read(MinecraftServer server, Predicate<String> shown)
				throws ReflectiveOperationException {
			// Before the manager has loaded there is nothing to read, and the source's last read
			// is cleared.
			if (!(boolean) this.managerLoaded.invoke(this.api)) return null;
			// Copied into a list so the job can index into it across slices.
			List<Object> chunks = new ArrayList<>((Collection<?>) this.allChunks.invoke(this.manager.invoke(this.api)));
			// Owners are cached per team-data object and dimension answers per dimension key, by
			// identity, so each one is worked out once per read.
			Map<Object, Owner[]> teams = new IdentityHashMap<>();
			Map<Object, Optional<String>> dimensions = new IdentityHashMap<>();
			return new Job() {

				private int next;

				@Override boolean step(long deadline) throws ReflectiveOperationException {
					while (this.next < chunks.size()) {
						Object chunk = chunks.get(this.next++);
						Object pos = WebClaims.FtbChunks.this.chunkPos.invoke(chunk);
						Object key = WebClaims.FtbChunks.this.posDimension.invoke(pos);
						Optional<String> dimension = dimensions.get(key);
						if (dimension == null) {
							String id = ((ResourceKey<?>) key).identifier().toString();
							dimension = shown.test(id) ? Optional.of(id) : Optional.empty();
							dimensions.put(key, dimension);
						}
						// Chunks in dimensions the map does not show are skipped.
						if (dimension.isPresent()) {
							Object data = WebClaims.FtbChunks.this.chunkTeamData.invoke(chunk);
							Owner[] owner = teams.get(data);
							if (owner == null) {
								// Each team gets two owners: index 0 for plain chunks and index 1
								// for force-loaded chunks. A team that hides its claims gets an
								// empty array, so its chunks are skipped.
								owner = WebClaims.FtbChunks.this.owner(data).map(found -> new Owner[] {
									found, new Owner(found.id(), found.name(), found.rgb(), true, false) })
									.orElse(new Owner[0]);
								teams.put(data, owner);
							}
							if (owner.length > 0) this.claim(dimension.get(), (int) WebClaims.FtbChunks.this.posX.invoke(pos),
								(int) WebClaims.FtbChunks.this.posZ.invoke(pos),
								owner[(boolean) WebClaims.FtbChunks.this.chunkForceLoaded.invoke(chunk) ? 1 : 0]);
						}
						// The clock is read only every 16 chunks. The return value says whether
						// the list has run out.
						if ((this.next & 0xF) == 0 && System.nanoTime() > deadline) return this.next >= chunks.size();
					}
					return true;
				}
			};
		}

		/** Absent when the team hides its claims. */
		private Optional<Owner> owner(Object data) throws ReflectiveOperationException {
			if ((boolean) this.hidden.invoke(data)) return Optional.empty();
			Object team = this.team.invoke(data);
			Object colour = this.getProperty.invoke(team, this.colorProperty);
			Object name = this.getProperty.invoke(team, this.nameProperty);
			// A name that is not a String becomes empty, and a missing colour becomes white.
			return Optional.of(new Owner("ftb:" + this.teamId.invoke(team), name instanceof String s ? s : "",
				colour == null ? 0xFFFFFF : (int) this.rgb.invoke(colour), false, false));
		}
	}

	/**
	 * Open Parties and Claims through its server API, read by reflection: each owner's claim lists, a dimension and a claim state at
	 * a time.
	 */
	private static final class OpenPartiesAndClaims extends Source {

		private static final String PAC = "xaero.pac.";

		/** The owner ids of server claims and of expired claims. */
		private static final UUID SERVER_CLAIM = new UUID(0, 0);

		private static final UUID EXPIRED_CLAIM = new UUID(0, 1);

		private Method serverApi;
		private Method claimsManager;
		private Method localizer;
		private Method localize;
		private @Nullable Method defaultTranslation;
		private Method playerInfos;
		private Method infoPlayer;
		private Method infoDimensions;
		private Method dimensionLists;
		private Method listState;
		private Method listChunks;
		private Method listCount;
		private Method claimPlayer;
		private Method claimSub;
		private Method claimForceloadable;
		private @Nullable Method fullName;
		private @Nullable Method colour;
		private Method playerInfo;
		private Method username;
		private Method claimsName;
		private Method subClaimsName;
		private Method claimsColour;
		private Method subClaimsColour;
		private Object config;
		private Field syncField;

		@Override String name() {
			return "Open Parties and Claims";
		}

		@Override void lookUp(MinecraftServer server) throws ReflectiveOperationException {
			Class<?> api = Class.forName(PAC + "common.server.api.OpenPACServerAPI");
			this.serverApi = api.getMethod("get", MinecraftServer.class);
			this.claimsManager = api.getMethod("getServerClaimsManager");
			this.localizer = api.getMethod("getAdaptiveTextLocalizer");
			Class<?> localizerType = Class.forName(PAC + "common.server.player.localization.api.IAdaptiveLocalizerAPI");
			this.localize = localizerType.getMethod("getFor", ServerPlayer.class, Component.class);
			// Only on the mod's own localizer implementation; without it a translation key is used as it is.
			try {
				this.defaultTranslation = Class.forName(PAC + "common.server.player.localization.AdaptiveLocalizer")
					.getMethod("getDefaultTranslation", String.class);
			} catch (NoSuchMethodException ignored) {
				this.defaultTranslation = null;
			}
			Class<?> manager = Class.forName(PAC + "common.server.claims.api.IServerClaimsManagerAPI");
			Class<?> claim = Class.forName(PAC + "common.claims.player.api.IPlayerChunkClaimAPI");
			this.playerInfos = manager.getMethod("getPlayerInfoStream");
			Class<?> info = Class.forName(PAC + "common.server.claims.player.api.IServerPlayerClaimInfoAPI");
			this.infoPlayer = info.getMethod("getPlayerId");
			this.infoDimensions = info.getMethod("getStream");
			this.dimensionLists = Class.forName(PAC + "common.claims.player.api.IPlayerDimensionClaimsAPI")
				.getMethod("getStream");
			Class<?> list = Class.forName(PAC + "common.claims.player.api.IPlayerClaimPosListAPI");
			this.listState = list.getMethod("getClaimState");
			this.listChunks = list.getMethod("getStream");
			this.listCount = list.getMethod("getCount");
			this.claimPlayer = claim.getMethod("getPlayerId");
			this.claimSub = claim.getMethod("getSubConfigIndex");
			this.claimForceloadable = claim.getMethod("isForceloadable");
			// Not in every version of the mod; without them the name and colour are put together here.
			try {
				this.fullName = manager.getMethod("getFullName", claim, Identifier.class, boolean.class);
				this.colour = manager.getMethod("getColor", claim, Identifier.class);
			} catch (NoSuchMethodException ignored) {
				this.fullName = null;
				this.colour = null;
			}
			this.playerInfo = manager.getMethod("getPlayerInfo", UUID.class);
			this.username = info.getMethod("getPlayerUsername");
			this.claimsName = info.getMethod("getClaimsName");
			this.subClaimsName = info.getMethod("getClaimsName", int.class);
			this.claimsColour = info.getMethod("getClaimsColor");
			this.subClaimsColour = info.getMethod("getClaimsColor", int.class);
			Class<?> config = Class.forName(PAC + "common.server.config.ServerConfig");
			this.config = config.getField("CONFIG").get(null);
			this.syncField = config.getField("claimsSynchronization");
		}

		@Override @SuppressWarnings("unchecked") @Nullable Job read(MinecraftServer server, Predicate<String> shown)
				throws ReflectiveOperationException {
			Object sync = this.syncField.get(this.config);
			String mode = String.valueOf(sync.getClass().getMethod("get").invoke(sync));
			// ALL reads every owner and NOT_SYNCED reads none. Any other mode reads only the
			// server's own claims.
			boolean all = mode.equals("ALL");
			Object api = this.serverApi.invoke(null, server);
			Object manager = this.claimsManager.invoke(api);
			Object localizer = this.localizer.invoke(api);
			// Collected up front, so no stream stays open between slices.
			List<Object> owners = new ArrayList<>();
			if (!mode.equals("NOT_SYNCED")) try (Stream<?> infos = (Stream<?>) this.playerInfos.invoke(manager)) {
				for (Iterator<?> i = infos.iterator(); i.hasNext();) {
					Object info = i.next();
					if (all || SERVER_CLAIM.equals(this.infoPlayer.invoke(info))) owners.add(info);
				}
			}
			Map<String, Map<Object, Owner>> kinds = new HashMap<>();
			return new Job() {

				private int next;
				private final ArrayDeque<Object[]> lists = new ArrayDeque<>();
				private long @Nullable [] chunks;
				private int added;
				private String dimension = "";
				private @Nullable Owner owner;

				@Override boolean step(long deadline) throws ReflectiveOperationException {
					do {
						long[] chunks = this.chunks;
						if (chunks != null) {
							while (this.added < chunks.length) {
								long chunk = chunks[this.added++];
								this.claim(this.dimension, (int) (chunk >> 32), (int) chunk, this.owner);
								// The clock is read only every 256 chunks, so a slice can run a
								// little past its deadline.
								if ((this.added & 0xFF) == 0 && System.nanoTime() > deadline) break;
							}
							if (this.added >= chunks.length) this.chunks = null;
						} else if (this.lists.isEmpty()) {
							if (this.next >= owners.size()) return true;
							this.expand(owners.get(this.next++));
						} else {
							Object[] list = this.lists.poll();
							this.dimension = (String) list[0];
							// Each queued entry holds the dimension id, the mod's dimension key,
							// and the claim list.
							Object state = WebClaims.OpenPartiesAndClaims.this.listState.invoke(list[2]);
							// Owners are cached per dimension, because the mod's name and colour
							// lookups take the dimension.
							Map<Object, Owner> ofDimension = kinds.computeIfAbsent(this.dimension, d -> new IdentityHashMap<>());
							Owner owner = ofDimension.get(state);
							if (owner == null) {
								owner = WebClaims.OpenPartiesAndClaims.this.owner(manager, localizer, state, list[1]);
								ofDimension.put(state, owner);
							}
							this.owner = owner;
							// The list's chunks are copied out here and claimed over the following slices.
							int count = (int) WebClaims.OpenPartiesAndClaims.this.listCount.invoke(list[2]);
							long[] copy = new long[count];
							int n = 0;
							try (Stream<?> positions = (Stream<?>) WebClaims.OpenPartiesAndClaims.this.listChunks.invoke(list[2])) {
								// The copy stops at the count it was given; a stream that runs
								// short is trimmed below.
								for (Iterator<?> p = positions.iterator(); p.hasNext() && n < count;) {
									var pos = (ChunkPos) p.next();
									// Shifting block coordinates right by 4 gives chunk
									// coordinates; for example, block -16 gives chunk -1.
									copy[n++] = WebClaims.key(pos.getMinBlockX() >> 4, pos.getMinBlockZ() >> 4);
								}
							}
							this.chunks = n == count ? copy : Arrays.copyOf(copy, n);
							this.added = 0;
						}
					} while (System.nanoTime() <= deadline);
					// Done only when no chunks, lists or owners are left.
					return this.chunks == null && this.lists.isEmpty() && this.next >= owners.size();
				}

				private void expand(Object info) throws ReflectiveOperationException {
					try (Stream<?> dimensions = (Stream<?>) WebClaims.OpenPartiesAndClaims.this.infoDimensions.invoke(info)) {
						for (Iterator<?> d = dimensions.iterator(); d.hasNext();) {
							@SuppressWarnings("unchecked") Map.Entry<Object, Object> entry =
								(Map.Entry<Object, Object>) d.next();
							String dimension = entry.getKey().toString();
							if (!shown.test(dimension)) continue;
							try (Stream<?> lists = (Stream<?>) WebClaims.OpenPartiesAndClaims.this.dimensionLists
								.invoke(entry.getValue())) {
								for (Iterator<?> l = lists.iterator(); l.hasNext();)
									this.lists.add(new Object[] { dimension, entry.getKey(), l.next() });
							}
						}
					}
				}
			};
		}

		/** The owner of a claim state: its name and colour, worded as the mod's own claim titles. */
		private Owner owner(Object manager, Object localizer, Object state, Object dimension) throws ReflectiveOperationException {
			boolean forceloadable = (boolean) claimForceloadable.invoke(state);
			var player = (UUID) claimPlayer.invoke(state);
			int sub = (int) claimSub.invoke(state);
			String id = "opac:" + player + "/" + sub;
			// The mod's own full name and colour, where it has them.
			if (this.fullName != null) {
				// Localized with no player.
				Component title = (Component) this.localize.invoke(localizer, null,
					this.fullName.invoke(manager, state, dimension, true));
				return new Owner(id, title.getString(), (int) this.colour.invoke(manager, state, dimension) & 0xFFFFFF,
					forceloadable, true);
			}
			Object info = this.playerInfo.invoke(manager, player);
			String custom = (String) this.subClaimsName.invoke(info, sub);
			// For any sub index but -1, an empty sub-claim name falls back to the owner's main
			// claims name.
			if (sub != -1 && (custom == null || custom.isEmpty())) custom = (String) this.claimsName.invoke(info);
			// Otherwise the title is built from the mod's own translation keys.
			Component forceloaded = forceloadable ? this.text(localizer, "gui.xaero_pac_marked_for_forceload")
				: Component.literal("");
			Component owner = player.equals(SERVER_CLAIM)
				? this.text(localizer, "gui.xaero_pac_title_entered_server_claim", forceloaded)
				: player.equals(EXPIRED_CLAIM)
					? this.text(localizer, "gui.xaero_pac_title_entered_expired_claim", forceloaded)
					: this.text(localizer, "gui.xaero_pac_title_entered_claim", (String) this.username.invoke(info), forceloaded);
			// A custom name goes before the owner line, as "name - owner".
			String title = custom != null && !custom.isEmpty() ? custom + " - " + owner.getString() : owner.getString();
			Integer own = (Integer) this.subClaimsColour.invoke(info, sub);
			// The sub-claim's colour is used when set; otherwise the owner's main colour is used.
			return new Owner(id, title, (own != null ? own : (int) this.claimsColour.invoke(info)) & 0xFFFFFF,
				forceloadable, true);
		}

		/** The mod's default wording for a key where its localizer has one, and otherwise the key itself. */
		private Component text(Object localizer, String key, @Nullable Object... args) throws ReflectiveOperationException {
			// The default wording is used only when the localizer is of the class that declares
			// it.
			String wording = this.defaultTranslation != null
				&& this.defaultTranslation.getDeclaringClass().isInstance(localizer)
					? (String) this.defaultTranslation.invoke(localizer, key) : key;
			return Component.translatable(wording, args);
		}
	}
}
