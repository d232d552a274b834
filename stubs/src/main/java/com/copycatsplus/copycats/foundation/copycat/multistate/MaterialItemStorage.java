// Stand-in for Copycats+'s material storage (the other mod): each part's material.
package com.copycatsplus.copycats.foundation.copycat.multistate;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

public class MaterialItemStorage {
    private final Map<String, BlockState> materials = new LinkedHashMap<>();

    /** The materials by part name. */
    public Map<String, BlockState> getMaterialMap() {
        return materials;
    }
}
