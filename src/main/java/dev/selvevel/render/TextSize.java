package dev.selvevel.render;

/**
 * How large names stand on the map.
 *
 * <p>Sizes are snapped to whole screen pixels per GUI pixel, between a quarter of a GUI pixel
 * and twice the GUI scale.
 */
public final class TextSize {
	private static final int ALWAYS_UP_TO = 4;

	private TextSize() {
	}

	/** The name's on-screen scale for a size setting in percent. */
	public static float scale(final int percent) {
		// The request is clamped into whole pixels between first and last. With 2 pixels per GUI
		// pixel, 130 percent rounds to 3 pixels and gives 1.5.
		final int gui = Radar.pixelsPerGuiPixel();
		final int pixels = Math.max(
				first(gui),
				Math.min(last(gui), Math.round((float) percent * gui / 100))
		);
		return (float) pixels / gui;
	}

	/** Every size the slider can land on, one per step, so the control names exactly what it can hold. */
	public static int[] sizes() {
		final int gui = Radar.pixelsPerGuiPixel();
		final int first = first(gui);
		final int[] sizes = new int[last(gui) - first + 1];
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = Math.round((first + i) * 100f / gui);
		}
		return sizes;
	}

	/** A text scale, snapped onto the pixel grid that {@link #scale} draws from. */
	public static float snap(final float scale) {
		final int gui = Radar.pixelsPerGuiPixel();
		// With 3 pixels per GUI pixel, 0.9 rounds to 3 pixels and gives 1.0.
		return (float) Math.round(scale * gui) / gui;
	}

	private static int first(final int gui) {
		// Rounds a quarter up, never below 1: 3 gives 1 and 5 gives 2.
		return Math.max(1, (25 * gui + 99) / 100);
	}

	private static int last(final int gui) {
		// At 1 pixel per GUI pixel, names can still reach 4 pixels, which is 400 percent.
		return Math.max(2 * gui, ALWAYS_UP_TO);
	}
}
