package dev.selvevel.waypoint;

import java.util.Comparator;
import java.util.Locale;
import java.util.function.ToDoubleFunction;

import org.jspecify.annotations.Nullable;

/** How the waypoint list is ordered. Saved by its constant name. */
public enum WaypointSort {
	/**
	 * Saved by constant name, so renaming a constant makes saved choices fall back to DISTANCE.
	 */
	DISTANCE("distance"),
	NAME("name"),
	INITIALS("initials"),
	/** By hue, not by the numeric colour value: the value has no order the eye follows. */
	COLOUR("colour");

	/**
	 * Added to the hue before ordering, so reds just below 0° sort together with the other reds
	 * at the start.
	 */
	private static final float HUE_START = 40f / 960f;

	private final String id;

	WaypointSort(String id) {
		this.id = id;
	}

	public String key() {
		return "selvevel.waypoints.sort." + id;
	}

	/** The translation key naming this order's direction. */
	public String directionKey(boolean reversed) {
		return key() + (reversed ? ".reversed" : ".usual");
	}

	public WaypointSort next() {
		WaypointSort[] all = values();
		// Wraps from the last order back to the first.
		return all[(ordinal() + 1) % all.length];
	}

	public static WaypointSort named(@Nullable String name) {
		for (WaypointSort sort : values())
			if (sort.name().equals(name))
				return sort;
		// Null or unknown names give DISTANCE.
		return DISTANCE;
	}

	/** A deterministic order. Distance needs the current position, which depends on the dimension. */
	public Comparator<Waypoint> comparator(boolean reversed, ToDoubleFunction<Waypoint> distance) {
		// Name order, also the final tie-break.
		Comparator<Waypoint> byName = Comparator.comparing(WaypointSort::nameKey);
		Comparator<Waypoint> order = switch (this) {
			case DISTANCE -> {
				// Unknown distances (NaN) go last; among themselves they count as 0.
				Comparator<Waypoint> near = Comparator.comparingDouble(w -> {
					double d = distance.applyAsDouble(w);
					return Double.isNaN(d) ? 0 : d;
				});
				// False sorts before true, so unknown distances come last. Only the distance part
				// is reversed, so they stay last when reversed.
				yield Comparator.<Waypoint, Boolean>comparing(w -> Double.isNaN(distance.applyAsDouble(w)))
						.thenComparing(reversed ? near.reversed() : near);
			}
			case NAME -> reversed ? byName.reversed() : byName;
			case INITIALS -> {
				// Waypoints without an icon first, by label; then those with one, by icon.
				Comparator<Waypoint> initials = Comparator.<Waypoint, Boolean>comparing(w -> !w.icon.isEmpty())
						.thenComparing(w -> w.icon.isEmpty() ? w.label().toLowerCase(Locale.ROOT) : w.icon);
				// Reversing also flips the groups: icon waypoints come first.
				yield reversed ? initials.reversed() : initials;
			}
			case COLOUR -> {
				Comparator<Waypoint> byHue = Comparator.comparingDouble((Waypoint w) -> colourKey(w.color));
				yield reversed ? byHue.reversed() : byHue;
			}
		};
		// Hidden last and name last always; the chosen order decides between the rest.
		return Comparator.<Waypoint, Boolean>comparing(w -> !w.visible).thenComparing(order)
				.thenComparing(byName);
	}

	private static String nameKey(Waypoint waypoint) {
		return waypoint.shownName().toLowerCase(Locale.ROOT);
	}

	/**
	 * Colourful pins by hue in [0, 1); greyish or dark pins after all hues, lighter ones first.
	 */
	static double colourKey(int argb) {
		float[] hsv = WaypointColours.hsv(argb);
		if (hsv[1] < 0.15f || hsv[2] < 0.12f)
			return 2 - hsv[2];
		float hue = hsv[0] + HUE_START;
		// Wraps the shifted hue back into [0, 1).
		return hue - Math.floor(hue);
	}
}
