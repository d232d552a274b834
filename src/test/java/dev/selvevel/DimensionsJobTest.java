/*
 * Checks that turning the map off in the Overworld on the settings' Look page removes the minimap
 * from the HUD there, while the Nether, left on, still shows it.
 */
package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DimensionsJobTest {
    @Test
    void theMapTurnedOffInTheOverworldLeavesNoMinimapThere() throws Exception {
        try (HostRun host = new HostRun()) {
            host.send("key key.selvevel.settings");
            host.send("click Look");
            assertTrue(host.send("click Map off in: No dimensions").contains("Checkbox \"The End\""));
            host.send("click Overworld");
            assertTrue(host.send("click Done").contains("Map off in: Overworld"));
            host.send("escape");
            assertFalse(host.send("hud").contains("selvevel minimap frame"));
            host.send("dim nether");
            // A few ticks pass after the change of dimension before the HUD is checked for the
            // frame.
            host.send("tick 5");
            assertTrue(host.send("hud").contains("selvevel minimap frame"));
        }
    }
}
