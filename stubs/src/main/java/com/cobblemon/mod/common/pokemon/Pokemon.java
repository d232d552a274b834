// Stand-in for Cobblemon's Pokémon (the other mod): its species and aspects.
package com.cobblemon.mod.common.pokemon;

import java.util.Set;

/** One Pokémon. */
public class Pokemon {
    private final Species species;
    private final Set<String> aspects;

    public Pokemon(Species species, Set<String> aspects) {
        this.species = species;
        this.aspects = Set.copyOf(aspects);
    }

    public Species getSpecies() {
        return species;
    }

    public Set<String> getAspects() {
        return aspects;
    }
}
