package dev.selvevel.compat;

import dev.selvevel.Claims;
import dev.selvevel.Selvevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/**
 * Shows MineColonies' colony land on the map.
 *
 * Each chunk a colony owns is painted in the colony's team colour and named after the colony, but only where
 * the player holds the colony's {@code MAP_BORDER} permission. The claims are read either from the manager's
 * whole claim map or, where it has none, chunk by chunk around the player. Every class and method is found
 * through Java reflection, so a release that lacks one only turns this off.
 */
public final class MineColonies {
    private static final String API = "com.minecolonies.api.";
    /** The colony id an unclaimed chunk is given. */
    private static final int NO_COLONY = 0;

    /** {@code IColonyManager#getInstance()}: the manager. */
    private static Method managerInstance;

    /** {@code IColonyManager#getColonyView(int, ResourceKey)}: one colony, or null when it is gone. */
    private static Method colonyView;

    /**
     * Where the manager offers it: the dimension's whole claim map.
     */
    private static @Nullable Method claimData;

    /** With the claim map: a claim data's owning colony id. */
    private static @Nullable Method claimColony;

    /**
     * Without the claim map: the colony owning one loaded chunk.
     */
    private static @Nullable Method chunkColony;

    /** {@code IColony#getName()}: the colony's name. */
    private static Method colonyName;

    /** {@code IColony#getTeamColonyColor()}: the team's colour as its formatting. */
    private static Method colonyColour;

    /** {@code IColony#getPermissions()}: what its owner let others see. */
    private static Method colonyPermissions;

    /** {@code IPermissions#hasPermission(Player, Action)}: whether someone may see on the map. */
    private static Method hasPermission;

    /** {@code Action#MAP_BORDER}: the permission to see a colony's borders on the map. */
    private static Object mapBorder;

    public static boolean installed() {
        return FabricLoader.getInstance().isModLoaded("minecolonies");
    }

    /**
     * True once MineColonies' colonies can be read, false once we know they can't; looks them up on first call.
     */
    public static boolean available() {
        // started is set before the lookup, so a lookup that throws is tried only once and later
        // calls just return the verdict.
        if (!started) {
            started = true;
            if (installed()) {
                try {
                    lookUp();
                    Selvevel.LOGGER.info("MineColonies is installed: showing its colonies' land on the map");
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                    fail(e);
                }
            } else {
                // Not being installed also counts as failed, but without the warning fail() logs.
                failed = true;
            }
        }

        return !failed;
    }

    /**
     * Everything {@link #available} invokes, found at once; any name a release lacks fails all of it.
     */
    private static void lookUp() throws ReflectiveOperationException {
        Class<?> manager = Class.forName(API + "colony.IColonyManager");
        managerInstance = manager.getMethod("getInstance");
        colonyView = manager.getMethod("getColonyView", int.class, ResourceKey.class);
        try {
            // The manager's claim map, where it keeps one.
            claimData = manager.getMethod("getClaimData", ResourceKey.class);
            claimColony = Class.forName(API + "colony.claim.IChunkClaimData").getMethod("getOwningColony");
        } catch (NoSuchMethodException | ClassNotFoundException e) {
            // Otherwise each loaded chunk is asked for its colony.
            claimData = null;
            claimColony = null;
            // If this fallback is missing as well, its exception leaves lookUp and the whole
            // compat turns off.
            chunkColony = Class.forName(API + "util.ColonyUtils").getMethod("getOwningColony", LevelChunk.class);
        }

        Class<?> colony = Class.forName(API + "colony.IColony");
        colonyName = colony.getMethod("getName");
        colonyColour = colony.getMethod("getTeamColonyColor");
        colonyPermissions = colony.getMethod("getPermissions");
        Class<?> action = Class.forName(API + "colony.permissions.Action");
        hasPermission = Class.forName(API + "colony.permissions.IPermissions").getMethod("hasPermission", Player.class,
                action);
        // The permission that lets a player see a colony's borders on the map.
        mapBorder = action.getField("MAP_BORDER").get(null);
    }

    /** The colony each chunk was handed when we last looked, per dimension. */
    private static final Map<ResourceKey<Level>, Map<Long, Integer>> handed = new HashMap<>();

    /** How often the colonies are looked at, in ticks. */
    private static final int LOOK_TICKS = 20;

    /** How many looks in a row may fail before we give up on MineColonies. */
    private static final int FAILED_LOOKS = 30;
    /** Ticks counted towards the next look, and looks that have failed in a row. */
    private static int ticks;
    private static int failedLooks;

    /**
     * A level has unloaded or the world has let go: drop what we saw, and look again at once.
     */
    public static void cleared() {
        // Chunks already handed stay on the map; only the record of them is dropped.
        handed.clear();
        // With ticks at 0, the next tick passes the modulo test and looks at once.
        ticks = 0;
    }

    /**
     * Looks at what MineColonies knows at most: once per {@link #LOOK_TICKS}.
     */
    public static void tick(Minecraft mc) {
        // ticks only counts while a level and player exist, and available() comes last, so the
        // lookup waits for the first due look. With LOOK_TICKS at 20, looks fall on counts 0, 20,
        // 40 and so on.
        if (mc.level == null || mc.player == null || ticks++ % LOOK_TICKS != 0 || !available()) {
            return;
        }

        try {
            look(mc);
            failedLooks = 0;
        } catch (InvocationTargetException | RuntimeException e) {
            Selvevel.LOGGER.debug("MineColonies couldn't give its colonies' land", e);
            // A failed look may be passing; give up only after FAILED_LOOKS of them in a row.
            if (++failedLooks >= FAILED_LOOKS) {
                fail(e);
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            fail(e);
        }
    }

    /**
     * Hands this dimension's claimed chunks to the map, and takes back the chunks that no longer are.
     */
    private static void look(Minecraft mc) throws ReflectiveOperationException {
        ResourceKey<Level> dimension = mc.level.dimension();
        Object manager = managerInstance.invoke(null);

        // The chunks handed a colony so far in this dimension.
        Map<Long, Integer> known = handed.computeIfAbsent(dimension, d -> new HashMap<>());
        // Whether each colony may be shown is asked once per look rather than once per chunk.
        Map<Integer, Boolean> shown = new HashMap<>();
        Map<Long, Integer> seen = new HashMap<>();

        if (claimData != null) {
            // The whole claim map at one read; entries without data are skipped.
            for (Map.Entry<?, ?> claim : ((Map<?, ?>) claimData.invoke(manager, dimension)).entrySet()) {
                if (claim.getValue() != null) {
                    ChunkPos pos = (ChunkPos) claim.getKey();
                    // The arithmetic shift keeps negative chunks right: min block -48 gives chunk
                    // -3.
                    seen.put(key(pos.getMinBlockX() >> 4, pos.getMinBlockZ() >> 4),
                            (Integer) claimColony.invoke(claim.getValue()));
                }
            }
        } else {
            // The loaded chunks within render distance of the player, and a little beyond.
            int radius = (Integer) mc.options.renderDistance().get() + 2;
            int centreX = mc.player.blockPosition().getX() >> 4;
            int centreZ = mc.player.blockPosition().getZ() >> 4;
            for (int x = centreX - radius; x <= centreX + radius; x++) {
                for (int z = centreZ - radius; z <= centreZ + radius; z++) {
                    // getChunkNow gives null for an unloaded chunk rather than loading it.
                    LevelChunk chunk = mc.level.getChunkSource().getChunkNow(x, z);
                    // Only chunks that are loaded and not empty are asked about.
                    if (chunk != null && !chunk.isEmpty()) {
                        seen.put(key(x, z), (Integer) chunkColony.invoke(null, chunk));
                    }
                }
            }
        }

        for (Map.Entry<Long, Integer> chunk : seen.entrySet()) {
            // A null colony id throws NullPointerException on unboxing, which counts as a failed
            // look.
            int colony = chunk.getValue();
            // A colony this player may not see is treated as no colony.
            if (colony != NO_COLONY
                    && !shown.computeIfAbsent(colony, id -> shows(manager, id, dimension, mc.player))) {
                colony = NO_COLONY;
            }
            hand(dimension, known, chunk.getKey(), colony);
        }

        // An iterator, so entries can be removed while walking known. known only holds chunks
        // handed a colony other than NO_COLONY.
        for (Iterator<Map.Entry<Long, Integer>> it = known.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Long, Integer> chunk = it.next();
            if (seen.containsKey(chunk.getKey())) {
                continue;
            }

            // No longer seen. Without the claim map the chunk may just have unloaded, so a colony that is still
            // shown keeps it; otherwise it is taken off the map.
            long at = chunk.getKey();
            // With the claim map, a chunk missing from it is unclaimed.
            if (claimData == null
                    && shown.computeIfAbsent(chunk.getValue(), id -> shows(manager, id, dimension, mc.player))) {
                claim(dimension, (int) (at >> 32), (int) at, chunk.getValue());
            } else {
                Claims.updated(dimension, (int) (at >> 32), (int) at, Colony.class, null, false);
                it.remove();
            }
        }
    }

    /**
     * Records a chunk's colony, or the end of it, in both the table and the map.
     */
    private static void hand(ResourceKey<Level> dimension, Map<Long, Integer> known, long at, int colony) {
        // The high half is x; the int cast keeps the low half as z, sign included.
        int x = (int) (at >> 32);
        int z = (int) at;
        if (colony == NO_COLONY) {
            // Only a chunk handed before is cleared, so a chunk that was never ours sends nothing
            // to the map.
            if (known.remove(at) != null) {
                Claims.updated(dimension, x, z, Colony.class, null, false);
            }
            return;
        }

        claim(dimension, x, z, colony);
        known.put(at, colony);
    }

    /**
     * Paints a chunk for its colony, unless the map already has it for that colony or for another kind of owner.
     */
    private static void claim(ResourceKey<Level> dimension, int x, int z, int colony) {
        Claims.Owner now = Claims.owner(dimension, x, z);
        // && binds tighter than ||, so this paints only an unowned chunk or one held by a colony
        // with another id.
        if (now == null || now instanceof Colony other && other.id() != colony) {
            Claims.updated(dimension, x, z, Colony.class, new Colony(dimension, colony), false);
        }
    }

    /** Looks one colony up and asks whether this player may see it, remembering nothing. */
    private static boolean shows(Object manager, int colony, ResourceKey<Level> dimension, Player player) {
        try {
            Object view = colonyView.invoke(manager, colony, dimension);
            // A null from hasPermission fails the Boolean unboxing and lands in the catch, which
            // hides the colony.
            return view != null && (Boolean) hasPermission.invoke(colonyPermissions.invoke(view), player, mapBorder);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Selvevel.LOGGER.debug("MineColonies couldn't give a colony", e);
            // A colony we cannot ask about is hidden.
            return false;
        }
    }

    /**
     * Packs a chunk's coordinates into one long: x in the high half, z in the low.
     */
    private static long key(int chunkX, int chunkZ) {
        // The mask stops a negative z from sign-extending over x. key(1, -1) is
        // 0x00000001FFFFFFFF; without the mask the result would be -1.
        return (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
    }

    /**
     * Equal by dimension and id, which is what claim() compares before repainting.
     */
    public record Colony(ResourceKey<Level> dimension, int id) implements Claims.Owner {
        /**
         * The colony as its name and its team's colour, empty once it is gone or hidden, or null when it can't be
         * asked.
         */
        @Override
        public @Nullable Optional<Claims.Claim> look() {
            Minecraft mc = Minecraft.getInstance();
            // null means the colony can't be asked now. An empty Optional means it is gone or
            // hidden.
            if (!available() || mc.player == null) {
                return null;
            }

            try {
                Object view = colonyView.invoke(managerInstance.invoke(null), id, dimension);
                if (view == null || !(Boolean) hasPermission.invoke(colonyPermissions.invoke(view), mc.player, mapBorder)) {
                    // Gone, or not to be shown to this player.
                    return Optional.empty();
                }

                // The team formatting's colour, as RGB.
                TextColor colour = colonyColour.invoke(view) instanceof ChatFormatting team
                        ? TextColor.fromLegacyFormat(team) : null;
                String name = colonyName.invoke(view) instanceof String s ? s : "";
                return Optional.of(new Claims.Claim(this, colour == null ? 0xFFFFFF : colour.getValue() & 0xFFFFFF, name, false, true));
            } catch (InvocationTargetException e) {
                Selvevel.LOGGER.debug("MineColonies couldn't give a colony", e);
                return null;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                fail(e);
                return null;
            }
        }
    }

    /** Whether the lookup has been tried, and whether MineColonies can't be read; once failed, we never ask again. */
    private static boolean started;

    private static boolean failed;

    private static void fail(Throwable e) {
        if (!failed) {
            failed = true;
            Selvevel.LOGGER.warn("Couldn't read MineColonies' colonies; their land won't show on the map", e);
        }
    }

    private MineColonies() {
    }
}
