// Stand-in for the host class net.minecraft.client.renderer.entity.AgeableMobRenderer.
package net.minecraft.client.renderer.entity;

import java.util.function.Supplier;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/** A renderer with an adult and a baby model; the model in use follows the last state made. */
public class AgeableMobRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends LivingEntityRenderer<T, S, M> {
    private final M adultModel;
    private final M babyModel;

    public AgeableMobRenderer(M adultModel, M babyModel, Identifier texture, Supplier<S> states) {
        super(adultModel, texture, states);
        this.adultModel = adultModel;
        this.babyModel = babyModel;
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        model = state.isBaby ? babyModel : adultModel;
    }
}
