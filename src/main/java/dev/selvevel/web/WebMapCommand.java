/*
 * Registers the game-master-only /selvevel-web command tree: status, redraw, and marker add,
 * remove and list. Every branch gets the running map from WebMap.get(), and a null result means
 * the map is off, which is reported rather than acted on. Marker changes go through withMarkers,
 * then save with put or remove, then check published() so the player learns whether the page's
 * markers file was written too. Replies to changes pass true to sendSuccess so other operators see
 * them, while status and list answer only the sender.
 */
package dev.selvevel.web;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** {@code /selvevel-web}: the running web map's markers, and the map itself. */
public final class WebMapCommand {

    private WebMapCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only sources with game-master permission can run any branch, because the requirement
        // sits on the root literal.
        dispatcher.register(Commands.literal("selvevel-web")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("status").executes(context -> {
                    WebMap map = WebMap.get();
                    // The message is built lazily in a supplier, and the false flag keeps this
                    // read-only reply from being shown to other operators.
                    context.getSource().sendSuccess(() -> Component.literal(map == null
                            ? "The web map is off (web-map in config/selvevel-server.properties)"
                            : "Web map: " + map.status()), false);
                    return 1;
                }))
                .then(Commands.literal("redraw").executes(context -> {
                    WebMap map = WebMap.get();
                    if (map == null) {
                        context.getSource().sendFailure(Component.literal(
                                "The web map is off (web-map in config/selvevel-server.properties)"));
                        return 0;
                    }
                    // Success is reported once redrawAll() returns, and the reply only says the
                    // drawing is under way.
                    map.redrawAll();
                    context.getSource().sendSuccess(() -> Component.literal(
                            "Drawing the whole web map again"), true);
                    return 1;
                }))
                .then(Commands.literal("marker")
                        .then(Commands.literal("add")
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .executes(WebMapCommand::addMarker)))
                        .then(Commands.literal("remove")
                                .then(Commands.argument("name", StringArgumentType.greedyString())
                                        .suggests((context, builder) -> {
                                            WebMap map = WebMap.get();
                                            if (map != null) {
                                                // Suggestions match by prefix regardless of case, so
                                                // typing "ho" offers "Home", and nothing is offered
                                                // while the map is off.
                                                String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
                                                map.markers.all().stream()
                                                        .map(WebMarkers.Marker::name)
                                                        .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(typed))
                                                        .forEach(builder::suggest);
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(WebMapCommand::removeMarker)))
                        .then(Commands.literal("list").executes(WebMapCommand::listMarkers))));
    }

    /** The live map, or null after telling the player that it is off or its markers file can't be read. */
    private static WebMap withMarkers(CommandContext<CommandSourceStack> context, boolean changing) {
        // Both the add and remove commands and the list command share this null check, so each
        // caller only has to return 0 on null.
        WebMap map = WebMap.get();
        if (map == null) {
            context.getSource().sendFailure(Component.literal(
                    "The web map is off (web-map in config/selvevel-server.properties)"));
            return null;
        }
        // Only changes need a writable file, so list passes false and still shows what was loaded
        // from an unreadable file.
        if (changing && !map.markers.writable()) {
            context.getSource().sendFailure(Component.literal(
                    "The web map's markers file (selvevel-web-markers.json in the world folder) can't be read. "
                            + "Mend or delete it, then restart"));
            return null;
        }
        return map;
    }

    private static int addMarker(CommandContext<CommandSourceStack> context) {
        WebMap map = withMarkers(context, true);
        if (map == null) return 0;
        // The greedy argument takes the rest of the line, spaces included, and stripping means "
        // Home  " becomes "Home" before the length test.
        String name = StringArgumentType.getString(context, "name").strip();
        // The marker belongs to the dimension the command source is in, taken as its identifier
        // string.
        String dimension = context.getSource().getLevel().dimension().identifier().toString();
        // The bound applies after stripping, so a name of only spaces is refused as empty.
        if (name.isEmpty() || name.length() > 48) {
            context.getSource().sendFailure(Component.literal(
                    "A marker's name is 1 to 48 characters"));
            return 0;
        }
        // Refused here so a marker can never be stored for a dimension the page would not draw.
        if (map.leftOut(dimension)) {
            context.getSource().sendFailure(Component.literal(
                    "The web map doesn't show this dimension, so it can't have a marker"));
            return 0;
        }
        // a name already in the file is moved there, not refused: the same
        // command is the way to say where something stands now.
        WebMarkers.Marker before = map.markers.named(name);
        // The 500 cap counts only new names: with 500 markers, moving an existing one still
        // succeeds.
        if (before == null && map.markers.all().size() >= 500) {
            context.getSource().sendFailure(Component.literal(
                    "The web map has 500 markers, which is the most it takes"));
            return 0;
        }
        // containing floors each coordinate, so a player at x = -0.5 is marked at block x = -1.
        BlockPos at = BlockPos.containing(context.getSource().getPosition());
        // When the name is already taken, the stored spelling is kept instead of the typed one.
        WebMarkers.Marker marker = new WebMarkers.Marker(before == null ? name : before.name(),
                dimension, at.getX(), at.getY(), at.getZ());
        // A false result means the save failed; nothing further is written or reported as done.
        if (!map.markers.put(marker, map::leftOut)) {
            context.getSource().sendFailure(Component.literal(
                    "Couldn't save the web map's markers; see the server log"));
            return 0;
        }
        // the page's markers file is written at once, and a write that fails is reported
        if (!map.markers.published()) {
            context.getSource().sendFailure(Component.literal("Saved " + marker.name()
                    + ", but the page's markers file couldn't be written, so the page shows no markers for now; see the server log"));
            // Returns 0 although the marker was saved, because the page cannot show it yet.
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal(
                (before == null ? "Marked " : "Moved ") + marker.name() + " on the web map at "
                        + at.getX() + ", " + at.getY() + ", " + at.getZ()), true);
        return 1;
    }

    private static int removeMarker(CommandContext<CommandSourceStack> context) {
        WebMap map = withMarkers(context, true);
        if (map == null) return 0;
        String name = StringArgumentType.getString(context, "name").strip();
        // The lookup uses the stripped name, the same as add, so surrounding spaces typed by the
        // player don't matter.
        WebMarkers.Marker marker = map.markers.named(name);
        if (marker == null) {
            context.getSource().sendFailure(Component.literal(
                    "The web map has no marker named " + name));
            return 0;
        }
        // Removal is saved like add, with the same leftOut test passed in.
        if (!map.markers.remove(marker, map::leftOut)) {
            context.getSource().sendFailure(Component.literal(
                    "Couldn't save the web map's markers; see the server log"));
            return 0;
        }
        // As with add, the change stands even when the page's file couldn't be written, and only
        // the report differs.
        if (!map.markers.published()) {
            context.getSource().sendFailure(Component.literal("Removed " + marker.name()
                    + ", but the page's markers file couldn't be written, so the page shows no markers for now; see the server log"));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal(
                "Took " + marker.name() + " off the web map"), true);
        return 1;
    }

    private static int listMarkers(CommandContext<CommandSourceStack> context) {
        // Passing false keeps listing possible when the markers file can't be written.
        WebMap map = withMarkers(context, false);
        if (map == null) return 0;
        List<WebMarkers.Marker> markers = map.markers.all();
        if (markers.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.literal("The web map has no markers. "
                    + "/selvevel-web marker add <name> places one where you stand"), false);
            // An empty list still counts as success and returns 1, unlike the count returned
            // below.
            return 1;
        }
        StringBuilder list = new StringBuilder("Web map markers:");
        for (WebMarkers.Marker marker : markers) {
            // Each marker goes on its own line of a single chat message, so a long list arrives as
            // one reply.
            list.append("\n").append(marker.name()).append(": ")
                    .append(marker.x()).append(", ").append(marker.y()).append(", ").append(marker.z())
                    .append(" in ").append(marker.dimension())
                    .append(map.leftOut(marker.dimension())
                            ? " (not on the page: the map doesn't show that dimension)" : "");
        }
        context.getSource().sendSuccess(() -> Component.literal(list.toString()), false);
        // The command's result is the number of markers listed.
        return markers.size();
    }
}
