// Stand-in for the host class net.minecraft.WorldVersion.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

/** The running game's version: its name and the data version it saves. */
public record WorldVersion(String name, DataVersion dataVersion) {
}
