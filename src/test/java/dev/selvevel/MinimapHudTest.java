package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MinimapHudTest {
    @Test
    void theHudDrawsTheMinimapWithItsCompassAndPlace() throws Exception {
        try (HostRun host = new HostRun()) {
            host.send("tick 40");
            String frame = host.send("hud");
            assertTrue(frame.contains("selvevel minimap frame"), frame);
            assertTrue(frame.contains(" N\n") && frame.contains(" E\n"), frame);
        }
    }
}
