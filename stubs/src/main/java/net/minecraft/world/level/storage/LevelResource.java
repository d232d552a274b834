// Stand-in for the host class net.minecraft.world.level.storage.LevelResource.
package net.minecraft.world.level.storage;

/** A place inside a world folder, by its relative path. */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
