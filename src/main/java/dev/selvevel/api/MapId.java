/*
 * A map identifier limited to lowercase ASCII letters and digits, compared by its string. of
 * returns the shared MAIN for "main" and checks any other id before wrapping it.
 */
package dev.selvevel.api;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public final class MapId {
    public static final MapId MAIN = new MapId("main");

    private final String id;

    private MapId(String id) {
        this.id = id;
    }

    /**
     * @throws IllegalArgumentException When <i>id</i> is empty or has anything but lowercase
     *                                  letters and digits.
     */
    public static MapId of(String id) {
        Objects.requireNonNull(id, "id");
        // "main" returns the single MAIN instance instead of a new equal one.
        if (id.equals(MAIN.id)) {
            return MAIN;
        }
        if (id.isEmpty()) {
            throw new IllegalArgumentException("Not a map ID: \"\" (lowercase letters and digits)");
        }
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            // Only ASCII a-z and 0-9 pass: "map2" is accepted, while "Map2" and "map_2" throw.
            if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'z')) {
                throw new IllegalArgumentException("Not a map ID: \"" + id + "\" (lowercase letters and digits)");
            }
        }
        return new MapId(id);
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return other instanceof MapId m && m.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
