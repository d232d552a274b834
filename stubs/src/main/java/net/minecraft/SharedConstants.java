// Stand-in for the host class net.minecraft.SharedConstants.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    /** The stand-in host's own version; saved chunks it writes carry this data version. */
    private static WorldVersion currentVersion = new WorldVersion("stand-in", new DataVersion(4000));

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return currentVersion;
    }

    public static void setVersion(WorldVersion version) {
        currentVersion = version;
    }
}
