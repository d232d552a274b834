// Stand-in for the host class net.minecraft.world.level.biome.Biome.
package net.minecraft.world.level.biome;

/** Whether a biome has rain or snow, and its colours (RGB). */
public class Biome {
    private final boolean hasPrecipitation;
    private final int grassColor;
    private final int foliageColor;
    private final int dryFoliageColor;
    private final int waterColor;

    public Biome(boolean hasPrecipitation, int grassColor, int foliageColor, int dryFoliageColor, int waterColor) {
        this.hasPrecipitation = hasPrecipitation;
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
        this.dryFoliageColor = dryFoliageColor;
        this.waterColor = waterColor;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    /**
     * Returns the stored colour and ignores x and z in this stub; in the game a biome's grass
     * colour modifier can change it by position.
     */
    public int getGrassColor(double x, double z) {
        return grassColor;
    }

    public int getFoliageColor() {
        return foliageColor;
    }

    public int getDryFoliageColor() {
        return dryFoliageColor;
    }

    public int getWaterColor() {
        return waterColor;
    }
}
