package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CaveViewJobTest {
    @Test
    void underARoofTheMapsShowTheCaveLayerAtTheFeetWithItsDepthGauge() throws Exception {
        try (HostRun host = new HostRun()) {
            // In the overworld too, once under ground: feet at 30 give the band at 32.
            host.send("move 0 30 0");
            MinimapHudTest.mapped(host, "selvevel tile TileKey[layer=32,");
            host.send("move 0 71 0");
            host.send("dim nether");
            // Feet at 71 give the band at 76, which the minimap maps and draws.
            MinimapHudTest.mapped(host, "selvevel tile TileKey[layer=76,");
            String map = host.send("key key.selvevel.open_map");
            assertTrue(map.contains(" y=76\n") && map.contains(" You\n") && map.contains("Button \"Layer down\""), map);
            assertTrue(host.send("click Layer down").contains(" y=72\n"));
            // The surface tab leaves the caves and their gauge.
            String surface = host.send("mouse click 20 8");
            assertTrue(surface.contains("#FFFFFFFF Surface\n") && !surface.contains(" y=72\n"), surface);
        }
    }
}
