// Stand-in for MineColonies' com.minecolonies.api.colony.permissions.Action: a thing a colony may let players do.
package com.minecolonies.api.colony.permissions;

public enum Action {
    MAP_BORDER
}
