// Stand-in for MineColonies' com.minecolonies.api.colony.IColonyView: a colony as the client sees it.
package com.minecolonies.api.colony;

public interface IColonyView extends IColony {
}
