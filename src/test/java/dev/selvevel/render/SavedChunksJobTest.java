package dev.selvevel.render;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selvevel.HostRun;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;

class SavedChunksJobTest {
    @Test
    void chunksSavedBeyondTheLoadedOnesAreDrawnFromTheWorldsSave() throws Exception {
        try (HostRun host = new HostRun()) {
            // The save holds chunks past the client's view; the map screen gives the import its pace.
            host.send("key key.selvevel.open_map");
            boolean drawn = false;
            for (int i = 0; i < 400 && !drawn; i++) {
                host.send("tick 4");
                Thread.sleep(300);
                drawn = drawnFromSave(host.gameDir.resolve("selvevel"));
            }
            assertTrue(drawn);
        }
    }

    /** Whether a progress file marks a chunk drawn at its save time (marks up to 2 are not times). */
    private static boolean drawnFromSave(Path folder) throws Exception {
        List<Path> files;
        try (var found = Files.find(folder, 6, (p, a) -> p.endsWith("saved-chunks.bin"))) {
            files = found.toList();
        }
        for (Path file : files) {
            try (var in = new DataInputStream(Files.newInputStream(file))) {
                in.readInt();
                var data = new DataInputStream(new InflaterInputStream(in));
                for (int regions = data.readInt(); regions > 0; regions--) {
                    data.readInt();
                    data.readInt();
                    for (int i = 0; i < 1024; i++) if (data.readInt() > 2) return true;
                }
            }
        }
        return false;
    }
}
