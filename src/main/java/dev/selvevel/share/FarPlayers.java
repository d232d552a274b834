package dev.selvevel.share;

import dev.selvevel.Selvevel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Sends the players with Selvevel the locations of other players from any distance, not only of the
 * ones near enough for the game to show.
 *
 * <p>You may decide to disable this with the <b>far-players</b> key in
 * {@code config/selvevel-server.properties}. Possible values are:
 *
 * <pre>
 *   team     - the players in their FTB Teams party or Open Parties and Claims party (default)
 *   everyone - every player on the server
 *   off      - no one
 * </pre>
 *
 * <p>Team needs FTB Teams or Open Parties and Claims installed, and will do nothing if neither is,
 * or if a player isn't in a party.
 *
 * <p>Nothing is sent while {@code radar-allowed} is false, or for a player in a dimension the map
 * is off in.
 */
public final class FarPlayers {

    private static final String KEY = "far-players";

    /**
     * Starts with a blank line so the block stays apart from whatever the file already ends with
     * when it is appended.
     */
    private static final String ABOUT = """

        # Players with Selvevel see these players on their map and minimap from any distance, not only
        # the ones near enough for the game to show:
        #   team     - the players in their FTB Teams party or Open Parties and Claims party (default)
        #   everyone - every player on the server
        #   off      - no one
        # Nothing is shown while radar-allowed is false, or of a player in a dimension the map is off in.
        """;

    /** How often the clock rings: the positions are polled on the server thread every ring. */
    private static final long EVERY_MS = 250;

    /** How many sends pass before the set is sent again whether or not it changed. */
    private static final int AGAIN = 40;

    /** The one running, or null when none is. */
    private static volatile @Nullable FarPlayers running;

    /** Whose locations each player with Selvevel is sent. */
    public enum Who {
        OFF, TEAM, EVERYONE;

        /**
         * The lower-case name is the value written in and matched against the config file.
         */
        String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final MinecraftServer server;
    private final Who who;
    /** What teams to ask about; only when showing teams, and only those installed. */
    private final List<Teams> teams;
    /** Each listener with the bytes last sent to it, so an unchanged set is not sent again. */
    private final Map<UUID, byte[]> listeners = new HashMap<>();
    /**
     * True from the moment a task is queued on the server until that task starts, so that at most
     * one is queued at a time.
     */
    private final AtomicBoolean waiting = new AtomicBoolean();
    /**
     * Counts the sends on the server thread. At 250 ms a ring, AGAIN = 40 forces a full resend
     * about every 10 seconds.
     */
    private int sends;
    private final Thread clock;
    /**
     * Volatile because it is set by whoever stops the server and read by the clock thread and by
     * queued server tasks.
     */
    private volatile boolean stopped;

    private FarPlayers(final MinecraftServer server, final Who who) {
        this.server = server;
        this.who = who;
        // Team sources are only looked up when they will be used; for everyone and off the list
        // stays empty.
        this.teams = who == Who.TEAM ? Teams.installed() : List.of();
        this.clock = new Thread(this::run, "selvevel-far-players");
        // A daemon, so the clock never keeps the process alive on its own.
        this.clock.setDaemon(true);
    }

    /** Starts telling players about the far players, if the config and the server allow it. */
    static void started(final MinecraftServer server, final Path configFolder,
            final ServerLocks locks) {
        final Who who = load(configFolder);
        if (who == Who.OFF || !locks.radarAllowed()) return;
        final FarPlayers far = new FarPlayers(server, who);
        // With team chosen and no source found, nothing is started and running is left unset.
        if (who == Who.TEAM && far.teams.isEmpty()) {
            Selvevel.LOGGER.info("Selvevel on the server: far-players is team, and neither"
                    + " FTB Teams nor Open Parties and Claims is installed, so players see no one from afar");
            return;
        }
        // Set before the clock starts, so players joining from now on find it.
        running = far;
        far.clock.start();
        Selvevel.LOGGER.info("Selvevel on the server: players with Selvevel see {} from any distance",
                who == Who.EVERYONE ? "everyone" : "their team ("
                        + String.join(", ", far.teams.stream().map(Teams::name).toList()) + ")");
    }

    /** Stops that clock when its server stops. */
    static void stopped(final MinecraftServer server) {
        final FarPlayers far = running;
        // Only the instance belonging to the stopping server is stopped; a stale call for another
        // server leaves this one running.
        if (far == null || far.server != server) return;
        running = null;
        far.stopped = true;
        // Wakes the clock from its sleep, which makes run() return.
        far.clock.interrupt();
    }

    /** Adds a player to those who are sent the far players, while it runs on their server. */
    static void listening(final ServerPlayer player) {
        final FarPlayers far = running;
        if (far != null && far.server == player.level().getServer()) {
            // An empty array never equals a real message, which is at least 5 bytes (1 + 2 for the
            // empty string + 2 for the count). So the first send always goes out.
            far.listeners.put(player.getUUID(), new byte[0]);
        }
    }

    /**
     * Reads {@code far-players} from the config, adding it to the file if it is missing. Off when it
     * cannot be read or is not a setting we know.
     */
    static Who load(final Path configFolder) {
        final Path file = configFolder.resolve("selvevel-server.properties");
        final Properties properties = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException | IllegalArgumentException e) {
                Selvevel.LOGGER.warn("Couldn't read {} in {}; players see no one from afar until it can be read",
                        KEY, file, e);
                return Who.OFF;
            }
        }
        // A missing key is written with the default, keeping the file's existing text in front of
        // it. A write failure is only logged, and team is still used.
        if (!properties.containsKey(KEY)) {
            try {
                Files.createDirectories(configFolder);
                Files.writeString(file, (Files.exists(file)
                        ? Files.readString(file, StandardCharsets.UTF_8) : "") + ABOUT
                        + KEY + "=" + Who.TEAM.key() + "\n", StandardCharsets.UTF_8);
            } catch (IOException e) {
                Selvevel.LOGGER.warn("Couldn't add {} to {}", KEY, file, e);
            }
        }
        // Trimmed and lower-cased, so " Team " reads as team.
        final String text = properties.getProperty(KEY, Who.TEAM.key()).trim()
                .toLowerCase(Locale.ROOT);
        for (final Who who : Who.values()) {
            if (who.key().equals(text)) return who;
        }
        Selvevel.LOGGER.warn("{} in {} is {}, which is none of team, everyone and off;"
                + " players see no one from afar", KEY, file, text);
        return Who.OFF;
    }

    private void run() {
        while (!stopped) {
            try {
                // Sleeping first means the first send comes one ring after the start.
                Thread.sleep(EVERY_MS);
            } catch (InterruptedException e) {
                return;
            }
            // One ring in flight at a time: a busy server does not get several piled up.
            if (waiting.compareAndSet(false, true)) {
                server.execute(() -> {
                    // Cleared before sending, so the clock can queue the next ring while this one
                    // runs.
                    waiting.set(false);
                    // A task queued before the stop may still run afterwards; it must send
                    // nothing.
                    if (!stopped) send();
                });
            }
        }
    }

    /** On the server thread: tells each player the locations they would see. */
    private void send() {
        if (listeners.isEmpty()) return;
        final List<ServerPlayer> online = server.getPlayerList().getPlayers();
        // Players who have left are sent no more.
        listeners.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
        if (listeners.isEmpty()) return;
        final boolean again = ++sends % AGAIN == 0;
        // One look for everybody: the teams of every player, fetched once.
        final Map<UUID, Object[]> shares = new HashMap<>();
        final Map<UUID, Object[]> receives = new HashMap<>();
        // For everyone the two maps stay empty and are never read, because the check below
        // short-circuits.
        if (this.who == Who.TEAM) {
            for (final ServerPlayer player : online) {
                // Both arrays are indexed like the teams list, so that together() compares one
                // source's team with the same source's team.
                final Object[] shared = new Object[teams.size()];
                final Object[] received = new Object[teams.size()];
                for (int i = 0; i < shared.length; i++) {
                    final Teams mod = teams.get(i);
                    final Object team = mod.team(server, player);
                    // A team id is kept only when this player agrees to be shown; otherwise the
                    // slot is null and can never match.
                    shared[i] = team != null && mod.shares(server, player) ? team : null;
                    received[i] = team != null && mod.receives(server, player) ? team : null;
                }
                shares.put(player.getUUID(), shared);
                receives.put(player.getUUID(), received);
            }
        }
        for (final Map.Entry<UUID, byte[]> listener : listeners.entrySet()) {
            // Never null here, since players who left were removed above.
            final ServerPlayer player = server.getPlayerList().getPlayer(listener.getKey());
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeByte(6);
                out.writeUTF("");
                // Who this player sees: the others outside dimensions the map is off in, and for team
                // only those sharing a team with them.
                final List<ServerPlayer> seen = new ArrayList<>();
                for (final ServerPlayer other : online) {
                    if (other == player) continue;
                    // Only the other player's dimension is checked here, not the listener's.
                    if (ShareServer.mapOff(other.level())) continue;
                    if (this.who == Who.EVERYONE
                            || together(receives.get(player.getUUID()), shares.get(other.getUUID()))) {
                        seen.add(other);
                    }
                }
                // The count and the loop share the same cap of 65535, so the count written always
                // matches the entries that follow.
                out.writeShort(Math.min(seen.size(), 65535));
                for (int i = 0; i < Math.min(seen.size(), 65535); i++) {
                    final ServerPlayer other = seen.get(i);
                    out.writeLong(other.getUUID().getMostSignificantBits());
                    out.writeLong(other.getUUID().getLeastSignificantBits());
                    // Each entry is 16 bytes of UUID, the dimension as modified UTF (2-byte length
                    // plus text), then 12 bytes of block position.
                    out.writeUTF(other.level().dimension().identifier().toString());
                    out.writeInt(other.blockPosition().getX());
                    out.writeInt(other.blockPosition().getY());
                    out.writeInt(other.blockPosition().getZ());
                }
            } catch (final IOException e) {
                // A ByteArrayOutputStream does not fail on write, so this only satisfies the
                // checked signature.
                throw new UncheckedIOException(e);
            }
            final byte[] message = bytes.toByteArray();
            // Sent when it differs from the last bytes sent to this player, or on every AGAIN-th
            // send regardless.
            if (again || !Arrays.equals(message, listener.getValue())) {
                listener.setValue(message);
                ShareProtocol.send(player, message);
            }
        }
    }

    /** True when one of the team pairs is the same team both are willing to show and see. */
    private static boolean together(final Object[] receives, final Object[] shares) {
        for (int i = 0; i < receives.length; i++) {
            // A null slot never matches. Equality of the ids stands for being in the same party of
            // that source.
            if (receives[i] != null && receives[i].equals(shares[i])) return true;
        }
        return false;
    }

    /**
     * A source of team membership, found by name. One that fails is read no more, and the ones that
     * remain carry on.
     */
    private abstract static class Teams {

        /**
         * Once set it is never cleared, so a source that fails stays off until the server
         * restarts.
         */
        private boolean failed;

        /** The ones installed; absent ones are skipped silently, a broken one is warned of. */
        static List<Teams> installed() {
            final List<Teams> found = new ArrayList<>();
            // Sources are tried in this order, and that order fixes the slot each one takes in the
            // arrays in send().
            for (final Teams mod : List.of(new FtbTeams(), new OpenParties())) {
                try {
                    mod.lookUp();
                    found.add(mod);
                } catch (final ClassNotFoundException absent) {
                    // Not installed: nothing to read from.
                } catch (final ReflectiveOperationException | LinkageError e) {
                    Selvevel.LOGGER.warn("Couldn't read teams from {}; its players see no one from afar through it",
                            mod.name(), e);
                }
            }
            return found;
        }

        abstract String name();

        /** Finds the interface; not installed reads as {@link ClassNotFoundException}. */
        abstract void lookUp() throws ReflectiveOperationException;

        /** The team the player is in, or null when they are in none. */
        abstract @Nullable Object teamOf(MinecraftServer server, ServerPlayer player)
                throws ReflectiveOperationException;

        /** Whether the player is to be shown to their team; yes unless a source says otherwise. */
        boolean sharesOf(final MinecraftServer server, final ServerPlayer player)
                throws ReflectiveOperationException {
            return true;
        }

        /** Whether the player receives locations from their team at all. */
        boolean receivesOf(final MinecraftServer server, final ServerPlayer player)
                throws ReflectiveOperationException {
            return true;
        }

        /** The team, calling the interface below guarded; a failure switches this source off. */
        final @Nullable Object team(final MinecraftServer server, final ServerPlayer player) {
            try {
                return failed ? null : teamOf(server, player);
            } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
                fail(e);
                return null;
            }
        }

        /** Whether to show the player to their team, guarded the same way the team is. */
        final boolean shares(final MinecraftServer server, final ServerPlayer player) {
            try {
                return !failed && sharesOf(server, player);
            } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
                fail(e);
                return false;
            }
        }

        /** Whether the player receives locations at all, guarded like the rest. */
        final boolean receives(final MinecraftServer server, final ServerPlayer player) {
            try {
                return !failed && receivesOf(server, player);
            } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
                fail(e);
                return false;
            }
        }

        private void fail(final Throwable e) {
            failed = true;
            Selvevel.LOGGER.warn("Reading teams from {} failed; its players see no one from afar through it until the server restarts",
                    name(), e);
        }
    }

    /** FTB Teams, found by name; a player's team counts only when it is a party. */
    private static final class FtbTeams extends Teams {

        private Method api;
        private Method manager;
        private Method teamForPlayer;
        private Method isParty;
        private Method id;

        @Override
        String name() {
            return "FTB Teams";
        }

        @Override
        void lookUp() throws ReflectiveOperationException {
            final String api = "dev.ftb.mods.ftbteams.api.";
            // A static method, so it is invoked further down with a null receiver.
            this.api = Class.forName(api + "FTBTeamsAPI").getMethod("api");
            this.manager = Class.forName(api + "FTBTeamsAPI$API").getMethod("getManager");
            this.teamForPlayer = Class.forName(api + "TeamManager").getMethod("getTeamForPlayerID",
                    UUID.class);
            final Class<?> team = Class.forName(api + "Team");
            this.isParty = team.getMethod("isPartyTeam");
            this.id = team.getMethod("getId");
        }

        @Override
        @Nullable Object teamOf(final MinecraftServer server, final ServerPlayer player)
                throws ReflectiveOperationException {
            @SuppressWarnings("unchecked")
            final Optional<Object> team = (Optional<Object>) teamForPlayer.invoke(
                    manager.invoke(api.invoke(null)), player.getUUID());
            final Object found = team.orElse(null);
            // Teams that are not parties give null, so only party members are matched. The id is
            // returned rather than the team object, and equality is judged on that id.
            return found != null && (boolean) isParty.invoke(found) ? id.invoke(found) : null;
        }
    }

    /**
     * Open Parties and Claims, its party manager and its per-player configuration found by name. A
     * player is shown to their party only with their share option on, and sees their party only with
     * their receive option on.
     */
    private static final class OpenParties extends Teams {

        private Method serverApi;
        private Method partyManager;
        private Method partyByMember;
        private Method partyId;
        private Method playerConfigs;
        private Method loadedConfig;
        private Method effective;
        private Object shareOption;
        private Object receiveOption;

        @Override
        String name() {
            return "Open Parties and Claims";
        }

        @Override
        void lookUp() throws ReflectiveOperationException {
            final String pac = "xaero.pac.common.server.";
            final Class<?> api = Class.forName(pac + "api.OpenPACServerAPI");
            // Static, taking the server; invoked with a null receiver.
            this.serverApi = api.getMethod("get", MinecraftServer.class);
            this.partyManager = api.getMethod("getPartyManager");
            this.partyByMember = Class.forName(pac + "parties.party.api.IPartyManagerAPI")
                    .getMethod("getPartyByMember", UUID.class);
            this.partyId = Class.forName(pac + "parties.party.api.IServerPartyAPI").getMethod("getId");
            this.playerConfigs = api.getMethod("getPlayerConfigs");
            this.loadedConfig = Class.forName(pac
                    + "player.config.api.IPlayerConfigManagerAPI")
                    .getMethod("getLoadedConfig", UUID.class);
            this.effective = Class.forName(pac
                    + "player.config.api.IPlayerConfigAPI")
                    .getMethod("getEffective", Class.forName(pac
                            + "player.config.api.IPlayerConfigOptionSpecAPI"));
            final Class<?> options = Class.forName(pac + "player.config.api.PlayerConfigOptions");
            this.shareOption = options.getField("SHARE_LOCATION_WITH_PARTY").get(null);
            this.receiveOption = options.getField("RECEIVE_LOCATIONS_FROM_PARTY").get(null);
        }

        @Override
        @Nullable Object teamOf(final MinecraftServer server, final ServerPlayer player)
                throws ReflectiveOperationException {
            final Object party = partyByMember.invoke(
                    partyManager.invoke(serverApi.invoke(null, server)), player.getUUID());
            return party == null ? null : partyId.invoke(party);
        }

        @Override
        boolean sharesOf(final MinecraftServer server, final ServerPlayer player)
                throws ReflectiveOperationException {
            // The config is looked up again for each option, so a team player costs two lookups
            // per send.
            return option(server, player, shareOption);
        }

        @Override
        boolean receivesOf(final MinecraftServer server, final ServerPlayer player)
                throws ReflectiveOperationException {
            return option(server, player, receiveOption);
        }

        private boolean option(final MinecraftServer server, final ServerPlayer player,
                final Object option) throws ReflectiveOperationException {
            final Object config = loadedConfig.invoke(
                    playerConfigs.invoke(serverApi.invoke(null, server)), player.getUUID());
            // A player with no loaded config, or with any value other than Boolean.TRUE, counts as
            // the option being off.
            return config != null && Boolean.TRUE.equals(effective.invoke(config, option));
        }
    }
}
