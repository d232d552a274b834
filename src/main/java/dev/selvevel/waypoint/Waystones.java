package dev.selvevel.waypoint;

import dev.selvevel.Selvevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;

import org.jspecify.annotations.Nullable;

/**
 * Remembers the waystones and sharestones the Waystones mod tells the client about, so they
 * show on the map.
 *
 * <p>Waystones is reached only by reflection, so Selvevel works without it. The known waystones
 * come from its list, update and remove events; ordinary waystones the player no longer has
 * activated are dropped, and waystones that were picked up are hidden until they turn up again.
 */
public final class Waystones {
    private Waystones() {
    }

    /** Every waystone this session has been told about, by the Waystones type it came in as. */
    private static final Map<String, Map<UUID, Waypoint>> KNOWN = new LinkedHashMap<>();
    /** Bumped whenever what's shown changes, so callers can tell when to redraw. */
    private static int changes;

    /** The type of ordinary waystones. */
    private static final String WAYSTONE = "waystones:waystone";
    private static final String API = "net.blay09.mods.waystones.api.";

    /** The dye colours a waystone or sharestone type may be named after, by dye name. */
    private static final Map<String, Integer> DYES = Map.ofEntries(
            Map.entry("white", 0xFFF9FFFE),
            Map.entry("orange", 0xFFF9801D),
            Map.entry("magenta", 0xFFC74EBD),
            Map.entry("light_blue", 0xFF3AB3DA),
            Map.entry("yellow", 0xFFFED83D),
            Map.entry("lime", 0xFF80C71F),
            Map.entry("pink", 0xFFF38BAA),
            Map.entry("gray", 0xFF474F52),
            Map.entry("light_gray", 0xFF9D9D97),
            Map.entry("cyan", 0xFF169C9C),
            Map.entry("purple", 0xFF8932B8),
            Map.entry("blue", 0xFF3C44AA),
            Map.entry("brown", 0xFF835432),
            Map.entry("green", 0xFF5E7C16),
            Map.entry("red", 0xFFB02E26),
            Map.entry("black", 0xFF1D1D21));
    /** The colour of a waystone whose type names no dye. */
    private static final int COLOUR = 0xFF8E4EC6;

    /**
     * Set before installed() is checked, so a missing mod or a failed start isn't retried every
     * tick.
     */
    private static boolean started;
    // Set from whichever thread Waystones' events arrive on: volatile.
    private static volatile boolean failed;
    /**
     * The static getActivatedWaystones method taking the player, or null when it wasn't found.
     */
    private static @Nullable Method activated;
    /** Minimum gap between polls of {@code getActivatedWaystones}, ms. */
    private static final long CHECK_MS = 1000;
    /** The earliest {@link System#currentTimeMillis()} the next poll may run. */
    private static long nextCheck;

    /**
     * Waystones that were removed without being destroyed (picked up), with the spot they were
     * last at. They're hidden until they're heard of at another spot or their block is back.
     */
    private static final Map<UUID, String> PICKED_UP = new HashMap<>();

    /** Runs every tick. */
    public static void tick() {
        start();
        check();
        rediscover();
    }

    private static void start() {
        if (started) {
            return;
        }
        // Only tried once, installed or not.
        started = true;
        if (!installed()) {
            return;
        }
        try {
            listen("WaystonesListReceivedEvent", Waystones::listReceived);
            listen("WaystoneUpdateReceivedEvent", Waystones::updateReceived);
            listen("WaystoneRemoveReceivedEvent", Waystones::removeReceived);
            // Resolved once, and polled by check().
            var api = Class.forName(API + "WaystonesAPI");
            // The last matching static overload wins. With none, activated stays null and check()
            // never runs, but events still do.
            for (var method : api.getMethods()) {
                if (method.getName().equals("getActivatedWaystones")
                        && method.getParameterCount() == 1
                        && Modifier.isStatic(method.getModifiers())) {
                    activated = method;
                }
            }
            Selvevel.LOGGER.info("Waystones is installed: showing known waystones on the map");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            fail(e);
        }
    }

    /** Whether the Waystones mod is loaded. */
    private static boolean installed() {
        return FabricLoader.getInstance().isModLoaded("waystones");
    }

    /**
     * Registers {@code on} for the Waystones event class {@code name}: through the event's public
     * static {@code EVENT} field when it has one, else through Balm's {@code onEvent}. A handler
     * throwing stops all waystone reading.
     */
    private static void listen(String name, Handler on) throws ReflectiveOperationException {
        var event = Class.forName(API + "event." + name);
        // Every handler runs behind this wrapper. Once failed is set, later events are ignored,
        // and an error in any handler switches off all of them.
        Consumer<Object> guarded = payload -> {
            if (failed) {
                return;
            }
            try {
                on.handle(payload);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                fail(error);
            }
        };
        Field field = null;
        try {
            field = event.getField("EVENT");
        } catch (NoSuchFieldException expected) {
            // No EVENT field: registered through Balm below.
        }
        // The EVENT field holds an object whose one-argument register method takes the consumer.
        if (field != null) {
            var mapper = field.get(null);
            one(field.getType(), "register", 1).invoke(mapper, guarded);
        } else {
            var getEvents = Class.forName("net.blay09.mods.balm.api.Balm").getMethod("getEvents");
            var events = getEvents.invoke(null);
            // onEvent is looked up on getEvents' declared return type, not on the runtime class of
            // the object it returns.
            getEvents.getReturnType()
                    .getMethod("onEvent", Class.class, Consumer.class)
                    .invoke(events, event, guarded);
        }
    }

    private static Method one(Class<?> type, String name, int parameters)
            throws NoSuchMethodException {
        for (var method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameters) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /** Handles one Waystones event. */
    private interface Handler {
        void handle(Object event) throws ReflectiveOperationException;
    }

    // Reflected no-argument methods, by class and method name; empty when there's none.
    private static final Map<String, Optional<Method>> METHODS = new ConcurrentHashMap<>();

    private static void listReceived(Object event) throws ReflectiveOperationException {
        var kind = String.valueOf(get(event, "getWaystoneType", "waystoneType"));
        if (!shown(kind)) {
            return;
        }
        List<Waypoint> waystones = new ArrayList<>();
        for (var object : (Collection<?>) get(event, "getWaystones", "waystones")) {
            var waypoint = waypoint(object);
            if (waypoint != null) {
                waystones.add(waypoint);
            }
        }
        // The event is read on whatever thread it arrives on. Only the change to KNOWN, a plain
        // map, is moved to the client thread.
        onClient(() -> received(kind, waystones));
    }

    /**
     * Replaces what's known of {@code kind} with {@code waypoints}, keeping the old waypoint for
     * every waystone that hasn't changed, and counting a change only when something was added,
     * removed, altered or reordered.
     */
    private static void received(String kind, List<Waypoint> waypoints) {
        var previous = KNOWN.getOrDefault(kind, Map.of());
        // A duplicate id in the list keeps the last waypoint, at the first occurrence's position.
        Map<UUID, Waypoint> seen = new LinkedHashMap<>();
        var changed = waypoints.size() != previous.size();
        var order = previous.keySet().iterator();
        for (var waypoint : waypoints) {
            var old = previous.get(waypoint.id);
            // Nothing changed: the old one stands.
            var kept = old != null && same(old, waypoint) ? old : waypoint;
            // Walks the previous ids in step with the new list, so an id out of its old place
            // counts as reordered. For example, old [A, B] and new [B, A] is a change, but the
            // same [A, B] again isn't.
            changed |= kept != old || !(order.hasNext() && order.next().equals(waypoint.id));
            seen.put(waypoint.id, kept);
        }
        KNOWN.put(kind, seen);
        if (changed) {
            changes++;
        }
        // A fresh list may show a picked-up waystone at a new spot, which unhides it.
        rediscover();
    }

    /** Whether two waypoints describe the same waystone in the same way. */
    private static boolean same(Waypoint a, Waypoint b) {
        return a.id.equals(b.id) && a.name.equals(b.name)
                && a.x == b.x && a.y == b.y && a.z == b.z
                && a.dimension.equals(b.dimension) && a.color == b.color && a.kind == b.kind;
    }

    private static void updateReceived(Object event) throws ReflectiveOperationException {
        var object = get(event, "getWaystone", "waystone");
        var id = (UUID) get(object, "getWaystoneUid");
        var kind = kind(object);
        // null when it isn't shown: the old one is forgotten below.
        var waypoint = waypoint(object);
        onClient(() -> {
            // Unchanged: the old one stands.
            var old = KNOWN.get(kind) == null ? null : KNOWN.get(kind).get(id);
            if (waypoint != null && old != null && same(old, waypoint)) {
                return;
            }
            // Forgotten under every kind first, so a waystone whose type changed isn't left under
            // the old one.
            forget(id);
            if (waypoint != null) {
                KNOWN.computeIfAbsent(kind, k -> new LinkedHashMap<>()).put(id, waypoint);
            }
            changes++;
            rediscover();
        });
    }

    private static void removeReceived(Object event) throws ReflectiveOperationException {
        var id = (UUID) get(event, "getWaystoneId", "waystoneId");
        boolean destroyed = (Boolean) get(event, "wasDestroyed");
        onClient(() -> removed(id, destroyed));
    }

    /**
     * Forgets a removed waystone. One that wasn't destroyed is remembered as picked up, with the
     * spot it was last at.
     */
    private static void removed(UUID id, boolean destroyed) {
        // Destroyed waystones are only forgotten. A picked-up one also gets its last spot recorded
        // in PICKED_UP, which forget() leaves alone, so a later update at the same spot stays
        // hidden.
        if (!destroyed) {
            for (var dict : KNOWN.values()) {
                var waypoint = dict.get(id);
                if (waypoint != null) {
                    PICKED_UP.put(id, spot(waypoint));
                }
            }
        }
        forget(id);
        // Counted as a change even when the id wasn't known.
        changes++;
    }

    /** Whether the waystone hasn't been picked up. */
    private static boolean placed(Waypoint waypoint) {
        return !PICKED_UP.containsKey(waypoint.id);
    }

    /**
     * Shows picked up waystones again once they're known at another spot, or their block is back
     * at the old one.
     */
    private static void rediscover() {
        // Runs every tick, so the usual empty case returns at once.
        if (PICKED_UP.isEmpty()) {
            return;
        }
        var entries = PICKED_UP.entrySet().iterator();
        while (entries.hasNext()) {
            var entry = entries.next();
            var waypoint = known(entry.getKey());
            if (waypoint != null
                    && (!entry.getValue().equals(spot(waypoint)) || blockThere(waypoint))) {
                entries.remove();
                changes++;
            }
        }
    }

    /** The known waypoint of a waystone by id, of any kind. */
    private static @Nullable Waypoint known(UUID id) {
        for (var dict : KNOWN.values()) {
            var waypoint = dict.get(id);
            if (waypoint != null) {
                return waypoint;
            }
        }
        return null;
    }

    /** Whether the waystone is known and not picked up. */
    public static boolean has(UUID id) {
        var waypoint = known(id);
        return waypoint != null && placed(waypoint);
    }

    /**
     * Whether a Waystones block stands at the waypoint, as far as the loaded level can tell: only
     * when the level is in the waypoint's dimension and its chunk is loaded.
     */
    private static boolean blockThere(Waypoint waypoint) {
        if (BLOCK_BACK_FOR_TESTS.contains(waypoint.id)) {
            return true;
        }
        var minecraft = Minecraft.getInstance();
        var pos = new BlockPos(waypoint.x, waypoint.y, waypoint.z);
        // A block is looked up only in a loaded chunk of the current level. Otherwise it isn't
        // seen as back, and the next tick looks again.
        if (minecraft.level == null
                || !minecraft.level.dimension().identifier().toString().equals(waypoint.dimension)
                || !minecraft.level.hasChunkAt(pos)) {
            return false;
        }
        // Any block in the waystones namespace counts, not only the type that was picked up.
        return BuiltInRegistries.BLOCK.getKey(minecraft.level.getBlockState(pos).getBlock())
                .getNamespace().equals("waystones");
    }

    /** A waystone's coordinates, in a comparable form. */
    private static String spot(Waypoint waypoint) {
        // For example "minecraft:overworld 10 64 -5", compared as a string.
        return waypoint.dimension + " " + waypoint.x + " " + waypoint.y + " " + waypoint.z;
    }

    /**
     * Runs {@code task} on the client thread: at once when already on it, else queued.
     */
    private static void onClient(Runnable task) {
        var minecraft = Minecraft.getInstance();
        // On the client thread it runs now, so the change is seen before this returns.
        if (minecraft.isSameThread()) {
            task.run();
        } else {
            minecraft.execute(task);
        }
    }

    /** Forgets the waystone under every kind. */
    private static void forget(UUID id) {
        for (var dict : KNOWN.values()) {
            dict.remove(id);
        }
    }

    /** Which Waystones types are shown: ordinary waystones and sharestones. */
    private static boolean shown(String kind) {
        // For example, "waystones:waystone" and "waystones:blue_sharestone" are shown, and other
        // types aren't.
        return kind.equals(WAYSTONE) || kind.endsWith("_sharestone");
    }

    /** A waystone's type, as a string. */
    private static String kind(Object object) throws ReflectiveOperationException {
        return String.valueOf(get(object, "getWaystoneType", "getWaystoneKind"));
    }

    /**
     * A Waystones waystone as a local waypoint, coloured after the dye its type names, or
     * {@code null} when its type isn't shown or it's transient.
     */
    private static @Nullable Waypoint waypoint(Object object) throws ReflectiveOperationException
            {
        var kind = kind(object);
        // A null or missing isTransient throws, and the thrown error switches off waystone
        // reading.
        if (!(shown(kind) && !(Boolean) get(object, "isTransient"))) {
            return null;
        }
        var name = ((Boolean) get(object, "hasName") ? (Component) get(object, "getEffectiveName",
                "getName") : Component.translatable("selvevel.waystones.untitled")).getString();
        var pos = (BlockPos) get(object, "getPos");
        var dimension = (ResourceKey<?>) get(object, "getDimension");
        // Strips the namespace and any _sharestone suffix. "waystones:blue_sharestone" gives
        // "blue", which is 0xFF3C44AA. "waystones:waystone" gives "waystone", which names no dye,
        // so it gets COLOUR.
        var dye = kind.substring(kind.indexOf(':') + 1,
                kind.length() - (kind.endsWith("_sharestone") ? "_sharestone".length() : 0));
        var waypoint = new Waypoint(name, pos.getX(), pos.getY(), pos.getZ(),
                dimension.identifier().toString(), DYES.getOrDefault(dye, COLOUR));
        waypoint.id = (UUID) get(object, "getWaystoneUid");
        waypoint.kind = Waypoint.Kind.WAYSTONE;
        return waypoint;
    }

    /**
     * Calls the first of {@code names} that {@code target} has as a public no-argument method.
     *
     * @throws NoSuchMethodException when it has none of them
     */
    private static Object get(Object target, String... names) throws ReflectiveOperationException
            {
        var type = target.getClass();
        // Names are tried in order, and the first the class has is used.
        for (var name : names) {
            // Misses are cached too, so each class and name is searched once. ConcurrentHashMap is
            // used because events may arrive off the client thread.
            var method = METHODS.computeIfAbsent(type.getName() + "." + name,
                    key -> Optional.ofNullable(publicMethod(type, name)));
            if (method.isPresent()) {
                return method.get().invoke(target);
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + String.join("/", names));
    }

    /**
     * A public no-argument method named {@code name}, from the first public class or interface in
     * {@code type}'s hierarchy that has one, so it can be invoked on an instance of a non-public
     * class.
     */
    private static @Nullable Method publicMethod(Class<?> type, String name) {
        // Breadth-first over superclasses and interfaces. seen keeps an interface reached twice
        // from being searched again.
        Set<Class<?>> seen = new HashSet<>();
        List<Class<?>> queue = new ArrayList<>(List.of(type));
        while (!queue.isEmpty()) {
            var next = queue.remove(0);
            if (!seen.add(next)) {
                continue;
            }
            // Only public types are asked, since invoking a public method declared by a non-public
            // class fails with IllegalAccessException.
            if (Modifier.isPublic(next.getModifiers())) {
                try {
                    return next.getMethod(name);
                } catch (NoSuchMethodException optional) {
                    // Keep looking in the supertypes.
                }
            }
            if (next.getSuperclass() != null) {
                queue.add(next.getSuperclass());
            }
            queue.addAll(List.of(next.getInterfaces()));
        }
        return null;
    }

    private static void fail(Throwable e) {
        // Only the first failure clears and logs; later ones do nothing.
        if (!failed) {
            failed = true;
            // Nothing read so far is trusted any more.
            onClient(Waystones::clear);
            Selvevel.LOGGER.warn("Couldn't read Waystones' waystones, so they won't show on the map",
                    e);
        }
    }

    /** Every known waystone in {@code dimension} that hasn't been picked up. */
    static List<Waypoint> in(String dimension) {
        // Reading also polls, so activation changes reach the map within about CHECK_MS.
        check();
        List<Waypoint> out = new ArrayList<>();
        for (var dict : KNOWN.values()) {
            for (var waypoint : dict.values()) {
                if (waypoint.dimension.equals(dimension) && placed(waypoint)) {
                    out.add(waypoint);
                }
            }
        }
        return out;
    }

    /** Every known waystone that hasn't been picked up, in any dimension. */
    static List<Waypoint> all() {
        check();
        List<Waypoint> out = new ArrayList<>();
        for (var dict : KNOWN.values()) {
            for (var waypoint : dict.values()) {
                if (placed(waypoint)) {
                    out.add(waypoint);
                }
            }
        }
        return out;
    }

    /**
     * At most once every {@link #CHECK_MS}, drops the ordinary waystones that
     * {@code getActivatedWaystones} no longer returns for the player.
     */
    private static void check() {
        var dict = KNOWN.get(WAYSTONE);
        var method = activated;
        var millis = System.currentTimeMillis();
        // Sharestones are never dropped here; only the WAYSTONE kind is checked against the
        // activated list.
        if (failed || method == null || dict == null || dict.isEmpty() || millis < nextCheck) {
            return;
        }
        // Set before the player check, so a missing player still waits a full CHECK_MS.
        nextCheck = millis + CHECK_MS;
        var minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        try {
            Set<UUID> ids = new HashSet<>();
            for (var waystone : (Collection<?>) method.invoke(null, minecraft.player)) {
                ids.add((UUID) get(waystone, "getWaystoneUid"));
            }
            // retainAll reports whether anything was removed, so an unchanged poll doesn't bump
            // changes.
            if (dict.keySet().retainAll(ids)) {
                changes++;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            fail(error);
        }
    }

    /** A counter that changes whenever what's shown does. */
    static int changes() {
        return changes;
    }

    /** Forgets every known waystone. */
    public static void clear() {
        KNOWN.clear();
        changes++;
    }

    /** Waystones whose block tests say is back in place. */
    private static final Set<UUID> BLOCK_BACK_FOR_TESTS = new HashSet<>();

    /** For tests: makes {@code waystone} known without Waystones. */
    public static void knownForTests(Waypoint waystone) {
        waystone.kind = Waypoint.Kind.WAYSTONE;
        // Kept under a kind of its own, so list events for real kinds don't replace it.
        KNOWN.computeIfAbsent("selvevel:test_waystone", k -> new LinkedHashMap<>())
                .put(waystone.id, waystone);
        changes++;
    }

    /** For tests: receives {@code waystones} as a list of {@code kind}. */
    public static void listForTests(String kind, List<Waypoint> waystones) {
        for (var waystone : waystones) {
            waystone.kind = Waypoint.Kind.WAYSTONE;
        }
        received(kind, waystones);
    }

    /**
     * For tests: marks the waystone as picked up, or, with {@code back}, its block as back in
     * place.
     */
    public static void pickedUpForTests(UUID id, boolean back) {
        if (back) {
            // Only marks the block as back; the waystone stays hidden until rediscover sees it.
            BLOCK_BACK_FOR_TESTS.add(id);
            return;
        }
        var waypoint = known(id);
        if (waypoint != null) {
            PICKED_UP.put(id, spot(waypoint));
        }
        changes++;
    }
}
