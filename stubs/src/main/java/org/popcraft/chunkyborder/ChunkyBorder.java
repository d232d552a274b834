// Stand-in for Chunky Border's org.popcraft.chunkyborder.ChunkyBorder: the server's borders, made from Chunky's
// selection by command and sent to the players on the chunky:border channel.
package org.popcraft.chunkyborder;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;
import org.popcraft.chunky.Chunky;
import org.popcraft.chunky.shape.AbstractEllipse;
import org.popcraft.chunky.shape.AbstractPolygon;
import org.popcraft.chunky.shape.Shape;
import org.popcraft.chunky.util.Vector2;

/** Commands: {@code /chunky border add} (the selection of the player's world) and {@code /chunky border remove}. */
public final class ChunkyBorder {
    /**
     * Borders live only in this map, and nothing in this stub stops players at a border; Chunky
     * Border itself keeps players inside the border of their world.
     */
    private final Map<String, BorderData> borders = new ConcurrentHashMap<>(); // by world

    ChunkyBorder() {
        ChunkyBorderProvider.register(this);
    }

    public Optional<BorderData> getBorder(String world) {
        return Optional.ofNullable(borders.get(world));
    }

    void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("chunky").then(Commands.literal("border")
                .then(Commands.literal("add").executes(context -> set(context, true)))
                .then(Commands.literal("remove").executes(context -> set(context, false)))));
    }

    private int set(CommandContext<CommandSourceStack> context, boolean add) {
        String world = context.getSource().getLevel().dimension().identifier().toString();
        if (add) borders.put(world, new BorderData(Chunky.selection(world).toShape()));
        else borders.remove(world);
        send(context.getSource().getLevel().getServer(), world);
        context.getSource().sendSuccess(() -> Component.literal((add ? "Added a border to " : "Removed the border of ") + world), false);
        return 1;
    }

    /** Sends every border to a player who joined. */
    void joined(ServerPlayer player) {
        for (String world : borders.keySet()) ServerPlayNetworking.send(player, new ChunkyBorderFabricClient.BorderPayload(message(world)));
    }

    private void send(MinecraftServer server, String world) {
        byte[] message = message(world);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ServerPlayNetworking.send(player, new ChunkyBorderFabricClient.BorderPayload(message));
        }
    }

    // The channel's message: version 0, the world, then kind 1 (corners), 2 (ellipse) or 0 (no border).
    private byte[] message(String world) {
        BorderData data = borders.get(world);
        @Nullable Shape shape = data == null ? null : data.getBorder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(0);
            out.writeUTF(world);
            if (shape instanceof AbstractPolygon polygon) {
                out.writeByte(1);
                out.writeInt(polygon.points().size());
                for (Vector2 point : polygon.points()) {
                    out.writeDouble(point.getX());
                    out.writeDouble(point.getZ());
                }
            } else if (shape instanceof AbstractEllipse ellipse) {
                out.writeByte(2);
                out.writeDouble(ellipse.center().getX());
                out.writeDouble(ellipse.center().getZ());
                out.writeDouble(ellipse.radii().getX());
                out.writeDouble(ellipse.radii().getZ());
            } else {
                out.writeByte(0);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
