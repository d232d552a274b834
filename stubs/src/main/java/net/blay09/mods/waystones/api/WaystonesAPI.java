// Stand-in for Waystones' net.blay09.mods.waystones.api.WaystonesAPI: what the mod tells other mods.
package net.blay09.mods.waystones.api;

import java.util.List;

import net.blay09.mods.waystones.Waystones;
import net.minecraft.world.entity.player.Player;

public final class WaystonesAPI {
    private WaystonesAPI() {
    }

    /** The waystones the player has activated. */
    public static List<Waystone> getActivatedWaystones(Player player) {
        return Waystones.activated(player.getUUID());
    }
}
