// Stand-in for the host class net.minecraft.world.entity.player.Player.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/** A person playing: a name, a game mode and which skin parts show. */
public class Player extends LivingEntity {
    private final String name;
    private GameType gameMode = GameType.SURVIVAL;
    /**
     * All seven parts start shown here; Minecraft's synced value starts at zero, none shown, until
     * the client's settings arrive.
     */
    private int shownModelParts = 0x7F;

    public Player(Level level, UUID uuid, String name) {
        super(EntityTypes.PLAYER, level);
        this.uuid = uuid;
        this.name = name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    @Override
    public String getScoreboardName() {
        return name;
    }

    public GameType gameMode() {
        return gameMode;
    }

    public void setGameMode(GameType mode) {
        gameMode = mode;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    public boolean isModelPartShown(PlayerModelPart part) {
        return (shownModelParts & part.getMask()) != 0;
    }

    public void setShownModelParts(int mask) {
        shownModelParts = mask;
    }
}
