// Stand-in for the host class net.minecraft.world.effect.MobEffectInstance.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/** An effect on an entity: which, how long, how strong, and whether its icon shows. */
public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;
    private final boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0, true);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public boolean showIcon() {
        return showIcon;
    }

    /** Counts one tick down; false once the effect is over. */
    public boolean tick() {
        if (duration > 0) duration--;
        return duration != 0;
    }
}
