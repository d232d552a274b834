// Stand-in for the host class net.minecraft.world.entity.animal.cow.CowVariant.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.resources.Identifier;

/** A cow's look: which model and texture. */
public record CowVariant(ModelAndTexture modelAndTexture) {
    public enum ModelType {
        NORMAL, COLD, WARM
    }

    public record ModelAndTexture(ModelType model, Identifier texture) {
    }
}
