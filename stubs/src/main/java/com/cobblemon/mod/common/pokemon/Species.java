// Stand-in for Cobblemon's species (the other mod): its identifier and name.
package com.cobblemon.mod.common.pokemon;

import net.minecraft.network.chat.Component;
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

    /** The name in the player's language, from the key cobblemon.species.eevee.name. */
    public Component getTranslatedName() {
        return Component.translatable(id.getNamespace() + ".species." + id.getPath() + ".name");
    }
}
