package dev.selvevel.waypoint;

import dev.selvevel.Selvevel;
import dev.selvevel.WorldKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

/**
 * Reads waypoints out of Xaero's Minimap files so a player who already keeps
 * waypoints there can bring them over without typing them again.
 */
public final class XaeroImport {
    /** Xaero's death marker names, as stored in the file and as lang keys. */
    private static final Map<String, String> XAERO_NAMES = Map.of(
        "gui.xaero_deathpoint", "Latest Death",
        "gui.xaero_deathpoint_old", "Old Death");

    /**
     * Imported names are cut to this many characters after they are made chat-safe.
     */
    private static final int MAX_NAME = 32;
    /** The world border. */
    private static final int MAX_HORIZONTAL = 30_000_000;
    /**
     * Waypoints whose height is further than this from zero, either way, are skipped.
     */
    private static final int MAX_VERTICAL = 4096;

    /** The folder Xaero uses when server waypoints aren't kept apart by address. */
    private static final String SHARED_FOLDER = "Multiplayer_Any Address";

    /**
     * heightKnown is false when Xaero stored the height as "~" and y was filled in from the
     * player's height; missing() then matches at any height.
     */
    public record Entry(Waypoint waypoint, boolean heightKnown) {
    }

    /** One importable set: a single file, or every file of one world id merged. */
    public record World(String id, @Nullable String name, @Nullable String dimension, List<Entry> entries, boolean likely) {
        /**
         * Falls back to the id when the name is null or blank.
         */
        public String label() {
            return name != null && !name.isBlank() ? name : id;
        }
    }

    /** What the player can import: the chosen set, or the worlds to pick from, most likely first. */
    public record Found(List<World> worlds, @Nullable World chosen) {
    }

    private XaeroImport() {
    }

    /** The waypoints found for the current world, or {@code null} when there are none or not in a world. */
    public static @Nullable Found find() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;

        Path base = base(mc);
        IntegratedServer server = mc.getSingleplayerServer();
        try {
            List<String> roots = roots(mc);
            if (roots == null) return null;

            BlockPos spawn = mc.level.getSharedSpawnPos();
            // An arithmetic shift by 6 floors the division by 64, also for negatives: spawn (100,
            // 70, -10) gives "mw1,1,-1".
            String spawnId = "mw" + (spawn.getX() >> 6) + "," + (spawn.getY() >> 6) + "," + (spawn.getZ() >> 6);
            // 64 is used when there is no player yet.
            int height = mc.player != null ? mc.player.getBlockY() : 64;
            return find(base, roots, server != null, spawnId, height);
        } catch (IOException | RuntimeException e) {
            Selvevel.LOGGER.warn("Couldn't read Xaero's Minimap waypoints from {}", base, e);
            return null;
        }
    }

    /** Xaero's folder of worlds: xaero/minimap, or XaeroWaypoints when that is not a directory. */
    private static Path base(Minecraft mc) {
        Path base = mc.gameDirectory.toPath().resolve("xaero").resolve("minimap");
        return Files.isDirectory(base) ? base : mc.gameDirectory.toPath().resolve("XaeroWaypoints");
    }

    /** The folders Xaero might have used for the current world, newest scheme first; null for a realm or no server. */
    private static @Nullable List<String> roots(Minecraft mc) {
        IntegratedServer server = mc.getSingleplayerServer();
        if (server != null) {
            // Xaero names the folder after the save directory.
            return singleplayerFolders(server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName().toString());
        }
        ServerData data = mc.getCurrentServer();
        // Realms are not imported from.
        if (data == null || WorldKey.isRealm(data)) return null;
        Path config = mc.gameDirectory.toPath().resolve("config");
        return serverFolders(data.ip, byAddress(config.resolve("xaero").resolve("minimap").resolve("client.cfg")));
    }

    /** The current world's folders that Xaero's Minimap has on disk, newest scheme first; null when there are none. */
    public static @Nullable List<String> worldFolders(Minecraft mc) {
        if (mc.level == null) return null;
        Path base = base(mc);
        try {
            List<String> roots = roots(mc);
            if (roots == null) return null;
            List<String> found = roots.stream().filter(name -> Files.isDirectory(base.resolve(name))).toList();
            return found.isEmpty() ? null : found;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * {@link #find} with the game paths passed in, so the gathering of worlds can be tested against a fake folder.
     *
     * @param roots      the folders Xaero might have used for this world, newest scheme first
     * @param singleplayer whether this is a singleplayer world (offer its {@code waypoints} file alone)
     * @param spawnId    the world-set id Xaero's multiworld detection gives this world
     * @param height     block height for waypoints whose height Xaero stored as {@code ~}
     */
    public static @Nullable Found find(Path base, List<String> roots, boolean singleplayer, String spawnId, int height) throws IOException {
        // The first name in roots that matches a folder wins, so newer naming schemes take
        // precedence.
        Path root = existing(base, roots);
        if (root == null) return null;

        // Insertion order follows the sorted folder and file names, which later sets the order of
        // the candidates.
        Map<String, List<World>> worlds = new LinkedHashMap<>();
        try (Stream<Path> dimensions = Files.list(root)) {
            // A folder or file that can't be read is skipped, so the others still count.
            for (Path folder : dimensions.filter(Files::isDirectory).sorted().toList()) {
                // Folders that aren't a known dimension are skipped.
                String dimension = dimension(folder.getFileName().toString());
                if (dimension == null) continue;

                List<Path> files;
                try (Stream<Path> list = Files.list(folder)) {
                    files = list.filter(Files::isRegularFile).sorted().toList();
                } catch (IOException | RuntimeException e) {
                    Selvevel.LOGGER.warn("Skipping Xaero's Minimap folder {}: can't read it", folder, e);
                    continue;
                }

                for (Path file : files) {
                    String fileName = file.getFileName().toString();
                    if (!fileName.endsWith(".txt")) continue;

                    String stem = fileName.substring(0, fileName.length() - ".txt".length());
                    String id = stem;
                    String name = null;
                    if (!stem.equals("waypoints")) {
                        // Named sets carry a second underscore-separated token, with the characters it escapes stored encoded.
                        String[] parts = stem.split("_");
                        // A stem with no underscore is skipped. When there are more than two
                        // tokens, only the first two are used: "a_Home%us%Base.txt" gives id "a"
                        // and name "Home_Base".
                        if (parts.length < 2) continue;

                        id = parts[0];
                        name = parts[1].replace("%us%", "_").replace("§§", ":");
                    }

                    List<String> lines;
                    try {
                        lines = read(file);
                    } catch (IOException | RuntimeException e) {
                        Selvevel.LOGGER.warn("Skipping Xaero's Minimap file {}: can't read it", file, e);
                        continue;
                    }

                    // Each file is kept as its own set with its dimension. Sets are merged later
                    // unless they are offered per file.
                    worlds.computeIfAbsent(id, key -> new ArrayList<>()).add(new World(id, name, dimension, parse(lines, dimension, height), false));
                }
            }
        }

        // Only the "waypoints" id is offered, already chosen. If it has no entries, the result is
        // null even when other ids have some. A singleplayer root without that id falls through to
        // the picker.
        if (singleplayer && worlds.containsKey("waypoints")) {
            World world = merge("waypoints", worlds.get("waypoints"), true);
            return world.entries().isEmpty() ? null : new Found(List.of(world), world);
        }

        // The shared folder and per-server ids are offered file by file; other world sets are merged per id.
        boolean shared = root.getFileName().toString().equalsIgnoreCase(SHARED_FOLDER);
        // Ids starting with "mw$" or "cm$" make every file of every id its own candidate.
        boolean perDimension = shared
            || worlds.keySet().stream().anyMatch(key -> key.startsWith("mw$") || key.startsWith("cm$"));
        String likely = null;
        // A likely set is guessed only for a per-address server folder whose sets are merged.
        if (!singleplayer && !shared && !perDimension) likely = xaeroChoice(root.resolve("config.txt"), spawnId);

        List<World> candidates = new ArrayList<>();
        for (Map.Entry<String, List<World>> world : worlds.entrySet()) {
            if (perDimension) {
                candidates.addAll(world.getValue());
                continue;
            }
            candidates.add(merge(world.getKey(), world.getValue(), world.getKey().equals(likely)));
        }

        candidates.removeIf(world -> world.entries().isEmpty());
        // Stable, so a likely world sorts in front and the rest keep their order.
        candidates.sort(Comparator.comparing(world -> !world.likely()));

        // chosen stays null, so the player has to pick.
        return candidates.isEmpty() ? null : new Found(candidates, null);
    }

    /** Joins every file of one world set into a single importable set. */
    private static World merge(String id, List<World> files, boolean likely) {
        // Entries are concatenated in the files' sorted order. Each one keeps its own dimension,
        // which is why the merged set's dimension is null.
        List<Entry> entries = files.stream().flatMap(world -> world.entries().stream()).toList();
        String name = null;
        for (World file : files) {
            // The first file with a name gives the set its name.
            if (name == null) name = file.name();
        }

        return new World(id, name, null, entries, likely);
    }

    /**
     * The world-set id Xaero most likely put a server's waypoints in:
     * the one its multiworld detection assigns this world, or the one pinned on
     * the server. Only an attempt, which is why the player is shown one set
     * first but can pick any other.
     */
    private static @Nullable String xaeroChoice(Path config, String spawnId) {
        if (!Files.isRegularFile(config)) return null;

        List<String> lines;
        try {
            lines = read(config);
        } catch (IOException | RuntimeException e) {
            Selvevel.LOGGER.warn("Couldn't read Xaero's Minimap world config {}", config, e);
            return null;
        }

        boolean detection = false;
        String pinned = null;
        for (String line : lines) {
            // Only the text up to a second ':' is read as the value.
            String[] parts = line.split(":");
            if (parts.length >= 2 && parts[0].equals("usingMultiworldDetection")) {
                // A later line overrides an earlier one.
                detection = parts[1].equals("true");
            } else if (parts.length >= 2 && parts[0].equals("defaultMultiworldId")) {
                pinned = parts[1];
            }
        }

        // With detection on, the spawn id is returned even when an id is pinned. With detection
        // off and nothing pinned, the result is null.
        return detection ? spawnId : pinned;
    }

    /**
     * Xaero's saved setting for keeping server waypoints apart by address:
     * {@code true} or {@code false}, or {@code null} when the file is absent,
     * unreadable, or doesn't say.
     */
    static @Nullable Boolean byAddress(Path clientConfig) {
        if (!Files.isRegularFile(clientConfig)) return null;

        List<String> lines;
        try {
            lines = read(clientConfig);
        } catch (IOException | RuntimeException e) {
            Selvevel.LOGGER.warn("Couldn't read Xaero's Minimap options {}", clientConfig, e);
            return null;
        }

        for (String line : lines) {
            // A line with more than one '=' never matches. The first matching line decides.
            String[] parts = line.split("=");
            if (parts.length == 2 && parts[0].trim().equals("differentiate_by_server_address")) {
                // Any value other than "true" reads as false.
                return parts[1].trim().equals("true");
            }
        }

        return null;
    }

    // A waypoint or server config is a few kilobytes; beyond this it is not one of ours.
    private static final long MAX_FILE = 4L * 1024 * 1024;

    private static List<String> read(Path file) throws IOException {
        // The size is checked before reading, so an oversized file gives no lines instead of an
        // error.
        if (Files.size(file) > MAX_FILE) {
            Selvevel.LOGGER.warn("Skipping {}: too big for a Xaero's Minimap file", file);
            return List.of();
        }
        // Invalid UTF-8 throws a MalformedInputException, which every caller catches as an
        // IOException.
        return Files.readAllLines(file, StandardCharsets.UTF_8);
    }

    /**
     * Names are matched case-insensitively, in the order of names rather than folder order. The
     * result is null when base is missing or nothing matches.
     */
    private static @Nullable Path existing(Path base, List<String> names) throws IOException {
        if (!Files.isDirectory(base)) return null;

        List<Path> folders;
        try (Stream<Path> list = Files.list(base)) {
            folders = list.filter(Files::isDirectory).toList();
        }

        for (String name : names) {
            for (Path folder : folders) {
                if (folder.getFileName().toString().equalsIgnoreCase(name)) return folder;
            }
        }
        return null;
    }

    /**
     * The folder names Xaero has used for a singleplayer save, newest first;
     * the older one leaves square brackets unescaped.
     */
    public static List<String> singleplayerFolders(String saveFolder) {
        // "My_World [1]" gives older "My%us%World [1]" and newer "My%us%World %lb%1%rb%".
        String older = saveFolder.replace("_", "%us%").replace("/", "%fs%").replace("\\", "%bs%");
        String newer = older.replace("[", "%lb%").replace("]", "%rb%");
        // Without brackets both spellings are the same and it is listed once.
        return newer.equals(older) ? List.of(newer) : List.of(newer, older);
    }

    /**
     * The multiplayer folders Xaero might use for this server, newest naming
     * scheme first; only the shared folder when waypoints aren't kept apart by
     * address, and the shared folder last when that setting is unknown.
     */
    public static List<String> serverFolders(String address, @Nullable Boolean byAddress) {
        if (Boolean.FALSE.equals(byAddress)) return List.of(SHARED_FOLDER);

        List<String> names = new ArrayList<>();
        // Versions that produce the same name keep only the first (newest) position.
        for (int version = 4; version >= 0; version--) {
            String name = serverFolder(address, version);
            if (!names.contains(name)) names.add(name);
        }
        if (byAddress == null) names.add(SHARED_FOLDER);
        return names;
    }

    /**
     * Xaero's folder for a server address under one of its historical naming
     * versions, version {@code 4} being the newest.
     */
    private static String serverFolder(String address, int version) {
        String ip = address;
        // From version 1 on, an address with several colons is cut at "]:". For "[::1]:25565" that
        // is index 5, which leaves "[::1]". Without "]:" the index is 0 and nothing is cut.
        int port = version >= 1 && ip.indexOf(':') != ip.lastIndexOf(':') ? ip.lastIndexOf("]:") + 1 : ip.indexOf(':');
        // A colon at index 0, or no colon, leaves the address whole.
        if (port > 0) ip = ip.substring(0, port);
        while (ip.endsWith(".")) ip = ip.substring(0, ip.length() - 1);
        if (version >= 2) ip = ip.replace("[", "").replace("]", "");
        // Substituted at every naming version, including the oldest.
        ip = ip.replace(":", version < 3 ? "§" : ".").replace("_", "%us%").replace("/", "%fs%").replace("\\", "%bs%");

        if (version >= 4) {
            // Dots can end up last here from replaced colons or after trimming. "[::]:25565"
            // becomes "::", then "..", then ",,".
            ip = ip.trim();
            // Trailing '.'s are replaced by commas.
            int end = ip.length();
            while (end > 0 && ip.charAt(end - 1) == '.') end--;
            ip = ip.substring(0, end) + ",".repeat(ip.length() - end);
        }

        // An address that ends up empty gets a fixed folder name.
        return "Multiplayer_" + (ip.isEmpty() ? "Empty Address" : ip);
    }

    /** The dimension a folder's waypoints belong to, by Xaero's naming scheme. */
    static @Nullable String dimension(String folder) {
        // Both Xaero's numeric and its named folders map to the vanilla ids. Anything else that
        // gives null is skipped by find.
        return switch (folder) {
            case "dim%0", "Overworld" -> "minecraft:overworld";
            case "dim%-1", "Nether" -> "minecraft:the_nether";
            case "dim%1", "The End" -> "minecraft:the_end";
            // Xaero writes other dimensions' ids with commas in place of dots.
            default -> folder.startsWith("dim%") && folder.contains("$") ? WaypointShare.ourDimension(folder.replace(',', '.')) : null;
        };
    }

    /** The usable waypoints in one file, leaving out anything importing shouldn't create. */
    static List<Entry> parse(List<String> lines, String dimension, int height) {
        List<Entry> entries = new ArrayList<>();
        for (String line : lines) {
            String[] args = line.split(":");
            // Colons inside fields are stored as "§§", so splitting on ':' keeps the fields apart.
            // At least ten fields are needed.
            if (args.length < 10 || !args[0].equalsIgnoreCase("waypoint")) continue;

            try {
                // A bad number in any field drops only that line.
                int x = Integer.parseInt(args[3]);
                boolean heightKnown = !args[4].equals("~");
                int y = heightKnown ? Integer.parseInt(args[4]) : height;
                int z = Integer.parseInt(args[5]);
                int color = Integer.parseInt(args[6]);
                int type = Integer.parseInt(args[8]);

                // Type 3 waypoints, and plain ones flagged in the fourteenth field, are left out.
                if (type == 3 || type == 0 && args.length > 13 && args[13].equals("true")) continue;
                // A corrupt or hostile file shouldn't become a waypoint just because it parses.
                if (Math.abs(x) > MAX_HORIZONTAL || Math.abs(z) > MAX_HORIZONTAL || Math.abs(y) > MAX_VERTICAL) continue;

                // Trimmed again after cutting, since the cut can end on a space. An empty result
                // becomes "Waypoint".
                String name = WaypointShare.cut(WaypointShare.chatSafe(name(args[1].replace("§§", ":"))).trim(), MAX_NAME).trim();
                Waypoint waypoint = new Waypoint(name.isEmpty() ? "Waypoint" : name, x, y, z, dimension, WaypointShare.nearestPaletteColor(color(color)));

                String initials = WaypointShare.cut(WaypointShare.chatSafe(args[2].replace("§§", ":")).trim(), 4);
                // Empty initials leave the Waypoint's own default.
                if (!initials.isEmpty()) waypoint.initials = initials;
                // "true" in the eighth field means the waypoint was hidden.
                waypoint.visible = !args[7].equals("true");

                // Types 1 and 2 become deaths.
                if (type == 1 || type == 2) waypoint.kind = Waypoint.Kind.DEATH;
                entries.add(new Entry(waypoint, heightKnown));
            } catch (NumberFormatException ignored) {
            }
        }

        return entries;
    }

    /** Translates Xaero's death marker names; anything else is left as the player gave it. */
    private static String name(String stored) {
        String fallback = XAERO_NAMES.get(stored);
        // Only the two death keys are looked up. The English fallback is used when the language
        // has no entry for them.
        return fallback == null ? stored : Language.getInstance().getOrDefault(stored, fallback);
    }

    /**
     * The waypoints of {@code world} that the store doesn't have yet: same
     * dimension, the same place, and the same name (or both deaths). Height
     * counts only when the file gave one. Each waypoint taken is remembered,
     * so duplicates within the world are returned once.
     */
    public static List<Waypoint> missing(World world, WaypointStore store) {
        Set<String> exact = new HashSet<>();
        Set<String> anyHeight = new HashSet<>();
        for (Waypoint w : store.all()) {
            exact.add(key(w, true));
            anyHeight.add(key(w, false));
        }

        List<Waypoint> out = new ArrayList<>();
        for (Entry entry : world.entries()) {
            Waypoint in = entry.waypoint();
            // Without a known height, a stored waypoint at any height counts as present.
            boolean present = entry.heightKnown() ? exact.contains(key(in, true)) : anyHeight.contains(key(in, false));
            if (!present) {
                out.add(in);
                // Keys are added so a later duplicate in the same set is found present.
                exact.add(key(in, true));
                anyHeight.add(key(in, false));
            }
        }
        return out;
    }

    private static String key(Waypoint w, boolean height) {
        // Deaths match by place alone; other waypoints by name too.
        String what = w.kind == Waypoint.Kind.DEATH ? "death" : "name|" + w.name;
        // Examples: "minecraft:overworld|10|64|-5|name|Home", or without height
        // "minecraft:overworld|10||-5|name|Home".
        return w.dimension + "|" + w.x + "|" + (height ? w.y : "") + "|" + w.z + "|" + what;
    }

    /** Adds copies of the missing waypoints to the store. */
    public static List<Waypoint> importInto(World world, WaypointStore store) {
        // Copies are added, so the store never holds the objects that stay in the World's entries
        // and get re-checked by missing().
        List<Waypoint> added = missing(world, store).stream().map(waypoint -> {
            Waypoint copy = new Waypoint(waypoint.name, waypoint.x, waypoint.y, waypoint.z, waypoint.dimension, waypoint.color);
            copy.initials = waypoint.initials;
            copy.visible = waypoint.visible;
            copy.kind = waypoint.kind;
            return copy;
        }).toList();

        store.addAll(added);
        Selvevel.LOGGER.info("Imported {} waypoints from Xaero's Minimap world {}", added.size(), world.id());
        return added;
    }

    /** The colours for Xaero's indexes past the sixteen chat colours. */
    private static final DyeColor[] EXTRA_COLORS = {
        DyeColor.MAGENTA, DyeColor.LIGHT_BLUE, DyeColor.LIME, DyeColor.PINK,
        DyeColor.BROWN
    };

    /** How many colour indexes Xaero's waypoints use. */
    static final int COLORS = 16 + EXTRA_COLORS.length;

    /**
     * The colour for a Xaero colour index: a chat colour for the first sixteen,
     * a dye colour for the rest; out-of-range indexes are clamped.
     */
    static int color(int index) {
        // Clamped to 0..20: -3 gives 0 and 99 gives 20, which is BROWN.
        index = Math.max(0, Math.min(COLORS - 1, index));
        return index < 16 ? WaypointShare.chatColor(index) : EXTRA_COLORS[index - 16].getTextColor();
    }
}
