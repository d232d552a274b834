package dev.selvevel.compat;

import dev.selvevel.Claims;
import dev.selvevel.Selvevel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Shows Open Parties and Claims' (OPaC) chunk claims on the map.
 *
 * The claims are read through OPaC's client API: all of them at first, then whatever its tracker reports as
 * changed. Where the API gives a claim's full name and colour, those are shown; otherwise they are built from
 * what the manager knows of the claiming player.
 *
 * Every class and method here is found through Java reflection, so a release that lacks one only turns this off.
 */
public final class OpenPartiesAndClaims {
    private static final String API = "xaero.pac.";
    /**
     * Owner ids that oldTitle names as a server claim or an expired claim instead of by a
     * username.
     */
    private static final UUID SERVER_CLAIM = new UUID(0, 0);
    private static final UUID EXPIRED_CLAIM = new UUID(0, 1);

    /**
     * Whether the lookup has been tried, and whether OPaC can't be read.
     */
    private static boolean started;
    private static boolean failed;

    /** OPaC's client-side claims manager, and what is read from it: its dimensions and their regions.
     */
    private static Object manager;
    private static Method claimAt;
    private static Method dimensionOf;
    private static Method dimensionStream;
    private static Method dimensionId;

    private static Method regionOf;
    private static Method regionStream;
    private static Method regionX;
    private static Method regionZ;
    private static Method regionClaim;

    /**
     * A claim's owner, sub-config index and forceload flag.
     */
    private static Method claimPlayer;
    private static Method claimSub;
    private static Method claimForceloadable;

    /** {@code getFullName(claim, dimension, boolean)}: a claim's full name, or null where the API lacks it. */
    private static @Nullable Method fullName;

    /**
     * {@code getColor(claim, dimension)}: the claim's colour, or null where the API lacks it.
     */
    private static @Nullable Method colour;

    /**
     * {@code isModeratorMode()}: whether claims are seen in moderator mode, or null where the API lacks it.
     */
    private static @Nullable Method moderatorMode;

    /** {@code getPlayerInfo(uuid)}: what the manager knows of a player, behind {@link #username} and the names and colours of their claims. */
    private static Method playerInfo;

    private static Method username;
    private static Method claimsName;
    private static Method subClaimsName;
    private static Method claimsColour;
    private static Method subClaimsColour;

    /** Whether every claim is to be read on the next tick; changes reported until then are covered by it. */
    private static boolean readAll = true;

    /** Whether OPaC is installed. */
    public static boolean installed() {
        return FabricLoader.getInstance().isModLoaded("openpartiesandclaims");
    }

    /** True if the claims can be read; looks OPaC's API up on first call. */
    public static boolean available() {
        if (!started) {
            // Set before the lookup, so a failing lookup runs once and the listener is never
            // registered twice.
            started = true;
            if (installed()) {
                try {
                    lookUp();
                    Selvevel.LOGGER.info("Open Parties and Claims is installed: showing its claims on the map");
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    fail(e);
                }
            } else {
                failed = true;
            }
        }

        return !failed;
    }

    /**
     * Everything {@link #available} invokes, found at once, then our listener registered; any name a release lacks fails all of it.
     */
    private static void lookUp() throws ReflectiveOperationException {
        Class<?> clientApi = Class.forName(API + "client.api.OpenPACClientAPI");
        Object api = clientApi.getMethod("get").invoke(null);
        // A null manager throws here and fails the lookup, so later code may take manager as set.
        manager = Objects.requireNonNull(clientApi.getMethod("getClaimsManager").invoke(api), "claims manager");
        Class<?> claims = Class.forName(API + "client.claims.api.IClientClaimsManagerAPI");
        Class<?> claim = Class.forName(API + "common.claims.player.api.IPlayerChunkClaimAPI");

        claimAt = claims.getMethod("get", Identifier.class, int.class, int.class);
        dimensionOf = claims.getMethod("getDimension", Identifier.class);
        dimensionStream = claims.getMethod("getDimensionStream");
        Class<?> dimension = Class.forName(API + "client.claims.api.IClientDimensionClaimsManagerAPI");
        dimensionId = dimension.getMethod("getDimension");
        regionOf = dimension.getMethod("getRegion", int.class, int.class);
        regionStream = dimension.getMethod("getRegionStream");
        Class<?> region = Class.forName(API + "client.claims.api.IClientRegionClaimsAPI");
        regionX = region.getMethod("getX");
        regionZ = region.getMethod("getZ");
        regionClaim = region.getMethod("get", int.class, int.class);
        claimPlayer = claim.getMethod("getPlayerId");
        claimSub = claim.getMethod("getSubConfigIndex");
        claimForceloadable = claim.getMethod("isForceloadable");

        // Claim names and colours straight from the manager, where the API has them.
        try {
            fullName = claims.getMethod("getFullName", claim, Identifier.class, boolean.class);
            colour = claims.getMethod("getColor", claim, Identifier.class);
            moderatorMode = claims.getMethod("isModeratorMode");
        } catch (NoSuchMethodException e) {
            fullName = null;
            colour = null;
            moderatorMode = null;
        }

        // A player's claim info, for names and colours where the manager gives none.
        playerInfo = claims.getMethod("getPlayerInfo", UUID.class);
        Class<?> info = Class.forName(API + "client.claims.player.api.IClientPlayerClaimInfoAPI");
        username = info.getMethod("getPlayerUsername");
        claimsName = info.getMethod("getClaimsName");
        subClaimsName = info.getMethod("getClaimsName", int.class);
        claimsColour = info.getMethod("getClaimsColor");
        subClaimsColour = info.getMethod("getClaimsColor", int.class);

        // A listener notes OPaC's claim changes for the next tick.
        Class<?> listener = Class.forName(API + "common.claims.tracker.api.IClaimsManagerListenerAPI");
        // The listener is registered last, once every method is found, so a lookup that fails
        // registers nothing.
        Object tracker = claims.getMethod("getTracker").invoke(manager);
        // The proxy is defined in the listener interface's own class loader, so OPaC's interface
        // type resolves there.
        Object proxy = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[]{listener}, new Listener());
        Class.forName(API + "common.claims.tracker.api.IClaimsManagerTrackerAPI")
                .getMethod("register", listener).invoke(tracker, proxy);
    }

    /**
     * Where OPaC's changes land: passed on to the client thread, while Object's own methods are answered here.
     */
    private static final class Listener implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "onChunkChange", "onWholeRegionChange", "onDimensionChange" -> {
                    Minecraft mc = Minecraft.getInstance();
                    // changed() touches the pending sets and readAll, which tick() reads on the
                    // client thread. Calls from any other thread are queued onto it with execute.
                    if (mc.isSameThread()) {
                        changed(method.getName(), args);
                    } else {
                        mc.execute(() -> changed(method.getName(), args));
                    }
                }
                case "equals" -> {
                    // Identity answers for equals and hashCode let the tracker hold and compare
                    // the proxy like any other listener.
                    return proxy == args[0];
                }
                case "hashCode" -> {
                    return System.identityHashCode(proxy);
                }
                case "toString" -> {
                    return "Selvevel's claims listener";
                }
                default -> {
                    // Any other listener call is ignored.
                }
            }

            return null;
        }
    }

    /** Notes what a call said has changed, to be read on the next tick. */
    private static void changed(String what, Object[] args) {
        // While a full read is pending, changes are dropped, since the full read sees them.
        if (readAll) {
            return;
        }

        switch (what) {
            // For a chunk change, args hold the dimension id and chunk x and z. For a region
            // change, they hold region x and z.
            case "onChunkChange" -> chunksChanged.add(new Area(args[0], (Integer) args[1], (Integer) args[2]));
            case "onWholeRegionChange" -> regionsChanged.add(new Area(args[0], (Integer) args[1], (Integer) args[2]));
            // The only other name routed here is onDimensionChange.
            default -> dimensionsChanged.add(args[0]);
        }
    }

    /** The dimensions, regions and chunks reported changed since the last tick. */
    private static final Set<Object> dimensionsChanged = new LinkedHashSet<>();
    private static final Set<Area> regionsChanged = new LinkedHashSet<>();
    private static final List<Area> chunksChanged = new ArrayList<>();

    /**
     * Value equality, so contains() matches a freshly built Area.
     */
    private record Area(Object dimension, int x, int z) {
    }

    /** The world has been left: read every claim again next time, and drop the changes still pending. */
    public static void cleared() {
        readAll = true;
        dimensionsChanged.clear();
        regionsChanged.clear();
        chunksChanged.clear();
    }

    /**
     * Reads every claim when asked to, then whatever OPaC has reported changed.
     */
    public static void tick() {
        if (!available()) {
            return;
        }

        try {
            if (readAll) {
                // Cleared first, so that changes reported from now on are noted.
                readAll = false;
                // try-with-resources closes OPaC's stream once read.
                try (Stream<?> dimensions = (Stream<?>) dimensionStream.invoke(manager)) {
                    for (Iterator<?> it = dimensions.iterator(); it.hasNext();) {
                        Object dimension = it.next();
                        readDimension(dimensionId.invoke(dimension), dimension);
                    }
                }
            }

            for (Object id : dimensionsChanged) {
                // dimensionOf may give null for a dimension OPaC dropped, and readDimension then
                // only forgets its claims.
                readDimension(id, dimensionOf.invoke(manager, id));
            }

            // A changed dimension covers its regions, and a changed region its chunks.
            for (Area region : regionsChanged) {
                if (!dimensionsChanged.contains(region.dimension())) {
                    Object dimension = dimensionOf.invoke(manager, region.dimension());
                    // A missing dimension or region is passed as null with forgotten false, which
                    // clears all 1024 chunks of the region.
                    readRegion(region.dimension(), region.x(), region.z(), dimension == null ? null : regionOf.invoke(dimension, region.x(), region.z()), false);
                }
            }

            for (Area chunk : chunksChanged) {
                if (!dimensionsChanged.contains(chunk.dimension())
                        && !regionsChanged.contains(new Area(chunk.dimension(), chunk.x() >> 5, chunk.z() >> 5))) {
                    // claimAt gives null for an unclaimed chunk, and owner() turns that into a
                    // null owner that clears it.
                    Object state = claimAt.invoke(manager, chunk.dimension(), chunk.x(), chunk.z());
                    Claims.updated(key(chunk.dimension()), chunk.x(), chunk.z(),
                            Owner.class, owner(state, chunk.dimension()), false);
                }
            }
        } catch (InvocationTargetException e) {
            // OPaC failed this time: read every claim again next tick.
            Selvevel.LOGGER.debug("Open Parties and Claims couldn't give its claims", e);
            readAll = true;
            return;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            fail(e);
            return;
        } finally {
            // Runs on every path. After a normal pass the changes are handled; after a failed one,
            // the full read set above covers them.
            dimensionsChanged.clear();
            regionsChanged.clear();
            chunksChanged.clear();
        }
    }

    /**
     * Paints a whole dimension's claims onto the map.
     */
    private static void readDimension(Object id, @Nullable Object dimension) throws ReflectiveOperationException {
        // Its old claims go first; a dimension OPaC no longer has keeps none.
        Claims.forget(key(id), Owner.class);

        if (dimension == null) {
            return;
        }

        try (Stream<?> regions = (Stream<?>) regionStream.invoke(dimension)) {
            for (Iterator<?> it = regions.iterator(); it.hasNext();) {
                Object region = it.next();
                // Region coordinates, which readRegion multiplies out to chunk coordinates.
                readRegion(id, (Integer) regionX.invoke(region), (Integer) regionZ.invoke(region), region, true);
            }
        }
    }

    /**
     * Paints a region's chunks onto the map. Unless the dimension's claims were just forgotten, unclaimed chunks
     * are cleared too.
     */
    private static void readRegion(Object id, int x, int z, @Nullable Object region, boolean forgotten) throws ReflectiveOperationException {
        ResourceKey<Level> key = key(id);
        // One owner per claim state, shared by the chunks it covers.
        Map<Object, Owner> owners = new IdentityHashMap<>();
        for (int i = 0; i < REGION_SIZE; i++) {
            for (int j = 0; j < REGION_SIZE; j++) {
                Object state = region == null ? null : regionClaim.invoke(region, i, j);
                // After a forget, unclaimed chunks have nothing to clear.
                if (state != null || !forgotten) {
                    Owner owner = null;
                    if (state != null) {
                        owner = owners.get(state);
                        if (owner == null) {
                            owner = owner(state, id);
                            owners.put(state, owner);
                        }
                    }

                    // x << 5 leaves the low five bits zero, so | i adds i: region -1 with i 3 is
                    // chunk -29.
                    Claims.updated(key, x << 5 | i, z << 5 | j, Owner.class, owner, false);
                }
            }
        }
    }

    /**
     * Chunks along a side of an OPaC region.
     */
    private static final int REGION_SIZE = 32;

    private static ResourceKey<Level> key(Object id) {
        // id must be an Identifier, or the ClassCastException turns the compat off.
        return ResourceKey.create(Registries.DIMENSION, (Identifier) id);
    }

    /**
     * An OPaC claim state as a map owner, or null for none.
     */
    private static @Nullable Owner owner(@Nullable Object state, Object dimension) throws ReflectiveOperationException {
        if (state == null) {
            return null;
        }

        // A null sub or flag throws on unboxing, which the caller sees as a RuntimeException.
        return new Owner((UUID) claimPlayer.invoke(state), (Integer) claimSub.invoke(state),
                (Boolean) claimForceloadable.invoke(state), dimension, state);
    }

    /**
     * state is kept for the newer API calls but left out of equals and hashCode.
     */
    private static final class Owner implements Claims.Owner {
        private final UUID player;
        private final int sub;
        private final boolean forceloadable;
        private final Object dimension;
        private final Object state;

        Owner(UUID player, int sub, boolean forceloadable, Object dimension, Object state) {
            this.player = player;
            this.sub = sub;
            this.forceloadable = forceloadable;
            this.dimension = dimension;
            this.state = state;
        }

        /**
         * Names the claim: by the newer API's own reckoning, else from whatever the manager knows of the player.
         */
        @Override
        @SuppressWarnings("OptionalAssignedToNull")
        public @Nullable Optional<Claims.Claim> look() {
            if (!available()) {
                return null;
            }

            try {
                String title;
                int rgb;
                if (fullName != null) {
                    // Party names are asked for unless in moderator mode.
                    boolean parties = !(Boolean) moderatorMode.invoke(manager);
                    title = ((Component) fullName.invoke(manager, state, dimension, parties)).getString();
                    rgb = (Integer) colour.invoke(manager, state, dimension);
                } else {
                    Object info = playerInfo.invoke(manager, player);
                    title = oldTitle(info);
                    // The sub-claim's own colour if it has one, else the player's main claims
                    // colour.
                    Integer own = (Integer) subClaimsColour.invoke(info, sub);
                    rgb = own != null ? own : (Integer) claimsColour.invoke(info);
                }
                return Optional.of(new Claims.Claim(this, rgb & 0xFFFFFF, title, forceloadable, true));
            } catch (InvocationTargetException e) {
                // OPaC failed to answer this time.
                Selvevel.LOGGER.debug("Open Parties and Claims couldn't give a claim's name", e);
                return null;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                fail(e);
                return null;
            }
        }

        /**
         * The claim's title built from the player's claim info, in the words OPaC uses on entering a claim.
         */
        private String oldTitle(Object info) throws ReflectiveOperationException {
            String chosen = (String) subClaimsName.invoke(info, sub);
            // For sub -1, the first name is the only one tried. Otherwise a missing or empty
            // sub-claim name falls back to the main claims name.
            if (sub != -1 && (chosen == null || chosen.isEmpty())) {
                chosen = (String) claimsName.invoke(info);
            }
            // OPaC's own translation keys, so the words match its own.
            Component forceloaded = forceloadable
                    ? Component.translatable("gui.xaero_pac_marked_for_forceload") : Component.literal("");

            // The server and expired ids get their own titles, without a username.
            Component owner = player.equals(SERVER_CLAIM) ? Component.translatable("gui.xaero_pac_title_entered_server_claim", forceloaded)
                    : player.equals(EXPIRED_CLAIM) ? Component.translatable("gui.xaero_pac_title_entered_expired_claim", forceloaded)
                    : Component.translatable("gui.xaero_pac_title_entered_claim", (String) username.invoke(info), forceloaded);

            // The custom name, a dash, then the owner's line.
            return chosen != null && !chosen.isEmpty() ? chosen + " - " + owner.getString() : owner.getString();
        }

        @Override
        public boolean equals(Object o) {
            // A reread claim with a new state object but the same player, sub, flag and dimension
            // is equal, so the map sees the same owner.
            return o instanceof Owner other
                    && other.player.equals(player)
                    && other.sub == sub
                    && other.forceloadable == forceloadable
                    && other.dimension.equals(dimension);
        }

        @Override
        public int hashCode() {
            return Objects.hash(player, sub, forceloadable, dimension);
        }

        @Override
        public String toString() {
            return "Open Parties and Claims claim of " + player
                    + (sub == -1 ? "" : " #" + sub) + (forceloadable ? ", forceloadable" : "");
        }
    }

    private static void fail(Throwable e) {
        if (!failed) {
            // Warned once only.
            failed = true;
            Selvevel.LOGGER.warn("Couldn't read Open Parties and Claims' claims; they won't show on the map", e);
        }
    }

    private OpenPartiesAndClaims() {
    }
}
