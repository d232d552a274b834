package dev.selvevel.render;

import com.google.common.collect.MapMaker;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.selvevel.Selvevel;
import dev.selvevel.compat.Cobblemon;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Vector4f;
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

    /** The side of the square a portrait is drawn into, in pixels. */
    private static final int SIZE = 64;

    /**
     * Draws the portrait into an offscreen texture and reads it back; {@code null} when Cobblemon drew
     * nothing or nothing visible.
     */
    private static XaeroRadarIcons.@Nullable Sprite draw(Cobblemon.Subject subject) throws ReflectiveOperationException {
        GpuDevice device = RenderSystem.getDevice();
        CommandEncoder encoder = device.createCommandEncoder();
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        // COPY_SRC | RENDER_ATTACHMENT for the colour, RENDER_ATTACHMENT for the depth.
        try (GpuTexture color = device.createTexture("Selvevel portrait", 10, GpuFormat.RGBA8_UNORM, SIZE, SIZE, 1, 1);
             GpuTextureView colorView = device.createTextureView(color);
             GpuTexture depth = device.createTexture("Selvevel portrait depth", 8, GpuFormat.D32_FLOAT, SIZE, SIZE, 1, 1);
             GpuTextureView depthView = device.createTextureView(depth)) {
            encoder.createRenderPass(() -> "Selvevel portrait clear", colorView, Optional.of(new Vector4f(0, 0, 0, 0)),
                depthView, OptionalDouble.of(1.0)).close();
            RenderSystem.outputColorTextureOverride = colorView;
            RenderSystem.outputDepthTextureOverride = depthView;
            // One GUI unit to a pixel, y down, as the GUI that Cobblemon's portrait code draws for.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, SIZE, SIZE, 0, -1000, 1000));
            boolean drawn;
            try {
                PoseStack pose = new PoseStack();
                // drawPortrait moves the origin by (9.5, -12), which lands it in the middle.
                pose.translate(SIZE / 2f - 9.5f, SIZE / 2f + 12, 0);
                drawn = Cobblemon.drawPortrait(subject, pose);
            } finally {
                RenderSystem.outputColorTextureOverride = null;
                RenderSystem.outputDepthTextureOverride = null;
                RenderSystem.setProjectionMatrix(projection);
            }
            if (!drawn) {
                return null;
            }

            GpuBuffer readback = device.createBuffer(() -> "Selvevel portrait readback", 9, (long) SIZE * SIZE * 4);
            encoder.copyTextureToBuffer(color, readback, 0, readback::close, 0);
            // Mapping waits for the copy. Rows come bottom first, so the sprite is flipped.
            try (GpuBufferSlice.MappedView view = readback.map(true, false);
                 NativeImage image = new NativeImage(SIZE, SIZE, false)) {
                ByteBuffer rgba = view.data().order(ByteOrder.BIG_ENDIAN);
                for (int i = 0; i < SIZE * SIZE; i++) {
                    // 0xRRGGBBAA turned to 0xAARRGGBB.
                    image.setPixel(i % SIZE, i / SIZE, Integer.rotateRight(rgba.getInt(i * 4), 8));
                }
                return XaeroRadarIcons.Sprite.cropped(name(subject), image, true, true);
            }
        }
    }
}
