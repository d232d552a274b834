// Stand-in for the host class net.fabricmc.loader.api.ModContainer.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** One found mod: its metadata and where its fabric.mod.json was read from. */
public final class ModContainer {
    private final ModMetadata metadata;
    private final String origin;

    public ModContainer(ModMetadata metadata, String origin) {
        this.metadata = metadata;
        this.origin = origin;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    /** The classpath entry (a folder or a jar) the mod was found in. */
    public String getOrigin() {
        return origin;
    }

    @Override
    public String toString() {
        return metadata.getId() + " " + metadata.getVersion() + " (" + origin + ")";
    }
}
