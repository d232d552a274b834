// Stand-in for MineColonies' com.minecolonies.api.colony.permissions.IPermissions: what a colony lets players do.
package com.minecolonies.api.colony.permissions;

import net.minecraft.world.entity.player.Player;

public interface IPermissions {
    boolean hasPermission(Player player, Action action);
}
