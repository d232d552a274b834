package dev.selvevel.mixin;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.PufferfishRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the pufferfish renderer's three inflation-stage models (small/mid/big), which are private fields
 * with no getters.
 */
@Mixin(PufferfishRenderer.class)
public interface PufferfishRendererAccessor
{
    /** The unpuffed (small) stage model. */
    @Accessor("small") EntityModel<?> selvevel$small();

    /** The half-inflated (mid) stage model. */
    @Accessor("mid") EntityModel<?> selvevel$mid();

    /** The fully inflated (big) stage model. */
    @Accessor("big") EntityModel<?> selvevel$big();
}
