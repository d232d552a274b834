/*
 * Checks how server settings limit the web map. Tiles are still drawn when no client has worked
 * out block colours, radar-allowed=false keeps players out of players.json, and
 * cave-maps-allowed=false leaves the nether out of map.json. Each test builds its game folder from
 * WebMapJobTest.gameWithWebMap, with extra settings appended.
 */
package dev.selvevel.web;

import static dev.selvevel.web.WebMapJobTest.get;
import static dev.selvevel.web.WebMapJobTest.site;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selvevel.HostRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;

class WebMapRulesTest {
    /** A game folder with the web map on and these server settings beside it. */
    private static Path gameWithWebMap(String settings) throws Exception {
        Path game = WebMapJobTest.gameWithWebMap();
        // Appending keeps the web map lines already written, and an empty string adds nothing.
        Files.writeString(game.resolve("config/selvevel-server.properties"), settings, StandardOpenOption.APPEND);
        return game;
    }

    @Test
    void theServerDrawsItsTilesWithItsOwnBlockLooksWhereNoClientWorkedOutItsColours() throws Exception {
        Path game = gameWithWebMap("");
        // The first run saves the world as it stops. Neither run ticks, so the client's map never
        // works out its block colours.
        new HostRun(game).close();
        try (HostRun host = new HostRun(game)) {
            String status = host.send("/selvevel-web status");
            // Polls every 100 ms for up to 600 tries, about a minute, until the status no longer
            // reports zero tiles.
            for (int i = 0; i < 600 && status.contains(" 0 tiles drawn"); i++) {
                Thread.sleep(100);
                status = host.send("/selvevel-web status");
            }
            assertFalse(status.contains(" 0 tiles drawn"), status);
        }
    }

    @Test
    void noPlayerIsShownWhileTheRadarIsOff() throws Exception {
        try (HostRun host = new HostRun(gameWithWebMap("radar-allowed=false\n"))) {
            String site = site(host);
            // Players would be read once a second.
            host.send("tick 60");
            assertFalse(get(site + "players.json").contains("\"name\":\"Player\""));
        }
    }

    @Test
    void theNetherIsLeftOutWhileCaveMapsAreOff() throws Exception {
        try (HostRun host = new HostRun(gameWithWebMap("cave-maps-allowed=false\n"))) {
            String site = site(host);
            String map = get(site + "map.json");
            // map.json may not be ready yet, so it is retried up to 100 times, 100 ms apart, until
            // the server answers 200.
            for (int i = 0; i < 100 && !map.startsWith("200 "); i++) {
                Thread.sleep(100);
                map = get(site + "map.json");
            }
            assertTrue(map.contains("\"id\":\"minecraft:overworld\""), map);
            assertFalse(map.contains("the_nether"), map);
        }
    }
}
