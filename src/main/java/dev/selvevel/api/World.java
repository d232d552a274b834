package dev.selvevel.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A world: its identity, the dimension the player is in, and the map bound to each dimension.
 */
public final class World {
    private final WorldId worldId;
    private final DimensionId dimension;
    private final Map<DimensionId, MapId> maps;
    private final Map<DimensionId, List<MapId>> saved;

    /**
     * Creates a world. {@code maps} binds a dimension to the map in use there; dimensions without
     * an entry use {@link MapId#MAIN}. {@code saved} lists the maps kept for each dimension; the map
     * in use is added at the end of a list that lacks it. Read a binding with
     * {@link #mapId(DimensionId)} and a list with {@link #mapIds(DimensionId)}.
     *
     * @param worldId the world's identity
     * @param dimension the current dimension
     * @param maps the per-dimension bindings
     * @param saved the per-dimension saved maps
     * @throws NullPointerException if any argument, entry or value is null
     * @throws IllegalArgumentException if a dimension lists the same map twice
     */
    public World(WorldId worldId, DimensionId dimension, Map<DimensionId, MapId> maps, Map<DimensionId, List<MapId>> saved) {
        this.worldId = Objects.requireNonNull(worldId, "worldId");
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        // Entries are checked one by one so the exception message says whether maps or saved held
        // the null.
        Map<DimensionId, MapId> kept = new HashMap<>();
        for (Map.Entry<DimensionId, MapId> entry : maps.entrySet()) {
            DimensionId key = Objects.requireNonNull(entry.getKey(), "a dimension in maps");
            MapId value = Objects.requireNonNull(entry.getValue(), "a map ID in maps");
            if (!value.equals(MapId.MAIN)) kept.put(key, value); // main is implied and never stored
        }

        // Must be set before the loop below: mapId(key) reads this.maps to find each dimension's
        // map in use.
        this.maps = Map.copyOf(kept);
        Map<DimensionId, List<MapId>> lists = new HashMap<>();
        for (Map.Entry<DimensionId, List<MapId>> entry : saved.entrySet()) {
            DimensionId key = Objects.requireNonNull(entry.getKey(), "a dimension in saved");
            // Copied so the map in use can be appended without changing the caller's list.
            List<MapId> value = new ArrayList<>(Objects.requireNonNull(entry.getValue(), "a list in saved"));
            Set<MapId> seen = new HashSet<>();
            for (MapId id : value) {
                if (!seen.add(Objects.requireNonNull(id, "a map ID in saved"))) {
                    throw new IllegalArgumentException("Map " + id + " is listed twice in " + key);
                }
            }

            // For example, saved lists [a] for a dimension bound to b: the stored list becomes [a,
            // b]. An unbound dimension saved as [MAIN] matches the implied list and is dropped.
            MapId inUse = mapId(key);
            if (!seen.contains(inUse)) value.add(inUse); // the map in use is always listed

            if (!value.equals(List.of(inUse))) lists.put(key, List.copyOf(value)); // exactly the implied is never stored
        }

        // With implied entries dropped, worlds built with and without them hold the same maps and
        // compare equal.
        this.saved = Map.copyOf(lists);
    }

    /** Returns the world's identity. */
    public WorldId worldId() {
        return worldId;
    }

    /** Returns the current dimension of the player in this world. */
    public DimensionId dimension() {
        return dimension;
    }

    /** Returns the map in use in this world's current {@linkplain #dimension() dimension}. */
    public MapId mapId() {
        return mapId(dimension);
    }

    /**
     * Returns the map in use in {@code dimension}.
     *
     * @param dimension the dimension
     * @return that dimension's bound map, {@link MapId#MAIN} if none is bound
     */
    public MapId mapId(DimensionId dimension) {
        MapId bound = maps.get(Objects.requireNonNull(dimension, "dimension"));
        return bound == null ? MapId.MAIN : bound;
    }

    /**
     * Returns every map kept for {@code dimension}.
     *
     * @param dimension the dimension
     * @return the saved maps - at least the {@linkplain #mapId(DimensionId) map in use}
     */
    public List<MapId> mapIds(DimensionId dimension) {
        List<MapId> ids = saved.get(Objects.requireNonNull(dimension, "dimension"));
        // A dimension with no stored list reports just its map in use.
        return ids == null ? List.of(mapId(dimension)) : ids;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return other instanceof World && ((World) other).worldId.equals(worldId) && ((World) other).dimension.equals(dimension)
                && ((World) other).maps.equals(maps) && ((World) other).saved.equals(saved);
    }

    @Override
    public int hashCode() {
        return Objects.hash(worldId, dimension, maps, saved);
    }

    @Override
    public String toString() {
        // Shows the map in use in the current dimension, not every binding.
        return "World[" + worldId + " in " + dimension + " on " + mapId() + "]";
    }
}
