package dev.selvevel.api;

import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * A description of a waypoint to add, handed to {@link Waypoints#edit(World, long, WaypointBatch)}
 * through an {@link WaypointBatch.Add} step in a {@link WaypointBatch}.
 *
 * <p>Unlike {@link Waypoint} this carries no {@link Waypoint#id() id}. Only the name, dimension
 * and position are required; everything else has a default.</p>
 *
 * <p>Build one with {@link #builder(String, DimensionId, BlockCoord)}.</p>
 *
 * @see Waypoints
 * @see WaypointBatch
 */
public final class NewWaypoint {
    /** The most characters a waypoint's name can hold. */
    public static final int MAX_NAME_LENGTH = 32;

    /** The most characters a waypoint's initials can hold. */
    public static final int MAX_INITIALS = 4;

    private final String name;
    private final DimensionId dimension;
    private final BlockCoord pos;
    private final String initials;
    private final @Nullable ResourceId icon;
    private final int rgb;
    private final boolean visible;
    private final String folder;

    private NewWaypoint(Builder builder) {
        this.name = builder.name;
        this.dimension = builder.dimension;
        this.pos = builder.pos;
        this.initials = builder.initials;
        this.icon = builder.icon;
        this.rgb = builder.rgb;
        this.visible = builder.visible;
        this.folder = builder.folder;
    }

    /**
     * Starts building a waypoint with the three things every waypoint needs.
     *
     * @throws NullPointerException if {@code dimension} or {@code pos} is {@code null}
     * @throws IllegalArgumentException if the name is not accepted
     */
    public static Builder builder(String name, DimensionId dimension, BlockCoord pos) {
        // The name is checked before the nulls, so a bad name and a null dimension together report
        // the name.
        return new Builder(Checks.name(name),
                Objects.requireNonNull(dimension, "dimension"), Objects.requireNonNull(pos, "pos"));
    }

    /** Returns the waypoint's name. */
    public String name() {
        return name;
    }

    /** Returns the dimension the waypoint stands in. */
    public DimensionId dimension() {
        return dimension;
    }

    /** Returns the waypoint's position. */
    public BlockCoord pos() {
        return pos;
    }

    /** Returns the waypoint's initials, or an empty string for none. */
    public String initials() {
        return initials;
    }

    /** Returns the waypoint's icon, if it has one. */
    public Optional<ResourceId> icon() {
        // The icon is kept nullable and wrapped on each call, so compare results with equals, not
        // ==.
        return Optional.ofNullable(icon);
    }

    /** Returns the waypoint's colour as a packed 0xRRGGBB value - default a red. */
    public int rgb() {
        return rgb;
    }

    /** Returns whether the waypoint is drawn on the map: default true. */
    public boolean visible() {
        return visible;
    }

    /** Returns the folder to file the waypoint in, or an empty string for none. */
    public String folder() {
        return folder;
    }

    /** A builder for a {@link NewWaypoint}: start with {@link NewWaypoint#builder(String, DimensionId, BlockCoord)}. */
    public static final class Builder {
        private final String name;
        private final DimensionId dimension;
        private final BlockCoord pos;
        /**
         * Empty strings stand for no initials and no folder.
         */
        private String initials = "";
        private @Nullable ResourceId icon;
        /**
         * The same red a Marker gets by default. Visible starts true, so a waypoint is drawn
         * unless hidden.
         */
        private int rgb = 0xE5484D;
        private boolean visible = true;
        private String folder = "";

        private Builder(String name, DimensionId dimension, BlockCoord pos) {
            this.name = name;
            this.dimension = dimension;
            this.pos = pos;
        }

        /**
         * Sets the waypoint's initials.
         *
         * @throws IllegalArgumentException if the initials are not accepted
         */
        public Builder initials(String initials) {
            this.initials = Checks.initials(initials);
            return this;
        }

        /** Gives the waypoint an icon. */
        public Builder icon(ResourceId icon) {
            // Once set, an icon stays set on this builder: no setter returns it to none.
            this.icon = Objects.requireNonNull(icon, "icon");
            return this;
        }

        /**
         * Sets the waypoint's colour as a packed 0xRRGGBB value.
         *
         * @throws IllegalArgumentException if {@code rgb} is not a 0xRRGGBB value
         */
        public Builder rgb(int rgb) {
            this.rgb = Checks.rgb(rgb);
            return this;
        }

        /** Sets whether the waypoint is drawn on the map: default true. */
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

        /** Builds the waypoint description. */
        public NewWaypoint build() {
            // Fields are copied into the new object, so building again after more setter calls
            // leaves earlier results unchanged.
            return new NewWaypoint(this);
        }
    }
}
