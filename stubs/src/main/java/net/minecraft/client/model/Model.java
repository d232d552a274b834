// Stand-in for the host class net.minecraft.client.model.Model.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

/** A model: a tree of parts under one root. */
public class Model {
    protected final ModelPart root;

    public Model(ModelPart root) {
        this.root = root;
    }

    public final ModelPart root() {
        return root;
    }

    public final List<ModelPart> allParts() {
        return root.getAllParts();
    }

    public final void resetPose() {
        allParts().forEach(ModelPart::resetPose);
    }
}
