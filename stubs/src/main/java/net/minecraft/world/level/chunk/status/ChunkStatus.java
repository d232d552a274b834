// Stand-in for the host class net.minecraft.world.level.chunk.status.ChunkStatus.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/** The steps of making a chunk, in order. */
public final class ChunkStatus {
    private static final List<ChunkStatus> ALL = new ArrayList<>();
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts");
    public static final ChunkStatus STRUCTURE_REFERENCES = new ChunkStatus("structure_references");
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes");
    public static final ChunkStatus NOISE = new ChunkStatus("noise");
    public static final ChunkStatus SURFACE = new ChunkStatus("surface");
    public static final ChunkStatus CARVERS = new ChunkStatus("carvers");
    public static final ChunkStatus FEATURES = new ChunkStatus("features");
    public static final ChunkStatus INITIALIZE_LIGHT = new ChunkStatus("initialize_light");
    public static final ChunkStatus LIGHT = new ChunkStatus("light");
    public static final ChunkStatus SPAWN = new ChunkStatus("spawn");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;
    private final int index;

    private ChunkStatus(String name) {
        this.name = name;
        this.index = ALL.size();
        ALL.add(this);
    }

    public static ChunkStatus byName(String name) {
        Identifier id = Identifier.tryParse(name);
        // Only the path is matched, so any namespace finds a status, whereas the game looks the
        // full identifier up in its chunk status registry.
        for (ChunkStatus s : ALL) if (id != null && s.name.equals(id.getPath())) return s;
        return EMPTY;
    }

    public String getName() {
        return name;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    public boolean isAfter(ChunkStatus other) {
        return index > other.index;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
