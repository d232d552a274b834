/*
 * Renders one fog quad into a square off-screen texture that this object owns and keeps between
 * calls. render() sizes or reuses the target and builds a four-vertex quad in a throwaway vertex
 * buffer. It then sets an orthographic projection over the target's pixels and runs one render
 * pass that clears the target and draws the quad with the mask, noise and detail textures bound.
 * texture() and size() return the latest target, and close() frees it.
 */
package dev.selvevel.render.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import dev.selvevel.render.SelvevelPipelines;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

// Draws the fog layer in one pass from the mask, noise and detail textures
// into its own square render target.
public final class FogLayer implements AutoCloseable {
    /**
     * Null until the first successful render() and again after close(); it is replaced whenever
     * the needed side changes.
     */
    private @Nullable MapTexture target;
    private int size;
    private final ProjectionMatrixBuffer projection = new ProjectionMatrixBuffer("selvevel fog layer");
    private final Projection ortho = new Projection();
    private static final int MAX_SIZE = 4096;

    public @Nullable MapTexture texture() {
        return target;
    }

    public int size() {
        return size;
    }

    // Draws the layer over a width x height pixel quad into a target whose side is
    // rounded up to a multiple of 256. Returns false, drawing nothing, when that side
    // would pass MAX_SIZE.
    public boolean render(MapCanvas canvas, MapTexture maskTexture, MapTexture noiseTexture, MapTexture detailTexture,
                   int width, int height, float maskU, float maskV, float noiseU, float noiseV, int noiseColor) {
        // Rounds the larger side up to a multiple of 256: width 300 and height 200 give (300 +
        // 255) / 256 * 256 = 512, while a side of 4097 gives 4352 and is refused.
        int top = (Math.max(width, height) + 255) / 256 * 256;
        if (top > MAX_SIZE) {
            return false;
        }
        // The old target is closed before a new one replaces it, so only one is held at a time; an
        // equal side reuses the existing target.
        if (target == null || size != top) {
            if (target != null) {
                target.close();
            }
            target = MapTexture.createTarget("selvevel fog layer", top);
            size = top;
        }

        GpuDevice device = RenderSystem.getDevice();
        // Sized for exactly the four vertices that quad() writes.
        try (ByteBufferBuilder bytes = ByteBufferBuilder.exactlySized(DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize() * 4)) {
            BufferBuilder mesh = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            quad(mesh, width, height, maskU, maskV, noiseU, noiseV, noiseColor);
            try (MeshData data = mesh.buildOrThrow()) {
                // A fresh vertex buffer is made on each call; the finally below closes it even if
                // the pass throws.
                GpuBuffer quad = device.createBuffer(() -> "selvevel fog layer quad", 32, data.vertexBuffer());
                try {
                    var indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
                    // Six sequential indices draw the four quad vertices as two triangles.
                    GpuBuffer index = indices.getBuffer(6);
                    // Orthographic projection over the target's pixels.
                    ortho.setupOrtho(1000.0f, 11000.0f, size, size, false);
                    GpuBufferSlice projectionSlice = projection.getBuffer(ortho);
                    Matrix4f modelView = new Matrix4f().setTranslation(0, 0, -11000);
                    GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(modelView);

                    // The target and all three source textures must be StateTexture instances, or
                    // these casts throw.
                    StateTexture into = (StateTexture) target;
                    // Clearing to transparent black first leaves the part of the target outside
                    // the width x height quad empty rather than holding an earlier draw.
                    try (RenderPass pass = device.createCommandEncoder().createRenderPass(() -> "selvevel fog layer", into.view(), Optional.of(new Vector4f(0, 0, 0, 0)), null, OptionalDouble.empty())) {
                        pass.setPipeline(RenderSystem.getCompiledPipeline(SelvevelPipelines.FOG_LAYER));
                        pass.setUniform("Projection", projectionSlice);
                        GpuBuffer globals = RenderSystem.getGlobalSettingsUniform();
                        if (globals != null) {
                            pass.setUniform("Globals", globals);
                        }
                        pass.setUniform("DynamicTransforms", transform);
                        bind(pass, "Sampler0", (StateTexture) maskTexture, Sampling.CLAMP_LINEAR);
                        // Only the noise texture repeats, so its coordinates may run past 0..1;
                        // the mask and detail textures clamp at their edges.
                        bind(pass, "Sampler1", (StateTexture) noiseTexture, Sampling.REPEAT_LINEAR);
                        bind(pass, "Sampler2", (StateTexture) detailTexture, Sampling.CLAMP_LINEAR);
                        pass.setVertexBuffer(0, quad.slice());
                        pass.setIndexBuffer(index, indices.type());
                        pass.drawIndexed(6, 1, 0, 0, 0);
                    }
                } finally {
                    quad.close();
                }
            }
        }
        return true;
    }

    /**
     * Corners run (0,0), (width,0), (width,height), (0,height). The mask pair applies at x = 0 or
     * y = 0 and the noise pair at x = width or y = height, and every corner carries the same
     * noiseColor.
     */
    private static void quad(BufferBuilder mesh, int width, int height, float maskU, float maskV, float noiseU, float noiseV, int noiseColor) {
        mesh.addVertex(0, 0, 0).setUv(maskU, maskV).setColor(noiseColor);
        mesh.addVertex(width, 0, 0).setUv(noiseU, maskV).setColor(noiseColor);
        mesh.addVertex(width, height, 0).setUv(noiseU, noiseV).setColor(noiseColor);
        mesh.addVertex(0, height, 0).setUv(maskU, noiseV).setColor(noiseColor);
    }

    private static void bind(RenderPass pass, String name, StateTexture texture, Sampling sampling) {
        pass.setUniform(name, texture.view(), StateTexture.samplerFor(sampling));
    }

    @Override
    public void close() {
        // Setting target to null makes texture() report null after closing.
        if (target != null) {
            target.close();
            target = null;
        }
        projection.close();
    }
}
