package dev.selvevel.share;

import dev.selvevel.Selvevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Server-locked map settings: a server can decide map settings for every player
 * who connects with Selvevel - no cave maps, cave maps as fog of war, or radar off -
 * and can turn Selvevel off in some dimensions. They are read from
 * {@code selvevel-server.properties} in the config folder:
 *
 * <pre>
 * cave-maps-allowed=true
 * cave-fog-of-war=false
 * radar-allowed=true
 * map-off-dimensions=
 * </pre>
 *
 * {@link #NONE} locks nothing.
 */
public record ServerLocks(boolean caveMapsAllowed, boolean caveFogOfWar, boolean radarAllowed, Set<String> mapOffDimensions) {
    /**
     * The baseline: each setting's value when unset or unreadable. It must match the defaults in
     * SETTINGS, so a file filled in by load reads the same as no file.
     */
    public static final ServerLocks NONE = new ServerLocks(true, false, true, Set.of());

    private static final String CAVE_MAPS = "cave-maps-allowed";
    private static final String CAVE_FOG = "cave-fog-of-war";
    private static final String RADAR = "radar-allowed";
    private static final String MAP_OFF = "map-off-dimensions";

    /** Every setting with its comment and default, used to add the ones missing from the file. */
    private static final String[][] SETTINGS = {
            {CAVE_MAPS, "# Map settings this server decides for players with Selvevel. Their own settings come back\n"
                    + "# when they leave. false: no cave maps underground, only the view from the sky; in the\n"
                    + "# Nether, only what each player has seen under the roof. The web map can't know what\n"
                    + "# each player has seen, so it leaves out the Nether while this is false.\n", "true"},
            {CAVE_FOG, "# true: cave maps show only the blocks each player has seen (fog of war), and players\n"
                    + "# can't turn it off. The web map leaves out the Nether while this is true.\n", "false"},
            {RADAR, "# false: no players or mobs on the minimap or the map.\n", "true"},
            {MAP_OFF, "# Dimensions where Selvevel is off: no minimap, no map, no waypoints in the world, and\n"
                    + "# nothing is mapped there; the web map leaves them out too. Dimension IDs separated by\n"
                    + "# commas, for example minecraft:the_nether,somemod:maze. Empty: the map works in every\n"
                    + "# dimension.\n",
                    ""}};

    /** Whether anything differs from {@link #NONE}. */
    public boolean any() {
        // Record equality compares the set by contents, so an empty map-off list read from a file
        // still counts as locking nothing.
        return !equals(NONE);
    }

    /**
     * Reads {@code selvevel-server.properties} in the config folder and returns the decided
     * settings - or {@link #NONE} where it doesn't exist (and isn't to be created) or can't be read.
     * With {@code addMissing}, a row with its comment is appended for each setting the file lacks,
     * creating the file if needed; existing rows are never changed.
     */
    public static ServerLocks load(Path configFolder, boolean addMissing) {
        var path = configFolder.resolve("selvevel-server.properties");
        // Without a file and without addMissing, nothing is created and nothing is logged.
        if (!Files.exists(path) && !addMissing) return NONE;
        var props = new Properties();
        if (Files.exists(path)) {
            try (var reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                props.load(reader);
            } catch (IOException | IllegalArgumentException e) {
                Selvevel.LOGGER.warn("Couldn't read the map settings locks in {}; locking none", path, e);
                return NONE;
            }
        }
        if (addMissing) {
            var missing = new StringBuilder();
            for (var setting : SETTINGS) {
                // A key that is present counts even when its value is empty or invalid, so it is
                // never rewritten here.
                if (!props.containsKey(setting[0]))
                    missing.append('\n').append(setting[1]).append(setting[0]).append('=').append(setting[2]).append('\n');
            }
            if (!missing.isEmpty()) {
                try {
                    Files.createDirectories(configFolder);
                    // The old text is read back and the missing rows appended after it, since
                    // writeString replaces the whole file. A failure only logs; the settings read
                    // so far still apply.
                    Files.writeString(path, (Files.exists(path) ? Files.readString(path, StandardCharsets.UTF_8) : "") + missing, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    Selvevel.LOGGER.warn("Couldn't add the map settings locks to {}", path, e);
                }
            }
        }
        // Settings just appended aren't in props; they read as the baseline, which equals the
        // defaults written.
        return of(props, path.toString());
    }

    /** The decided settings of a properties file, reading what isn't set or isn't true/false as its own baseline. */
    private static ServerLocks of(Properties props, String where) {
        return new ServerLocks(
                flag(props, CAVE_MAPS, NONE.caveMapsAllowed, where),
                flag(props, CAVE_FOG, NONE.caveFogOfWar, where),
                flag(props, RADAR, NONE.radarAllowed, where),
                dimensions(props.getProperty(MAP_OFF, "")));
    }

    /** The dimension IDs in a comma-separated list, namespaced <code>minecraft:</code> when left bare. */
    public static Set<String> dimensions(String list) {
        var ids = new LinkedHashSet<String>();
        // An empty list splits to one empty part, which is skipped. Example: " Nether ,
        // somemod:Maze,," gives minecraft:nether and somemod:maze; a duplicate keeps its first
        // place.
        for (var part : list.split(",")) {
            var id = part.trim().toLowerCase(Locale.ROOT);
            if (!id.isEmpty()) ids.add(id.indexOf(':') < 0 ? "minecraft:" + id : id);
        }
        return Collections.unmodifiableSet(ids);
    }

    /** A true/false row's value; anything else is answered with a warn line naming the row, the value and the baseline, and reading that baseline instead. */
    private static boolean flag(Properties props, String key, boolean otherwise, String where) {
        var value = props.getProperty(key);
        if (value == null) return otherwise;
        value = value.trim();
        // Case and surrounding spaces are ignored, so " TRUE " reads as true.
        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
            Selvevel.LOGGER.warn("{} in {} is {}, which is neither true nor false; using {}", key, where, value, otherwise);
            return otherwise;
        }
        return value.equalsIgnoreCase("true");
    }

    // Wire format: the LOCKS id byte, then one UTF string holding the settings in properties format.

    byte[] encode() {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            out.writeByte(ShareProtocol.LOCKS);
            // Properties text lets decode reuse of: keys it doesn't know are ignored and absent
            // ones read as the baseline. writeUTF holds at most 65535 encoded bytes.
            out.writeUTF(CAVE_MAPS + '=' + caveMapsAllowed + '\n'
                    + CAVE_FOG + '=' + caveFogOfWar + '\n'
                    + RADAR + '=' + radarAllowed + '\n'
                    + MAP_OFF + '=' + String.join(",", mapOffDimensions) + '\n');
        } catch (IOException e) {
            throw new UncheckedIOException(e); // writing to memory never fails
        }
        return bytes.toByteArray();
    }

    /** @return the server's decided settings, or null for a message that isn't a LOCKS message or is broken. */
    @Nullable
    public static ServerLocks decode(byte[] data) {
        try (var in = new DataInputStream(new ByteArrayInputStream(data))) {
            // Checked again because a caller may pass any message.
            if (in.readUnsignedByte() != ShareProtocol.LOCKS) return null;
            var props = new Properties();
            props.load(new StringReader(in.readUTF()));
            return of(props, "the server's message");
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
