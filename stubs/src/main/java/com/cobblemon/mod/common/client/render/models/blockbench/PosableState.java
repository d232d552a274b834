// Stand-in for Cobblemon's PosableState (the other mod): the aspects a model is posed with.
package com.cobblemon.mod.common.client.render.models.blockbench;

import java.util.Set;

/** What a drawn model is posed for. */
public abstract class PosableState {
    private Set<String> currentAspects = Set.of();

    public Set<String> getCurrentAspects() {
        return currentAspects;
    }

    public void setCurrentAspects(Set<String> currentAspects) {
        this.currentAspects = currentAspects;
    }
}
