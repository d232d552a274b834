// Stand-in for Cobblemon's client (the other mod): the battle the player is in.
package com.cobblemon.mod.common.client;

import com.cobblemon.mod.common.client.battle.ClientBattle;

import org.jspecify.annotations.Nullable;

/** The mod's client side: one instance, told of battles by the server. */
public final class CobblemonClient {
    public static final CobblemonClient INSTANCE = new CobblemonClient();

    private volatile @Nullable ClientBattle battle;

    private CobblemonClient() {
    }

    public @Nullable ClientBattle getBattle() {
        return battle;
    }

    public void setBattle(@Nullable ClientBattle battle) {
        this.battle = battle;
    }
}
