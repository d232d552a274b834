/*
 * Drives the example host through HostRun as a player would, by typing chat commands, clicks, key
 * presses and ticks. It then checks that the mod reacts to game events: waypoint teleports within
 * and across dimensions, death and bed marks, a changed block being mapped again, light from a
 * held torch in a cave, and a rule code in a server message. Each test starts its own host process
 * and closes it by try-with-resources. Where mapping happens after a delay, the test polls with
 * sleeps and ticks until the host's answer contains the expected text.
 */
package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The jobs that wait for the game's own commands and actions: teleports, deaths, beds, block changes, items, messages. */
class GameCommandsJobTest {
    /**
     * Runs once for each loader name, which is passed to the host as "--loader".
     */
    @ParameterizedTest
    @ValueSource(strings = {"fabric", "neoforge"})
    void theWaypointListTeleportsHereAndToAnotherDimension(String loader) throws Exception {
        try (HostRun host = new HostRun("--loader", loader)) {
            // The add command opens an edit screen, so a tick lets it show and "click Save" stores
            // the waypoint before the next one is added.
            host.send("/selvevel waypoint add 30 75 20 4 \"minecraft:overworld\" \"H\" Here");
            host.send("tick");
            host.send("click Save");
            host.send("/selvevel waypoint add 10 70 10 4 \"minecraft:the_nether\" \"N\" Far");
            host.send("tick");
            host.send("click Save");
            host.send("/selvevel waypoint list");
            host.send("tick");
            // Selects the list row under screen point 100,82, so Teleport acts on that waypoint.
            host.send("mouse click 100 82");
            String here = host.send("click Teleport");
            // The teleport goes to the block's centre, so x 30 is reported as 30.5.
            assertTrue(here.contains("chat: Teleported Player to 30.5"), here);
            host.send("/selvevel waypoint list");
            host.send("tick");
            host.send("click >"); // the Nether folder
            host.send("mouse click 100 82");
            host.send("click Teleport");
            // The host's where answer gives the position after the cross-dimension teleport: x and
            // z 10 become 10.5, y 70 stays 70.0, and the dimension is the Nether.
            String where = host.send("where");
            assertTrue(where.contains("at 10.5 70.0 10.5 in minecraft:the_nether"), where);
        }
    }

    @Test
    void aDeathIsMarkedAndTheMarkGoesOnceReached() throws Exception {
        try (HostRun host = new HostRun()) {
            host.send("/tp @s 30 75 20");
            // The player dies at 30 75 20, so the list should then hold a Death waypoint at that
            // block.
            assertTrue(host.send("/kill").contains("chat: Player was killed"));
            host.send("/selvevel waypoint list");
            host.send("tick");
            String list = host.send("screen");
            assertTrue(list.contains(" Death ") && list.contains("30, 75, 20"), list);
            host.send("escape");
            host.send("respawn");
            Thread.sleep(5200); // a new death mark is left alone for five seconds
            // Standing on the mark again after the five seconds, and ticking, removes it, so the
            // list no longer shows Death.
            host.send("/tp @s 30 75 20");
            host.send("tick 2");
            host.send("/selvevel waypoint list");
            host.send("tick");
            assertFalse(host.send("screen").contains(" Death "));
        }
    }

    @Test
    void sleepingMarksTheBed() throws Exception {
        try (HostRun host = new HostRun()) {
            // The host's sleep answer names the bed's block, and the Bed waypoint must carry the
            // same 0, 71, 0.
            assertTrue(host.send("sleep").contains("sleeping in the bed at 0 71 0"));
            host.send("tick 2");
            host.send("wake");
            host.send("/selvevel waypoint list");
            host.send("tick");
            String list = host.send("screen");
            assertTrue(list.contains(" Bed\n") && list.contains("0, 71, 0"), list);
        }
    }

    @Test
    void aChangedBlockIsMappedAgain() throws Exception {
        try (HostRun host = new HostRun()) {
            // Waits until the minimap draws a tile, so the ground at 20 30 is mapped before its
            // height is asked for.
            MinimapHudTest.mapped(host, "selvevel tile");
            assertTrue(goTo(host).contains(" 20, 67, 30\n"));
            // Glowstone at y 90 becomes the new top, so the go-to label should change from 67 to
            // 91.
            host.send("/setblock 20 90 30 minecraft:glowstone");
            String map = "";
            // Polls up to 40 times at 250 ms apart, about ten seconds, ticking and reopening the
            // map each time; if the change never shows, the assert prints the last map text.
            for (int i = 0; i < 40 && !map.contains(" 20, 91, 30\n"); i++) {
                Thread.sleep(250);
                host.send("tick 2");
                map = goTo(host);
            }
            assertTrue(map.contains(" 20, 91, 30\n"), map);
        }
    }

    // The map's go-to mark at 20 30, labelled with the ground found there; the map is closed again.
    private static String goTo(HostRun host) throws Exception {
        host.send("key key.selvevel.open_map");
        host.send("click Go to");
        host.send("type 20 30");
        // The answer to enter holds the mark's label, so it is kept; escape then closes the map,
        // so the next call starts from the game again.
        String map = host.send("enter");
        host.send("escape");
        return map;
    }

    @Test
    void aHeldTorchLightsTheCaveMap() throws Exception {
        try (HostRun host = new HostRun()) {
            // Moving to y 30 and clearing two blocks high at x -1 to 1 leaves a small air pocket
            // for the cave map to draw.
            host.send("move 0 30 0");
            for (int x = -1; x <= 1; x++) {
                host.send("/setblock " + x + " 30 0 minecraft:air");
                host.send("/setblock " + x + " 31 0 minecraft:air");
            }
            host.send("/give @s minecraft:torch");
            // Passes only once the minimap draws its held-light output after the torch is given.
            MinimapHudTest.mapped(host, "selvevel held light");
        }
    }

    @Test
    void aServerMessageCarriesARuleCode() throws Exception {
        try (HostRun host = new HostRun()) {
            assertTrue(host.send("hud").contains("selvevel minimap frame"));
            // Before this message the frame is drawn, and after a chat message carrying NO_MINIMAP
            // it is gone.
            host.send("/tellraw @a " + ServerRules.NO_MINIMAP);
            assertFalse(host.send("hud").contains("selvevel minimap frame"));
        }
    }
}
