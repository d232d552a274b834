// Stand-in for the host class net.minecraft.world.entity.player.PlayerModelPart.
package net.minecraft.world.entity.player;

/** The outer layers of a player's skin, each one bit of the shown-parts mask. */
public enum PlayerModelPart {
    CAPE, JACKET, LEFT_SLEEVE, RIGHT_SLEEVE, LEFT_PANTS_LEG, RIGHT_PANTS_LEG, HAT;

    public int getMask() {
        return 1 << ordinal();
    }
}
