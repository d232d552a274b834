// Stand-in for the host class net.minecraft.commands.arguments.coordinates.RotationArgument.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;

/** A facing: yaw then pitch, each a number or {@code ~} (with an offset) from the source's own. */
public final class RotationArgument implements ArgumentType<Vec3Argument.Coordinates> {
    public static RotationArgument rotation() {
        return new RotationArgument();
    }

    @Override
    public Vec3Argument.Coordinates parse(StringReader reader) throws CommandSyntaxException {
        return Vec3Argument.read(reader, 2);
    }

    /** Yaw and pitch. */
    public static float[] getRotation(CommandContext<CommandSourceStack> context, String name) {
        Vec3Argument.Coordinates read = context.getArgument(name, Vec3Argument.Coordinates.class);
        Entity entity = context.getSource().getEntity();
        return new float[] {(float) read.values()[0] + (read.relative()[0] && entity != null ? entity.getYRot() : 0),
                (float) read.values()[1] + (read.relative()[1] && entity != null ? entity.getXRot() : 0)};
    }
}
