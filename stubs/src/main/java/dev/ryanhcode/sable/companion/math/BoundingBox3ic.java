// Stand-in for Sable's integer box (the other mod): the blocks from the min to the max corner, both included.
package dev.ryanhcode.sable.companion.math;

public record BoundingBox3ic(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
}
