package dev.selvevel.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

/** The icons a waypoint can wear, loadable from any resource pack. */
public final class WaypointIcons {
	/** Every icon is tiled to this square, so a picture of any shape fills and centres the same pin. */
	public static final int TILE = 11;

	/** The ten built-in icons, offered first. */
	public static final List<String> OFFERED = List.of(
			"selvevel:home", "selvevel:bed", "selvevel:farm", "selvevel:animals",
			"selvevel:villagers", "selvevel:mine", "selvevel:storage", "selvevel:portal",
			"selvevel:danger", "selvevel:treasure"
	);

	public static final String BED = "selvevel:bed";

	public static final String PORTAL = "selvevel:portal";

	private static final String FOLDER = "textures/waypoint_icons/";

	/** The most icons held at once; the least recently used is dropped past this. */
	static final int MAX_KEPT = 512;

	/**
	 * Misses are cached as empty values, so an absent icon is not looked up again until reload.
	 * Access order with removeEldestEntry drops the least recently used icon past MAX_KEPT.
	 */
	private static final Map<String, Optional<PinArt.Image>> IMAGES =
			new LinkedHashMap<>(16, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(final Map.Entry<String, Optional<PinArt.Image>> eldest) {
					return size() > MAX_KEPT;
				}
			};

	private WaypointIcons() {
	}

	/** The icon tiled to a {@link #TILE} square, or null for an icon the packs do not have. */
	public static PinArt.@Nullable Image image(final String id) {
		Optional<PinArt.Image> known = IMAGES.get(id);
		// A null here means the id was never looked up; an empty value means it was looked up and
		// found absent.
		if (known == null) {
			final PinArt.Image loaded = load(id, Minecraft.getInstance().getResourceManager());
			known = Optional.ofNullable(loaded == null ? null : tiled(loaded));
			IMAGES.put(id, known);
		}
		return known.orElse(null);
	}

	/** The icons currently held in memory. */
	public static int kept() {
		return IMAGES.size();
	}

	/** Forgets every loaded icon and everything drawn from them, so they load again on next use. */
	public static void reload() {
		IMAGES.clear();
		// The pins drawn from the old icons are dropped as well, so they redraw from the freshly
		// loaded ones.
		Pins.forgetIcons();
		MarkerAtlas.forget();
	}

	/**
	 * Every icon the packs provide: the offered ones first in their order, then the rest sorted
	 * by id.
	 */
	public static List<String> all() {
		final List<String> ids = new ArrayList<>(OFFERED);
		final List<String> added = new ArrayList<>();
		for (final Identifier file : Minecraft.getInstance().getResourceManager()
				.listResources("textures/waypoint_icons", found -> found.getPath().endsWith(".png"))
				.keySet()) {
			// Strips the folder and extension, so textures/waypoint_icons/mine.png in namespace
			// selvevel becomes selvevel:mine.
			final String id = file.getNamespace() + ':' + file.getPath()
					.substring(FOLDER.length(), file.getPath().length() - ".png".length());
			// Offered ids are skipped so they appear only once, at the front.
			if (!ids.contains(id)) {
				added.add(id);
			}
		}
		added.sort(null);
		ids.addAll(added);
		return ids;
	}

	private static PinArt.@Nullable Image load(final String id, final ResourceManager manager) {
		final Identifier name = Identifier.tryParse(id);
		if (name == null) {
			return null;
		}
		final Identifier file = Identifier.fromNamespaceAndPath(name.getNamespace(), FOLDER + name.getPath() + ".png");
		final Optional<Resource> resource = manager.getResource(file);
		if (resource.isEmpty()) {
			return null;
		}
		try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
			return cropped(image);
		} catch (final IOException | RuntimeException e) {
			return null;
		}
	}

	/** The image cropped to the bounding box of its mostly opaque pixels, or null if it has none. */
	private static PinArt.@Nullable Image cropped(final NativeImage image) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		final int[] all = new int[width * height];
		int x0 = width;
		int y0 = height;
		int x1 = -1;
		int y1 = -1;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				final int argb = argb(image, x, y);
				all[y * width + x] = argb;
				// Only pixels with alpha 128 or more count towards the crop.
				if (argb >>> 24 >= 128) {
					x0 = Math.min(x0, x);
					y0 = Math.min(y0, y);
					x1 = Math.max(x1, x);
					y1 = Math.max(y1, y);
				}
			}
		}
		// No pixel reached alpha 128.
		if (x1 < 0) {
			return null;
		}
		final int w = x1 - x0 + 1;
		final int h = y1 - y0 + 1;
		final int[] argb = new int[w * h];
		for (int y = 0; y < h; y++) {
			System.arraycopy(all, (y0 + y) * width + x0, argb, y * w, w);
		}
		return PinArt.fromArgb(w, h, argb);
	}

	static int argb(final NativeImage image, final int x, final int y) {
		return image.getPixel(x, y);
	}

	/** Shrinks a picture of any size by a whole factor into a centred {@link #TILE} square, keeping its aspect. */
	private static PinArt.Image tiled(final PinArt.Image image) {
		// The factor is the longer side divided by TILE, rounded up. A 32×16 picture uses factor
		// 3, becomes 10×5, and sits at x 0, y 3. Pixels are sampled at every factor-th position
		// rather than averaged.
		final int factor = (Math.max(image.width, image.height) + TILE - 1) / TILE;
		final int w = image.width / factor;
		final int h = image.height / factor;
		// When the margin is odd, the extra pixel goes to the right or bottom.
		final int x0 = (TILE - w) / 2;
		final int y0 = (TILE - h) / 2;
		final int[] argb = new int[TILE * TILE];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				argb[(y0 + y) * TILE + x0 + x] = image.argb(x * factor, y * factor);
			}
		}
		return PinArt.fromArgb(TILE, TILE, argb);
	}
}
