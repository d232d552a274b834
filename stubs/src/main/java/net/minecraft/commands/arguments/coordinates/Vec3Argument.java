// Stand-in for the host class net.minecraft.commands.arguments.coordinates.Vec3Argument.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/**
 * Three coordinates, each a number or {@code ~} (with an offset) from the source's own; whole x and z
 * numbers name the block's centre when centre-corrected.
 */
public final class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    private final boolean centerCorrect;

    private Vec3Argument(boolean centerCorrect) {
        this.centerCorrect = centerCorrect;
    }

    public static Vec3Argument vec3() {
        return vec3(true);
    }

    public static Vec3Argument vec3(boolean centerCorrect) {
        return new Vec3Argument(centerCorrect);
    }

    /** Each value with whether it is relative to the source. */
    public record Coordinates(double[] values, boolean[] relative) {
        public Vec3 getPosition(Vec3 from) {
            return new Vec3(values[0] + (relative[0] ? from.x : 0), values[1] + (relative[1] ? from.y : 0),
                    values[2] + (relative[2] ? from.z : 0));
        }
    }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getPosition(context.getSource().getPosition());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        Coordinates read = read(reader, 3);
        for (int i = 0; i < 3; i += 2) {
            // A whole value written with a point also gains 0.5, so 5.0 gives 5.5; the game adds
            // it only when the number is written without a point.
            if (centerCorrect && !read.relative()[i] && read.values()[i] == Math.floor(read.values()[i])) read.values()[i] += 0.5;
        }
        return read;
    }

    /** Reads n space-separated coordinates. */
    static Coordinates read(StringReader reader, int n) throws CommandSyntaxException {
        double[] values = new double[n];
        boolean[] relative = new boolean[n];
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw CommandSyntaxException.create("Incomplete (expected " + n + " coordinates)", reader);
                reader.skip();
            }
            // Only ~ is read here; the game also takes ^ for coordinates local to the source's
            // facing.
            relative[i] = reader.canRead() && reader.peek() == '~';
            if (relative[i]) reader.skip();
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            String number = reader.getString().substring(start, reader.getCursor());
            if (number.isEmpty() && relative[i]) continue;
            try {
                values[i] = Double.parseDouble(number);
            } catch (NumberFormatException e) {
                reader.setCursor(start);
                throw CommandSyntaxException.create("Expected a coordinate", reader);
            }
        }
        return new Coordinates(values, relative);
    }
}
