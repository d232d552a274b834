package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class RadarJobTest {
    @Test
    void aNewRadarCategoryTakesTheMobsPickedForItAndIsKept() throws Exception {
        try (HostRun host = new HostRun()) {
            host.send("key key.selvevel.open_map");
            host.send("click Settings");
            host.send("click Radar");
            host.send("mouse scroll 100 150 -5");
            assertTrue(host.send("click Categories:").contains("Checkbox \"Hostile mobs\""));
            host.send("click New Category");
            host.send("type Undead");
            host.send("click Mobs: 0");
            host.send("type zomb");
            assertTrue(host.send("click zombie_villager").contains("[x]"));
            assertTrue(host.send("click Done").contains("Mobs: 1"));
            assertTrue(host.send("click Done").contains("Checkbox \"Undead\""));
            assertTrue(Files.readString(host.gameDir.resolve("selvevel/config.json")).contains("minecraft:zombie_villager"));
        }
    }
}
