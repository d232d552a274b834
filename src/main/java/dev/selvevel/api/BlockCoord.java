/*
 * An immutable integer block position; of builds one with no range checks.
 */
package dev.selvevel.api;

public record BlockCoord(int x, int y, int z) {
    public static BlockCoord of(int x, int y, int z) {
        return new BlockCoord(x, y, z);
    }
}
