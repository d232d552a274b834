package dev.selvevel;

/**
 * Which way the map faces, measured as quarter turns clockwise of north.
 */
public enum Facing {
	NORTH(0, net.minecraft.world.level.block.Rotation.NONE),
	EAST(1, net.minecraft.world.level.block.Rotation.COUNTERCLOCKWISE_90),
	SOUTH(2, net.minecraft.world.level.block.Rotation.CLOCKWISE_180),
	WEST(3, net.minecraft.world.level.block.Rotation.CLOCKWISE_90);

	/** Quarter turns clockwise of {@link #NORTH}. */
	public final int turns;
	private final net.minecraft.world.level.block.Rotation rotation;

	Facing(int turns, net.minecraft.world.level.block.Rotation rotation) {
		this.turns = turns;
		this.rotation = rotation;
	}

	/** Lowercase name used to store this facing. */
	public String id() {
		return name().toLowerCase(java.util.Locale.ROOT);
	}

	/** The named facing, or {@link #NORTH} for a name we do not know. */
	public static Facing of(String id) {
		for (Facing facing : values()) {
			if (facing.id().equals(id)) {
				return facing;
			}
		}

		// An unknown id, an empty one or null all land here, since equals(null) is false.
		return NORTH;
	}

	/** This facing turned {@code steps} quarter turns clockwise. */
	public Facing next(int steps) {
		// floorMod keeps negative or large steps in 0..3, so WEST.next(-5) gives floorMod(3 - 5,
		// 4) = 2, SOUTH. This relies on the constants being declared in order of their turns.
		return values()[Math.floorMod(turns + steps, 4)];
	}

	/** A turned X block coordinate. */

	public int blockX(int worldX, int worldZ) {
		return switch (this) {
			case NORTH -> worldX;
			case EAST -> worldZ;
			// Block coordinates name the cell from x to x + 1, so mirroring needs the -1: block 0
			// becomes -1 and block -1 becomes 0. Without it, cells 0 and -1 would swap with each
			// other's neighbours.
			case SOUTH -> -worldX - 1;
			case WEST -> -worldZ - 1;
		};
	}

	/** A turned Z block coordinate. */

	public int blockZ(int worldX, int worldZ) {
		return switch (this) {
			case NORTH -> worldZ;
			case EAST -> -worldX - 1;
			case SOUTH -> -worldZ - 1;
			case WEST -> worldX;
		};
	}

	/** Takes a turned X coordinate back to the world, the inverse of {@link #blockX}. */

	public int worldBlockX(int turnedX, int turnedZ) {
		return switch (this) {
			case NORTH -> turnedX;
			// Undoes blockX and blockZ for EAST: blockZ = -x - 1 gives x = -turnedZ - 1.
			case EAST -> -turnedZ - 1;
			case SOUTH -> -turnedX - 1;
			case WEST -> turnedZ;
		};
	}

	/** Takes a turned Z coordinate back to the world, the inverse of {@link #blockZ}. */

	public int worldBlockZ(int turnedX, int turnedZ) {
		return switch (this) {
			case NORTH -> turnedZ;
			case EAST -> turnedX;
			case SOUTH -> -turnedZ - 1;
			case WEST -> -turnedX - 1;
		};
	}

	/** The same turn as {@link #blockX}, for points between block centres. */
	public double x(double worldX, double worldZ) {
		return switch (this) {
			case NORTH -> worldX;
			case EAST -> worldZ;
			// Points mirror exactly about the origin, so there is no -1 here: 0.5 becomes -0.5.
			case SOUTH -> -worldX;
			case WEST -> -worldZ;
		};
	}

	/** The same turn as {@link #blockZ}, for points between block centres. */
	public double z(double worldX, double worldZ) {
		return switch (this) {
			case NORTH -> worldZ;
			case EAST -> -worldX;
			case SOUTH -> -worldZ;
			case WEST -> worldX;
		};
	}

	/** Takes a turned point back to the world, the inverse of {@link #x}. */

	public double worldX(double turnedX, double turnedZ) {
		return switch (this) {
			case NORTH -> turnedX;
			case EAST -> -turnedZ;
			case SOUTH -> -turnedX;
			case WEST -> turnedZ;
		};
	}

	/** Takes a turned point back to the world, the inverse of {@link #z}. */

	public double worldZ(double turnedX, double turnedZ) {
		return switch (this) {
			case NORTH -> turnedZ;
			case EAST -> turnedX;
			case SOUTH -> -turnedZ;
			case WEST -> -turnedX;
		};
	}

	/** Takes a turned block position back to the world, the inverse of {@link #blockX} and {@link #blockZ}. */
	public net.minecraft.core.BlockPos worldPos(net.minecraft.core.BlockPos turned) {
		// Height is not turned.
		return new net.minecraft.core.BlockPos(worldBlockX(turned.getX(), turned.getZ()), turned.getY(), worldBlockZ(turned.getX(), turned.getZ()));
	}

	/**
	 * A stored state seen from this facing, so directional blocks turn with the
	 * map. A state that cannot be rotated is returned unchanged.
	 */

	public net.minecraft.world.level.block.state.BlockState turned(net.minecraft.world.level.block.state.BlockState state) {
		// NORTH needs no rotation, so the state is returned without calling it.
		if (this == NORTH) {
			return state;
		}

		// Any runtime exception while rotating falls back to the unturned state.
		try {
			return state.rotate(rotation);
		} catch (RuntimeException exception) {
			return state;
		}
	}
}
