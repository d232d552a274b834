/*
 * Edits the waypoint teleport command through the settings screens. The typed "  ~" is appended to
 * the default /tp @s {x} {y} {z}, with its two spaces kept as one. After Save, the button shows
 * the command with its slash, while config.json stores it without the slash.
 */
package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class TeleportCommandJobTest {
    @Test
    void theTypedCommandIsSavedCleanedAndShownOnTheSettings() throws Exception {
        try (HostRun host = new HostRun()) {
            host.send("key key.selvevel.settings");
            host.send("click Waypoints");
            // The button lies below the visible list until it is scrolled up.
            host.send("mouse scroll 100 150 -5");
            // The button's label carries the current command, so the click text must match it
            // exactly.
            assertTrue(host.send("click Teleport command: /tp @s {x} {y} {z}").contains("TeleportCommandScreen"));
            host.send("type   ~");
            String settings = host.send("click Save");
            assertTrue(settings.contains("Teleport command: /tp @s {x} {y} {z} ~\""), settings);
            assertTrue(Files.readString(host.gameDir.resolve("selvevel/config.json"))
                    .contains("\"teleportCommand\": \"tp @s {x} {y} {z} ~\""));
        }
    }
}
