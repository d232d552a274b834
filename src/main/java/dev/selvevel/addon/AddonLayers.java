package dev.selvevel.addon;

import dev.selvevel.api.LayerContent;
import dev.selvevel.api.MapLayer;
import dev.selvevel.waypoint.WaypointStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * The layers the addons have open.
 *
 * <p>A layer's content belongs to the world it was made in, so it is emptied when the world changes.
 * The layers themselves stay open and fill again when their addon replaces their content.
 */
public final class AddonLayers {

    /** The layers open now, in the order they were opened. */
    private static final List<Layer> OPEN = new ArrayList<>();

    /** Bumped whenever what the open layers show changes. */
    private static long changes;

    /** The store the layers' content was made for. */
    private static @Nullable WaypointStore seenStore;

    /** The world key of {@link #seenStore}. */
    private static @Nullable String seenKey;

    private AddonLayers() {}

    /** The game joined or left a world: empty the layers and let go of the views' memory. */
    public static void onJoinOrLeave() {
        seenStore = null;
        seenKey = null;
        empty();
        AddonView.letGoOfMemory();
    }

    /** Empty the layers if the current world is not the one their content was made for. */
    public static void sync() {
        // With no layers open there is nothing to empty. seenStore stays as it is, and the next
        // first layer resets it through seeWorldNow().
        if (OPEN.isEmpty()) {
            return;
        }
        final WaypointStore store = CurrentWorld.store();
        if (store == seenStore) {
            return;
        }
        // A null store with no level loaded means the game has left the world; that case goes on
        // to the key comparison below.
        if (store == null && Minecraft.getInstance().level != null) {
            // A world is loaded but has no store yet: wait until it has.
            return;
        }
        // seenStore is taken before the key check, so while this store lasts the identity test
        // above returns early.
        seenStore = store;
        final String key = store == null ? null : store.worldKey();
        // A new store object for the same world key keeps the content; only a different key, or
        // moving between a key and no key, empties the layers.
        if (Objects.equals(key, seenKey)) {
            return;
        }
        seenKey = key;
        empty();
    }

    /** Empty what the open layers hold, keeping them open. */
    private static void empty() {
        if (OPEN.isEmpty()) {
            return;
        }
        for (final Layer layer : OPEN) {
            layer.content = LayerContent.EMPTY;
        }
        changed();
    }

    /** Remember the current world as the one the layers' content belongs to. */
    private static void seeWorldNow() {
        final WaypointStore store = CurrentWorld.store();
        seenStore = store;
        seenKey = store == null ? null : store.worldKey();
    }

    /** The layers that are open, for drawing. */
    public static List<Layer> open() {
        return OPEN;
    }

    /** A counter that moves whenever the layers change. */
    public static long changes() {
        return changes;
    }

    static void changed() {
        // Anything drawing the layers can compare this counter with the value it last saw to tell
        // whether to redraw.
        changes++;
    }

    /** A map layer an addon opened. */
    public static final class Layer implements MapLayer {

        private final Addon owner;

        private final String name;

        /** What the layer draws; {@link LayerContent#EMPTY} until replaced. */
        private LayerContent content = LayerContent.EMPTY;

        private boolean open;

        private Layer(final Addon owner, final String name, final boolean open) {
            this.owner = owner;
            this.name = name;
            this.open = open;
            if (open) {
                // Opening the first layer takes the current world, so a world seen while no layers
                // were open cannot empty the new layer at the next sync().
                if (OPEN.isEmpty()) {
                    // The first layer opened takes the current world as its own.
                    AddonLayers.seeWorldNow();
                }
                OPEN.add(this);
                AddonLayers.changed();
            }
        }

        /** A layer the API opens. */
        static Layer opened(final Addon owner, final String name) {
            return new Layer(owner, name, true);
        }

        /** A layer handed back already closed, to a mod that has failed. */
        static Layer closed(final Addon owner, final String name) {
            return new Layer(owner, name, false);
        }

        @Override
        public String name() {
            Addon.checkThread();
            return this.name;
        }

        @Override
        public void replace(final LayerContent content) {
            Addon.checkThread();
            Objects.requireNonNull(content, "content");
            // Empty the layers first if the world has changed, so this content is kept.
            AddonLayers.sync();
            // A closed layer ignores new content. Handing in the same content object again does
            // not move the change counter.
            if (!this.open || content == this.content) {
                return;
            }
            this.content = content;
            AddonLayers.changed();
        }

        @Override
        public void close() {
            Addon.checkThread();
            if (release()) {
                this.owner.forget(this);
            }
        }

        @Override
        public boolean isOpen() {
            Addon.checkThread();
            return this.open;
        }

        /** What the layer draws. */
        public LayerContent content() {
            return this.content;
        }

        /** Whether the layer is open and its mod allowed. */
        public boolean shown() {
            return this.open && this.owner.allowed();
        }

        /** The mod that opened the layer. */
        public String modId() {
            return this.owner.id();
        }

        /** What the layer is called. */
        public String layerName() {
            return this.name;
        }

        /** Close the layer and empty it. True when it was open. */
        boolean release() {
            if (!this.open) {
                return false;
            }
            this.open = false;
            this.content = LayerContent.EMPTY;
            // This removes the layer from OPEN only; the owner's own list is left to the caller
            // (close() calls forget, and Addon.call clears its list itself).
            OPEN.remove(this);
            AddonLayers.changed();
            return true;
        }

        @Override
        public String toString() {
            return "Layer " + this.name + " of " + this.owner.id()
                    + (this.open ? "" : " (closed)");
        }
    }
}
