package dev.selvevel.compat;

import dev.selvevel.Claims;
import dev.selvevel.Selvevel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * FTB Chunks' claims on the map, read by reflection: each chunk update task
 * FTB Chunks' client map runs is passed on as [`updated`](#updated), and teams
 * are looked up through FTB Teams' client manager
 */
public final class FtbChunks {
	/// FTB Chunks' client map package
	private static final String MAP = "dev.ftb.mods.ftbchunks.client.map.";

	/**
	 * started makes the lookup run at most once; failed is never cleared, so after one failure
	 * claims stop being read.
	 */
	private static boolean started, failed;
	/// A chunk update task's parts, its chunk's, and its dimension's key and manager
	private static Field taskDimension, taskChunk, taskTeam, chunkX, chunkZ, chunkForceLoaded, dimensionKey, dimensionManager;
	/// Whether a dimension's map manager is no longer valid
	private static Method managerInvalid;
	/// A team's id and properties, and a colour's rgb
	private static Method teamId, getProperty, rgb;
	private static Object colorProperty, nameProperty;
	/// Reaching a team through FTB Teams' client manager
	private static Method teamsApi, clientManagerLoaded, clientManager, teamById;

	private FtbChunks() {}

	/**
	 * A claim owner that's an FTB team
	 *
	 * @param id the team's id
	 */
	public record Team(UUID id) implements Claims.Owner {
		@Override
		public @Nullable Optional<Claims.Claim> look() {
			return FtbChunks.team(id);
		}
	}

	public static boolean installed() {
		return FabricLoader.getInstance().isModLoaded("ftbchunks");
	}

	/// Whether FTB Chunks is installed and its classes could be read; looked
	/// up on the first call
	public static boolean available() {
		if (!started) {
			started = true;

			// Not installed: turned off without a warning.
			if (!installed()) {
				failed = true;
			} else {
				try {
					lookUp();
					Selvevel.LOGGER.info("FTB Chunks is installed: showing its claims on the map");
				} catch (ReflectiveOperationException | RuntimeException | LinkageError problem) {
					fail(problem);
				}
			}
		}

		return !failed;
	}

	/**
	 * Private fields are made accessible; if any name isn't found, the whole lookup fails.
	 */
	private static void lookUp() throws ReflectiveOperationException {
		var task = Class.forName(MAP + "UpdateChunkFromServerTask");
		taskDimension = task.getDeclaredField("dimension");
		taskDimension.setAccessible(true);
		var dimension = Class.forName(MAP + "MapDimension");
		dimensionKey = dimension.getField("dimension");
		dimensionManager = dimension.getDeclaredField("manager");
		dimensionManager.setAccessible(true);
		managerInvalid = Class.forName(MAP + "MapManager").getMethod("isInvalid");
		taskTeam = task.getDeclaredField("teamId");
		taskTeam.setAccessible(true);
		// The task's chunk field is tried as info, then as chunk; if neither exists, the lookup
		// fails.
		try {
			taskChunk = task.getDeclaredField("info");
		} catch (NoSuchFieldException renamed) {
			taskChunk = task.getDeclaredField("chunk");
		}

		taskChunk.setAccessible(true);
		// x, z and forceLoaded are read from the declared type of whichever chunk field was found.
		chunkX = field(taskChunk.getType(), "x");
		chunkZ = field(taskChunk.getType(), "z");
		chunkForceLoaded = field(taskChunk.getType(), "forceLoaded");

		var team = Class.forName("dev.ftb.mods.ftbteams.api.Team");
		teamId = team.getMethod("getId");
		// A team's colour and name, as team properties
		var property = Class.forName("dev.ftb.mods.ftbteams.api.property.TeamProperty");
		getProperty = team.getMethod("getProperty", property);
		var properties = Class.forName("dev.ftb.mods.ftbteams.api.property.TeamProperties");
		colorProperty = properties.getField("COLOR").get(null);
		nameProperty = properties.getField("DISPLAY_NAME").get(null);
		rgb = Class.forName("dev.ftb.mods.ftblibrary.icon.Color4I").getMethod("rgb");

		teamsApi = Class.forName("dev.ftb.mods.ftbteams.api.FTBTeamsAPI").getMethod("api");
		var api = teamsApi.getReturnType();
		clientManagerLoaded = api.getMethod("isClientManagerLoaded");
		clientManager = api.getMethod("getClientManager");
		teamById = clientManager.getReturnType().getMethod("getTeamByID", UUID.class);
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		var field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/// Passes a chunk's claim from an FTB Chunks update task on to the map;
	/// only on the client thread, and the time taken is counted
	public static void updated(Object task) {
		// A task seen off the client thread is dropped, not queued.
		if (!available() || !Minecraft.getInstance().isSameThread()) return;
		// This local shadows the static flag; it's only the start time.
		var started = System.nanoTime();
		try {
			var dimension = taskDimension.get(task);
			// Skip tasks whose dimension's map manager is no longer valid
			if ((boolean) managerInvalid.invoke(dimensionManager.get(dimension))) return;
			var chunk = taskChunk.get(task);
			var key = (ResourceKey<Level>) dimensionKey.get(dimension);
			// A null or nil team id means the chunk has no owner
			var team = (UUID) taskTeam.get(task);
			var owner = team == null || team.equals(NO_TEAM) ? null : new Team(team);
			Claims.updated(key, chunkX.getInt(chunk), chunkZ.getInt(chunk), Team.class, owner, chunkForceLoaded.getBoolean(chunk));
		} catch (InvocationTargetException etc) {
			// Thrown by FTB Chunks itself: logged, without giving up
			Selvevel.LOGGER.debug("FTB Chunks couldn't give a chunk's claim", etc);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError problem) {
			fail(problem);
		} finally {
			// In finally, so skipped and failed tasks still count toward the time spent.
			Claims.spent(System.nanoTime() - started);
		}
	}

	/// The nil id, meaning no team
	private static final UUID NO_TEAM = new UUID(0L, 0L);

	/// A team's claim look, by its id
	///
	/// @return the team's claim, empty if the client's manager doesn't know the
	/// team, or `null` if FTB Teams can't be asked
	public static @Nullable Optional<Claims.Claim> team(UUID id) {
		if (!available()) return null;
		try {
			var api = teamsApi.invoke(null);
			// The client manager isn't loaded yet: null, so the team can be asked for again later.
			if (!(boolean) clientManagerLoaded.invoke(api)) return null;
			var team = (Optional<?>) teamById.invoke(clientManager.invoke(api), id);

			return team.isEmpty() ? Optional.empty() : Optional.of(owner(team.get()));
		} catch (InvocationTargetException etc) {
			Selvevel.LOGGER.debug("FTB Teams couldn't give a team", etc);
			return null;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError problem) {
			fail(problem);
			return null;
		}
	}

	/// A team's claim: its id, its colour (white when unset) and its name
	private static Claims.Claim owner(Object team) throws ReflectiveOperationException {
		var id = (UUID) teamId.invoke(team);
		var color = getProperty.invoke(team, colorProperty);
		var tag = getProperty.invoke(team, nameProperty);
		return new Claims.Claim(
				new Team(id),
				color == null ? 0xFFFFFF : (int) rgb.invoke(color) & 0xFFFFFF,
				tag instanceof String name ? name : "",
				false,
				false
		);
	}

	/**
	 * Only the first failure is logged.
	 */
	private static void fail(Throwable problem) {
		if (!failed) {
			failed = true;
			Selvevel.LOGGER.warn("Couldn't read FTB Chunks' claims; they won't show on the map", problem);
		}
	}
}
