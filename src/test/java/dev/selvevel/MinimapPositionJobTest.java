package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MinimapPositionJobTest {
    @Test
    void theMinimapDraggedIntoTheBottomLeftStaysThereOnDone() throws Exception {
        try (HostRun host = new HostRun()) {
            host.send("tick 5");
            assertTrue(host.send("hud").contains("fill 325,6 96x96"));
            host.send("key key.selvevel.settings");
            assertTrue(host.send("click Position: Top right").contains("MinimapPositionScreen"));
            // A frame drawn under the screen shows where the minimap is, 96 square at 325,6 with its text.
            assertTrue(host.send("hud").contains("fill 325,6 96x116 #50BDBDBD"));
            // Grabbed in its middle and let go near the bottom left.
            assertTrue(host.send("mouse drag 373 54 60 180").contains("Corner: Custom"));
            assertTrue(host.send("click Done").contains("Position: Custom"));
            host.send("escape");
            String hud = host.send("hud");
            assertTrue(hud.contains("fill 12,") && !hud.contains("fill 325,6"), hud);
        }
    }
}
