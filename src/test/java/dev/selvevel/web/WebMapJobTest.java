package dev.selvevel.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selvevel.HostRun;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

public class WebMapJobTest {
    private static final String OVERWORLD_TILES = "saves/world/selvevel-web/minecraft_overworld/0";

    /** A game folder whose server settings turn the web map on at a free port on this computer. */
    public static Path gameWithWebMap() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Path game = Files.createTempDirectory("selvevel-host");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/selvevel-server.properties"),
                "web-map=true\nweb-map-port=" + port + "\nweb-map-address=127.0.0.1\n");
        return game;
    }

    public static String get(String page) throws Exception {
        HttpResponse<String> answer = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(page)).build(), HttpResponse.BodyHandlers.ofString());
        return answer.statusCode() + " " + answer.body();
    }

    @Test
    void theServerServesThePageTheMapPlayersMarkersAndTiles() throws Exception {
        Path game = gameWithWebMap();
        try (HostRun host = new HostRun(game)) {
            String site = site(host);
            assertTrue(get(site).startsWith("200 <!DOCTYPE html>"), get(site));
            assertEquals("404 ", get(site + "../config/selvevel-server.properties"));

            assertTrue(host.send("/selvevel-web marker add Home").contains("Marked Home"));
            assertTrue(get(site + "markers.json").contains("\"name\":\"Home\""));
            // Players are read on the server thread once a second.
            for (int i = 0; i < 30 && !get(site + "players.json").contains("\"name\":\"Player\""); i++) {
                Thread.sleep(200);
                host.send("tick");
            }
            assertTrue(get(site + "players.json").contains("\"name\":\"Player\""));
            assertTrue(get(site + "map.json").contains("\"id\":\"minecraft:overworld\""));
        }
        // The tiles are drawn from the saved world, which the first run saved as it stopped.
        int drawn;
        Map<String, Integer> whole;
        try (HostRun host = new HostRun(game)) {
            drawn = upToDate(host, 1);
            whole = tiles(game);
        }
        // A redraw that interrupts the first drawing still leaves every tile whole.
        for (String tile : whole.keySet()) Files.delete(game.resolve(OVERWORLD_TILES).resolve(tile));
        try (HostRun host = new HostRun(game)) {
            String site = site(host);
            host.send("tick");
            assertTrue(host.send("/selvevel-web redraw").contains("Drawing the whole web map again"));
            upToDate(host, drawn);
            assertEquals(whole, tiles(game));
            assertTrue(get(site + "minecraft_overworld/0/0_0.jpg").startsWith("200 "));
        }
    }

    /** Waits until the map is up to date with at least that many tiles drawn, and returns how many. */
    private static int upToDate(HostRun host, int drawn) throws Exception {
        for (int i = 0; i < 600; i++, Thread.sleep(100)) {
            String status = host.send("/selvevel-web status");
            int n = status.contains("up to date, ") ? Integer.parseInt(status.replaceAll("(?s).*up to date, (\\d+) tiles.*", "$1")) : -1;
            if (n >= drawn) return n;
        }
        throw new AssertionError(host.send("/selvevel-web status"));
    }

    /** The overworld's full-detail tiles on disk, each name with a hash of its bytes. */
    private static Map<String, Integer> tiles(Path game) throws Exception {
        Map<String, Integer> tiles = new TreeMap<>();
        try (var files = Files.list(game.resolve(OVERWORLD_TILES))) {
            for (Path file : files.toList()) tiles.put(file.getFileName().toString(), Arrays.hashCode(Files.readAllBytes(file)));
        }
        return tiles;
    }

    /** The web map's address, from its status. */
    public static String site(HostRun host) throws Exception {
        String status = host.send("/selvevel-web status");
        assertTrue(status.contains("served on port"), status);
        return "http://127.0.0.1:" + status.replaceAll("(?s).*served on port (\\d+).*", "$1") + "/";
    }
}
