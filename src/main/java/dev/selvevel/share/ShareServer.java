package dev.selvevel.share;

import dev.selvevel.Selvevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.jspecify.annotations.Nullable;

/**
 * On the server, shares explored map with players who have Selvevel, when the server allows it.
 */
public final class ShareServer {
	/** Players' requests may bring this much work, and no more. */
	private static final int MAX_WAITING = 16384, MAX_TABLES = 16384;

	/** How long one read from the tick thread or the disk may take before it is given up. */
	private static final long READ_SECONDS = 30;

	/** How many chunks leave in one turn of the sending thread, most. */
	private static final int BATCH = 16;

	private static volatile @Nullable ShareServer running;
	private static volatile @Nullable Locked locked;

	private final MinecraftServer server;
	private final ShareSettings settings;
	private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
	/** Per dimension. */
	private final Map<ServerLevel, RegionTables> tables = new HashMap<>();
	/** Chunk packers, per dimension. */
	private final Map<ServerLevel, ChunkPacker> packers = new HashMap<>();
	/** The saved chunks of the batch being packed, which the packers look in before reading a chunk themselves. */
	private Map<Long, CompoundTag> batch = Map.of();

	private final Thread worker;
	private final Object wake = new Object();
	private volatile boolean stopped;

	private ShareServer(MinecraftServer server, ShareSettings settings) {
		this.server = server;
		this.settings = settings;
		worker = new Thread(this::work, "selvevel-share");
		worker.setDaemon(true);
		// Daemon, so it never keeps the process alive.
		worker.setPriority(Thread.NORM_PRIORITY - 1);
	}

	/** Locks that hold on one server. */
	private record Locked(MinecraftServer server, ServerLocks locks) {}

	/** Reads the locks and, on a dedicated server, the share settings, and starts sharing if they allow it. */
	public static void started(MinecraftServer server, Path configFolder) {
		// A server that isn't dedicated only locks; it never shares or sets running.
		if (!server.isDedicatedServer()) {
			lock(server, ServerLocks.load(configFolder, false));
			return;
		}
		ShareSettings settings = ShareSettings.load(configFolder);
		ServerLocks locks = ServerLocks.load(configFolder, true);
		lock(server, locks);
		FarPlayers.started(server, configFolder, locks);
		ShareServer share = new ShareServer(server, settings);
		running = share;
		// running is set even when not sharing, so listening players still get the settings.
		if (settings.share()) share.worker.start();
		Selvevel.LOGGER.info("Selvevel on the server: {} ({} land, up to {} KB/s a player)",
				settings.share() ? "sharing the map with players who have Selvevel" : "not sharing the map",
				settings.land().key(), settings.kilobytesPerSecond());
	}

	private static void lock(MinecraftServer server, ServerLocks locks) {
		locked = locks.any() ? new Locked(server, locks) : null;
		if (locks.any()) Selvevel.LOGGER.info("Selvevel on the server: locking map settings for players with Selvevel: {}", locks);
	}

	/** Whether the locks turn the map off in this dimension. */
	public static boolean mapOff(ServerLevel level) {
		return locks(level.getServer()).mapOffDimensions().contains(level.dimension().identifier().toString());
	}

	/** The locks that hold on this server, or none. */
	public static ServerLocks locks(MinecraftServer server) {
		Locked locks = ShareServer.locked;
		// Locks are compared by server identity, so locks left from another server in the same
		// process aren't used.
		return locks != null && locks.server == server ? locks.locks : ServerLocks.NONE;
	}

	public static void stopped(MinecraftServer server) {
		FarPlayers.stopped(server);
		Locked locks = ShareServer.locked;
		if (locks != null && locks.server == server) ShareServer.locked = null;
		ShareServer share = running;
		if (share == null || share.server != server) return;
		running = null;
		share.stopped = true;
		share.worker.interrupt();
	}

	/** Tells a player who has Selvevel the locks and, on a dedicated server, the share settings. */
	public static void listening(ServerPlayer player) {
		Locked locks = ShareServer.locked;
		if (locks != null && player.level().getServer() == locks.server) {
			ShareProtocol.send(player, locks.locks.encode());
		}
		ShareServer share = running;
		if (share == null || player.level().getServer() != share.server) return;
		ShareProtocol.send(player, share.settings.encode());
		FarPlayers.listening(player);
	}

	/** Queues a request from a player who has Selvevel and wakes the worker. */
	public static void receive(ServerPlayer player, byte[] data) {
		ShareServer share = running;
		if (share == null || !share.settings.share() || data.length == 0 || player.level().getServer() != share.server) return;
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
			int kind = in.readUnsignedByte();
			String dimension = in.readUTF();
			Session session = share.sessions.computeIfAbsent(player.getUUID(),
					id -> new Session(player, share.settings.kilobytesPerSecond()));
			// The player object is replaced with each message, so sends follow the newest one.
			session.player = player;
			switch (kind) {
				case 1 -> session.askRegions(dimension);
				case 2 -> {
					int round = in.readInt();
					boolean last = in.readBoolean();
					int count = in.readUnsignedShort();
					Map<Long, Integer> regions = new LinkedHashMap<>();
					// Java evaluates arguments left to right, so the reads come in wire order:
					// region x, region z, then the stamp the client holds.
					for (int i = 0; i < count; i++) regions.put(RegionTables.key(in.readInt(), in.readInt()), in.readInt());
					// Only the last message of a round queues a mark; round 0 means no mark.
					session.askTables(dimension, regions, last ? round : 0);
				}
				case 3 -> {
					boolean urgent = in.readBoolean();
					int count = in.readUnsignedShort();
					long[] chunks = new long[count];
					for (int i = 0; i < count; i++) chunks[i] = ShareProtocol.chunkKey(in.readInt(), in.readInt());
					session.chunks(dimension, chunks, urgent);
				}
				// Unknown kinds don't wake the worker.
				default -> { return; }
			}
		} catch (IOException e) {
			Selvevel.LOGGER.debug("A malformed share message from {}", player.getName().getString());
			return;
		}
		synchronized (share.wake) {
			share.wake.notifyAll();
		}
	}

	/** One player's requests and the bytes they may still be sent. */
	private static final class Session {
		/** Their player, as of their latest message. */
		volatile ServerPlayer player;
		/** Dimensions whose region lists they asked for, four at most. */
		private final Deque<String> regionAsks = new ArrayDeque<>();
		/** Region tables they asked for, by region key, with the stamp of the table they hold, and the mark of the latest round. */
		private final LinkedHashMap<Long, Integer> tables = new LinkedHashMap<>();
		/** The key of the latest round's mark in {@link #tables}; a new round replaces it. */
		private long waitingMark = mark(0);
		private String tablesDimension = "";
		/** When they were last sent a region list. */
		private long listedAt = System.nanoTime() - 10_000_000_000L;
		/** Chunks they asked for, in order, up to MAX_WAITING of them. */
		private final LinkedHashSet<Long> chunks = new LinkedHashSet<>();
		/** The dimension {@link #chunks} are in. */
		private String dimension = "";
		/** Bytes they may be sent a second; the allowance refills up to one second's worth. */
		private final double bytesPerSecond;
		private double allowance;
		private long refilledAt = System.nanoTime();
		/** Counts for the log line when they leave. */
		long sentChunks, sentBytes, tableBytes, refused;
		/** Time the share thread spent serving chunks. */
		long workNanos;
		long startedAt = System.nanoTime();

		Session(ServerPlayer player, int kilobytesPerSecond) {
			this.player = player;
			bytesPerSecond = kilobytesPerSecond * 1024.0;
			allowance = bytesPerSecond;
		}

		synchronized void askRegions(String dimension) {
			if (regionAsks.size() < 4) regionAsks.add(dimension);
		}

		synchronized @Nullable String nextRegionsAsk() {
			refill();
			long now = System.nanoTime();
			// At most one region list every 2 s per player.
			if (regionAsks.isEmpty() || allowance <= 0 || now - listedAt < 2_000_000_000L) return null;
			listedAt = now;
			return regionAsks.poll();
		}

		/** Queues region tables to send; a nonzero round adds a mark that is sent after them. */
		synchronized void askTables(String dimension, Map<Long, Integer> regions, int round) {
			// Switching dimension drops every waiting table and the waiting mark.
			if (!dimension.equals(tablesDimension)) {
				tables.clear();
				tablesDimension = dimension;
			}
			for (Map.Entry<Long, Integer> region : regions.entrySet()) {
				// Once MAX_TABLES are waiting, new regions are dropped, but a region already
				// waiting still gets its stamp replaced and keeps its place.
				if (tables.size() >= MAX_TABLES && !tables.containsKey(region.getKey())) continue;
				tables.put(region.getKey(), region.getValue());
			}
			if (round != 0) {
				// The old mark is removed first because put on an existing key keeps its place in
				// a LinkedHashMap. The new mark must go to the end, after every table queued so
				// far, and only one mark waits at a time.
				tables.remove(waitingMark);
				waitingMark = mark(round);
				tables.put(waitingMark, round);
			}
		}

		/** Round marks have the top half set to Integer.MIN_VALUE, which keeps them apart from region keys. */
		static long mark(int round) {
			// The round takes the low 32 bits and the top bit is set, so the top half reads as
			// Integer.MIN_VALUE: mark(5) is 0x8000_0000_0000_0005. Masking keeps a negative round
			// from sign-extending over the top half: mark(-1) is 0x8000_0000_FFFF_FFFF.
			return 0x8000_0000_0000_0000L | round & 0xFFFF_FFFFL;
		}

		static boolean isMark(long key) {
			return (int) (key >> 32) == Integer.MIN_VALUE;
		}

		/** The next table or round mark to send with its value, or null if none is waiting or the allowance is spent. */
		synchronized long @Nullable [] nextTable() {
			refill();
			if (allowance <= 0 || tables.isEmpty()) return null;
			Iterator<Map.Entry<Long, Integer>> it = tables.entrySet().iterator();
			Map.Entry<Long, Integer> next = it.next();
			it.remove();
			return new long[] { next.getKey(), next.getValue() };
		}

		synchronized String tablesDimension() {
			return tablesDimension;
		}

		private void refill() {
			long now = System.nanoTime();
			// Example: at 64 KB/s (65536 bytes) and 0.5 s since the last refill, 32768 bytes are
			// added, capped at 65536.
			allowance = Math.min(bytesPerSecond, allowance + (now - refilledAt) / 1e9 * bytesPerSecond);
			refilledAt = now;
		}

		synchronized void chunks(String dimension, long[] asked, boolean urgent) {
			if (!dimension.equals(this.dimension)) {
				chunks.clear();
				this.dimension = dimension;
			}
			if (urgent) {
				// Urgent chunks go to the front of the queue.
				LinkedHashSet<Long> rest = new LinkedHashSet<>(chunks);
				chunks.clear();
				// Urgent chunks come first. A chunk both urgent and already waiting keeps its
				// urgent place, since the set keeps first insertion.
				for (long chunk : asked) if (chunks.size() < MAX_WAITING) chunks.add(chunk);
				for (long chunk : rest) {
					if (chunks.size() >= MAX_WAITING) break;
					chunks.add(chunk);
				}
			} else {
				// Chunks already waiting keep their place; a new ask doesn't move them.
				for (long chunk : asked) {
					if (chunks.size() >= MAX_WAITING) break;
					chunks.add(chunk);
				}
			}
		}

		/** At most {@code most} chunks to send, none while the allowance is spent. */
		synchronized List<Long> nextChunks(int most) {
			refill();
			List<Long> next = new ArrayList<>(most);
			if (allowance <= 0) return next;
			Iterator<Long> it = chunks.iterator();
			while (it.hasNext() && next.size() < most) {
				next.add(it.next());
				it.remove();
			}
			return next;
		}

		synchronized String dimension() {
			return dimension;
		}

		synchronized void spent(int bytes) {
			// The allowance may go below zero, since a whole message is sent whenever any
			// allowance is left. At 64 KB/s, a 512 KB debt takes about 8 s to repay before
			// anything more is sent.
			allowance -= bytes;
		}
	}

	@FunctionalInterface
	private interface Writer {
		void write(DataOutputStream out) throws IOException;
	}

	private void work() {
		while (!stopped) {
			boolean busy = false;
			try {
				for (Map.Entry<UUID, Session> entry : sessions.entrySet()) {
					Session session = entry.getValue();
					if (session.player.hasDisconnected()) {
						// Removing during iteration is allowed on a ConcurrentHashMap.
						sessions.remove(entry.getKey());
						logSession(session);
						continue;
					}
					// Region lists first, then tables and round marks, then chunks.
					String regionsOf = session.nextRegionsAsk();
					if (regionsOf != null) {
						regions(session, regionsOf);
						busy = true;
						// One piece of work per player per pass, so players take turns. A waiting
						// region list goes ahead of that player's tables and chunks.
						continue;
					}
					long[] table = session.nextTable();
					if (table != null) {
						String dimension = session.tablesDimension();
						if (Session.isMark(table[0])) {
							int round = (int) table[1];
							send(session, out -> {
								out.writeByte(4);
								out.writeUTF(dimension);
								out.writeInt(round);
							});
						} else {
							table(session, dimension, table[0], (int) table[1]);
						}
						busy = true;
						continue;
					}
					List<Long> chunks = session.nextChunks(BATCH);
					if (!chunks.isEmpty()) {
						serve(session, chunks);
						busy = true;
					}
				}
				// When idle, the thread sleeps up to 50 ms; receive wakes it sooner.
				if (!busy) synchronized (wake) {
					wake.wait(50);
				}
			} catch (InterruptedException e) {
				// stopped interrupts the thread. tags and tag restore the flag, so the next wait
				// ends the loop.
				return;
			} catch (RuntimeException e) {
				// A failure is logged and the loop goes on with the next pass.
				if (!stopped) Selvevel.LOGGER.error("Sharing the map failed", e);
			}
		}
	}

	/** Logs what was shared with a player who left. */
	private void logSession(Session session) {
		if (session.sentChunks + session.refused == 0) return;
		double seconds = (System.nanoTime() - session.startedAt) / 1e9;
		Selvevel.LOGGER.info("Shared map with {}: {} chunks, {} KB ({} bytes a chunk) and {} KB of region tables, {} not shared, {} ms of the share thread a chunk, over {} s",
				session.player.getName().getString(), session.sentChunks, session.sentBytes / 1024,
				session.sentChunks == 0 ? 0 : session.sentBytes / session.sentChunks, session.tableBytes / 1024,
				session.refused, session.sentChunks == 0 ? 0 : String.format(Locale.ROOT, "%.2f", session.workNanos / 1e6 / session.sentChunks),
				Math.round(seconds));
	}

	/**
	 * The level to read for a request, if the player is still in the named dimension, it has no
	 * ceiling, and the locks don't turn the map off there.
	 */
	private @Nullable ServerLevel levelOf(Session session, String dimension) {
		ServerLevel level = session.player.level();
		// A request for a dimension the player has left is dropped unsent.
		return level.dimension().identifier().toString().equals(dimension)
				&& !level.dimensionType().hasCeiling()
				&& !mapOff(level) ? level : null;
	}

	private RegionTables tables(ServerLevel level) {
		return tables.computeIfAbsent(level, RegionTables::new);
	}

	/** Sends the dimension's list of regions. */
	private void regions(Session session, String dimension) {
		ServerLevel level = levelOf(session, dimension);
		if (level == null) return;
		List<Long> found = tables(level).regions();
		int sent = send(session, out -> {
			out.writeByte(1);
			out.writeUTF(dimension);
			out.writeLong(System.currentTimeMillis());
			out.writeInt(found.size());
			for (long region : found) {
				// A region key holds x in the high int and z in the low int.
				out.writeInt((int) (region >> 32));
				out.writeInt((int) region);
			}
		});
		session.tableBytes += sent;
		session.spent(sent);
	}

	private void table(Session session, String dimension, long region, int known) {
		ServerLevel level = levelOf(session, dimension);
		if (level == null) return;
		boolean generated = settings.land() == ShareSettings.Land.GENERATED;
		int regionX = (int) (region >> 32), regionZ = (int) region;
		RegionTables.Table table = tables(level).table(regionX, regionZ, generated, true);
		int stamp = Arrays.hashCode(table.saved);
		// Stamp 0 means the client holds no table, so a hash of 0 is sent as 1.
		stamp = stamp == 0 ? 1 : stamp;
		// The client already holds this table.
		if (known != 0 && stamp == known) return;
		int sentStamp = stamp;
		int sent = send(session, out -> {
			out.writeByte(2);
			out.writeUTF(dimension);
			out.writeInt(regionX);
			out.writeInt(regionZ);
			out.writeInt(sentStamp);
			Deflater deflater = new Deflater();
			try {
				DeflaterOutputStream deflated = new DeflaterOutputStream(out, deflater);
				DataOutputStream packed = new DataOutputStream(deflated);
				// 1024 entries are the 32×32 chunks of a region.
				for (int i = 0; i < 1024; i++) {
					packed.writeInt(table.shared[i]);
					// Heights only for shared chunks.
					if (table.shared[i] != 0) {
						packed.writeShort(table.top[i]);
						packed.writeShort(table.floor[i]);
					}
				}
				packed.flush();
				// finish writes the deflate trailer without closing out, which send still needs.
				// The deflater is given explicitly, so the stream won't end it; end frees it here.
				deflated.finish();
			} finally {
				deflater.end();
			}
		});
		session.tableBytes += sent;
		session.spent(sent);
	}

	private void serve(Session session, List<Long> chunks) {
		long start = System.nanoTime();
		String dimension = session.dimension();
		ServerLevel level = levelOf(session, dimension);
		if (level == null) return;
		boolean generated = settings.land() == ShareSettings.Land.GENERATED;
		RegionTables tables = tables(level);
		Map<Long, Integer> times = new LinkedHashMap<>();
		for (long chunk : chunks) {
			int chunkX = (int) (chunk >> 32), chunkZ = (int) chunk;
			// The index is row-major in the 32×32 region. Chunk (33, -1) is in region (1, -1),
			// because >> floors negatives, at index 31 * 32 + 1 = 993.
			times.put(chunk, tables.table(chunkX >> 5, chunkZ >> 5, generated).shared[(chunkZ & 31) << 5 | chunkX & 31]);
		}
		// Only chunks the tables share are read.
		List<Long> wanted = times.entrySet().stream().filter(e -> e.getValue() != 0).map(Map.Entry::getKey).toList();
		Map<Long, CompoundTag> tags = tags(level, tables, wanted);
		// The packer reads this field on each lookup, so neighbours already in the batch aren't
		// read twice. It is reset in the finally block so that later lookups never see a finished
		// batch.
		batch = tags;
		ChunkPacker packer = packer(level, tables);
		packer.forgetIfOld();
		try {
			int packed = 0;
			for (long chunk : chunks) {
				int chunkX = (int) (chunk >> 32), chunkZ = (int) chunk;
				CompoundTag tag = tags.get(chunk);
				int time = times.get(chunk);
				// A shared chunk that couldn't be read is skipped, not refused.
				if (tag == null && time != 0) continue;
				byte[] body = tag == null || !RegionTables.allowed(tag, generated) ? null
						: packer(level, tables).pack(chunkX, chunkZ, tag);
				// Too big to send.
				if (body != null && body.length > 512 * 1024) body = null;
				byte[] sending = body;
				int sent = send(session, out -> {
					out.writeByte(3);
					out.writeUTF(dimension);
					out.writeInt(chunkX);
					out.writeInt(chunkZ);
					out.writeInt(time);
					out.writeInt(sending == null ? 0 : sending.length);
					if (sending != null) out.write(sending);
				});
				// A refusal counts against the allowance too.
				session.spent(sent);
				if (body == null) {
					session.refused++;
				} else {
					session.sentChunks++;
					session.sentBytes += sent;
					packed++;
				}
			}
			// Time includes the reads and is counted only for batches that sent a chunk, so the
			// per-chunk figure in the log excludes refusal-only batches.
			if (packed > 0) session.workNanos += System.nanoTime() - start;
		} finally {
			batch = Map.of();
		}
	}

	/**
	 * Saved chunks for a batch: loaded ones copied on the tick thread, the rest read from disk.
	 * Chunks that can't be read are left out.
	 */
	private Map<Long, CompoundTag> tags(ServerLevel level, RegionTables tables, List<Long> chunks) {
		Map<Long, CompoundTag> tags = new HashMap<>();
		if (chunks.isEmpty()) return tags;
		try {
			// Loaded chunks may only be touched on the tick thread; they are copied there in one go.
			Map<Long, Object> copies = server.submit(() -> {
				Map<Long, Object> loaded = new HashMap<>();
				for (long chunk : chunks) {
					LevelChunk found = level.getChunkSource().getChunkNow((int) (chunk >> 32), (int) chunk);
					if (found != null) loaded.put(chunk, copy(level, found));
				}
				return loaded;
			}).get(READ_SECONDS, TimeUnit.SECONDS);
			// The rest are all asked of the disk before waiting for any.
			Map<Long, CompletableFuture<Optional<CompoundTag>>> reads = new LinkedHashMap<>();
			// Disk reads are all started before the copies are written, so both run at the same
			// time.
			for (long chunk : chunks) if (!copies.containsKey(chunk)) reads.put(chunk, tables.readLater(new ChunkPos((int) (chunk >> 32), (int) chunk)));
			// A copy that fails to write is not read from disk instead.
			for (Map.Entry<Long, Object> copy : copies.entrySet()) {
				try {
					tags.put(copy.getKey(), written(copy.getValue()));
				} catch (RuntimeException e) {
					couldNotRead(copy.getKey(), e);
				}
			}
			for (Map.Entry<Long, CompletableFuture<Optional<CompoundTag>>> read : reads.entrySet()) {
				try {
					Optional<CompoundTag> saved = read.getValue().get(READ_SECONDS, TimeUnit.SECONDS);
					// A chunk missing from disk is left out and skipped.
					if (saved.isPresent()) tags.put(read.getKey(), tables.upgrade(saved.get()));
				} catch (ExecutionException | TimeoutException | RuntimeException e) {
					couldNotRead(read.getKey(), e);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			if (!stopped) Selvevel.LOGGER.warn("Couldn't read {} chunks to share them", chunks.size(), e);
		}
		return tags;
	}

	private void couldNotRead(long chunk, Exception e) {
		if (!stopped) Selvevel.LOGGER.warn("Couldn't read chunk {}, {} to share it", (int) (chunk >> 32), (int) chunk, e);
	}

	private ChunkPacker packer(ServerLevel level, RegionTables tables) {
		return packers.computeIfAbsent(level, l -> new ChunkPacker(l, tables.tags(),
				(x, z) -> {
					CompoundTag known = batch.get(ShareProtocol.chunkKey(x, z));
					// Chunks outside the batch, such as neighbours, are read one at a time.
					return known != null ? known : tag(l, tables, x, z);
				}));
	}

	/** One chunk as a tag, copied on the tick thread if loaded, else read from disk; null if it can't be read. */
	private @Nullable CompoundTag tag(ServerLevel level, RegionTables tables, int chunkX, int chunkZ) {
		try {
			// Loaded chunks may only be touched on the tick thread.
			CompletableFuture<@Nullable Object> loaded = server.submit(() -> {
				LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
				return chunk == null ? null : copy(level, chunk);
			});
			Object copy = loaded.get(READ_SECONDS, TimeUnit.SECONDS);
			// A chunk that isn't loaded comes from disk.
			return copy != null ? written(copy) : tables.read(new ChunkPos(chunkX, chunkZ));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch (Exception e) {
			if (!stopped) Selvevel.LOGGER.warn("Couldn't read chunk {}, {} to share it", chunkX, chunkZ, e);
			return null;
		}
	}

	/** A copy of the chunk that can be written off the tick thread. */
	private static Object copy(ServerLevel level, LevelChunk chunk) {
		return SerializableChunkData.copyOf(level, chunk);
	}

	private static CompoundTag written(Object copy) {
		return ((SerializableChunkData) copy).write();
	}

	/** Sends one message to the player and returns its size in bytes. */
	private int send(Session session, Writer writer) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			writer.write(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		byte[] data = bytes.toByteArray();
		ShareProtocol.send(session.player, data);
		return data.length;
	}
}
