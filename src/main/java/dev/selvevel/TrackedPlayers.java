package dev.selvevel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

import org.jspecify.annotations.Nullable;

/**
 * Where players are, according to Xaero's and to the server.
 *
 * <p>These are only last known positions. Players that aren't loaded are drawn as separate
 * {@link RemotePlayer} stand-ins.
 */
public final class TrackedPlayers {
    /** Just where a player is last known to be. */
    private record Tracked(double x, double y, double z, String dimension) {}

    /**
     * Positions from tag messages, keyed by player UUID. A player may also be in FROM_SELVEVEL;
     * when both hold one, unloaded() uses the FROM_SELVEVEL position.
     */
    private static final Map<UUID, Tracked> PLAYERS = new HashMap<>();
    /** Players the server reports over our own channel. */
    private static final Map<UUID, Tracked> FROM_SELVEVEL = new HashMap<>();
    /** Stand-ins we've already built, so we draw the same ones instead of a new one each pass. */
    private static final Map<UUID, RemotePlayer> STAND_INS = new HashMap<>();
    /**
     * The level the cached RemotePlayers were built with. It is null before first use and after
     * clear().
     */
    private static @Nullable ClientLevel standInLevel;

    private TrackedPlayers() {}

    /** Records or drops one tracked player, from a Xaero's message. */
    static void update(CompoundTag tag) {
        // A message with no usable UUID is ignored.
        UUID id = uuid(tag);
        if (id == null) {
            return;
        }
        // A missing "r" counts as an update, not a removal.
        boolean removed = tag.getBooleanOr("r", false);
        if (removed) {
            PLAYERS.remove(id);
            // The cached RemotePlayer stays while the server channel still reports this player.
            if (!FROM_SELVEVEL.containsKey(id)) {
                STAND_INS.remove(id);
            }
        } else {
            // Missing coordinates read as 0.
            PLAYERS.put(id, new Tracked(tag.getDoubleOr("x", 0), tag.getDoubleOr("y", 0),
                    tag.getDoubleOr("z", 0), tag.getStringOr("d", "")));
        }
    }

    private static @Nullable UUID uuid(CompoundTag tag) {
        // The id may come as four ints or as two longs. Any other length gives null.
        int[] ints = tag.getIntArray("i").orElse(new int[0]);
        long[] longs = tag.getLongArray("i").orElse(new long[0]);
        if (ints.length == 4) {
            return UUIDUtil.uuidFromIntArray(ints);
        }
        if (longs.length == 2) {
            return new UUID(longs[0], longs[1]);
        }
        return null;
    }

    /** Replaces the list from the server's position message — the server sends the whole set, not only the ones that changed. */
    public static void fromSelvevel(byte[] message) {
        Map<UUID, Tracked> named = new HashMap<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            // The leading byte and string are read only to get past them.
            in.readUnsignedByte();
            in.readUTF();
            // The count is an unsigned short, so at most 65535 entries. A message cut short throws
            // EOFException and lands in the catch.
            for (int count = in.readUnsignedShort(); count > 0; count--) {
                UUID id = new UUID(in.readLong(), in.readLong());
                String dimension = in.readUTF();
                // Block coordinates off the wire; centre them on the block, not on its corner.
                named.put(id, new Tracked(in.readInt() + 0.5, in.readInt(), in.readInt() + 0.5, dimension));
            }
        } catch (IOException e) {
            // The previous set stays in place, because the new map is applied only after the whole
            // message has parsed.
            Selvevel.LOGGER.warn("Couldn't read where the server says players are", e);
            return;
        }
        FROM_SELVEVEL.clear();
        FROM_SELVEVEL.putAll(named);
        // Drop cached RemotePlayers for players that neither source reports any more.
        STAND_INS.keySet().removeIf(id -> !FROM_SELVEVEL.containsKey(id) && !PLAYERS.containsKey(id));
    }

    /** Whether this is a player we track, so it should not draw the usual way as well. */
    public static boolean tracks(Entity entity) {
        return entity instanceof Player
                && (FROM_SELVEVEL.containsKey(entity.getUUID()) || PLAYERS.containsKey(entity.getUUID()));
    }

    /** The players the server reports, in any dimension. */
    public static Set<UUID> fromSelvevel() {
        // An immutable copy, so later messages don't change what the caller holds.
        return Set.copyOf(FROM_SELVEVEL.keySet());
    }

    /** Drops what we got from Xaero's, keeping stand-ins the server still reports. */
    static void clearXaero() {
        PLAYERS.clear();
        STAND_INS.keySet().removeIf(id -> !FROM_SELVEVEL.containsKey(id));
    }

    public static void clear() {
        PLAYERS.clear();
        FROM_SELVEVEL.clear();
        STAND_INS.clear();
        standInLevel = null;
    }

    /**
     * Where the tracked players need drawing, for one world we're viewing.
     *
     * <p>These only matter past the render distance — the ones that are loaded are
     * rendered already. And not ourselves, nor players in other dimensions.
     */
    public static List<RemotePlayer> unloaded(ClientLevel level) {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        // Without a connection there is no PlayerInfo to build a RemotePlayer from.
        if ((PLAYERS.isEmpty() && FROM_SELVEVEL.isEmpty()) || connection == null || mc.player == null) {
            return List.of();
        }
        if (standInLevel != level) {
            // The stand-ins are full Entitys, and they carry the level that made them; they
            // can't move between worlds.
            STAND_INS.clear();
            standInLevel = level;
        }
        String dimension = level.dimension().identifier().toString();
        List<RemotePlayer> out = new ArrayList<>();
        // Merge without copying when the server set is empty. Otherwise putAll runs last, so a
        // server position wins over a tag position for the same id.
        Map<UUID, Tracked> players = PLAYERS;
        if (!FROM_SELVEVEL.isEmpty()) {
            players = new HashMap<>(PLAYERS);
            players.putAll(FROM_SELVEVEL);
        }
        for (Map.Entry<UUID, Tracked> e : players.entrySet()) {
            UUID id = e.getKey();
            Tracked tracked = e.getValue();
            // Skip ourselves, players in other dimensions, and players the level already has
            // loaded.
            if (id.equals(mc.player.getUUID()) || !tracked.dimension().equals(dimension)
                    || level.getPlayerByUUID(id) != null) {
                continue;
            }
            PlayerInfo info = connection.getPlayerInfo(id);
            // A RemotePlayer needs the tab-list profile. Spectators are hidden unless we are
            // spectating too.
            if (info == null || (info.getGameMode() == GameType.SPECTATOR && !mc.player.isSpectator())) {
                continue;
            }
            // Built once per id and level, then only moved.
            RemotePlayer standIn = STAND_INS.computeIfAbsent(id,
                    uuid -> new RemotePlayer(level, info.getProfile()));
            standIn.snapTo(tracked.x(), tracked.y(), tracked.z());
            out.add(standIn);
        }
        return out;
    }
}
