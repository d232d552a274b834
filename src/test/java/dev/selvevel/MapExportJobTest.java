/*
 * Exports the mapped map through the map screen's Export Map Image button, then checks the result.
 * After Save it polls ticks until chat announces the export. It then expects exactly one file in
 * the game folder's screenshots directory, holding PNG data.
 */
package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class MapExportJobTest {
    @Test
    void theMapIsExportedAsAPictureInTheGameFolder() throws Exception {
        try (HostRun host = new HostRun()) {
            MinimapHudTest.mapped(host, "selvevel tile");
            host.send("key key.selvevel.open_map");
            assertTrue(host.send("click Export Map Image").contains("pixels"));
            host.send("click Save");
            String chat = "";
            // Polls up to 80 times at 250 ms apart, about twenty seconds, and stops as soon as the
            // chat line appears.
            for (int i = 0; i < 80 && !chat.contains("chat: Map exported: selvevel_"); i++) {
                Thread.sleep(250);
                chat = host.send("tick 1");
            }
            assertTrue(chat.contains(".png"), chat);
            List<Path> files;
            try (var listed = Files.list(host.gameDir.resolve("screenshots"))) {
                files = listed.toList();
            }
            assertEquals(1, files.size());
            byte[] png = Files.readAllBytes(files.get(0));
            // Bytes 1 to 3 of a PNG file's signature are the letters P, N and G; the 1000-byte
            // floor rules out a near-empty file.
            assertTrue(png.length > 1000 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
        }
    }
}
