package dev.selvevel.addon;

import dev.selvevel.Selvevel;
import dev.selvevel.api.SelvevelApi;
import dev.selvevel.api.Handle;
import dev.selvevel.api.Hud;
import dev.selvevel.api.MapLayer;
import dev.selvevel.api.MapView;
import dev.selvevel.api.Waypoints;
import dev.selvevel.api.World;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * One mod's handle on {@link SelvevelApi}, holding the hides, layers and map views the mod has asked for.
 *
 * <p>It is used on the client thread only: {@link #checkThread()} turns a call from any other thread
 * into an exception.
 */
final class Addon implements SelvevelApi, Hud {

    /**
     * The exceptions that only wrap another one, looked through when deciding whether a failure is
     * one of the JVM's own.
     */
    private static final Set<String> WRAPPERS = Set.of(
            "java.lang.reflect.InvocationTargetException",
            "java.lang.ExceptionInInitializerError",
            "java.lang.reflect.UndeclaredThrowableException",
            "net.fabricmc.loader.api.EntrypointException",
            "net.fabricmc.loader.api.LanguageAdapterException");

    /** The mod this is the API for. */
    private final String modId;

    private final String name;

    /** The hides this mod still holds. */
    private final List<HudHides.Hold> holds = new ArrayList<>();

    private final List<AddonLayers.Layer> layers = new ArrayList<>();

    private final List<AddonView> views = new ArrayList<>();

    /** This mod's access to the waypoints. */
    private final AddonWaypoints waypoints = new AddonWaypoints(this);

    /** Whether a call into this mod has thrown; a failed mod is called no more. */
    private boolean failed;

    /** Whether this mod's hides and layers are in force. */
    private boolean allowed;

    /**
     * allowed is the starting state only; allow() later moves each hold's counts in HudHides as it
     * changes.
     */
    Addon(final String modId, final String name, final boolean allowed) {
        this.modId = modId;
        this.name = name;
        this.allowed = allowed;
    }

    /** Refuse a call from any thread but the client thread. */
    static void checkThread() {
        if (!Minecraft.getInstance().isSameThread()) {
            throw new IllegalStateException(
                    "Selvevel's API is only for the client thread, not " + Thread.currentThread().getName());
        }
    }

    /**
     * Run a call into the mod, and switch the mod off if the call throws.
     *
     * <p>A mod that throws is never called again: its hides, layers and views are released, and the
     * failure is logged once with the mod named. A JVM error, found through the known wrappers, is
     * rethrown after that.
     *
     * @param what what was being asked, for the log
     * @param call the call into the mod
     * @return the call's answer, or null once the mod has failed
     */
    <T> @Nullable T call(final String what, final Callable<T> call) {
        if (this.failed) {
            return null;
        }
        try {
            return call.call();
        } catch (Throwable thrown) {
            // This is set first and never cleared, so every later call returns null without
            // running the mod. That matches the log line's "until the game restarts".
            this.failed = true;
            // Everything the mod asked for goes: its hides, its layers and its views.
            for (final HudHides.Hold hold : this.holds) {
                hold.release();
            }
            this.holds.clear();
            for (final AddonLayers.Layer layer : this.layers) {
                layer.release();
            }
            this.layers.clear();
            for (final AddonView view : this.views) {
                view.release();
            }
            this.views.clear();
            // This runs once after every hold is released, not once per hold.
            HudHides.changed();
            // By the time a JVM error is rethrown, the mod's holds, layers and views are already
            // released. In that case the failure is not logged here.
            final Error fatal = fatal(thrown);
            if (fatal != null) {
                throw fatal;
            }
            log(this.modId, what, thrown);
            return null;
        }
    }

    /**
     * The JVM error behind what was thrown, looking through at most 8 known wrappers, or null when
     * there is none.
     */
    private static @Nullable Error fatal(final Throwable thrown) {
        int depth = 0;
        // This walks the cause chain from the outermost throwable. The first cause that is neither
        // a JVM error nor one of WRAPPERS ends the search, so a VirtualMachineError inside an
        // ordinary RuntimeException is not rethrown. The limit of 8 also ends a cause chain that
        // loops back on itself.
        for (Throwable at = thrown; at != null && depth < 8; at = at.getCause(), depth++) {
            if (at instanceof VirtualMachineError || at instanceof ThreadDeath) {
                return (Error) at;
            }
            if (!WRAPPERS.contains(at.getClass().getName())) {
                return null;
            }
        }
        return null;
    }

    private static void log(final String modId, final String what, final Throwable thrown) {
        final String line = "Selvevel addon " + modId + " failed in " + what
                + " and is switched off until the game restarts: " + thrown.getClass().getName();
        // Printing the trace runs the throwable's own code (its message and its causes), and that
        // code can throw too. The fallback logs the class name only, and a logger that throws as
        // well is swallowed, so call() still returns null.
        try {
            final StringWriter trace = new StringWriter();
            thrown.printStackTrace(new PrintWriter(trace));
            Selvevel.LOGGER.error("{}{}{}", line, System.lineSeparator(), trace);
        } catch (Throwable printing) {
            try {
                Selvevel.LOGGER.error("{} (its stack trace couldn't be printed: {})", line,
                        printing.getClass().getName());
            } catch (Throwable nothingLeft) {
                // Nothing is left to report the failure with.
            }
        }
    }

    /** Whether this mod was switched off by throwing. */
    boolean failed() {
        return this.failed;
    }

    /** Whether this mod's hides and layers are in force. */
    boolean allowed() {
        return this.allowed;
    }

    /** Put this mod's hides and layers in or out of force. */
    void allow(final boolean allowed) {
        if (allowed == this.allowed) {
            return;
        }
        this.allowed = allowed;
        for (final HudHides.Hold hold : this.holds) {
            // While its mod is allowed, each hold adds 1 per part to the counts in HudHides, and
            // switching the mod off takes the same 1 back. The early return above keeps a repeated
            // call from counting twice and leaving the totals off.
            HudHides.count(hold.parts(), allowed ? 1 : -1);
        }
        HudHides.changed();
        AddonLayers.changed();
    }

    /** The parts covered by the hides this mod still holds, as bits. */
    int asked() {
        // The hides are OR-ed together, so overlapping hides count once. For example, holds with
        // bits 0b011 and 0b110 give 0b111.
        int parts = 0;
        for (final HudHides.Hold hold : this.holds) {
            parts |= hold.parts();
        }
        return parts;
    }

    /** What this mod goes by. */
    String name() {
        return this.name;
    }

    /** Drop a hide this mod let go of. */
    void forget(final HudHides.Hold hold) {
        this.holds.remove(hold);
    }

    void forget(final AddonLayers.Layer layer) {
        this.layers.remove(layer);
    }

    void forget(final AddonView view) {
        this.views.remove(view);
    }

    /** The mod this is for. */
    String id() {
        return this.modId;
    }

    @Override
    public String apiVersion() {
        checkThread();
        return Addons.API_VERSION;
    }

    @Override
    public String modId() {
        checkThread();
        return this.modId;
    }

    @Override
    public dev.selvevel.api.Hud hud() {
        checkThread();
        return this;
    }

    @Override
    public Handle hide(final Set<Hud.Part> parts) {
        checkThread();
        Objects.requireNonNull(parts, "parts");
        // An empty set is refused rather than answered with a hold that hides nothing.
        if (parts.isEmpty()) {
            throw new IllegalArgumentException("Nothing to hide: give hide() at least one part");
        }
        // Every element is checked before anything counts, so a null in the set hides nothing.
        int bits = 0;
        for (final Hud.Part part : parts) {
            bits |= HudHides.bit(Objects.requireNonNull(part, "a part"));
        }
        // The arguments are checked even for a failed mod, so bad input throws the same way before
        // and after the mod fails.
        if (this.failed) {
            // A failed mod gets a hold that hides nothing.
            return new HudHides.Hold(this);
        }
        // The hold is kept in holds so that call() and allow() can reach it; forget(hold) drops it
        // again.
        final HudHides.Hold hold = new HudHides.Hold(this, bits);
        this.holds.add(hold);
        return hold;
    }

    @Override
    public Optional<World> world() {
        checkThread();
        return CurrentWorld.world();
    }

    @Override
    public Waypoints waypoints() {
        checkThread();
        return this.waypoints;
    }

    /**
     * A layer name is 1 to 32 characters of lowercase ASCII letters, digits, '_', '-' and '.'. For
     * example, "roads.v2" passes, but "Roads" fails on 'R' and a 33-character name fails on
     * length.
     */
    private static boolean layerName(final String name) {
        if (name.isEmpty() || name.length() > 32) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            if (!((c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.')) {
                return false;
            }
        }
        return true;
    }

    @Override
    public MapLayer openLayer(final String name) {
        checkThread();
        Objects.requireNonNull(name, "name");
        if (!layerName(name)) {
            throw new IllegalArgumentException("Not a layer name: \"" + name
                    + "\" (1 to 32 of a-z 0-9 _ - .)");
        }
        if (this.failed) {
            // A failed mod gets a layer that is already closed.
            return AddonLayers.Layer.closed(this, name);
        }
        // Names only have to be unique within one mod; two mods may each open a layer with the
        // same name.
        for (final AddonLayers.Layer layer : this.layers) {
            if (layer.layerName().equals(name)) {
                throw new IllegalArgumentException(this.modId + " already has a layer named \"" + name
                        + "\" open; close it first, or replace its content");
            }
        }
        // The limit counts layers still in the list, so a layer closed through close() frees its
        // place through forget().
        if (this.layers.size() >= 16) {
            throw new IllegalStateException(this.modId
                    + " already has 16 layers open, the most an addon can have: close one first");
        }
        final AddonLayers.Layer layer = AddonLayers.Layer.opened(this, name);
        this.layers.add(layer);
        return layer;
    }

    @Override
    public MapView openView(final Set<MapView.Part> parts) {
        checkThread();
        // Every part is checked before a view is opened, as with hides.
        Objects.requireNonNull(parts, "parts");
        // Unlike hide(), an empty set is allowed here; only null elements are refused.
        for (final MapView.Part part : parts) {
            Objects.requireNonNull(part, "a part");
        }
        if (this.failed) {
            // A failed mod gets a view that is already closed.
            return AddonView.closed(this, parts);
        }
        // At most 2 views per mod are open at once. Closing a view frees its place through
        // forget().
        if (this.views.size() >= 2) {
            throw new IllegalStateException(this.modId
                    + " already has 2 map views open, the most an addon can have: close one first");
        }
        final AddonView view = AddonView.opened(this, parts);
        this.views.add(view);
        return view;
    }

    @Override
    public String toString() {
        return "Selvevel API for " + this.modId;
    }
}
