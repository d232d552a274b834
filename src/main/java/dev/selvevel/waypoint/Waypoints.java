package dev.selvevel.waypoint;

import dev.selvevel.MapSession;
import dev.selvevel.Settings;

import java.time.LocalTime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.level.block.AbstractBedBlock;

import org.jspecify.annotations.Nullable;

/**
 * The small logic around the player's own waypoints: what to call a new waypoint, where to put
 * it, whether the teleport command may be used, {@code execute in} to reach another dimension,
 * and marking beds and deaths.
 *
 * <p>{@link WaypointStore} is what remembers the waypoints; this works out what to add.
 */
public final class Waypoints {
    private Waypoints() {
    }

    /** The namespaced id of the client level's dimension, or {@code null} between worlds. */
    public static @Nullable String dimension() {
        var mc = Minecraft.getInstance();
        // For example "minecraft:overworld"; null while no level is loaded.
        return mc.level == null ? null : mc.level.dimension().identifier().toString();
    }

    /**
     * A waypoint at the viewer's feet, or {@code null} while there's no viewer, no level or no
     * store.
     */
    public static @Nullable Waypoint atPlayer() {
        var player = MapSession.viewer();
        var dimension = dimension();
        return player == null || dimension == null ? null : at(player.blockPosition(), dimension);
    }

    /**
     * A waypoint at {@code pos}, named {@code "Waypoint N"} where N is one more than the number of
     * waypoints already in the store, and coloured from the colour of the last one, so it stands
     * out from the one before.
     *
     * @return {@code null} when there's no store yet
     */
    public static @Nullable Waypoint at(BlockPos pos, String dimension) {
        var store = WaypointStore.get();
        if (store == null) {
            return null;
        }
        // One past the waypoints already stored.
        int count = store.all().size() + 1;
        var all = store.all();
        // An empty store passes 0 as the colour to vary from. For example, with three stored
        // waypoints the new one is "Waypoint 4", coloured off the third.
        int colour = WaypointColours.random(all.isEmpty() ? 0 : all.get(all.size() - 1).color);
        return new Waypoint("Waypoint " + count, pos.getX(), pos.getY(), pos.getZ(), dimension,
                colour);
    }

    // The folder names.

    /**
     * A dimension's folder name, as a component so the vanilla dimensions can be translated.
     */
    public static Component dimensionName(String dimension) {
        return switch (dimension) {
            case "minecraft:overworld" -> Component.translatable("selvevel.folder.overworld");
            case "minecraft:the_nether" -> Component.translatable("selvevel.folder.nether");
            case "minecraft:the_end" -> Component.translatable("selvevel.folder.end");
            default -> {
                // Modded dimension: "mod:some_place" to "Some place", namespace dropped.
                var path = dimension.substring(dimension.indexOf(':') + 1).replace('_', ' ')
                        .replace('/', ' ');
                // An id ending in ':' leaves an empty path, so the whole id is shown rather than
                // an empty name.
                yield Component.literal(path.isEmpty() ? dimension
                        : Character.toUpperCase(path.charAt(0)) + path.substring(1));
            }
        };
    }

    /** Adds a temporary waypoint at {@code pos}. */
    public static void addTemporary(BlockPos pos, String dimension) {
        var store = WaypointStore.get();
        if (store == null) {
            return;
        }
        // The name is resolved into the current language's text once, when the waypoint is added.
        var name = Component.translatable("selvevel.waypoint.temporary").getString();
        var waypoint = new Waypoint(name, pos.getX(), pos.getY(), pos.getZ(), dimension, -1);
        waypoint.kind = Waypoint.Kind.TEMPORARY;
        store.add(waypoint);
    }

    // Asking the server to move the player.

    /**
     * Whether the server's command tree offers the first word of the configured teleport
     * command.
     */
    public static boolean canTeleport() {
        return mayUse(Settings.get().teleportCommand);
    }

    /**
     * Whether the player may be moved to {@code dimension}: the current dimension is just
     * {@link #canTeleport()}; any other needs {@code execute in <dimension> run <command>}, so it's
     * only reachable when the teleport command is the default one, {@code execute in} is offered
     * and the server lists that dimension.
     */
    public static boolean canTeleport(String dimension) {
        if (dimension.equals(dimension())) {
            return canTeleport();
        }
        var connection = Minecraft.getInstance().getConnection();
        // Any customised teleport command makes other dimensions unreachable, even when execute in
        // is offered.
        if (connection == null || !Settings.get().teleportCommand.equals("tp @s {x} {y} {z}")
                || !canTeleport()) {
            return false;
        }
        // Both execute and its in literal must be in the server's command tree, and the target
        // must be among the connection's levels.
        var execute = connection.getCommands().getRoot().getChild("execute");
        return execute != null && execute.getChild("in") != null
                && connection.levels().stream()
                .anyMatch(level -> level.identifier().toString().equals(dimension));
    }

    /** Whether the player may run {@code command}'s verb: only that it exists. */
    private static boolean mayUse(String command) {
        var connection = Minecraft.getInstance().getConnection();
        // Only the first word is looked up. For example, "tp @s {x} {y} {z}" checks for a root
        // node named tp in the command tree the server sent.
        return connection != null
                && connection.getCommands().getRoot().getChild(command.split(" ", 2)[0]) != null;
    }

    /**
     * Asks the server to move the player with the configured teleport command, with the target's
     * coordinates filled in, behind {@code execute in <dimension> run} when that isn't the
     * dimension the player is in. Commands longer than 256 characters aren't sent.
     */
    public static void teleport(String dimension, int x, int y, int z) {
        var player = Minecraft.getInstance().player;
        // The prefix wraps the whole filled-in command. For example, a nether target at 10 64 -5
        // with the default command gives "execute in minecraft:the_nether run tp @s 10 64 -5".
        var command = (dimension.equals(dimension()) ? "" : "execute in " + dimension + " run ")
                + Settings.get().teleportCommand
                .replace("{x}", Integer.toString(x))
                .replace("{y}", Integer.toString(y))
                .replace("{z}", Integer.toString(z));
        // Longer commands are dropped whole, not cut short. Nothing is sent without a player.
        if (player != null && command.length() <= 256) {
            player.connection.sendCommand(command);
        }
    }

    // Sleeping.

    private static boolean wasSleeping;

    /** Marks the bed when the player has just gone to sleep. */
    public static void watchSleep(Minecraft minecraft) {
        var player = minecraft.player;
        var sleeping = player != null && player.isSleeping();
        if (sleeping && !wasSleeping && Settings.get().bedMarkers) {
            // slept returns false while there's no store or dimension, which leaves wasSleeping
            // false so the next tick tries again. A missing sleeping position counts as handled.
            sleeping = player.getSleepingPos().map(Waypoints::slept).orElse(true);
        }
        // Tracks the falling-asleep edge, so the bed is marked once per sleep and not on every
        // tick spent asleep.
        wasSleeping = sleeping;
    }

    /**
     * Moves the dimension's bed waypoint to {@code bed}, or adds one when there's none yet. A bed
     * that can never set the spawn isn't marked.
     *
     * @return {@code false} while there's no store or dimension, so it's tried again
     */
    private static boolean slept(BlockPos bed) {
        var store = WaypointStore.get();
        var dimension = dimension();
        if (store == null || dimension == null) {
            return false;
        }
        var level = Minecraft.getInstance().level;
        // A bed that can't set the spawn here isn't worth marking.
        if (level.getBlockState(bed).getBlock() instanceof AbstractBedBlock block
                && block.getBedRule(level, bed).canSetSpawn() == BedRule.Rule.NEVER) {
            return true;
        }

        // Only one bed waypoint per dimension: the first BED found is moved, and any others are
        // left where they are.
        for (var waypoint : store.in(dimension)) {
            if (waypoint.kind == Waypoint.Kind.BED) {
                waypoint.x = bed.getX();
                waypoint.y = bed.getY();
                waypoint.z = bed.getZ();
                // The fields were changed in place, so the store has to be told.
                store.changed();
                return true;
            }
        }
        var waypoint = new Waypoint("Bed", bed.getX(), bed.getY(), bed.getZ(), dimension,
                0xFFE5484D);
        waypoint.kind = Waypoint.Kind.BED;
        waypoint.icon = "selvevel:bed";
        store.add(waypoint);
        return true;
    }

    // Dying, and removing the marker once it's reached.

    /**
     * How close, in blocks, the player has to come to a death waypoint for it to count as
     * reached.
     */
    public static final double DEATH_REACHED = 4;

    /** How long a new death waypoint is left alone before it can be reached, in ms. */
    private static final long DEATH_GRACE_MS = 5000;

    /**
     * Removes death waypoints in the player's dimension once the living player reaches one that's
     * shown in the world or on the minimap, so the map isn't full of them.
     */
    public static void watchDeaths(Minecraft minecraft) {
        var player = minecraft.player;
        var settings = Settings.get();
        // Not while a screen is open.
        if (player == null || !player.isAlive() || minecraft.gui.screen() != null
                    || !settings.removeReachedDeaths) {
            return;
        }
        var store = WaypointStore.get();
        var dimension = dimension();
        if (store == null || dimension == null) {
            return;
        }
        var now = System.currentTimeMillis();
        for (var waypoint : store.all()) {
            // Only markers shown on some surface count; hidden ones stay until they're shown and
            // reached.
            var shown = settings.waypointsInWorld && store.shownOn(waypoint, Waypoint.Surface.WORLD)
                    || settings.minimap && settings.waypointsOnMap && store.shownOn(waypoint,
                            Waypoint.Surface.MINIMAP);
            if (waypoint.kind == Waypoint.Kind.DEATH && waypoint.dimension.equals(dimension)
                    && now - waypoint.created > DEATH_GRACE_MS && shown
                    && waypoint.distanceTo(player.getX(), player.getY(), player.getZ())
                            < DEATH_REACHED) {
                store.remove(waypoint);
            }
        }
    }

    /**
     * Adds a death waypoint where the player died, named after the time of death.
     */
    public static void died(LocalPlayer player) {
        if (!Settings.get().deathMarkers) {
            return;
        }
        var store = WaypointStore.get();
        var dimension = dimension();
        if (store == null || dimension == null) {
            return;
        }
        // Marked at the block the player died in.
        var position = player.blockPosition();
        // Named after the local clock time at death, not the game time.
        var waypoint = new Waypoint(Waypoint.deathName(LocalTime.now()), position.getX(),
                position.getY(), position.getZ(), dimension, 0xFF60646C);
        waypoint.kind = Waypoint.Kind.DEATH;
        store.add(waypoint);
    }
}
