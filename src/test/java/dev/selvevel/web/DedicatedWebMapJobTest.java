/*
 * Runs the game host as a dedicated server with the web map on and checks it over HTTP. One test
 * expects players.json to list both the host's player and an added player. The other saves the
 * world in a first start, then expects a second start's redraw to serve a tile from that world.
 */
package dev.selvevel.web;

import static dev.selvevel.web.WebMapJobTest.get;
import static dev.selvevel.web.WebMapJobTest.site;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selvevel.HostRun;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The web map on a dedicated server, which the client joins as a remote one. */
class DedicatedWebMapJobTest {
    @Test
    void playersJsonListsBothPlayers() throws Exception {
        // The extra arguments run the host as a server on the neoforge loader.
        try (HostRun host = new HostRun(WebMapJobTest.gameWithWebMap(), "--server", "--loader", "neoforge")) {
            host.send("player Bo 30 70 -20");
            String site = site(host);
            // Players are read on the server thread once a second.
            for (int i = 0; i < 30 && !get(site + "players.json").contains("\"name\":\"Bo\""); i++) host.send("tick 4");
            String players = get(site + "players.json");
            assertTrue(players.contains("\"name\":\"Player\"") && players.contains("\"name\":\"Bo\""), players);
        }
    }

    @Test
    void theServerDrawsItsSavedWorld() throws Exception {
        Path game = WebMapJobTest.gameWithWebMap();
        // This first start only ticks and stops, which saves the world the second start draws.
        try (HostRun host = new HostRun(game, "--server")) {
            host.send("tick");
        }
        try (HostRun host = new HostRun(game, "--server")) {
            String site = site(host);
            host.send("tick");
            host.send("/selvevel-web redraw");
            String tile = site + "minecraft_overworld/0/0_0.jpg";
            // Polls the tile every 100 ms for up to 100 tries, about ten seconds, until it answers
            // 200.
            for (int i = 0; i < 100 && !get(tile).startsWith("200 "); i++) Thread.sleep(100);
            assertTrue(get(tile).startsWith("200 "), tile);
        }
    }
}
