/*
 * Presents another chunk source in turned coordinates: every positional query maps its x/z pair
 * through the facing into world coordinates before delegating, and fetched chunks are turned back
 * by the same facing so their contents line up with the caller's axes. Height limits and flags
 * pass straight through to the wrapped source.
 */
package dev.selvevel.bake;

import dev.selvevel.Facing;
import dev.selvevel.data.ChunkSnapshot;

import org.jspecify.annotations.Nullable;

/**
 * A chunk source seen turned by a facing: coordinates are mapped to the world's, and chunks come
 * back turned to match.
 */
public final class TurnedSource implements ChunkSource {

    private final ChunkSource world;

    private final Facing facing;

    public TurnedSource(ChunkSource world, Facing facing) {
        this.world = world;
        this.facing = facing;
    }

    @Override
    public @Nullable ChunkSnapshot chunk(int cx, int cz) {
        ChunkSnapshot chunk = world.chunk(facing.worldBlockX(cx, cz), facing.worldBlockZ(cx, cz));
        // A missing chunk stays null instead of being turned.
        return chunk == null ? null : chunk.turned(facing);
    }

    @Override
    public int topBelow(int blockX, int blockZ, int ceiling) {
        return world.topBelow(facing.worldBlockX(blockX, blockZ), facing.worldBlockZ(blockX, blockZ), ceiling);
    }

    @Override
    public int minY() {
        return world.minY();
    }

    @Override
    public int maxY() {
        return world.maxY();
    }

    @Override
    public int topY() {
        return world.topY();
    }

    @Override
    public int roof() {
        return world.roof();
    }

    @Override
    public boolean depthCaves() {
        return world.depthCaves();
    }

    @Override
    public boolean isSeen(int blockX, int blockY, int blockZ) {
        // Only x and z are remapped; blockY is passed through unchanged.
        return world.isSeen(facing.worldBlockX(blockX, blockZ), blockY, facing.worldBlockZ(blockX, blockZ));
    }
}
