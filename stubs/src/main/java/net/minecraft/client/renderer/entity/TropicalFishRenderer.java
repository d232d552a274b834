// Stand-in for the host class net.minecraft.client.renderer.entity.TropicalFishRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.fish.TropicalFish;

/** A tropical fish renderer with a small and a large body model. */
public class TropicalFishRenderer
        extends LivingEntityRenderer<TropicalFish, LivingEntityRenderState, EntityModel<LivingEntityRenderState>> {
    private final EntityModel<LivingEntityRenderState> smallModel;
    private final EntityModel<LivingEntityRenderState> largeModel;

    public TropicalFishRenderer(EntityModel<LivingEntityRenderState> smallModel,
            EntityModel<LivingEntityRenderState> largeModel, Identifier texture) {
        super(smallModel, texture, LivingEntityRenderState::new);
        this.smallModel = smallModel;
        this.largeModel = largeModel;
    }

    @Override
    public void extractRenderState(TropicalFish entity, LivingEntityRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // The model is chosen here, during extraction, and kept on the renderer; the game stores
        // the pattern in the render state and picks the model when drawing.
        model = entity.getPattern().base() == TropicalFish.Base.SMALL ? smallModel : largeModel;
    }
}
