/*
 * Bakes one map tile on the GPU through a chain of render passes and reads the result back
 * asynchronously. A draw call lazily builds one shared set of targets, uploads the job's uniforms,
 * voxel rows and packed face and caster instances, then records these passes in order: sky, shadow
 * depth, opaque scene, tint, water, and a composite into the 512² output. The composite samples
 * every earlier target. Two texture-to-buffer copies deliver the output pixels and an optional
 * overlay and light channel to the job through callbacks. A pair of timestamps around each bake
 * measures its GPU time.
 */
package dev.selvevel.render.gpu;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.backend.opengl.GlSampler;

import dev.selvevel.Selvevel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalLong;
import java.util.function.Supplier;

import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;

/**
 * The GL implementation: renderpearl pipelines into a depth-only {@code 2048²} shadow target, a
 * {@code 1028²} RGBA16F scene plus tint, and the {@code 512²} RGBA8 output target the job reads
 * back.
 */
final class BlazeBakeBackend implements BakeBackend {

    /**
     * Created on the first draw by targets() and kept for the backend's lifetime, so every bake
     * reuses the same textures and buffers.
     */
    private @Nullable Targets targets;
    /**
     * Counts bakes so far; draw() maps it onto one of 64 timestamp pairs in the query pool.
     */
    private long timestampSlot;

    /**
     * Puts every given name into one layout as a combined image sampler, in argument order.
     */
    private static BindGroupLayout samplers(String... names) {
        BindGroupLayout.Builder builder = BindGroupLayout.builder();
        for (String name : names) {
            builder.withUniform(name, UniformType.COMBINED_IMAGE_SAMPLER);
        }

        return builder.build();
    }

    /** The one quad every face is drawn as, instanced per face. */
    private static final VertexFormat CORNER = VertexFormat.builder(0)
            .addAttribute("Corner", GpuFormat.RGBA8_UNORM).build();
    /**
     * Per-instance layout for a face, 48 bytes in all (8 + 4 + 4 + 4 + 4 + 8 + 16). draw() uses
     * that same stride to slice the opaque, tinted and water runs out of one buffer.
     */
    private static final VertexFormat FACE = VertexFormat.builder(1)
            .addAttribute("Cell", GpuFormat.RGBA16_SINT).addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("Occlusion", GpuFormat.RGBA8_UNORM).addAttribute("FaceLight", GpuFormat.RGBA8_UNORM)
            .addAttribute("SkyIndex", GpuFormat.R32_SINT).addAttribute("Box", GpuFormat.RG32_SINT)
            .addAttribute("Haze", GpuFormat.RGBA32_SINT).build();
    /**
     * Per-instance layout for shadow casters, 16 bytes each: the same cell and box fields as a
     * face, without the color and lighting data.
     */
    private static final VertexFormat CASTER = VertexFormat.builder(1)
            .addAttribute("Cell", GpuFormat.RGBA16_SINT).addAttribute("Box", GpuFormat.RG32_SINT).build();

    /**
     * The single uniform block that every pipeline binds; draw() fills it from the job once per
     * bake.
     */
    private static final BindGroupLayout BAKE = BindGroupLayout.builder()
            .withUniform("SelvevelBake", UniformType.UNIFORM_BUFFER).build();

    /**
     * Each sampler layout names the uniforms that the passes bind through bind(); the six scene
     * names match the composite pass's bindings one for one.
     */
    private static final BindGroupLayout SHADOW_MAP = samplers("ShadowMap");
    private static final BindGroupLayout SKY = samplers("Sky");
    private static final BindGroupLayout VOXELS = samplers("Voxels");
    private static final BindGroupLayout SCENE_SAMPLERS = samplers("SceneColor", "SceneDepth",
            "SceneAux", "Tint", "WaterColor", "WaterDepth");

    private static void bind(RenderPass pass, String name, GpuTextureView view, GpuSampler sampler) {
        pass.setUniform(name, view, sampler);
    }

    private static RenderPipeline.Builder depthOnly(RenderPipeline.Builder builder) {
        return builder;
    }

    /**
     * A pipeline counts as ready only once RenderSystem holds a compiled version of it; draw()
     * checks all six before recording anything.
     */
    private static boolean ready(RenderPipeline pipeline) {
        return RenderSystem.getCompiledPipelineNullable(pipeline) != null;
    }

    /** Binds a non-null compiled pipeline. */
    private static void use(RenderPass pass, RenderPipeline pipeline) {
        pass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
    }

    /** One render pass over N aligned color targets plus an optional depth target. */
    private static final class Pass {

        /**
         * The label is a supplier, so the string is built only when the render pass descriptor
         * asks for it.
         */
        private final Supplier<String> label;
        private final List<GpuTextureView> colors = new ArrayList<>();
        /**
         * Kept index-aligned with colors: entry i is the clear for color attachment i, and an
         * empty Optional leaves that attachment's contents as they were.
         */
        private final List<Optional<Vector4fc>> clears = new ArrayList<>();
        private @Nullable GpuTextureView depth;
        private OptionalDouble depthClear = OptionalDouble.empty();

        Pass(Supplier<String> label) {
            this.label = label;
        }

        /**
         * Each call appends the next color attachment, so the order of calls sets the attachment
         * indices that the pipeline's color target states refer to.
         */
        Pass color(GpuTextureView view, Optional<Vector4fc> clear) {
            this.colors.add(view);
            this.clears.add(clear);
            return this;
        }

        /**
         * Only one depth attachment is kept, and a later call replaces the earlier one; an empty
         * clear loads the existing depth instead of clearing it.
         */
        Pass depth(GpuTextureView view, OptionalDouble clear) {
            this.depth = view;
            this.depthClear = clear;
            return this;
        }

        /**
         * Adds the color attachments in insertion order, then the depth attachment if one was set.
         * With no depth attachment, the pass is color-only.
         */
        RenderPass open(CommandEncoder encoder, int size) {
            RenderPassDescriptor.Builder d = RenderPassDescriptor.builder(this.label);
            for (int i = 0; i < this.colors.size(); i++) {
                d.withColorAttachment(this.colors.get(i), this.clears.get(i));
            }

            if (this.depth != null) {
                d.withDepthAttachment(this.depth, this.depthClear);
            }

            return encoder.createRenderPass(d.build());
        }
    }

    /** An unblended target that writes all channels. */
    private static ColorTargetState target(GpuFormat format) {
        return new ColorTargetState(Optional.empty(), format, 15);
    }

    /**
     * Renders opaque and water faces into the single-channel sky texture, sampling voxels. It has
     * no depth state, so every face drawn is written.
     */
    private static final RenderPipeline SKY_PASS = faces("bake_sky", "SKY_PASS", FACE)
            .withBindGroupLayout(VOXELS)
            .withColorTargetState(target(GpuFormat.R8_UNORM))
            .withPrimitiveTopology(PrimitiveTopology.POINTS)
            .build();

    /**
     * Has no color target, so only depth from the caster instances reaches the 2048² shadow
     * texture.
     */
    private static final RenderPipeline SHADOW = depthOnly(faces("bake_shadow", "SHADOW", CASTER))
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .build();

    /** Writes the scene color and an auxiliary target. */
    private static final RenderPipeline OPAQUE = faces("bake_opaque", null, FACE)
            .withBindGroupLayout(SHADOW_MAP)
            .withBindGroupLayout(SKY)
            .withBindGroupLayout(VOXELS)
            .withColorTargetState(0, target(GpuFormat.RGBA16_FLOAT))
            .withColorTargetState(1, target(GpuFormat.RGBA16_FLOAT))
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .build();

    /** Blends against destination alpha; depth-tested but not depth-written. */
    private static final RenderPipeline TINTED = faces("bake_tinted", "TINTED", FACE)
            .withBindGroupLayout(SHADOW_MAP)
            .withBindGroupLayout(SKY)
            .withColorTargetState(new ColorTargetState(Optional.of(new BlendFunction(
                    BlendFactor.DST_ALPHA, BlendFactor.ONE, BlendFactor.ZERO, BlendFactor.ONE_MINUS_SRC_ALPHA)),
                    GpuFormat.RGBA16_FLOAT, 15))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
            .build();

    /**
     * Draws into its own color and depth targets, separate from the scene depth, so the composite
     * can combine water with the opaque scene itself.
     */
    private static final RenderPipeline WATER = faces("bake_water", "WATER", FACE)
            .withBindGroupLayout(SHADOW_MAP)
            .withBindGroupLayout(SKY)
            .withBindGroupLayout(VOXELS)
            .withColorTargetState(target(GpuFormat.RGBA16_FLOAT))
            .withDepthStencilState(DepthStencilState.DEFAULT)
            .build();

    /**
     * Draws into the output at attachment 0 and the two-channel overlay target at attachment 1,
     * sampling the six scene textures. It uses the composite shader instead of the shared bake
     * shader.
     */
    private static final RenderPipeline COMPOSITE = depthRange(RenderPipeline.builder()
            .withLocation(Selvevel.id("pipeline/bake_composite"))
            .withVertexShader(Selvevel.id("core/bake_composite"))
            .withFragmentShader(Selvevel.id("core/bake_composite"))
            .withBindGroupLayout(BAKE)
            .withBindGroupLayout(SCENE_SAMPLERS)
            .withColorTargetState(0, ColorTargetState.DEFAULT)
            .withColorTargetState(1, target(GpuFormat.RG8_UNORM))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES))
            .build();

    /**
     * Shared base for the face pipelines. Binding 0 carries the four quad corners and binding 1
     * the per-instance data, with one shader program whose behavior each pipeline selects through
     * its define. The opaque pipeline passes null and gets no define.
     */
    private static RenderPipeline.Builder faces(String name, @Nullable String define, VertexFormat instances) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(Selvevel.id("pipeline/" + name))
                .withVertexShader(Selvevel.id("core/bake"))
                .withFragmentShader(Selvevel.id("core/bake"))
                .withBindGroupLayout(BAKE)
                .withVertexBinding(0, CORNER)
                .withVertexBinding(1, instances)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(false);

        if (define != null) {
            builder.withShaderDefine(define);
        }

        return depthRange(builder);
    }

    private static RenderPipeline.Builder depthRange(RenderPipeline.Builder builder) {
        return builder;
    }

    /**
     * Cached description of the GPU, built and logged on the first call to device().
     */
    private @Nullable String device;

    @Override
    public @Nullable String device() {
        // The string is built from the device info only once, so the log line appears only on the
        // first call.
        if (this.device == null) {
            DeviceInfo info = RenderSystem.getDevice().getDeviceInfo();
            this.device = info.name() + " (" + info.vendorName() + ", " + info.backendName()
                    + " " + info.driverInfo() + ")";
            Selvevel.LOGGER.info("GPU baking on {}", this.device);
        }

        return this.device;
    }

    @Override
    public boolean draw(GpuTileBaker.Job job) {
        long start = System.nanoTime();
        // Tinted faces are left out of the sky count; the sky pass draws only opaque and water
        // faces.
        int skyFaces = job.opaqueCount + job.waterCount;
        // If any pipeline is still compiling, the method returns false before it creates an
        // encoder or calls pending() or free() on the job, so the job is left untouched for the
        // caller.
        if (!ready(SKY_PASS) || !ready(SHADOW) || !ready(OPAQUE) || !ready(TINTED) || !ready(WATER)
                || !ready(COMPOSITE)) {
            return false;
        }

        GpuDevice device = RenderSystem.getDevice();
        CommandEncoder encoder = device.createCommandEncoder();

        Targets t = this.targets();
        // Pairs of slots: the start timestamp goes in an even slot and the end in the next one.
        // For example, bake 65 has timestampSlot 64, so 64 % 64 = 0 and it reuses slots 0 and 1.
        // The 64 pairs fill the 128-entry pool exactly.
        int slot = (int) (this.timestampSlot++ % 64L) * 2;
        encoder.writeTimestamp(t.timestamps, slot);
        // Uniforms are written before any pass, so every pass in this bake reads the same block.
        encoder.writeToBuffer(t.ubo.slice(), job.uniforms);

        // Writes rows starting at the top of the 4096-wide voxel texture. Rows beyond voxelRows
        // keep whatever an earlier bake left there.
        if (job.voxels != null && job.voxelRows > 0) {
            encoder.writeToTexture(t.voxels, job.voxels, 0, 0, 0, 0, 4096, job.voxelRows);
        }

        GpuBuffer faceBuffer = null;
        GpuBuffer casterBuffer = null;
        try {
            // The shared buffers grow only as needed. A zero count leaves the buffer null, and
            // each pass then checks for null before drawing.
            faceBuffer = job.faceCount() == 0 ? null : t.faces(device, encoder, job.faces);
            casterBuffer = job.casterCount == 0 ? null : t.casters(device, encoder, job.casters);

            RenderSystem.AutoStorageIndexBuffer quads = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            // Index data for one quad, six indices forming two triangles over the four corners.
            // Each indexed draw then issues one quad per instance.
            GpuBuffer indices = quads.getBuffer(6);
            IndexType indexType = quads.type();
            GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
            // Byte offsets into the face buffer, which holds opaque, then tinted, then water
            // instances back to back. For example, 10 opaque, 2 tinted and 5 water faces put the
            // tinted run at 480 for 96 bytes and the water run at 576 for 240 bytes.
            long opaqueBytes = (long) job.opaqueCount * 48L;
            long tintedBytes = (long) job.tintedCount * 48L;
            long waterBytes = (long) job.waterCount * 48L;

            // The sky pass needs voxel data. When it is skipped, the sky texture keeps its
            // previous contents, and later passes still sample it.
            if (job.voxels != null && faceBuffer != null && skyFaces > 0) {
                try (RenderPass pass = encoder.createRenderPass(() -> "Selvevel bake sky", t.skyView, Optional.of(CLEAR))) {
                    use(pass, SKY_PASS);
                    pass.setUniform("SelvevelBake", t.ubo);
                    bind(pass, "Voxels", t.voxelsView, t.voxelSampler);
                    pass.setVertexBuffer(0, t.corners.slice());

                    if (job.opaqueCount > 0) {
                        // Both draws use the same corner buffer and skip the tinted run, using the
                        // offsets computed above.
                        pass.setVertexBuffer(1, faceBuffer.slice(0, opaqueBytes));
                        pass.draw(4, job.opaqueCount, 0, 0);
                    }

                    if (job.waterCount > 0) {
                        pass.setVertexBuffer(1, faceBuffer.slice(opaqueBytes + tintedBytes, waterBytes));
                        pass.draw(4, job.waterCount, 0, 0);
                    }
                }
            }

            // Clears depth to 0.0 in every bake, even with no casters, so later passes sample an
            // empty shadow map instead of stale depth from the previous tile.
            Pass shadowPass = new Pass(() -> "Selvevel bake shadow").depth(t.shadowView, OptionalDouble.of(0.0));
            // The pass is opened, and its clear applied, whether or not anything is drawn inside
            // it.
            try (RenderPass pass = shadowPass.open(encoder, 2048)) {
                if (casterBuffer != null) {
                    use(pass, SHADOW);
                    pass.setUniform("SelvevelBake", t.ubo);
                    pass.setVertexBuffer(0, t.corners.slice());
                    pass.setVertexBuffer(1, casterBuffer.slice());
                    pass.setIndexBuffer(indices, indexType);
                    pass.drawIndexed(6, job.casterCount, 0, 0, 0);
                }
            }

            // The scene color starts at VOID and the auxiliary target at zero; scene depth is
            // cleared to 0.0 here. The tint pass later depth-tests against this same depth.
            try (RenderPass pass = new Pass(() -> "Selvevel bake scene")
                    .color(t.sceneColorView, Optional.of(VOID))
                    .color(t.sceneAuxView, Optional.of(CLEAR))
                    .depth(t.sceneDepthView, OptionalDouble.of(0.0))
                    .open(encoder, 1028)) {
                // Samples the shadow and sky textures written by the earlier passes, which is why
                // this pass must come after them.
                if (faceBuffer != null && job.opaqueCount > 0) {
                    use(pass, OPAQUE);
                    pass.setUniform("SelvevelBake", t.ubo);
                    bind(pass, "ShadowMap", t.shadowView, nearest);
                    bind(pass, "Sky", t.skyView, nearest);
                    bind(pass, "Voxels", t.voxelsView, t.voxelSampler);
                    pass.setVertexBuffer(0, t.corners.slice());
                    pass.setIndexBuffer(indices, indexType);
                    pass.setVertexBuffer(1, faceBuffer.slice(0, opaqueBytes));
                    pass.drawIndexed(6, job.opaqueCount, 0, 0, 0);
                }
            }

            // Loads the opaque pass's depth without clearing it, so the TINTED pipeline tests each
            // tinted face against the opaque scene without writing depth.
            try (RenderPass pass = new Pass(() -> "Selvevel bake tint")
                    .color(t.tintView, Optional.of(NO_TINT))
                    .depth(t.sceneDepthView, OptionalDouble.empty())
                    .open(encoder, 1028)) {
                // The tint target starts at NO_TINT with alpha 1. Under the destination-alpha
                // blend, the first tinted layer gets full weight and each later layer is scaled by
                // the alpha left behind.
                if (faceBuffer != null && job.tintedCount > 0) {
                    use(pass, TINTED);
                    pass.setUniform("SelvevelBake", t.ubo);
                    bind(pass, "ShadowMap", t.shadowView, nearest);
                    bind(pass, "Sky", t.skyView, nearest);
                    pass.setVertexBuffer(0, t.corners.slice());
                    pass.setIndexBuffer(indices, indexType);
                    pass.setVertexBuffer(1, faceBuffer.slice(opaqueBytes, tintedBytes));
                    pass.drawIndexed(6, job.tintedCount, 0, 0, 0);
                }
            }

            // Water has its own color and depth targets, each cleared here to zero, independent of
            // the scene depth.
            try (RenderPass pass = encoder.createRenderPass(() -> "Selvevel bake water", t.waterColorView,
                    Optional.of(CLEAR), t.waterDepthView, OptionalDouble.of(0.0))) {
                if (faceBuffer != null && job.waterCount > 0) {
                    use(pass, WATER);
                    pass.setUniform("SelvevelBake", t.ubo);
                    bind(pass, "ShadowMap", t.shadowView, nearest);
                    bind(pass, "Sky", t.skyView, nearest);
                    bind(pass, "Voxels", t.voxelsView, t.voxelSampler);
                    pass.setVertexBuffer(0, t.corners.slice());
                    pass.setIndexBuffer(indices, indexType);
                    pass.setVertexBuffer(1, faceBuffer.slice(opaqueBytes + tintedBytes, waterBytes));
                    pass.drawIndexed(6, job.waterCount, 0, 0, 0);
                }
            }

            // Neither output target is cleared; the composite draw is expected to cover every
            // pixel it writes.
            try (RenderPass pass = new Pass(() -> "Selvevel bake composite")
                    .color(t.outputView, Optional.empty())
                    .color(t.outputInfoView, Optional.empty())
                    .open(encoder, 512)) {
                use(pass, COMPOSITE);
                pass.setUniform("SelvevelBake", t.ubo);
                bind(pass, "SceneColor", t.sceneColorView, nearest);
                bind(pass, "SceneDepth", t.sceneDepthView, nearest);
                bind(pass, "SceneAux", t.sceneAuxView, nearest);
                bind(pass, "Tint", t.tintView, nearest);
                bind(pass, "WaterColor", t.waterColorView, nearest);
                bind(pass, "WaterDepth", t.waterDepthView, nearest);
                // Three vertices in one instance, with no vertex buffer bound, produce the whole
                // output.
                pass.draw(3, 1, 0, 0);
            }

            int size = 512;
            // Four bytes per RGBA8 pixel: 512 × 512 × 4 = 1,048,576 bytes. The buffer belongs to
            // the callback below, which closes it.
            GpuBuffer readback = device.createBuffer(() -> "Selvevel bake readback",
                    9, (long) size * size * 4L);
            // The overlay channel is wanted only when the mesh has overlays, and the light channel
            // only when the mesh is not already lit.
            boolean wantsInfo = job.mesh.overlays != null;
            boolean wantsLight = !job.mesh.lit;
            // Two bytes per pixel for the RG8 target. The buffer is skipped when neither channel
            // is wanted.
            GpuBuffer infoReadback = !wantsInfo && !wantsLight ? null : device.createBuffer(
                    () -> "Selvevel bake info readback",
                    9, (long) size * size * 2L);
            byte[][] info = new byte[2][];

            GpuQueryPool timestamps = t.timestamps;
            // A one-element array, because the lambda below must capture an effectively final
            // variable, while its value is set only after the copies are queued.
            long[] recorded = new long[1];
            // The job is marked pending before either copy is queued, so it is already pending
            // when a callback calls done() or fail().
            job.pending();
            if (infoReadback != null) {
                // Queued before the output copy. Its callback fills info[] for the output
                // callback, and it closes its own buffer on every path, including failure.
                encoder.copyTextureToBuffer(t.outputInfo, infoReadback, 0, () -> {
                    try (GpuBufferSlice.MappedView view = infoReadback.map(true, false)) {
                        byte[] both = new byte[size * size * 2];
                        view.data().get(both);
                        // Splits the interleaved bytes into one array per channel, keeping only
                        // the channels this job asked for.
                        info[0] = wantsInfo ? GpuTileBaker.channel(both, 0) : null;
                        info[1] = wantsLight ? GpuTileBaker.channel(both, 1) : null;
                    } catch (Throwable e) {
                        Selvevel.LOGGER.error("Reading back GPU tile overlays {} failed", job.mesh.key, e);
                    } finally {
                        infoReadback.close();
                    }
                }, 0);
            }

            // This callback finishes the job. It calls done() or fail() and closes the readback
            // buffer on every path.
            encoder.copyTextureToBuffer(t.output, readback, 0, () -> {
                try {
                    // A wanted channel that is still null means the info readback failed or had
                    // not completed, so the job fails rather than getting partial data.
                    if (wantsInfo && info[0] == null || wantsLight && info[1] == null) {
                        job.fail();
                        return;
                    }

                    int[] pixels = new int[size * size];
                    try (GpuBufferSlice.MappedView view = readback.map(true, false)) {
                        // The pixels are read as little-endian ints, so each int holds the four
                        // RGBA8 bytes of one pixel with R in the low byte.
                        view.data().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(pixels);
                    }

                    // The recording time and the GPU time are read here, after both have been
                    // recorded; GPU time is -1 if either timestamp is not yet available.
                    job.done(pixels, info[0], info[1], recorded[0], gpuNanos(timestamps, slot));
                } catch (Throwable e) {
                    Selvevel.LOGGER.error("Reading back GPU tile {} failed", job.mesh.key, e);
                    job.fail();
                } finally {
                    readback.close();
                }
            }, 0);
            // The end timestamp goes in the odd slot of this bake's pair, after every pass and
            // copy has been recorded.
            encoder.writeTimestamp(t.timestamps, slot + 1);
            // Measures CPU time from the start of draw() until all commands are recorded, not
            // counting GPU execution.
            recorded[0] = System.nanoTime() - start;
            GpuTileBaker.recorded(recorded[0]);
        } finally {
            // The job's CPU-side data is released once every upload has been issued, on both the
            // success and the exception path.
            job.free();
        }

        // Returns true once the commands are recorded; the bake's outcome arrives later through
        // done() or fail().
        return true;
    }

    /**
     * Turns a start/end timestamp pair into nanoseconds of GPU time.
     */
    private static long gpuNanos(GpuQueryPool pool, int slot) {
        OptionalLong[] values = pool.getValues(slot, 2);
        // Query results may not be available yet. Either empty value yields -1 instead of a
        // partial difference.
        if (values[0].isEmpty() || values[1].isEmpty()) {
            return -1L;
        }

        // Ticks times the device's timestamp period. For example, 1000 and 3500 with a period of
        // 1.0 give 2500 ns.
        return (long) ((double) (values[1].getAsLong() - values[0].getAsLong())
                * RenderSystem.getDevice().getDeviceInfo().timestampPeriod());
    }

    /**
     * Background color for scene pixels that no opaque face covers.
     */
    private static final Vector4f VOID = new Vector4f(0.01F, 0.01F, 0.015F, 1.0F);
    private static final Vector4f CLEAR = new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);
    /**
     * A zero tint color with alpha 1, read as "no tint yet" by the destination-alpha blend.
     */
    private static final Vector4f NO_TINT = new Vector4f(0.0F, 0.0F, 0.0F, 1.0F);

    /**
     * Creates the target set on first use, inside draw(), rather than at construction.
     */
    private Targets targets() {
        if (this.targets == null) {
            this.targets = new Targets();
        }

        return this.targets;
    }

    /**
     * Creates a clamped nearest-filter sampler. When the backend is GL, it also sets the sampler's
     * minification filter directly on the GL object.
     */
    private static GpuSampler integerSampler(GpuDevice device) {
        GpuSampler sampler = device.createSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE,
                FilterMode.NEAREST, FilterMode.NEAREST, 1, OptionalDouble.empty());
        // A non-GL sampler gives id 0, which skips the GL call and returns the sampler unchanged.
        int gl = sampler instanceof GlSampler glSampler ? glSampler.getId() : 0;
        if (gl != 0) {
            GL33C.glSamplerParameteri(gl, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        }

        return sampler;
    }

    /** The render targets, face buffer and UBO, created once and reused for every bake. */
    private static final class Targets {

        /**
         * Twice the 64 pairs that draw() cycles through, one start and one end slot per bake.
         */
        static final int TIMESTAMPS = 128;

        final GpuTexture shadow;
        final GpuTextureView shadowView;
        final GpuTexture sceneColor;
        final GpuTextureView sceneColorView;
        final GpuTexture sceneAux;
        final GpuTextureView sceneAuxView;
        final GpuTexture tint;
        final GpuTextureView tintView;
        final GpuTexture sceneDepth;
        final GpuTextureView sceneDepthView;
        final GpuTexture waterColor;
        final GpuTextureView waterColorView;
        final GpuTexture waterDepth;
        final GpuTextureView waterDepthView;
        final GpuTexture sky;
        final GpuTextureView skyView;
        final GpuTexture voxels;
        final GpuTextureView voxelsView;
        final GpuSampler voxelSampler;
        final GpuTexture output;
        final GpuTextureView outputView;
        final GpuTexture outputInfo;
        final GpuTextureView outputInfoView;
        final GpuBuffer corners;
        final GpuBuffer ubo;
        final GpuQueryPool timestamps;
        /** Grown on demand and reused. */
        private @Nullable GpuBuffer faces;
        /**
         * Caster instances get their own buffer, grown independently of the face buffer.
         */
        private @Nullable GpuBuffer casters;

        /**
         * Grows the buffer if needed, then writes only the job's bytes starting at offset 0. Bytes
         * past them are left over from earlier bakes and unused.
         */
        GpuBuffer faces(GpuDevice device, CommandEncoder encoder, ByteBuffer data) {
            this.faces = fit(device, this.faces, data.remaining(), "Selvevel bake faces");
            encoder.writeToBuffer(this.faces.slice(0, data.remaining()), data);
            return this.faces;
        }

        GpuBuffer casters(GpuDevice device, CommandEncoder encoder, ByteBuffer data) {
            this.casters = fit(device, this.casters, data.remaining(), "Selvevel bake casters");
            encoder.writeToBuffer(this.casters.slice(0, data.remaining()), data);
            return this.casters;
        }

        /**
         * Keeps the current buffer when it is already large enough. Otherwise it closes the old
         * buffer and allocates a larger one, so buffers only grow.
         */
        private static GpuBuffer fit(GpuDevice device, @Nullable GpuBuffer buffer, long bytes, String label) {
            if (buffer != null && buffer.size() >= bytes) {
                return buffer;
            }

            if (buffer != null) {
                buffer.close();
            }

            // Rounds up to the next power of two, with a minimum of 1 MiB. For example, 3,000,000
            // bytes gives 2 × 2,097,152 = 4,194,304, an exact 4,194,304 stays 4,194,304, and 0
            // bytes falls back to 1,048,576.
            long size = Math.max(1 << 20, Long.highestOneBit(Math.max(1, bytes - 1)) << 1);
            return device.createBuffer(() -> label, 40, size);
        }

        /**
         * Allocates everything that draw() binds. Scene-stage textures are 1028², the shadow map
         * is 2048², the sky is 2048 × 1024, and the voxels are 4096 × 512.
         */
        Targets() {
            GpuDevice device = RenderSystem.getDevice();
            int sampled = 13;
            int read = 10;

            this.shadow = device.createTexture("Selvevel bake shadow", sampled, GpuFormat.D32_FLOAT,
                    2048, 2048, 1, 1);
            this.shadowView = device.createTextureView(this.shadow);

            this.sceneColor = device.createTexture("Selvevel bake scene", sampled, GpuFormat.RGBA16_FLOAT,
                    1028, 1028, 1, 1);
            this.sceneColorView = device.createTextureView(this.sceneColor);

            this.sceneAux = device.createTexture("Selvevel bake scene aux", sampled, GpuFormat.RGBA16_FLOAT,
                    1028, 1028, 1, 1);
            this.sceneAuxView = device.createTextureView(this.sceneAux);

            this.tint = device.createTexture("Selvevel bake tint", sampled, GpuFormat.RGBA16_FLOAT,
                    1028, 1028, 1, 1);
            this.tintView = device.createTextureView(this.tint);

            this.sceneDepth = device.createTexture("Selvevel bake scene depth", sampled, GpuFormat.D32_FLOAT,
                    1028, 1028, 1, 1);
            this.sceneDepthView = device.createTextureView(this.sceneDepth);

            this.waterColor = device.createTexture("Selvevel bake water", sampled, GpuFormat.RGBA16_FLOAT,
                    1028, 1028, 1, 1);
            this.waterColorView = device.createTextureView(this.waterColor);

            this.waterDepth = device.createTexture("Selvevel bake water depth", sampled, GpuFormat.D32_FLOAT,
                    1028, 1028, 1, 1);
            this.waterDepthView = device.createTextureView(this.waterDepth);

            this.sky = device.createTexture("Selvevel bake sky", sampled, GpuFormat.R8_UNORM,
                    2048, 1024, 1, 1);
            this.skyView = device.createTextureView(this.sky);

            // Integer texels of 4096 × 512. The voxel upload in draw() writes whole 4096-wide
            // rows, starting from row 0.
            this.voxels = device.createTexture("Selvevel bake voxels", 5,
                    GpuFormat.R32_UINT, 4096, 512, 1, 1);
            this.voxelsView = device.createTextureView(this.voxels);
            // The voxel grid is integer data and needs a non-mipmapped nearest sampler.
            this.voxelSampler = integerSampler(device);

            // The two targets read back after the composite: RGBA8 color, and the two-channel
            // overlay and light target.
            this.output = device.createTexture("Selvevel bake output", read, GpuFormat.RGBA8_UNORM,
                    512, 512, 1, 1);
            this.outputView = device.createTextureView(this.output);

            this.outputInfo = device.createTexture("Selvevel bake output overlays", read, GpuFormat.RG8_UNORM,
                    512, 512, 1, 1);
            this.outputInfoView = device.createTextureView(this.outputInfo);

            // Native memory, freed in the finally block whether or not the buffer creation
            // succeeds.
            ByteBuffer corners = MemoryUtil.memAlloc(16);
            try {
                // Four RGBA8_UNORM corners; the byte -1 is 255, which reads as 1.0, so the quad's
                // corners are (0,0), (1,0), (1,1) and (0,1).
                corners.put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0);
                corners.put((byte) -1).put((byte) 0).put((byte) 0).put((byte) 0);
                corners.put((byte) -1).put((byte) -1).put((byte) 0).put((byte) 0);
                corners.put((byte) 0).put((byte) -1).put((byte) 0).put((byte) 0);
                corners.flip();
                // flip() above resets the position to 0 and the limit to 16, so the buffer is
                // created from exactly the 16 written bytes.
                this.corners = device.createBuffer(() -> "Selvevel bake corners", 32, corners);
            } finally {
                MemoryUtil.memFree(corners);
            }

            // Fixed 528-byte uniform block; job.uniforms is written into it once per bake.
            this.ubo = device.createBuffer(() -> "Selvevel bake UBO", 136, 528L);
            this.timestamps = device.createTimestampQueryPool(TIMESTAMPS);
        }
    }
}
