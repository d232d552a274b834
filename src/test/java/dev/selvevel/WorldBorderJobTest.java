/*
 * Checks that the map draws the world border only when it is near: at the start no 240-pixel-tall
 * quad strip shows, and after moving close to the border's edge a 5-pixel-wide strip appears at x
 * 281.
 */
package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WorldBorderJobTest {
    @Test
    void theWorldBorderIsDrawnOnTheMapWhereItIsNear() throws Exception {
        try (HostRun host = new HostRun()) {
            host.send("key key.selvevel.open_map");
            assertFalse(host.send("hud").contains("x240 QuadsElement"));
            host.send("escape");
            // The border stands 29,999,985 blocks out: 35 blocks east of here, 70 pixels at the map's zoom.
            host.send("move 29999950 70 0");
            host.send("key key.selvevel.open_map");
            String map = host.send("hud");
            assertTrue(map.contains("element 281,0 5x240 QuadsElement"), map);
        }
    }
}
