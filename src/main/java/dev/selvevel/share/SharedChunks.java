package dev.selvevel.share;

import dev.selvevel.Selvevel;
import dev.selvevel.MapSession;
import dev.selvevel.data.ChunkSave;
import dev.selvevel.data.ChunkSnapshot;
import dev.selvevel.data.ChunkTags;
import dev.selvevel.data.SavedChunk;
import dev.selvevel.data.SavedChunks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The map shared by the server: a {@link ChunkSave} like {@link SavedChunks}, whose region tables and
 * chunks are asked for over the share protocol and answered asynchronously. Open only on a remote
 * server that shares.
 */
public final class SharedChunks implements ChunkSave {
    /** How long a scan waits for the region list. */
    private static final long LIST_WAIT_MS = 30_000;
    /**
     * How long a scan waits for the first tables, so the map is not empty. The rest come in behind.
     */
    private static final long FIRST_TABLES_WAIT_MS = 5_000;

    /** How long a read waits for its chunk. */
    private static final long READ_WAIT_MS = 30_000;

    /** After this with no answer the request is sent again. */
    private static final long ASK_AGAIN_MS = 60_000;
    /** The tables asked for in one message. */
    private static final int TABLES_PER_ASK = 256;
    /** The least time between two refreshes. */
    private static final long REFRESH_MS = 10_000;

    /** The NBT size limit for one shared chunk. */
    private static final long NBT_QUOTA = 8L << 20;

    /** How many chunk answers are kept. */
    private static final int KEPT_CHUNKS = 8192;
    /** How many parsed chunks are kept; fewer on machines with less memory. */
    private static final int PARSED_CHUNKS = Runtime.getRuntime().maxMemory() > 3L << 30 ? 2048 : 768;

    /** The open shared map, if any. */
    private static volatile @Nullable SharedChunks current;

    private final ClientLevel level;
    /** The dimension's name, to keep one dimension's data out of the others. */
    private final String dimension;
    /** Reads the unpacked chunks. */
    private final ChunkTags tags;

    /**
     * Guards regions, the round state, tables, tablesAsked and chunks. Waiters in scan are woken
     * when a list or a table arrives.
     */
    private final Object lock = new Object();

    private volatile boolean closed;
    private volatile @Nullable Runnable changed;

    /** How much later the server's clock is than ours. */
    private volatile long serverClock;

    /** When the last refresh began. */
    private long refreshedAt;

    /** The regions the server listed; null until that answer comes. */
    private @Nullable List<Long> regions;
    private boolean regionsAsked;
    private long regionsAskedAt;
    /** Whether a refresh is waiting for its region list. */
    private boolean refreshing;
    /**
     * The changed tables collected so far. While it is not null the visible tables stay as they were:
     * the changes are swapped in whole when the server says the round is done.
     */
    private @Nullable Map<Long, Table> round;
    /** Identifies the current round, so the end of an older one is ignored. */
    private int roundId;
    /** When the round last got something, so one that has gone quiet is not waited on forever. */
    private long roundStartedAt;
    /** The server time the visible tables are from, in seconds; 0 until known. */
    private volatile int tablesAsOf;
    /** The server time of the round's list, taken on when the round is done. */
    private int roundAsOf;

    /** Each region's table that has come. */
    private final Map<Long, Table> tables = new HashMap<>();
    /** When each region's table was last asked for. */
    private final Map<Long, Long> tablesAsked = new HashMap<>();

    /** The asked chunks and their answers, by key, least recently used first. */
    private final Map<Long, Asked> chunks = new LinkedHashMap<>(KEPT_CHUNKS, 0.75F, true);

    /** Parsed chunks, so a chunk already read is not asked for again. */
    private final Map<Long, @Nullable SavedChunk> parsed = new LinkedHashMap<>(PARSED_CHUNKS, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, @Nullable SavedChunk> eldest) {
            // parsed keeps at most PARSED_CHUNKS entries, in access order, least recently used
            // dropped first.
            return size() > PARSED_CHUNKS;
        }
    };
    /** The save time of each {@link #parsed} entry. */
    private final Map<Long, Integer> parsedTimes = new HashMap<>();

    private SharedChunks(final ClientLevel level) {
        this.level = level;
        this.dimension = level.dimension().identifier().toString();
        this.tags = new ChunkTags(level, false);
    }

    /**
     * Opens a shared map for the level when sharing is on and the server is not the integrated one,
     * closing the one open before; null otherwise.
     */
    public static @Nullable SharedChunks open(final ClientLevel level) {
        final var settings = ShareClient.settings();
        // With no settings, sharing off, or an integrated server running, there is no shared map.
        if (settings == null || !settings.share() || Minecraft.getInstance().getSingleplayerServer() != null) {
            return null;
        }

        // Closing the previous map fails its waiting readers and stops its queued sends.
        final var before = current;
        if (before != null) {
            before.close();
        }

        final var shared = new SharedChunks(level);
        current = shared;
        return shared;
    }

    /** Returns the open shared map, if there is one this moment. */
    public static @Nullable SharedChunks current() {
        return current;
    }

    /** Sets what a change of data is reported to. */
    public void onChange(final Runnable changed) {
        this.changed = changed;
    }

    /** Closes the open shared map, if any. */
    static void closeCurrent() {
        final var shared = current;
        if (shared != null) {
            shared.close();
        }
    }

    @Override
    public Level level() {
        return level;
    }

    @Override
    public boolean isOpen() {
        final var mc = Minecraft.getInstance();
        // The map counts as open only while it is still the current one, the client still shows
        // this level, and a connection exists.
        return !closed && current == this && mc.level == level && mc.getConnection() != null;
    }

    @Override
    public void close() {
        // closed is set first, so client-thread sends already queued are dropped.
        closed = true;
        if (current == this) {
            current = null;
        }
        // Readers waiting for a chunk stop waiting at once.
        synchronized (lock) {
            for (final var asked : chunks.values()) {
                // read turns the failure's message into a Late.
                asked.answer.completeExceptionally(new Late("left the server"));
            }
            lock.notifyAll();
        }
    }

    // ChunkSave: reading.

    @Override
    public Map<Long, int[]> scan() {
        final long deadline = System.currentTimeMillis() + LIST_WAIT_MS;
        List<Long> toAsk;
        synchronized (lock) {
            // The list is asked for once, and again only after ASK_AGAIN_MS, so repeated scans
            // during the wait do not flood the server.
            if (regions == null && (!regionsAsked || System.currentTimeMillis() - regionsAskedAt > ASK_AGAIN_MS)) {
                regionsAsked = true;
                regionsAskedAt = System.currentTimeMillis();
                send(out -> {
                    out.writeByte(1);
                    out.writeUTF(dimension);
                });
            }
            while (regions == null && !closed && System.currentTimeMillis() < deadline) {
                waitLock(deadline);
            }
            if (regions == null) {
                // If the list did not come within LIST_WAIT_MS, or the map closed, the result is
                // empty.
                return Map.of();
            }

            toAsk = new ArrayList<>();
            for (final long region : regions) {
                final var askedAt = tablesAsked.get(region);
                if (!tables.containsKey(region)
                        && (askedAt == null || System.currentTimeMillis() - askedAt > ASK_AGAIN_MS)) {
                    tablesAsked.put(region, System.currentTimeMillis());
                    toAsk.add(region);
                }
            }
        }

        if (!toAsk.isEmpty()) {
            // Round 0 marks asks outside a refresh, since roundId is raised before every refresh
            // round. With round 0 an empty list sends nothing.
            askTables(toAsk, 0);
            final long first = System.currentTimeMillis() + FIRST_TABLES_WAIT_MS;
            synchronized (lock) {
                // The scan waits only until the first table arrives, or FIRST_TABLES_WAIT_MS at
                // most.
                while (tables.isEmpty() && !closed && System.currentTimeMillis() < first) {
                    waitLock(first);
                }
            }
        }

        final Map<Long, int[]> times = new HashMap<>();
        synchronized (lock) {
            for (final var table : tables.entrySet()) {
                times.put(table.getKey(), table.getValue().times());
            }
        }
        return times;
    }

    @Override
    public int now() {
        // The time of the visible tables, or else the server's clock.
        final int asOf = tablesAsOf;
        // serverClock is an offset in ms. A local 1,000,000 ms plus an offset of 2,500 gives
        // (1,002,500) / 1000 = 1002 s.
        return asOf != 0 ? asOf : (int) ((System.currentTimeMillis() + serverClock) / 1000);
    }

    @Override
    public void refresh() {
        final long now = System.currentTimeMillis();
        // A round that has been quiet too long is let go of and a new one begun.
        synchronized (lock) {
            // roundStartedAt moves forward with every table that arrives, so this measures quiet
            // time. A round still waiting for its list or collecting tables blocks a new refresh
            // for up to ASK_AGAIN_MS.
            final boolean roundOpen = (refreshing || round != null) && now - roundStartedAt < ASK_AGAIN_MS;
            // No refresh happens before the first list has come, or within REFRESH_MS of the last
            // one.
            if (regions == null || roundOpen || now - refreshedAt < REFRESH_MS) {
                return;
            }
            refreshedAt = now;
            roundStartedAt = now;
            refreshing = true;
            // Dropping the round throws away what it collected. The new roundId makes a late
            // round-done for the old round fail the id check in roundDone.
            round = null;
            roundId++;
        }
        if (Selvevel.DEBUG) {
            Selvevel.LOGGER.info("Shared map: asking what changed");
        }
        send(out -> {
            out.writeByte(1);
            out.writeUTF(dimension);
        });
    }

    /**
     * Asks for regions' tables, nearest to the viewer first, each with the stamp of the table already
     * held. Each message carries at most {@link #TABLES_PER_ASK}; the last one is marked, and a round
     * sends one even when it has no regions.
     */
    private void askTables(final List<Long> regions, final int round) {
        final var viewer = MapSession.viewer();
        final double x = viewer == null ? 0 : viewer.getX();
        final double z = viewer == null ? 0 : viewer.getZ();
        regions.sort(Comparator.comparingDouble(region -> {
            // The high half of the key is the region's x and the low half its z. A region is 512
            // blocks across, and +256 gives its centre, so region -1 centres at -256. Squared
            // distance is enough for the ordering.
            final double dx = ((region >> 32) * 512.0 + 256.0) - x;
            final double dz = ((int) (long) region * 512.0 + 256.0) - z;
            return dx * dx + dz * dz;
        }));

        // A refresh round (any round other than 0) always sends at least one message, even with no
        // regions, so the server sees a last-marked ask and can end the round. For example, 600
        // regions go out as 256, 256 and 88, and only the third is marked last.
        for (int from = 0; from < regions.size() || (from == 0 && round != 0); from += TABLES_PER_ASK) {
            final var part = regions.subList(from, Math.min(regions.size(), from + TABLES_PER_ASK));
            final boolean last = from + TABLES_PER_ASK >= regions.size();
            final int[] stamps = new int[part.size()];
            synchronized (lock) {
                for (int i = 0; i < part.size(); i++) {
                    final var known = tables.get(part.get(i));
                    stamps[i] = known == null ? 0 : known.stamp();
                }
            }
            send(out -> {
                out.writeByte(2);
                out.writeUTF(dimension);
                out.writeInt(round);
                out.writeBoolean(last);
                out.writeShort(part.size());
                for (int i = 0; i < part.size(); i++) {
                    out.writeInt((int) (part.get(i) >> 32));
                    out.writeInt((int) (long) part.get(i));
                    out.writeInt(stamps[i]);
                }
            });
        }
    }

    private void waitLock(final long deadline) {
        try {
            // The wait lasts between 1 and 100 ms: wait(0) would wait without end, and the cap
            // means closed and the deadline are checked at least every 100 ms even with no notify.
            lock.wait(Math.max(1, Math.min(100, deadline - System.currentTimeMillis())));
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the map is marked closed for good, so every wait
            // loop stops.
            Thread.currentThread().interrupt();
            closed = true;
        }
    }

    @Override
    public ChunkTags.@Nullable Summary summary(final int chunkX, final int chunkZ) {
        synchronized (lock) {
            final var table = tables.get(SavedChunks.regionKey(chunkX >> 5, chunkZ >> 5));
            // The slot in a region's 32 by 32 table, z-major. Chunk (33, -1) is in region (1, -1),
            // slot (31 << 5) | 1 = 993. The arithmetic shift and the mask keep negative
            // coordinates right.
            final int i = ((chunkZ & 31) << 5) | (chunkX & 31);
            return table != null && table.times()[i] != 0
                    ? new ChunkTags.Summary(true, table.top()[i], table.floor()[i])
                    : null;
        }
    }

    @Override
    public int top(final int chunkX, final int chunkZ) {
        knownOrLate(chunkX, chunkZ);
        final var summary = summary(chunkX, chunkZ);
        return summary == null ? Integer.MIN_VALUE : summary.maxY();
    }

    /** Throws {@link Late} for a region the list has brought but whose table has not come yet. */
    private void knownOrLate(final int chunkX, final int chunkZ) {
        final long region = SavedChunks.regionKey(chunkX >> 5, chunkZ >> 5);
        synchronized (lock) {
            // Only a listed region whose table is missing is late. A region the list does not
            // name, or any region before the list has come, reads as empty.
            if (regions != null && !tables.containsKey(region) && regions.contains(region)) {
                throw new Late("region " + (chunkX >> 5) + ", " + (chunkZ >> 5) + " hasn't come yet");
            }
        }
    }

    private int time(final int chunkX, final int chunkZ) {
        synchronized (lock) {
            final var table = tables.get(SavedChunks.regionKey(chunkX >> 5, chunkZ >> 5));
            return table == null ? 0 : table.times()[((chunkZ & 31) << 5) | (chunkX & 31)];
        }
    }

    @Override
    public boolean prefetches() {
        return true;
    }

    @Override
    public void prefetch(final Collection<Long> wanted, final boolean urgent) {
        final List<Long> ask = new ArrayList<>();
        synchronized (lock) {
            final long now = System.currentTimeMillis();
            for (final long key : wanted) {
                // A chunk whose table time is 0 does not exist on the server and is never asked
                // for. The lock is reentrant, so time() can take it again here.
                if (time((int) (key >> 32), (int) key) == 0) {
                    continue;
                }
                if (needsAsking(key, now)) {
                    ask.add(key);
                } else if (urgent) {
                    // Already asked, still no answer: repeat it, because somebody is waiting on it.
                    final var asked = chunks.get(key);
                    // needsAsking turned this down as recently asked. An urgent ask repeats it,
                    // because a reader is waiting on it.
                    if (asked != null && !asked.answer.isDone()) {
                        ask.add(key);
                    }
                }
            }
        }
        askChunks(ask, urgent);
    }

    /**
     * Whether a chunk has to be asked for: no answer as new as its table, and no recent ask still
     * open. Records the ask when it does.
     */
    private boolean needsAsking(final long key, final long now) {
        final var asked = chunks.get(key);
        // A finished answer at least as new as the table is kept. An answer failed by closing, or
        // one older than the table, falls through to a fresh ask.
        if (asked != null && asked.answer.isDone() && !asked.answer.isCompletedExceptionally()) {
            final var answer = asked.answer.getNow(null);
            if (answer != null && answer.time() >= time((int) (key >> 32), (int) key)) {
                return false;
            }
        } else if (asked != null && !asked.answer.isDone() && now - asked.askedAt < ASK_AGAIN_MS) {
            return false;
        }

        // An open ask is kept for its waiters; otherwise a new one.
        final var fresh = asked == null || asked.answer.isDone() ? new Asked() : asked;
        fresh.askedAt = now;
        // The put also makes the entry most recently used. Trimming happens only when a chunk
        // answer arrives.
        chunks.put(key, fresh);
        return true;
    }

    private void askChunks(final List<Long> keys, final boolean urgent) {
        // At 3000 keys of 8 bytes each, one message carries at most 24,000 bytes of keys.
        for (int from = 0; from < keys.size(); from += 3000) {
            final var part = keys.subList(from, Math.min(keys.size(), from + 3000));
            send(out -> {
                out.writeByte(3);
                out.writeUTF(dimension);
                out.writeBoolean(urgent);
                out.writeShort(part.size());
                for (final long key : part) {
                    out.writeInt((int) (key >> 32));
                    out.writeInt((int) key);
                }
            });
        }
    }

    @Override
    public @Nullable SavedChunk read(final int chunkX, final int chunkZ) {
        if (closed) {
            throw new Late("left the server");
        }

        final long key = ChunkSnapshot.key(chunkX, chunkZ);
        knownOrLate(chunkX, chunkZ);
        final int time = time(chunkX, chunkZ);
        if (time == 0) {
            // The server has no such chunk.
            return null;
        }
        // Parsed before, and nothing newer: the server is not spoken to.
        if (parsed.containsKey(key) && parsedTimes.getOrDefault(key, 0) >= time) {
            return parsed.get(key);
        }

        final Asked asked;
        synchronized (lock) {
            if (needsAsking(key, System.currentTimeMillis())) {
                askChunks(List.of(key), false);
            }
            asked = chunks.get(key);
        }

        final Answer answer;
        try {
            answer = asked.answer.get(READ_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new Late("chunk " + chunkX + ", " + chunkZ + " didn't come in time");
        } catch (ExecutionException e) {
            // Closing fails waiting answers with its reason.
            throw new Late("chunk " + chunkX + ", " + chunkZ + ": " + e.getCause().getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Late("interrupted");
        }

        // A null result, whether no data or a failed unpack, is cached too, so the chunk is not
        // asked for again until its table time grows.
        final var chunk = answer.packed() == null ? null : unpack(chunkX, chunkZ, answer.packed());
        parsed.put(key, chunk);
        parsedTimes.put(key, answer.time());
        return chunk;
    }

    /** Reads a packed chunk, its NBT size bounded, since it comes from the server. */
    private @Nullable SavedChunk unpack(final int chunkX, final int chunkZ, final byte[] packed) {
        try (final var in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(packed)))) {
            // NBT_QUOTA is 8 MiB, that is 8,388,608 bytes, of NBT for one chunk.
            final var tag = NbtIo.read(in, NbtAccounter.create(NBT_QUOTA));
            return tags.read(chunkX, chunkZ, tag);
        } catch (IOException | RuntimeException e) {
            Selvevel.LOGGER.warn("Couldn't read shared chunk {}, {}", chunkX, chunkZ, e);
            return null;
        }
    }

    @Override
    public void forgetTops(final long region) {
    }

    @Override
    public void clear() {
        // Only parsed chunks are dropped. Kept answers let a later read parse again without asking
        // the server.
        parsed.clear();
        parsedTimes.clear();
    }

    @Override
    public boolean serverBehind() {
        return false;
    }

    // Incoming messages.

    /** Reads one message's body of the given kind for the open shared map. */
    static void receive(final int kind, final DataInputStream in) throws IOException {
        final var shared = current;
        // Every kind starts with the dimension, so it is read before the dispatch.
        final String dimension = in.readUTF();
        // Answers for another dimension, or with no map open, are dropped.
        if (shared == null || !shared.dimension.equals(dimension)) {
            return;
        }

        switch (kind) {
            case 1 -> shared.regions(in);
            case 2 -> shared.table(in);
            case 3 -> shared.chunk(in);
            case 4 -> shared.roundDone(in.readInt());
            // Unknown kinds are ignored and the rest of their body is left unread.
            default -> { }
        }
    }

    private void regions(final DataInputStream in) throws IOException {
        final long serverTime = in.readLong();
        // If the server reads 5,000 ms later than this machine, the offset is 5,000.
        serverClock = serverTime - System.currentTimeMillis();
        final int listedAt = (int) (serverTime / 1000);
        final int count = in.readInt();
        // Each region takes two ints, or 8 bytes, so the count is checked against the bytes left
        // before anything is allocated. For example, 80 bytes allow at most 10 regions.
        if (count < 0 || count > in.available() / 8) {
            throw new IOException("a list of " + count + " regions in " + in.available() + " bytes");
        }
        final List<Long> regions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            regions.add(SavedChunks.regionKey(in.readInt(), in.readInt()));
        }

        final boolean again;
        synchronized (lock) {
            this.regions = regions;
            // A list answering a refresh holds its time until the round is done. Otherwise only
            // the first list sets tablesAsOf.
            again = refreshing;
            refreshing = false;
            if (again) {
                roundAsOf = listedAt;
            } else if (tablesAsOf == 0) {
                tablesAsOf = listedAt;
            }
            if (again) {
                // The round asks for every listed region, so a scan does not ask for them again.
                final long now = System.currentTimeMillis();
                for (final long region : regions) {
                    tablesAsked.put(region, now);
                }
                round = new HashMap<>();
                roundStartedAt = System.currentTimeMillis();
            }
            lock.notifyAll();
        }
        if (again) {
            if (Selvevel.DEBUG) {
                Selvevel.LOGGER.info("Shared map: {} regions listed; asking for their tables", regions.size());
            }
            // A copy, because askTables sorts its list in place, and this.regions is read under
            // the lock by knownOrLate and scan.
            askTables(new ArrayList<>(regions), roundId);
        }
    }

    private void table(final DataInputStream in) throws IOException {
        final int regionX = in.readInt();
        final int regionZ = in.readInt();
        final int stamp = in.readInt();
        final var times = new int[32 * 32];
        final var top = new short[32 * 32];
        final var floor = new short[32 * 32];
        // The rest of the message is the deflated table.
        final var inflater = new Inflater();
        try {
            final var packed = new DataInputStream(new InflaterInputStream(in, inflater));
            for (int i = 0; i < times.length; i++) {
                times[i] = packed.readInt();
                if (times[i] != 0) {
                    top[i] = packed.readShort();
                    floor[i] = packed.readShort();
                }
            }
        } finally {
            // Frees the inflater's native memory now.
            inflater.end();
        }
        final var table = new Table(times, top, floor, stamp);
        final long key = SavedChunks.regionKey(regionX, regionZ);

        synchronized (lock) {
            // While a round is open, tables are collected rather than shown.
            if (round != null) {
                // Collected, not shown: the round appears whole or not at all.
                round.put(key, table);
                roundStartedAt = System.currentTimeMillis();
                if (Selvevel.DEBUG) {
                    Selvevel.LOGGER.info("Shared map: region {}, {} changed", regionX, regionZ);
                }
                return;
            }
            tables.put(key, table);
            // Wakes a scan waiting for its first table.
            lock.notifyAll();
        }
        // The callback runs outside the lock.
        changed();
    }

    /** A round is done: its tables appear all at once, so no drawing sees the map half-changed. */
    private void roundDone(final int id) {
        synchronized (lock) {
            // The end of an older round is ignored.
            if (round == null || id != roundId) {
                return;
            }
            if (Selvevel.DEBUG) {
                Selvevel.LOGGER.info("Shared map: {} changed regions taken in", round.size());
            }
            for (final var changed : round.entrySet()) {
                // Where both tables have a chunk, its height range takes in both.
                final var before = tables.get(changed.getKey());
                tables.put(changed.getKey(), before == null ? changed.getValue() : changed.getValue().reaching(before));
            }
            round = null;
            // The visible time moves forward only together with the round's tables.
            tablesAsOf = roundAsOf;
            lock.notifyAll();
        }
        changed();
    }

    private void chunk(final DataInputStream in) throws IOException {
        final int chunkX = in.readInt();
        final int chunkZ = in.readInt();
        // The chunk's own save time.
        final int time = in.readInt();
        final int length = in.readInt();
        // A chunk is capped at 512 KiB and at the bytes actually left, before the buffer is
        // allocated.
        if (length < 0 || length > 512 * 1024 || length > in.available()) {
            throw new IOException("a chunk of " + length + " bytes in " + in.available());
        }
        final byte[] packed = new byte[length];
        in.readFully(packed);

        synchronized (lock) {
            final long key = ChunkSnapshot.key(chunkX, chunkZ);
            var asked = chunks.get(key);
            if (asked == null || asked.answer.isDone()) {
                // Unasked, or already answered: the new answer replaces it.
                asked = new Asked();
                chunks.put(key, asked);
            }
            // Length 0 means the server has no data for the chunk, and readers get null.
            asked.answer.complete(new Answer(length == 0 ? null : packed, time));
            trim();
        }
    }

    /** Drops the least recently used finished answers past the cap; waiting ones are kept. */
    private void trim() {
        if (chunks.size() <= KEPT_CHUNKS) {
            return;
        }
        final var it = chunks.values().iterator();
        // The walk starts from the least recently used. Answers still waited on are skipped, so
        // the map can stay above the cap while many asks are open.
        while (it.hasNext() && chunks.size() > KEPT_CHUNKS) {
            if (it.next().answer.isDone()) {
                it.remove();
            }
        }
    }

    private void changed() {
        final var changed = this.changed;
        if (changed != null) {
            changed.run();
        }
    }

    /** Writes a message here and sends it to the server on the client thread. */
    private void send(final Writer writer) {
        final var bytes = new ByteArrayOutputStream();
        try (final var out = new DataOutputStream(bytes)) {
            writer.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final byte[] data = bytes.toByteArray();
        // Checked on the client thread, so nothing goes out for a map that is no longer open.
        final var mc = Minecraft.getInstance();
        // The open check runs on the client thread, where the message is sent.
        mc.execute(() -> {
            if (!closed && current == this && mc.getConnection() != null) {
                ShareProtocol.sendToServer(data);
            }
        });
    }

    /** A region's table: each chunk's save time and height range, and the table's stamp. */
    private record Table(int[] times, short[] top, short[] floor, int stamp) {
        /**
         * This table with each height range widened to take in the one before, where both tables
         * have the chunk.
         */
        Table reaching(final Table before) {
            // The incoming table's top and floor arrays are cloned before widening. The times
            // array is shared.
            final var top = this.top.clone();
            final var floor = this.floor.clone();
            for (int i = 0; i < times.length; i++) {
                // A chunk present in only one of the two tables keeps the new range as it is.
                if (times[i] != 0 && before.times[i] != 0) {
                    top[i] = (short) Math.max(top[i], before.top[i]);
                    floor[i] = (short) Math.min(floor[i], before.floor[i]);
                }
            }
            return new Table(times, top, floor, stamp);
        }
    }

    /** One asked chunk: waited on, and finished with by one reply or by the connection going away. */
    private static final class Asked {
        final CompletableFuture<Answer> answer = new CompletableFuture<>();
        long askedAt;
    }

    /**
     * packed is null when the server has no data for the chunk.
     */
    private record Answer(byte @Nullable [] packed, int time) {
    }

    private interface Writer {
        void write(DataOutputStream out) throws IOException;
    }
}
