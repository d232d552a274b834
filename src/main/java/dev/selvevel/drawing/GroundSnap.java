package dev.selvevel.drawing;

import dev.selvevel.Facing;
import dev.selvevel.Projection;
import dev.selvevel.render.MapViewport;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * Which ground a draw lands on.
 *
 * <p>The map is drawn head-on, so a screen point does not say which block along its column it
 * means. The {@link Picker} is asked for the block under a point, and the end of each segment is
 * searched for on the column it lands on, so the line stays on the ground.
 */
public final class GroundSnap {

	/** How long a placing click waits for its answers. */
	private static final long CLICK_WAIT_NS = TimeUnit.MILLISECONDS.toNanos(200);

	/** What looks for the ground under a point; {@code null} when nothing is there. */
	public interface Picker {
		CompletableFuture<@Nullable BlockPos> at(double u, double v);
	}

	/** How far either side of the first guess the search for a column's ground reaches. */
	private static final int REACH = 512;

	/** The most guesses a column's search makes before it settles. */
	private static final int MAX_GUESSES = 16;

	private final Picker picker;

	/** The layer and the facing the rest below was found under - change either and we have new ground. */
	private int layer = Integer.MIN_VALUE;
	private @Nullable Facing facing;

	/** The ground under the last point drawn. */
	private @Nullable Ground anchor;

	/** The ground under the cursor. */
	private @Nullable Ground under;

	/** The column the end of the segment is settling onto. */
	private @Nullable Landing landing;

	GroundSnap(Picker picker) {
		this.picker = picker;
	}

	/** Starts the next segment from the point just drawn. */
	void clicked(MapViewport.View view, double[] point) {
		forgetOtherLayers(view);
		this.anchor = ask(point[0], point[1]);
		this.under = null;
		this.landing = null;
	}

	/**
	 * The end of the segment from {@code last} toward {@code cursor}, held to a multiple of 45
	 * degrees and set on the ground of the column it lands on, or {@code null} while the ground
	 * under {@code last} is not known. A click waits a little for the answers and makes the point
	 * the next segment's start.
	 */
	double @Nullable [] snap(MapViewport.View view, double[] last, double[] cursor, boolean click) {
		forgetOtherLayers(view);
		// 0 means no waiting at all, so only a click can block, and for at most 200 ms.
		long deadline = click ? System.nanoTime() + CLICK_WAIT_NS : 0;
		var anchor = this.anchor;
		// Compared exactly, so any other start point asks again.
		if (anchor == null || anchor.u != last[0] || anchor.v != last[1]
				// A click asks again where the last answer found nothing.
				|| (click && anchor.answered() && anchor.block() == null)) {
			anchor = this.anchor = ask(last[0], last[1]);
		}
		anchor.await(deadline);
		var from = anchor.point();
		if (from == null) return null;
		// The cursor is asked again only once the last ask is answered and the cursor has moved,
		// so at most one cursor ask is pending unless a click forces one.
		if (this.under == null || (this.under.answered() && (this.under.u != cursor[0] || this.under.v != cursor[1]))
				|| click) {
			var fresh = ask(cursor[0], cursor[1]);
			// Until it is answered, the new ask falls back on the height the last one found.
			if (this.under != null) {
				var previous = this.under.block();
				fresh.previous = previous != null ? previous.getY() : this.under.previous;
			}
			this.under = fresh;
		}
		this.under.await(deadline);
		var thickAt = this.under.block();
		int cursorY = thickAt != null ? thickAt.getY()
				: this.under.previous != Integer.MIN_VALUE ? this.under.previous : (int) from[1];
		double cursorZ = Projection.zAt(cursor[1], cursorY);
		double dx = cursor[0] - from[0], dz = cursorZ - from[2];
		// Held to a compass direction or a diagonal.
		double angle = Math.round(Math.atan2(dz, dx) / (Math.PI / 4)) * (Math.PI / 4);
		// Clears the leftover of cos and sin at right angles, about 6e-17, which signum would turn
		// into 1.
		double ax = Math.abs(Math.cos(angle)) < 1e-9 ? 0 : Math.signum(Math.cos(angle));
		double az = Math.abs(Math.sin(angle)) < 1e-9 ? 0 : Math.signum(Math.sin(angle));
		// The cursor projected onto that direction.
		double along = (dx * ax + dz * az) / (ax * ax + az * az);
		double x = from[0] + ax * along;
		double z = from[2] + az * along;
		int blockX = (int) Math.floor(x), blockZ = (int) Math.floor(z);
		var landing = this.landing;
		if (landing == null || landing.blockX != blockX || landing.blockZ != blockZ
				// A click starts over a search that ended without finding the ground.
				|| (click && landing.done && !landing.found)) {
			// A new column starts from the height the last one found, or from under the cursor.
			int guess = landing != null && landing.found ? landing.guess : cursorY;
			landing = this.landing = new Landing(blockX, blockZ, guess);
		}
		landing.advance(x, z, deadline);
		// Until the search is done, the point stands at the current guess's height.
		var point = new double[]{x, Projection.v(landing.guess, z)};
		if (click) {
			// A found column is already the ground of the next start; otherwise it is asked for.
			this.anchor = landing.found
					? new Ground(point[0], point[1], CompletableFuture.completedFuture(null),
							new BlockPos(blockX, landing.guess, blockZ))
					: ask(point[0], point[1]);
			this.landing = null;
		}
		return point;
	}

	private Ground ask(double u, double v) {
		return new Ground(u, v, this.picker.at(u, v), null);
	}

	/** Drops what was found when the layer or the facing changes. */
	private void forgetOtherLayers(MapViewport.View view) {
		var facing = Projection.facing();
		if (view.layer() == this.layer && facing == this.facing) return;
		this.layer = view.layer();
		this.facing = facing;
		this.anchor = null;
		this.under = null;
		this.landing = null;
	}

	/** One point asked about, and the block found under it once the answer is in. */
	private static final class Ground {
		final double u, v;
		private final CompletableFuture<@Nullable BlockPos> pick;
		private @Nullable BlockPos block;
		private boolean answered;

		/** The height to fall back on while unanswered; {@link Integer#MIN_VALUE} for none. */
		int previous = Integer.MIN_VALUE;

		Ground(double u, double v, CompletableFuture<@Nullable BlockPos> pick, @Nullable BlockPos block) {
			this.u = u;
			this.v = v;
			this.pick = pick;
			if (block != null) {
				this.block = block;
				this.answered = true;
			}
		}

		boolean answered() {
			if (!this.answered && this.pick.isDone()) {
				// A failed or cancelled ask counts as finding nothing.
				var world = !this.pick.isCompletedExceptionally() && !this.pick.isCancelled()
						? this.pick.join() : null;
				if (world != null) {
					var facing = Projection.facing();
					// The block is turned through the facing current when the answer is read.
					this.block = new BlockPos(facing.blockX(world.getX(), world.getZ()),
							world.getY(),
							facing.blockZ(world.getX(), world.getZ()));
				}
				this.answered = true;
			}
			return this.answered;
		}

		/** The block found, or none - not answered yet, or nothing was there. */
		@Nullable BlockPos block() {
			if (!answered()) return null;
			return this.block;
		}

		double @Nullable [] point() {
			var block = block();
			if (block == null) return null;
			// Kept inside the block's own z, from its face up to 0.999 past it.
			double z = Math.max(block.getZ(),
					Math.min(block.getZ() + 0.999, Projection.zAt(this.v, block.getY())));
			return new double[]{this.u, block.getY(), z};
		}

		/** Waits for the answer until the deadline; a deadline of 0 does not wait. */
		void await(long deadline) {
			long left = deadline - System.nanoTime();
			if (this.answered || deadline == 0 || left <= 0) return;
			try {
				this.pick.get(left, TimeUnit.NANOSECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException | TimeoutException | CancellationException e) {
				// Goes on without the answer.
			}
		}
	}

	/** The search for the ground of one column. */
	private final class Landing {
		/** The column being searched. */
		final int blockX, blockZ;

		int guess;
		/** The bracket the search narrows. */
		private int low, high;

		/**
		 * MIN_VALUE while no block in this column has been met.
		 */
		private int inBlock = Integer.MIN_VALUE;

		private int guesses;
		/** Whether the column's ground was found. */
		boolean found;
		private boolean done;

		/** The guess being waited on. */
		private @Nullable Ground asked;

		Landing(int blockX, int blockZ, int guess) {
			this.blockX = blockX;
			this.blockZ = blockZ;
			this.guess = guess;
			// The search starts 512 either side of the first guess.
			this.low = guess - REACH;
			this.high = guess + REACH;
		}

		/** Takes the search as far as the answers in so far allow. */
		void advance(double x, double z, long deadline) {
			while (!this.done) {
				// Asks at the screen point where a block at the guess height in this column would
				// appear.
				if (this.asked == null) this.asked = ask(x, Projection.v(this.guess, z));
				this.asked.await(deadline);
				if (!this.asked.answered()) return;
				var seen = this.asked.block();
				this.asked = null;
				if (seen == null) {
					// Nothing under the guess ends the search unfound, and a click starts it over.
					this.done = true;
					continue;
				}
				// The guess met its own column at its own height: this is the ground.
				if (seen.getZ() == this.blockZ && seen.getY() == this.guess) {
					this.found = true;
					this.done = true;
					continue;
				}
				// The highest block met in this column, to settle on if the search runs out.
				if (seen.getZ() == this.blockZ) this.inBlock = Math.max(this.inBlock, seen.getY());
				// A hit at a greater z, or in this column at or above the guess, raises the low
				// end to the guess. Any other hit lowers the high end.
				if (seen.getZ() >= this.blockZ && (seen.getZ() != this.blockZ || seen.getY() >= this.guess))
					this.low = this.guess;
				else this.high = this.guess;
				// Jumps to the height seen when it lies strictly inside the bracket, and otherwise
				// halves it. floorDiv keeps negative heights rounding down.
				int next = seen.getY() > this.low && seen.getY() < this.high
						? seen.getY() : Math.floorDiv(this.low + this.high, 2);
				if (next <= this.low || next >= this.high || ++this.guesses >= MAX_GUESSES) {
					// The bracket is closed or the guesses are spent.
					this.done = true;
					// Settles on the highest block met in the column, if there was one.
					if (this.inBlock != Integer.MIN_VALUE) {
						this.guess = this.inBlock;
						this.found = true;
					}
					continue;
				}
				this.guess = next;
			}
		}
	}
}
