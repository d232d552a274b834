// Stand-in for the host class net.minecraft.client.renderer.RenderType.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

/** How a batch of vertices is drawn: a pipeline and the texture it samples. */
public record RenderType(String name, RenderPipeline pipeline, Identifier texture) {
    public static RenderType entityCutout(Identifier texture) {
        return new RenderType("entity_cutout", RenderPipelines.ENTITY_CUTOUT, texture);
    }

    public VertexFormat format() {
        return pipeline.vertexBindings().get(0);
    }

    public PrimitiveTopology mode() {
        return pipeline.primitiveTopology();
    }

    /** One pass on the output target; the stand-in game has no target of its own, so one must be set. */
    public void draw(MeshData mesh) {
        GpuTextureView color = RenderSystem.outputColorTextureOverride;
        if (color == null) throw new IllegalStateException("No target to draw " + name + " into");
        GpuDevice device = RenderSystem.getDevice();
        AbstractTexture sampled = Minecraft.getInstance().getTextureManager().getTexture(texture);
        RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(mode());
        int count = mode() == PrimitiveTopology.QUADS ? mesh.vertexCount() / 4 * 6 : mesh.vertexCount();
        try (GpuBuffer vertices = device.createBuffer(() -> "Immediate vertex buffer for " + name, 32, mesh.vertexBuffer());
                RenderPass pass = device.createCommandEncoder().createRenderPass(() -> "Immediate draw for " + name, color,
                        Optional.empty(), RenderSystem.outputDepthTextureOverride, OptionalDouble.empty())) {
            pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
            // Only Sampler0 is set in this stub; the game's draw also binds its default uniforms,
            // the dynamic transforms and any other shader textures that have been set.
            pass.setUniform("Sampler0", sampled.getTextureView(), sampled.getSampler());
            pass.setVertexBuffer(0, vertices.slice());
            pass.setIndexBuffer(indices.getBuffer(count), indices.type());
            pass.drawIndexed(count, 1, 0, 0, 0);
        }
    }
}
