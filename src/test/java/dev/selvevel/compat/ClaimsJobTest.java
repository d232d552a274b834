package dev.selvevel.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selvevel.HostRun;
import dev.selvevel.web.WebMapJobTest;

import org.junit.jupiter.api.Test;

/** Claims of the land-claim mods, each installed with the host's --mods: on the map, in its tooltip and on the web map. */
class ClaimsJobTest {
    /** The map with its tooltip over a spot south-east of the player, in the chunk the player stands in. */
    private static String tooltip(HostRun host) throws Exception {
        host.send("key key.selvevel.open_map");
        host.send("mouse move 220 130");
        String hud = host.send("hud");
        // the spot's tooltip waits for the map under it to be drawn
        for (int i = 0; i < 20 && !hud.contains("tooltip "); i++) {
            host.send("tick 5");
            hud = host.send("hud");
        }
        host.send("escape");
        return hud;
    }

    /** Waits for the web map's claims read, made every few seconds on its own thread. */
    private static String claims(HostRun host) throws Exception {
        String site = WebMapJobTest.site(host);
        String json = WebMapJobTest.get(site + "claims.json");
        for (int i = 0; i < 50 && !json.contains("\"chunks\":[0,0,0]"); i++) {
            host.send("tick 2");
            json = WebMapJobTest.get(site + "claims.json");
        }
        return json;
    }

    @Test
    void ftbChunksClaimsShowWithTheTeamsNameAndColour() throws Exception {
        try (HostRun host = new HostRun(WebMapJobTest.gameWithWebMap(), "--mods", "ftblibrary,ftbteams,ftbchunks")) {
            host.send("/ftbteams party create Red Team");
            host.send("/ftbteams party settings color FF0000");
            assertTrue(host.send("/ftbchunks claim").contains("Claimed chunk 0 0"));
            host.send("tick 3");
            String hud = tooltip(host);
            assertTrue(hud.contains("Claimed by Red Team"), hud);
            String json = claims(host);
            assertTrue(json.contains("\"name\":\"Red Team\",\"color\":\"#ff0000\"") && json.contains("\"chunks\":[0,0,0]"), json);
        }
    }

    @Test
    void openPartiesAndClaimsClaimsShowOnNeoForge() throws Exception {
        try (HostRun host = new HostRun(WebMapJobTest.gameWithWebMap(), "--loader", "neoforge", "--mods", "openpartiesandclaims")) {
            assertTrue(host.send("/openpac-claims claim").contains("Claimed chunk 0 0"));
            host.send("tick 3");
            String hud = tooltip(host);
            assertTrue(hud.contains("Player's claim"), hud);
            String json = claims(host);
            assertTrue(json.contains("\"name\":\"Player's claim\"") && json.contains("\"chunks\":[0,0,0]"), json);
            host.send("/openpac-claims unclaim");
            host.send("tick 3");
            assertFalse(tooltip(host).contains("Player's claim"));
        }
    }

    @Test
    void aColonyShowsOnlyWhereItsPlayersMaySeeItsBorder() throws Exception {
        try (HostRun host = new HostRun("--mods", "minecolonies")) {
            assertTrue(host.send("/mc colony create 1 red Hilltown").contains("claiming 9 chunks"));
            host.send("tick 25"); // colonies are looked at once a second
            String hud = tooltip(host);
            assertTrue(hud.contains("| ■ Hilltown"), hud);
            host.send("/mc colony permission map_border false");
            host.send("tick 25");
            hud = tooltip(host);
            assertFalse(hud.contains("■ Hilltown"), hud);
        }
    }
}
