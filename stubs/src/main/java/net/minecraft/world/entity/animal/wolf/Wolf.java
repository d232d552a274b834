// Stand-in for the host class net.minecraft.world.entity.animal.wolf.Wolf.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Wolf extends Animal implements NeutralMob {
    private boolean angry;

    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isAngry() {
        // Plain flag here; Minecraft derives anger from a timer.
        return angry;
    }

    public void setAngry(boolean angry) {
        this.angry = angry;
    }
}
