/*
 * Runs the example addon on each loader in a host game and checks what its onReady did: the
 * minimap frame is gone from the HUD, its waypoint shows in the list, and its marker is drawn on
 * the map.
 */
package dev.selvevel.addon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selvevel.HostRun;

import java.nio.file.Files;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class AddonJobTest {
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "neoforge"})
    void theExampleAddonHidesTheMinimapAddsAWaypointAndDrawsAMarker(String loader) throws Exception {
        try (HostRun host = new HostRun(true, Files.createTempDirectory("selvevel-host"), "--loader", loader)) {
            // host.started must name the addon's mod id, or nothing after it would test the addon.
            assertTrue(host.started.contains("selvevel_sample_addon"), host.started);
            host.send("tick 2");
            assertFalse(host.send("hud").contains("selvevel minimap frame"));
            host.send("/selvevel waypoint list");
            host.send("tick");
            assertTrue(host.send("screen").contains("Addon Spot"));
            host.send("escape");
            host.send("key key.selvevel.open_map");
            String map = host.send("hud");
            assertTrue(map.contains("Addon Marker"), map);
        }
    }
}
