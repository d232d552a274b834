// Stand-in for the host class net.minecraft.world.entity.animal.cow.Cow.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Cow extends Animal {
    /**
     * A plain field here; the game keeps the cow's variant in synced entity data.
     */
    private Holder<CowVariant> variant = Holder.direct(new CowVariant(new CowVariant.ModelAndTexture(CowVariant.ModelType.NORMAL,
            Identifier.withDefaultNamespace("entity/cow/temperate_cow"))));

    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
    }

    public Holder<CowVariant> getVariant() {
        return variant;
    }

    public void setVariant(Holder<CowVariant> variant) {
        this.variant = variant;
    }
}
