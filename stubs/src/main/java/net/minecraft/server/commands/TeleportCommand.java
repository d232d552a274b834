// Stand-in for the host class net.minecraft.server.commands.TeleportCommand.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.RotationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** {@code teleport} (and {@code tp}): [targets] x y z [yaw pitch], in the source's level. */
public final class TeleportCommand {
    private TeleportCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(command("teleport"));
        dispatcher.register(command("tp"));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> command(String name) {
        // Only coordinate forms are registered: the game's teleport also takes a destination
        // entity or a facing clause, which fail to parse here.
        return Commands.literal(name).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("location", Vec3Argument.vec3()).executes(c -> teleport(c.getSource(),
                        List.of(self(c.getSource())), Vec3Argument.getVec3(c, "location"), null)))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("location", Vec3Argument.vec3()).executes(c -> teleport(c.getSource(),
                                EntityArgument.getEntities(c, "targets"), Vec3Argument.getVec3(c, "location"), null))
                                .then(Commands.argument("rotation", RotationArgument.rotation()).executes(c -> teleport(c.getSource(),
                                        EntityArgument.getEntities(c, "targets"), Vec3Argument.getVec3(c, "location"),
                                        RotationArgument.getRotation(c, "rotation"))))));
    }

    private static Entity self(CommandSourceStack source) throws CommandSyntaxException {
        if (source.getEntity() == null) throw new CommandSyntaxException("An entity is required to run this command here");
        return source.getEntity();
    }

    private static int teleport(CommandSourceStack source, List<Entity> targets, Vec3 to, float @Nullable [] rotation) {
        ServerLevel level = source.getLevel();
        // Targets are moved without the game's check that the position lies within the world's
        // bounds.
        for (Entity entity : targets) {
            float yRot = rotation == null ? entity.getYRot() : rotation[0];
            float xRot = rotation == null ? entity.getXRot() : rotation[1];
            if (entity instanceof ServerPlayer player) {
                player.teleportTo(level, to.x, to.y, to.z, yRot, xRot);
                continue;
            }
            if (entity.level() != level) {
                entity.level().removeEntity(entity);
                level.addFreshEntity(entity);
            }
            entity.snapTo(to.x, to.y, to.z, yRot, xRot);
        }
        String who = targets.size() == 1 ? targets.getFirst().getName().getString() : targets.size() + " entities";
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "Teleported %s to %.6f, %.6f, %.6f", who, to.x, to.y, to.z)), true);
        return targets.size();
    }
}
