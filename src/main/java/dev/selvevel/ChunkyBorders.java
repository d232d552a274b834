package dev.selvevel;

import dev.selvevel.compat.ChunkyBorder;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The border that Chunky Border keeps.
 *
 * <p>When the add-on is installed, its client is asked for the border by
 * reflection; otherwise the border is heard on its channel.
 */
public final class ChunkyBorders {
    /** The add-on's mod id. */
    private static final String MOD = "chunkyborder";

    /** The channel the border is sent on. */
    public static final Identifier CHANNEL = Identifier.fromNamespaceAndPath("chunky", "border");

    /** The latest border heard per dimension, in a concurrent map. */
    private static final Map<String, ChunkyBorder.Shape> HEARD = new ConcurrentHashMap<>();

    /** The most dimensions whose borders are remembered at once. */
    private static final int MAX_DIMENSIONS = 256;

    /** Whether the add-on has been looked for, found or not. */
    private static boolean looked;

    /**
     * Both stay null when the add-on's classes or methods cannot be found. The shape is then null,
     * and the colour falls back to the default.
     */
    private static @Nullable Method clientShape;
    private static @Nullable Method clientColor;

    /** The raw shape last read, so it is only converted again when it changes. */
    private static @Nullable Object lastRaw;
    private static ChunkyBorder.@Nullable Shape lastShape;

    private ChunkyBorders() {}

    /** The border to draw in {@code level}: the add-on's if it is installed, else the one heard. */
    public static ChunkyBorder.@Nullable Shape shape(ClientLevel level) {
        Identifier dimension = level.dimension().identifier();

        // Without the add-on, borders heard on the channel are keyed by the dimension identifier's
        // string form.
        if (!addOnInstalled()) {
            return HEARD.get(dimension.toString());
        }

        var method = clientShape;

        if (method == null) {
            return null;
        }

        try {
            Object raw = method.invoke(null, dimension);

            // This is an identity test. The raw shape is converted again only when the add-on
            // hands back a different object.
            if (raw != lastRaw) {
                lastRaw = raw;
                lastShape = ChunkyBorder.ofClientShape(raw);
            }

            return lastShape;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** The border's 24-bit colour: the add-on's if it can be read, else a default. */
    public static int color() {
        var method = clientColor;

        if (method != null) {
            try {
                // Bits above 24 are masked off, so any alpha or sign bits the add-on returns are
                // dropped.
                return ((Number) method.invoke(null)).intValue() & 0xFFFFFF;
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Falls through to the default colour.
            }
        }

        return 2138367;
    }

    /** Forgets what was heard. */
    public static void clear() {
        HEARD.clear();
    }

    /** What has been heard and not been forgotten, for tests. */
    public static Map<String, ChunkyBorder.Shape> heardForTests() {
        return Map.copyOf(HEARD);
    }

    /**
     * Whether Chunky Border is installed. The first call also looks for its
     * client's methods.
     */
    public static boolean addOnInstalled() {
        // The reflective lookup runs at most once. The installed check itself is asked of the
        // loader on every call.
        if (!looked) {
            looked = true;

            if (modLoaded()) {
                findClient();
            }
        }

        return modLoaded();
    }

    private static void findClient() {
        // Looked up by name: the add-on is not on the compile classpath.
        String main = "org.popcraft." + MOD + ".ChunkyBorderFabricClient";

        try {
            var loader = ChunkyBorders.class.getClassLoader();

            // The class is looked up without being initialized, so finding the method runs none of
            // the add-on's static code.
            clientShape = Class.forName(main, false, loader)
                    .getMethod("getBorderShape", Identifier.class);

            // The colour is looked up separately, so missing it still leaves the shape readable.
            try {
                clientColor = Class.forName("org.popcraft.chunkyborder.util.BorderColor", false, loader)
                        .getMethod("getColor");
            } catch (ReflectiveOperationException e) {
                // Without it the default colour is used.
            }

            Selvevel.LOGGER.info("Chunky Border is installed: the map shows the border its client keeps");
        } catch (ReflectiveOperationException | LinkageError e) {
            Selvevel.LOGGER.warn("Chunky Border is installed, but not as Selvevel knows it, so the map can't show "
                    + "its border", e);
        }
    }

    private static boolean modLoaded() {
        return FabricLoader.getInstance().isModLoaded(MOD);
    }

    /**
     * Remembers what a heard border says of one dimension; a message without a
     * shape forgets that dimension's border.
     */
    static void receive(byte[] bytes) {
        var message = ChunkyBorder.read(bytes);

        if (message == null) {
            return;
        }

        if (message.shape() == null) {
            HEARD.remove(message.dimension());

            return;
        }

        // The map holds at most MAX_DIMENSIONS entries. A dimension already held can always be
        // updated, but a new one is dropped once the cap is reached.
        if (HEARD.size() < MAX_DIMENSIONS || HEARD.containsKey(message.dimension())) {
            HEARD.put(message.dimension(), message.shape());
        }
    }

    /** The raw bytes of a message on the border channel. */
    public record Payload(byte[] bytes) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(CHANNEL);

        /**
         * The bytes are written with no length prefix, so decoding takes everything left in the
         * buffer as the message.
         */
        public static final StreamCodec<FriendlyByteBuf, Payload> CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeBytes(payload.bytes()),
                buf -> {
                    var bytes = new byte[buf.readableBytes()];

                    buf.readBytes(bytes);

                    return new Payload(bytes);
                });

        @Override
        public Type<Payload> type() {
            return TYPE;
        }
    }

    /**
     * Listens on the border channel, unless the add-on is installed and its
     * client is read instead.
     */
    public static void register() {
        // With the add-on installed, the border is read from its client, so no receiver is
        // registered for the channel.
        if (addOnInstalled()) {
            return;
        }

        try {
            PayloadTypeRegistry.clientboundPlay().register(Payload.TYPE, Payload.CODEC);
        } catch (IllegalArgumentException e) {
            // Another mod has registered this channel already.
            Selvevel.LOGGER.info("Another mod has {}, so Selvevel doesn't show Chunky Border's border", CHANNEL);

            return;
        }

        ClientPlayNetworking.registerGlobalReceiver(Payload.TYPE,
                ((payload, context) -> receive(payload.bytes())));

        Selvevel.LOGGER.info("Selvevel listens on {} for Chunky Border's border", CHANNEL);
    }
}
