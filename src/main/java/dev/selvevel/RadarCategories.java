package dev.selvevel;

import dev.selvevel.render.Radar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

import org.jspecify.annotations.Nullable;

/**
 * The radar's groups of mobs: which are shown, and how large and labelled, as a
 * group rather than mob by mob, next to the radar's built-in kinds.
 */
public final class RadarCategories {

    /**
     * SAME_SIZE and SAME_RANGE share 0 as the default; ANY_RANGE, -1, lifts the range limit.
     */
    public static final int SAME_SIZE = 0;
    public static final int SAME_RANGE = 0;
    public static final int ANY_RANGE = -1;

    /** The built-in category, matching all Pokémon across the supported mods. */
    public static final String POKEMON = "pokemon";
    private static final List<String> POKEMON_MOBS = List.of("cobblemon:pokemon", "pixelmon:pixelmon");

    /**
     * Something the radar sorts into: a group of mobs or a single kind. Each goes
     * on the list the same way, and each keeps its own look.
     */
    public interface Entry {
        Component name();

        boolean shown();

        void shown(boolean shown);

        int iconScale();

        void iconScale(int percent);

        /** Whether a name tag can be shown for this; items are never labelled. */
        boolean hasNames();

        Settings.NameTags names();

        void names(Settings.NameTags names);

        /** In blocks: {@link #ANY_RANGE} for no limit, 0 for the settings' radar range. */
        int range();

        void range(int range);

        /** The range used when none was set. */
        int usualRange();

        /** The range in blocks, {@code ANY_RANGE} being unlimited. */
        default double reach() {
            int range = range();
            // With a radar range of 64: 0 reaches 64, -1 is unlimited, and 32 reaches 32.
            return range == ANY_RANGE ? Double.POSITIVE_INFINITY : range == SAME_RANGE ? (double) Settings.get().radarRange : range;
        }
    }

    /** A group of mobs and how big and labelled its icons are, saved between games. */
    public static final class Category implements Entry {

        /** What it is called on the list; null or blank for the default name. */
        public @Nullable String name;

        /** Which built-in category this is, or null for one the player made. */
        public @Nullable String builtIn;

        /** Mob id patterns, possibly with {@code *} wildcards. */
        public List<String> mobs = new ArrayList<>();

        public boolean shown = true;
        public int iconScale = RadarCategories.SAME_SIZE;
        public Settings.NameTags names = Settings.NameTags.NEVER;
        public int range = RadarCategories.SAME_RANGE;

        @Override
        public Component name() {
            // A name the player set wins over the built-in Pokémon name.
            if (name != null && !name.isBlank()) return Component.literal(name);

            return Component.translatable(
                    POKEMON.equals(builtIn) ? "selvevel.radar_categories.pokemon" : "selvevel.radar_categories.unnamed");
        }

        @Override
        public boolean shown() {
            return shown;
        }

        @Override
        public void shown(boolean shown) {
            this.shown = shown;
        }

        @Override
        public int iconScale() {
            return iconScale;
        }

        @Override
        public void iconScale(int percent) {
            this.iconScale = percent;
        }

        @Override
        public boolean hasNames() {
            return true;
        }

        @Override
        public Settings.NameTags names() {
            return names;
        }

        @Override
        public void names(Settings.NameTags names) {
            this.names = names;
        }

        @Override
        public int range() {
            return range;
        }

        @Override
        public void range(int range) {
            this.range = range;
        }

        @Override
        public int usualRange() {
            return SAME_RANGE;
        }

        /** Whether a mob id matches any of this category's patterns. */
        public boolean has(String id) {
            for (String mob : mobs) {
                if (RadarCategories.matches(mob, id)) return true;
            }
            return false;
        }
    }

    /**
     * How large and labelled one kind's icons are, saved in {@code radarKinds}
     * under the kind's name.
     */
    public static final class KindLook {
        public int iconScale = RadarCategories.SAME_SIZE;
        public Settings.NameTags names = Settings.NameTags.NEVER;
        /** Null: the kind's usual range. */
        public @Nullable Integer range;
    }

    /** One of the radar's kinds as an entry on the list. */
    private record KindEntry(Radar.Kind kind) implements Entry {
        @Override
        public Component name() {
            // These switches cover every kind; a new kind needs a case in each.
            return Component.translatable("selvevel.settings." + switch (kind) {
                case PLAYER -> "players";
                case HOSTILE -> "hostile";
                case NEUTRAL -> "neutral";
                case PASSIVE -> "passive";
                case ITEM -> "items";
            });
        }

        @Override
        public boolean shown() {
            Settings s = Settings.get();
            return switch (kind) {
                case PLAYER -> s.radarPlayers;
                case HOSTILE -> s.radarHostile;
                case NEUTRAL -> s.radarNeutral;
                case PASSIVE -> s.radarPassive;
                case ITEM -> s.radarItems;
            };
        }

        @Override
        public void shown(boolean shown) {
            Settings s = Settings.get();
            switch (kind) {
                case PLAYER -> s.radarPlayers = shown;
                case HOSTILE -> s.radarHostile = shown;
                case NEUTRAL -> s.radarNeutral = shown;
                case PASSIVE -> s.radarPassive = shown;
                case ITEM -> s.radarItems = shown;
            }
        }

        private @Nullable KindLook look() {
            // Reading never adds to radarKinds; only a change creates a kind's look, so untouched
            // kinds save nothing.
            return Settings.get().radarKinds.get(kind.name());
        }

        private KindLook lookToChange() {
            return Settings.get().radarKinds.computeIfAbsent(kind.name(), k -> new KindLook());
        }

        @Override
        public int iconScale() {
            KindLook look = look();
            return look == null ? SAME_SIZE : look.iconScale;
        }

        @Override
        public void iconScale(int percent) {
            lookToChange().iconScale = percent;
        }

        @Override
        public boolean hasNames() {
            return kind != Radar.Kind.ITEM;
        }

        @Override
        public Settings.NameTags names() {
            if (kind == Radar.Kind.PLAYER) return Settings.get().playerNames;

            KindLook look = look();
            return look == null ? Settings.NameTags.NEVER : look.names;
        }

        @Override
        public void names(Settings.NameTags names) {
            // Players keep their own name tag setting.
            if (kind == Radar.Kind.PLAYER) Settings.get().playerNames = names;
            else lookToChange().names = names;
        }

        @Override
        public int range() {
            KindLook look = look();
            // An unset range falls back to the usual one, so players stay at any range until one
            // is set.
            return look == null || look.range == null ? usualRange() : look.range;
        }

        @Override
        public int usualRange() {
            // Players are shown at any range, the others at the radar's range.
            return kind == Radar.Kind.PLAYER ? ANY_RANGE : SAME_RANGE;
        }

        @Override
        public void range(int range) {
            lookToChange().range = range;
        }
    }

    /** Fixed for the game, so not looked up on the way to each mob. */
    private static final Entry[] KINDS = new Entry[Radar.Kind.values().length];
    /** The order these appear on the list. */
    private static final Radar.Kind[] LISTED = {Radar.Kind.PLAYER, Radar.Kind.HOSTILE, Radar.Kind.NEUTRAL, Radar.Kind.PASSIVE, Radar.Kind.ITEM};

    static {
        // Indexed by ordinal, so kind() is a plain array read.
        for (Radar.Kind kind : Radar.Kind.values()) KINDS[kind.ordinal()] = new KindEntry(kind);
    }

    /** Which category each entity type was found in, so each type is matched once. */
    private static final Map<EntityType<?>, Object> BY_TYPE = new IdentityHashMap<>(); // a Category, or the list itself for none
    /**
     * The list the cache was built for, compared by identity: a replaced list, as loaded() makes,
     * empties the cache, while edits in place need changed().
     */
    private static @Nullable List<Category> cachedFor;

    private RadarCategories() {}

    public static Entry kind(Radar.Kind kind) {
        return KINDS[kind.ordinal()];
    }

    /** Every group followed by each kind, which is the order the list shows them in. */
    public static List<Entry> all() {
        List<Entry> all = new ArrayList<>(Settings.get().radarCategories);
        for (Radar.Kind kind : LISTED) all.add(kind(kind));
        return all;
    }

    /** The entry a mob is shown under: the first group it is in, else its kind. */
    public static Entry of(Entity entity, Radar.Kind kind) {
        // Players and items are never sorted into groups.
        if (kind == Radar.Kind.PLAYER || kind == Radar.Kind.ITEM) return kind(kind);

        List<Category> categories = Settings.get().radarCategories;
        // With no groups the cache is neither used nor reset.
        if (categories.isEmpty()) return kind(kind);
        if (cachedFor != categories) {
            BY_TYPE.clear();
            cachedFor = categories;
        }
        // Null here means the type hasn't been matched yet.
        Object found = BY_TYPE.get(entity.getType());
        if (found == null) {
            String id = EntityType.getKey(entity.getType()).toString();
            found = categories; // never a category, but never recomputed either
            // The first matching group in list order wins, so a mob in two groups shows under the
            // earlier one.
            for (Category category : categories) {
                if (category.has(id)) {
                    found = category;
                    break;
                }
            }
            BY_TYPE.put(entity.getType(), found);
        }
        return found instanceof Category category ? category : kind(kind);
    }

    /** The groups changed; the cached look-up is forgotten. */
    public static void changed() {
        BY_TYPE.clear();
    }

    /**
     * Whether an id matches a pattern, where {@code *} stands for any part of it:
     * {@code minecraft:*} matches a whole mod and {@code *fish*} any id with that in it.
     */
    public static boolean matches(String pattern, String id) {
        int star = pattern.indexOf('*');
        if (star < 0) return pattern.equals(id);
        // The text before the first star must begin the id.
        if (!id.startsWith(pattern.substring(0, star))) return false;

        int at = star;
        int from = star;
        while (true) {
            int next = pattern.indexOf('*', at + 1);
            String piece = pattern.substring(at + 1, next < 0 ? pattern.length() : next);
            // The last piece must end the id without overlapping what was matched: "ab*b" fails on
            // "ab", while a trailing star leaves an empty piece that always fits, so "*fish*"
            // matches "minecraft:tropical_fish".
            if (next < 0) return id.length() - from >= piece.length() && id.endsWith(piece);

            // Each middle piece must appear in order, after the text already matched.
            int found = id.indexOf(piece, from);
            if (found < 0) return false;

            from = found + piece.length();
            at = next;
        }
    }

    /**
     * The range snapped to the range steps: 0 and -1 keep their meanings, other
     * negatives become 0.
     */
    private static int snapRange(int range) {
        return range == ANY_RANGE || range == SAME_RANGE ? range : range < 0 ? SAME_RANGE : Settings.nearest(Settings.RANGES, range);
    }

    /**
     * A mob id as a category's list keeps it: trimmed, lowercase and namespaced.
     * Null when nothing is left.
     */
    static @Nullable String cleanMob(@Nullable String mob) {
        String trimmed = mob == null ? "" : mob.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty()) return null;

        // An id without a namespace gets minecraft's, patterns included: " Zombie" becomes
        // "minecraft:zombie" and "*fish*" becomes "minecraft:*fish*".
        return trimmed.indexOf(':') < 0 ? "minecraft:" + trimmed : trimmed;
    }

    /**
     * Cleans groups and kind looks as they are loaded: clean unique mob ids, snapped
     * scales and ranges, no missing name tag settings. Adds the Pokémon category once
     * when a Pokémon mod is installed.
     */
    static void loaded(Settings settings) {
        List<Category> categories = new ArrayList<>();
        // Null categories and null lists are dropped rather than failing the load.
        if (settings.radarCategories != null) for (Category category : settings.radarCategories) {
            if (category == null) continue;

            List<String> mobs = new ArrayList<>();
            if (category.mobs != null) for (String mob : category.mobs) {
                String clean = cleanMob(mob);
                // Duplicates are checked after cleaning, so "Zombie" and "minecraft:zombie" keep
                // one entry.
                if (clean != null && !mobs.contains(clean)) mobs.add(clean);
            }
            category.mobs = mobs;

            // Zero or negative scales mean the default size; others go through Settings.snapScale.
            category.iconScale = category.iconScale <= SAME_SIZE ? SAME_SIZE : Settings.snapScale(category.iconScale);
            if (category.names == null) category.names = Settings.NameTags.NEVER;
            category.range = snapRange(category.range);
            categories.add(category);
        }

        settings.radarCategories = categories;

        // Only looks of known kinds are kept, cleaned the same way as a group's.
        Map<String, KindLook> kinds = new TreeMap<>();
        // Only entries named after a current kind are copied, so unknown names are dropped and a
        // null map becomes empty.
        if (settings.radarKinds != null) for (Radar.Kind kind : Radar.Kind.values()) {
            KindLook look = settings.radarKinds.get(kind.name());
            if (look == null) continue;

            look.iconScale = look.iconScale <= SAME_SIZE ? SAME_SIZE : Settings.snapScale(look.iconScale);
            if (look.names == null) look.names = Settings.NameTags.NEVER;
            if (look.range != null) look.range = snapRange(look.range);
            kinds.put(kind.name(), look);
        }
        settings.radarKinds = kinds;

        if (!settings.radarPokemonAdded && (installed("cobblemon") || installed("pixelmon"))) {
            settings.radarPokemonAdded = true; // records that it was offered, not that it was kept
            Category pokemon = new Category();

            pokemon.builtIn = POKEMON;
            pokemon.mobs = new ArrayList<>(POKEMON_MOBS);
            // Inserted first in the same list the settings now hold, so the new category heads the
            // list.
            categories.add(0, pokemon);
        }

        // The list was replaced, so matches cached for the old one are dropped.
        changed();
    }

    /** A mob to pick from: its id and its display name. */
    public record Mob(String id, Component name) {}

    /**
     * Every mob to pick from, sorted by name: entity types with attributes, or
     * tagged to be shown on the radar.
     */
    public static List<Mob> mobs() {
        List<Mob> mobs = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            String id = EntityType.getKey(type).toString();
            // Players and armour stands have attributes but are not mobs to pick.
            boolean mob = hasAttributes(type) && !id.equals("minecraft:player") && !id.equals("minecraft:armor_stand");
            // Tagged types are kept even without attributes.
            if (!mob && !type.builtInRegistryHolder().is(Radar.RADAR_SHOWN)) continue;

            mobs.add(new Mob(id, type.getDescription()));
        }
        // Ties on display name fall back to the id, so the order is fixed.
        mobs.sort(Comparator.comparing((Mob mob) -> mob.name().getString().toLowerCase(Locale.ROOT)).thenComparing(Mob::id));
        return mobs;
    }

    private static boolean hasAttributes(final EntityType<?> type) {
        return DefaultAttributes.hasSupplier(type);
    }

    /** The namespaces of the listed mobs other than Minecraft's, sorted. */
    public static Set<String> mobMods(List<Mob> mobs) {
        Set<String> mods = new TreeSet<>();
        for (Mob mob : mobs) {
            // Ids from getKey always hold a colon, so the namespace is the text before it.
            String namespace = mob.id().substring(0, mob.id().indexOf(':'));
            if (!namespace.equals("minecraft")) mods.add(namespace);
        }
        return mods;
    }

    /** A mod's id as the mod calls itself, or the id when it isn't loaded. */
    public static String modName(String id) {
        return FabricLoader.getInstance().getModContainer(id).map(mod -> mod.getMetadata().getName()).orElse(id);
    }

    private static boolean installed(final String mod) {
        return FabricLoader.getInstance().isModLoaded(mod);
    }
}
