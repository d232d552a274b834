/*
 * Checks the matching and cleaning that radar categories use for mob ids.
 */
package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RadarCategoriesTest {
    @Test
    void categoryPatternsMatchWholeIdsOrTheirPiecesInOrder() {
        // A pattern without * must equal the whole id. Each * stands for any run of characters,
        // and the literal pieces must appear in order without overlapping. So "a*c*b" fails on
        // "a_b_c", because no b follows the c, and "ab*b" fails on "ab", because one b cannot
        // serve both pieces.
        assertTrue(RadarCategories.matches("minecraft:zombie", "minecraft:zombie"));
        assertFalse(RadarCategories.matches("minecraft:zombie", "minecraft:zombie_villager"));
        assertTrue(RadarCategories.matches("minecraft:*", "minecraft:zombie"));
        assertFalse(RadarCategories.matches("minecraft:*", "other:zombie"));
        assertTrue(RadarCategories.matches("*fish*", "minecraft:tropical_fish"));
        assertFalse(RadarCategories.matches("*zombie", "minecraft:zombie_villager"));
        assertTrue(RadarCategories.matches("a*b*c", "a_c_b_c"));
        assertFalse(RadarCategories.matches("a*c*b", "a_b_c"));
        assertFalse(RadarCategories.matches("ab*b", "ab"));
    }

    @Test
    void typedMobIdsAreKeptLowercaseAndNamespaced() {
        // cleanMob trims, lowercases and adds "minecraft:" when no namespace is given, even to a
        // wildcard pattern; blank or null input gives null.
        assertEquals("minecraft:zombie", RadarCategories.cleanMob(" Zombie "));
        assertEquals("minecraft:*fish*", RadarCategories.cleanMob("*fish*"));
        assertEquals("mod:thing", RadarCategories.cleanMob("Mod:Thing"));
        assertNull(RadarCategories.cleanMob("   "));
        assertNull(RadarCategories.cleanMob(null));
    }
}
