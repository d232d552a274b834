/*
 * Gives one mod read access to the current world's published waypoints and a way to edit them,
 * fetching the store from CurrentWorld on every call so a world change is seen at once. With no
 * store, reads answer an empty list, an empty Optional or revision 0. An edit applies only while
 * the world it was prepared for is still current, the mod has not failed and the caller's revision
 * equals the store's published one, so a caller reads revision() first, then builds its batch.
 */
package dev.selvevel.addon;

import dev.selvevel.api.EditResult;
import dev.selvevel.api.Waypoint;
import dev.selvevel.api.WaypointBatch;
import dev.selvevel.api.Waypoints;
import dev.selvevel.api.World;
import dev.selvevel.waypoint.WaypointStore;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * One mod's access to the current world's published waypoints.
 */
final class AddonWaypoints implements Waypoints {

    /**
     * Supplies the failed flag that blocks edits and the id each applied batch is made under.
     */
    private final Addon addon;

    AddonWaypoints(final Addon addon) {
        this.addon = addon;
    }

    @Override
    public List<Waypoint> all() {
        Addon.checkThread();
        final WaypointStore store = CurrentWorld.store();
        return store == null ? List.of() : store.published();
    }

    @Override
    public Optional<Waypoint> get(final UUID id) {
        Addon.checkThread();
        Objects.requireNonNull(id, "id");
        final WaypointStore store = CurrentWorld.store();
        return store == null ? Optional.empty() : store.published(id);
    }

    @Override
    public long revision() {
        Addon.checkThread();
        final WaypointStore store = CurrentWorld.store();
        return store == null ? 0L : store.publishedRevision();
    }

    @Override
    public EditResult edit(final World preparedFor, final long revision, final WaypointBatch batch) {
        Addon.checkThread();
        Objects.requireNonNull(preparedFor, "preparedFor");
        Objects.requireNonNull(batch, "batch");
        final WaypointStore store = CurrentWorld.storeIfStill(preparedFor);
        if (store == null || this.addon.failed() || store.publishedRevision() != revision) {
            // A changed world, a failed mod or a stale revision applies nothing.
            return WaypointStore.notApplied();
        }
        // The batch is applied under this mod's id.
        return store.apply(this.addon.id(), batch);
    }

    @Override
    public String toString() {
        return "Selvevel waypoints for " + this.addon.id();
    }
}
