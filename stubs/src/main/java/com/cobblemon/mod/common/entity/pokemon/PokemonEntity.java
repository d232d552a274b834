// Stand-in for Cobblemon's creature entity (the other mod): its Pokémon, aspects and name.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** The entity a Pokémon walks the world as; its client copy learns the species and aspects from the spawn data. */
public class PokemonEntity extends Animal {
    private Pokemon pokemon = new Pokemon(new Species(Identifier.fromNamespaceAndPath("cobblemon", "substitute")), Set.of());

    public PokemonEntity(EntityType<? extends PokemonEntity> type, Level level) {
        super(type, level);
    }

    public Pokemon getPokemon() {
        return pokemon;
    }

    public void setPokemon(Pokemon pokemon) {
        this.pokemon = pokemon;
    }

    /** Named by its species. */
    @Override
    public Component getName() {
        return pokemon.getSpecies().getTranslatedName();
    }

    /** The looks it shows, such as shiny. */
    public Set<String> getAspects() {
        return pokemon.getAspects();
    }

    @Override
    protected void writeSpawnData(CompoundTag data) {
        data.putString("species", pokemon.getSpecies().getResourceIdentifier().toString());
        data.putString("aspects", String.join(" ", pokemon.getAspects()));
    }

    @Override
    protected void readSpawnData(CompoundTag data) {
        String aspects = data.getStringOr("aspects", "");
        pokemon = new Pokemon(new Species(Identifier.parse(data.getStringOr("species", "cobblemon:substitute"))),
                aspects.isEmpty() ? Set.of() : new LinkedHashSet<>(List.of(aspects.split(" "))));
    }
}
