// Stand-in for the host class net.minecraft.world.entity.animal.fish.Pufferfish.
package net.minecraft.world.entity.animal.fish;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Pufferfish extends Animal {
    private int puffState;

    public Pufferfish(EntityType<? extends Pufferfish> type, Level level) {
        super(type, level);
    }

    /** 0 deflated, 1 half puffed, 2 fully puffed. */
    public int getPuffState() {
        return puffState;
    }

    public void setPuffState(int state) {
        // Clamps to 0..2 here; Minecraft stores any given value unchanged.
        puffState = Math.max(0, Math.min(2, state));
    }
}
