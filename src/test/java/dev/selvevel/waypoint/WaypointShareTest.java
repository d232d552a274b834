/*
 * Checks the one-line chat format for sharing waypoints. format writes a waypoint as a line, and
 * parse finds such a line inside chat text and reads it into a Shared record. addCommand turns
 * that record into a /selvevel waypoint add command, and withAddLink attaches that command to a
 * chat component as a click link. Lines whose values could not form a valid add command parse to
 * empty, and format gives empty rather than a line too long for chat.
 */
package dev.selvevel.waypoint;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.junit.jupiter.api.Test;

class WaypointShareTest {
    @Test
    void aSharedLineReadsBackAsTheWaypointItCameFrom() {
        Waypoint w = new Waypoint("my_base-2: top*", -120, 64, 3000, "mymod:deep/cave", Waypoint.PALETTE[0]);
        String line = WaypointShare.format(w).orElseThrow();
        // In the name, '_' becomes '-', '-' becomes '^min^', ':' becomes '^col^' and '*' becomes
        // '^ast^'. PALETTE[0] is written as colour 12. The dimension folder is "dim%" followed by
        // the id, with ':' as '$' and '/' as '%'.
        assertEquals("xaero-waypoint:my-base^min^2^col^ top^ast^:MT:-120:64:3000:12:false:0:Internal-dim%mymod$deep%cave-waypoints", line);
        var shared = WaypointShare.parse("<Alex> look " + line + " here").orElseThrow();
        // Parse reverses every escape, so the '-' in the line reads back as '_' and the original
        // name is restored.
        assertEquals(new WaypointShare.Shared("my_base-2: top*", "MT", -120, 64, 3000, 12, "mymod:deep/cave"), shared);
        // The command puts the second argument, 70, in place of the shared height of 64. It quotes
        // the dimension and initials and leaves the name unquoted as the last argument.
        assertEquals("/selvevel waypoint add -120 70 3000 12 \"mymod:deep/cave\" \"MT\" my_base-2: top*",
                WaypointShare.addCommand(shared, 70));
        // "~" leaves the height open, and the vanilla dimensions are read by their own names.
        var open = WaypointShare.parse("xaero-waypoint:Hub:H:1:~:2:0:true:-1:Internal-The-Nether-waypoints").orElseThrow();
        // A '~' in the y field parses as a null y.
        assertNull(open.y());
        assertEquals("minecraft:the_nether", open.dimension());
        // Colour 12 maps back to the first palette entry, matching what format wrote above.
        assertEquals(Waypoint.PALETTE[0], WaypointShare.paletteColor(12));
    }

    @Test
    void aLineThatCannotBecomeASafeCommandIsNoSharedWaypoint() {
        String tail = ":0:false:0:Internal-overworld-waypoints";
        // Each line is valid except for one field: x beyond the 30,000,000 world border, a height
        // of 4097, colour 16, an unknown dimension name, a dimension id containing a quote, and a
        // name made only of a section sign and a space.
        for (String bad : new String[] {
                "xaero-waypoint:A:A:30000001:64:0" + tail,              // past the world's edge
                "xaero-waypoint:A:A:0:4097:0" + tail,                   // too high
                "xaero-waypoint:A:A:0:64:0:16:false:0:Internal-overworld-waypoints", // no such colour
                "xaero-waypoint:A:A:0:64:0:0:false:0:Internal-elsewhere-waypoints",  // unknown dimension
                "xaero-waypoint:A:A:0:64:0:0:false:0:Internal-dim%Mod$x\"y-waypoints", // not a dimension id
                "xaero-waypoint:\u00a7 :A:0:64:0" + tail}) {            // nothing left of the name
            assertTrue(WaypointShare.parse(bad).isEmpty(), bad);
        }
    }

    @Test
    void theLongestNameFitsAndATooLongLineIsNotSent() {
        // Every "-" grows to five characters, so the longest name is the worst case.
        Waypoint w = new Waypoint("-".repeat(32), 0, 64, 0, "minecraft:overworld", Waypoint.PALETTE[0]);
        String line = WaypointShare.format(w).orElseThrow();
        // Thirty-two '-' each grow to '^min^', giving 160 characters for the name alone, yet the
        // line must stay within chat's 256-character limit.
        assertTrue(line.length() <= 256, line);
        assertEquals("-".repeat(32), WaypointShare.parse(line).orElseThrow().name());
        Waypoint far = new Waypoint("A", 0, 64, 0, "mymod:" + "x".repeat(240), Waypoint.PALETTE[0]);
        // A 246-character dimension id pushes the line past that limit, so format returns empty
        // instead of a line that chat would cut short.
        assertTrue(WaypointShare.format(far).isEmpty());
    }

    @Test
    void aSharedLineInChatGetsOneLinkThatRunsTheFilledAddCommand() throws Exception {
        // withAddLink needs a client instance, so one is created on a temp folder.
        new Minecraft(Files.createTempDirectory("selvevel-client").toFile()); // no player: a shared "~" takes 64
        Component said = Component.literal("<Alex> xaero-waypoint:Hub:H:1:~:2:0:false:0:Internal-overworld-waypoints");
        Component linked = WaypointShare.withAddLink(said);
        assertEquals(List.of("/selvevel waypoint add 1 64 2 0 \"minecraft:overworld\" \"H\" Hub"), runs(linked));
        // Running withAddLink again on a linked message still gives one link, so repeated passes
        // do not stack links.
        assertEquals(1, runs(WaypointShare.withAddLink(linked)).size());
        Component plain = Component.literal("xaero-waypoint:Hub");
        // A line that does not parse comes back as the same object.
        assertSame(plain, WaypointShare.withAddLink(plain));
    }

    /**
     * Collects the command of each RunCommand click event in the message, in order. Returning
     * empty from the visitor keeps the walk going to the end.
     */
    private static List<String> runs(Component message) {
        List<String> commands = new ArrayList<>();
        message.visit((style, text) -> {
            if (style.getClickEvent() instanceof ClickEvent.RunCommand run) commands.add(run.command());
            return Optional.empty();
        }, Style.EMPTY);
        return commands;
    }
}
