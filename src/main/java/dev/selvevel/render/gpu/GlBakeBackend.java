/*
 * Bakes a tile on the GPU through OpenGL and hands its pixels back to the job later, without
 * stalling on the copy. On the first draw, ready() checks the driver and then builds every
 * program, texture, framebuffer and vertex array once; if that fails, the backend stays unusable
 * for good. Each draw() uploads the job's uniforms, faces and casters. It then runs the sky,
 * shadow, opaque, tinted, water and composite passes in that order, queues asynchronous reads of
 * the composite into pixel-pack buffers and records a fence. poll() drains those reads in draw
 * order as their fences signal. Both draw() and ready() capture the GL state they touch in a Saved
 * record and put it back afterwards.
 */
package dev.selvevel.render.gpu;

import static org.lwjgl.opengl.GL33C.*;
import static org.lwjgl.opengl.GL45C.GL_CLIP_DEPTH_MODE;
import static org.lwjgl.opengl.GL45C.GL_ZERO_TO_ONE;

import dev.selvevel.Selvevel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;

/*
 * The bake backend on OpenGL.
 */

final class GlBakeBackend implements BakeBackend {
    /**
     * Vertex attribute names, bound to their index in every program. {@code Corner} comes
     * off the corner buffer; the rest come per instance off the face buffer, and
     * {@code Cell} and {@code Box} also off the caster buffer.
     */
    private static final String[] ATTRIBUTES =
            {"Corner", "Cell", "Color", "Occlusion", "FaceLight", "SkyIndex", "Box", "Haze"};

    /** The uniform buffer binding point of the bake's uniforms. */
    private static final int UBO_BINDING = 30;
    /**
     * Texture units that Saved captures and restores. The composite pass binds six at once, the
     * most any pass binds, so bindTextures must never be handed more than this.
     */
    private static final int UNITS = 6;

    /**
     * Matches a location qualifier and its trailing space so prepare() can strip it;
     * "layout(location = 0) in vec4 Corner;" becomes "in vec4 Corner;".
     */
    private static final Pattern LOCATION = Pattern.compile("layout\\(location = \\w+\\) ?");
    /**
     * Captures the number and the name of each fragment output written as "layout(location = N)
     * out type name;". program() reads these before prepare() strips the qualifiers.
     */
    private static final Pattern OUTPUT = Pattern.compile("layout\\(location = (\\d+)\\) out \\w+ (\\w+);");

    /**
     * Null until ready() first runs. False afterwards means setup was tried and failed, and it is
     * not tried again.
     */
    private @Nullable Boolean usable;
    /**
     * One program per pass, built by create() and kept for the backend's life.
     */
    private int skyProgram;
    private int shadowProgram;
    private int opaqueProgram;
    private int tintedProgram;
    private int waterProgram;
    private int compositeProgram;
    /**
     * Render targets: the shadow depth, the scene's color, aux and depth, the tint accumulation,
     * the water color and depth, the sky texture, the voxel rows, and the two output images read
     * back after each draw.
     */
    private int shadowTexture;
    private int sceneColor;
    private int sceneAux;
    private int sceneDepth;
    private int tint;
    private int waterColor;
    private int waterDepth;
    private int sky;
    private int voxels;
    private int output;
    private int outputInfo;
    /**
     * One framebuffer per pass, each made in create() from the textures above.
     */
    private int skyFbo;
    private int shadowFbo;
    private int sceneFbo;
    private int tintFbo;
    private int waterFbo;
    private int outputFbo;
    /**
     * faceVao and casterVao share the corner buffer and the index buffer. emptyVao has no
     * attributes and serves the composite's three-vertex draw.
     */
    private int faceVao;
    private int casterVao;
    private int emptyVao;
    /**
     * cornerVbo and indexBuffer are filled once in create(). faceVbo, casterVbo and ubo are
     * refilled from the job on every draw.
     */
    private int cornerVbo;
    private int indexBuffer;
    private int faceVbo;
    private int casterVbo;
    private int ubo;
    /** Whether timer queries answer on this machine; a driver may lack them. */
    private boolean timestamps;
    /**
     * Built by device() on its first call and reused after that.
     */
    private @Nullable String device;
    /** Whether the divisor calls are core or the extension's: old drivers have only one. */
    private static boolean coreDivisor;
    /** Whether sampler objects exist, so a unit can be unbound from them. */
    private static boolean samplerObjects;

    /**
     * A bake's pixels still on the way off the GPU, read back once its fence has signalled.
     */
    private record Readback(GpuTileBaker.Job job, int colors, int info, long fence, int startQuery, int endQuery, long recordNanos) {}

    /** Read back in the order they were drawn. */
    private final ArrayDeque<Readback> readbacks = new ArrayDeque<>();

    /**
     * Records one bake without waiting for the GPU. It returns false, touching nothing, when setup
     * is unavailable, and true once the passes are issued and the reads queued; the pixels arrive
     * later through poll(). On every path out of the try, queued or not, the captured GL state is
     * restored and job.free() is called. An exception still propagates to the caller after that
     * cleanup.
     */
    @Override
    public boolean draw(GpuTileBaker.Job job) {
        if (!ready()) {
            return false;
        }
        // Start of the CPU-side recording time, later reported as recordNanos.
        long start = System.nanoTime();
        // Captured before any state change below, so restore() in the finally block can put all of
        // it back.
        Saved saved = Saved.take();
        // zero names nothing: only what was generated gets freed
        int startQuery = 0;
        int colors = 0;
        // only allocated when the mesh has overlays or isn't lit
        int info = 0;
        int endQuery = 0;
        // Set only once a Readback holds the buffers and queries. From then on poll() owns them
        // and frees them.
        boolean queued = false;
        try {
            // Timestamp queries, so the report can show the GPU's time beside the CPU's.
            startQuery = timestamps ? glGenQueries() : 0;
            if (startQuery != 0) {
                glQueryCounter(startQuery, GL_TIMESTAMP);
            }
            // Fixed state that every pass assumes: no culling or scissor, all color channels
            // written, and blending off until the tinted pass.
            GlState.noCullNoScissor();
            GlState.colorMaskAll();
            GlState.blend(false);
            // leaving a buffer bound would make every call below source from it
            glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
            glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);
            // The whole uniform block is re-specified on each draw and bound at UBO_BINDING, the
            // binding point program() gave the SelvevelBake block.
            glBindBuffer(GL_UNIFORM_BUFFER, ubo);
            glBufferData(GL_UNIFORM_BUFFER, job.uniforms, GL_STREAM_DRAW);
            glBindBufferBase(GL_UNIFORM_BUFFER, UBO_BINDING, ubo);
            // The face buffer holds every instance: opaque faces first, then tinted, then water,
            // as the offsets passed to pointFaces below show.
            glBindBuffer(GL_ARRAY_BUFFER, faceVbo);
            glBufferData(GL_ARRAY_BUFFER, job.faces, GL_STREAM_DRAW);
            glBindBuffer(GL_ARRAY_BUFFER, casterVbo);
            glBufferData(GL_ARRAY_BUFFER, job.casters, GL_STREAM_DRAW);
            GlState.forgetBuffers();

            // The voxel rows go up with plain pixel-store state, then the sky pass draws
            // the opaque and water faces into the sky texture.
            int skyFaces = job.opaqueCount + job.waterCount;
            // Skipped when there are no voxels or no opaque or water faces. In that case the sky
            // texture keeps whatever the previous bake wrote.
            if (job.voxels != null && skyFaces > 0) {
                bindTextures(voxels);
                Saved.plainPixelStore();
                // Fills rows 0 to voxelRows-1 of the 4096-wide integer texture, so job.voxelRows
                // must not exceed its 512 rows. The plain pixel store stops a host's row length or
                // skips from shifting the upload.
                glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, 4096, job.voxelRows,
                        GL_RED_INTEGER, GL_UNSIGNED_INT, job.voxels);
                // The sky texture is cleared to zero, and each opaque or water face is then drawn
                // as four points with depth testing off.
                target(skyFbo, 2048, 1024);
                clearColor(0, 0.0F, 0.0F, 0.0F, 0.0F);
                GlState.depthTest(false);
                GlState.useProgram(skyProgram);
                GlState.bindVertexArray(faceVao);
                if (job.opaqueCount > 0) {
                    pointFaces(0);
                    glDrawArraysInstanced(GL_POINTS, 0, 4, job.opaqueCount);
                }
                if (job.waterCount > 0) {
                    // Water faces start after the opaque and tinted ones. For example, 10 opaque
                    // and 3 tinted faces put the first water face at 13 * 48 = 624 bytes.
                    pointFaces(job.opaqueCount + job.tintedCount);
                    glDrawArraysInstanced(GL_POINTS, 0, 4, job.waterCount);
                }
            }

            // The shadow depth is cleared even with no casters, so the scene passes that sample it
            // never see the previous bake's map.
            target(shadowFbo, 2048, 2048);
            clearDepth();
            if (job.casterCount > 0) {
                depth(true);
                GlState.useProgram(shadowProgram);
                GlState.bindVertexArray(casterVao);
                // Each caster is one instanced quad: six indices from the index buffer, forming
                // two triangles over the four corners.
                glDrawElementsInstanced(GL_TRIANGLES, 6, GL_UNSIGNED_SHORT, 0L, job.casterCount);
            }

            // Attachment 0 (scene color) clears to a dark opaque color, and attachment 1 (aux) to
            // zero.
            target(sceneFbo, 1028, 1028);
            clearColor(0, 0.01F, 0.01F, 0.015F, 1.0F);
            clearColor(1, 0.0F, 0.0F, 0.0F, 0.0F);
            // Depth clears to zero and depth() tests with GL_GEQUAL, so a greater depth value wins
            // and the first fragment at any depth passes.
            clearDepth();
            // Units 0, 1 and 2 match the ShadowMap, Sky and Voxels sampler units that create()
            // gave the opaque and water programs.
            bindTextures(shadowTexture, sky, voxels);
            GlState.bindVertexArray(faceVao);
            if (job.opaqueCount > 0) {
                depth(true);
                GlState.useProgram(opaqueProgram);
                pointFaces(0);
                glDrawElementsInstanced(GL_TRIANGLES, 6, GL_UNSIGNED_SHORT, 0L, job.opaqueCount);
            }

            // Shares sceneDepth with the scene framebuffer, so tinted faces are tested against the
            // opaque depth without writing to it.
            target(tintFbo, 1028, 1028);
            // Alpha starts at one, and the blend below multiplies it by one minus each tinted
            // face's alpha. Each face's color is added scaled by the alpha still left. Two faces
            // of alpha 0.5 with colors c1 then c2 leave c1 + 0.5 * c2, with alpha 0.25.
            clearColor(0, 0.0F, 0.0F, 0.0F, 1.0F);
            if (job.tintedCount > 0) {
                depth(false);
                GlState.blend(true);
                GlState.blendFuncSeparate(GL_DST_ALPHA, GL_ONE, GL_ZERO, GL_ONE_MINUS_SRC_ALPHA);
                GlState.useProgram(tintedProgram);
                pointFaces(job.opaqueCount);
                glDrawElementsInstanced(GL_TRIANGLES, 6, GL_UNSIGNED_SHORT, 0L, job.tintedCount);
                GlState.blend(false);
            }

            // Water gets its own color and depth, cleared to zero, so the composite receives them
            // apart from the scene's.
            target(waterFbo, 1028, 1028);
            clearColor(0, 0.0F, 0.0F, 0.0F, 0.0F);
            clearDepth();
            if (job.waterCount > 0) {
                depth(true);
                GlState.useProgram(waterProgram);
                pointFaces(job.opaqueCount + job.tintedCount);
                glDrawElementsInstanced(GL_TRIANGLES, 6, GL_UNSIGNED_SHORT, 0L, job.waterCount);
            }

            // Output side length in pixels. poll() repeats the same 512, so the two must change
            // together.
            int size = 512;
            target(outputFbo, size, size);
            GlState.depthTest(false);
            GlState.useProgram(compositeProgram);
            // Units 0 to 5 follow the order of the names create() bound for the composite program.
            bindTextures(sceneColor, sceneDepth, sceneAux, tint, waterColor, waterDepth);
            GlState.bindVertexArray(emptyVao);
            glDrawArrays(GL_TRIANGLES, 0, 3);

            // The reads. glReadPixels with a pixel-pack buffer bound returns at once: it
            // queues the copy and hands the GPU an offset to write into, and the CPU keeps
            // going.
            GlState.bindFramebuffer(GL_READ_FRAMEBUFFER, outputFbo);
            // Allocates 512 * 512 * 4 = 1,048,576 bytes, four RGBA bytes per pixel, written from
            // offset zero of the bound pack buffer.
            colors = glGenBuffers();
            glBindBuffer(GL_PIXEL_PACK_BUFFER, colors);
            glBufferData(GL_PIXEL_PACK_BUFFER, (long) size * size * 4, GL_STREAM_READ);
            Saved.plainPixelStore();
            glReadBuffer(GL_COLOR_ATTACHMENT0);
            glReadPixels(0, 0, size, size, GL_RGBA, GL_UNSIGNED_BYTE, 0L);
            // The second attachment is read only when the mesh has overlays or isn't lit.
            // Otherwise info stays zero and poll() skips it.
            if (job.mesh.overlays != null || !job.mesh.lit) {
                info = glGenBuffers();
                glBindBuffer(GL_PIXEL_PACK_BUFFER, info);
                glBufferData(GL_PIXEL_PACK_BUFFER, (long) size * size * 2, GL_STREAM_READ);
                // Rows of 512 * 2 = 1024 bytes already meet four-byte alignment. Alignment one
                // keeps the packing correct whatever the width.
                glPixelStorei(GL_PACK_ALIGNMENT, 1);
                glReadBuffer(GL_COLOR_ATTACHMENT1);
                glReadPixels(0, 0, size, size, GL_RG, GL_UNSIGNED_BYTE, 0L);
                // The read buffer goes back to attachment 0, as it was before this block.
                glReadBuffer(GL_COLOR_ATTACHMENT0);
            }
            // The end timestamp is taken only when the start one was, so both queries exist or
            // neither does.
            if (startQuery != 0) {
                endQuery = glGenQueries();
                glQueryCounter(endQuery, GL_TIMESTAMP);
            }
            // After the reads, so the fence signals once the copies are done.
            long fence = glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);

            // The CPU time spent recording, stored with the job and passed to GpuTileBaker.
            long recordNanos = System.nanoTime() - start;
            readbacks.add(new Readback(job, colors, info, fence, startQuery, endQuery, recordNanos));
            queued = true;
            job.pending();
            GpuTileBaker.recorded(recordNanos);
        } finally {
            // nothing was queued, so its buffers and queries are freed here
            if (!queued) {
                // Entries of zero were never generated and are skipped. A nonzero name here was
                // generated before the failure.
                for (int buffer : new int[] {colors, info}) {
                    if (buffer != 0) {
                        glDeleteBuffers(buffer);
                    }
                }
                for (int query : new int[] {startQuery, endQuery}) {
                    if (query != 0) {
                        glDeleteQueries(query);
                    }
                }
            }
            // Runs on every path, after any unqueued buffers and queries are freed.
            saved.restore();
            job.free();
        }
        return true;
    }

    /**
     * Built once and cached. The three strings are queried from the context that is current at the
     * first call.
     */
    @Override
    public @Nullable String device() {
        if (device == null) {
            device = glGetString(GL_RENDERER) + " (" + glGetString(GL_VENDOR)
                    + ", OpenGL " + glGetString(GL_VERSION) + ")";
        }
        return device;
    }

    /**
     * Drains finished bakes in FIFO order without blocking. A zero-timeout fence check stops at
     * the first unfinished bake, since every later bake was queued after it. Each finished or
     * failed Readback is removed, its fence deleted, and its buffers and queries freed exactly
     * once. It must run on the thread that has the context current which issued the draws.
     */
    @Override
    public void poll() {
        if (readbacks.isEmpty()) {
            return;
        }
        // The pack buffer binding is put back once the reads are done.
        int pack = glGetInteger(GL_PIXEL_PACK_BUFFER_BINDING);
        try {
            while (!readbacks.isEmpty()) {
                Readback r = readbacks.peek();
                // A zero timeout only polls. GL_ALREADY_SIGNALED or GL_CONDITION_SATISFIED go on
                // to the read, GL_TIMEOUT_EXPIRED stops the drain, and GL_WAIT_FAILED fails the
                // job.
                int status = glClientWaitSync(r.fence, 0, 0L);
                if (status == GL_TIMEOUT_EXPIRED) {
                    // anything behind this one isn't done either
                    return;
                }
                // Removed before reading, so a throw below cannot leave this entry to be read
                // again.
                readbacks.poll();
                glDeleteSync(r.fence);
                if (status == GL_WAIT_FAILED) {
                    free(r);
                    r.job.fail();
                    continue;
                }
                try {
                    // Must match the size draw() read. The buffer holds four RGBA bytes for each
                    // of 512 * 512 pixels.
                    int size = 512;
                    int[] pixels = new int[size * size];
                    glBindBuffer(GL_PIXEL_PACK_BUFFER, r.colors);
                    ByteBuffer mapped = glMapBufferRange(GL_PIXEL_PACK_BUFFER, 0L, (long) size * size * 4L, GL_MAP_READ_BIT);
                    if (mapped == null) {
                        throw new IllegalStateException("couldn't map the tile's pixels");
                    }
                    // Each pixel's bytes R, G, B, A are read as one little-endian int, A<<24 |
                    // B<<16 | G<<8 | R. For example, R=0x10, G=0x20, B=0x30, A=0xFF gives
                    // 0xFF302010.
                    mapped.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(pixels);
                    // Unmapped before the next buffer is bound and before free() deletes this one.
                    glUnmapBuffer(GL_PIXEL_PACK_BUFFER);

                    byte[] info = null;
                    byte[] light = null;
                    if (r.info != 0) { // attachment 1 held two channels per pixel — overlay and light
                        glBindBuffer(GL_PIXEL_PACK_BUFFER, r.info);
                        ByteBuffer bits = glMapBufferRange(GL_PIXEL_PACK_BUFFER, 0L, (long) size * size * 2L, GL_MAP_READ_BIT);
                        if (bits == null) {
                            throw new IllegalStateException("couldn't map the tile's overlay bits");
                        }
                        // The bytes interleave the two channels per pixel. GpuTileBaker.channel
                        // picks out channel 0 or 1, and a channel the mesh doesn't need stays
                        // null.
                        byte[] both = new byte[size * size * 2];
                        bits.get(both);
                        glUnmapBuffer(GL_PIXEL_PACK_BUFFER);
                        info = r.job.mesh.overlays != null ? GpuTileBaker.channel(both, 0) : null;
                        light = !r.job.mesh.lit ? GpuTileBaker.channel(both, 1) : null;
                    }

                    // A value of -1 means no GPU time. Otherwise it is the difference of the two
                    // timestamps, which OpenGL gives in nanoseconds.
                    long gpu = -1L;
                    // Only the end query's availability is checked. The start query was issued
                    // earlier in the same command stream.
                    if (r.startQuery != 0 && glGetQueryObjecti(r.endQuery, GL_QUERY_RESULT_AVAILABLE) != 0) {
                        gpu = glGetQueryObjecti64(r.endQuery, GL_QUERY_RESULT)
                                - glGetQueryObjecti64(r.startQuery, GL_QUERY_RESULT);
                    }
                    r.job.done(pixels, info, light, r.recordNanos, gpu);
                } catch (Throwable t) {
                    Selvevel.LOGGER.error("Reading back GPU tile {} failed", r.job.mesh.key, t);
                    r.job.fail();
                } finally {
                    free(r);
                }
            }
        } finally {
            // Puts back the pack binding read on entry, since the reads above rebound it.
            glBindBuffer(GL_PIXEL_PACK_BUFFER, pack);
        }
    }

    /**
     * Deletes what draw() generated for one Readback. colors is nonzero for every queued entry,
     * while info and the queries exist only when they were generated.
     */
    private void free(Readback r) {
        glDeleteBuffers(r.colors);
        if (r.info != 0) {
            glDeleteBuffers(r.info);
        }
        if (r.startQuery != 0) {
            glDeleteQueries(r.startQuery);
            glDeleteQueries(r.endQuery);
        }
    }

    /**
     * Points the seven per-face attributes of the bound vertex array at the face buffer, starting
     * at face number first. Each face is a 48-byte record: Cell (four shorts) at 0; Color,
     * Occlusion and FaceLight (four normalized bytes each) at 8, 12 and 16; SkyIndex (an int) at
     * 20; Box (two ints) at 24; Haze (four ints) at 32. Because the start offset is built into the
     * pointers, every draw begins at instance zero.
     */
    private void pointFaces(int first) {
        long offset = first * 48L;
        glBindBuffer(GL_ARRAY_BUFFER, faceVbo);
        // The integer pointer calls pass values to the shader unconverted, so Cell, SkyIndex, Box
        // and Haze arrive as integers.
        glVertexAttribIPointer(1, 4, GL_SHORT, 48, offset);
        glVertexAttribPointer(2, 4, GL_UNSIGNED_BYTE, true, 48, offset + 8L);
        glVertexAttribPointer(3, 4, GL_UNSIGNED_BYTE, true, 48, offset + 12L);
        glVertexAttribPointer(4, 4, GL_UNSIGNED_BYTE, true, 48, offset + 16L);
        glVertexAttribIPointer(5, 1, GL_INT, 48, offset + 20L);
        glVertexAttribIPointer(6, 2, GL_INT, 48, offset + 24L);
        glVertexAttribIPointer(7, 4, GL_INT, 48, offset + 32L);
    }

    /**
     * Binds a framebuffer for drawing and sizes the viewport to it. The sizes passed must match
     * that framebuffer's textures.
     */
    private void target(int fbo, int width, int height) {
        GlState.bindFramebuffer(GL_DRAW_FRAMEBUFFER, fbo);
        GlState.viewport(width, height);
    }

    /**
     * Turns on the depth test with GL_GEQUAL, matching a depth cleared to zero. write decides
     * whether fragments store their depth.
     */
    private void depth(boolean write) {
        GlState.depthTest(true);
        GlState.depthFunc(GL_GEQUAL);
        GlState.depthMask(write);
    }

    /**
     * The depth mask is forced on first, because a clear leaves depth untouched while depth writes
     * are off.
     */
    private void clearDepth() {
        GlState.depthMask(true);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            glClearBufferfv(GL_DEPTH, 0, stack.floats(0.0F));
        }
    }

    /**
     * Clears one color attachment of the draw framebuffer. It relies on the full color mask that
     * colorMaskAll() set at the start of draw().
     */
    private void clearColor(int attachment, float r, float g, float b, float a) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            glClearBufferfv(GL_COLOR, attachment, stack.floats(r, g, b, a));
        }
    }

    /** Binds textures to units up from zero, and unbinds those units' sampler objects. */
    private void bindTextures(int... textures) {
        // Texture i goes to unit i, so the order of the arguments must match the sampler units set
        // in create().
        for (int i = 0; i < textures.length; i++) {
            GlState.activeTexture(i);
            GlState.bindTexture(textures[i]);
            noSampler(i);
        }
    }

    /**
     * Runs setup once, on the first draw. usable is set to false before anything can throw, so a
     * failing driver is logged once and never retried.
     */
    private boolean ready() {
        if (usable == null) {
            usable = false;
            try {
                GLCapabilities caps = GL.getCapabilities();
                // glVertexAttribDivisor is core from 3.3, or comes from ARB_instanced_arrays.
                coreDivisor = caps.glVertexAttribDivisor != 0L;
                if (!coreDivisor && !caps.GL_ARB_instanced_arrays) {
                    Selvevel.LOGGER.warn("GPU baking needs instanced vertex attributes (OpenGL 3.3); tracing tiles instead");
                    return false;
                }
                // Sampler objects and timer queries may be missing.
                samplerObjects = caps.glBindSampler != 0L;
                timestamps = caps.glQueryCounter != 0L && caps.glGetQueryObjecti64v != 0L;
                Selvevel.LOGGER.info("GPU baking on {}", device());
                // An error flagged before setup isn't this setup's to report.
                int error;
                // Reads and discards up to 16 stale error flags, so the single glGetError check at
                // the end of create() sees only errors raised by setup itself.
                for (int i = 0; i < 16 && (error = glGetError()) != GL_NO_ERROR; i++) {
                    Selvevel.LOGGER.debug("OpenGL error {} was flagged before GPU baking set up; not counting it", error);
                }
                // the state create() touches is put back afterwards
                Saved saved = Saved.take();
                try {
                    create(caps);
                } finally {
                    saved.restore();
                }
                // Reached only if create() returned without throwing.
                usable = true;
            } catch (Throwable t) {
                // Tiles are traced instead.
                Selvevel.LOGGER.error("Couldn't set up GPU baking; tracing tiles instead", t);
            }
        }
        return usable;
    }

    /**
     * Builds every GL object the passes use, while the Saved in ready() restores the bindings it
     * changes. A compile, link, framebuffer or GL error throws, and ready() then leaves the
     * backend unusable.
     */
    private void create(GLCapabilities caps) throws IOException {
        // where clip control sets a zero-to-one depth range, the shaders are told so
        boolean zeroToOne = (caps.OpenGL45 || caps.GL_ARB_clip_control)
                && glGetInteger(GL_CLIP_DEPTH_MODE) == GL_ZERO_TO_ONE;
        String depth = zeroToOne ? "SELVEVEL_DEPTH_ZERO_TO_ONE" : null;

        // The same vertex and fragment sources serve five programs, told apart by the define each
        // one gets.
        String vsh = shader("core/bake.vsh");
        String fsh = shader("core/bake.fsh");
        skyProgram = program(vsh, fsh, Map.of("Voxels", 0), "SKY_PASS", depth);
        shadowProgram = program(vsh, fsh, Map.of(), "SHADOW", depth);
        // Sampler units must match the bindTextures calls in draw(). The sky program reads Voxels
        // at 0, and the face programs read ShadowMap at 0, Sky at 1 and Voxels at 2. The tinted
        // program names no Voxels unit.
        Map<String, Integer> faces = Map.of("ShadowMap", 0, "Sky", 1);
        opaqueProgram = program(vsh, fsh, Map.of("ShadowMap", 0, "Sky", 1, "Voxels", 2), null, depth);
        tintedProgram = program(vsh, fsh, faces, "TINTED", depth);
        waterProgram = program(vsh, fsh, Map.of("ShadowMap", 0, "Sky", 1, "Voxels", 2), "WATER", depth);
        // Insertion order gives SceneColor unit 0 through WaterDepth unit 5, the order draw()
        // binds them in.
        Map<String, Integer> composite = new LinkedHashMap<>();
        String[] names = {"SceneColor", "SceneDepth", "SceneAux", "Tint", "WaterColor", "WaterDepth"};
        for (int i = 0; i < names.length; i++) {
            composite.put(names[i], i);
        }
        compositeProgram = program(
                shader("core/bake_composite.vsh"), shader("core/bake_composite.fsh"), composite, null, depth);

        int size = 512;
        // These sizes must agree with draw()'s target() calls: 2048 square for the shadow map,
        // 1028 square for scene, tint and water, 2048 by 1024 for the sky, 4096 by 512 for the
        // voxels, and 512 for the output.
        shadowTexture = texture(GL_DEPTH_COMPONENT32F, 2048, 2048, GL_DEPTH_COMPONENT, GL_FLOAT);
        sceneColor = texture(GL_RGBA16F, 1028, 1028, GL_RGBA, GL_HALF_FLOAT);
        sceneAux = texture(GL_RGBA16F, 1028, 1028, GL_RGBA, GL_HALF_FLOAT);
        sceneDepth = texture(GL_DEPTH_COMPONENT32F, 1028, 1028, GL_DEPTH_COMPONENT, GL_FLOAT);
        tint = texture(GL_RGBA16F, 1028, 1028, GL_RGBA, GL_HALF_FLOAT);
        waterColor = texture(GL_RGBA16F, 1028, 1028, GL_RGBA, GL_HALF_FLOAT);
        waterDepth = texture(GL_DEPTH_COMPONENT32F, 1028, 1028, GL_DEPTH_COMPONENT, GL_FLOAT);
        // A byte per texel for the sky; the voxel rows are unsigned integers.
        sky = texture(GL_R8, 2048, 1024,
                GL_RED, GL_UNSIGNED_BYTE);
        voxels = texture(GL_R32UI, 4096, 512,
                GL_RED_INTEGER, GL_UNSIGNED_INT);
        output = texture(GL_RGBA8, size, size, GL_RGBA, GL_UNSIGNED_BYTE);
        // per pixel: the overlay channel and the light channel
        outputInfo = texture(GL_RG8, size, size, GL_RG, GL_UNSIGNED_BYTE);

        // A depth of zero means no depth attachment, so the sky and output framebuffers have none.
        skyFbo = framebuffer(0, sky);
        shadowFbo = framebuffer(shadowTexture);
        // sceneDepth is attached to both sceneFbo and tintFbo.
        sceneFbo = framebuffer(sceneDepth, sceneColor, sceneAux);
        tintFbo = framebuffer(sceneDepth, tint);
        waterFbo = framebuffer(waterDepth, waterColor);
        outputFbo = framebuffer(0, output, outputInfo);

        ubo = glGenBuffers();
        faceVbo = glGenBuffers();
        casterVbo = glGenBuffers();
        cornerVbo = glGenBuffers();
        // uploaded once, it never changes: a quad from zero to one on both axes, as
        // normalized unsigned bytes
        glBindBuffer(GL_ARRAY_BUFFER, cornerVbo);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            glBufferData(GL_ARRAY_BUFFER, stack.bytes(
                    (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                    (byte) 255, (byte) 0, (byte) 0, (byte) 0,
                    (byte) 255, (byte) 255, (byte) 0, (byte) 0,
                    (byte) 0, (byte) 255, (byte) 0, (byte) 0), GL_STATIC_DRAW);
            indexBuffer = glGenBuffers();
            faceVao = glGenVertexArrays();
            GlState.bindVertexArray(faceVao);
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
            // The indices form two triangles, 0-1-2 and 2-3-0, shared by every instanced quad. The
            // element buffer binding is stored in the vertex array, which is why it is bound only
            // after faceVao.
            glBufferData(GL_ELEMENT_ARRAY_BUFFER, stack.shorts((short) 0, (short) 1, (short) 2, (short) 2, (short) 3, (short) 0), GL_STATIC_DRAW);
        }
        // Adds the per-vertex corner attribute to faceVao.
        corners();
        // the corner has a divisor of zero and advances per vertex; every field behind it
        // is a face's, so one divisor is right for all of them
        for (int a = 1; a < ATTRIBUTES.length; a++) {
            glEnableVertexAttribArray(a);
            divisor(a, 1);
        }
        // Sets initial pointers at face zero; draw() repoints them before each face draw.
        pointFaces(0);

        // Caster records are 16 bytes: Cell (four shorts) at 0 and Box (two ints) at 8, the same
        // types as in a face record.
        casterVao = glGenVertexArrays();
        GlState.bindVertexArray(casterVao);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        corners();
        glBindBuffer(GL_ARRAY_BUFFER, casterVbo);
        glEnableVertexAttribArray(1);
        divisor(1, 1);
        glVertexAttribIPointer(1, 4, GL_SHORT, 16, 0L);
        glEnableVertexAttribArray(6);
        divisor(6, 1);
        glVertexAttribIPointer(6, 2, GL_INT, 16, 8L);
        emptyVao = glGenVertexArrays();
        GlState.forgetBuffers();

        // A single error check covers all of setup, so an error raised anywhere above throws here.
        int error = glGetError();
        if (error != GL_NO_ERROR) {
            throw new IllegalStateException("OpenGL error " + error + " setting up GPU baking");
        }
    }

    /** The core divisor call or the extension's, whichever the driver has. */
    private static void divisor(int attribute, int divisor) {
        if (coreDivisor) {
            glVertexAttribDivisor(attribute, divisor);
        } else {
            ARBInstancedArrays.glVertexAttribDivisorARB(attribute, divisor);
        }
    }

    /** Unbind one unit's sampler object, where those exist — and only where they do. */
    private static void noSampler(int unit) {
        if (samplerObjects) {
            glBindSampler(unit, 0);
        }
    }

    /**
     * Sets attribute 0 of the bound vertex array to four normalized bytes per corner at stride 4.
     * Its divisor of zero makes it advance per vertex within each instance.
     */
    private void corners() {
        glBindBuffer(GL_ARRAY_BUFFER, cornerVbo);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(0, 4, GL_UNSIGNED_BYTE, true, 4, 0L);
        divisor(0, 0);
    }

    /**
     * Makes a 2D texture with storage only, allocated at the given size, and leaves it bound to
     * unit 0.
     */
    private static int texture(int internalFormat, int width, int height, int format, int type) {
        int texture = glGenTextures();
        GlState.activeTexture(0);
        GlState.bindTexture(texture);
        // An integer texture filters by nothing at all: NEAREST is the only parameter OpenGL
        // accepts, and leaving the min filter on its default would make it unfetchable.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        // No mipmaps exist, so the max level is pinned to the base; depth textures are
        // read as plain values, not compared.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAX_LEVEL, 0);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_COMPARE_MODE, GL_NONE);
        // Storage only: nothing is uploaded here.
        glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (ByteBuffer) null);
        return texture;
    }

    /**
     * Makes a framebuffer with an optional depth texture and colors on attachments 0 upward,
     * drawing to all of them. It throws if the framebuffer is incomplete and otherwise leaves it
     * bound to GL_FRAMEBUFFER.
     */
    private static int framebuffer(int depth, int... colors) {
        int fbo = glGenFramebuffers();
        GlState.bindFramebuffer(GL_FRAMEBUFFER, fbo);
        if (depth != 0) {
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, depth, 0);
        }
        int[] buffers = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0 + i, GL_TEXTURE_2D, colors[i], 0);
            buffers[i] = GL_COLOR_ATTACHMENT0 + i;
        }
        // Without color attachments the draw and read buffers name none, so the
        // framebuffer stays complete.
        if (colors.length == 0) {
            glDrawBuffer(GL_NONE);
            glReadBuffer(GL_NONE);
        } else {
            glDrawBuffers(buffers);
        }
        int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
        if (status != GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("GPU bake framebuffer incomplete: " + status);
        }
        return fbo;
    }

    private static final Pattern BLOCK_COMMENT = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
    private static final Pattern INCLUDE = Pattern.compile("(?m)^#(include|moj_import) <selvevel:bake\\.glsl>$");

    /**
     * Loads a shader resource and inlines the shared include wherever a line is exactly "#include
     * <selvevel:bake.glsl>" or "#moj_import <selvevel:bake.glsl>".
     */
    private static String shader(String name) throws IOException {
        // Block comments are stripped from the shader and from the include.
        String text = BLOCK_COMMENT.matcher(read("/assets/selvevel/shaders/" + name)).replaceAll("");
        String include = Matcher.quoteReplacement(
                BLOCK_COMMENT.matcher(read("/assets/selvevel/shaders/include/bake.glsl")).replaceAll(""));
        // quoted, since the include's text is used as a replacement string
        return INCLUDE.matcher(text).replaceAll(include);
    }

    /**
     * Reads a classpath resource as UTF-8. A missing resource throws IOException, which fails
     * setup.
     */
    private static String read(String path) throws IOException {
        try (InputStream in = GlBakeBackend.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("missing " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Links a vertex and fragment pair with up to two defines, and binds attributes, outputs, the
     * uniform block and the given sampler units. The program is left in use when returned. A
     * failed compile or link throws.
     */
    private static int program(String vsh, String fsh, Map<String, Integer> samplers, @Nullable String define, @Nullable String depth) {
        // The location qualifiers are stripped in prepare(), so the outputs are bound by
        // name to the locations the source declared.
        Map<String, Integer> outputs = new LinkedHashMap<>();
        Matcher m = OUTPUT.matcher(fsh);
        while (m.find()) {
            outputs.put(m.group(2), Integer.parseInt(m.group(1)));
        }
        // Each define present becomes its own line. For example, "WATER" with the depth flag gives
        // "#define WATER\n#define SELVEVEL_DEPTH_ZERO_TO_ONE\n".
        String defines = (define == null ? "" : "#define " + define + "\n")
                + (depth == null ? "" : "#define " + depth + "\n");
        int vs = compile(GL_VERTEX_SHADER, prepare(vsh, defines));
        int fs = compile(GL_FRAGMENT_SHADER, prepare(fsh, defines));
        int program = glCreateProgram();
        glAttachShader(program, vs);
        glAttachShader(program, fs);
        // Binding names to indices before the link gives every program the same attribute layout
        // as the vertex arrays built in create().
        for (int a = 0; a < ATTRIBUTES.length; a++) {
            glBindAttribLocation(program, a, ATTRIBUTES[a]);
        }
        // Set before linking, because fragment output locations take effect only at link time.
        for (Map.Entry<String, Integer> output : outputs.entrySet()) {
            glBindFragDataLocation(program, output.getValue(), output.getKey());
        }
        glLinkProgram(program);
        // a linked program no longer needs its shader objects
        glDetachShader(program, vs);
        glDetachShader(program, fs);
        glDeleteShader(vs);
        glDeleteShader(fs);
        if (glGetProgrami(program, GL_LINK_STATUS) == GL_FALSE) {
            String log = glGetProgramInfoLog(program);
            glDeleteProgram(program);
            throw new IllegalStateException("GPU bake shader didn't link (" + define + "): " + log);
        }
        // A program that doesn't declare the block gets GL_INVALID_INDEX and is left alone.
        int block = glGetUniformBlockIndex(program, "SelvevelBake");
        if (block != GL_INVALID_INDEX) {
            glUniformBlockBinding(program, block, UBO_BINDING);
        }
        // once, at link: sampler uniforms are integers we have to set
        GlState.useProgram(program);
        for (Map.Entry<String, Integer> sampler : samplers.entrySet()) {
            int location = glGetUniformLocation(program, sampler.getKey());
            // A sampler the program doesn't use has location -1 and is skipped.
            if (location >= 0) {
                glUniform1i(location, sampler.getValue());
            }
        }
        return program;
    }

    /**
     * The defines are inserted after the first line, so the source's version line must come first.
     */
    private static String prepare(String source, String defines) {
        // Compiled as GLSL 150: location qualifiers go, since attributes and outputs are
        // bound by name, and gl_VertexIndex becomes gl_VertexID.
        String text = LOCATION.matcher(source)
                .replaceAll("")
                .replace("#version 330", "#version 150")
                .replace("#extension GL_ARB_separate_shader_objects : require", "")
                .replace("gl_VertexIndex", "gl_VertexID");
        // the defines go right after the version line
        int line = text.indexOf('\n');
        return text.substring(0, line + 1) + defines + text.substring(line + 1);
    }

    /**
     * Compiles one stage. On failure the shader is deleted and its info log is thrown.
     */
    private static int compile(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        if (glGetShaderi(shader, GL_COMPILE_STATUS) == GL_FALSE) {
            String log = glGetShaderInfoLog(shader);
            glDeleteShader(shader);
            throw new IllegalStateException("GPU bake shader didn't compile: " + log);
        }
        return shader;
    }

    /**
     * The state the bake touches and puts back.
     */
    private record Saved(
            int program,
            int vao,
            int arrayBuffer,
            int uniformBuffer,
            int uboBinding,
            int pack,
            int unpack,
            int drawFbo,
            int readFbo,
            int[] viewport,
            int activeTexture,
            int[] textures,
            int[] samplers,
            int[] pixelStore,
            boolean cull,
            boolean scissor,
            boolean depthTest,
            int depthFunc,
            boolean depthMask,
            boolean blend0,
            boolean blend1,
            int[] blendFunc,
            boolean[] colorMask) {

        /**
         * The pixel-store parameters that are saved, restored and reset to plain values: pack
         * parameters first, then unpack.
         */
        private static final int[] PIXEL_STORE = {
                GL_PACK_ALIGNMENT, GL_PACK_ROW_LENGTH, GL_PACK_SKIP_PIXELS, GL_PACK_SKIP_ROWS,
                GL_UNPACK_ALIGNMENT, GL_UNPACK_ROW_LENGTH, GL_UNPACK_SKIP_PIXELS, GL_UNPACK_SKIP_ROWS};

        /**
         * Reads every field from the live context. Reading each unit's bindings switches the
         * active unit, so the original unit is set back before returning.
         */
        static Saved take() {
            int[] viewport = new int[4];
            glGetIntegerv(GL_VIEWPORT, viewport);
            // Stored as a unit index (GL_TEXTURE3 gives 3), the form GlState.activeTexture takes.
            int active = glGetInteger(GL_ACTIVE_TEXTURE) - GL_TEXTURE0;
            int[] textures = new int[UNITS];
            int[] samplers = new int[UNITS];
            for (int u = 0; u < UNITS; u++) {
                GlState.activeTexture(u);
                textures[u] = glGetInteger(GL_TEXTURE_BINDING_2D);
                // Sampler bindings are queried only when sampler objects exist, and are recorded
                // as zero otherwise.
                samplers[u] = samplerObjects ? glGetInteger(GL_SAMPLER_BINDING) : 0;
            }
            GlState.activeTexture(active);
            int[] pixelStore = new int[PIXEL_STORE.length];
            for (int i = 0; i < PIXEL_STORE.length; i++) {
                pixelStore[i] = glGetInteger(PIXEL_STORE[i]);
            }
            boolean[] colorMask = new boolean[4];
            try (MemoryStack stack = MemoryStack.stackPush()) {
                ByteBuffer mask = stack.malloc(4);
                glGetBooleanv(GL_COLOR_WRITEMASK, mask);
                for (int i = 0; i < 4; i++) {
                    colorMask[i] = mask.get(i) != 0;
                }
            }
            int[] blendFunc = {
                    glGetInteger(GL_BLEND_SRC_RGB), glGetInteger(GL_BLEND_DST_RGB),
                    glGetInteger(GL_BLEND_SRC_ALPHA), glGetInteger(GL_BLEND_DST_ALPHA)};
            return new Saved(
                    glGetInteger(GL_CURRENT_PROGRAM),
                    glGetInteger(GL_VERTEX_ARRAY_BINDING),
                    glGetInteger(GL_ARRAY_BUFFER_BINDING),
                    glGetInteger(GL_UNIFORM_BUFFER_BINDING),
                    glGetIntegeri(GL_UNIFORM_BUFFER_BINDING, UBO_BINDING),
                    glGetInteger(GL_PIXEL_PACK_BUFFER_BINDING),
                    glGetInteger(GL_PIXEL_UNPACK_BUFFER_BINDING),
                    glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING),
                    glGetInteger(GL_READ_FRAMEBUFFER_BINDING),
                    viewport,
                    active,
                    textures,
                    samplers,
                    pixelStore,
                    glIsEnabled(GL_CULL_FACE),
                    glIsEnabled(GL_SCISSOR_TEST),
                    glIsEnabled(GL_DEPTH_TEST),
                    glGetInteger(GL_DEPTH_FUNC),
                    glGetBoolean(GL_DEPTH_WRITEMASK),
                    glIsEnabledi(GL_BLEND, 0),
                    glIsEnabledi(GL_BLEND, 1),
                    blendFunc,
                    colorMask);
        }

        /** Plain packing: no row length or skips, and rows four-aligned. */
        static void plainPixelStore() {
            // Sets alignment to 4, OpenGL's default, and row length and skips to zero, so rows are
            // read tightly from the start of the data.
            for (int i = 0; i < PIXEL_STORE.length; i++) {
                int name = PIXEL_STORE[i];
                glPixelStorei(name, name == GL_PACK_ALIGNMENT || name == GL_UNPACK_ALIGNMENT ? 4 : 0);
            }
        }

        /**
         * Textures and samplers are put back on each unit first, then the saved active unit is
         * made active again, leaving it as the host had it.
         */
        void restore() {
            for (int u = 0; u < UNITS; u++) {
                GlState.activeTexture(u);
                GlState.bindTexture(textures[u]);
                if (samplerObjects) {
                    glBindSampler(u, samplers[u]);
                }
            }
            GlState.activeTexture(activeTexture);
            GlState.useProgram(program);
            GlState.bindVertexArray(vao);
            glBindBuffer(GL_ARRAY_BUFFER, arrayBuffer);
            // The indexed binding is restored before the general one, because glBindBufferBase
            // also sets the general uniform buffer binding.
            glBindBufferBase(GL_UNIFORM_BUFFER, UBO_BINDING, uboBinding);
            glBindBuffer(GL_UNIFORM_BUFFER, uniformBuffer);
            glBindBuffer(GL_PIXEL_PACK_BUFFER, pack);
            glBindBuffer(GL_PIXEL_UNPACK_BUFFER, unpack);
            GlState.bindFramebuffer(GL_DRAW_FRAMEBUFFER, drawFbo);
            GlState.bindFramebuffer(GL_READ_FRAMEBUFFER, readFbo);
            GlState.viewportAt(viewport[0], viewport[1], viewport[2], viewport[3]);
            for (int i = 0; i < PIXEL_STORE.length; i++) {
                glPixelStorei(PIXEL_STORE[i], pixelStore[i]);
            }
            GlState.cull(cull);
            GlState.scissor(scissor);
            GlState.depthTest(depthTest);
            GlState.depthFunc(depthFunc);
            GlState.depthMask(depthMask);
            GlState.blendFuncSeparate(blendFunc[0], blendFunc[1], blendFunc[2], blendFunc[3]);
            GlState.restoreBlend(blend0, blend1);
            GlState.colorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
            // The cached buffer bindings are dropped last.
            GlState.forgetBuffers();
        }
    }
}
