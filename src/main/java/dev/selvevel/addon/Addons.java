package dev.selvevel.addon;

import dev.selvevel.Selvevel;
import dev.selvevel.api.SelvevelAddon;
import dev.selvevel.api.SelvevelApi;
import dev.selvevel.api.Hud;
import dev.selvevel.render.AddonOverlay;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/** Finds, starts and lists Selvevel addons. */
public final class Addons {
    /** The API's version from its api.properties, or "unknown". */
    static final String API_VERSION = readApiVersion();

    /** One addon entry found by the scan, with the mod it belongs to. */
    public record Found(String modId, String name, Callable<SelvevelAddon> create) {}

    /** One mod's addons as the settings list shows them. */
    public record Listed(String modId, String name, boolean running, boolean allowed,
            boolean minimap, boolean worldWaypoints) {}

    /**
     * The default finder finds nothing, so starting before a finder is set loads no addon.
     */
    private static Supplier<List<Found>> finder = List::of;
    /**
     * This is set before start runs, so addons start at most once, even if starting throws.
     */
    private static boolean started;
    private static final List<Addon> ALL = new ArrayList<>();
    /**
     * This is read when each addon is made, so addons started after a hidesOff call get the same
     * setting.
     */
    private static Set<String> hidesOff = Set.of();

    private Addons() {}

    /**
     * A missing resource, a read error or a missing "version" key all give "unknown".
     */
    private static String readApiVersion() {
        try (InputStream in = SelvevelApi.class.getResourceAsStream("api.properties")) {
            if (in != null) {
                var properties = new Properties();
                properties.load(in);
                return properties.getProperty("version", "unknown");
            }
        } catch (IOException e) {
            Selvevel.LOGGER.warn("Couldn't read the addon API's version", e);
        }
        return "unknown";
    }

    /** Null when the jar declares other than exactly one mod, since the entry can't be tied to one. */
    public static @Nullable Found scanned(List<String> fileMods, List<String> fileNames, String className) {
        // This also refuses a jar that declares no mod at all.
        if (fileMods.size() != 1) {
            Selvevel.LOGGER.warn("Skipped Selvevel addon {}: its jar declares {} mods ({}), so it can't be told which one it belongs to",
                    className, fileMods.size(), String.join(", ", fileMods));
            return null;
        }
        return new Found(fileMods.get(0), fileNames.get(0), () -> {
            // The class is checked before anything is constructed, so only a SelvevelAddon gets built.
            Class<?> type = Class.forName(className, false, Addons.class.getClassLoader());
            if (!SelvevelAddon.class.isAssignableFrom(type)) {
                throw new ClassCastException(className + " doesn't implement " + SelvevelAddon.class.getName());
            }
            return (SelvevelAddon) type.getDeclaredConstructor().newInstance();
        });
    }

    /** The mods whose HUD hides are switched off; applied to every started addon. */
    public static void hidesOff(Set<String> modIds) {
        // Set.copyOf keeps later changes to the caller's set out of this one, and it throws on a
        // null element.
        hidesOff = Set.copyOf(modIds);
        for (Addon addon : ALL) {
            addon.allow(!hidesOff.contains(addon.id()));
        }
    }

    /** One entry per mod, merged over its addons, sorted by name and then mod id. */
    public static List<Listed> listed() {
        // The map is keyed by mod id, so several addons of one mod merge. The mod counts as
        // running if any of its addons runs, and asks for a hide if any asks. The name and allowed
        // come from the first addon.
        var mods = new LinkedHashMap<String, Listed>();
        for (Addon addon : ALL) {
            int asked = addon.asked();
            var one = new Listed(addon.id(), addon.name(), !addon.failed(), addon.allowed(),
                    (asked & HudHides.bit(Hud.Part.MINIMAP)) != 0,
                    (asked & HudHides.bit(Hud.Part.WORLD_WAYPOINTS)) != 0);
            mods.merge(addon.id(), one, (a, b) -> new Listed(a.modId(), a.name(),
                    a.running() || b.running(), a.allowed(),
                    a.minimap() || b.minimap(), a.worldWaypoints() || b.worldWaypoints()));
        }
        var listed = new ArrayList<>(mods.values());
        // Names are compared lowercased with Locale.ROOT, so the order doesn't depend on the
        // default locale; the mod id breaks ties.
        listed.sort(Comparator.comparing((Listed one) -> one.name().toLowerCase(Locale.ROOT))
                .thenComparing(Listed::modId));
        return listed;
    }

    /** Sets where the addon entries come from. */
    public static void finder(Supplier<List<Found>> finder) {
        Addons.finder = finder;
    }

    /** Starts the addons on the first tick with no overlay up, and syncs addon layers every tick. */
    public static void tick(Minecraft mc) {
        // Starting waits until no overlay, such as a loading screen, is up.
        if (!started && mc.gui.overlay() == null) {
            started = true;
            start();
        }
        // Layers are synced every tick, before and after the start.
        AddonLayers.sync();
        AddonOverlay.any();
    }

    public static void checkThread() {
        Addon.checkThread();
    }

    private static void start() {
        List<Found> found;
        try {
            found = finder.get();
        } catch (RuntimeException | LinkageError e) {
            Selvevel.LOGGER.error("Selvevel's addon discovery failed, so no addon loads this session", e);
            return;
        }
        for (Found one : found) {
            start(one);
        }
    }

    private static void start(Found one) {
        // A null or blank name falls back to the mod id.
        String name = one.name() == null || one.name().isBlank() ? one.modId() : one.name().strip();
        var addon = new Addon(one.modId(), name, !hidesOff.contains(one.modId()));
        // The addon is listed and the hide readers are told before its entrypoint runs, so it
        // shows up even if creating it fails.
        ALL.add(addon);
        HudHides.changed();
        SelvevelAddon made = addon.call("its entrypoint", one.create());
        // A null result ends the start here, but the addon stays in ALL.
        if (made == null) {
            return;
        }
        addon.call("onReady", () -> {
            made.onReady(addon);
            return Boolean.TRUE;
        });
        // The ready line is logged only when onReady left the addon unfailed.
        if (!addon.failed()) {
            Selvevel.LOGGER.info("Selvevel addon {} ready ({}, API {})",
                    addon.id(), made.getClass().getName(), API_VERSION);
        }
    }

    /** Starts one addon directly, for tests. */
    public static void foundForTests(Found one) {
        start(one);
    }

    /** Drops a mod's addons again, for tests. */
    public static void forgetForTests(String modId) {
        ALL.removeIf(addon -> addon.id().equals(modId));
        HudHides.changed();
    }
}
