// Stand-in for the host class net.minecraft.world.entity.animal.fish.TropicalFish.
package net.minecraft.world.entity.animal.fish;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

/**
 * Extends Animal here; Minecraft's tropical fish is a schooling water fish, not an Animal.
 */
public class TropicalFish extends Animal {
    private Pattern pattern = Pattern.KOB;
    private DyeColor baseColor = DyeColor.WHITE;
    private DyeColor patternColor = DyeColor.WHITE;

    public TropicalFish(EntityType<? extends TropicalFish> type, Level level) {
        super(type, level);
    }

    public Pattern getPattern() {
        return pattern;
    }

    public DyeColor getBaseColor() {
        return baseColor;
    }

    public DyeColor getPatternColor() {
        return patternColor;
    }

    public void setLook(Pattern pattern, DyeColor base, DyeColor patternColor) {
        this.pattern = pattern;
        this.baseColor = base;
        this.patternColor = patternColor;
    }

    public enum Base {
        SMALL, LARGE
    }

    public enum Pattern {
        KOB(Base.SMALL), SUNSTREAK(Base.SMALL), SNOOPER(Base.SMALL), DASHER(Base.SMALL), BRINELY(Base.SMALL), SPOTTY(Base.SMALL),
        FLOPPER(Base.LARGE), STRIPEY(Base.LARGE), GLITTER(Base.LARGE), BLOCKFISH(Base.LARGE), BETTY(Base.LARGE), CLAYFISH(Base.LARGE);

        private final Base base;

        Pattern(Base base) {
            this.base = base;
        }

        public Base base() {
            return base;
        }
    }
}
