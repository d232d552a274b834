// Stand-in for the host class net.minecraft.world.entity.EntityTypes.
package net.minecraft.world.entity;

import java.util.Locale;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.fish.Pufferfish;
import net.minecraft.world.entity.animal.fish.TropicalFish;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

/** The stand-in's entity types; most mobs are plain monsters or animals. */
public final class EntityTypes {
    public static final EntityType<Player> PLAYER = register("player", new EntityType<>(null, MobCategory.MISC, 0.6f, 1.8f));
    public static final EntityType<ItemEntity> ITEM = register("item", new EntityType<>(ItemEntity::new, MobCategory.MISC, 0.25f, 0.25f));
    public static final EntityType<Cow> COW = register("cow", new EntityType<>(Cow::new, MobCategory.CREATURE, 0.9f, 1.4f));
    public static final EntityType<Wolf> WOLF = register("wolf", new EntityType<>(Wolf::new, MobCategory.CREATURE, 0.6f, 0.85f));
    public static final EntityType<Pufferfish> PUFFERFISH = register("pufferfish", new EntityType<>(Pufferfish::new, MobCategory.WATER_AMBIENT, 0.7f, 0.7f));
    public static final EntityType<TropicalFish> TROPICAL_FISH = register("tropical_fish", new EntityType<>(TropicalFish::new, MobCategory.WATER_AMBIENT, 0.5f, 0.4f));
    public static final EntityType<Monster> BLAZE = monster("blaze");
    public static final EntityType<Monster> BOGGED = monster("bogged");
    public static final EntityType<Monster> BREEZE = monster("breeze");
    public static final EntityType<Monster> CAVE_SPIDER = monster("cave_spider");
    public static final EntityType<Monster> CREAKING = monster("creaking");
    public static final EntityType<Monster> CREEPER = monster("creeper");
    public static final EntityType<Monster> DROWNED = monster("drowned");
    public static final EntityType<Monster> EVOKER = monster("evoker");
    public static final EntityType<Monster> HUSK = monster("husk");
    public static final EntityType<Monster> PIGLIN_BRUTE = monster("piglin_brute");
    public static final EntityType<Monster> PILLAGER = monster("pillager");
    public static final EntityType<Monster> RAVAGER = monster("ravager");
    public static final EntityType<Monster> SKELETON = monster("skeleton");
    public static final EntityType<Monster> SPIDER = monster("spider");
    public static final EntityType<Monster> STRAY = monster("stray");
    public static final EntityType<Monster> VINDICATOR = monster("vindicator");
    public static final EntityType<Monster> WARDEN = monster("warden");
    public static final EntityType<Monster> WITCH = monster("witch");
    public static final EntityType<Monster> WITHER_SKELETON = monster("wither_skeleton");
    public static final EntityType<Monster> ZOMBIE = monster("zombie");
    public static final EntityType<Monster> ZOMBIE_VILLAGER = monster("zombie_villager");
    public static final EntityType<Monster> ENDERMAN = monster("enderman");
    public static final EntityType<Monster> PIGLIN = monster("piglin");
    public static final EntityType<Monster> ZOMBIFIED_PIGLIN = monster("zombified_piglin");
    public static final EntityType<Animal> ALLAY = animal("allay");
    public static final EntityType<Animal> AXOLOTL = animal("axolotl");
    public static final EntityType<Animal> BEE = animal("bee");
    public static final EntityType<Animal> CAT = animal("cat");
    public static final EntityType<Animal> CHICKEN = animal("chicken");
    public static final EntityType<Animal> DOLPHIN = animal("dolphin");
    public static final EntityType<Animal> FOX = animal("fox");
    public static final EntityType<Animal> IRON_GOLEM = animal("iron_golem");
    public static final EntityType<Animal> MOOSHROOM = animal("mooshroom");
    public static final EntityType<Animal> PANDA = animal("panda");
    public static final EntityType<Animal> PIG = animal("pig");
    public static final EntityType<Animal> POLAR_BEAR = animal("polar_bear");
    public static final EntityType<Animal> RABBIT = animal("rabbit");
    public static final EntityType<Animal> SHEEP = animal("sheep");
    public static final EntityType<Animal> STRIDER = animal("strider");
    public static final EntityType<Animal> VILLAGER = animal("villager");
    public static final EntityType<Animal> WANDERING_TRADER = animal("wandering_trader");

    private EntityTypes() {
    }

    /**
     * Every monster here is a plain Monster with a 0.6 by 1.95 box; in the game each kind has its
     * own class and size, and enderman, piglin and zombified piglin are neutral mobs.
     */
    private static EntityType<Monster> monster(String name) {
        return register(name, new EntityType<>(Monster::new, MobCategory.MONSTER, 0.6f, 1.95f));
    }

    /**
     * Every animal here is a plain Animal of 0.9 by 1.3 in the creature category; in the game
     * allay, iron golem and villagers are not animals, and dolphin, axolotl, iron golem and
     * villager fall in other categories.
     */
    private static EntityType<Animal> animal(String name) {
        return register(name, new EntityType<>(Animal::new, MobCategory.CREATURE, 0.9f, 1.3f));
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        // every type but the item is a living one
        if (!"item".equals(name)) DefaultAttributes.register(type);
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name.toLowerCase(Locale.ROOT)), type);
    }

    /** Forces the types to be made and registered. */
    public static void bootstrap() {
    }
}
