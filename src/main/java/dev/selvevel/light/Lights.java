package dev.selvevel.light;

import dev.selvevel.Selvevel;
import dev.selvevel.Facing;
import dev.selvevel.MapSession;
import dev.selvevel.MapStyle;
import dev.selvevel.Projection;
import dev.selvevel.Settings;
import dev.selvevel.bake.BlockLooks;
import dev.selvevel.bake.Mipmaps;
import dev.selvevel.bake.SurfaceArea;
import dev.selvevel.bake.VoxelReader;
import dev.selvevel.render.Circle;
import dev.selvevel.render.MapLevel;
import dev.selvevel.render.MapViewport;
import dev.selvevel.render.gpu.MapCanvas;
import dev.selvevel.render.gpu.MapTexture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// The light a held lava bucket or a torch in hand spills across the map.
///
/// The light is flooded here, through the open cells around the holder and
/// around the solid blocks that leave it in shadow, and painted over the map
/// as another texture. Lights whose boxes meet are flooded together in one
/// bake.
public final class Lights {
    /// Map pixels per block.
    private static final int PPU = 4;
    private final ClientLevel level;
    private final MapLevel map;
    private final Map<UUID, Glow> glows = new HashMap<>();

    /// One spilled light: a sprite of the spill, drawn where it lands.
    private static final class Glow {
        /// The key the last bake was started for, or null before any.
        @Nullable Object madeFor;
        @Nullable MapTexture texture;
        /// The edge of the sprite's square texture and the layer it was baked
        /// for.
        int edge, layer;
        /// The lights the sprite was baked for.
        List<UUID> lights = List.of();
        /// Bounds of groups baked before this one, which the sprite leaves
        /// unlit.
        List<Bounds> taken = List.of();
        int pu0, pv0, width, height;
        /// Whether the last bake lit any pixel.
        boolean lit;
        /// The bake in progress, off the game thread.
        @Nullable CompletableFuture<Made> pending;

        Bounds bounds() {
            return new Bounds(pu0, pv0, pu0 + width, pv0 + height);
        }

        /// Whether two sprites cannot overlap: their bounds don't touch, or
        /// one's bake already left the other's bounds out.
        boolean apart(Glow other) {
            Bounds a = bounds(), b = other.bounds();
            return !a.touches(b.pu0(), b.pv0(), b.pu1(), b.pv1())
                    || taken.contains(b) || other.taken.contains(a);
        }
    }

    /// Runs bakes on a single daemon thread.
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "selvevel-held-light");
        thread.setDaemon(true);
        return thread;
    });

    /// The greatest span a merged group may cover, in map pixels. Capping the
    /// merge keeps a field of lights to several small bakes instead of one
    /// large one.
    private static final int MAX_SPAN = 512;

    public Lights(ClientLevel level, MapLevel map) {
        this.level = level;
        this.map = map;
    }

    /// The brightest light emission in the player's hands, or 0.
    static int carried(Player player) {
        return Math.max(emission(player.getMainHandItem()), emission(player.getOffhandItem()));
    }

    private static int emission(ItemStack stack) {
        // A lava bucket is not a block item, so its level 15 is set here; other block items use
        // their block's default light emission.
        if (stack.is(Items.LAVA_BUCKET)) return 15;
        return stack.getItem() instanceof BlockItem item
                ? item.getBlock().defaultBlockState().getLightEmission() : 0;
    }

    /// Where a light sits, in blocks, and the box on the map its spill can
    /// reach.
    private record Held(UUID id, int sx, int sy, int sz, int carried,
                        int pu0, int pv0, int pu1, int pv1) {
        static Held of(UUID id, int sx, int sy, int sz, int carried) {
            double sin = Projection.sin(), cos = Projection.cos();
            // The box reaches carried blocks each way. In u that is sx minus carried up to sx plus
            // carried plus one, times PPU; in v it runs between the nearest and farthest projected
            // corners. Carried 15 at sx 100 gives pu0 340 and pu1 464.
            return new Held(id, sx, sy, sz, carried,
                    (sx - carried) * PPU,
                    (int) Math.floor(((sz - carried) * sin - (sy + carried + 1) * cos) * PPU),
                    (sx + carried + 1) * PPU,
                    (int) Math.ceil(((sz + carried + 1) * sin - (sy - carried) * cos) * PPU));
        }

        /// Whether two lights' boxes overlap, which is what decides they flood
        /// as one.
        boolean touches(Held other) {
            return pu0 < other.pu1 && other.pu0 < pu1
                    && pv0 < other.pv1 && other.pv0 < pv1;
        }
    }

    private record Bounds(int pu0, int pv0, int pu1, int pv1) {
        boolean touches(int pu0, int pv0, int pu1, int pv1) {
            return this.pu0 < pu1 && pu0 < this.pu1 && this.pv0 < pv1 && pv0 < this.pv1;
        }

        boolean contains(int pu, int pv) {
            return pu >= pu0 && pu < pu1 && pv >= pv0 && pv < pv1;
        }
    }

    /// Draws the spill of every held light in view. Nothing waits on the
    /// bakes: a light draws its last finished sprite while a new bake runs.
    public void draw(GuiGraphicsExtractor graphics, MapViewport.View view, float partialTick, float opacity, boolean radar) {
        Player self = Minecraft.getInstance().player;
        Entity viewer = MapSession.viewer();
        // Any of these releases every sprite, so nothing lingers once there is no shown layer or
        // no player or viewer.
        if (view.layer() == Integer.MIN_VALUE || map.roofless() || self == null || viewer == null) {
            close();
            return;
        }
        double ppu = PPU;
        double vu0 = view.minU() * ppu, vv0 = view.minV() * ppu;
        double vu1 = vu0 + view.width() / view.zoom() * ppu;
        double vv1 = vv0 + view.height() / view.zoom() * ppu;

        List<Held> held = new ArrayList<>();
        for (Player player : level.players()) {
            int carried = carried(player);
            if (carried <= 0) continue;
            // The viewer's own light is always shown. Any other player is shown only when radar is
            // on, they are not self, the radar shows them and they are within simulation distance.
            if (player != viewer && (player == self || !radar
                    || !onRadar(player, self, viewer, partialTick) || !simulated(player, viewer))) continue;
            Vec3 eye = player.getEyePosition(partialTick);
            // The light's block is the one half a block below the eye.
            int sy = (int) Math.floor(eye.y - 0.5);
            // Lights above the shown layer are skipped.
            if (sy > view.layer()) continue;
            Facing facing = Projection.facing();
            int eyeX = (int) Math.floor(eye.x), eyeZ = (int) Math.floor(eye.z);
            Held light = Held.of(player.getUUID(),
                    facing.blockX(eyeX, eyeZ), sy, facing.blockZ(eyeX, eyeZ), carried);
            // Lights whose box lies wholly outside the visible rectangle, in map pixels, are
            // skipped.
            if (light.pu1() <= vu0 || light.pu0() >= vu1 || light.pv1() <= vv0 || light.pv0() >= vv1) continue;
            held.add(light);
        }

        MapStyle style = MapStyle.get();
        Map<UUID, Glow> kept = new HashMap<>();
        List<Shown> drawn = new ArrayList<>();
        // Lights whose boxes touch are grouped into one bake.
        held.sort(Comparator.comparing(Held::id));
        // Sorting by id keeps the group order, and with it the taken bounds each group gets, the
        // same from frame to frame. That keeps bake keys equal while nothing moves.
        List<Bounds> before = new ArrayList<>();
        for (List<Held> group : groups(held)) {
            Glow glow = null;
            for (Held light : group) {
                // Removing each glow as it is claimed leaves in glows only the sprites of lights
                // no longer grouped; those are released after the loop.
                Glow old = glows.remove(light.id());
                if (glow == null) {
                    glow = old;
                    continue;
                }
                // A merged group keeps the first glow; the rest are dropped.
                drop(old);
            }
            if (glow == null) glow = new Glow();
            // Keyed by the group's lowest id, so the next frame finds the same glow while that
            // light still leads its group.
            kept.put(group.get(0).id(), glow);

            // The reach of every light in the group, and the bounds of the
            // groups before it, which this bake leaves unlit.
            int pu0 = group.stream().mapToInt(Held::pu0).min().getAsInt();
            int pv0 = group.stream().mapToInt(Held::pv0).min().getAsInt();
            int pu1 = group.stream().mapToInt(Held::pu1).max().getAsInt();
            int pv1 = group.stream().mapToInt(Held::pv1).max().getAsInt();
            // Every light whose box overlaps the group's bounds is baked in.
            List<Held> lights = held.stream().filter(light -> light.pu0() < pu1 && pu0 < light.pu1()
                    && light.pv0() < pv1 && pv0 < light.pv1()).toList();
            List<Bounds> taken = before.stream().filter(b -> b.touches(pu0, pv0, pu1, pv1)).toList();
            // before grows in group order, so a group leaves unlit only the bounds of groups baked
            // ahead of it.
            before.add(new Bounds(pu0, pv0, pu1, pv1));
            make(glow, lights, taken, pu0, pv0, pu1, pv1, view.layer(), style);
            // Only sprites baked for the current layer and for lights still
            // present are drawn.
            if (glow.lit && glow.texture != null && glow.layer == view.layer()
                    && lights.stream().map(Held::id).toList().containsAll(glow.lights)) {
                // Sprites drawn earlier that may overlap this one are cut out
                // of it.
                List<Bounds> pieces = List.of(glow.bounds());
                for (Shown other : drawn) {
                    // apart compares exact Bounds, so a taken entry matches only while the other
                    // sprite's bounds are unchanged since its bake.
                    if (!glow.apart(other.glow()))
                        for (Bounds hole : other.pieces()) pieces = cut(pieces, hole);
                }
                drawn.add(new Shown(glow, pieces));
            }
        }
        // Glows of lights no longer shown are released.
        glows.values().forEach(Lights::drop);
        glows.clear();
        glows.putAll(kept);

        MapCanvas canvas = MapCanvas.of(graphics);
        Circle circle = view.round() ? Circle.in(view) : null;
        // Opacity, clamped to [0, 1], becomes the alpha byte over white: 0.5 gives 128 << 24 |
        // 0xffffff.
        int tint = Math.round(Math.max(0, Math.min(1, opacity)) * 255) << 24 | 0xffffff;
        for (Shown shown : drawn) {
            Glow glow = shown.glow();
            for (Bounds piece : shown.pieces()) {
                float x0 = view.screenX(piece.pu0() / ppu), y0 = view.screenY(piece.pv0() / ppu);
                float x1 = view.screenX(piece.pu1() / ppu), y1 = view.screenY(piece.pv1() / ppu);
                // The sprite fills the top-left width by height of an edge-square texture, so
                // offsets are divided by edge.
                float tu0 = (float) (piece.pu0() - glow.pu0) / glow.edge;
                float tv0 = (float) (piece.pv0() - glow.pv0) / glow.edge;
                float tu1 = (float) (piece.pu1() - glow.pu0) / glow.edge;
                float tv1 = (float) (piece.pv1() - glow.pv0) / glow.edge;
                if (circle != null) {
                    Circle.Quads inside = circle.clip(x0, y0, x1, y1, tu0, tv0, tu1, tv1);
                    if (inside != null) canvas.quad(glow.texture, MapViewport.sampling(view),
                            inside.corners(), inside.uvs(), tint);
                    continue;
                }
                canvas.rect(glow.texture, MapViewport.sampling(view),
                        x0, y0, x1, y1, tu0, tv0, tu1, tv1, tint);
            }
        }
    }

    /// A sprite and the parts of its bounds left to draw.
    private record Shown(Glow glow, List<Bounds> pieces) {}

    /// What is left of the pieces after removing a rectangle, as bounds.
    private static List<Bounds> cut(List<Bounds> pieces, Bounds hole) {
        List<Bounds> left = new ArrayList<>();
        for (Bounds p : pieces) {
            if (!p.touches(hole.pu0(), hole.pv0(), hole.pu1(), hole.pv1())) {
                left.add(p);
                continue;
            }
            // Strips above and below the hole span the full width; the left and right strips cover
            // only the hole's v range. The pieces left therefore never overlap.
            int pv0 = Math.max(p.pv0(), hole.pv0()), pv1 = Math.min(p.pv1(), hole.pv1());
            if (p.pv0() < hole.pv0()) left.add(new Bounds(p.pu0(), p.pv0(), p.pu1(), hole.pv0()));
            if (hole.pv1() < p.pv1()) left.add(new Bounds(p.pu0(), hole.pv1(), p.pu1(), p.pv1()));
            if (p.pu0() < hole.pu0()) left.add(new Bounds(p.pu0(), pv0, hole.pu0(), pv1));
            if (hole.pu1() < p.pu1()) left.add(new Bounds(hole.pu1(), pv0, p.pu1(), pv1));
        }
        return left;
    }

    /// Whether the player is within the server's simulation distance of the
    /// viewer, in chunks.
    private boolean simulated(Player player, Entity viewer) {
        int reach = level.getServerSimulationDistance();
        // Chunk coordinates come from >> 4 and are compared per axis, so the reach is a square of
        // chunks around the viewer.
        return Math.abs((player.getBlockX() >> 4) - (viewer.getBlockX() >> 4)) <= reach
                && Math.abs((player.getBlockZ() >> 4) - (viewer.getBlockZ() >> 4)) <= reach;
    }

    /// Whether the player radar shows the player.
    private static boolean onRadar(Player player, Player self, Entity viewer, float partialTick) {
        Settings settings = Settings.get();
        return settings.radarPlayers && player.isAlive() && !player.isInvisibleTo(self)
                && (!player.isSpectator() || self.isSpectator())
                && Math.abs(player.getPosition(partialTick).y - viewer.getPosition(partialTick).y) <= settings.radarRange;
    }

    /// Lights joined when their boxes touch, in groups baked once each; a
    /// group never grows past MAX_SPAN. Each group is sorted by id.
    private static List<List<Held>> groups(List<Held> held) {
        List<List<Held>> groups = new ArrayList<>();
        for (Held light : held) {
            List<Held> joined = new ArrayList<>(List.of(light));
            Iterator<List<Held>> it = groups.iterator();
            while (it.hasNext()) {
                List<Held> group = it.next();
                // A light pulls in every existing group it touches, provided the joined reach
                // stays within MAX_SPAN. A touching group that would push past the cap stays
                // separate, so groups may overlap; taken and cut deal with that overlap.
                if (group.stream().anyMatch(light::touches) && span(joined, group) <= MAX_SPAN) {
                    joined.addAll(group);
                    it.remove();
                }
            }
            joined.sort(Comparator.comparing(Held::id));
            groups.add(joined);
        }
        return groups;
    }

    /// The longest side of two groups' combined reach, in map pixels.
    private static int span(List<Held> a, List<Held> b) {
        int pu0 = Integer.MAX_VALUE, pv0 = Integer.MAX_VALUE;
        int pu1 = Integer.MIN_VALUE, pv1 = Integer.MIN_VALUE;
        for (List<Held> group : List.of(a, b)) {
            for (Held light : group) {
                pu0 = Math.min(pu0, light.pu0());
                pv0 = Math.min(pv0, light.pv0());
                pu1 = Math.max(pu1, light.pu1());
                pv1 = Math.max(pv1, light.pv1());
            }
        }
        return Math.max(pu1 - pu0, pv1 - pv0);
    }

    /// Collects a finished bake, and starts a new one when what the sprite
    /// would be baked from has changed. A bake in progress is left to finish.
    private void make(Glow glow, List<Held> lights, List<Bounds> taken,
                      int pu0, int pv0, int pu1, int pv1, int layer, MapStyle style) {
        if (glow.pending != null) {
            // Each glow runs only one bake at a time. While it runs no new key is recorded, so
            // changes made since are picked up on the first frame after it finishes.
            if (!glow.pending.isDone()) return;
            CompletableFuture<Made> pending = glow.pending;
            glow.pending = null;
            try {
                show(glow, pending.join());
            } catch (CompletionException | CancellationException e) {
                Selvevel.LOGGER.warn("Couldn't light the map around a held light", e);
            }
        }
        SurfaceArea area = map.surfaces(layer, pu0, pv0, pu1, pv1);
        double sin = Projection.sin(), cos = Projection.cos();
        // What a bake depends on; an equal key means the sprite is current.
        List<Object> key = List.of(lights, taken, layer, style, sin, cos,
                Arrays.asList(area.tiles()));
        // Lists compare element by element, which is why the tiles array is wrapped: its tiles are
        // compared rather than the array's identity.
        if (key.equals(glow.madeFor)) return;
        // madeFor is set before the bake runs. A failed bake is therefore not retried until some
        // part of the key changes, and the sprite keeps its last finished texture meanwhile.
        glow.madeFor = key;
        BlockLooks looks = BlockLooks.get();
        VoxelReader reader = new VoxelReader(map, looks, true);
        // WORKER has one thread, so bakes from every glow run one at a time in the order they were
        // started.
        glow.pending = CompletableFuture.supplyAsync(
                () -> build(reader, looks, area, lights, taken, layer,
                        pu0, pv0, pu1 - pu0, pv1 - pv0, style, sin, cos), WORKER);
    }

    /// What a bake produced; mips is null when nothing was lit.
    private record Made(List<UUID> lights, List<Bounds> taken, int layer, int pu0, int pv0,
                        int width, int height, int edge, int @Nullable [][] mips) {}

    /// Bakes a sprite from its own reader. Pure; the texture is written on the
    /// game thread.
    private static Made build(VoxelReader reader, BlockLooks looks, SurfaceArea area, List<Held> lights,
                              List<Bounds> taken, int layer, int pu0, int pv0, int width, int height,
                              MapStyle style, double sin, double cos) {
        // Every light floods its own grid, sized to its reach.
        float[][] levels = new float[lights.size()][];
        for (int i = 0; i < levels.length; i++) {
            Held light = lights.get(i);
            levels[i] = spread(reader, looks, light.sx(), light.sy(), light.sz(),
                    light.carried(), light.carried() - 1, 2 * light.carried() - 1);
        }
        // The buffer edge is rounded up to a multiple of 32 so every mip level
        // keeps whole pixels; its padding stays transparent.
        int step = 32;
        // Mipmaps are written for six levels, down to edge >> 5, so edge must divide by 32. Width
        // 100 and height 60 give edge 128, whose last level is 4 pixels.
        int edge = (Math.max(width, height) + step - 1) / step * step;
        int[] pixels = new int[edge * edge];
        float[] scratch = new float[4];
        boolean lit = false;
        for (int py = 0; py < height; py++) for (int px = 0; px < width; px++) {
            int pu = pu0 + px, pv = pv0 + py;
            float y = area.y(pu, pv);
            if (Float.isNaN(y) || taken(taken, pu, pv)) continue;
            boolean top = area.top(pu, pv);
            // Back to world coordinates from the pixel's elevation.
            double wx = (pu + 0.5) / PPU;
            double wy = y + (top ? 0.5 : 0);
            // This inverts the projection in Held.of, pv = (z * sin - y * cos) * PPU. Top faces
            // sit half a block up, and side faces half a block further along z.
            double wz = ((pv + 0.5) / PPU + y * cos) / sin + (top ? 0 : 0.5);
            // The brightest smoothed level among the lights covering the pixel.
            float light = 0;
            for (int i = 0; i < levels.length; i++) {
                Held held = lights.get(i);
                if (pu < held.pu0() || pu >= held.pu1() || pv < held.pv0() || pv >= held.pv1()) continue;
                int reach = held.carried() - 1;
                int x0 = held.sx() - reach, y0 = held.sy() - reach, z0 = held.sz() - reach;
                // The query point is passed relative to the grid's lowest corner.
                light = Math.max(light, smooth(levels[i], 2 * reach + 1, reader,
                        x0, y0, z0, wx - x0, wy - y0, wz - z0));
            }
            int own = area.blockLight(pu, pv);
            // Only light beyond the block light already on the map is painted.
            if (light > own) {
                // One full level above the map's own block light is fully opaque. Light 12.3 over
                // own 12 gives alpha round(0.3 * 255) = 77.
                int alpha = Math.round(Math.min(1, light - own) * 255);
                pixels[py * edge + px] = area.relit(pu, pv, light, alpha, style, scratch);
                lit = true;
            }
        }
        return new Made(lights.stream().map(Held::id).toList(), taken, layer, pu0, pv0, width, height, edge,
                lit ? Mipmaps.build(pixels, edge) : null);
    }

    /// Whether an earlier group's bounds hold the pixel.
    private static boolean taken(List<Bounds> taken, int pu, int pv) {
        for (Bounds bounds : taken) if (bounds.contains(pu, pv)) return true;
        return false;
    }

    /// Puts a finished bake up, reallocating the texture when its edge
    /// changed.
    private static void show(Glow glow, Made made) {
        // A bake that lit nothing clears lit but keeps the texture, so the sprite is hidden
        // without being freed.
        glow.lit = made.mips() != null;
        if (!glow.lit) return;
        if (glow.texture != null && glow.edge != made.edge()) {
            glow.texture.close();
            glow.texture = null;
        }
        // The texture holds six mip levels, matching the levels written below.
        if (glow.texture == null)
            glow.texture = MapTexture.create("selvevel held light", made.edge(), 6);
        for (int level = 0; level < 6; level++)
            glow.texture.write(level, 0, 0, made.edge() >> level, made.mips()[level]);
        glow.edge = made.edge();
        glow.layer = made.layer();
        glow.lights = made.lights();
        glow.taken = made.taken();
        glow.pu0 = made.pu0();
        glow.pv0 = made.pv0();
        glow.width = made.width();
        glow.height = made.height();
    }

    /// Floods light outward from one source through a grid of cells around
    /// it, Dijkstra-style: a straight step costs 1, a diagonal the square root
    /// of two and a three-axis corner the square root of three. The grid is
    /// side cells a side, the source at its center.
    private static float[] spread(VoxelReader reader, BlockLooks looks, int sx, int sy, int sz, int carried, int reach, int side) {
        float[] levels = new float[side * side * side];
        // Per cell: 0 not yet seen, 1 open, 2 blocking.
        byte[] open = new byte[levels.length];
        // The faces each cell's shape fills.
        byte[] faces = new byte[levels.length];
        PriorityQueue<Long> queue = new PriorityQueue<>();
        // The grid is indexed (y * side + z) * side + x, and reach = carried - 1 puts the source
        // at the center: carried 15 gives side 29 and the source at 14 on each axis.
        int start = (reach * side + reach) * side + reach;
        levels[start] = carried;
        // The start entry has distance 0, whose float bits are all zero, so the bare index is
        // already a packed entry.
        queue.add((long) start);
        while (!queue.isEmpty()) {
            long entry = queue.poll();
            int cell = (int) entry;
            float distance = Float.intBitsToFloat((int) (entry >>> 32));
            // Stale when the same cell was reached cheaper since.
            if (carried - distance < levels[cell]) continue;
            int x = cell % side, z = cell / side % side, y = cell / (side * side);
            for (int[] step : STEPS) {
                int nx = x + step[0], ny = y + step[1], nz = z + step[2];
                if (nx < 0 || ny < 0 || nz < 0 || nx >= side || ny >= side || nz >= side) continue;
                int next = (ny * side + nz) * side + nx;
                float further = distance + STEP_LENGTHS[Math.abs(step[0]) + Math.abs(step[1]) + Math.abs(step[2])];
                // A cell is entered only when this path makes it strictly brighter. Levels start
                // at 0, so the flood stops once distance reaches carried and never writes a level
                // of zero or less.
                if (carried - further <= levels[next]) continue;
                if (!passes(reader, looks, open, faces, side, sx - reach, sy - reach, sz - reach, x, y, z, step)) continue;
                levels[next] = carried - further;
                // Distance goes in the high 32 bits and the cell in the low 32. Non-negative float
                // bits sort like the floats they encode, so the queue's natural long order pops
                // the nearest cell first. A cell index is never negative, so it cannot spill into
                // the distance bits.
                queue.add((long) Float.floatToIntBits(further) << 32 | next);
            }
        }
        return levels;
    }

    /// Whether light may step from a cell along step: the cell's own faces
    /// toward the step must be open, and every cell passed on the way must be
    /// open with no filled face back toward the start.
    private static boolean passes(VoxelReader reader, BlockLooks looks, byte[] open, byte[] faces, int side,
                                  int x0, int y0, int z0, int x, int y, int z, int[] step) {
        int here = (y * side + z) * side + x;
        // Cells are looked up lazily and only once; open and faces cache the result for the whole
        // flood.
        look(reader, looks, open, faces, here, x0 + x, y0 + y, z0 + z);
        for (int axis = 0; axis < 3; axis++)
            if (step[axis] != 0 && (faces[here] & side(axis, step[axis])) != 0) return false;
        for (int c = 1; c < 8; c++) {
            int dx = (c & 1) == 0 ? 0 : step[0], dy = (c & 2) == 0 ? 0 : step[1], dz = (c & 4) == 0 ? 0 : step[2];
            // Only the subsets of the step's nonzero axes are checked. For a diagonal step (1, 0,
            // 1) those are the cells at (1,0,0), (0,0,1) and (1,0,1), so light cannot slip between
            // two blocks that meet only at an edge or a corner.
            if (c != ((dx != 0 ? 1 : 0) | (dy != 0 ? 2 : 0) | (dz != 0 ? 4 : 0))) continue;
            int cell = ((y + dy) * side + z + dz) * side + x + dx;
            look(reader, looks, open, faces, cell, x0 + x + dx, y0 + y + dy, z0 + z + dz);
            // A cell stops the step when it is closed outright, or when its shape fills the face
            // turned back toward where the step came from.
            if (open[cell] == 2
                    || dx != 0 && (faces[cell] & side(0, -dx)) != 0
                    || dy != 0 && (faces[cell] & side(1, -dy)) != 0
                    || dz != 0 && (faces[cell] & side(2, -dz)) != 0) return false;
        }
        return true;
    }

    private static void look(VoxelReader reader, BlockLooks looks, byte[] open, byte[] faces, int cell, int wx, int wy, int wz) {
        if (open[cell] != 0) return;
        int solid = reader.solid(wx, wy, wz);
        // Solid values 1 and -1 close the cell; any other value leaves it open, and only 2 reads a
        // shape for its faces.
        open[cell] = (byte) (solid != 1 && solid != -1 ? 1 : 2);
        if (solid == 2) {
            int state = reader.state(wx, wy, wz);
            // A state that can't be read fills no face.
            faces[cell] = state < 0 ? (byte) 0 : filledSides(looks.shapes[looks.shape[state]]);
        }
    }

    private static int side(int axis, int sign) {
        // Six bits, two per axis: axis * 2 for the negative face and axis * 2 + 1 for the positive
        // one. Shift binds looser than + and *, so this is 1 << (axis * 2 + s).
        return 1 << axis * 2 + (sign > 0 ? 1 : 0);
    }

    /// The faces a block fills entirely, from its boxes.
    private static byte filledSides(float[] boxes) {
        int sides = 0;
        for (int i = 0; i < boxes.length; i += 6) {
            for (int axis = 0; axis < 3; axis++) {
                // a and b are the other two axes. Each box is six floats, low corner then high
                // corner. A face counts only when the box spans both other axes fully, within
                // 0.001, and reaches that side of the block.
                int a = (axis + 1) % 3, b = (axis + 2) % 3;
                if (boxes[i + a] <= 0.001f && boxes[i + a + 3] >= 0.999f
                        && boxes[i + b] <= 0.001f && boxes[i + b + 3] >= 0.999f) {
                    if (boxes[i + axis] <= 0.001f) sides |= side(axis, -1);
                    if (boxes[i + axis + 3] >= 0.999f) sides |= side(axis, 1);
                }
            }
        }
        return (byte) sides;
    }

    /// Trilinear interpolation of the light grid over the cells that take
    /// part, weighted back to one where some are left out.
    private static float smooth(float[] levels, int side, VoxelReader reader, int x0, int y0, int z0,
                                double qx, double qy, double qz) {
        // Cell centers sit at +0.5. A query at qx = 3.5 gives bx = 3 and fx = 0, so cell 3 takes
        // all the weight; at qx = 4.0, cells 3 and 4 weigh one half each.
        int bx = (int) Math.floor(qx - 0.5), by = (int) Math.floor(qy - 0.5), bz = (int) Math.floor(qz - 0.5);
        double fx = qx - 0.5 - bx, fy = qy - 0.5 - by, fz = qz - 0.5 - bz;
        double sum = 0, weights = 0;
        for (int c = 0; c < 8; c++) {
            int x = bx + (c & 1), y = by + (c >> 1 & 1), z = bz + (c >> 2 & 1);
            // Cells outside the grid add nothing.
            if (x < 0 || y < 0 || z < 0 || x >= side || y >= side || z >= side) continue;
            int solid = reader.solid(x0 + x, y0 + y, z0 + z);
            // Closed cells hold no light, so they are dropped and the remaining weights
            // renormalized, which keeps a wall from darkening the open cell beside it.
            if (solid == 1 || solid == -1) continue;
            double w = ((c & 1) == 0 ? 1 - fx : fx) * ((c >> 1 & 1) == 0 ? 1 - fy : fy) * ((c >> 2 & 1) == 0 ? 1 - fz : fz);
            sum += w * levels[(y * side + z) * side + x];
            weights += w;
        }
        return weights > 0 ? (float) (sum / weights) : 0;
    }

    /// Every unit offset Dijkstra steps along, 26 of them, and their lengths.
    private static final int[][] STEPS = steps();
    /**
     * Indexed by how many axes a step moves along; index 0 is never used.
     */
    private static final float[] STEP_LENGTHS = {0, 1, (float) Math.sqrt(2), (float) Math.sqrt(3)};

    private static int[][] steps() {
        List<int[]> steps = new ArrayList<>();
        for (int dy = -1; dy <= 1; dy++) for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            if (dx != 0 || dy != 0 || dz != 0) steps.add(new int[]{dx, dy, dz});
        }
        return steps.toArray(int[][]::new);
    }

    /// Lets go of a sprite's texture and cancels any bake in progress.
    private static void drop(@Nullable Glow glow) {
        if (glow == null) return;
        // cancel(false) does not stop a bake already running on the worker; its result is never
        // collected.
        if (glow.pending != null) glow.pending.cancel(false);
        if (glow.texture != null) glow.texture.close();
    }

    public void close() {
        glows.values().forEach(Lights::drop);
        glows.clear();
    }
}
