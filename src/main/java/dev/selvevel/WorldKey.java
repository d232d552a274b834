package dev.selvevel;

import dev.selvevel.mixin.BiomeManagerAccessor;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

/**
 * Works out the folder name, under "selvevel" in the game directory, that holds the current world's
 * map. A singleplayer save is keyed by its save folder. A server world is keyed by its address
 * plus either the level ID the server sent or the biome zoom seed.
 */
public final class WorldKey {
    // How long a level waits for the server's level ID: before the server has
    // sent any this session, and after it has.
    private static final long FIRST_WAIT_MS = 3000;
    private static final long LATER_WAIT_MS = 1000;
    // Tests: never stop waiting for a level ID that is expected.
    public static volatile boolean waitForIdsForever;
    // Tests: give no world key at all.
    public static volatile boolean unknownForTests;

    private static final String SAVE_ID = "selvevel-world-id.txt";

    // The file in a singleplayer map folder that holds the ID of the save the
    // folder was made for.
    private static final String FOLDER_ID = "save-id.txt";

    // What is known of a level's name from the server.
    private static final class Naming {
        @Nullable Integer id;
        /**
         * The wait for a level ID is timed from when the level was first asked for or first given
         * an ID.
         */
        final long since = System.currentTimeMillis();
        // The name the map is being run under. Filled in the first time the level
        // is asked for (see current), and from then on the level keeps that name no
        // matter what the server sends later.
        boolean decided;
        @Nullable Integer named;
    }

    /**
     * Weak keys let a level's entry go once nothing else holds the level; onJoinOrLeave also
     * clears it.
     */
    private static final Map<ClientLevel, Naming> LEVELS = new WeakHashMap<>();

    // The last level ID this session's server sent, and whether a folder of its
    // ID-named worlds already exists.
    private static @Nullable Integer lastId;
    private static @Nullable Boolean namedBefore;

    // This session's server has been seen not to name the worlds it sends.
    private static boolean silent;
    /**
     * A cache of the last answer. It is compared by identity to the server, entry and level, so it
     * is not cleared on join or leave.
     */
    private static @Nullable Last last;

    // The realm each server list entry stands for; see realmEntry.
    private static final Map<ServerData, Long> REALMS = Collections.synchronizedMap(new WeakHashMap<>());

    private WorldKey() {
    }

    public static @Nullable String current() {
        return current(Minecraft.getInstance().level);
    }

    /**
     * Null while a level ID is still expected, with no level or server, or in tests. Once a level
     * is decided, later IDs never change its key.
     */
    public static @Nullable String current(@Nullable ClientLevel level) {
        if (unknownForTests) return null;

        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        if (server != null) {
            // Reuse the last key while the same server is running.
            Last seen = last;
            if (seen != null && seen.matches(server, null, null, false, null)) return seen.key;
            String key = singleplayerKey(server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize());
            last = new Last(new WeakReference<>(server), null, null, false, null, key);
            return key;
        }

        ServerData data = mc.getCurrentServer();
        if (data != null && level != null) {
            Naming naming = LEVELS.computeIfAbsent(level, l -> new Naming());

            // Give the server time to send a level ID before the level is named.
            if (!naming.decided) {
                if (naming.id == null && expectingId(naming, data)) return null;
                naming.decided = true;
                // A level given no ID of its own in time takes the last ID this session's server
                // sent; with none at all it is named by its seed.
                naming.named = naming.id != null ? naming.id : lastId;
            }
            Integer id = naming.named;

            boolean realm = isRealm(data);
            Last seen = last;
            // The address, realm flag and ID are compared too, so editing the server entry gives a
            // fresh key.
            if (seen != null && seen.matches(data, level, data.ip, realm, id)) return seen.key;

            String address = address(data);
            String key = id != null ? idKey(address, id) : seedKey(address, level);

            // A realm's map was kept under its address before; move it under the
            // realm's ID, or keep using it where it is if that fails.
            if (REALMS.containsKey(data)) {
                String old = key("realms", data.ip);
                String oldKey = id != null ? idKey(old, id) : seedKey(old, level);
                if (!adoptAddressFolder(key, oldKey)) {
                    REALMS.remove(data);
                    key = oldKey;
                }
            }
            last = new Last(new WeakReference<>(data), new WeakReference<>(level), data.ip, realm, id, key);
            return key;
        }
        return null;
    }

    // A singleplayer world's map folder is named after its save folder. If that
    // folder was claimed for another save, the save's own ID is added to the name.
    private static String singleplayerKey(Path save) {
        String key = key("singleplayer", save.getFileName().toString());
        Path folder = folder(key);
        try {
            String id = saveId(save);
            // For example "singleplayer-world_1-1a2b3c4d-5e6f7a8b", the last part being 8 hex
            // digits of the save ID's hash.
            String own = key + "-" + hash("save:" + id);
            // Checked first, so a save that once had to take its own folder keeps using it.
            if (Files.isDirectory(folder(own))) return own;

            Path claim = folder.resolve(FOLDER_ID);
            if (Files.isRegularFile(claim)) {
                String owner = Files.readString(claim, StandardCharsets.UTF_8).strip();
                if (owner.equals(id)) return key;
                // The plain folder belongs to another save with the same folder name.
                Files.createDirectories(folder(own));
                return own;
            }
            // Claim the folder for this save.
            Files.createDirectories(folder);
            Files.writeString(claim, id, StandardCharsets.UTF_8);
            return key;
        } catch (IOException e) {
            Selvevel.LOGGER.warn("Couldn't tell whether this save's map folder {} was made for it; using it", key, e);
            return key;
        }
    }

    // The save's own ID, kept in the save and made up the first time it is asked for.
    private static String saveId(Path dir) throws IOException {
        Path file = dir.resolve(SAVE_ID);
        if (Files.isRegularFile(file)) {
            String id = Files.readString(file, StandardCharsets.UTF_8).strip();
            // An empty ID file is overwritten with a new ID.
            if (!id.isEmpty()) return id;
        }
        String id = UUID.randomUUID().toString();
        Files.writeString(file, id, StandardCharsets.UTF_8);
        return id;
    }

    // The last key handed out and what it was worked out from.
    private record Last(WeakReference<Object> source, @Nullable WeakReference<ClientLevel> level,
                        @Nullable String ip, boolean realm, @Nullable Integer id, String key) {
        boolean matches(Object source, @Nullable ClientLevel level, @Nullable String ip, boolean realm, @Nullable Integer id) {
            // A reference whose target was collected yields null and never matches. A null level
            // matches only a Last made without one.
            return this.source.get() == source
                    && (this.level == null ? level == null : this.level.get() == level)
                    && Objects.equals(this.ip, ip)
                    && this.realm == realm
                    && Objects.equals(this.id, id);
        }
    }

    // Whether the level is still waiting for the name it will be kept under.
    public static boolean waiting(@Nullable ClientLevel level) {
        Naming naming = level == null ? null : LEVELS.get(level);
        return naming != null && !naming.decided;
    }

    private static boolean expectingId(Naming naming, ServerData data) {
        // No wait when the server is known to be silent. There is also no wait when nothing hints
        // that it names worlds: no ID yet this session, no channel for IDs, and no ID-named folder
        // from before.
        if (silent || (lastId == null && !XaeroChannels.serverMayNameWorlds() && !namedBefore(data))) return false;
        // 3000 ms before the first ID of the session, 1000 ms after it.
        if (waitForIdsForever || System.currentTimeMillis() - naming.since < (lastId == null ? FIRST_WAIT_MS : LATER_WAIT_MS)) return true;

        // Out of time: a server that never sent an ID is not waited on again this session.
        if (lastId == null) {
            silent = true;
            Selvevel.LOGGER.info("The server sent no level ID, so its world is named by its seed");
        }
        return false;
    }

    // Whether a folder of this server's ID-named worlds already exists; looked up
    // once per session.
    private static boolean namedBefore(ServerData data) {
        if (namedBefore == null) {
            String named = idPrefix(data);
            try (Stream<Path> worlds = Files.list(Minecraft.getInstance().gameDirectory.toPath().resolve("selvevel"))) {
                namedBefore = worlds.anyMatch(world -> world.getFileName().toString().startsWith(named));
            } catch (IOException e) {
                // This includes a missing "selvevel" folder, since Files.list throws an IOException
                // there.
                namedBefore = false;
            }
        }
        return namedBefore;
    }

    // A realm known by its ID is keyed by it; any other entry by its address.
    private static String address(ServerData data) {
        Long realm = REALMS.get(data);
        return realm != null ? key("realm", Long.toString(realm)) : key(isRealm(data) ? "realms" : "server", data.ip);
    }

    // Moves a realm's map from its address folder to its ID folder. False if the
    // move failed and the old folder stays in use.
    private static boolean adoptAddressFolder(String key, String old) {
        Path target = folder(key);
        Path source = folder(old);
        // True with nothing to move: either the ID folder already exists or there is no address
        // folder.
        if (!Files.exists(target) && Files.isDirectory(source)) {
            try {
                Files.move(source, target);
                Selvevel.LOGGER.info("This realm's map moved from {} to {}, named by the realm instead of its address", old, key);
                return true;
            } catch (IOException e) {
                Selvevel.LOGGER.warn("Couldn't move this realm's map from {} to {}; using it where it is", old, key, e);
                return false;
            }
        }
        return true;
    }

    private static String idPrefix(ServerData data) {
        return address(data) + "-id-";
    }

    private static String idKey(String address, int id) {
        // Always 8 lowercase hex digits, e.g. id 255 gives "-id-000000ff".
        return address + "-id-" + HexFormat.of().toHexDigits(id);
    }

    // Names a world by its biome zoom seed when the server gives no level ID.
    private static String seedKey(String address, ClientLevel level) {
        // The seed is a long, so this gives 16 hex digits.
        return address + "-world-" + HexFormat.of().toHexDigits(((BiomeManagerAccessor) level.getBiomeManager()).selvevel$biomeZoomSeed());
    }

    // Called when the server sends a level ID for the current world.
    public static void serverLevelId(int id) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        ServerData data = mc.getCurrentServer();
        // Singleplayer keys never use level IDs.
        if (level == null || data == null || mc.getSingleplayerServer() != null) return;
        // Make its map's folder now.
        try {
            // The folder makes namedBefore true on later sessions even if no map is saved in it.
            // A realm's map still kept under its address is left for current to move there.
            if (!REALMS.containsKey(data) || !Files.isDirectory(folder(idKey(key("realms", data.ip), id)))) {
                Files.createDirectories(folder(idKey(address(data), id)));
            }
        } catch (IOException e) {
            Selvevel.LOGGER.warn("Couldn't make the folder for this server's world {}", HexFormat.of().toHexDigits(id), e);
        }
        Naming naming = LEVELS.computeIfAbsent(level, l -> new Naming());
        lastId = id;
        silent = false;
        // A repeat of the level's own ID changes nothing and logs nothing.
        if (Integer.valueOf(id).equals(naming.id)) return;
        naming.id = id;
        if (!naming.decided) Selvevel.LOGGER.info("The server names this world {}", HexFormat.of().toHexDigits(id));
        else if (!Integer.valueOf(id).equals(naming.named)) {
            Selvevel.LOGGER.info("The server named this world {} after its map opened, so the name applies from the next world on", HexFormat.of().toHexDigits(id));
        }
    }

    // Remembers which realm a server list entry stands for.
    public static void realmEntry(ServerData data, long id) {
        REALMS.put(data, id);
    }

    public static boolean isRealm(ServerData data) {
        return data.isRealm();
    }

    // Forgets what was learned about the last server's worlds.
    public static void onJoinOrLeave() {
        // REALMS and the last key are kept across connections.
        LEVELS.clear();
        lastId = null;
        namedBefore = null;
        silent = false;
    }

    public static Path folder(String key) {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("selvevel").resolve(key);
    }

    public static String key(String kind, String identity) {
        // The hash is of the unsanitized identity, so "a b" and "a_b" share a readable part but
        // get different keys.
        return kind + "-" + sanitize(identity) + "-" + hash(kind + ":" + identity);
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            // Only the first 4 bytes are used: 8 hex characters.
            return HexFormat.of().formatHex(digest, 0, 4);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sanitize(String name) {
        // Each run of other characters becomes one underscore, e.g. "My World!" gives "my_world_".
        String cleaned = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "_");
        return cleaned.isEmpty() ? "unnamed" : cleaned;
    }

}
