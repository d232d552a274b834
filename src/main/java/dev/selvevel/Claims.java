package dev.selvevel;

import dev.selvevel.compat.FtbChunks;
import dev.selvevel.compat.MineColonies;
import dev.selvevel.compat.OpenPartiesAndClaims;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Which owner claims each chunk, as the installed claim add-ons report it.
 */
public final class Claims {
    /** The chunks in one region, 32 by 32. */
    public static final int REGION_CHUNKS = 1024;

    /** How often owners are asked again for their claims, in ticks. */
    private static final int TEAM_CHECK_TICKS = 40;

    /** What is drawn for a claimed chunk. */
    public record Claim(Owner owner, int rgb, String name, boolean forceLoaded, boolean titled) {
        /** The same claim, marked force-loaded. */
        public Claim asForceLoaded() {
            // The owner, colour, name and title are kept; only the force-loaded mark is set.
            return new Claim(this.owner, this.rgb, this.name, true, this.titled);
        }

        /** The team's claim, keeping this one's force-loaded mark. */
        Claim as(Claim team) {
            return this.forceLoaded ? team.asForceLoaded() : team;
        }
    }

    /**
     * Whatever owns a chunk for one add-on. The owner's class tells the add-ons'
     * claims apart.
     */
    public interface Owner {
        /**
         * What would be drawn for a chunk of this owner: {@code null} when it
         * cannot be said yet, empty when the owner is gone.
         */
        @Nullable Optional<Claim> look();
    }

    /** A region of 32 by 32 chunks. */
    private record Region(int x, int z) {}

    /** What the renderer reads: regions of 1024 chunks, {@code null} for the unclaimed. */
    public static final class Snapshot {
        private final @Nullable ResourceKey<Level> dimension;
        private final Map<Region, Claim[]> regions;

        Snapshot(@Nullable ResourceKey<Level> dimension, Map<Region, Claim[]> regions) {
            this.dimension = dimension;
            this.regions = regions;
        }

        /** Whether nothing is claimed. */
        public boolean isEmpty() {
            return this.regions.isEmpty();
        }

        /** The claim on the chunk at {@code (chunkX, chunkZ)}, if any. */
        public @Nullable Claim at(int chunkX, int chunkZ) {
            // The shift floors, so negative chunks land in the right region. For example, chunk -1
            // is in region -1, and index() puts it in slot column 31.
            var region = this.regions.get(new Region(chunkX >> 5, chunkZ >> 5));

            return region == null ? null : region[index(chunkX, chunkZ)];
        }

        /**
         * Whether any region touching the chunk box holds claims. A false means
         * nothing in the box is claimed.
         */
        public boolean mayHaveAny(int chunkX0, int chunkZ0, int chunkX1, int chunkZ1) {
            if (this.regions.isEmpty()) {
                return false;
            }

            int rx0 = chunkX0 >> 5;
            int rz0 = chunkZ0 >> 5;
            int rx1 = chunkX1 >> 5;
            int rz1 = chunkZ1 >> 5;

            // Whichever is fewer: the box's own regions or the stored ones.
            if ((long) (rx1 - rx0 + 1) * (rz1 - rz0 + 1) > this.regions.size()) {
                for (var region : this.regions.keySet()) {
                    if (region.x() >= rx0 && region.x() <= rx1
                            && region.z() >= rz0 && region.z() <= rz1) {
                        return true;
                    }
                }

                return false;
            }

            for (int rx = rx0; rx <= rx1; rx++) {
                for (int rz = rz0; rz <= rz1; rz++) {
                    if (this.regions.containsKey(new Region(rx, rz))) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Whether the claims in a chunk box differ between two snapshots.
         *
         * <p>Unchanged regions share their arrays between snapshots, so a
         * reference comparison settles most regions before their contents are
         * compared.
         */
        public boolean differsIn(Snapshot other, int chunkX0, int chunkZ0, int chunkX1, int chunkZ1) {
            if (other == this) {
                return false;
            }

            if (!Objects.equals(other.dimension, this.dimension)) {
                return true;
            }

            for (int rx = chunkX0 >> 5; rx <= chunkX1 >> 5; rx++) {
                for (int rz = chunkZ0 >> 5; rz <= chunkZ1 >> 5; rz++) {
                    var region = new Region(rx, rz);
                    var mine = this.regions.get(region);
                    var theirs = other.regions.get(region);

                    // A region absent from both snapshots is null on both sides and counts as
                    // unchanged. Arrays.equals also treats a null array and a non-null one as
                    // different.
                    if (mine != theirs && !Arrays.equals(mine, theirs)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * This has no dimension, so the first tick that shows claims always builds a full snapshot.
     */
    private static final Snapshot NONE = new Snapshot(null, Map.of());

    /** The published view; rebuilt whole, never mutated, so the draw never waits. */
    private static volatile Snapshot current = Claims.NONE;

    /** Everything known: one array per claimed region, a slot per chunk. */
    private static final Map<ResourceKey<Level>, Map<Region, Claim[]>> known = new HashMap<>();

    /** What each owner last said it was. */
    private static final Map<Owner, Claim> owners = new HashMap<>();

    /** Regions whose claims changed since the last snapshot, per dimension. */
    private static final Map<ResourceKey<Level>, Set<Region>> changed = new HashMap<>();

    /** Ticks counted, for the owner checks. */
    private static int ticks;

    /** Work done in the current tick, for the slowest-tick record. */
    private static long tickNanos;
    private static int tickUpdates;

    private static long slowestTick;
    private static String slowestTickParts = "";

    private Claims() {}

    /** The claims to draw with. */
    public static Snapshot get() {
        return Claims.current;
    }

    /** Whether any add-on keeping claims is installed. */
    public static boolean supported() {
        return FtbChunks.available()
                || OpenPartiesAndClaims.available()
                || MineColonies.available();
    }

    /** The slot of a chunk within its region, row by row along z. */
    public static int index(int chunkX, int chunkZ) {
        return ((chunkZ & 31) << 5) | (chunkX & 31);
    }

    /**
     * Records what a source says a chunk belongs to; a {@code null} owner clears
     * the chunk, but only if the same source claimed it.
     *
     * @param source the kind of owner the reporting add-on uses
     */
    public static void updated(ResourceKey<Level> dimension, int chunkX, int chunkZ,
            Class<? extends Owner> source, @Nullable Owner owner, boolean forceLoaded) {
        var plain = owner == null ? null : Claims.owners.get(owner);

        // An owner that cannot say its look yet, or is gone, is neither cached nor turned into a
        // claim. The call then acts as a clear and asks the owner again next time.
        if (plain == null && owner != null) {
            var found = owner.look();

            if (found != null && found.isPresent()) {
                plain = found.get();
                Claims.owners.put(owner, plain);
            }
        }

        var claim = plain == null ? null : forceLoaded ? plain.asForceLoaded() : plain;

        var region = new Region(chunkX >> 5, chunkZ >> 5);
        var regions = Claims.known.computeIfAbsent(dimension, d -> new HashMap<>());

        var chunks = regions.get(region);

        // No array is made for a region only to hold nothing.
        if (chunks == null) {
            if (claim == null) {
                return;
            }

            chunks = new Claim[Claims.REGION_CHUNKS];
            regions.put(region, chunks);
        }

        int i = index(chunkX, chunkZ);

        // A chunk is cleared only by the source that claimed it.
        if (claim == null && chunks[i] != null && chunks[i].owner().getClass() != source) {
            return;
        }

        // Claim is a record, so equal owner, colour, name and marks count as no change, and the
        // region is not marked.
        if (!Objects.equals(chunks[i], claim)) {
            chunks[i] = claim;
            Claims.changed.computeIfAbsent(dimension, d -> new HashSet<>()).add(region);
        }
    }

    /** The owner a chunk was last heard to have, if any. */
    public static @Nullable Owner owner(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        var regions = Claims.known.get(dimension);
        var chunks = regions == null ? null : regions.get(new Region(chunkX >> 5, chunkZ >> 5));
        var claim = chunks == null ? null : chunks[index(chunkX, chunkZ)];

        return claim == null ? null : claim.owner();
    }

    /** Adds time an add-on spent on a claim update to the current tick's record. */
    public static void spent(long nanos) {
        Claims.tickNanos += nanos;
        Claims.tickUpdates++;
    }

    /** Ticks the add-ons, re-asks owners now and then, and publishes a new snapshot if anything changed. */
    public static void tick(Minecraft mc) {
        long start = System.nanoTime();

        OpenPartiesAndClaims.tick();
        MineColonies.tick(mc);

        // At 20 ticks a second, owners are re-asked about every two seconds.
        if (++Claims.ticks % TEAM_CHECK_TICKS == 0) {
            checkOwners();
        }

        boolean shown = mc.level != null
                && Settings.get().claims != Settings.ClaimsShown.OFF
                && supported();

        var dimension = shown ? mc.level.dimension() : null;
        var snapshot = Claims.current;

        if (dimension == null) {
            if (snapshot != Claims.NONE) {
                Claims.current = Claims.NONE;
            }
        } else if (!dimension.equals(snapshot.dimension)) {
            // A change of dimension, or claims being shown again after NONE, rebuilds from
            // everything known. Changes dropped while claims were hidden are not lost.
            Claims.current = new Snapshot(dimension, copyAll(dimension));
        } else if (Claims.changed.containsKey(dimension)) {
            // Regions that did not change keep the previous snapshot's arrays, which lets
            // differsIn settle them by reference.
            var regions = new HashMap<>(snapshot.regions);
            var all = Claims.known.getOrDefault(dimension, Map.of());

            for (var region : changed.get(dimension)) {
                var chunks = all.get(region);

                if (chunks == null || isEmpty(chunks)) {
                    regions.remove(region);
                } else {
                    // Cloned: the known arrays keep changing in place.
                    regions.put(region, chunks.clone());
                }
            }

            Claims.current = new Snapshot(dimension, Map.copyOf(regions));
        }

        // Emptied regions are dropped, whether or not claims are shown.
        for (var entry : Claims.changed.entrySet()) {
            var all = Claims.known.get(entry.getKey());

            if (all == null) {
                continue;
            }

            for (var region : entry.getValue()) {
                var chunks = all.get(region);

                if (chunks != null && isEmpty(chunks)) {
                    all.remove(region);
                }
            }
        }

        // The set is cleared even when claims are hidden. A later full rebuild covers whatever was
        // dropped.
        Claims.changed.clear();

        long own = System.nanoTime() - start;

        // The recorded time includes the add-ons' time reported through spent(), not just this
        // method's own work.
        if (Claims.tickNanos + own > Claims.slowestTick) {
            Claims.slowestTick = Claims.tickNanos + own;
            Claims.slowestTickParts = Claims.tickUpdates + " updates in " + (Claims.tickNanos / 1_000) + " us, "
                    + "snapshot in " + (own / 1_000) + " us";
        }

        Claims.tickNanos = 0;
        Claims.tickUpdates = 0;
    }

    private static void checkOwners() {
        // Changes are gathered first and applied afterwards, so the owners map is not modified
        // while it is being iterated.
        var renamed = new HashMap<Owner, Claim>();

        for (var entry : Claims.owners.entrySet()) {
            var now = entry.getKey().look();

            // An owner that cannot say its look yet is left as it was.
            if (now != null && !now.equals(Optional.of(entry.getValue()))) {
                renamed.put(entry.getKey(), now.orElse(null));
            }
        }

        if (renamed.isEmpty()) {
            return;
        }

        for (var entry : renamed.entrySet()) {
            if (entry.getValue() == null) {
                Claims.owners.remove(entry.getKey());
            } else {
                Claims.owners.put(entry.getKey(), entry.getValue());
            }
        }

        // Every chunk of a changed owner takes its new claim, or is cleared if the owner is gone.
        for (var dimension : Claims.known.entrySet()) {
            for (var region : dimension.getValue().entrySet()) {
                var chunks = region.getValue();

                for (int i = 0; i < chunks.length; i++) {
                    // containsKey is used rather than get, because a gone owner is held with a
                    // null claim.
                    if (chunks[i] != null && renamed.containsKey(chunks[i].owner())) {
                        var team = renamed.get(chunks[i].owner());

                        // The chunk's force-loaded mark is kept.
                        chunks[i] = team == null ? null : chunks[i].as(team);

                        Claims.changed
                                .computeIfAbsent(dimension.getKey(), d -> new HashSet<>())
                                .add(region.getKey());
                    }
                }
            }
        }
    }

    /** The non-empty regions of a dimension's known claims, copied for a snapshot. */
    private static Map<Region, Claim[]> copyAll(ResourceKey<Level> dimension) {
        var copy = new HashMap<Region, Claim[]>();

        for (var region : Claims.known.getOrDefault(dimension, Map.of()).entrySet()) {
            if (!isEmpty(region.getValue())) {
                copy.put(region.getKey(), region.getValue().clone());
            }
        }

        return Map.copyOf(copy);
    }

    /** Whether an array holds no claim. */
    private static boolean isEmpty(Claim[] chunks) {
        for (var claim : chunks) {
            if (claim != null) {
                return false;
            }
        }

        return true;
    }

    /** Clears every chunk in a dimension claimed through the given source. */
    public static void forget(ResourceKey<Level> dimension, Class<? extends Owner> source) {
        var regions = Claims.known.get(dimension);

        if (regions == null) {
            return;
        }

        for (var region : regions.entrySet()) {
            var chunks = region.getValue();

            for (int i = 0; i < chunks.length; i++) {
                // The owners map keeps its entries here. Only the chunks are cleared.
                if (chunks[i] != null && chunks[i].owner().getClass() == source) {
                    chunks[i] = null;

                    Claims.changed
                            .computeIfAbsent(dimension, d -> new HashSet<>())
                            .add(region.getKey());
                }
            }
        }
    }

    /** Forgets everything known. */
    public static void clear() {
        Claims.known.clear();
        Claims.owners.clear();
        Claims.changed.clear();
        Claims.current = Claims.NONE;

        OpenPartiesAndClaims.cleared();
        MineColonies.cleared();
    }

    /** The time the slowest tick since the last call took, in nanoseconds; the record then starts over. */
    public static long resetSlowestTick() {
        long slowest = Claims.slowestTick;

        // Only the time is reset. The parts text stays until a later tick beats the new record.
        Claims.slowestTick = 0;

        return slowest;
    }

    /** What the slowest tick was made of, if it was anything. */
    public static String slowestTickParts() {
        return Claims.slowestTickParts;
    }
}
