// Stand-in for the host class net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent.
package net.neoforged.neoforge.client.event;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;

/** Posted on the mod bus to collect the render pipelines mods bring. */
public class RegisterRenderPipelinesEvent extends Event {
    private final List<RenderPipeline> pipelines = new ArrayList<>();

    public void registerPipeline(RenderPipeline pipeline) {
        pipelines.add(pipeline);
    }

    public List<RenderPipeline> pipelines() {
        return pipelines;
    }
}
