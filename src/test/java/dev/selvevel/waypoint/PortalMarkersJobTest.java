/*
 * Turns portalMarkers on in selvevel/config.json, places a nether portal block at 3 100 3 in the
 * live world, and expects the waypoint list screen to show a Portal entry at those coordinates.
 */
package dev.selvevel.waypoint;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selvevel.HostRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PortalMarkersJobTest {
    @Test
    void aPortalInTheLiveWorldGetsAMarker() throws Exception {
        Path game = Files.createTempDirectory("selvevel-host");
        Files.createDirectories(game.resolve("selvevel"));
        Files.writeString(game.resolve("selvevel/config.json"), "{\"portalMarkers\": true}");
        try (HostRun host = new HostRun(game)) {
            host.send("tick 20");
            host.send("/setblock 3 100 3 minecraft:nether_portal");
            host.send("tick 20");
            host.send("/selvevel waypoint list");
            // The game ticks once after the list command before the screen is read.
            host.send("tick");
            String list = host.send("screen");
            assertTrue(list.contains("Portal") && list.contains("3, 100, 3"), list);
        }
    }
}
