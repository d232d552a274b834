package dev.selvevel.render;

import com.mojang.blaze3d.platform.NativeImage;

import dev.selvevel.Selvevel;
import dev.selvevel.Settings;
import dev.selvevel.render.gpu.MapCanvas;
import dev.selvevel.render.gpu.MapTexture;
import dev.selvevel.render.gpu.Sampling;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jspecify.annotations.Nullable;

/**
 * Draws the artwork frame around the minimap, round or square, stretched to the map's size.
 */
public final class MinimapFrames {
    /** Side of the square the frame artwork is drawn in. */
    private static final float PICTURE = 128F;

    /** How far the frame reaches outside the map. */
    private static final int OUTSIDE = 4;

    /** Width of the frame band. */
    private static final int BAND = 16;

    /** The largest accepted image edge. */
    private static final int LARGEST_FILE = 2048;

    private static final String FOLDER = "textures/gui/minimap_frame/";

    private static final Map<String, Optional<Picture>> PICTURES = new HashMap<>();

    private static @Nullable Shape last;

    private MinimapFrames() {}

    /**
     * @param u the part of the texture's width the artwork covers
     * @param v the part of the texture's height the artwork covers
     */
    private record Picture(MapTexture texture, float u, float v) {}

    /** Draws nothing for {@link Settings.Frame#NONE}. */
    public static void draw(GuiGraphicsExtractor graphics, Settings.Frame style, boolean round,
                            int x, int y, int size) {
        if (style == Settings.Frame.NONE) return;

        Picture picture = picture(style.name().toLowerCase(Locale.ROOT) + (round ? "_round" : "_square"));
        if (picture == null) return;

        Shape shape = last;
        // The shape is rebuilt only when something changes. Pictures are compared by identity, and
        // reload makes new Picture objects, so a reload also forces a rebuild.
        if (shape == null || shape.picture != picture || shape.round != round
                || shape.x != x || shape.y != y || shape.size != size) {
            Circle.Quads quads = round
                    ? new Circle(x + size / 2F, y + size / 2F, size / 2F + OUTSIDE)
                    .ring(BAND, 0.125F)
                    : square(x - OUTSIDE, y - OUTSIDE, size + OUTSIDE * 2);
            float[] uvs = quads.uvs();
            // The quads' uvs cover the 128 artwork square as 0 to 1. Scaling by u and v fits them
            // to the part of the texture the image fills.
            for (int i = 0; i < uvs.length; i += 2) {
                uvs[i] *= picture.u;
                uvs[i + 1] *= picture.v;
            }
            shape = new Shape(picture, round, x, y, size, quads);
            last = shape;
        }

        MapCanvas.of(graphics).quad(picture.texture,
                round ? Sampling.CLAMP_LINEAR : Sampling.CLAMP_CRISP,
                shape.quads.corners(), shape.quads.uvs(), -1);
    }

    /** The geometry of the last drawn frame, kept while nothing changes. */
    private record Shape(Picture picture, boolean round, int x, int y, int size,
                         Circle.Quads quads) {
    }

    /** Frees the loaded textures so they are loaded again when next drawn. */
    public static void reload() {
        PICTURES.values().forEach(known -> known.ifPresent(picture -> picture.texture.close()));
        PICTURES.clear();
    }

    /**
     * A square frame: four corners, and the sides in tiles, each a quad cropped from the artwork.
     */
    private static Circle.Quads square(int x, int y, int width) {
        float center = width - BAND * 2;
        float quad = 96F;
        int quads = (int) Math.ceil(center / quad);
        /*
         * An odd number keeps the middle tile centered.
         */
        quads += 1 - quads % 2;
        // This is negative when the tiles are longer than the space, so the middle tile stays
        // centered and both outer tiles are cut.
        float quadStart = (center - quads * quad) / 2;
        // This holds four corners plus four side pieces per tile, each quad taking four x,y pairs.
        float[] corners = new float[(4 + quads * 4) * 8];
        float[] uvs = new float[corners.length];

        int drawn = 0;
        // This is where the far corner starts in the artwork: 128 - 16 = 112.
        float hole = PICTURE - BAND;
        int right = x + width - BAND;
        int down = y + width - BAND;
        // The corners.
        drawn = rect(corners, uvs, drawn, x, y, BAND, BAND, 0, 0);
        drawn = rect(corners, uvs, drawn, right, y, BAND, BAND, hole, 0);
        drawn = rect(corners, uvs, drawn, x, down, BAND, BAND, 0, hole);
        drawn = rect(corners, uvs, drawn, right, down, BAND, BAND, hole, hole);

        // The sides, tile by tile, clipped to the space between the corners.
        for (int q = 0; q < quads; q++) {
            float begin = quadStart + q * quad;
            float from = Math.max(0, begin);
            float to = Math.min(center, begin + quad);
            // The artwork's side strip runs from u 16 to 112, between its corners, and each tile
            // is 96 wide. A tile cut at its start begins further into the artwork. For a 128 map,
            // width is 136, center 104 and there are 3 tiles from -92, so the first keeps 4 px at
            // u 108 to 112.
            float at = BAND + from - begin;
            // Top, bottom, left and right.
            drawn = rect(corners, uvs, drawn, x + BAND + from, y, to - from, BAND, at, 0);
            drawn = rect(corners, uvs, drawn, x + BAND + from, down, to - from, BAND, at, hole);
            drawn = rect(corners, uvs, drawn, x, y + BAND + from, BAND, to - from, 0, at);
            drawn = rect(corners, uvs, drawn, right, y + BAND + from, BAND, to - from, hole, at);
        }
        return new Circle.Quads(corners, uvs);
    }

    /**
     * Writes one axis-aligned rectangle and its uvs at the given quad index; returns the next index.
     */
    private static int rect(float[] corners, float[] uvs, int quad, float x, float y,
                            float w, float h, float u, float v) {
        int at = quad * 8;
        // Points go top-left, bottom-left, bottom-right, top-right. The uvs are in artwork pixels
        // until divided by PICTURE.
        float[] xy = {x, y, x, y + h, x + w, y + h, x + w, y};
        float[] uv = {u, v, u, v + h, u + w, v + h, u + w, v};
        System.arraycopy(xy, 0, corners, at, 8);
        for (int i = 0; i < 8; i++) uvs[at + i] = uv[i] / PICTURE;
        return quad + 1;
    }

    private static @Nullable Picture picture(String name) {
        Optional<Picture> known = PICTURES.get(name);
        // A missing or broken file is stored as empty, so it is not looked up again on every draw
        // until reload.
        if (known == null) {
            known = Optional.ofNullable(load(name));
            PICTURES.put(name, known);
        }
        return known.orElse(null);
    }

    /**
     * A missing artwork gives null quietly; a broken or too large one also logs a warning.
     */
    private static @Nullable Picture load(String name) {
        Identifier file = Identifier.fromNamespaceAndPath("selvevel", FOLDER + name + ".png");
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(file);
        if (resource.isEmpty()) return null;

        try (InputStream in = resource.get().open();
             NativeImage image = NativeImage.read(in)) {
            int width = image.getWidth();
            int height = image.getHeight();

            /*
             * The image goes into the corner of a square texture.
             */
            int edge = Math.max(width, height);
            if (edge > LARGEST_FILE) {
                Selvevel.LOGGER.warn("The minimap frame {} is {} x {}; the most is {} x {}",
                        file, width, height, LARGEST_FILE, LARGEST_FILE);
                return null;
            }

            int[] abgr = new int[edge * edge];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) {
                    int argb = WaypointIcons.argb(image, x, y);
                    // Swap red and blue.
                    abgr[y * edge + x] = (argb & ~0x00FF00FF) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
                }

            MapTexture texture = MapTexture.create("selvevel minimap frame", edge, 1);
            /*
             * Don't leak the texture if writing to it fails.
             */
            try {
                texture.write(0, 0, 0, edge, abgr);
            } catch (RuntimeException e) {
                texture.close();
                throw e;
            }
            // For example, a 128 x 64 image gets a 128 texture with u 1 and v 0.5.
            return new Picture(texture, (float) width / edge, (float) height / edge);
        } catch (IOException | RuntimeException e) {
            Selvevel.LOGGER.warn("Can't read the minimap frame {}", file, e);
            return null;
        }
    }
}
