/*
 * Runs the radar in the host. The first test finds entity face textures for the host's cow and
 * zombie in the hud, and none once the player is moved down to y 30. The second builds a new
 * category through the settings screens and checks that its mob reaches config.json.
 */
package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class RadarJobTest {
    @Test
    void theMinimapMarksTheMobsNearThePlayerWithTheirFacesWhileTheyAreInReach() throws Exception {
        try (HostRun host = new HostRun()) {
            // The host's cow and zombie stand a few blocks from the spawn.
            String frame = host.send("hud");
            assertTrue(frame.contains("textures/entity/cow.png") && frame.contains("textures/entity/zombie.png"), frame);
            // Deep under them they are past the radar's height reach.
            host.send("move 0 30 0");
            host.send("tick 2");
            // After the player moves far below the mobs, no entity texture may appear in the hud.
            assertFalse(host.send("hud").contains("textures/entity/"));
        }
    }

    @Test
    void aNewRadarCategoryTakesTheMobsPickedForItAndIsKept() throws Exception {
        try (HostRun host = new HostRun()) {
            host.send("key key.selvevel.open_map");
            host.send("click Settings");
            host.send("click Radar");
            // Scrolls the list at 100,150 so that the Categories button can be clicked.
            host.send("mouse scroll 100 150 -5");
            assertTrue(host.send("click Categories:").contains("Checkbox \"Hostile mobs\""));
            host.send("click New Category");
            host.send("type Undead");
            // The Mobs button shows how many mobs are picked, 0 for a new category; after typing
            // zomb, the zombie_villager row can be clicked, which ticks it as [x].
            host.send("click Mobs: 0");
            host.send("type zomb");
            assertTrue(host.send("click zombie_villager").contains("[x]"));
            // The first Done returns with one mob picked, and the second closes the editor back to
            // the category list, where Undead now has a checkbox.
            assertTrue(host.send("click Done").contains("Mobs: 1"));
            assertTrue(host.send("click Done").contains("Checkbox \"Undead\""));
            // The picked mob is saved under its full namespaced id.
            assertTrue(Files.readString(host.gameDir.resolve("selvevel/config.json")).contains("minecraft:zombie_villager"));
        }
    }
}
