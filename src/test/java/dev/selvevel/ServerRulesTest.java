/*
 * Unit checks of the ServerRules state, driven both by codes in chat messages and by the server's
 * lock packet. Before each test a bare Minecraft is made on a fresh folder; with no level loaded,
 * the overworld's rules apply. After each test onDisconnect clears the rules, so no test sees
 * another's state.
 */
package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selvevel.share.ServerLocks;

import java.nio.file.Files;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerRulesTest {
    @BeforeEach
    void client() throws Exception {
        new Minecraft(Files.createTempDirectory("selvevel-client").toFile()); // no level: the overworld's rules
    }

    @AfterEach
    void leave() {
        ServerRules.onDisconnect();
    }

    @Test
    void fairPlayFogsEverywhereButANetherTheServerAllows() {
        ServerRules.onServerMessage(Component.literal("Welcome " + ServerRules.FAIR_PLAY));
        // After FAIR_PLAY, fogOfWar is on for both false and true, the fog counts as forced, and
        // the radar is refused.
        assertTrue(ServerRules.fogOfWar(false) && ServerRules.fogOfWar(true) && ServerRules.fogOfWarForced());
        assertFalse(ServerRules.radarAllowed());
        // NETHER_ALLOWED turns fogOfWar(true) off but keeps fogOfWar(false) on and forced.
        ServerRules.onServerMessage(Component.literal(ServerRules.NETHER_ALLOWED));
        assertTrue(ServerRules.fogOfWar(false) && ServerRules.fogOfWarForced());
        assertFalse(ServerRules.fogOfWar(true));
        // The reset comes first, so one message can clear the old asks and make new ones.
        ServerRules.onServerMessage(Component.literal(ServerRules.FAIR_PLAY + ServerRules.RESET));
        assertTrue(ServerRules.fogOfWar(true));
        // RESET alone clears every ask, so fog is off and the radar is allowed again.
        ServerRules.onServerMessage(Component.literal(ServerRules.RESET));
        assertFalse(ServerRules.fogOfWar(false));
        assertTrue(ServerRules.radarAllowed());
    }

    @Test
    void theServersLocksHoldUntilTheClientLeaves() {
        // The locks hold fog for fogOfWar(true, true) but not for (false, false), refuse cave maps
        // and the radar, and turn the map off only for the End.
        ServerRules.onLocks(new ServerLocks(false, false, false, Set.of("minecraft:the_end")));
        assertTrue(ServerRules.fogOfWar(true, true));
        assertFalse(ServerRules.fogOfWar(false, false) || ServerRules.caveMapsAllowed() || ServerRules.radarAllowed());
        assertTrue(ServerRules.mapOffByServer("minecraft:the_end") && !ServerRules.mapOffByServer("minecraft:overworld"));
        // A second packet replaces the first: with all three flags set, fog holds even for
        // fogOfWar(false, false) and is forced.
        ServerRules.onLocks(new ServerLocks(true, true, true, Set.of()));
        assertTrue(ServerRules.fogOfWar(false, false) && ServerRules.fogOfWarForced());
        // Leaving drops the locks, so fog, the map-off dimension and the refusals are all gone.
        ServerRules.onDisconnect();
        assertFalse(ServerRules.fogOfWar(true, true) || ServerRules.mapOffByServer("minecraft:the_end"));
        assertTrue(ServerRules.caveMapsAllowed() && ServerRules.radarAllowed());
    }
}
