package dev.selvevel.render;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import dev.selvevel.Selvevel;
import dev.selvevel.addon.AddonView;
import dev.selvevel.compat.Pixelmon;
import dev.selvevel.render.gpu.MapTexture;
import dev.selvevel.render.gpu.Sampling;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Reads Xaero's Minimap entity icon definition files from the resource packs and turns them
 * into radar icons. A mob without one, or whose file asks for its own face, falls back to its
 * Pixelmon sprite or its Cobblemon portrait ({@link CobblemonPortraits}).
 */
public final class XaeroRadarIcons {
    public static final Identifier ID = Selvevel.id("xaero_radar_icons");
    public static final ResourceManagerReloadListener LISTENER = XaeroRadarIcons::reload;

    private static final String NAMESPACE = "xaerominimap";
    private static final String DEFINITIONS = "entity/icon/definition/";
    private static final String SPRITES = "entity/icon/sprite/";

    /** The least alpha a pixel needs to count as part of an image. */
    private static final int SOLID = 13;

    /** Icon definitions by mob type; null until first loaded. */
    private static @Nullable Map<EntityType<?>, Definition> definitions;

    sealed interface Icon permits Basic, Sprite, ItemIcon {}

    /** The forms with nothing to load. */
    enum Basic implements Icon {
        /** The mob's own face; also what a sprite that can't be loaded shows as. */
        OWN_FACE,
        /** {@code dot}, or a file naming an item that isn't there. */
        DOT
    }

    /** {@code item:<identifier>} or {@code item:<namespace>:<path>}. */
    record ItemIcon(Item item) implements Icon {
        ItemStack stack() {
            return new ItemStack(item);
        }
    }

    /** One mob's file. {@code byTexture} keys are texture identifiers as strings; {@code fallback}
     *  is the {@code default} entry. */
    private record Definition(Map<String, Icon> byTexture, Icon fallback) {}

    private static final Map<SpriteKey, Sprite> sprites = new HashMap<>();

    /** Pixelmon sprites that failed to load, so they aren't read and warned about again. */
    private static final Set<Identifier> unreadable = new HashSet<>();

    private record SpriteKey(Identifier location, boolean outlined, boolean flipped) {}

    private XaeroRadarIcons() {}

    /** The icon {@code entity} shows with, or null for the body. Loads the files on first use. */
    static @Nullable Icon of(Entity entity) {
        // Covers lookups before the first resource reload has run.
        if (definitions == null) load(Minecraft.getInstance().getResourceManager());
        Definition definition = definitions.get(entity.getType());
        Icon icon = null;
        if (definition != null) {
            // The mob's texture is only looked up when the file names textures.
            if (!definition.byTexture().isEmpty()) {
                Identifier texture = MobFaces.texture(entity);
                icon = texture == null ? null : definition.byTexture().get(texture.toString());
            }
            if (icon == null) icon = definition.fallback();
        }
        // Without an icon, or where the file asks for the mob's own face, try the Pixelmon
        // sprite or the Cobblemon portrait.
        return icon != null && icon != Basic.OWN_FACE ? icon : pokemon(entity);
    }

    /** A Pixelmon sprite as an outlined icon, or the Cobblemon portrait when the mob has no
     *  Pixelmon sprite. Null when neither is available. */
    private static @Nullable Icon pokemon(Entity entity) {
        Identifier location = Pixelmon.sprite(entity);
        if (location == null) return CobblemonPortraits.of(entity);
        // Sprites that load are cached by sprite(). This set keeps one that fails from being read
        // and warned about every frame.
        if (unreadable.contains(location)) return null;
        ResourceManager manager = Minecraft.getInstance().getResourceManager();
        List<String> problems = new ArrayList<>();
        // Pixelmon sprites always use the outlined, unflipped form.
        Sprite sprite = sprite(location, true, false, manager, problems);
        if (sprite == null) {
            unreadable.add(location);
            Selvevel.LOGGER.warn("Radar icon for {}: {}", entity.getType(), String.join("; ", problems));
        }
        return sprite;
    }

    /** The icon {@code entity} shows with, as text, or null when it has none. */
    public static @Nullable String describe(Entity entity) {
        Icon icon = of(entity);
        if (icon instanceof Basic basic) return basic.name().toLowerCase(Locale.ROOT);
        if (icon instanceof ItemIcon item) {
            return "item " + BuiltInRegistries.ITEM.getKey(item.item());
        }
        if (icon instanceof Sprite sprite) {
            return (sprite.outlined ? "outlined_sprite " : sprite.flipped ? "sprite " : "normal_sprite ")
                + sprite.location + " " + sprite.w + "x" + sprite.h;
        }
        return null;
    }

    public static void reload(ResourceManager manager) {
        // Definitions load before the other reloads run.
        load(manager);
        WaypointIcons.reload();
        MinimapFrames.reload();
        AddonView.letGoOfMemory();
    }

    private static void load(ResourceManager manager) {
        // Frees the baked textures of the previous load before the cache is dropped. Otherwise
        // their GPU memory would stay held.
        for (Sprite sprite : sprites.values()) sprite.close();
        sprites.clear();
        unreadable.clear();
        CobblemonPortraits.clear();
        Map<EntityType<?>, Definition> loaded = new HashMap<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            Identifier mob = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            Identifier file = Identifier.fromNamespaceAndPath(NAMESPACE,
                DEFINITIONS + mob.getNamespace() + "/" + mob.getPath() + ".json");
            Optional<Resource> resource = manager.getResource(file);
            if (resource.isEmpty()) continue;
            List<String> problems = new ArrayList<>();
            try (Reader reader = resource.get().openAsReader()) {
                Definition definition = parse(JsonParser.parseReader(reader), manager, problems);
                // A file that parses but has bad entries still loads its good ones, and the bad
                // ones are warned about below.
                if (definition != null) loaded.put(type, definition);
            } catch (IOException | RuntimeException e) {
                problems.add(String.valueOf(e.getMessage()));
            }
            if (!problems.isEmpty()) {
                Selvevel.LOGGER.warn("Radar icon file {} (from {}): {}",
                    file, resource.get().sourcePackId(), String.join("; ", problems));
            }
        }
        // Set even when empty, so of() does not load again on every call.
        definitions = loaded;
        if (!loaded.isEmpty()) {
            Selvevel.LOGGER.info("Radar icons from Xaero's Minimap icon files: {} loaded", loaded.size());
        }
    }

    private static @Nullable Definition parse(JsonElement json, ResourceManager manager, List<String> problems) {
        if (!json.isJsonObject()) {
            problems.add("not a JSON object");
            return null;
        }
        JsonElement variants = json.getAsJsonObject().get("variants");
        // A file without "variants" is skipped without a warning.
        if (variants == null || variants.isJsonNull()) return null;
        if (!variants.isJsonObject()) {
            problems.add("\"variants\" isn't an object");
            return null;
        }
        Map<String, Icon> byTexture = new HashMap<>();
        Icon fallback = Basic.OWN_FACE;
        for (var entry : variants.getAsJsonObject().entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            // Only JSON primitives are read, and numbers and booleans are read as their text. A
            // value that is not a form Xaero's reads gets its warning inside icon.
            Icon icon = value.isJsonPrimitive() ? icon(value.getAsString(), manager, problems) : null;
            if (icon == null) {
                if (!value.isJsonPrimitive()) problems.add("\"" + key + "\" isn't a string");
                continue;
            }
            // The "default" key is kept apart from the texture keys. When it is absent, the
            // fallback stays OWN_FACE.
            if (key.equals("default")) fallback = icon;
            else byTexture.put(key, icon);
        }
        // A file that only asks for the mob's own face changes nothing.
        if (fallback == Basic.OWN_FACE && byTexture.values().stream().allMatch(icon -> icon == Basic.OWN_FACE)) {
            return null;
        }
        return new Definition(Map.copyOf(byTexture), fallback);
    }

    private static @Nullable Icon icon(String value, ResourceManager manager, List<String> problems) {
        // split drops trailing empty strings. "item:" becomes just "item", and a value made only
        // of colons gives no parts at all.
        String[] parts = value.split(":");
        if (parts.length == 0) {
            problems.add("\"" + value + "\" isn't a form Xaero's reads");
            return null;
        }
        switch (parts[0]) {
            case "dot" -> {
                return Basic.DOT;
            }
            case "model" -> {
                if (parts.length > 2) {
                    problems.add("\"" + value + "\" isn't a form Xaero's reads");
                    return null;
                }
                return Basic.OWN_FACE;
            }
            case "item" -> {
                // A bare "item" counts as the mob's own face.
                if (parts.length == 1) return Basic.OWN_FACE;
                if (parts.length > 3) {
                    problems.add("\"" + value + "\" isn't a form Xaero's reads");
                    return null;
                }
                Identifier id = parts.length == 2
                    ? Identifier.tryParse(parts[1])
                    : Identifier.tryBuild(parts[1], parts[2]);
                Optional<Item> item = id == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(id);
                if (item.isEmpty()) {
                    problems.add("no item " + value.substring("item:".length()));
                    return Basic.DOT;
                }
                // Air is treated as no item and shows as a dot.
                return item.get() == Items.AIR ? Basic.DOT : new ItemIcon(item.get());
            }
            case "sprite", "outlined_sprite", "normal_sprite" -> {
                if (parts.length != 2) {
                    problems.add("\"" + value + "\" isn't a form Xaero's reads");
                    return null;
                }
                // Null when the name holds characters an identifier path can't.
                Identifier location = Identifier.tryBuild(NAMESPACE, SPRITES + parts[1]);
                if (location == null) {
                    problems.add("\"" + parts[1] + "\" isn't a valid file name");
                    // Returning OWN_FACE rather than null lets the mob fall back to its Pixelmon
                    // or Cobblemon icon. A missing or see-through sprite image takes the same
                    // path.
                    return Basic.OWN_FACE;
                }
                Sprite sprite = sprite(location, parts[0].equals("outlined_sprite"),
                    parts[0].equals("sprite"), manager, problems);
                return sprite == null ? Basic.OWN_FACE : sprite;
            }
            default -> {
                problems.add("\"" + value + "\" isn't a form Xaero's reads");
                return null;
            }
        }
    }

    private static @Nullable Sprite sprite(Identifier location, boolean outlined, boolean flipped,
                                           ResourceManager manager, List<String> problems) {
        SpriteKey key = new SpriteKey(location, outlined, flipped);
        // The cache key includes both flags, so one image used in two forms is cropped and baked
        // twice.
        Sprite cached = sprites.get(key);
        if (cached != null) return cached;
        Optional<Resource> resource = manager.getResource(location);
        if (resource.isEmpty()) {
            problems.add("no image " + location);
            return null;
        }
        try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
            Sprite sprite = Sprite.cropped(location, image, outlined, flipped);
            if (sprite == null) {
                problems.add("image " + location + " is see-through");
                return null;
            }
            sprites.put(key, sprite);
            return sprite;
        } catch (IOException | RuntimeException e) {
            problems.add("can't read image " + location + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * An icon image cropped to its visible pixels, baked into a texture per shrink factor: the
     * image on the left half, a mask one texel wider than its shape on the right half.
     */
    static final class Sprite implements Icon {
        final Identifier location;
        final boolean outlined;
        final boolean flipped;
        final int w;
        final int h;

        private final int[] argb;
        private final Map<Integer, Baked> baked = new HashMap<>();

        private Sprite(Identifier location, boolean outlined, boolean flipped, int w, int h, int[] argb) {
            this.location = location;
            this.outlined = outlined;
            this.flipped = flipped;
            this.w = w;
            this.h = h;
            this.argb = argb;
        }

        /** {@code image} with its empty margin cut off, turned upside down when {@code flipped}.
         *  Null when no pixel is solid. */
        static @Nullable Sprite cropped(Identifier location, NativeImage image, boolean outlined, boolean flipped) {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] all = new int[width * height];
            int x0 = width;
            int y0 = height;
            int x1 = -1;
            int y1 = -1;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = image.getPixel(x, y);
                    // Rows are stored upside down for a flipped sprite, and the bounds below are
                    // taken in those flipped rows.
                    int row = flipped ? height - 1 - y : y;
                    all[row * width + x] = argb;
                    // Treats the pixel as ARGB, with alpha in the top byte.
                    if ((argb >>> 24) >= SOLID) {
                        x0 = Math.min(x0, x);
                        y0 = Math.min(y0, row);
                        x1 = Math.max(x1, x);
                        y1 = Math.max(y1, row);
                    }
                }
            }
            // x1 stays -1 only when no pixel reached SOLID alpha.
            if (x1 < 0) return null; // nothing visible
            int w = x1 - x0 + 1;
            int h = y1 - y0 + 1;
            int[] argb = new int[w * h];
            for (int y = 0; y < h; y++) {
                // Example: solid pixels in columns 3 to 12 and rows 2 to 13 of a 16x16 image give
                // a 10x12 sprite, copied row by row from (3, 2).
                System.arraycopy(all, (y0 + y) * width + x0, argb, y * w, w);
            }
            return new Sprite(location, outlined, flipped, w, h, argb);
        }

        /**
         * Draws the sprite at texel scale centred on ({@code x}, {@code y}) over a shadow, with
         * an outline in {@code outline} when the sprite is outlined. {@code alpha} fades the
         * shadow.
         */
        void drawPixel(IconBatch icons, float x, float y, float size, int color, int outline, int alpha) {
            int factor = factor(size);
            Baked b = baked(factor);
            // After the scale below, one unit is one texel of the baked sprite, and the sprite is
            // centred on (x, y).
            float texel = Radar.texel(size, Math.max(b.w(), b.h()));
            float x0 = x - b.w() * texel / 2;
            float y0 = y - b.h() * texel / 2;
            GuiGraphicsExtractor graphics = icons.graphics();
            graphics.pose().pushMatrix();
            graphics.pose().translate(x0, y0);
            graphics.pose().scale(texel);
            int shadow = Radar.withAlpha(0x60000000, alpha);
            if (outlined) {
                // Shadow and outline both from the widened mask.
                mask(icons, b, 0, 0, shadow);
                // Drawn at the image's own offset, so the widened mask shows as a one-texel ring
                // around it. The shadow mask above sits one texel down and right.
                mask(icons, b, -1, -1, outline);
            } else {
                // Shadow from the image itself, one texel down and right.
                image(icons, b, 0, 0, b.w() + 2, b.h() + 2, shadow);
            }
            // The image is drawn last so that it sits over the shadow and the outline.
            image(icons, b, -1, -1, b.w() + 1, b.h() + 1, color);
            graphics.pose().popMatrix();
        }

        /** Draws the sprite scaled to fit a square of {@code size}, centred on ({@code x}, {@code y}). */
        void drawFitted(IconBatch icons, float x, float y, float size, int color) {
            Baked b = baked(factor(size));
            // Example: a size of 16 and an 8x4 bake give a scale of 2, drawn 16x8 and centred on
            // (x, y).
            float scale = size / Math.max(b.w(), b.h());
            float w = b.w() * scale;
            float h = b.h() * scale;
            GuiGraphicsExtractor graphics = icons.graphics();
            graphics.pose().pushMatrix();
            graphics.pose().translate(x - w / 2, y - h / 2);
            graphics.pose().scale(scale);
            image(icons, b, -1, -1, b.w() + 1, b.h() + 1, color);
            graphics.pose().popMatrix();
        }

        private void image(IconBatch icons, Baked b, float x0, float y0, float x1, float y1, int color) {
            float edge = b.edge();
            // Only the padded image in the top-left corner is sampled, (w + 2) by (h + 2) texels.
            // Callers draw it from -1 to w + 1, so the padding sits outside the sprite's own 0..w
            // square.
            icons.rect(b.texture(), Sampling.CLAMP_CRISP, x0, y0, x1, y1,
                0, 0, (b.w() + 2) / edge, (b.h() + 2) / edge, color);
        }

        /** Draws the baked mask (the right half of the texture) in one color, shifted by
         *  ({@code dx}, {@code dy}). */
        private void mask(IconBatch icons, Baked b, float dx, float dy, int color) {
            float edge = b.edge();
            // Always 0.5: the mask begins at the middle of the square texture.
            float u0 = (b.edge() / 2) / edge;
            icons.rect(b.texture(), Sampling.CLAMP_CRISP, dx, dy,
                dx + b.w() + 2, dy + b.h() + 2, u0, 0,
                u0 + (b.w() + 2) / edge, (b.h() + 2) / edge, color);
        }

        /**
         * The smallest shrink factor at which the sprite takes up no more than one and a half
         * times the size of an 8-texel icon.
         */
        private int factor(float size) {
            float most = Radar.texel(size, 8) * 8 * 1.5F;
            int longest = Math.max(w, h);
            for (int factor = 1; ; factor++) {
                // Rounded-up division. Example: 20 texels across are 10 at factor 2 and 7 at
                // factor 3. The loop always ends, because texels reaches 1 once factor equals
                // longest, and longest is at least 1.
                int texels = (longest + factor - 1) / factor;
                if (texels == 1 || texels * Radar.texel(size, texels) <= most) return factor;
            }
        }

        /** The texture baked for a shrink factor, cached. */
        private Baked baked(int factor) {
            // One texture per shrink factor, held until close().
            Baked b = baked.get(factor);
            if (b == null) {
                b = bake(factor);
                baked.put(factor, b);
            }
            return b;
        }

        private Baked bake(int factor) {
            // First try needs a block to be at least half covered. When that leaves nothing, retry
            // with anyCover so that a thin or faint sprite still shows at this factor.
            Baked b = bake(factor, false);
            if (b != null) return b;
            b = bake(factor, true);
            // At factor 1 the first pass copies pixels unchanged, so it keeps the solid pixel the
            // crop found. Only shrunk sprites can reach the second pass.
            return Objects.requireNonNull(b);
        }

        private @Nullable Baked bake(int factor, boolean anyCover) {
            int sw = (w + factor - 1) / factor;
            int sh = (h + factor - 1) / factor;
            // One transparent texel of padding on every side.
            int pw = sw + 2;
            int ph = sh + 2;
            // A square texture: the image on the left half, the mask on the right half.
            int edge = 2 * Math.max(pw, ph);
            int[] abgr = new int[edge * edge];
            boolean[] solid = new boolean[pw * ph];
            boolean any = false;
            for (int sy = 0; sy < sh; sy++) {
                for (int sx = 0; sx < sw; sx++) {
                    int pixel = factor == 1 ? argb[sy * w + sx] : average(sx * factor, sy * factor, factor, anyCover);
                    if ((pixel >>> 24) < SOLID) continue;
                    // Swaps the red and blue bytes to turn ARGB into ABGR and keeps alpha and
                    // green, so 0xFF112233 becomes 0xFF332211. Texels below SOLID stay 0, fully
                    // clear.
                    abgr[(sy + 1) * edge + sx + 1] = (pixel & 0xFF00FF00) | (pixel >> 16 & 0xFF) | ((pixel & 0xFF) << 16);
                    solid[(sy + 1) * pw + sx + 1] = true;
                    any = true;
                }
            }
            if (!any) return null;
            // The mask: every texel that is solid or next to a solid one, in white.
            int maskX = edge / 2;
            for (int y = 0; y < ph; y++) {
                for (int x = 0; x < pw; x++) {
                    boolean near = false;
                    for (int dy = -1; dy <= 1 && !near; dy++) {
                        for (int dx = -1; dx <= 1 && !near; dx++) {
                            int nx = x + dx;
                            int ny = y + dy;
                            // A texel counts as near when any of its eight neighbours, or the
                            // texel itself, is solid. The one-texel padding leaves room for this
                            // widening inside pw by ph.
                            near = nx >= 0 && ny >= 0 && nx < pw && ny < ph && solid[ny * pw + nx];
                        }
                    }
                    if (near) abgr[y * edge + maskX + x] = 0xFFFFFFFF;
                }
            }
            MapTexture texture = MapTexture.create("selvevel radar icon " + location, edge, 1);
            texture.write(0, 0, 0, edge, abgr);
            return new Baked(texture, edge, sw, sh);
        }

        /**
         * One output texel from its block of source pixels, colors weighted by alpha. The texel
         * is opaque when the block is at least half covered, or with {@code anyCover} when its
         * coverage adds up to {@link #SOLID}; otherwise it is clear.
         */
        private int average(int x0, int y0, int factor, boolean anyCover) {
            double a = 0;
            double r = 0;
            double g = 0;
            double b = 0;
            int count = 0;
            for (int y = y0; y < Math.min(h, y0 + factor); y++) {
                for (int x = x0; x < Math.min(w, x0 + factor); x++) {
                    int pixel = argb[y * w + x];
                    double pa = (pixel >>> 24) / 255.0;
                    a += pa;
                    r += ((pixel >> 16) & 0xFF) * pa;
                    g += ((pixel >> 8) & 0xFF) * pa;
                    b += (pixel & 0xFF) * pa;
                    count++;
                }
            }
            // Passing this check means a is above zero, so the divisions below are defined. Blocks
            // at the right or bottom edge are clipped to the image, so count, and with it the
            // half-cover limit, only counts pixels inside it.
            if (anyCover ? a * 255 < SOLID : a < count / 2.0) return 0;
            return 0xFF000000
                | ((int) Math.round(r / a) << 16)
                | ((int) Math.round(g / a) << 8)
                | (int) Math.round(b / a);
        }

        void close() {
            for (Baked b : baked.values()) b.texture().close();
            baked.clear();
        }

        /** The sprite baked at one shrink factor; {@code w} and {@code h} are the shrunk size
         *  without padding. */
        private record Baked(MapTexture texture, int edge, int w, int h) {}
    }
}
