// Stand-in for MineColonies' com.minecolonies.api.colony.IColony: a colony's name, team colour and permissions.
package com.minecolonies.api.colony;

import com.minecolonies.api.colony.permissions.IPermissions;

import net.minecraft.ChatFormatting;

public interface IColony {
    String getName();

    ChatFormatting getTeamColonyColor();

    IPermissions getPermissions();
}
