/*
 * Checks reading and writing Xaero waypoint files. WaypointExport.line writes one waypoint, and
 * XaeroImport.parse reads lines back into entries for a given dimension, using a fallback height
 * wherever y is '~'. The tests also check colour mapping between the palette and Xaero's indices,
 * which lines the import drops, and how dimension ids convert to and from folder names.
 */
package dev.selvevel.waypoint;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class XaeroFilesTest {
    private static final String OVERWORLD = "minecraft:overworld";

    @Test
    void anExportedLineImportsAsTheSameWaypoint() {
        Waypoint w = new Waypoint("Base: north", -7, 80, 12345, OVERWORLD, Waypoint.PALETTE[3]);
        w.initials = "BN";
        String line = WaypointExport.line(w, 0, "gui.xaero_default", true);
        // parse takes the lines, the dimension they belong to, and the height to use where a line
        // leaves y open.
        var entries = XaeroImport.parse(List.of(line), OVERWORLD, 64);
        Waypoint back = entries.get(0).waypoint();
        assertEquals(List.of("Base: north", "BN", -7, 80, 12345, Waypoint.PALETTE[3], false),
                List.of(back.name, back.initials, back.x, back.y, back.z, back.color, back.visible), line);
        // A palette colour that some Xaero colour reads back as is exported as such a colour.
        for (int color : Waypoint.PALETTE) {
            boolean reachable = false;
            for (int i = 0; i < XaeroImport.COLORS; i++) reachable |= WaypointShare.nearestPaletteColor(XaeroImport.color(i)) == color;
            int back2 = WaypointShare.nearestPaletteColor(XaeroImport.color(WaypointExport.colorIndex(color)));
            assertTrue(!reachable || back2 == color, Integer.toHexString(color));
        }
    }

    @Test
    void importReadsHeightsAndDeathsAndLeavesOutWhatShouldNotBecomeAWaypoint() {
        var entries = XaeroImport.parse(List.of(
                "sets:gui.xaero_default",
                "#waypoint:name:initials:x:y:z:color:disabled:type:set:rotate_on_tp:tp_yaw:visibility_type:destination",
                "waypoint:Tower:T:5:~:6:20:false:0:gui.xaero_default:false:0:0:false",
                "waypoint:gui.xaero_deathpoint:D:1:2:3:0:false:1:gui.xaero_default:false:0:0:false",
                "waypoint:Portal:P:1:2:3:0:false:3:gui.xaero_default:false:0:0:false",
                "waypoint:Dest:D:1:2:3:0:false:0:gui.xaero_default:false:0:0:true",
                "waypoint:Far:F:30000001:2:3:0:false:0:gui.xaero_default:false:0:0:false",
                "waypoint:Bad:B:x:2:3:0:false:0:gui.xaero_default:false:0:0:false",
                "waypoint:Short:S:1:2:3"), OVERWORLD, 70);
        // Of the nine lines, only Tower and the death point become entries. The sets line, the
        // header, type 3, destination true, an x past the border, a non-numeric x and a line with
        // too few fields are all dropped.
        assertEquals(2, entries.size());
        Waypoint tower = entries.get(0).waypoint();
        assertFalse(entries.get(0).heightKnown());
        // Tower's '~' takes the fallback height of 70 and is marked as not known.
        assertEquals(70, tower.y);
        assertEquals(WaypointShare.nearestPaletteColor(XaeroImport.color(20)), tower.color);
        Waypoint death = entries.get(1).waypoint();
        assertEquals(Waypoint.Kind.DEATH, death.kind);
        // The deathpoint name with type 1 imports as a DEATH waypoint named Latest Death.
        assertEquals("Latest Death", death.name);
        // The folder dim%-1 maps to the nether, while dim%7 has no known id and gives null.
        assertEquals("minecraft:the_nether", XaeroImport.dimension("dim%-1"));
        // Ids containing '.' and '/', including one ending in a dot, must survive the round trip
        // through dimensionFolder and dimension.
        assertEquals("mod:a.b", XaeroImport.dimension(WaypointExport.dimensionFolder("mod:a.b")));
        assertEquals("mod:deep/a.", XaeroImport.dimension(WaypointExport.dimensionFolder("mod:deep/a.")));
        assertNull(XaeroImport.dimension("dim%7"));
    }
}
