package dev.selvevel.api;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A world's identity: a string of 32 lowercase hex digits.
 */
public final class WorldId {
    private final String id;

    private WorldId(String id) {
        this.id = id;
    }

    /**
     * Parses an id.
     *
     * @param id the 32 lowercase hex digit string
     * @return the world's identity
     * @throws NullPointerException if {@code id} is {@code null}
     * @throws IllegalArgumentException if {@code id} is not 32 lowercase hex digits
     */
    public static WorldId of(String id) {
        Objects.requireNonNull(id, "id");
        boolean valid = id.length() == 32;
        // The loop stops at the first bad character, and does not run at all when the length is
        // wrong.
        for (int i = 0; valid && i < id.length(); i++) {
            char c = id.charAt(i);
            // Only 0-9 and a-f pass. Uppercase hex is rejected, so each id has one spelling and
            // equals can compare strings exactly.
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) {
                valid = false;
            }
        }

        if (!valid) {
            throw new IllegalArgumentException("Not a world ID: \"" + id + "\" (32 lowercase hex digits)");
        }

        return new WorldId(id);
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return other instanceof WorldId && ((WorldId) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
