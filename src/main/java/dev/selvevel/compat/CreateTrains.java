package dev.selvevel.compat;

import dev.selvevel.Selvevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Every train on the server for the map, read by reflection from Create's own
 * train map feed: each carriage's two ends, its dimension, its train's name and
 * colour, and whether it's loaded as an entity on this client
 */
public final class CreateTrains {
	/// Map colours, picked by a train's colour index
	private static final int[] COLOURS = {
			0x696A6A, 0x8E6348, 0x67BF31, 0x3D6EBD, 0x303036, 0xB63A3A, 0x23853F, 0xA558C0,
			0x4A555A, 0xEC9E37, 0x22AFAF, 0xDF68BD, 0x8A8A83, 0xE0B73E, 0x44C0D0, 0xF9B3BF
	};
	/// The feed packet's period, in ticks
	private static final double PACKET_TICKS = 5D;

	/**
	 * started makes the lookup run at most once; failed is never cleared, so after one failure
	 * every method returns its empty answer.
	 */
	private static boolean started, failed, requesting;
	/// Create's map source (the synced feed's client half)
	private static Method requestData, stopRequesting;
	private static Field currentData, lastPacket;
	/// A feed entry's carriage end positions, and each carriage's dimension
	private static Method getPosition;
	private static Field dimensions;
	/// Create's client-side train registry and the train fields read from it
	private static Object railways;
	private static Field trains, trainField, trainName, mapColorIndex, carriages;
	/// A carriage entity's train id and index
	private static Class<?> carriageEntity;
	private static Field trainId, carriageIndex;
	/// Create's client config and its train map overlay option
	private static Method clientConfig;
	private static Field showOverlay;
	/// The option value's getter, looked up on first use
	private static @Nullable Method configGet;
	/// Catnip's animation ticks, to interpolate between feed packets; null when not found
	private static @Nullable Method animationTicks, animationPartialTicks;
	/// The last packet's time when requesting began, so a packet that came since can be told apart
	private static double askedAt;

	private CreateTrains() {}

	/**
	 * Looks Create up on the first call only, and reports whether everything needed was found.
	 */
	private static boolean ready() {
		if (!started) {
			started = true;
			try {
				var client = Class.forName("com.simibubi.create.compat.trainmap.TrainMapSyncClient");
				requestData = client.getMethod("requestData");
				stopRequesting = client.getMethod("stopRequesting");
				currentData = client.getField("currentData");
				lastPacket = client.getField("lastPacket");
				var entry = Class.forName("com.simibubi.create.compat.trainmap.TrainMapSync$TrainMapSyncEntry");
				getPosition = entry.getMethod("getPosition", int.class, boolean.class, double.class);
				dimensions = entry.getField("dimensions");
				railways = Class.forName("com.simibubi.create.CreateClient").getField("RAILWAYS").get(null);
				trains = railways.getClass().getField("trains");
				var train = Class.forName("com.simibubi.create.content.trains.entity.Train");
				trainField = train.getField("id");
				trainName = train.getField("name");
				mapColorIndex = train.getField("mapColorIndex");
				carriages = train.getField("carriages");
				carriageEntity = Class.forName("com.simibubi.create.content.trains.entity.CarriageContraptionEntity");
				trainId = carriageEntity.getField("trainId");
				carriageIndex = carriageEntity.getField("carriageIndex");
				clientConfig = Class.forName("com.simibubi.create.infrastructure.config.AllConfigs").getMethod("client");
				showOverlay = clientConfig.getReturnType().getField("showTrainMapOverlay");
				// Optional: without it, positions aren't interpolated between packets
				try {
					var ticks = Class.forName("net.createmod.catnip.animation.AnimationTickHolder");
					animationTicks = ticks.getMethod("getTicks");
					animationPartialTicks = ticks.getMethod("getPartialTicks");
				} catch (ReflectiveOperationException ignored) {
					animationTicks = null;
					animationPartialTicks = null;
				}
			} catch (ClassNotFoundException absent) {
				// A missing class means Create or its train map isn't there: this turns the
				// feature off without a warning.
				failed = true;
			} catch (ReflectiveOperationException | RuntimeException | LinkageError problem) {
				fail(problem);
			}
		}

		return !failed;
	}

	/**
	 * Only the first failure is logged; later ones are ignored.
	 */
	private static void fail(Throwable problem) {
		if (!failed) {
			failed = true;
			// Stop requesting the feed once it can't be read
			if (requesting && stopRequesting != null) {
				try {
					stopRequesting.invoke(null);
				} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
			}
			// Cleared even when the stop call throws, so the feed is never counted as requested
			// after a failure.
			requesting = false;
			Selvevel.LOGGER.warn("Couldn't read where Create's trains are; far trains won't show on the map", problem);
		}
	}

	/**
	 * Keeps Create's feed requested while the map wants it and the overlay is
	 * shown, and stops requesting it otherwise
	 */
	public static void tick(boolean wanted) {
		// Nothing to start or stop, so Create isn't looked up at all.
		if (!wanted && !requesting) return;
		if (!ready()) return;
		try {
			if (wanted && overlayShown()) {
				if (!requesting) {
					requesting = true;
					// The packet time when requesting began; known() compares against it to tell a
					// fresh packet from an old one.
					askedAt = lastPacket.getDouble(null);
				}

				requestData.invoke(null);
			} else if (requesting) {
				requesting = false;
				stopRequesting.invoke(null);
			}
		} catch (ReflectiveOperationException | RuntimeException | LinkageError problem) {
			fail(problem);
		}
	}

	/// Whether Create's train map overlay option is on; a missing config or
	/// option counts as on
	private static boolean overlayShown() throws ReflectiveOperationException {
		var config = clientConfig.invoke(null);
		var entry = config == null ? null : showOverlay.get(config);
		if (entry == null) return true;
		// The getter is found on the entry's runtime class once and reused on later calls.
		if (configGet == null) configGet = entry.getClass().getMethod("get");
		// Anything but Boolean.FALSE, including null, counts as shown.
		return !Boolean.FALSE.equals(configGet.invoke(entry));
	}

	/// Whether a feed packet has come since requesting began: only then does
	/// an empty feed mean there are no trains
	public static boolean known() {
		if (!requesting || failed) return false;
		try {
			// Any change to the packet time counts as a new packet, whichever way it moved.
			return lastPacket.getDouble(null) != askedAt;
		} catch (ReflectiveOperationException | RuntimeException problem) {
			fail(problem);
			return false;
		}
	}

	/// A stable id for a train's carriage, from the train's id and the
	/// carriage's index in it
	public static UUID craftId(UUID train, int carriage) {
		// A name-based UUID, so the same train and index always give the same id, on any call and
		// in any session.
		return UUID.nameUUIDFromBytes(("selvevel:carriage:" + train + ":" + carriage)
				.getBytes(StandardCharsets.UTF_8));
	}

	/// The carriage id of a Create carriage entity, or `null` if it isn't one
	/// or has no train
	public static @Nullable UUID craftId(Entity entity) {
		// ready() comes first so carriageEntity is set before it's used.
		if (!ready() || !carriageEntity.isInstance(entity)) return null;
		try {
			// A trainId that is null or not a UUID gives null.
			return trainId.get(entity) instanceof UUID train ? craftId(train, carriageIndex.getInt(entity)) : null;
		} catch (ReflectiveOperationException | RuntimeException problem) {
			fail(problem);
			return null;
		}
	}

	/// The carriages in the given dimension
	public static List<Carriage> carriages(String dimension) {
		var everywhere = carriages();
		// An empty feed is returned as it is, without filtering.
		if (everywhere.isEmpty()) return everywhere;
		var here = new ArrayList<Carriage>();
		for (var carriage : everywhere) if (carriage.dimension().equals(dimension)) here.add(carriage);
		return here;
	}

	/// Every carriage in Create's feed, its ends interpolated since the last
	/// packet; empty unless the feed is being requested
	public static List<Carriage> carriages() {
		if (!requesting || failed) return List.of();
		try {
			var packet = (Map<?, ?>) currentData.get(null);
			if (packet.isEmpty()) return List.of();
			// Fraction of a packet period since the last packet, in 0 to 1; it stays 1 without
			// Catnip's ticks.
			var split = 1D;
			if (animationTicks != null && animationPartialTicks != null) {
				var elapsed = ((Number) animationTicks.invoke(null)).intValue() + ((Number) animationPartialTicks.invoke(null)).doubleValue();
				// For example, a packet at tick 100 and a time of 102.5 give 2.5 / 5 = 0.5; past
				// 105 it stays at 1.
				split = Math.max(0, Math.min(1, (elapsed - lastPacket.getDouble(null)) / PACKET_TICKS));
			}

			// Carriages loaded as entities on this client
			var here = loaded();
			var found = new ArrayList<Carriage>();
			// Trains in the client's registry that the packet doesn't mention are skipped.
			for (var train : ((Map<?, ?>) trains.get(railways)).values()) {
				var id = (UUID) trainField.get(train);
				var position = packet.get(id);
				if (position == null) continue;
				var places = (List<?>) dimensions.get(position);
				var units = (List<?>) carriages.get(train);
				var name = (Component) trainName.get(train);
				// The train's map colour, by its colour index
				var rgb = COLOURS[Math.floorMod(mapColorIndex.getInt(train), COLOURS.length)];
				// Bounded by both lists, so if their lengths differ the extra carriages are
				// dropped instead of throwing.
				for (var unit = 0; unit < units.size() && unit < places.size(); unit++) {
					// A carriage whose dimension isn't a ResourceKey, null included, is left out.
					if (!(places.get(unit) instanceof ResourceKey<?> key)) continue;
					// The true and false calls give the carriage's two ends, both at the same
					// split.
					var first = (Vec3) getPosition.invoke(position, unit, true, split);
					var second = (Vec3) getPosition.invoke(position, unit, false, split);
					var drawn = here.contains(new Key(id, unit));
					// The dimension is kept as its identifier string, which carriages(String)
					// compares against.
					found.add(new Carriage(id, unit, craftId(id, unit), key.identifier().toString(), name, rgb, first, second, drawn));
				}
			}

			return found;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError problem) {
			fail(problem);
			return List.of();
		}
	}

	/// A carriage by its train and its index in it
	private record Key(UUID train, int index) {}

	/// The carriages loaded as entities in this client's level
	private static Set<Key> loaded() throws ReflectiveOperationException {
		var word = Minecraft.getInstance().level;
		// With no level loaded, no carriage counts as loaded.
		if (word == null) return Set.of();
		var keys = new HashSet<Key>();
		for (var craft : word.entitiesForRendering()) {
			// Removed entities, and carriages with no UUID train id, don't count.
			if (carriageEntity.isInstance(craft) && !craft.isRemoved() && trainId.get(craft) instanceof UUID train) keys.add(new Key(train, carriageIndex.getInt(craft)));
		}

		return keys;
	}

	/**
	 * A carriage: its train's id, its index in the train, its own id
	 * ([`craft`](#craft)), its dimension, its train's name and colour, its two
	 * ends ([`middle`](#middle) halfway between them), and
	 * [`loaded`](#loaded) whether it's loaded as an entity on this client
	 */
	public record Carriage(UUID train, int index, UUID craft, String dimension, Component name, int rgb, Vec3 first, Vec3 second, boolean loaded) {
		public Vec3 middle() {
			// For example, ends at (0, 64, 0) and (4, 64, 2) give (2, 64, 1).
			return first.add(second).scale(0.5);
		}
	}
}
