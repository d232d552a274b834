package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MinimapHudTest {
    @Test
    void theHudDrawsTheMappedTerrainWithItsCompassAtTheKeyedZoom() throws Exception {
        try (HostRun host = new HostRun()) {
            host.send("tick 40");
            String frame = host.send("hud");
            assertTrue(frame.contains("selvevel minimap frame"), frame);
            assertTrue(frame.contains(" N\n") && frame.contains(" E\n"), frame);
            // The loaded chunks are mapped into tiles, which the minimap then draws.
            mapped(host, "selvevel tile TileKey[layer=-2147483648,");
            // Zoomed out from 2 to 1 pixel a block, the row of tiles south of the player comes into view.
            host.send("key key.selvevel.zoom_out");
            host.send("key key.selvevel.zoom_out");
            mapped(host, "tileU=0, tileV=0,");
        }
    }

    /** Ticks and draws frames until the minimap draws the tile (the chunks are read and baked after a delay). */
    static void mapped(HostRun host, String tile) throws Exception {
        String frame = "";
        for (int i = 0; i < 120 && !frame.contains(tile); i++) {
            Thread.sleep(250);
            host.send("tick 2");
            frame = host.send("hud");
        }
        assertTrue(frame.contains(tile), frame);
    }

    @Test
    void theMinimapKeepsClearOfTheHotbarAndEffectsAndReadsTheClock() {
        var topRight = new MinimapHud.Anchor(true, true, false, MinimapHud.MARGIN, MinimapHud.MARGIN);
        assertArrayEquals(new int[] {325, 6, 96}, MinimapHud.place(topRight, 96, true, 427, 240, 0, new int[] {0, 0}, 0));
        // A harmful effect's icon row pushes it two rows down; a boss bar above it pushes it below the bar.
        assertArrayEquals(new int[] {325, 58, 96}, MinimapHud.place(topRight, 96, true, 427, 240, 0, new int[] {0, 1}, 0));
        var centred = new MinimapHud.Anchor(false, true, true, 0, MinimapHud.MARGIN);
        assertArrayEquals(new int[] {165, 40, 96}, MinimapHud.place(centred, 96, true, 427, 240, 0, new int[] {0, 0}, 34));
        // Low in a corner it shrinks to the room beside the hotbar.
        var bottomLeft = new MinimapHud.Anchor(false, false, false, MinimapHud.MARGIN, MinimapHud.MARGIN);
        assertArrayEquals(new int[] {6, 128, 106}, MinimapHud.place(bottomLeft, 128, true, 427, 240, 0, new int[] {0, 0}, 0));

        assertEquals("06:00", MinimapHud.gameTime(Settings.GameTime.ONLY_24H, 0));
        assertEquals("23:00", MinimapHud.gameTime(Settings.GameTime.ONLY_24H, -7000));
        assertEquals("06:30", MinimapHud.gameTime(Settings.GameTime.ONLY_24H, 24500));
    }
}
