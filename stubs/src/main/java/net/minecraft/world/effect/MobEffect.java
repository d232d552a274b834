// Stand-in for the host class net.minecraft.world.effect.MobEffect.
package net.minecraft.world.effect;

/** A kind of status effect: helpful or harmful, with a colour. */
public class MobEffect {
    private final boolean beneficial;
    private final int color;

    public MobEffect(boolean beneficial, int color) {
        this.beneficial = beneficial;
        this.color = color;
    }

    public boolean isBeneficial() {
        return beneficial;
    }

    public int getColor() {
        return color;
    }
}
