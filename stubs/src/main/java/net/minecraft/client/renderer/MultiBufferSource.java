// Stand-in for the host class net.minecraft.client.renderer.MultiBufferSource.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

/** A vertex consumer for each render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Gathers vertices per render type until the batch ends, then each type draws its own. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> building = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return building.computeIfAbsent(type, t -> new BufferBuilder(new ByteBufferBuilder(256), t.mode(), t.format()));
        }

        public void endBatch() {
            building.forEach((type, builder) -> {
                try (MeshData mesh = builder.buildOrThrow()) {
                    type.draw(mesh);
                }
            });
            building.clear();
        }
    }
}
