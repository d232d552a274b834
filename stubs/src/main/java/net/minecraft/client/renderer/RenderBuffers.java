// Stand-in for the host class net.minecraft.client.renderer.RenderBuffers.
package net.minecraft.client.renderer;

/** The client's shared vertex buffers. */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
