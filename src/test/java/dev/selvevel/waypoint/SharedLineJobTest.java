/*
 * Sends a chat line in the shared-waypoint format and expects the chat to show it with an [Add
 * waypoint] link, then follows the link and checks that the New Waypoint screen opens with the
 * name Camp filled in.
 */
package dev.selvevel.waypoint;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selvevel.HostRun;

import org.junit.jupiter.api.Test;

class SharedLineJobTest {
    @Test
    void aSharedWaypointSaidInChatGetsItsAddLink() throws Exception {
        try (HostRun host = new HostRun()) {
            String chat = host.send("chat xaero-waypoint:Camp:C:10:70:20:3:false:0:Internal-overworld-waypoints");
            assertTrue(chat.contains("chat: <Player> xaero-waypoint:Camp:") && chat.contains("[Add waypoint]"), chat);
            host.send("link [Add waypoint]");
            host.send("tick");
            String add = host.send("screen");
            assertTrue(add.contains("\"New Waypoint\"") && add.contains("value=\"Camp\""), add);
        }
    }
}
