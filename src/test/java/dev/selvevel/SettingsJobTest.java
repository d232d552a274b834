/*
 * Turns the compass off on the settings screen in one host run and checks that the hud loses its N
 * letter while the frame stays. A second host is then started on the same game folder, which shows
 * that the choice was saved to config.json and read back at start.
 */
package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class SettingsJobTest {
    /**
     * Matches the Compass checkbox in screen text only when it is shown unticked, as "[ ]".
     */
    private static final Pattern COMPASS_OFF = Pattern.compile("Checkbox \"Compass\" at [^\\n]*\\[ \\]");

    @Test
    void aSettingChangedOnTheScreenShowsOnTheMinimapAndOutlivesARestart() throws Exception {
        HostRun first = new HostRun();
        // The first host is closed before its config file is read and before the second host
        // starts on the same folder.
        try (first) {
            first.send("tick 5");
            assertTrue(first.send("hud").contains(" N\n"));
            first.send("key key.selvevel.settings");
            assertTrue(COMPASS_OFF.matcher(first.send("click Compass")).find());
            // Another tab builds as well.
            assertTrue(first.send("click Look").contains("Map saved chunks"));
            first.send("escape");
            String hud = first.send("hud");
            assertTrue(hud.contains("selvevel minimap frame") && !hud.contains(" N\n"), hud);
        }
        assertTrue(Files.readString(first.gameDir.resolve("selvevel/config.json")).contains("\"compass\": false"));
        try (HostRun again = new HostRun(first.gameDir)) {
            again.send("tick 5");
            assertFalse(again.send("hud").contains(" N\n"));
            again.send("key key.selvevel.settings");
            assertTrue(COMPASS_OFF.matcher(again.send("screen")).find());
        }
    }
}
