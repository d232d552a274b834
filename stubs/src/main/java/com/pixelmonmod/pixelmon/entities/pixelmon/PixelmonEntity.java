// Stand-in for Pixelmon's creature entity (the other mod): its species and the sprite it shows.
package com.pixelmonmod.pixelmon.entities.pixelmon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** A creature of a species; its client copy learns the species from the spawn data. */
public class PixelmonEntity extends Animal {
    private String species = "missingno";

    public PixelmonEntity(EntityType<? extends PixelmonEntity> type, Level level) {
        super(type, level);
    }

    public void setSpecies(String species) {
        this.species = species;
    }

    public String species() {
        return species;
    }

    /** The species' sprite in the mod's textures. */
    public Identifier getSprite() {
        return Identifier.fromNamespaceAndPath("pixelmon", "textures/sprites/pokemon/" + species + ".png");
    }

    @Override
    protected void writeSpawnData(CompoundTag data) {
        data.putString("species", species);
    }

    @Override
    protected void readSpawnData(CompoundTag data) {
        species = data.getStringOr("species", species);
    }
}
