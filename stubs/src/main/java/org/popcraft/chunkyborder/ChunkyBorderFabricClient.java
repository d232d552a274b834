// Stand-in for Chunky Border's client, org.popcraft.chunkyborder.ChunkyBorderFabricClient: the borders heard on the
// chunky:border channel, by world.
package org.popcraft.chunkyborder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.popcraft.chunkyborder.shape.BorderShape;
import org.popcraft.chunkyborder.shape.EllipseBorderShape;
import org.popcraft.chunkyborder.shape.PolygonBorderShape;

public final class ChunkyBorderFabricClient implements ClientModInitializer {
    private static final Map<Identifier, BorderShape> BORDERS = new ConcurrentHashMap<>();

    public static @Nullable BorderShape getBorderShape(Identifier world) {
        return BORDERS.get(world);
    }

    /** The bytes of a message on chunky:border. */
    public record BorderPayload(byte[] bytes) implements CustomPacketPayload {
        public static final Type<BorderPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("chunky", "border"));
        public static final StreamCodec<FriendlyByteBuf, BorderPayload> CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeBytes(payload.bytes()),
                buf -> {
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.readBytes(bytes);
                    return new BorderPayload(bytes);
                });

        @Override
        public Type<BorderPayload> type() {
            return TYPE;
        }
    }

    /** The payload type, registered by the add-on's common part. */
    static void registerType() {
        PayloadTypeRegistry.clientboundPlay().register(BorderPayload.TYPE, BorderPayload.CODEC);
    }

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(BorderPayload.TYPE, (payload, context) -> receive(payload.bytes()));
    }

    private static void receive(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != 0) return;
            Identifier world = Identifier.parse(in.readUTF());
            byte kind = in.readByte();
            if (kind == 1) {
                double[] xs = new double[in.readInt()];
                double[] zs = new double[xs.length];
                for (int i = 0; i < xs.length; i++) {
                    xs[i] = in.readDouble();
                    zs[i] = in.readDouble();
                }
                BORDERS.put(world, new PolygonBorderShape(xs, zs));
            } else if (kind == 2) {
                BORDERS.put(world, new EllipseBorderShape(in.readDouble(), in.readDouble(), in.readDouble(), in.readDouble()));
            } else {
                BORDERS.remove(world);
            }
        } catch (IOException e) {
            // a message that doesn't read is dropped
        }
    }
}
