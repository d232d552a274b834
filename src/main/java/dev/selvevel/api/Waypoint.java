package dev.selvevel.api;

import java.util.Optional;
import java.util.UUID;

/**
 * A waypoint on a map, exposed read-only: change waypoints through
 * {@link Waypoints#edit(World, long, WaypointBatch)}.
 *
 * <p>Every waypoint has an id, a name and a position. The rest describes how it is drawn:
 * optional {@linkplain #initials() initials}, an optional {@linkplain #icon() icon}, a
 * {@linkplain #rgb() colour}, and whether it is {@linkplain #visible() visible} at all.
 * {@linkplain #folder() Folder} and {@linkplain #kind() kind} describe where it is filed and what
 * kind of thing it marks.</p>
 *
 * @see Waypoints
 */
public interface Waypoint {
    /** Returns the waypoint's id - the handle {@link WaypointUpdate} and removal steps name. */
    UUID id();

    /** Returns the waypoint's name. */
    String name();

    /** Returns the waypoint's initials, or an empty string for none. */
    String initials();

    /** Returns the waypoint's icon, if it has one. */
    Optional<ResourceId> icon();

    /** Returns the waypoint's position within {@link #dimension()}. */
    BlockCoord pos();

    /** Returns the dimension the waypoint stands in. */
    DimensionId dimension();

    /** Returns the waypoint's colour as a packed 0xRRGGBB value. */
    int rgb();

    /** Returns whether the waypoint is drawn on the map. */
    boolean visible();

    /** Returns the folder the waypoint is filed in, if any. */
    Optional<String> folder();

    /** Returns the map this waypoint exists in. */
    MapId mapId();

    /** Returns what kind of thing the waypoint marks. */
    Kind kind();

    /** Returns who added the waypoint, if known. */
    Optional<String> addedBy();

    /** What kind of thing a waypoint marks. */
    enum Kind {
        /** Placed by hand. */
        MANUAL,
        /** A place of death. */
        DEATH,
        /** A bed. */
        BED,
        /** A temporary waypoint. */
        TEMPORARY,
        /** A waystone. */
        WAYSTONE,
        /** A nether portal. */
        NETHER_PORTAL,
        /** An end portal. */
        END_PORTAL,
        /** An end gateway. */
        END_GATEWAY,
        /** Any other kind. */
        OTHER,
    }
}
