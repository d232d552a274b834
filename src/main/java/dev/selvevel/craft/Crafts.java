package dev.selvevel.craft;

import dev.selvevel.Selvevel;
import dev.selvevel.bake.BlockLooks;
import dev.selvevel.compat.CreateTrains;
import dev.selvevel.render.MapLevel;
import dev.selvevel.render.MapViewport;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The moving layer: bodies from the registered sources, read each tick and
 * drawn on the map. A settled body that goes away stays parked as its last
 * shape. Sources are added with {@link #register(Source)}.
 */
public final class Crafts {
    /** The periodic re-read cadence. */
    private static final int READ_EVERY = 600;

    /** The fewest ticks between rereads triggered by a changed version. */
    private static final int READ_CHANGED_AFTER = 10;

    /** How long a body needs to stand still before it counts as settled and may be parked. */
    private static final int PARK_AFTER = 5 * 20;

    /** How far the pose may move and still count as standing still. */
    private static final double STILL = 0.25;

    /** How close horizontally the viewer has to be to a parked copy for it to start retiring. */
    private static final double NEAR = 48;

    /** How long the viewer has to stay near a parked copy before it retires. */
    private static final int GONE_AFTER = 5 * 20;

    /** Parked crafts are saved to disk this often while dirty. */
    private static final int SAVE_EVERY = 60 * 20;

    /** How often parked crafts are checked against the trains' carriages. */
    private static final int TRAINS_EVERY = 5;

    /** Slack in blocks around a craft's box when checking a carriage's ends. */
    private static final int WHEEL_SLACK = 1;

    /**
     * Copy-on-write, so register can run while tick iterates the sources.
     */
    private static final List<Source> SOURCES = new CopyOnWriteArrayList<>();

    public static void register(Source source) {
        SOURCES.add(source);
    }

    private final ClientLevel level;
    private final Consumer<int[]> worldChanged;
    private final @Nullable Path file;
    private final Map<UUID, Craft> crafts = new HashMap<>();
    private final CraftPainter painter;
    /** Parked crafts read back from the file, decoded once the read is done. */
    private @Nullable CompletableFuture<List<CraftFile.Saved>> loading;
    private boolean dirty;
    private long savedAt;

    public Crafts(ClientLevel level, MapLevel ground, @Nullable Path folder,
                  Consumer<int[]> worldChanged) {
        this.level = level;
        this.worldChanged = worldChanged;
        this.painter = new CraftPainter(ground);
        // Without a folder, nothing is loaded or saved.
        this.file = folder == null ? null : folder.resolve("crafts.bin");
        if (file != null) {
            var from = file;
            // Only the file read runs off the tick. Decoding needs the level's registry and
            // happens in restore.
            loading = CompletableFuture.supplyAsync(() -> CraftFile.read(from), CraftPainter.BAKER)
                .exceptionally(e -> {
                    Selvevel.LOGGER.warn("Couldn't read the parked crafts from {}", from, e);
                    return List.<CraftFile.Saved>of();
                });
        }
    }

    /** One tick: read the live bodies and park the settled ones. */
    public void tick(@Nullable Entity viewer, long tick) {
        // Until block looks exist, the whole tick is skipped, restoring and saving included.
        BlockLooks looks = BlockLooks.get();
        if (looks == null) {
            return;
        }
        // Restore comes first because it skips ids already known. A saved shape must enter before
        // its live body claims the id; the body then finds it parked and forces a reread.
        restore(tick);
        Set<UUID> live = new HashSet<>();
        List<Body> bodies = new ArrayList<>();
        for (Source source : SOURCES) {
            bodies.addAll(source.bodies(level));
        }
        for (Body body : bodies) {
            live.add(body.id());
            Craft craft = crafts.computeIfAbsent(body.id(), Craft::new);
            boolean back = craft.parked;
            if (back) {
                // Back from parked: the saved set changed.
                craft.parked = false;
                dirty = true;
            }
            craft.body = body;
            craft.nearSince = -1L;
            // The id's hash staggers the periodic reads. With a hash of 250, the craft rereads on
            // ticks 350, 950, 1550 and so on.
            boolean due = (tick + (craft.id.hashCode() & 0x7fffffff)) % READ_EVERY == 0;
            // A changed version still waits 10 ticks from the last read, so a body whose version
            // changes every tick is read at most every 10 ticks.
            boolean changed = body.version() != craft.version
                && tick - craft.readAt >= READ_CHANGED_AFTER;
            if (craft.blocks == null || due || back || changed) {
                craft.readAt = tick;
                Body.Blocks read = body.read(looks);
                // A failed read keeps the cached blocks and leaves the version
                // unrecorded, so the reread stays owed.
                if (read != null) {
                    craft.version = body.version();
                }
                // A reread that looks the same and sits at the same min keeps the old object. The
                // states snapshot stays, and shown() still matches the painted image by identity.
                if (read != null && (craft.blocks == null || !read.blocks().looksLike(craft.blocks.blocks(), looks)
                    || !Arrays.equals(read.min(), craft.blocks.min()))) {
                    craft.blocks = read;
                    craft.states = CraftFile.states(read.blocks());
                    dirty = true;
                }
            }
            // Without blocks or a pose, moving and settling aren't tracked this tick.
            if (craft.blocks == null || !body.pose(craft.blocks.min(), 1f, craft.pose)) {
                continue;
            }
            if (!craft.posed || distance(craft.pose, craft.anchor) > STILL) {
                // The anchor only moves after the pose gets more than STILL away from it, so a
                // slow creep still adds up and counts as moving.
                System.arraycopy(craft.pose, 0, craft.anchor, 0, 3);
                craft.movedAt = tick;
                if (craft.settled) {
                    // Moving again: no longer settled.
                    craft.settled = false;
                    dirty = true;
                }
            }
            craft.posed = true;
            // Settles after PARK_AFTER ticks (100) without such a move.
            if (!craft.settled && tick - craft.movedAt >= PARK_AFTER) {
                craft.settled = true;
                dirty = true;
            }
            if (!craft.announced) {
                craft.announced = true;
                worldChanged.accept(craft.box(craft.pose));
            }
        }
        // Bodies that left the live list: settled ones get parked, the rest are dropped and their area redrawn.
        Iterator<Craft> it = crafts.values().iterator();
        while (it.hasNext()) {
            Craft craft = it.next();
            if (live.contains(craft.id)) {
                continue;
            }
            if (craft.body != null) {
                craft.body = null;
                // Parking needs a pose, blocks, and PARK_AFTER ticks since the last move. Anything
                // else is dropped, and its area is redrawn if it was ever posed.
                if (!craft.posed || craft.blocks == null || tick - craft.movedAt < PARK_AFTER) {
                    if (craft.posed) {
                        worldChanged.accept(craft.box(craft.pose));
                    }
                    craft.close();
                    it.remove();
                    continue;
                }
                craft.parked = true;
                craft.nearSince = -1L;
                dirty = true;
            }
            // With no viewer, parked copies never retire by distance.
            if (!craft.parked || viewer == null) {
                continue;
            }
            // A parked copy retires once the viewer has stayed near it for a while.
            double[] c = craft.center(craft.pose);
            double dx = c[0] - viewer.getX(), dz = c[2] - viewer.getZ();
            // Horizontal distance only; height doesn't count.
            if (dx * dx + dz * dz < NEAR * NEAR) {
                if (craft.nearSince < 0) {
                    craft.nearSince = tick;
                } else if (tick - craft.nearSince > GONE_AFTER) {
                    worldChanged.accept(craft.box(craft.pose));
                    craft.close();
                    it.remove();
                    dirty = true;
                }
            } else {
                craft.nearSince = -1L;
            }
        }
        if (tick % TRAINS_EVERY == 0 && CreateTrains.known()) {
            trainsLeft();
        }
        // Saves are at least SAVE_EVERY (1200) ticks apart, however often dirty is set.
        if (dirty && tick - savedAt >= SAVE_EVERY) {
            savedAt = tick;
            save(tick, false);
        }
    }

    /**
     * Retires parked shapes whose carriage has left them or is in another
     * dimension, so the map redraws their area.
     */
    private void trainsLeft() {
        // Dimensions are compared by their identifier string.
        String here = level.dimension().identifier().toString();
        for (CreateTrains.Carriage carriage : CreateTrains.carriages()) {
            Craft craft = crafts.get(carriage.craft());
            // A carriage in another dimension never holds a shape in this one.
            if (craft == null || !craft.parked || craft.blocks == null
                || carriage.dimension().equals(here) && holds(craft, carriage)) {
                continue;
            }
            worldChanged.accept(craft.box(craft.pose));
            craft.close();
            crafts.remove(carriage.craft());
            dirty = true;
        }
    }

    /** True when a parked shape still sits where this carriage is. */
    boolean parkedAt(CreateTrains.Carriage carriage) {
        Craft craft = crafts.get(carriage.craft());
        return craft != null && craft.parked && craft.blocks != null && holds(craft, carriage);
    }

    /** True when both ends of the carriage lie within the craft's box, with slack. */
    private static boolean holds(Craft craft, CreateTrains.Carriage carriage) {
        int[] box = craft.box(craft.pose);
        return within(box, carriage.first()) && within(box, carriage.second());
    }

    private static boolean within(int[] box, Vec3 at) {
        // box holds min x, y, z and then max x, y, z in block coordinates; +1 reaches the far face
        // of the max block. With box x from 10 to 14, x from 9 to 16 passes.
        return at.x >= box[0] - WHEEL_SLACK && at.x <= box[3] + 1 + WHEEL_SLACK
            && at.y >= box[1] - WHEEL_SLACK && at.y <= box[4] + 1 + WHEEL_SLACK
            && at.z >= box[2] - WHEEL_SLACK && at.z <= box[5] + 1 + WHEEL_SLACK;
    }

    /** How far the pose's origin is from the anchor. */
    private static double distance(double[] pose, double[] anchor) {
        double dx = pose[0] - anchor[0], dy = pose[1] - anchor[1], dz = pose[2] - anchor[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Once the saved file has been read, brings its shapes in as parked crafts. */
    private void restore(long tick) {
        // Runs once: loading is cleared as soon as its result is taken.
        if (loading == null || !loading.isDone()) {
            return;
        }
        List<CraftFile.Saved> saved = loading.getNow(List.of());
        loading = null;
        for (CraftFile.Saved s : saved) {
            Body.Blocks blocks = s.decode(level);
            // A shape that fails to decode is dropped, and so is one whose id a live body already
            // holds.
            if (blocks != null && !crafts.containsKey(s.id())) {
                Craft craft = new Craft(s.id());
                craft.blocks = blocks;
                craft.states = CraftFile.states(blocks.blocks());
                System.arraycopy(s.pose(), 0, craft.pose, 0, 12);
                System.arraycopy(craft.pose, 0, craft.anchor, 0, 3);
                craft.posed = true;
                craft.parked = true;
                // Counts as having stood still long enough already.
                craft.movedAt = tick - PARK_AFTER;
                crafts.put(s.id(), craft);
            }
        }
        if (!saved.isEmpty() && Selvevel.DEBUG) {
            Selvevel.LOGGER.info("Restored {} parked crafts", saved.size());
        }
    }

    /**
     * Packs the parked and settled crafts and writes them on the baker thread;
     * with {@code wait}, blocks until the write is done.
     */
    private void save(long tick, boolean wait) {
        if (file == null) {
            return;
        }
        // Until the file has been restored, saving would overwrite it with a list missing those
        // shapes. dirty stays set, so the save is tried again later.
        if (loading != null) {
            return;
        }
        // Cleared before the write, so a failed write is not retried until something else sets
        // dirty.
        dirty = false;
        List<CraftFile.Saved> keep = new ArrayList<>();
        for (Craft craft : crafts.values()) {
            // Only parked or settled crafts are saved.
            if (craft.blocks != null && craft.posed
                && (craft.parked || tick - craft.movedAt >= PARK_AFTER)) {
                // Packed here on the tick thread into new arrays, so the write sees a fixed copy
                // even if the craft changes meanwhile.
                keep.add(CraftFile.Saved.of(craft.id, craft.pose, craft.blocks, craft.states));
            }
        }
        Path file = this.file;
        var written = CompletableFuture.runAsync(() -> CraftFile.write(file, keep), CraftPainter.BAKER);
        if (wait) {
            // Only close waits, so the file is written before the crafts are closed and cleared.
            written.join();
        }
    }

    /** The world is gone. */
    public void close(long tick) {
        if (loading != null) {
            // Finish loading first, so the save keeps the restored crafts.
            loading.join();
            restore(tick);
        }
        save(tick, true);
        for (Craft craft : crafts.values()) {
            craft.close();
        }
        crafts.clear();
    }

    /** Whether this body has a craft here, parked or live. */
    public boolean has(UUID id) {
        return crafts.containsKey(id);
    }

    /** The blocks when this body's shown image was painted from exactly them, else null. */
    public Body.@Nullable Blocks shown(UUID id) {
        Craft craft = crafts.get(id);
        // Identity, not equality: the image counts only if it was painted from this very blocks
        // object and no paint is pending.
        return craft != null && craft.blocks != null && craft.texture != null
            && craft.pending == null && craft.imageFrom != null
            && craft.imageFrom.blocks() == craft.blocks.blocks()
            ? craft.blocks : null;
    }

    /** Draws every craft. */
    public void draw(GuiGraphicsExtractor graphics, MapViewport.View view, float partialTick, float opacity) {
        painter.draw(graphics, view, crafts.values(), partialTick, opacity);
    }

    /** A provider of bodies for the moving layer. */
    public interface Source {
        List<Body> bodies(ClientLevel level);
    }
}
