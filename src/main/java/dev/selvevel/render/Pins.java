package dev.selvevel.render;

import dev.selvevel.render.gpu.MapCanvas;
import dev.selvevel.render.gpu.MapTexture;
import dev.selvevel.render.gpu.Sampling;
import dev.selvevel.waypoint.Waypoint;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jspecify.annotations.Nullable;

/**
 * The sprites that mark waypoints on the map.
 *
 * <p>Every pin is rasterized once into its own texture and cached under a key naming everything
 * its picture depends on, so drawing a pin is a single textured rectangle per frame.
 *
 * <p>The {@linkplain #standing standing} pin marks a waypoint's location; the
 * {@linkplain #badge badge} and {@linkplain #edge edge} flag show the same waypoint in the same
 * colour.
 */
public final class Pins {
	/** The larger standing head size. */
	public static final int LARGE = 15;

	/** The smaller standing head size. */
	public static final int SMALL = 13;

	/** How many directions an edge flag's caret can point in, one full circle. */
	private static final int CARET_STEPS = 32;

	/** The pixels a pin's shadow reaches past its shape. */
	public static final int SHADOW = 3;

	private Pins() {
	}

	/** The rasterized pins, keyed by everything their picture depends on. */
	private static final Map<String, Sprite> SPRITES = new HashMap<>();

	/**
	 * Every icon pin's cache key starts with this prefix and no other key does, which lets
	 * forgetIcons drop exactly the icon pins.
	 */
	private static final String ICON = "icon ";

	/** A cached texture, its square edge, and the art it was drawn from. */
	private record Sprite(MapTexture texture, int edge, PinArt.Art art) {
	}

	/** The pin's on-screen size as a multiplier, snapped to the texel grid. */
	public static float scale(int percent) {
		return Radar.texel((float) percent / 100, 1);
	}

	/**
	 * Every size the slider can land on, one per screen pixel step, so the control names exactly
	 * the values it can hold.
	 */
	public static int[] sizes() {
		// Sizes are whole screen pixels per GUI pixel, from a quarter of the GUI scale up to twice
		// it, shown as percentages. With 2 screen pixels per GUI pixel the range is 1 to 4, giving
		// 50, 100, 150 and 200. With 3 it is 1 to 6, giving 33, 67, 100, 133, 167 and 200.
		int gui = Radar.pixelsPerGuiPixel();
		int from = Math.max(1, Math.round(25 * gui / 100f));
		int to = 200 * gui / 100;
		int[] sizes = new int[to - from + 1];
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = Math.round((from + i) * 100f / gui);
		}
		return sizes;
	}

	/** A bordered, coloured marker whose point sits on {@code (x, y)}. */
	public static void standing(GuiGraphicsExtractor graphics, Waypoint waypoint, float x, float y, int size) {
		standing(graphics, waypoint, x, y, size, 1);
	}

	/** The pin, shrunk or grown by {@code scale} about its point. */
	public static void standing(GuiGraphicsExtractor graphics, Waypoint waypoint, float x, float y, int size, float scale) {
		standing(graphics, waypoint, x, y, size, scale, 1);
	}

	/** The pin drawn at {@code opacity}. */
	public static void standing(GuiGraphicsExtractor graphics, Waypoint waypoint, float x, float y, int size, float scale, float opacity) {
		PinArt.Image icon = icon(waypoint);
		if (icon != null) {
			// The key must name every input the supplier reads. Icon pins depend only on the icon
			// and colour, so size stays out of the key.
			Sprite sprite = sprite(ICON + "pin " + waypoint.icon + ' ' + rgb(waypoint), () -> PinArt.iconPin(icon, rgb(waypoint)));
			draw(graphics, sprite, waypoint, x, y, scale, opacity);
			return;
		}
		int head = PinArt.standingHead(size);
		boolean death = waypoint.kind == Waypoint.Kind.DEATH;
		int stretch = stretch(waypoint, head);
		// Head, stretch, colour and death are exactly the inputs to PinArt.standing. Leaving any
		// of them out would let two different pictures share one texture.
		Sprite sprite = sprite("pin " + head + ' ' + stretch + ' ' + rgb(waypoint) + ' ' + death, () -> PinArt.standing(rgb(waypoint), death, head, stretch));
		draw(graphics, sprite, waypoint, x, y, scale, opacity);
	}

	/** The waypoint's badge, without a caret. */
	public static void badge(GuiGraphicsExtractor graphics, Waypoint waypoint, float x, float y, int head) {
		boolean death = waypoint.kind == Waypoint.Kind.DEATH;
		PinArt.Image icon = icon(waypoint);
		Sprite sprite = icon != null
				? sprite(ICON + "badge " + waypoint.icon + ' ' + rgb(waypoint),
						() -> PinArt.badge(rgb(waypoint), false, PinArt.iconHead(icon), 0, Double.NaN, 0, icon))
				: sprite("badge " + head + ' ' + stretch(waypoint, head) + ' ' + rgb(waypoint) + ' ' + death,
						() -> PinArt.badge(rgb(waypoint), death, head, stretch(waypoint, head), Double.NaN, 0, null));
		draw(graphics, sprite, waypoint, x, y, 1, 1);
	}

	/**
	 * The badge with a caret pointing along {@code angle}.
	 *
	 * <p>The angle is snapped to one of {@link #CARET_STEPS} directions, each cached as its own
	 * sprite.
	 */
	public static void edge(GuiGraphicsExtractor graphics, Waypoint waypoint, float x, float y, int head, double angle, float scale) {
		boolean death = waypoint.kind == Waypoint.Kind.DEATH;
		// The angle becomes a fraction of a turn in 32 steps, and floorMod folds it into 0..31.
		// For example π/2 gives step 8, and -0.1 rounds to -1 and folds to 31. An angle near 2π
		// rounds to 32 and becomes 0.
		int step = Math.floorMod(Math.round((float) (angle / (2 * Math.PI) * CARET_STEPS)), CARET_STEPS);
		// The caret is drawn at the step's angle, not the caller's, so any angle mapping to the
		// same step can reuse the cached sprite.
		double snapped = step * (Math.PI * 2) / CARET_STEPS;
		// The smaller head gets a smaller caret.
		int caret = head >= LARGE ? 6 : 5;
		PinArt.Image icon = icon(waypoint);
		Sprite sprite = icon != null
				? sprite(ICON + "edge " + waypoint.icon + ' ' + rgb(waypoint) + ' ' + step,
						() -> PinArt.badge(rgb(waypoint), false, PinArt.iconHead(icon), 0, snapped, 6, icon))
				: sprite("edge " + head + ' ' + stretch(waypoint, head) + ' ' + rgb(waypoint) + ' ' + death + ' ' + step,
						() -> PinArt.badge(rgb(waypoint), death, head, stretch(waypoint, head), snapped, caret, null));
		draw(graphics, sprite, waypoint, x, y, scale, 1);
	}

	/** How wide the badge is: the icon's head, or the head plus the name's stretch. */
	public static int badgeWidth(Waypoint waypoint, int head) {
		PinArt.Image icon = icon(waypoint);
		return icon != null ? PinArt.iconHead(icon) : head + stretch(waypoint, head);
	}

	/** The standing pin's head centre above its point. */
	public static float headAbove(Waypoint waypoint, int size) {
		PinArt.Image icon = icon(waypoint);
		return icon != null ? PinArt.iconHeadAbove(icon) : headAbove(size);
	}

	/** How far a waypoint's art reaches to either side of its point. */
	public static float reach(Waypoint waypoint, int size) {
		PinArt.Image icon = icon(waypoint);
		return (icon != null ? PinArt.iconHead(icon) : size) / 2f + 2f;
	}

	/**
	 * A 13 head puts its centre 5 + 6.5 = 11.5 above the point; a 15 head gives 6 + 7.5 = 13.5.
	 */
	public static float headAbove(int size) {
		int head = PinArt.standingHead(size);
		return (head == SMALL ? 5 : 6) + head / 2f;
	}

	/** Whether a pin landed at {@code (x, y)} stays inside the box. */
	public static boolean fitsStanding(Waypoint waypoint, int size, float scale, float x, float y, float x0, float y0, float x1, float y1) {
		float[] box = standingBox(waypoint, size, scale, x, y);
		return box[0] >= x0 && box[2] <= x1 && box[1] >= y0 && box[3] <= y1;
	}

	/** Whether a pin landed at {@code (x, y)} stays inside the circle. */
	public static boolean fitsStanding(Waypoint waypoint, int size, float scale, float x, float y, Circle circle) {
		float[] box = standingBox(waypoint, size, scale, x, y);
		return circle.contains(box[0], box[1]) && circle.contains(box[2], box[1])
				&& circle.contains(box[0], box[3]) && circle.contains(box[2], box[3]);
	}

	private static float[] standingBox(Waypoint waypoint, int size, float scale, float x, float y) {
		PinArt.Image icon = icon(waypoint);
		int head = icon != null ? PinArt.iconHead(icon) : PinArt.standingHead(size);
		// The box runs from the head's top down to 3 below the point. Its width is the head plus 4
		// plus any name stretch, all scaled about the point. A 15 head with no stretch at scale 1
		// gives x ± 9.5, from y - 21 to y + 3.
		float above = head + (head == SMALL ? 5 : 6);
		float side = (head + 4 + (icon != null ? 0 : stretch(waypoint, head))) / 2f;
		return new float[] {x - side * scale, y - above * scale, x + side * scale, y + 3 * scale};
	}

	public static float edgeReach(Waypoint waypoint, int head) {
		PinArt.Image icon = icon(waypoint);
		return (icon != null ? PinArt.iconHead(icon) : head + stretch(waypoint, head)) / 2f + 6f;
	}

	/** How far past a square head the body runs so its name fits. */
	public static int stretch(Waypoint waypoint, int head) {
		// Death markers and icon pins show no name, so they do not stretch.
		if (waypoint.kind == Waypoint.Kind.DEATH || icon(waypoint) != null) {
			return 0;
		}
		String text = waypoint.label();
		// An empty label skips measuring and does not stretch.
		return text.isEmpty() ? 0 : PinArt.stretchFor(head, ink(Minecraft.getInstance().font, text));
	}

	/** Whether {@code waypoint} shows its icon rather than its name. */
	public static boolean showsIcon(Waypoint waypoint) {
		return icon(waypoint) != null;
	}

	/**
	 * The icon a waypoint shows, or null to fall back to its name.
	 *
	 * <p>Death markers never show an icon.
	 */
	private static PinArt.@Nullable Image icon(Waypoint waypoint) {
		// A missing or empty id, or a death marker, never reaches WaypointIcons.
		if (waypoint.icon == null || waypoint.icon.isEmpty() || waypoint.kind == Waypoint.Kind.DEATH) {
			return null;
		}
		return WaypointIcons.image(waypoint.icon);
	}

	/** Forgets every icon pin, when the icons themselves change. */
	static void forgetIcons() {
		// Each icon texture is closed as its entry leaves the cache; every other pin stays cached.
		SPRITES.entrySet().removeIf(entry -> {
			if (!entry.getKey().startsWith(ICON)) {
				return false;
			}
			entry.getValue().texture().close();
			return true;
		});
	}

	/** The marker's colour without its alpha. */
	private static int rgb(Waypoint waypoint) {
		// Alpha is dropped so it does not split cache keys; it is applied when drawing instead.
		return waypoint.color & 0x00FFFFFF;
	}

	/**
	 * The art is only rasterized on a miss, and entries stay until forgetIcons drops the icon
	 * ones.
	 */
	private static Sprite sprite(String key, Supplier<PinArt.Art> art) {
		Sprite sprite = SPRITES.get(key);
		if (sprite == null) {
			PinArt.Art made = art.get();
			// The texture is a square as wide as the longer side. A 15×21 image gets a 21 square,
			// sampled up to u = 15/21.
			int edge = Math.max(made.image().width, made.image().height);
			MapTexture texture = MapTexture.create("selvevel " + key, edge, 1);
			texture.write(0, 0, 0, edge, made.image().abgr(edge));
			sprite = new Sprite(texture, edge, made);
			SPRITES.put(key, sprite);
		}
		return sprite;
	}

	/**
	 * Draws a cached pin whose anchor sits on {@code (x, y)}, scaled about that anchor, with its
	 * label on top where the art leaves room for one.
	 */
	private static void draw(GuiGraphicsExtractor graphics, Sprite sprite, Waypoint waypoint, float x, float y, float scale, float opacity) {
		PinArt.Art art = sprite.art();
		graphics.pose().pushMatrix();
		graphics.pose().translate(x, y);
		graphics.pose().scale(scale);
		// Translate, scale, then shift by the anchor, so the art's anchor lands on (x, y) and
		// scaling happens about it.
		graphics.pose().translate(-art.anchorX(), -art.anchorY());
		int w = art.image().width;
		int h = art.image().height;
		float edge = sprite.edge();
		// A colour alpha of 0 counts as fully opaque. For example, alpha 0 at opacity 0.5 draws at
		// 128.
		int alpha = Math.round((waypoint.color >>> 24 == 0 ? 255 : waypoint.color >>> 24) * opacity);
		// The tint is white, so only the alpha changes the texture's own colours.
		MapCanvas.of(graphics).rect(sprite.texture(), Sampling.CLAMP_CRISP, 0, 0, w, h, 0, 0, w / edge, h / edge, (alpha << 24) | 0x00FFFFFF);

		// Death markers carry no label.
		if (waypoint.kind != Waypoint.Kind.DEATH && art.labelX1() > art.labelX0()) {
			label(graphics, waypoint, art.labelX0(), art.labelY0(), art.labelX1(), art.labelY1(), opacity);
		}

		// Must pair with pushMatrix, or the pose leaks into everything drawn after.
		graphics.pose().popMatrix();
	}

	/** The waypoint's name, centred in the frame the art leaves for it, dark on light colours. */
	private static void label(GuiGraphicsExtractor graphics, Waypoint waypoint, int x0, int y0, int x1, int y1, float opacity) {
		Font font = Minecraft.getInstance().font;
		String text = waypoint.label();
		if (text.isEmpty()) {
			return;
		}
		int rgb = rgb(waypoint);
		boolean light = PinArt.light(rgb);
		int x = PinArt.centred(x0, x1, ink(font, text));
		int y = PinArt.centred(y0, y1, 7);
		// Light colours get dark text without a shadow; others get white text with one.
		ShownText.draw(graphics, font, text, x, y, alpha(opacity) << 24 | (light ? 0x101418 : 0xFFFFFF), !light);
	}

	/** Floored so an almost-gone pin still draws something. */
	public static int alpha(float opacity) {
		// Opacity 0 still gives 4, and 0.5 gives 128.
		return Math.max(4, Math.round(255 * opacity));
	}

	/** The width the font actually inks, without its trailing pixel. */
	private static int ink(Font font, String text) {
		return font.width(text) - 1;
	}
}
