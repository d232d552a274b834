// Stand-in for the host class net.minecraft.world.level.storage.DataVersion.
package net.minecraft.world.level.storage;

/** The number saved data is stamped with, and the series it belongs to. */
public record DataVersion(int version, String series) {
    public DataVersion(int version) {
        this(version, "main");
    }
}
