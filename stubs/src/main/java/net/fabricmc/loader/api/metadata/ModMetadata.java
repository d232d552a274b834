// Stand-in for the host class net.fabricmc.loader.api.metadata.ModMetadata.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** What a fabric.mod.json says about its mod. */
public record ModMetadata(String getId, String getName, Version getVersion) {
}
