package dev.selvevel.waypoint;

import dev.selvevel.Selvevel;
import dev.selvevel.Maps;
import dev.selvevel.Settings;
import dev.selvevel.api.BlockCoord;
import dev.selvevel.api.DimensionId;
import dev.selvevel.api.MapId;
import dev.selvevel.api.ResourceId;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * A cached immutable view of the saved waypoints for addons, rebuilt only when its inputs change.
 * Waypoints whose dimension is not a valid dimension ID are stored but never appear here.
 */
final class WaypointSnapshots {
	/* Parse results, cached per stored string. */
	private static final Map<String, Optional<DimensionId>> DIMENSIONS = new HashMap<>();
	/**
	 * Static and never cleared: shared by every instance and growing with each distinct string. An
	 * empty Optional records a failed parse so it is not retried.
	 */
	private static final Map<String, Optional<ResourceId>> ICONS = new HashMap<>();
	private static final Map<String, MapId> MAPS = new HashMap<>();
	/**
	 * Dimension values already warned about, so each bad value logs once.
	 */
	private static final Set<String> WARNED = new HashSet<>();
	/**
	 * Static counter shared by all instances, so no two publishes share a revision. A published
	 * value of 0 means nothing has been published yet.
	 */
	private static long revisions;

	private final WaypointStore store;
	private List<dev.selvevel.api.Waypoint> list = List.of();
	private Map<UUID, Snapshot> byId = Map.of();
	private long published;

	/**
	 * -1 makes the first pending() call true.
	 */
	private int revision = -1;
	private int waystoneChanges;
	private boolean portalPins;

	WaypointSnapshots(WaypointStore store) {
		this.store = store;
	}

	List<dev.selvevel.api.Waypoint> all() {
		return list;
	}

	Optional<dev.selvevel.api.Waypoint> get(UUID id) {
		Snapshot snapshot = byId.get(id);
		return snapshot == null ? Optional.empty() : snapshot.self;
	}

	@Nullable Snapshot snapshot(UUID id) {
		return byId.get(id);
	}

	long revision() {
		return published;
	}

	/**
	 * True when an input to the snapshot may have changed since the last rebuild: the waypoint
	 * store's revision, the waystone change counter or the portal-marker setting.
	 */
	boolean pending() {
		return revision != store.revision()
				|| waystoneChanges != Waystones.changes()
				|| portalPins != Settings.get().portalMarkers;
	}

	/** Rebuilds the view when one of its inputs changed since the last call. */
	void refresh() {
		if (pending())
			rebuild();
	}

	private void rebuild() {
		// Inputs are recorded before the store is read. A change during the read then leaves
		// pending() true for the next refresh.
		revision = store.revision();
		portalPins = Settings.get().portalMarkers;
		List<Waypoint> listed = store.listed();
		waystoneChanges = Waystones.changes();
		List<Snapshot> next = new ArrayList<>(listed.size());
		// Sized for the default 0.75 load factor, so filling the map never rehashes.
		Map<UUID, Snapshot> nextById = new HashMap<>(listed.size() * 4 / 3 + 1);
		Map<UUID, Snapshot> oldById = byId;
		for (Waypoint waypoint : listed) {
			DimensionId dimension = dimension(waypoint.dimension);
			// Entries with an invalid dimension are skipped. With duplicate ids, the first listed
			// wins.
			if (dimension == null || nextById.containsKey(waypoint.id))
				continue;
			// Waystones show no folder and always present the main map.
			String folder = waypoint.kind == Waypoint.Kind.WAYSTONE
					? null : store.folderName(waypoint.folder);
			// Keep unchanged entries' wrapper identity. A wrapper is only reused when every
			// snapshotted field matches the current source and resolved folder.
			Snapshot old = oldById.get(waypoint.id);
			// The source object must also be the same instance, not only equal in fields.
			Snapshot snapshot = old != null && old.source == waypoint
					&& old.sameAs(waypoint, folder)
					? old : new Snapshot(waypoint, dimension, folder);
			next.add(snapshot);
			nextById.put(waypoint.id, snapshot);
		}
		// Publish a new revision only when the list of wrappers changed.
		if (published == 0L || !sameAs(next)) {
			list = List.copyOf(next);
			published = ++revisions;
		}
		// Always replaced, since the map holds the same wrappers as the list.
		byId = nextById;
	}

	/** Whether next holds the same wrappers, by identity and in order, as the published list. */
	private boolean sameAs(List<Snapshot> next) {
		if (next.size() != list.size())
			return false;
		for (int i = 0; i < next.size(); i++)
			if (next.get(i) != list.get(i))
				return false;
		return true;
	}

	private static @Nullable DimensionId dimension(String id) {
		Optional<DimensionId> known = DIMENSIONS.get(id);
		if (known == null) {
			try {
				known = Optional.of(DimensionId.of(id));
			} catch (IllegalArgumentException invalid) {
				known = Optional.empty();
				// Say why one entry goes missing, and only the first time its value appears.
				if (WARNED.add(id))
					Selvevel.LOGGER.warn(
							"Addons don't see the waypoints in dimension \"{}\": that isn't a dimension ID", id);
			}
			DIMENSIONS.put(id, known);
		}
		return known.orElse(null);
	}

	private static Optional<ResourceId> icon(String icon) {
		Optional<ResourceId> known = ICONS.get(icon);
		if (known == null) {
			try {
				// An empty icon means no icon, without calling ResourceId.of.
				known = icon.isEmpty() ? Optional.empty() : Optional.of(ResourceId.of(icon));
			} catch (IllegalArgumentException ignored) {
				known = Optional.empty();
			}
			ICONS.put(icon, known);
		}
		return known;
	}

	/**
	 * The {@link MapId} a stored map file id presents as: empty is the main map, anything else is
	 * the id itself when {@link MapId#of} accepts it, and otherwise a stable hash of the id. Cached.
	 */
	static MapId mapId(String storedMapFileId) {
		if (storedMapFileId.isEmpty())
			return MapId.MAIN;
		MapId known = MAPS.get(storedMapFileId);
		if (known == null) {
			try {
				known = MapId.of(storedMapFileId);
			} catch (IllegalArgumentException notMapIdShaped) {
				// Gives "x" plus sixteen hex digits, 17 characters. The value is stable for a
				// given id.
				known = MapId.of(hash(storedMapFileId));
			}
			// A non-empty stored id must not present as the main map.
			if (known.equals(MapId.MAIN))
				known = MapId.of(hash(storedMapFileId));
			MAPS.put(storedMapFileId, known);
		}
		return known;
	}

	private static String hash(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(("map:" + value).getBytes(StandardCharsets.UTF_8));
			// "x" followed by the first eight digest bytes in hex.
			return "x" + HexFormat.of().formatHex(digest, 0, 8);
		} catch (NoSuchAlgorithmException impossible) {
			// Every Java platform must provide SHA-256, so this is not reached.
			throw new IllegalStateException(impossible);
		}
	}

	private static dev.selvevel.api.Waypoint.Kind kind(Waypoint.Kind kind) {
		// No default branch: a constant added to the internal Kind stops this from compiling until
		// it is mapped.
		return switch (kind) {
			case MANUAL -> dev.selvevel.api.Waypoint.Kind.MANUAL;
			case DEATH -> dev.selvevel.api.Waypoint.Kind.DEATH;
			case BED -> dev.selvevel.api.Waypoint.Kind.BED;
			case TEMPORARY -> dev.selvevel.api.Waypoint.Kind.TEMPORARY;
			case WAYSTONE -> dev.selvevel.api.Waypoint.Kind.WAYSTONE;
			case NETHER_PORTAL -> dev.selvevel.api.Waypoint.Kind.NETHER_PORTAL;
			case END_PORTAL -> dev.selvevel.api.Waypoint.Kind.END_PORTAL;
			case END_GATEWAY -> dev.selvevel.api.Waypoint.Kind.END_GATEWAY;
		};
	}

	/** One waypoint as an addon sees it, copied from its {@link #source}. */
	static final class Snapshot implements dev.selvevel.api.Waypoint {
		final Waypoint source;
		final UUID id;
		private final String name;
		private final String initials;
		private final String iconName;
		private final Optional<ResourceId> icon;
		private final BlockCoord pos;
		private final String dimensionName;
		private final DimensionId dimension;
		private final int color;
		private final boolean visible;
		final @Nullable String folderName;
		private final Optional<String> folder;
		private final String map;
		private final MapId mapId;
		private final Waypoint.Kind internalKind;
		private final dev.selvevel.api.Waypoint.Kind kind;
		private final @Nullable String addedByName;
		private final Optional<String> addedBy;
		final Optional<dev.selvevel.api.Waypoint> self;

		Snapshot(Waypoint waypoint, DimensionId dimension, @Nullable String folder) {
			this.source = waypoint;
			this.id = waypoint.id;
			this.name = waypoint.name;
			this.initials = waypoint.initials;
			this.iconName = waypoint.icon;
			this.icon = WaypointSnapshots.icon(waypoint.icon);
			this.pos = BlockCoord.of(waypoint.x, waypoint.y, waypoint.z);
			this.dimensionName = waypoint.dimension;
			this.dimension = dimension;
			this.color = waypoint.color;
			this.visible = waypoint.visible;
			this.folderName = folder;
			this.folder = Optional.ofNullable(folder);
			// Must match the map rule in sameAs.
			this.map = waypoint.kind == Waypoint.Kind.WAYSTONE ? "" : Maps.id(waypoint.map);
			this.mapId = WaypointSnapshots.mapId(map);
			this.internalKind = waypoint.kind;
			this.kind = WaypointSnapshots.kind(waypoint.kind);
			this.addedByName = waypoint.addedBy;
			this.addedBy = Optional.ofNullable(waypoint.addedBy);
			// Built once, so get() hands out the same Optional on every call.
			this.self = Optional.of(this);
		}

		/**
		 * Must compare every field the constructor copies. A field left out here would let a stale
		 * wrapper be reused.
		 */
		boolean sameAs(Waypoint waypoint, @Nullable String folder) {
			return id.equals(waypoint.id) && name.equals(waypoint.name)
					&& initials.equals(waypoint.initials) && iconName.equals(waypoint.icon)
					&& pos.x() == waypoint.x && pos.y() == waypoint.y && pos.z() == waypoint.z
					&& dimensionName.equals(waypoint.dimension) && color == waypoint.color
					&& visible == waypoint.visible && Objects.equals(folderName, folder)
					&& map.equals(waypoint.kind == Waypoint.Kind.WAYSTONE
					? "" : Maps.id(waypoint.map))
					&& internalKind == waypoint.kind
					&& Objects.equals(addedByName, waypoint.addedBy);
		}

		@Override
		public UUID id() {
			return id;
		}

		@Override
		public String name() {
			return name;
		}

		@Override
		public String initials() {
			return initials;
		}

		@Override
		public Optional<ResourceId> icon() {
			return icon;
		}

		@Override
		public BlockCoord pos() {
			return pos;
		}

		@Override
		public DimensionId dimension() {
			return dimension;
		}

		@Override
		public int rgb() {
			// Alpha is dropped; addons get plain RGB.
			return color & 0x00FFFFFF;
		}

		@Override
		public boolean visible() {
			return visible;
		}

		@Override
		public Optional<String> folder() {
			return folder;
		}

		@Override
		public MapId mapId() {
			return mapId;
		}

		@Override
		public dev.selvevel.api.Waypoint.Kind kind() {
			return kind;
		}

		@Override
		public Optional<String> addedBy() {
			return addedBy;
		}

		@Override
		public String toString() {
			return "Waypoint[" + name + " " + kind + " at " + pos.x() + " " + pos.y() + " " + pos.z()
					+ " in " + dimension + ", " + id + "]";
		}
	}
}
