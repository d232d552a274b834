/*
 * Checks that the client's waypoint commands open their screens: the list command opens the
 * waypoint list, and the add command opens the edit form already filled from its arguments.
 */
package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ClientCommandsJobTest {
    @Test
    void theClientCommandsOpenTheListAndAFilledNewWaypoint() throws Exception {
        try (HostRun host = new HostRun()) {
            host.send("/selvevel waypoint list");
            host.send("tick");
            assertTrue(host.send("screen").startsWith("screen WaypointListScreen"));
            host.send("escape");
            // The words after the quoted dimension and "AB" become the value "My base"; the form
            // is checked for that, for "AB" and for the z value -5.
            host.send("/selvevel waypoint add 10 70 -5 3 \"minecraft:overworld\" \"AB\" My base");
            host.send("tick");
            String form = host.send("screen");
            assertTrue(form.startsWith("screen WaypointEditScreen") && form.contains("value=\"My base\"")
                    && form.contains("value=\"AB\"") && form.contains("value=\"-5\""), form);
        }
    }
}
