// Stand-in for Cobblemon's species (the other mod): its identifier.
package com.cobblemon.mod.common.pokemon;

import net.minecraft.resources.Identifier;

/** A kind of Pokémon. */
public class Species {
    private final Identifier id;

    public Species(Identifier id) {
        this.id = id;
    }

    public Identifier getResourceIdentifier() {
        return id;
    }
}
