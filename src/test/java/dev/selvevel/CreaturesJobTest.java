/*
 * Checks that mobs from two creature mods reach the radar. A Cobblemon eevee is named in the map's
 * tooltip, its portrait is drawn into the mod's texture, and it gets its own Pokémon category,
 * which hides it when unchecked. A Pixelmon pikachu on a NeoForge host shows its sprite as a radar
 * icon. The minimap frame also leaves the HUD during a battle and returns after fleeing.
 */
package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CreaturesJobTest {
    @Test
    void aCobblemonCreatureIsOnTheRadarByItsSpeciesWithItsPortraitInThePokemonCategoryAndTheMinimapStepsAsideInBattle() throws Exception {
        try (HostRun host = new HostRun("--mods", "cobblemon")) {
            assertTrue(host.send("/pokespawn eevee shiny").contains("Spawned eevee"));
            host.send("move 4 70 4");
            host.send("tick 2");
            // Cobblemon drew the shiny eevee's portrait into the mod's texture.
            String passes = host.send("passes");
            assertTrue(passes.contains("Immediate draw for entity_cutout into [Selvevel portrait]: 1 draws")
                && passes.contains("cobblemon:textures/pokemon/eevee/eevee_shiny.png"), passes);
            host.send("key key.selvevel.open_map");
            assertTrue(hovered(host, "Eevee"));
            // The mod added a Pokémon category for it; hidden, the creature leaves the radar.
            host.send("click Settings");
            host.send("click Radar");
            host.send("mouse scroll 100 150 -5");
            String categories = host.send("click Categories: 6");
            // The added Pokémon checkbox starts checked, and the list shows a count of 2 mobs.
            assertTrue(categories.contains("Checkbox \"Pokémon\" at 63,62 63x17 [x]") && categories.contains(" 2 mobs\n"), categories);
            host.send("click Pokémon");
            host.send("click Done");
            host.send("escape");
            // Once Pokémon is unchecked, no tooltip naming Eevee turns up anywhere in the sweep.
            assertFalse(hovered(host, "Eevee"));
            host.send("escape");
            assertTrue(host.send("/pokebattle").contains("A battle with eevee begins"));
            // During the battle the HUD has no minimap frame; after fleeing it has one again.
            assertFalse(host.send("hud").contains("selvevel minimap frame"));
            host.send("/pokebattle flee");
            assertTrue(host.send("hud").contains("selvevel minimap frame"));
        }
    }

    @Test
    void aPixelmonCreatureIsOnTheRadarWithItsSprite() throws Exception {
        try (HostRun host = new HostRun("--loader", "neoforge", "--mods", "pixelmon")) {
            assertTrue(host.send("/pokespawn Pikachu").contains("Spawned pikachu"));
            host.send("move 4 70 4");
            host.send("tick 2");
            assertTrue(host.send("hud").contains("selvevel radar icon pixelmon:textures/sprites/pokemon/pikachu.png"));
        }
    }

    /** Sweeps the cursor over the map around the player until the tooltip names the mob. */
    private static boolean hovered(HostRun host, String mob) throws Exception {
        // The sweep covers a 60 by 60 patch in steps of 3, so 20 positions each way and at most
        // 400 moves. It stops at the first tooltip holding the name followed by " · ".
        for (int y = 90; y < 150; y += 3) {
            for (int x = 180; x < 240; x += 3) {
                if (host.send("mouse move " + x + " " + y).contains(" " + mob + " · ")) return true;
            }
        }
        return false;
    }
}
