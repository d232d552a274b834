// Stand-in for Cobblemon's client battle (the other mod): who the player fights.
package com.cobblemon.mod.common.client.battle;

import net.minecraft.resources.Identifier;

/** A battle as the client knows it. */
public record ClientBattle(Identifier foe) {
}
