// Stand-in for the host class net.minecraft.client.player.AbstractClientPlayer.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

/** A player as the client sees one, with its profile and skin. */
public abstract class AbstractClientPlayer extends Player {
    private final GameProfile profile;
    private final PlayerSkin skin;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile.id(), profile.name());
        this.profile = profile;
        this.skin = new PlayerSkin(Identifier.withDefaultNamespace("skins/" + profile.id()), PlayerSkin.Model.WIDE);
    }

    public GameProfile getGameProfile() { return profile; }
    public PlayerSkin getSkin() { return skin; }
}
