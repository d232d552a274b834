package dev.selvevel.web;

import dev.selvevel.Selvevel;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import org.jspecify.annotations.Nullable;

/**
 * The web map's settings, read from {@link #FILE} in the config folder. Any
 * setting missing from the file is added to it, with its explanation.
 *
 * <ul>
 *   <li>{@code web-map} — the web map, off unless set to true. Without the
 *       key the defaults are used.</li>
 *   <li>{@code web-map-port} — the port of the map's own web server,
 *       {@link WebServer}; 0 only writes the files. Default 8100.</li>
 *   <li>{@code web-map-address} — the address that server listens on; empty
 *       for every address.</li>
 *   <li>{@code web-map-folder} — where the map's files are written; empty for
 *       the default.</li>
 *   <li>{@code web-map-players} — whether the map shows online players; on
 *       unless set to false.</li>
 *   <li>{@code web-map-claims} — whether the map shows land claims; on unless
 *       set to false.</li>
 * </ul>
 *
 * <p>{@code everyChunk} is read from {@code share-land}: true when it is
 * {@code generated}.
 */
public record WebSettings(
        /** Whether the web map is on. */
        boolean enabled,
        /** The port of the map's own web server; 0 only writes the files. */
        int port,
        /** The address the map's server listens on; empty is every address. */
        String address,
        /** Where the files go; null for the default folder. */
        @Nullable Path folder,
        /** Whether share-land is {@code generated}. */
        boolean everyChunk,
        /** Whether the map shows online players. */
        boolean players,
        /** Whether the map shows land claims. */
        boolean claims
) {
    public static final String FILE = "selvevel-server.properties";
    public static final int DEFAULT_PORT = 8100;

    /**
     * Off, port 8100, every address, the default folder, share-land not generated, and players and
     * claims shown.
     */
    public static final WebSettings DEFAULTS = new WebSettings(false, DEFAULT_PORT, "", null, false, true, true);

    /** Each setting: its key, the comment that explains it, and its default. */
    private static final String[][] SETTINGS = {
            {"web-map", """
                    # The web map: this server draws its map, in vanilla colours, for anyone to see in a browser.
                    # Off unless set to true. It covers the same land as the shared map (share-land).
                    """,
                    "false"},
            {"web-map-port", """
                    # The port of the web map's own web server, at http://<this server>:<port>/. Set it to 0
                    # to only write the map's files to web-map-folder, for a web server of your own to serve.
                    """,
                    Integer.toString(DEFAULT_PORT)},
            {"web-map-address", """
                    # The address the web map's server listens on: empty for every address, or 127.0.0.1 to
                    # reach it only through a web server of your own on this machine.
                    """,
                    ""},
            {"web-map-folder", """
                    # Where the web map's files go. Empty: selvevel-web in the world folder.
                    """,
                    ""},
            {"web-map-players", """
                    # true: the web map shows where online players are, with their names. Anyone sneaking,
                    # invisible or spectating isn't shown, and no one is while radar-allowed is false.
                    # false: the web map shows no players. Players come from the web map's own web server
                    # (web-map-port), never from a file; behind a web server of your own, pass /players.json
                    # on to that port.
                    """,
                    "true"},
            {"web-map-claims", """
                    # true: the web map shows land claimed with FTB Chunks or Open Parties and Claims, in each
                    # owner's colour and with their name, as the map in the game does. Only claims every player
                    # is shown in the game: not an FTB team's whose claim visibility isn't public, nor other
                    # players' while Open Parties and Claims' claimsSynchronization isn't ALL. They come from
                    # Selvevel's own web server (web-map-port), never from a file; behind a web server of your
                    # own, pass /claims.json on to that port.
                    # false: no claims on the web map.
                    """,
                    "true"},
    };

    public static WebSettings load(Path configFolder) {
        var file = configFolder.resolve(FILE);
        var properties = new Properties();
        // Without the file every key is missing, so all of them are written below and this run
        // gets DEFAULTS.
        if (Files.exists(file)) {
            // Read as UTF-8, whatever the JVM's default encoding.
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException | IllegalArgumentException e) {
                Selvevel.LOGGER.warn("Couldn't read the web map settings in {}; the web map stays off", file, e);
                // Returns before the missing keys are added, so an unreadable file is left as it
                // is.
                return DEFAULTS;
            }
        }

        // A key missing from the file is appended with its explanation and
        // default, so the file shows every setting.
        var missing = new StringBuilder();
        for (var setting : SETTINGS) {
            if (!properties.containsKey(setting[0])) {
                // Each entry is a blank line, the explanation, then key=default. The explanations
                // end in a newline, so the key starts its own line.
                missing.append('\n').append(setting[1]).append(setting[0]).append('=').append(setting[2]).append('\n');
            }
        }
        if (!missing.isEmpty()) {
            try {
                Files.createDirectories(configFolder);
                // The whole file is read again and written back with the additions on the end.
                // properties isn't reloaded, so the added values only take effect at the next
                // load.
                Files.writeString(file,
                        (Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "") + missing,
                        StandardCharsets.UTF_8);
            } catch (IOException e) {
                Selvevel.LOGGER.warn("Couldn't add the web map settings to {}", file, e);
            }
        }

        // Without the web-map key, the defaults stand.
        if (!properties.containsKey("web-map")) return DEFAULTS;
        // Reached only with web-map in the file. Worked: a file with only web-map-port=9000 gives
        // DEFAULTS this time and gets web-map=false appended; the next load reads port 9000 with
        // the map off. Only "true", in any case, turns the map on; "yes" or "1" leaves it off.
        var enabled = properties.getProperty("web-map", "false").trim().equalsIgnoreCase("true");
        var portText = properties.getProperty("web-map-port", String.valueOf(DEFAULT_PORT)).trim();
        int port;
        try {
            port = Integer.parseInt(portText);
            // The range is 0 to 65535, and 0 is allowed: it only writes the files. "-1" or "70000"
            // falls back to 8100.
            if (port < 0 || port > 65535) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            Selvevel.LOGGER.warn("web-map-port in {} is {}, which isn't a port; using {}",
                    file, portText, DEFAULT_PORT);
            port = DEFAULT_PORT;
        }
        var address = properties.getProperty("web-map-address", "").trim();
        var folderText = properties.getProperty("web-map-folder", "").trim();
        // An empty setting gives null, the default folder.
        Path folder = folderText.isEmpty() ? null : Path.of(folderText);
        // share-land isn't among SETTINGS, so it's never appended. When it's missing it reads as
        // "visited" and everyChunk is false. Only "generated", in any case, makes it true.
        var everyChunk = properties.getProperty("share-land", "visited").trim().toLowerCase(Locale.ROOT).equals("generated");
        // On unless set to false.
        var players = !properties.getProperty("web-map-players", "true").trim().equalsIgnoreCase("false");
        // As with players, anything but "false" keeps this on: "no" or "0" still shows claims.
        var claims = !properties.getProperty("web-map-claims", "true").trim().equalsIgnoreCase("false");
        return new WebSettings(enabled, port, address, folder, everyChunk, players, claims);
    }
}
