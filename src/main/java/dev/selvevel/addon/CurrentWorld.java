/*
 * Builds the read-only World that addons see from the open level, the waypoint store and that
 * store's Maps, and caches it in static fields. world() compares the current store, dimension,
 * Maps object and Maps version with the ones it saw last, and it calls make() only when one of
 * them differs. make() turns the string keys into DimensionId and MapId values and skips any that
 * don't parse. worldId hashes the world key and keeps the last result. storeIfStill lets a caller
 * check that the world it prepared for is still open before it writes.
 */
package dev.selvevel.addon;

import dev.selvevel.Maps;
import dev.selvevel.api.DimensionId;
import dev.selvevel.api.MapId;
import dev.selvevel.api.World;
import dev.selvevel.api.WorldId;
import dev.selvevel.waypoint.WaypointStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** The world addons see, rebuilt only when the store, dimension or maps change. */
final class CurrentWorld {
    /**
     * These four fields are the inputs of the last build; world() compares them to decide whether
     * to rebuild.
     */
    private static @Nullable WaypointStore store;
    private static @Nullable ResourceKey<Level> dimension;
    private static @Nullable Maps maps;
    private static int mapsVersion;
    private static Optional<World> world = Optional.empty();

    private static @Nullable String idFor;
    private static @Nullable WorldId id;

    private CurrentWorld() {}

    static @Nullable WaypointStore store() {
        // Returns null while no level is loaded, so WaypointStore is only reached when a world is
        // open.
        return Minecraft.getInstance().level == null ? null : WaypointStore.get();
    }

    static Optional<World> world() {
        Minecraft mc = Minecraft.getInstance();
        WaypointStore now = store();
        if (now == null || mc.level == null) {
            return Optional.empty();
        }

        ResourceKey<Level> here = mc.level.dimension();
        Maps list = Maps.of(now.worldKey());
        // The store, dimension and Maps are compared by identity, so a different but equal object
        // still causes a rebuild. The version check catches a list that changed inside the same
        // Maps object.
        if (now == store && here == dimension && list == maps && list.version() == mapsVersion) {
            return world;
        }
        Optional<World> made = make(now.worldKey(), here, list);
        store = now;
        dimension = here;
        maps = list;
        mapsVersion = list.version();
        // When a rebuild gives a World equal to the cached one, the old Optional instance is kept.
        if (!made.equals(world)) {
            world = made;
        }
        return world;
    }

    /** The store, but only while the open world is still the one given; null otherwise. */
    static @Nullable WaypointStore storeIfStill(World preparedFor) {
        Optional<World> open = world();
        // This reads the static store that the world() call just above refreshed, so the call has
        // to come first.
        return open.isPresent() && open.get().equals(preparedFor) ? store : null;
    }

    private static Optional<World> make(String worldKey, ResourceKey<Level> here, Maps list) {
        DimensionId dimension;
        try {
            // If DimensionId refuses the current dimension, there is no World at all, unlike the
            // per-dimension map entries below.
            dimension = DimensionId.of(here.identifier().toString());
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        var inUse = new HashMap<DimensionId, MapId>();
        for (var each : list.inUse().entrySet()) {
            try {
                inUse.put(DimensionId.of(each.getKey()), WaypointStore.mapId(each.getValue()));
            } catch (IllegalArgumentException ignored) {
                // Skipped: that dimension gets no map in use.
            }
        }
        var saved = new HashMap<DimensionId, List<MapId>>();
        for (var each : list.saved().entrySet()) {
            try {
                List<MapId> ids = new ArrayList<>();
                for (String id : each.getValue()) {
                    ids.add(WaypointStore.mapId(id));
                }
                // The put comes after the loop, so one bad map id drops that dimension's whole
                // saved list.
                saved.put(DimensionId.of(each.getKey()), ids);
            } catch (IllegalArgumentException ignored) {
                // Skipped: that dimension gets no saved maps.
            }
        }
        return Optional.of(new World(worldId(worldKey), dimension, inUse, saved));
    }

    /** The first 16 bytes of the world key's SHA-256 in hex; the last one made is cached. */
    static WorldId worldId(String worldKey) {
        WorldId known = id;
        if (known != null && worldKey.equals(idFor)) {
            return known;
        }
        try {
            // SHA-256 gives 32 bytes; only bytes 0 to 15 are formatted, which gives 32 lowercase
            // hex characters.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(worldKey.getBytes(StandardCharsets.UTF_8));
            known = WorldId.of(HexFormat.of().formatHex(hash, 0, 16));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
        idFor = worldKey;
        id = known;
        return known;
    }
}
