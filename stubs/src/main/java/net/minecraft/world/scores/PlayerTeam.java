// Stand-in for the host class net.minecraft.world.scores.PlayerTeam.
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

/** A named team with a colour and its members' scoreboard names. */
public class PlayerTeam {
    private final String name;
    private ChatFormatting color = ChatFormatting.RESET;
    private final Set<String> players = new LinkedHashSet<>();

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ChatFormatting getColor() {
        return color;
    }

    public void setColor(ChatFormatting color) {
        this.color = color;
    }

    public Set<String> getPlayers() {
        return players;
    }

    @Override
    public String toString() {
        return "PlayerTeam[" + name + "]";
    }
}
