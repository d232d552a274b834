package dev.selvevel.mixin;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.TropicalFishRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the two tropical-fish body models, small and large, which are private fields with no getters.
 */
@Mixin(TropicalFishRenderer.class)
public interface TropicalFishRendererAccessor
{
    /** The small fish model. */
    @Accessor("smallModel") EntityModel<?> selvevel$small();

    /** The large fish model. */
    @Accessor("largeModel") EntityModel<?> selvevel$large();
}
