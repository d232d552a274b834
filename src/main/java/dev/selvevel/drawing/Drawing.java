package dev.selvevel.drawing;

import dev.selvevel.Facing;
import dev.selvevel.Projection;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

// A map overlay the player drew, kept as the points they placed on the map as it
// was turned at the time
public final class Drawing {
	public enum Kind {
		STROKE, AREA, NOTE
	}

	public UUID id = UUID.randomUUID();
	public Kind kind = Kind.STROKE;
	public String dimension = "";
	public int color;
	// u v pairs on the map as it was turned when drawn
	public double[] points = new double[0];
	// Quarter turns of the view when the drawing was made
	public int turns;
	// Height the points are projected at when turning them to another view
	private static final int TURN_Y = 64;
	/**
	 * Cache of the turned points; transient, so it is not kept with the drawing.
	 */
	private transient double @Nullable [] shown;
	private transient int shownTurns = -1;
	public String text = "";

	public @Nullable String map;

	public Drawing() {
	}

	// The points for the current view: as saved when the view is turned as it was when
	// drawn, otherwise turned with it and cached until the view turns again
	public double[] shown() {
		Facing now = Projection.facing();
		// This returns the saved array itself, not a copy.
		if (now.turns == this.turns) return this.points;
		if (this.shown == null || this.shownTurns != now.turns) {
			// floorMod keeps the index in 0..3, so -1 turns maps to 3.
			Facing drawn = Facing.values()[Math.floorMod(this.turns, 4)];
			double[] out = new double[this.points.length];
			// An odd trailing value is left at 0.
			for (int i = 0; i + 1 < out.length; i += 2) {
				double u = this.points[i];
				// Every point is taken to lie at height TURN_Y, both going back to the world and
				// coming out again.
				double z = Projection.zAt(this.points[i + 1], TURN_Y);
				double x = drawn.worldX(u, z);
				double worldZ = drawn.worldZ(u, z);
				out[i] = Projection.u(x, worldZ);
				out[i + 1] = Projection.v(x, TURN_Y, worldZ);
			}
			this.shown = out;
			this.shownTurns = now.turns;
		}
		return this.shown;
	}

	// A copy with the points as shown right now, stored for the current view
	public Drawing fixed() {
		// Cloned so the copy doesn't share the cache. The copy also gets a new id, and since its
		// turns match the current view, its shown() returns points directly.
		Drawing copy = new Drawing(this.kind, this.dimension, this.color, this.shown().clone(), this.text);
		copy.turns = Projection.facing().turns;
		return copy;
	}

	public Drawing(Kind kind, String dimension, int color, double[] points, String text) {
		this.kind = kind;
		this.dimension = dimension;
		this.color = color;
		// The array is stored as given, not copied.
		this.points = points;
		this.turns = Projection.facing().turns;
		this.text = text;
	}

	public int pointCount() {
		return this.points.length / 2;
	}

	// Whether the drawing has enough points, and a note has text
	public boolean complete() {
		return switch (this.kind) {
			case STROKE -> this.pointCount() >= 2;
			case AREA -> this.pointCount() >= 3;
			// A note needs exactly one point.
			case NOTE -> this.pointCount() == 1 && !this.text.isBlank();
		};
	}
}
