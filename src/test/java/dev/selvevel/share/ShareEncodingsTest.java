/*
 * Round-trips ShareSettings and ServerLocks through encode and decode and through the shared
 * properties file named by ShareSettings.FILE. Settings loading writes the defaults when the file
 * is missing. Locks loading with false writes nothing, and with true it keeps the existing text
 * and appends the keys that are missing.
 */
package dev.selvevel.share;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ShareEncodingsTest {
    @Test
    void shareSettingsGoOverTheWireAndBrokenOnesAreRefused() {
        var settings = new ShareSettings(false, ShareSettings.Land.GENERATED, 64);
        byte[] data = settings.encode();
        assertEquals(settings, ShareSettings.decode(data));
        // A message one byte short decodes to null.
        assertNull(ShareSettings.decode(Arrays.copyOf(data, data.length - 1)));
        byte[] otherVersion = data.clone();
        // Changing byte 2 to 3 makes the message refused.
        otherVersion[2] = 3;
        assertNull(ShareSettings.decode(otherVersion));
        byte[] newerLand = data.clone();
        // An unknown land value of 9 falls back to VISITED instead of failing the whole message.
        newerLand[4] = 9;
        assertEquals(ShareSettings.Land.VISITED, ShareSettings.decode(newerLand).land());
        // A locks message is not taken for settings, and the same holds the other way round for
        // settings read as locks.
        assertNull(ShareSettings.decode(new ServerLocks(true, false, true, Set.of()).encode()));
    }

    @Test
    void shareSettingsAreReadFromTheFileWithBadValuesReplaced() throws Exception {
        Path config = Files.createTempDirectory("selvevel-config");
        assertEquals(ShareSettings.DEFAULTS, ShareSettings.load(config));
        assertTrue(Files.readString(config.resolve(ShareSettings.FILE)).contains("share-land=visited"));
        // "FALSE" is read as false whatever its case, the unknown land "nowhere" becomes VISITED,
        // and -5 kilobytes is raised to 1.
        Files.writeString(config.resolve(ShareSettings.FILE), "share-map=FALSE\nshare-land=nowhere\nshare-kilobytes-per-second=-5\n");
        assertEquals(new ShareSettings(false, ShareSettings.Land.VISITED, 1), ShareSettings.load(config));
        // " Generated " is trimmed and matched regardless of case, "lots" falls back to 500, and
        // the missing share-map keeps its default of true.
        Files.writeString(config.resolve(ShareSettings.FILE), "share-land= Generated \nshare-kilobytes-per-second=lots\n");
        assertEquals(new ShareSettings(true, ShareSettings.Land.GENERATED, 500), ShareSettings.load(config));
    }

    @Test
    void locksGoOverTheWireAndAreReadFromTheFile() throws Exception {
        // Names are trimmed and lowercased, a name with no namespace gets "minecraft:", empty
        // entries are dropped, and the order is kept.
        var locks = new ServerLocks(false, true, false, ServerLocks.dimensions(" Nether , somemod:Maze,,the_end"));
        assertEquals(List.of("minecraft:nether", "somemod:maze", "minecraft:the_end"), List.copyOf(locks.mapOffDimensions()));
        byte[] data = locks.encode();
        assertEquals(locks, ServerLocks.decode(data));
        // Five bytes are too few, so decoding gives null.
        assertNull(ServerLocks.decode(Arrays.copyOf(data, 5)));
        assertNull(ServerLocks.decode(new ShareSettings(true, ShareSettings.Land.VISITED, 1).encode()));

        Path config = Files.createTempDirectory("selvevel-config");
        // Loading with false from an empty folder gives NONE and creates no file.
        assertEquals(ServerLocks.NONE, ServerLocks.load(config, false));
        assertFalse(Files.exists(config.resolve(ShareSettings.FILE)));
        Files.writeString(config.resolve(ShareSettings.FILE), "radar-allowed= FALSE \ncave-fog-of-war=maybe\n");
        // " FALSE " for radar-allowed is read as false despite the spaces and case, while "maybe"
        // does not change the result.
        assertEquals(new ServerLocks(true, false, false, Set.of()), ServerLocks.load(config, true));
        String file = Files.readString(config.resolve(ShareSettings.FILE));
        // The existing text stays unchanged at the top, and the missing keys follow, but
        // radar-allowed is not written again because it is already there.
        assertTrue(file.startsWith("radar-allowed= FALSE \ncave-fog-of-war=maybe\n"), file);
        assertTrue(file.contains("\ncave-maps-allowed=true\n") && file.contains("\nmap-off-dimensions=\n"), file);
        assertFalse(file.contains("radar-allowed=true"), file);
    }
}
