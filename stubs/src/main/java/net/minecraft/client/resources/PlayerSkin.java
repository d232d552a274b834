// Stand-in for the host class net.minecraft.client.resources.PlayerSkin.
package net.minecraft.client.resources;

import net.minecraft.resources.Identifier;

/** A player's skin texture and its arm model. */
public record PlayerSkin(Identifier texture, Model model) {
    public enum Model { SLIM, WIDE }
}
