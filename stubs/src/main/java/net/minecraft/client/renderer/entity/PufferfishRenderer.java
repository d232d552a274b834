// Stand-in for the host class net.minecraft.client.renderer.entity.PufferfishRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.fish.Pufferfish;

/** A pufferfish renderer with one model per puff state. */
public class PufferfishRenderer
        extends LivingEntityRenderer<Pufferfish, LivingEntityRenderState, EntityModel<LivingEntityRenderState>> {
    private final EntityModel<LivingEntityRenderState> small;
    private final EntityModel<LivingEntityRenderState> mid;
    private final EntityModel<LivingEntityRenderState> big;

    public PufferfishRenderer(EntityModel<LivingEntityRenderState> small, EntityModel<LivingEntityRenderState> mid,
            EntityModel<LivingEntityRenderState> big, Identifier texture) {
        super(small, texture, LivingEntityRenderState::new);
        this.small = small;
        this.mid = mid;
        this.big = big;
    }

    @Override
    public void extractRenderState(Pufferfish entity, LivingEntityRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // The model is swapped here, during extraction, and kept on the renderer; the game stores
        // the puff state in the render state and picks the model when drawing.
        model = switch (entity.getPuffState()) {
            case 0 -> small;
            case 1 -> mid;
            default -> big;
        };
    }
}
