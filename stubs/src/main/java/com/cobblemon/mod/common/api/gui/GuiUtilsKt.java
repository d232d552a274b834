// Stand-in for Cobblemon's GUI helpers (the other mod, GuiUtils.kt): a creature's portrait.
package com.cobblemon.mod.common.api.gui;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.Identifier;

public final class GuiUtilsKt {
    /** Every species' model in the stand-in: one box a block across. */
    private static final ModelPart MODEL = new ModelPart(List.of(new ModelPart.Cube(0, 0, -8, -16, -8, 16, 16, 16, 0, 64, 64)), Map.of());

    private GuiUtilsKt() {
    }

    /**
     * Draws the species' model, scaled for a portrait, with the texture its aspects pick (eevee shiny:
     * textures/pokemon/eevee/eevee_shiny.png), through the game's buffers.
     */
    public static void drawPosablePortrait(Identifier identifier, PoseStack matrixStack, PosableState state, float partialTicks) {
        StringBuilder texture = new StringBuilder("textures/pokemon/" + identifier.getPath() + "/" + identifier.getPath());
        new TreeSet<>(state.getCurrentAspects()).forEach(aspect -> texture.append('_').append(aspect));
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer buffer = buffers.getBuffer(RenderType.entityCutout(identifier.withPath(texture + ".png")));
        matrixStack.pushPose();
        matrixStack.scale(13, 13, -13);
        // full bright, no overlay
        MODEL.visit(matrixStack, (pose, path, index, cube) -> cube.compile(pose, buffer, 0xF000F0, 10 << 16, -1));
        matrixStack.popPose();
        buffers.endBatch();
    }
}
