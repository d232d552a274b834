// Stand-in for the host class net.minecraft.client.model.EntityModel.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** An entity's model, posed from a render state; the plain one stands in its rest pose. */
public class EntityModel<S extends EntityRenderState> extends Model {
    public EntityModel(ModelPart root) {
        super(root);
    }

    public void setupAnim(S state) {
        resetPose();
    }
}
