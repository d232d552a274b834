// Stand-in for Chunky's mod: the selection (centre, radius, shape) of each world, set by command.
package org.popcraft.chunky;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.popcraft.chunky.shape.Circle;
import org.popcraft.chunky.shape.Shape;
import org.popcraft.chunky.shape.Square;

/** Commands: {@code /chunky center X Z}, {@code /chunky radius R} and {@code /chunky shape square|circle}, for the player's world. */
@Mod("chunky")
public final class Chunky {
    private static final Map<String, Selection> SELECTIONS = new ConcurrentHashMap<>(); // by world

    /** A world's selection; Chunky starts each at 0 0, radius 500, square. */
    public record Selection(double centerX, double centerZ, double radius, String shape) {
        public Shape toShape() {
            return shape.equals("circle") ? new Circle(centerX, centerZ, radius) : new Square(centerX, centerZ, radius);
        }
    }

    public Chunky() {
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, event -> register(event.getDispatcher()));
    }

    /** The Fabric entrypoint. */
    public static final class Fabric implements ModInitializer {
        @Override
        public void onInitialize() {
            CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> register(dispatcher));
        }
    }

    public static Selection selection(String world) {
        return SELECTIONS.getOrDefault(world, new Selection(0, 0, 500, "square"));
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("chunky")
                .then(Commands.literal("center").then(Commands.argument("x", IntegerArgumentType.integer())
                        .then(Commands.argument("z", IntegerArgumentType.integer()).executes(context -> set(context, "center")))))
                .then(Commands.literal("radius").then(Commands.argument("radius", IntegerArgumentType.integer(1))
                        .executes(context -> set(context, "radius"))))
                .then(Commands.literal("shape").then(Commands.argument("shape", StringArgumentType.word())
                        .executes(context -> set(context, "shape")))));
    }

    private static int set(CommandContext<CommandSourceStack> context, String what) {
        String world = context.getSource().getLevel().dimension().identifier().toString();
        Selection old = selection(world);
        Selection now = switch (what) {
            case "center" -> new Selection(IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "z"), old.radius(), old.shape());
            case "radius" -> new Selection(old.centerX(), old.centerZ(), IntegerArgumentType.getInteger(context, "radius"), old.shape());
            default -> new Selection(old.centerX(), old.centerZ(), old.radius(), StringArgumentType.getString(context, "shape"));
        };
        // Only square and circle pass this check, and any other shape is turned down here; Chunky
        // itself also offers further shapes, such as diamond and ellipse.
        if (!now.shape().equals("square") && !now.shape().equals("circle")) {
            context.getSource().sendFailure(Component.literal("Shapes: square, circle"));
            return 0;
        }
        SELECTIONS.put(world, now);
        context.getSource().sendSuccess(() -> Component.literal("Selection of " + world + ": " + now.shape() + " at "
                + (int) now.centerX() + " " + (int) now.centerZ() + ", radius " + (int) now.radius()), false);
        return 1;
    }
}
