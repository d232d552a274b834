/*
 * Starts the hosted game on the NeoForge loader with a web-map game folder, then checks the start
 * message, the minimap frame in the HUD, and that the web map answers 200 with an HTML page.
 */
package dev.selvevel.neoforge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selvevel.HostRun;
import dev.selvevel.web.WebMapJobTest;

import org.junit.jupiter.api.Test;

class NeoForgeStartJobTest {
    @Test
    void theModsWiringRunsThroughNeoForge() throws Exception {
        try (HostRun host = new HostRun(WebMapJobTest.gameWithWebMap(), "--loader", "neoforge")) {
            assertTrue(host.started.contains("started neoforge"), host.started);
            host.send("tick 5");
            assertTrue(host.send("hud").contains("selvevel minimap frame"));
            assertTrue(WebMapJobTest.get(WebMapJobTest.site(host)).startsWith("200 <!DOCTYPE html>"));
        }
    }
}
