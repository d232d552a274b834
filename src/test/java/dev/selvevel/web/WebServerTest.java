/*
 * Starts WebServer on a temp folder at a loopback port and checks what it serves and what it
 * refuses. start takes the root folder, the address and port, a test for hidden folder names, a
 * supplier for players, a function for claims, and a switch for the markers file; it returns null
 * when it cannot start. ask sends a request with any method and headers, and answer folds the
 * status and body into one string.
 */
package dev.selvevel.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class WebServerTest {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * The method is set with an empty body so that HEAD and POST can be sent.
     */
    private static HttpResponse<String> ask(WebServer server, String method, String path, String... headers) throws Exception {
        var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + path))
                .method(method, HttpRequest.BodyPublishers.noBody());
        // HttpRequest.Builder.headers throws on zero arguments, so it is only called when
        // name-value pairs are given.
        if (headers.length > 0) request.headers(headers);
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String answer(WebServer server, String path) throws Exception {
        var got = ask(server, "GET", path);
        return got.statusCode() + " " + got.body();
    }

    @Test
    void servesTheFolderAndTheLiveAnswers() throws Exception {
        Path root = Files.createTempDirectory("selvevel-web");
        Files.writeString(root.resolve("index.html"), "<p>map</p>");
        Files.createDirectories(root.resolve("minecraft_overworld/0"));
        Files.writeString(root.resolve("minecraft_overworld/0/0_0.jpg"), "tile");
        Files.writeString(root.resolve(WebMarkers.FILE), "{\"markers\":[]}");
        AtomicBoolean markers = new AtomicBoolean(true);
        // Port 0 lets the system choose a free port, which port() reports. The nether folder is
        // hidden. Claims answers "all" when there is no since value, null for since=5, and echoes
        // any other value.
        WebServer server = WebServer.start(root, "127.0.0.1", 0, name -> name.equals("minecraft_the_nether"),
                () -> "{\"players\":[1]}", since -> since == null ? "all" : since.equals("5") ? null : "since " + since,
                markers::get);
        assertNotNull(server);
        try {
            assertEquals("200 <p>map</p>", answer(server, "/"));
            assertEquals("200 tile", answer(server, "/minecraft_overworld/0/0_0.jpg"));
            // A tile asked for with a query string is cached for 31536000 seconds, which is 365
            // days, and marked immutable.
            assertEquals("public, max-age=31536000, immutable", ask(server, "GET", "/minecraft_overworld/0/0_0.jpg?v=3")
                    .headers().firstValue("Cache-Control").orElse(""));
            assertEquals("200 {\"players\":[1]}", answer(server, "/players.json"));
            assertEquals("200 all", answer(server, "/claims.json"));
            // The since value is everything after "since=", so "&x=1" stays part of it.
            assertEquals("200 since 4&x=1", answer(server, "/claims.json?since=4&x=1"));
            // A null claims answer becomes 204 with an empty body.
            assertEquals("204 ", answer(server, "/claims.json?since=5"));
            assertEquals("200 {\"markers\":[]}", answer(server, "/" + WebMarkers.FILE));
            markers.set(false);
            // With the switch off, the markers file answers 404 even though it still exists.
            assertEquals("404 ", answer(server, "/" + WebMarkers.FILE));
            var page = ask(server, "HEAD", "/index.html");
            assertEquals("", page.body());
            String modified = page.headers().firstValue("Last-Modified").orElseThrow();
            // A matching If-Modified-Since gives 304, while a value that is not a date is ignored
            // and the page is sent.
            assertEquals(304, ask(server, "GET", "/index.html", "If-Modified-Since", modified).statusCode());
            assertEquals(200, ask(server, "GET", "/index.html", "If-Modified-Since", "yesterday").statusCode());
        } finally {
            server.stop();
        }
    }

    @Test
    void refusesWhatIsNotThePages() throws Exception {
        Path outside = Files.createTempDirectory("selvevel-outside");
        Files.writeString(outside.resolve("secret.json"), "{}");
        Path root = Files.createTempDirectory("selvevel-web");
        Files.createDirectories(root.resolve("minecraft_the_nether"));
        Files.writeString(root.resolve("minecraft_the_nether/map.json"), "{}");
        Files.writeString(root.resolve(WebMarkers.STORE), "{}");
        Files.writeString(root.resolve("players.JSON"), "{}");
        Files.writeString(root.resolve("notes.txt"), "x");
        // A link inside the root that points to a file outside it.
        Files.createSymbolicLink(root.resolve("out.json"), outside.resolve("secret.json"));
        WebServer server = WebServer.start(root, "127.0.0.1", 0, name -> name.equals("minecraft_the_nether"),
                null, null, () -> true);
        try {
            // POST is refused with 405.
            assertEquals(405, ask(server, "POST", "/index.html").statusCode());
            // Each path must answer 404: live answers with no supplier, a name differing only in
            // case, '..' both plain and percent-encoded, a file in a hidden folder, the marker
            // store, a .txt file, the outward link, and a missing file.
            for (String path : new String[] {"/players.json", "/claims.json", "/players.JSON", "/../"
                    + outside.getFileName() + "/secret.json", "/%2e%2e/" + outside.getFileName() + "/secret.json",
                    "/minecraft_the_nether/map.json", "/" + WebMarkers.STORE,
                    "/notes.txt", "/out.json", "/nothing.json"}) {
                assertEquals("404 ", answer(server, path), path);
            }
            // A taken port: no second server.
            assertNull(WebServer.start(root, "127.0.0.1", server.port(), name -> false, null, null, () -> true));
        } finally {
            server.stop();
        }
    }
}
