/*
 * Drives a running game host through text commands and checks the replies. One test empties the
 * name field of the new-waypoint form and expects the save to keep the default name. The other
 * marks two of three rows with ctrl held and deletes them with one confirmed click.
 */
package dev.selvevel.waypoint;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selvevel.HostRun;

import org.junit.jupiter.api.Test;

class WaypointInputJobTest {
    @Test
    void anEmptiedNameKeepsTheWaypointsOwnName() throws Exception {
        try (HostRun host = new HostRun()) {
            host.send("key key.selvevel.new_waypoint");
            host.send("press ctrl+a");
            // Ctrl+A then backspace empties the field. The reply shows an empty value under the
            // Name hint, which the save below must not store as the name.
            assertTrue(host.send("press backspace").contains("value=\"\" hint=\"Name\""));
            host.send("click Save");
            host.send("/selvevel waypoint list");
            host.send("tick");
            String list = host.send("screen");
            assertTrue(list.contains("Overworld (1)") && list.contains("Waypoint 1"), list);
        }
    }

    @Test
    void waypointsMarkedWithCtrlAreDeletedTogether() throws Exception {
        try (HostRun host = new HostRun()) {
            for (int i = 0; i < 3; i++) {
                host.send("key key.selvevel.new_waypoint");
                host.send("click Save");
            }
            host.send("/selvevel waypoint list");
            host.send("tick");
            // The first row sits at y 82 and the third at 130, so rows are 24 apart.
            host.send("mouse click 100 82"); // the first row
            // The ctrl flag adds this row to the marked set instead of replacing the first one.
            host.send("mouse click 100 130 ctrl"); // and the third
            host.send("click Delete");
            // Delete only arms the button, and its new label names how many are marked. The second
            // click removes both, leaving one of the three waypoints.
            String list = host.send("click Click again to delete 2 waypoints");
            assertTrue(list.contains("Overworld (1)"), list);
        }
    }
}
