/*
 * Starts the host with the server's web map enabled through a properties file in the config
 * folder. It then uses the /selvevel-web marker remove command, whose error answer echoes the
 * given name, to send a rule code back to the client as a system message. NO_MINIMAP in that
 * answer hides the minimap frame, and RESET brings it back.
 */
package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ServerRulesJobTest {
    @Test
    void aServerMessageTurnsTheMinimapOffAndAResetBringsItBack() throws Exception {
        Path game = Files.createTempDirectory("selvevel-host");
        Files.createDirectories(game.resolve("config"));
        // The file must exist before the host starts, which is why the game folder is made first
        // and passed to HostRun.
        Files.writeString(game.resolve("config/selvevel-server.properties"), "web-map=true\nweb-map-port=0\n");
        try (HostRun host = new HostRun(game)) {
            assertTrue(host.send("hud").contains("selvevel minimap frame"));
            // The server's command answers reach the client as system messages, codes and all.
            String said = host.send("/selvevel-web marker remove " + ServerRules.NO_MINIMAP);
            assertTrue(said.contains("no marker named"), said);
            assertFalse(host.send("hud").contains("selvevel minimap frame"));
            host.send("/selvevel-web marker remove " + ServerRules.RESET);
            assertTrue(host.send("hud").contains("selvevel minimap frame"));
        }
    }
}
