package dev.selvevel.api;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import org.jspecify.annotations.Nullable;

/**
 * A partial update to an existing waypoint: the fields to set, everything else untouched. Each
 * field is optional - {@code empty} means "leave as it is" - except the icon, where an update has
 * three answers: leave as is, {@link Builder#icon(ResourceId)} to set one, or
 * {@link Builder#noIcon()} to remove it.
 *
 * <p>The id names the waypoint and is not part of the update. Build one with
 * {@link #builder()}.</p>
 */
public final class WaypointUpdate {
    /**
     * Every null field means the waypoint keeps its current value.
     */
    private final @Nullable String name;
    private final @Nullable DimensionId dimension;
    private final @Nullable BlockCoord pos;
    private final @Nullable String initials;
    private final @Nullable ResourceId icon;
        /**
         * Needed apart from icon because a null icon means leave as is. The two setters clear each
         * other, so icon and removesIcon are never both set and the last call wins.
         */
        private final boolean removesIcon;
    /**
     * Boxed types so null can mean unchanged; a primitive would have no such value.
     */
    private final @Nullable Integer rgb;
    private final @Nullable Boolean visible;
    private final @Nullable String folder;

    private WaypointUpdate(Builder builder) {
        this.name = builder.name;
        this.dimension = builder.dimension;
        this.pos = builder.pos;
        this.initials = builder.initials;
        this.icon = builder.icon;
        this.removesIcon = builder.removesIcon;
        this.rgb = builder.rgb;
        this.visible = builder.visible;
        this.folder = builder.folder;
    }

    /** Starts building an update that changes nothing yet. */
    public static Builder builder() {
        // A builder with no calls builds an update where every getter is empty and removesIcon is
        // false.
        return new Builder();
    }

    /** Returns the new name, if the waypoint should be renamed. */
    public Optional<String> name() {
        return Optional.ofNullable(name);
    }

    /** Returns the new dimension, if the waypoint should move elsewhere. */
    public Optional<DimensionId> dimension() {
        return Optional.ofNullable(dimension);
    }

    /** Returns the new position, if the waypoint should move. */
    public Optional<BlockCoord> pos() {
        return Optional.ofNullable(pos);
    }

    /** Returns the waypoint's new initials, if they are to change. */
    public Optional<String> initials() {
        return Optional.ofNullable(initials);
    }

    /** Returns the waypoint's new icon, if an icon is to be set. */
    public Optional<ResourceId> icon() {
        return Optional.ofNullable(icon);
    }

    /** Returns whether the waypoint's icon is to be removed. */
    public boolean removesIcon() {
        return removesIcon;
    }

    /** Returns the waypoint's new colour, if recoloured. */
    public OptionalInt rgb() {
        // An unset colour gives an empty OptionalInt rather than 0, which would read as black.
        return rgb == null ? OptionalInt.empty() : OptionalInt.of(rgb);
    }

    /** Returns the waypoint's new visibility, if it is to change. */
    public Optional<Boolean> visible() {
        return Optional.ofNullable(visible);
    }

    /** Returns the waypoint's new folder, if it is to move. */
    public Optional<String> folder() {
        return Optional.ofNullable(folder);
    }

    /** A builder for a {@link WaypointUpdate}: start with {@link #builder()}. */
    public static final class Builder {
        private @Nullable String name;
        private @Nullable DimensionId dimension;
        private @Nullable BlockCoord pos;
        private @Nullable String initials;
        private @Nullable ResourceId icon;
        private boolean removesIcon;
        private @Nullable Integer rgb;
        private @Nullable Boolean visible;
        private @Nullable String folder;

        private Builder() {
        }

        /**
         * Renames the waypoint.
         *
         * @throws IllegalArgumentException if the name is not accepted
         */
        public Builder name(String name) {
            // The same name check NewWaypoint uses, so a rename accepts what a new waypoint would.
            this.name = Checks.name(name);
            return this;
        }

        /** Moves the waypoint to another dimension. */
        public Builder dimension(DimensionId dimension) {
            this.dimension = Objects.requireNonNull(dimension, "dimension");
            return this;
        }

        /** Moves the waypoint. */
        public Builder pos(BlockCoord pos) {
            this.pos = Objects.requireNonNull(pos, "pos");
            return this;
        }

        /**
         * Changes the waypoint's initials.
         *
         * @throws IllegalArgumentException if the initials are not accepted
         */
        public Builder initials(String initials) {
            this.initials = Checks.initials(initials);
            return this;
        }

        /** Gives the waypoint an icon, replacing a {@link #noIcon() removal} in the same update. */
        public Builder icon(ResourceId icon) {
            this.icon = Objects.requireNonNull(icon, "icon");
            this.removesIcon = false;
            return this;
        }

        /** Removes the waypoint's icon, replacing an {@link #icon(ResourceId) setting} in the same update. */
        public Builder noIcon() {
            // Clearing icon keeps icon() empty whenever removesIcon() is true.
            this.icon = null;
            this.removesIcon = true;
            return this;
        }

        /**
         * Changes the waypoint's colour as a packed 0xRRGGBB value.
         *
         * @throws IllegalArgumentException if {@code rgb} is not a 0xRRGGBB value
         */
        public Builder rgb(int rgb) {
            this.rgb = Checks.rgb(rgb);
            return this;
        }

        /** Shows or hides the waypoint on the map. */
        public Builder visible(boolean visible) {
            this.visible = visible;
            return this;
        }

        /**
         * Files the waypoint in a folder.
         *
         * @throws IllegalArgumentException if the folder is not accepted
         */
        public Builder folder(String folder) {
            this.folder = Checks.folder(folder);
            return this;
        }

        /** Builds the update. */
        public WaypointUpdate build() {
            // Fields are copied, so the builder may go on and build more updates without changing
            // this one.
            return new WaypointUpdate(this);
        }
    }
}
