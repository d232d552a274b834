package dev.selvevel.render;

import dev.selvevel.Facing;
import dev.selvevel.MapSession;
import dev.selvevel.Projection;
import dev.selvevel.Settings;
import dev.selvevel.bake.BlockLooks;
import dev.selvevel.bake.MapPick;
import dev.selvevel.bake.TileKey;
import dev.selvevel.bake.TileSpots;
import dev.selvevel.compat.GregTech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * GregTech ore veins drawn as marks on the map, placed on the ground above each vein.
 */
public final class OreVeins {

	/** Ground height assumed for a column whose real height is not known yet. */
	private static final int USUAL_GROUND_Y = 64;

	/** How long to wait before asking the map again for a column's ground height. */
	private static final long RETRY_MS = 15_000;

	/** How many times a ground lookup may re-aim at the height the previous one found. */
	private static final int ROUNDS = 4;

	/**
	 * A vein mark placed on the screen.
	 */
	public record Mark(GregTech.Vein vein, float x, float y, float size) {
	}

	/** Ground heights by column, and when each column was last asked for, for the current dimension. */
	private static final Map<Long, Integer> GROUND = new HashMap<>();
	private static final Map<Long, Long> ASKED = new HashMap<>();
	private static @Nullable ResourceKey<Level> groundDimension;

	private OreVeins() {
	}

	/** Whether vein marks are shown on the full map or on the minimap. */
	public static boolean shown(boolean fullscreen) {
		final var settings = Settings.get();
		return (fullscreen ? settings.gtOresOnMap : settings.gtOresOnMinimap) && GregTech.available();
	}

	/**
	 * The marks of the veins visible in the given view, sorted by screen y.
	 */
	public static List<Mark> layout(MapViewport.View view, ResourceKey<Level> dimension, boolean fullscreen) {
		final var world = Minecraft.getInstance().level;
		if (world == null)
			return List.of();
		if (!dimension.equals(groundDimension)) {
			GROUND.clear();
			ASKED.clear();
			groundDimension = dimension;
		}

		// The world columns the view can show, from the lowest to the highest build height, with a margin.
		final double u0 = view.minU();
		final double v0 = view.minV();
		final double u1 = u0 + view.width() / view.zoom();
		final double v1 = v0 + view.height() / view.zoom();
		final int tx0 = (int) Math.floor(u0) - 1;
		final int tx1 = (int) Math.ceil(u1) + 1;
		final int tz0 = (int) Math.floor(Projection.zAt(v0, world.getMinBuildHeight()));
		final int tz1 = (int) Math.ceil(Projection.zAt(v1, world.getMaxBuildHeight() - 1));

		final Facing facing = Projection.facing();
		// Turning the corners into world coordinates can swap their order, so min and max are
		// taken on each axis.
		final int x0 = Math.min(facing.worldBlockX(tx0, tz0), facing.worldBlockX(tx1, tz1));
		final int x1 = Math.max(facing.worldBlockX(tx0, tz0), facing.worldBlockX(tx1, tz1));
		final int z0 = Math.min(facing.worldBlockZ(tx0, tz0), facing.worldBlockZ(tx1, tz1));
		final int z1 = Math.max(facing.worldBlockZ(tx0, tz0), facing.worldBlockZ(tx1, tz1));

		final boolean hideDepleted = Settings.get().gtHideDepleted;
		final float size = fullscreen ? 16 : 10;
		final var circle = view.round() ? Circle.in(view) : null;

		final List<Mark> marks = new ArrayList<>();
		for (final var vein : GregTech.veins(dimension, x0, z0, x1, z1)) {
			if (hideDepleted && vein.depleted())
				continue;
			// On a layer view the vein's own height is used, otherwise the ground above it.
			final int ground = view.layer() != Integer.MIN_VALUE ? vein.y() : ground(world, vein.x(), vein.z());
			final float x = view.screenX(Projection.u(vein.x() + 0.5, vein.z() + 0.5));
			final float y = view.screenY(Projection.v(vein.x() + 0.5, ground + 1, vein.z() + 0.5));
			if (circle != null ? !circle.contains(x, y)
					: x < view.x() - size || x > view.x() + view.width() + size
					|| y < view.y() - size || y > view.y() + view.height() + size * 2) {
				continue;
			}
			marks.add(new Mark(vein, x, y, size));
		}
		// Top of the screen first, so lower marks are drawn over higher ones.
		marks.sort((a, b) -> Float.compare(a.y(), b.y()));
		return marks;
	}

	public static void draw(GuiGraphics graphics, MapViewport.View view, List<Mark> marks,
			@Nullable Mark hovered) {
		if (marks.isEmpty())
			return;
		// Clip to the view.
		graphics.enableScissor(view.x(), view.y(), view.x() + view.width(), view.y() + view.height());
		final var icons = IconBatch.direct(graphics);
		for (final var mark : marks) {
			final float s = mark.size();
			// A mark sits above its point, centred on it: size 16 at (100, 50) fills x 92 to 108
			// and y 34 to 50.
			final float left = mark.x() - s / 2;
			final float top = mark.y() - s;
			final boolean depleted = mark.vein().depleted();
			// Frame: white when hovered, grey when depleted, otherwise the vein's colour.
			final int frame = mark == hovered ? 0xFFFFFFFF
					: depleted ? 0xFF606060 : 0xFF000000 | mark.vein().rgb();
			icons.fill(left - 1, top - 1, left + s + 1, top + s + 1, frame);
			icons.fill(left, top, left + s, top + s, 0xE0101418);
			if (!mark.vein().icon().isEmpty()) {
				// With size 16 the inset is 1 and the item is scaled by 14/16, fitting inside the
				// frame.
				final float inset = s / 16;
				icons.item(mark.vein().icon(), left + inset, top + inset, (s - 2 * inset) / 16);
			} else {
				// No icon: a plain swatch of the vein's colour.
				icons.fill(left + s / 4, top + s / 4, left + s * 3 / 4, top + s * 3 / 4,
						0xFF000000 | mark.vein().rgb());
			}
			if (depleted)
				icons.fill(left, top, left + s, top + s, 0xA0101418);
		}
		icons.draw();
		graphics.disableScissor();
	}

	/** The topmost mark under the given point, checked from the last drawn one down, or null. */
	public static @Nullable Mark under(List<Mark> marks, double mouseX, double mouseY) {
		for (int i = marks.size() - 1; i >= 0; i--) {
			final var mark = marks.get(i);
			final float s = mark.size();
			// The hit box matches the drawn box, including the one-pixel frame.
			if (mouseX >= mark.x() - s / 2 - 1 && mouseX <= mark.x() + s / 2 + 1
					&& mouseY >= mark.y() - s - 1 && mouseY <= mark.y() + 1) {
				return mark;
			}
		}
		return null;
	}

	/** Tooltip lines for a mark: the vein's own tooltip, then its position and distance from the viewer. */
	public static List<FormattedCharSequence> describe(Mark mark, Entity viewer) {
		final var vein = mark.vein();
		final List<FormattedCharSequence> lines = new ArrayList<>();
		for (final var line : GregTech.tooltip(vein))
			lines.add(line.getVisualOrderText());
		final long distance = Math.round(Math.sqrt(viewer.distanceToSqr(vein.x() + 0.5, vein.y(), vein.z() + 0.5)));
		lines.add(Component.translatable("selvevel.map.gt_vein.where", vein.x(), vein.y(), vein.z(), distance)
				.withStyle(ChatFormatting.GRAY).getVisualOrderText());
		return lines;
	}

	private static int ground(ClientLevel world, int x, int z) {
		// Packs z into the high 32 bits and x into the low 32. The mask stops a negative x from
		// sign-extending over z: x = -1, z = 2 gives 0x00000002FFFFFFFF.
		final long key = (long) z << 32 | x & 0xFFFFFFFFL;
		final Integer known = GROUND.get(key);
		if (known != null)
			return known;
		// Use the loaded chunk's heightmap when there is one.
		if (world.getChunkSource().hasChunk(x >> 4, z >> 4)) {
			// The heightmap gives the first free y above the top blocking block, so minus one is
			// the top block itself.
			final int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
			// A result at or below the minimum build height counts as unknown, and the map is
			// asked instead.
			if (y > world.getMinBuildHeight()) {
				GROUND.put(key, y);
				return y;
			}
		}
		// Otherwise ask the map for the surface, at most once per RETRY_MS for a column, and guess meanwhile.
		final long now = System.currentTimeMillis();
		final Long asked = ASKED.get(key);
		if (asked == null || now - asked > RETRY_MS) {
			// Recorded before the request starts, so later frames do not start a second lookup for
			// the same column while one is running.
			ASKED.put(key, now);
			// The dimension at request time goes with the request, so the result is dropped if the
			// dimension has changed by the time it arrives.
			final var dimension = groundDimension;
			resolve(key, dimension, x, z, USUAL_GROUND_Y, ROUNDS);
		}
		return USUAL_GROUND_Y;
	}

	private static void resolve(long key, @Nullable ResourceKey<Level> dimension, int x, int z, int guessY, int rounds) {
		// Each round aims at the height the previous one found, until the spot lands on the column.
		final double u = Projection.u(x + 0.5, z + 0.5);
		final double v = Projection.v(x + 0.5, guessY + 1, z + 0.5);
		// The result is handled on the client's own executor, the same thread that reads GROUND
		// and ASKED in layout.
		spot(u, v).thenAcceptAsync(pos -> {
			if (dimension == null || !dimension.equals(groundDimension))
				return;
			if (pos == null)
				return;
			final boolean here = Math.abs(pos.getX() - x) <= 1 && Math.abs(pos.getZ() - z) <= 1;
			// Stops when the spot is within a block of the column, when the rounds run out, or
			// when the height repeats the guess. In every case the last height found is stored.
			if (here || rounds <= 1 || pos.getY() == guessY) {
				GROUND.put(key, pos.getY());
				// Once the height is stored, GROUND answers for this column, so the retry time is
				// no longer needed.
				ASKED.remove(key);
			} else {
				resolve(key, dimension, x, z, pos.getY(), rounds - 1);
			}
		}, Minecraft.getInstance());
	}

	/** The world position the map shows at a map point, or null when there is none. */
	private static CompletableFuture<@Nullable BlockPos> spot(double u, double mapV) {
		final var session = MapSession.get();
		final var looks = BlockLooks.get();
		if (session == null || looks == null)
			return CompletableFuture.completedFuture(null);
		final double v = TileSpots.rowMiddle(mapV);
		// Tiles are 128 map units wide, and floor keeps negative points in the right tile: u = -1
		// falls in tile -1, not 0.
		final var tile = new TileKey(Integer.MIN_VALUE,
				(int) Math.floor(u / 128.0), (int) Math.floor(v / 128.0));
		final var pick = new MapPick(session.map(), looks, tile, session.map().fogOfWar());
		// 0 gives a position from the baked tile, 1 means nothing is shown there, and any other
		// result falls back to the saved map.
		return switch (pick.pick(u, v)) {
			case 0 -> CompletableFuture.completedFuture(
					Projection.facing().worldPos(new BlockPos((int) Math.floor(u), pick.y, pick.z)));
			case 1 -> CompletableFuture.completedFuture(null);
			// Otherwise look the spot up in the saved map.
			default -> {
				final var store = session.map();
				yield store.savedSpot(Integer.MIN_VALUE, u, v, looks, false).thenApply(MapLevel.Spot::pos);
			}
		};
	}

	/** Forgets all cached ground heights. */
	public static void clear() {
		GROUND.clear();
		ASKED.clear();
		groundDimension = null;
	}
}
