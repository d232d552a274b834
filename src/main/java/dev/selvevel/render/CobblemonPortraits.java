package dev.selvevel.render;

import com.google.common.collect.MapMaker;

import dev.selvevel.Selvevel;
import dev.selvevel.compat.Cobblemon;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Portraits of Cobblemon's pokemon, as icons for the radars.
 *
 * <p>Portraits are drawn lazily, a few per scheduled run, and cached per subject; until
 * one is ready, or where it cannot be drawn, the radar shows a dot.
 */
final class CobblemonPortraits {
    private CobblemonPortraits() {
    }

    /** The portrait for an entity that is a pokemon, or {@code null} if there is none yet. */
    static XaeroRadarIcons.@Nullable Sprite of(Entity entity) {
        Cobblemon.Subject subject = subject(entity);
        if (subject == null) {
            return null;
        } else {
            Optional<XaeroRadarIcons.Sprite> portrait = PORTRAITS.get(subject);
            // A missing entry means never tried. An empty Optional means the draw gave nothing,
            // and the entity stays a dot.
            if (portrait != null) {
                return portrait.orElse(null);
            }

            /* Not drawn yet: queue it and schedule the drawing once. */
            if (!WAITING.contains(subject)) {
                WAITING.add(subject);
            }

            // At most one run is pending. Subjects left after a run wait until the next lookup
            // schedules another.
            if (!scheduled) {
                scheduled = true;
                Minecraft mc = Minecraft.getInstance();
                mc.schedule(CobblemonPortraits::drawWaiting);
            }

            return null;
        }
    }

    /** Whether the entity is a shiny pokemon. */
    static boolean shiny(Entity entity) {
        Cobblemon.Subject subject = subject(entity);
        return subject != null && subject.shiny();
    }

    /** What Cobblemon reported for an entity, and the entity's age when it was asked. */
    private record Seen(Cobblemon.@Nullable Subject subject, int age) {
    }

    /**
     * Weak, identity-compared keys, so entities that are gone drop out.
     */
    private static final Map<Entity, Seen> SEEN = new MapMaker().weakKeys().makeMap();

    private static final int REFRESH_TICKS = 40;

    /** The entity's subject, asked of Cobblemon again at most every {@link #REFRESH_TICKS} ticks. */
    private static Cobblemon.@Nullable Subject subject(Entity entity) {
        if (!Cobblemon.has(entity)) {
            return null;
        }
        Seen seen = SEEN.get(entity);
        int age = entity.tickCount;
        // Asks again after 40 ticks, or when tickCount went backwards, as happens with a new or
        // reset entity.
        if (seen == null || age - seen.age() >= REFRESH_TICKS || age < seen.age()) {
            seen = new Seen(Cobblemon.subject(entity), age);
            SEEN.put(entity, seen);
        }
        return seen.subject();
    }

    /** Closes and forgets every portrait and empties the queue. */
    static void clear() {
        // SEEN and the scheduled flag are kept; a pending run simply finds the queue empty.
        for (Optional<XaeroRadarIcons.Sprite> portrait : PORTRAITS.values()) {
            portrait.ifPresent(XaeroRadarIcons.Sprite::close);
        }

        PORTRAITS.clear();
        WAITING.clear();
    }

    private static final Map<Cobblemon.Subject, Optional<XaeroRadarIcons.Sprite>> PORTRAITS = new HashMap<>();

    /** The subjects not yet drawn, in the order they were first asked for. */
    private static final ArrayDeque<Cobblemon.Subject> WAITING = new ArrayDeque<>();

    /** Whether a run of drawing is scheduled and has not run yet. */
    private static boolean scheduled;

    private static final int PER_FRAME = 2;

    /** Draws up to {@link #PER_FRAME} waiting portraits. */
    private static void drawWaiting() {
        // Cleared first, so a lookup during this run can schedule the next one.
        scheduled = false;
        for (int i = 0; i < PER_FRAME && !WAITING.isEmpty(); i++) {
            Cobblemon.Subject subject = WAITING.poll();
            XaeroRadarIcons.Sprite sprite = null;
            try {
                sprite = draw(subject);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                if (!warned) {
                    warned = true;
                    Selvevel.LOGGER.warn(
                        "Couldn't draw Cobblemon's portrait of {}; it will be a dot on the radar", subject.id(), e
                    );
                }
            }

            /* A failed draw is remembered too, so it is not tried again. */
            PORTRAITS.put(subject, Optional.ofNullable(sprite));
        }
    }

    /**
     * Never reset, so only the first failure is logged while the class stays loaded.
     */
    private static boolean warned;

    /**
     * A name from the subject's id and its aspects: {@code <path>/<aspect>.<aspect>…}, each
     * aspect lowercased with unsupported characters replaced; the id itself where that name
     * is invalid.
     */
    private static Identifier name(Cobblemon.Subject subject) {
        StringBuilder path = new StringBuilder(subject.id().getPath());
        char separator = '/';
        for (String aspect : subject.aspects()) {
            path.append(separator)
                .append(aspect.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_"));
            separator = '.';
        }
        Identifier name = Identifier.tryBuild(subject.id().getNamespace(), path.toString());
        return name == null ? subject.id() : name;
    }

    private static XaeroRadarIcons.@Nullable Sprite draw(Cobblemon.Subject subject) throws ReflectiveOperationException {
        return null;
    }
}
