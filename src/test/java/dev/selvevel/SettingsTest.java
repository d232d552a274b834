/*
 * Unit checks of Settings loading and saving against selvevel/config.json in a fresh temporary
 * game folder, which new Minecraft(...) makes current. reload reads the file and repairs bad
 * values, and save writes it. After each test the file is deleted and the defaults reloaded.
 */
package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SettingsTest {
    /** Later tests find the defaults, not what these left behind. */
    @AfterEach
    void backToDefaults() throws Exception {
        // Deletes the file of whichever game folder is current, that is the one the finished test
        // made, then reloads so the settings hold defaults again.
        Files.deleteIfExists(Minecraft.getInstance().gameDirectory.toPath().resolve("selvevel/config.json"));
        Settings.reload();
    }

    @Test
    void aHandEditedConfigIsHealedOnLoadAndTheHealedCopyWritten() throws Exception {
        Path game = Files.createTempDirectory("selvevel-settings");
        new Minecraft(game.toFile());
        Path file = game.resolve("selvevel/config.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
                {"minimapSize": "LARGE", "minimapOpacity": 33, "minimapEnlarged": 1000, "radarRange": 50,
                 "waypointDistance": 100, "webMapPort": 80, "minimapCorner": "SIDEWAYS", "minimapOffsetX": 2,
                 "arrowColor": -1, "arrowSize": 85, "minimapZoom": 2, "minimapTextSize": 1000,
                 "minimapCompassSize": 0, "radarIconScale": 110, "teleportCommand": "  //tp   @s\\n{x} ",
                 "addonHidesOff": ["", " some_mod ", 3], "mapOffDimensions": [" The_End ", null, "somemod:maze"],
                 "defaultsMoved": 1}
                """);
        Settings s = Settings.reload();
        // Bad or unknown values are replaced on load: LARGE reads as 176, opacity 33 as 35,
        // enlarged 1000 as MAX_ENLARGED, radar range 50 as 64, distance 100 as 128, port 80 as the
        // default, corner SIDEWAYS as TOP_RIGHT, offset 2 as 6, arrow colour -1 as the last
        // colour, arrow size 85 as 90, and the legacy zoom 2 as 1.5 pixels a block.
        assertEquals(176, s.minimapSize);
        assertEquals(35, s.minimapOpacity);
        assertEquals(Settings.MAX_ENLARGED, s.minimapEnlarged);
        assertEquals(64, s.radarRange);
        assertEquals(128, s.waypointDistance);
        assertEquals(Settings.DEFAULT_WEB_MAP_PORT, s.webMapPort);
        assertEquals(Settings.Corner.TOP_RIGHT, s.minimapCorner);
        assertEquals(6, s.minimapOffsetX);
        assertEquals(Settings.ARROW_COLORS.length - 1, s.arrowColor);
        assertEquals(90, s.arrowSize);
        assertEquals(1.5, s.minimapPixelsPerBlock);
        // The compass size 0 takes the text size, and both are capped at MAX_TEXT_SIZE; an icon
        // scale of 110 reads as 100.
        assertEquals(Settings.MAX_TEXT_SIZE, s.minimapTextSize);
        assertEquals(Settings.MAX_TEXT_SIZE, s.minimapCompassSize);
        assertEquals(100, s.radarIconScale);
        // The teleport command loses its slashes, line break and extra spaces. The sets drop
        // blanks, nulls and non-strings and are trimmed, and dimension ids are lowercased and
        // given the minecraft: namespace when they have none.
        assertEquals("tp @s {x}", s.teleportCommand);
        assertEquals(java.util.Set.of("some_mod"), s.addonHidesOff);
        assertEquals(java.util.Set.of("minecraft:the_end", "somemod:maze"), s.mapOffDimensions);
        // The compass size taken from the text size is written back, and the legacy zoom is gone.
        String written = Files.readString(file);
        assertTrue(written.contains("\"minimapCompassSize\": 400") && !written.contains("minimapZoom"), written);
    }

    @Test
    void savedSettingsReadBackAndBrokenFilesFallBackToDefaults() throws Exception {
        Path game = Files.createTempDirectory("selvevel-settings");
        new Minecraft(game.toFile());
        // With no file present, reload gives the defaults.
        Settings s = Settings.reload();
        // Defaults alone write no file.
        assertFalse(Files.exists(game.resolve("selvevel/config.json")));
        s.compass = false;
        // A zoom step past the end of ZOOMS is kept at the last step, and a command that is only a
        // slash reads back as the default command.
        s.zoomStep(Settings.ZOOMS.length + 3);
        s.minimapShape = Settings.Shape.ROUND;
        s.teleportCommand = Settings.cleanCommand(" / ");
        s.save();
        Settings back = Settings.reload();
        assertFalse(back.compass);
        assertEquals(Settings.ZOOMS.length - 1, back.zoomStep());
        assertEquals(Settings.Shape.ROUND, back.minimapShape);
        assertEquals(Settings.DEFAULT_TELEPORT_COMMAND, back.teleportCommand);
        // A cut-off JSON file falls back to the defaults, so the compass is on again even though
        // the saved file had turned it off.
        Files.writeString(game.resolve("selvevel/config.json"), "{\"compass\": [");
        assertTrue(Settings.reload().compass);
    }
}
