/*
 * Host-game runs with other mods installed, on the client or on the server alone, checking what
 * the map does with each. A border is drawn on the map and served as border.json by both web maps,
 * and placed stones are listed as waypoints. Shared waypoint lines are left alone, party members
 * show from afar, and the map folder is named by the server's level id. The private helpers zoom
 * the minimap out until a player's face texture appears, and build that texture's name.
 */
package dev.selvevel.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selvevel.HostRun;
import dev.selvevel.web.WebMapJobTest;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The map with the other mods it works with, each installed with the host's --mods. */
class OtherModsJobTest {
    @Test
    void aChunkyBorderIsDrawnOnTheMapAndServedToBothWebMaps() throws Exception {
        Path game = WebMapJobTest.gameWithWebMap();
        int port;
        // Port 0 asks the system for any free loopback port; the socket is closed at once so the
        // host can bind the same number.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Files.createDirectories(game.resolve("selvevel"));
        // Points the configured web map at the port just found; the file is written before the
        // host is started on this game folder.
        Files.writeString(game.resolve("selvevel/config.json"), "{\"webMap\": \"THIS_COMPUTER\", \"webMapPort\": " + port + "}");
        try (HostRun host = new HostRun(game, "--mods", "chunky,chunkyborder")) {
            host.send("/chunky center 0 0");
            host.send("/chunky radius 20");
            assertTrue(host.send("/chunky border add").contains("Added a border to minecraft:overworld"));
            host.send("key key.selvevel.open_map");
            // 40 blocks across, at the map's two pixels a block
            String map = host.send("hud");
            assertTrue(map.contains("element 170,85 85x78 QuadsElement"), map);
            String site = WebMapJobTest.site(host);
            String border = WebMapJobTest.get(site + "border.json");
            // border.json is read until it names the overworld, with ticks between tries, at most
            // 50 times.
            for (int i = 0; i < 50 && !border.contains("minecraft:overworld"); i++) {
                host.send("tick 2");
                border = WebMapJobTest.get(site + "border.json");
            }
            assertTrue(border.startsWith("200 ") && border.contains("minecraft:overworld"), border);
            host.send("tick 2");
            // The same border must also be served on the chosen port.
            border = WebMapJobTest.get("http://127.0.0.1:" + port + "/border.json");
            assertTrue(border.startsWith("200 ") && border.contains("minecraft:overworld"), border);
        }
    }

    @Test
    void aBorderFromChunkyBorderOnTheServerAloneReachesTheMapsOwnReceiverOnNeoForge() throws Exception {
        // Here the border mods are on the server only, so the border the map draws has come over
        // the network.
        try (HostRun host = new HostRun("--server", "--loader", "neoforge", "--server-mods", "chunky,chunkyborder")) {
            host.send("/chunky radius 20");
            host.send("/chunky border add");
            host.send("key key.selvevel.open_map");
            String map = host.send("hud");
            // This is the same rectangle as in the client-side test, since the radius is the same.
            assertTrue(map.contains("element 170,85 85x78 QuadsElement"), map);
        }
    }

    @Test
    void placedWaystonesAreListedInTheirOwnFolderUntilBroken() throws Exception {
        try (HostRun host = new HostRun("--mods", "balm,waystones")) {
            host.send("tick");
            host.send("/waystones place Home Stone");
            host.send("key key.selvevel.waypoints");
            String list = host.send("click <"); // the last folder
            assertTrue(list.contains("Waystones (1)") && list.contains("Home Stone"), list);
            host.send("escape");
            // After breaking, the stone's waypoint must be gone from that folder.
            host.send("/waystones break Home Stone");
            host.send("key key.selvevel.waypoints");
            list = host.send("click <");
            assertFalse(list.contains("Home Stone"), list);
        }
    }

    @Test
    void withTheOtherMinimapSharedLinesGetNoAddLinkOfOurs() throws Exception {
        // A chat line in the shared-waypoint format; the map adds its own add link only when the
        // other minimap mod is absent.
        String line = "/tellraw Player xaero-waypoint:South:S:0:71:20:12:false:0:Internal-overworld-waypoints";
        try (HostRun host = new HostRun()) {
            assertTrue(host.send(line).contains("[Add waypoint]"));
        }
        try (HostRun host = new HostRun("--mods", "xaerominimap")) {
            String said = host.send(line);
            assertTrue(said.contains("xaero-waypoint:South") && !said.contains("[Add waypoint]"), said);
        }
    }

    @Test
    void withFarPlayersTeamAnFtbPartyMemberShowsFromAfarAndAnotherPlayerDoesNot() throws Exception {
        try (HostRun host = new HostRun("--server", "--mods", "ftblibrary,ftbteams,ftbchunks")) {
            host.send("/ftbteams party create Crew");
            // Both players stand 82 blocks away on opposite sides, so only party membership tells
            // them apart.
            host.send("player Bo 82 70 0");
            host.send("player Al -82 70 0");
            host.send("/ftbteams party invite Bo");
            assertTrue(host.send("/execute as Bo run ftbteams party join Crew").contains("Bo joined Crew"));
            onlyBoShows(host);
        }
    }

    @Test
    void withFarPlayersTeamAnOpenPartiesPartyMemberShowsFromAfarOnNeoForge() throws Exception {
        try (HostRun host = new HostRun("--server", "--loader", "neoforge", "--mods", "openpartiesandclaims")) {
            host.send("/openpac-parties create");
            host.send("player Bo 82 70 0");
            host.send("player Al -82 70 0");
            host.send("/openpac-parties invite Bo");
            assertTrue(host.send("/execute as Bo run openpac-parties join Player").contains("Bo joined the party of Player"));
            onlyBoShows(host);
        }
    }

    @Test
    void aServerWithTheOtherMinimapNamesTheMapFolderAndShowsItsFarPlayers() throws Exception {
        Path game = Files.createTempDirectory("selvevel-host");
        try (HostRun host = new HostRun(game, "--server", "--server-mods", "xaerominimap")) {
            host.send("player Bo 82 70 0");
            String frame = minimap(host, face("Bo"));
            assertTrue(frame.contains(face("Bo")), frame);
        }
        // The server's text file holds the level id as a decimal int; it is turned into the eight
        // hex digits that folder names end with.
        String id = HexFormat.of().toHexDigits(Integer.parseInt(Files.readString(game.resolve("server/world/xaerominimap.txt")).strip()));
        try (Stream<Path> files = Files.walk(game.resolve("selvevel"))) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("dim-")
                    && f.getParent().getFileName().toString().endsWith("-id-" + id)), "no map in the folder of level id " + id);
        }
    }

    // Bo, in the player's party, on the minimap and the map; Al, in none, on neither.
    private static void onlyBoShows(HostRun host) throws Exception {
        String frame = minimap(host, face("Bo"));
        assertTrue(frame.contains(face("Bo")) && !frame.contains(face("Al")), frame);
        String map = host.send("key key.selvevel.open_map");
        // In the opened map's output each name sits after a space and before a line end, so a name
        // inside another word does not match.
        assertTrue(map.contains(" Bo\n") && !map.contains(" Al\n"), map);
    }

    // The minimap zoomed out to show 82 blocks away, drawn until the face shows or a few seconds have passed.
    private static String minimap(HostRun host, String face) throws Exception {
        for (int i = 0; i < 4; i++) host.send("key key.selvevel.zoom_out");
        String frame = host.send("hud");
        // Each try draws the HUD and then ticks 5, appending both outputs, at most 20 times.
        for (int i = 0; i < 20 && !frame.contains(face); i++) frame = host.send("hud") + host.send("tick 5");
        return frame;
    }

    private static String face(String name) {
        // Offline players get a name-based UUID from "OfflinePlayer:" plus their name, so the face
        // texture's name can be built without a lookup.
        return "skins/" + UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
