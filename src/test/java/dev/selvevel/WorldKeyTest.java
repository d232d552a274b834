/*
 * Checks that a realm's map tiles, saved in a folder keyed by the realm's address plus a level id,
 * are found through the realm's current key once the server reports that level id.
 */
package dev.selvevel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.Test;

class WorldKeyTest {
    @Test
    void aRealmsMapKeptUnderItsAddressMovesToItsIdWhenTheServerNamesTheWorld() throws Exception {
        Minecraft mc = new Minecraft(Files.createTempDirectory("selvevel-client").toFile());
        mc.currentServer = new ServerData("Realm", "realm.example", ServerData.Type.REALM);
        mc.level = new ClientLevel(new ClientPacketListener(), Level.OVERWORLD, DimensionType.OVERWORLD);
        WorldKey.onJoinOrLeave();
        WorldKey.realmEntry(mc.currentServer, 42);
        // Drawn before the realm was known by its id: kept under its address.
        Path old = WorldKey.folder(WorldKey.key("realms", "realm.example") + "-id-00000007");
        Files.createDirectories(old);
        Files.writeString(old.resolve("0_0.omt"), "tile");
        // The id 7 matches the eight hex digits, 00000007, at the end of the old folder's name;
        // after this call, the current level's key must lead to the folder holding the tile.
        WorldKey.serverLevelId(7);
        assertTrue(Files.exists(WorldKey.folder(WorldKey.current(mc.level)).resolve("0_0.omt")));
    }
}
