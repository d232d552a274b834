/*
 * Runs one scenario on a game host over a kept temp folder, then starts a second host on the same
 * folder to check what was saved. The first run makes waypoints by key and by the add command,
 * reads the HUD, deletes one, shares the other to chat and creates a folder. The second run checks
 * that the list and the folders survived the restart.
 */
package dev.selvevel.waypoint;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selvevel.HostRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class WaypointsJobTest {
    @Test
    void waypointsAreMadeShownSharedFiledDeletedAndKeptOverARestart() throws Exception {
        Path game = Files.createTempDirectory("selvevel-host");
        try (HostRun host = new HostRun(game)) {
            // The new-waypoint form opens prefilled with the name Waypoint 1.
            assertTrue(host.send("key key.selvevel.new_waypoint").contains("value=\"Waypoint 1\""));
            host.send("click Save");
            // What a shared line's link runs: the add form, filled.
            host.send("/selvevel waypoint add 0 71 20 4 \"minecraft:overworld\" \"S\" South");
            host.send("tick");
            host.send("click Save");
            host.send("tick 2");
            String world = host.send("hud");
            assertTrue(world.contains("South · 20 m"), world);
            host.send("/selvevel waypoint list");
            host.send("tick");
            // Rows are ordered by distance, and Waypoint 1 is nearer than South, so it takes the
            // first row at y 82.
            host.send("mouse click 100 82"); // the nearest row: Waypoint 1
            host.send("click Delete");
            // The first Delete click only arms the button; this second click deletes.
            String list = host.send("click Click again to delete");
            assertFalse(list.contains("Waypoint 1"), list);
            host.send("mouse click 100 82"); // now South
            host.send("click Edit");
            host.send("click Overworld"); // the folder menu
            host.send("escape");
            assertTrue(host.send("click Share in chat")
                    .contains("chat: <Player> xaero-waypoint:South:S:0:71:20:12:false:0:Internal-overworld-waypoints"));
            host.send("click New Folder");
            host.send("type Mines");
            // Saving the new folder shows it in the list holding no waypoints.
            assertTrue(host.send("click Save").contains("Mines (0)"));
        }
        try (HostRun host = new HostRun(game)) {
            host.send("/selvevel waypoint list");
            host.send("tick");
            String list = host.send("screen");
            // After the restart only South remains in Overworld, so both the add and the delete
            // were written to disk.
            assertTrue(list.contains("Overworld (1)") && list.contains("South") && !list.contains("Waypoint 1"), list);
            // The empty Mines folder also survived the restart.
            assertTrue(host.send("click <").contains("Mines (0)"));
        }
    }
}
