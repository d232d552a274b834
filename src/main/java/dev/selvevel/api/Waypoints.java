package dev.selvevel.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * A view of waypoints together with the way to change them: an edit batch applied through
 * {@link #edit(World, long, WaypointBatch)}.
 *
 * @see WaypointBatch
 * @see Waypoint
 */
public interface Waypoints {
    /**
     * Returns every waypoint.
     *
     * @return the current waypoints
     */
    List<Waypoint> all();

    /**
     * Returns the waypoint with the given id, if it exists.
     *
     * @param id the waypoint's id
     * @return the waypoint, or empty if it does not exist
     */
    Optional<Waypoint> get(UUID id);

    /**
     * Returns the store's current revision.
     *
     * @return the revision
     */
    long revision();

    /**
     * Applies a batch of waypoint changes as one edit.
     *
     * @param onWorld the world the edit is made in
     * @param baseRevision the revision the batch was built against
     * @param batch the changes to apply
     * @return the outcome of the edit
     */
    EditResult edit(World onWorld, long baseRevision, WaypointBatch batch);

}
