/*
 * Drives the map's draw tool in a hosted client: one drag makes a stroke element, ctrl+z removes
 * it from the HUD dump, and ctrl+y brings it back.
 */
package dev.selvevel.drawing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selvevel.HostRun;

import org.junit.jupiter.api.Test;

class DrawingUndoJobTest {
    @Test
    void ctrlZTakesAStrokeBackAndCtrlYRedoesIt() throws Exception {
        try (HostRun host = new HostRun()) {
            host.send("key key.selvevel.open_map");
            host.send("click Draw");
            host.send("mouse drag 150 100 220 140");
            // The drag from 150,100 to 220,140 spans 70 by 40, and the element's box adds 2 on
            // each side, giving 148,98 and 74x44.
            String stroke = "element 148,98 74x44 QuadsElement";
            assertTrue(host.send("hud").contains(stroke));
            host.send("press ctrl+z");
            assertFalse(host.send("hud").contains(stroke));
            host.send("press ctrl+y");
            assertTrue(host.send("hud").contains(stroke));
        }
    }
}
