package dev.selvevel.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A batch of waypoint changes to apply as one edit: adds, updates and removals, as
 * {@linkplain Step steps}.
 *
 * <p>Build a batch with {@link #builder()}; an empty batch is {@link #empty()}.</p>
 *
 * @see Waypoints#edit(World, long, WaypointBatch)
 */
public final class WaypointBatch {
    /**
     * One shared instance: build() with no steps returns it, so every empty batch is this same
     * object.
     */
    private static final WaypointBatch EMPTY = new WaypointBatch(List.of());

    private final List<Step> steps;

    private WaypointBatch(List<Step> steps) {
        // Stored as given. Both callers pass an unmodifiable list (List.of or List.copyOf), so
        // steps() can return it directly.
        this.steps = steps;
    }

    /** Starts building a batch. */
    public static Builder builder() {
        return new Builder();
    }

    /** Returns the empty batch. */
    public static WaypointBatch empty() {
        return EMPTY;
    }

    /** Returns the batch's steps in the order they were added. */
    public List<Step> steps() {
        return steps;
    }

    /** Returns whether the batch has no steps. */
    public boolean isEmpty() {
        return steps.isEmpty();
    }

    @Override
    public String toString() {
        return "WaypointBatch" + steps;
    }

    /** One change to apply: an add, an update, or a removal. */
    public abstract static class Step {
        /**
         * Package-private, so Step can only be extended inside dev.selvevel.api.
         */
        Step() {
        }
    }

    /** A step that adds a new waypoint. */
    public static final class Add extends Step {
        private final NewWaypoint waypoint;

        /**
         * The Builder checks for null before calling this.
         */
        Add(NewWaypoint waypoint) {
            this.waypoint = waypoint;
        }

        /** Returns the waypoint to add. */
        public NewWaypoint waypoint() {
            return waypoint;
        }

        @Override
        public String toString() {
            return "add " + waypoint.name();
        }
    }

    /** A step that updates an existing waypoint by id. */
    public static final class Update extends Step {
        private final UUID id;
        private final WaypointUpdate update;

        Update(UUID id, WaypointUpdate update) {
            this.id = id;
            this.update = update;
        }

        /** Returns the id of the waypoint to update. */
        public UUID id() {
            return id;
        }

        /** Returns the fields to set. */
        public WaypointUpdate update() {
            return update;
        }

        @Override
        public String toString() {
            return "update " + id;
        }
    }

    /** A step that removes an existing waypoint by id. */
    public static final class Remove extends Step {
        private final UUID id;

        Remove(UUID id) {
            this.id = id;
        }

        /** Returns the id of the waypoint to remove. */
        public UUID id() {
            return id;
        }

        @Override
        public String toString() {
            return "remove " + id;
        }
    }

    /** A builder for a {@link WaypointBatch}: start with {@link #builder()}. */
    public static final class Builder {
        /**
         * Steps are kept in call order. The same id may be named by several steps, and none are
         * merged.
         */
        private final List<Step> steps = new ArrayList<>();

        private Builder() {
        }

        /** Adds a waypoint. */
        public Builder add(NewWaypoint waypoint) {
            steps.add(new Add(Objects.requireNonNull(waypoint, "waypoint")));
            return this;
        }

        /** Updates the waypoint with the given id. */
        public Builder update(UUID id, WaypointUpdate update) {
            steps.add(new Update(Objects.requireNonNull(id, "id"), Objects.requireNonNull(update, "update")));
            return this;
        }

        /** Removes the waypoint with the given id. */
        public Builder remove(UUID id) {
            steps.add(new Remove(Objects.requireNonNull(id, "id")));
            return this;
        }

        /** Returns whether no steps have been added yet. */
        public boolean isEmpty() {
            return steps.isEmpty();
        }

        /** Builds the batch; nothing added leaves {@link #empty()}. */
        public WaypointBatch build() {
            // Copied, so adding to the builder afterwards does not change a batch already built.
            return steps.isEmpty() ? EMPTY : new WaypointBatch(List.copyOf(steps));
        }
    }
}
