package dev.selvevel.render.gpu;

import org.jspecify.annotations.Nullable;

/** A way of drawing a {@link GpuTileBaker.Job} on the graphics card. */
interface BakeBackend {

    /** The name of the device, or null when it isn't known. */
    @Nullable String device();

    /** Draws the job, or returns false when it couldn't. */
    boolean draw(GpuTileBaker.Job job);

    /** Called regularly so the backend can handle pending work. */
    default void poll() {}
}
