// Stand-in for the host class net.minecraft.world.level.lighting.LevelLightEngine.
package net.minecraft.world.level.lighting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

import org.jspecify.annotations.Nullable;

/**
 * Holds the light sections put into it; nothing is propagated. A position in a section without data reads 0,
 * or 15 for sky light where the engine has sky light.
 */
public class LevelLightEngine {
    public static final LevelLightEngine EMPTY = new LevelLightEngine(false, false);
    private final Layer block;
    private final Layer sky;

    public LevelLightEngine(boolean hasBlockLight, boolean hasSkyLight) {
        block = new Layer(hasBlockLight, 0);
        sky = new Layer(hasSkyLight, hasSkyLight ? 15 : 0);
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layer == LightLayer.BLOCK ? block : sky;
    }

    /** Puts (or with null, drops) one section's light. */
    public void queueSectionData(LightLayer layer, SectionPos pos, @Nullable DataLayer data) {
        Layer l = layer == LightLayer.BLOCK ? block : sky;
        if (!l.enabled) return;
        if (data == null) l.sections.remove(pos.asLong());
        else l.sections.put(pos.asLong(), data);
    }

    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(sky.getLightValue(pos) - skyDarken, block.getLightValue(pos));
    }

    public boolean hasSkyLight() {
        return sky.enabled;
    }

    private static final class Layer implements LayerLightEventListener {
        final boolean enabled;
        final int missing;
        final Map<Long, DataLayer> sections = new ConcurrentHashMap<>();

        Layer(boolean enabled, int missing) {
            this.enabled = enabled;
            this.missing = missing;
        }

        @Override
        public @Nullable DataLayer getDataLayerData(SectionPos pos) {
            return sections.get(pos.asLong());
        }

        @Override
        public int getLightValue(BlockPos pos) {
            DataLayer data = sections.get(SectionPos.asLong(pos));
            // A section with no data reads a flat value here, while the game's sky engine takes
            // such sections' light from the sections above.
            return data == null ? missing : data.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
        }
    }
}
