/*
 * Sending "modconfig selvevel" to the host, as a mod list's config button would, must open the
 * settings screen titled Map Settings. This is checked on the host's default loader and again with
 * neoforge.
 */
package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ModConfigJobTest {
    @Test
    void modMenusConfigButtonOpensTheSettings() throws Exception {
        try (HostRun host = new HostRun()) {
            assertTrue(host.send("modconfig selvevel").contains("SettingsScreen \"Map Settings\""));
        }
    }

    @Test
    void neoForgesModListConfigButtonOpensTheSettings() throws Exception {
        try (HostRun host = new HostRun("--loader", "neoforge")) {
            assertTrue(host.send("modconfig selvevel").contains("SettingsScreen \"Map Settings\""));
        }
    }
}
