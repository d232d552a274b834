package dev.selvevel.api;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A dimension's identity: the text of a level's dimension id, written {@code namespace:path},
 * such as {@code minecraft:the_nether}.
 */
public final class DimensionId {
    private final String id;

    private DimensionId(String id) {
        this.id = id;
    }

    /**
     * Parses a dimension id written as {@code namespace:path}.
     *
     * @throws NullPointerException if {@code id} is {@code null}
     * @throws IllegalArgumentException if {@code id} has no colon, or its namespace or path is not allowed
     */
    public static DimensionId of(String id) {
        Objects.requireNonNull(id, "id");
        int colon = id.indexOf(':');
        if (colon < 0 || !Checks.allowed(id.substring(0, colon), false) || !Checks.allowed(id.substring(colon + 1), true)) {
            throw new IllegalArgumentException("Not a dimension ID: \"" + id + "\" (namespace:path)");
        }
        return new DimensionId(id);
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return other instanceof DimensionId && ((DimensionId) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
