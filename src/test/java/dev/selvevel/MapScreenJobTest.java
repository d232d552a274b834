package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class MapScreenJobTest {
    /** The go-to mark's label, with the ground height found under 20, 30. */
    private static final Pattern MARK = Pattern.compile("text (\\d+),(\\d+) \\S+ \\S+ 20, \\d+, 30\n");

    @Test
    void theMapOpensByKeyGoesToAPlaceMovesZoomsAndSwitchesMapsAndDimensions() throws Exception {
        try (HostRun host = new HostRun()) {
            MinimapHudTest.mapped(host, "selvevel tile");
            assertTrue(host.send("key key.selvevel.open_map").startsWith("screen MapScreen"));
            host.send("click Go to");
            host.send("type 20 30");
            int[] mark = mark(host.send("enter"));
            int[] dragged = mark(host.send("mouse drag 200 120 250 150"));
            assertTrue(dragged[0] == mark[0] + 50 && dragged[1] == mark[1] + 30, mark[0] + "," + mark[1]);
            // Zooming in keeps the middle of the screen, so the mark right of it moves further right.
            assertTrue(mark(host.send("click +"))[0] > dragged[0] + 20);

            assertTrue(host.send("click Maps").contains("Main map"));
            host.send("click New Map");
            String maps = host.send("click Save");
            // The new map is in use; picking the first row and Use switches back to the first.
            assertTrue(inUse("Map 2").matcher(maps).find() && maps.contains("Overworld (2)"), maps);
            host.send("mouse click 100 56");
            assertTrue(inUse("Main map").matcher(host.send("click Use")).find());
            assertTrue(host.send("escape").startsWith("screen MapScreen"));

            host.send("escape");
            host.send("dim nether");
            host.send("tick 5");
            assertTrue(host.send("key key.selvevel.open_map").contains("Button \"Nether\" at"));
            assertTrue(host.send("click Nether").contains("You are in Nether"));
        }
    }

    private static Pattern inUse(String map) {
        return Pattern.compile(" " + map + "\n  text \\S+ \\S+ \\S+ in use ");
    }

    private static int[] mark(String screen) {
        Matcher m = MARK.matcher(screen);
        assertTrue(m.find(), screen);
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }
}
