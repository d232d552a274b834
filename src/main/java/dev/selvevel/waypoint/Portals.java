package dev.selvevel.waypoint;

import dev.selvevel.bake.ChunkSource;
import dev.selvevel.data.ChunkSnapshot;
import dev.selvevel.waypoint.Waypoint.Kind;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Spotting nether portals, end portals and end gateways in chunks, and turning what is found into saved waypoints.
 */
public final class Portals {
    /** Distance in blocks to an existing waypoint of the same kind that counts as already marking a newly found portal. */
    private static final int SAME_PORTAL = 24;

    /** Colours of new nether portal and end portal/gateway waypoints. */
    private static final int NETHER_COLOR = 0xFF8E4EC6;
    /**
     * Same value as the palette's teal, as NETHER_COLOR matches its purple, so automatic pins use
     * colours the edit screen offers.
     */
    private static final int END_COLOR = 0xFF12A594;

    /** Nether portal, end portal and end gateway blocks. */
    private static final Predicate<BlockState> PORTAL = Portals::isPortal;

    /**
     * Used with maybeHas so sections without frames are skipped before the block-by-block scan.
     */
    private static final Predicate<BlockState> END_FRAME = state -> state.getBlock() == Blocks.END_PORTAL_FRAME;

    /**
     * Also used as the PORTAL filter, so a block counts as a portal exactly when kind maps it to a
     * Kind.
     */
    public static boolean isPortal(BlockState state) {
        return kind(state.getBlock()) != null;
    }

    @Nullable
    private static Kind kind(Block block) {
        if (block == Blocks.NETHER_PORTAL) return Kind.NETHER_PORTAL;
        if (block == Blocks.END_PORTAL) return Kind.END_PORTAL;
        return block == Blocks.END_GATEWAY ? Kind.END_GATEWAY : null;
    }

    /**
     * One portal found in a chunk.
     *
     * @param framed whether the portal blocks were found next to the blocks that frame that kind of portal
     */
    public record Spot(Kind kind, int x, int y, int z, boolean framed) {
    }

    /** Radius in blocks around the player in which unlit end portals are looked for. */
    private static final int FOUND = 16;

    /** Name of a portal waypoint whose frame was not found. */
    static final String PLAIN_NAME = "Portal";

    private Portals() {
    }

    /**
     * The portals in a chunk: one spot per kind and per side of the roof ({@link Integer#MIN_VALUE} for no roof), placed on the middle one of
     * the blocks found. A chunk without portals gives an empty list.
     */
    public static List<Spot> find(ChunkSnapshot chunk, int roof) {
        // Created only on the first portal block, so a chunk without portals allocates nothing.
        // Index 0 holds blocks below the roof (or all blocks when there is no roof); index 1 holds
        // blocks at or above it.
        List<Map<Kind, List<int[]>>> blocks = null;
        // A kind counts as framed on a side once any one of its blocks on that side is framed.
        List<Set<Kind>> framed = List.of(EnumSet.noneOf(Kind.class), EnumSet.noneOf(Kind.class));

        for (int i = 0; i < chunk.sectionCount(); i++) {
            ChunkSnapshot.Blocks section = chunk.section(i);
            if (section == null || !section.maybeHas(PORTAL)) continue;
            // World y of the section's bottom layer, e.g. minSectionY -4 and i 0 give -64.
            int baseY = (chunk.minSectionY + i) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        Kind kind = kind(section.get(x, y, z).getBlock());
                        if (kind == null) continue;
                        if (blocks == null) {
                            blocks = List.of(new EnumMap<>(Kind.class), new EnumMap<>(Kind.class));
                        }
                        // A block exactly at the roof height counts as above it.
                        int side = roof != Integer.MIN_VALUE && baseY + y >= roof ? 1 : 0;
                        // The frame walk runs only until one block of the kind on this side is
                        // found framed, which keeps large portals cheap to scan.
                        if (!framed.get(side).contains(kind) && framed(chunk, kind, x, baseY + y, z)) {
                            framed.get(side).add(kind);
                        }
                        // Stored in world coordinates, e.g. chunkX 3 and local x 5 give 53.
                        blocks.get(side).computeIfAbsent(kind, _ -> new ArrayList<>())
                                .add(new int[]{(chunk.chunkX << 4) + x, baseY + y, (chunk.chunkZ << 4) + z});
                    }
                }
            }
        }
        if (blocks == null) return List.of();

        List<Spot> spots = new ArrayList<>();
        for (int side = 0; side < 2; side++) {
            for (var entry : blocks.get(side).entrySet()) {
                // The middle entry in scan order (y, then z, then x), not the geometric centre.
                // Six blocks give index 3.
                int[] middle = entry.getValue().get(entry.getValue().size() / 2);
                spots.add(new Spot(entry.getKey(), middle[0], middle[1], middle[2], framed.get(side).contains(entry.getKey())));
            }
        }
        return spots;
    }

    /**
     * Whether a portal block sits in its frame: obsidian above or below the nether portal column, an end portal frame or bedrock beside an end
     * portal, bedrock above or below an end gateway.
     */
    private static boolean framed(ChunkSnapshot chunk, Kind kind, int x, int y, int z) {
        return switch (kind) {
            case NETHER_PORTAL -> {
                // Walks to the top of the portal column. block returns null outside the chunk, so
                // the walk always stops.
                int height = y;
                while (block(chunk, x, height + 1, z) == Blocks.NETHER_PORTAL) height++;
                int bottom = y;
                while (block(chunk, x, bottom - 1, z) == Blocks.NETHER_PORTAL) bottom--;
                // Only one end of the column needs obsidian, so a frame cut by a chunk edge or a
                // section boundary can still count.
                yield block(chunk, x, height + 1, z) == Blocks.OBSIDIAN || block(chunk, x, bottom - 1, z) == Blocks.OBSIDIAN;
            }
            // Only the four horizontal neighbours are checked. A neighbour outside the chunk is
            // null and does not count.
            case END_PORTAL -> endFrame(block(chunk, x - 1, y, z)) || endFrame(block(chunk, x + 1, y, z))
                    || endFrame(block(chunk, x, y, z - 1)) || endFrame(block(chunk, x, y, z + 1));
            // This branch covers END_GATEWAY, the only kind left.
            default -> block(chunk, x, y + 1, z) == Blocks.BEDROCK || block(chunk, x, y - 1, z) == Blocks.BEDROCK;
        };
    }

    private static boolean endFrame(@Nullable Block block) {
        return block == Blocks.END_PORTAL_FRAME || block == Blocks.BEDROCK; // bedrock rims the exit portal
    }

    /** The block at chunk-local x and z and world y, or null outside the chunk. */
    @Nullable
    private static Block block(ChunkSnapshot chunk, int x, int y, int z) {
        BlockState state = state(chunk, x, y, z);
        return state == null ? null : state.getBlock();
    }

    @Nullable
    private static BlockState state(ChunkSnapshot chunk, int x, int y, int z) {
        // x and z are chunk-local and y is world height. The arithmetic shift floors negative
        // heights, e.g. y -1 lies in section -1.
        int index = (y >> 4) - chunk.minSectionY;
        if (x < 0 || x > 15 || z < 0 || z > 15 || index < 0 || index >= chunk.sectionCount()) return null;
        ChunkSnapshot.Blocks section = chunk.section(index);
        // A null section is read through uniformSection instead.
        return section != null ? section.get(x, y & 15, z) : chunk.uniformSection(index);
    }

    /**
     * The unlit end portals in a chunk: blocks two steps in front of an end portal frame that are not portal blocks and around which every frame
     * inside the chunk faces inwards.
     */
    static List<Spot> unlit(ChunkSnapshot chunk) {
        List<Spot> spots = new ArrayList<>();
        for (int i = 0; i < chunk.sectionCount(); i++) {
            ChunkSnapshot.Blocks section = chunk.section(i);
            if (section == null || !section.maybeHas(END_FRAME)) continue;
            int baseY = (chunk.minSectionY + i) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = section.get(x, y, z);
                        if (state.getBlock() != Blocks.END_PORTAL_FRAME) continue;
                        Direction in = state.getValue(EndPortalFrameBlock.FACING);
                        for (int side = -1; side <= 1; side++) { // along the row of frames
                            // The centre of a 3x3 portal lies two blocks in front of the middle
                            // frame. side shifts the guess along the row for corner frames. A
                            // frame at local 5,3 facing south gives centres 4,5, 5,5 and 6,5.
                            int cx = x + 2 * in.getStepX() + side * in.getStepZ();
                            int cz = z + 2 * in.getStepZ() + side * in.getStepX();
                            // An unlit spot is always marked framed, so it gets the "End Portal"
                            // name.
                            Spot spot = new Spot(Kind.END_PORTAL, (chunk.chunkX << 4) + cx, baseY + y, (chunk.chunkZ << 4) + cz, true);
                            // Many frames point at the same centre. Record equality keeps one spot
                            // per centre.
                            if (!spots.contains(spot) && unlitAround(chunk, cx, baseY + y, cz)) spots.add(spot);
                        }
                    }
                }
            }
        }
        return spots;
    }

    /** Whether a block in the chunk is not an end portal and every frame position around it inside the chunk holds a frame facing it. */
    private static boolean unlitAround(ChunkSnapshot chunk, int x, int y, int z) {
        // A lit portal is not reported here; find reports it as portal blocks.
        if (x < 0 || x > 15 || z < 0 || z > 15 || block(chunk, x, y, z) == Blocks.END_PORTAL) return false;
        for (Direction out : Direction.Plane.HORIZONTAL) {
            for (int side = -1; side <= 1; side++) {
                int fx = x + 2 * out.getStepX() + side * out.getStepZ();
                int fz = z + 2 * out.getStepZ() + side * out.getStepX();
                // Frame positions outside the chunk are skipped, so a ring cut by a chunk edge can
                // still match on the part inside.
                if (fx < 0 || fx > 15 || fz < 0 || fz > 15) continue;
                BlockState frame = state(chunk, fx, y, fz);
                // Every frame position inside the chunk must hold a frame facing back toward the
                // centre.
                if (frame == null || frame.getBlock() != Blocks.END_PORTAL_FRAME || frame.getValue(EndPortalFrameBlock.FACING) != out.getOpposite()) return false;
            }
        }
        return true;
    }

    /** Pins the unlit end portals within {@link #FOUND} blocks of the player. */
    public static void playerAt(int x, int y, int z, String dimension, WaypointStore store, ChunkSource around) {
        List<Spot> found = new ArrayList<>();
        // Chunks covering the square of FOUND around the player. x 20 gives chunks 0 to 2.
        for (int chunkX = (x - FOUND) >> 4; chunkX <= (x + FOUND) >> 4; chunkX++) {
            for (int chunkZ = (z - FOUND) >> 4; chunkZ <= (z + FOUND) >> 4; chunkZ++) {
                ChunkSnapshot chunk = around.chunk(chunkX, chunkZ);
                if (chunk == null) continue;
                for (Spot spot : unlit(chunk)) {
                    // Long arithmetic keeps the squared distance from overflowing at large
                    // coordinates.
                    long dx = spot.x() - x, dy = spot.y() - y, dz = spot.z() - z;
                    if (dx * dx + dy * dy + dz * dz <= (long) FOUND * FOUND) found.add(spot);
                }
            }
        }
        add(found, dimension, store, around.roof());
    }

    /**
     * Pins the portals found in a chunk, renames unedited portal pins in it whose automatic name no longer fits, and forgets unedited portal
     * pins whose portal is gone, looking again at the chunks up to two away for portals to pin instead.
     */
    public static void chunkSeen(ChunkSnapshot chunk, String dimension, WaypointStore store, ChunkSource around) {
        int roof = around.roof();
        List<Spot> spots = find(chunk, roof);
        add(spots, dimension, store, roof);

        boolean renamed = false;
        for (Waypoint pin : store.withHidden(dimension)) {
            // Only unedited portal pins whose x and z fall in this chunk. Shifting floors negative
            // coordinates, e.g. -1 lands in chunk -1.
            if (!pin.kind.isPortal() || pin.edited || pin.x >> 4 != chunk.chunkX || pin.z >> 4 != chunk.chunkZ) continue;

            if (onPortal(pin, chunk)) {
                for (Spot spot : spots) {
                    // A roof of MIN_VALUE puts everything on one side.
                    boolean sameSide = roof == Integer.MIN_VALUE || (pin.y >= roof) == (spot.y() >= roof);
                    // Renames only an automatic name that differs, e.g. "Portal" becomes "Nether
                    // Portal" once the frame is seen.
                    if (spot.kind() != pin.kind || !sameSide || pin.name.equals(savedName(spot)) || !automatic(pin)) continue;
                    pin.name = savedName(spot);
                    renamed = true;
                }
            } else {
                // A forgotten pin may have been keeping nearby portals from being pinned.
                // SAME_PORTAL of 24 blocks reaches at most two chunks away, so a 5x5 square of
                // chunks is rescanned.
                store.forget(pin);
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        ChunkSnapshot near = around.chunk(chunk.chunkX + dx, chunk.chunkZ + dz);
                        if (near != null) add(find(near, roof), dimension, store, roof);
                    }
                }
            }
        }
        // One change notice covers all renames in this chunk.
        if (renamed) store.changed();
    }

    /** Whether the pin's block is still a portal of its kind, or, for an end portal, still the middle of an unlit frame. */
    private static boolean onPortal(Waypoint pin, ChunkSnapshot chunk) {
        int index = (pin.y >> 4) - chunk.minSectionY;
        ChunkSnapshot.Blocks section = index >= 0 && index < chunk.sectionCount() ? chunk.section(index) : null;
        // Masking with 15 gives local coordinates for negatives too, e.g. -1 gives 15.
        if (section != null && kind(section.get(pin.x & 15, pin.y & 15, pin.z & 15).getBlock()) == pin.kind) return true;
        // An unlit end portal pin stays for as long as its ring of frames does.
        return pin.kind == Kind.END_PORTAL && unlitAround(chunk, pin.x & 15, pin.y, pin.z & 15);
    }

    /** Adds waypoints for the portal spots not already marked by a nearby waypoint on the same side of the roof. */
    public static void add(List<Spot> spots, String dimension, WaypointStore store, int roof) {
        if (spots.isEmpty()) return;
        // A copy, so pins added in this pass can be appended without touching the store's list.
        List<Waypoint> known = new ArrayList<>(store.withHidden(dimension));
        List<Waypoint> additions = new ArrayList<>();

        for (Spot spot : spots) {
            // A pin of the same kind, or a non-portal pin with the portal icon, marks the spot.
            boolean pinned = false;
            for (Waypoint waypoint : known) {
                // A hand-made pin with the portal icon keeps automatic pins away from the portal
                // it marks.
                boolean marksPortals = waypoint.kind == spot.kind()
                        || !waypoint.kind.isPortal() && waypoint.icon.equals("selvevel:portal");
                boolean sameSide = roof == Integer.MIN_VALUE || (waypoint.y >= roof) == (spot.y() >= roof);
                // A square of 24 blocks in x and z. Height only matters through the roof side.
                pinned |= marksPortals && sameSide
                        && Math.abs(waypoint.x - spot.x()) <= SAME_PORTAL && Math.abs(waypoint.z - spot.z()) <= SAME_PORTAL;
            }
            if (pinned) continue;

            int color = spot.kind() == Kind.NETHER_PORTAL ? NETHER_COLOR : END_COLOR;
            Waypoint waypoint = new Waypoint(savedName(spot), spot.x(), spot.y(), spot.z(), dimension, color);
            waypoint.kind = spot.kind();
            waypoint.icon = "selvevel:portal";
            known.add(waypoint); // so a later portal in this same pass is checked against this one as well
            additions.add(waypoint);
        }

        // All new pins go to the store in one call.
        store.addAll(additions);
    }

    /** The portal block of a portal kind. */
    static Block block(Waypoint.Kind kind) {
        // Any kind other than the two named ones maps to the gateway block.
        return kind == Kind.NETHER_PORTAL ? Blocks.NETHER_PORTAL : kind == Kind.END_PORTAL ? Blocks.END_PORTAL : Blocks.END_GATEWAY;
    }

    /** The stored name of a framed portal of this kind. */
    static String savedName(Waypoint.Kind kind) {
        return kind == Kind.NETHER_PORTAL ? "Nether Portal" : kind == Kind.END_PORTAL ? "End Portal" : "End Gateway";
    }

    /** The stored name for a spot: the kind's name when its frame was found, otherwise the plain "Portal". */
    private static String savedName(Spot spot) {
        // "Portal" must match PLAIN_NAME, which shownName compares against.
        return spot.framed() ? savedName(spot.kind()) : "Portal";
    }

    /** Whether the pin still carries a name given here: "Portal" or its kind's name. */
    private static boolean automatic(Waypoint pin) {
        // Any other name is the player's, and renames leave it alone.
        return pin.name.equals("Portal") || pin.name.equals(savedName(pin.kind));
    }
}
