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

import org.junit.jupiter.api.Test;

public class WebMapJobTest {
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
        try (HostRun host = new HostRun(game)) {
            String site = site(host);
            host.send("tick");
            assertTrue(host.send("/selvevel-web redraw").contains("Drawing the whole web map again"));
            String tile = site + "minecraft_overworld/0/0_0.jpg";
            for (int i = 0; i < 100 && !get(tile).startsWith("200 "); i++) Thread.sleep(100);
            assertTrue(get(tile).startsWith("200 "), tile);
        }
    }

    /** The web map's address, from its status. */
    public static String site(HostRun host) throws Exception {
        String status = host.send("/selvevel-web status");
        assertTrue(status.contains("served on port"), status);
        return "http://127.0.0.1:" + status.replaceAll("(?s).*served on port (\\d+).*", "$1") + "/";
    }
}
