package dev.selvevel.api;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A resource identifier: a {@code namespace} and a {@code path}, written {@code namespace:path}
 * just like the resource locations used throughout Minecraft.
 *
 * <p>Both parts are restricted to lowercase ASCII letters, digits, underscores, hyphens and dots.
 * Paths additionally allow forward slashes as directory separators.</p>
 */
public final class ResourceId {
    private final String namespace;
    private final String path;
    private final String id;

    private ResourceId(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
        // The joined form is built once. Equals and hashCode compare only it, so two ids are equal
        // exactly when their namespace:path text matches.
        this.id = namespace + ":" + path;
    }

    /**
     * Parses an identifier written as {@code namespace:path}, or a bare {@code path} that is given
     * the default {@code minecraft} namespace.
     *
     * @throws NullPointerException if {@code id} is {@code null}
     * @throws IllegalArgumentException if the namespace or path is not allowed
     */
    public static ResourceId of(String id) {
        Objects.requireNonNull(id, "id");
        int colon = id.indexOf(':');
        // Splits at the first colon: "stone" becomes minecraft:stone, and "selvevel:icons/flag"
        // gives namespace selvevel and path icons/flag. Any further colon stays in the path, for
        // the path check to judge.
        return colon < 0 ? of("minecraft", id) : of(id.substring(0, colon), id.substring(colon + 1));
    }

    /**
     * Builds an identifier from an explicit namespace and path.
     *
     * @throws NullPointerException if either argument is {@code null}
     * @throws IllegalArgumentException if the namespace or path is not allowed
     */
    public static ResourceId of(String namespace, String path) {
        Objects.requireNonNull(namespace, "namespace");
        Objects.requireNonNull(path, "path");
        // The namespace is checked first, so when both parts are bad the message names the
        // namespace.
        if (!Checks.allowed(namespace, false)) {
            throw new IllegalArgumentException("Not a resource namespace: \"" + namespace + "\" (a-z 0-9 _ - . only)");
        }
        if (!Checks.allowed(path, true)) {
            throw new IllegalArgumentException("Not a resource path: \"" + path + "\" (a-z 0-9 _ - . / only)");
        }

        return new ResourceId(namespace, path);
    }

    /** Returns the namespace part of this identifier. */
    public String namespace() {
        return namespace;
    }

    /** Returns the path part of this identifier. */
    public String path() {
        return path;
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        return other instanceof ResourceId && ((ResourceId) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
