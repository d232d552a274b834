// Stand-in for the host class net.minecraft.client.renderer.entity.LivingEntityRenderer.
package net.minecraft.client.renderer.entity;

import java.util.function.Supplier;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/** A living entity's renderer: its model and its texture. */
public class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> {
    protected M model;
    private final Identifier texture;
    private final Supplier<S> states;

    public LivingEntityRenderer(M model, Identifier texture, Supplier<S> states) {
        this.model = model;
        this.texture = texture;
        this.states = states;
    }

    public M getModel() {
        return model;
    }

    /**
     * Always gives the one texture passed to the constructor, whatever the state; in the game this
     * method is abstract and each renderer chooses.
     */
    public Identifier getTextureLocation(S state) {
        return texture;
    }

    @Override
    public S createRenderState() {
        return states.get();
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.isBaby = entity.isBaby();
    }
}
