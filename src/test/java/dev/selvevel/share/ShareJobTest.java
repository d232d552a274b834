/*
 * Writes a server properties file that turns maps off in the_nether, then checks that the minimap
 * frame is drawn in the overworld but is gone after moving to the nether, so the lock reached the
 * client.
 */
package dev.selvevel.share;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selvevel.HostRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ShareJobTest {
    @Test
    void theServersLocksReachTheClientOverTheShareChannel() throws Exception {
        Path game = Files.createTempDirectory("selvevel-host");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/selvevel-server.properties"), "map-off-dimensions=the_nether\n");
        try (HostRun host = new HostRun(game)) {
            assertTrue(host.send("hud").contains("selvevel minimap frame"));
            host.send("dim nether");
            assertFalse(host.send("hud").contains("selvevel minimap frame"));
        }
    }
}
