package dev.selvevel.web;

import com.sun.net.httpserver.HttpExchange;

import dev.selvevel.ChunkyBorders;
import dev.selvevel.Selvevel;
import dev.selvevel.Facing;
import dev.selvevel.MapSession;
import dev.selvevel.Projection;
import dev.selvevel.ServerRules;
import dev.selvevel.Settings;
import dev.selvevel.WorldBorderOverlay;
import dev.selvevel.bake.TileKey;
import dev.selvevel.compat.ChunkyBorder;
import dev.selvevel.data.TileStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/*
 * The client half of the web map: everything the off-thread HTTP server
 * couldn't reach, read only at tick time. Starting or stopping the listener
 * when the web map setting moves happens here too.
 */
public final class ClientWebMap {
    /** How many ports to probe when the preferred one is taken. */
    private static final int PORT_TRIES = 10;

    /** How long a built tile list is reused before it is listed again. */
    private static final long LIST_MS = 1000L;

    private static @Nullable WebServer http;
    private static Settings.WebMap mode = Settings.WebMap.OFF;
    private static int port;

    /** Why the server isn't up, when it isn't and should be; shown in chat. */
    private static @Nullable Component failure;

    /** Has this world's "open the web map" reminder been shown yet. */
    private static boolean announced;

    /** What the server thread reads; set here on the client thread. */
    private static volatile @Nullable Live live;

    /** True while the server refuses anyone but this computer, so a request
     * whose Host isn't a loopback name gets a 403. */
    private static volatile boolean thisComputerOnly;

    private static byte @Nullable [] page; // the web app, read once

    private ClientWebMap() {}

    /// Live state

    /** What the server thread needs to serve the current state. */
    private record Live(
            TileStore store, String dimension, String folder,
            double sin, double cos, Facing facing,
            String player, String border) {}

    /**
     * 0 while no server is running.
     */
    public static int servingPort() {
        WebServer server = http;
        return server == null ? 0 : server.port();
    }

    /// Tick

    public static void tick(Minecraft mc) {
        // Checked every tick, so moving the setting — even mid-world, before
        // anything has been rendered — is always enough to start or stop it.
        Settings settings = Settings.get();
        // stop() resets mode to OFF, so mode and port must be copied from the settings after it.
        // Otherwise the next tick would see a change again and restart the server.
        if (settings.webMap != mode || settings.webMapPort != port) {
            stop();
            mode = settings.webMap;
            port = settings.webMapPort;
            announced = false;
            if (mode != Settings.WebMap.OFF) start();
        }

        // Null whenever the server is down, so the server thread never serves a stale world.
        live = http == null ? null : snapshot(mc);

        // Once per world: offer the link as a chat click when the server is
        // up; otherwise explain why nothing is there.
        if (mc.level == null || mc.player == null) {
            // Leaving a world re-arms the reminder for the next one.
            announced = false;
        } else if (!announced && mode != Settings.WebMap.OFF) {
            announced = true;
            Component message = http != null
                    ? Component.translatable("selvevel.web_map.ready", link(address()))
                    : failure;
            // failure can be null here, and then nothing is posted.
            if (message != null) mc.gui.hud.getChat().addClientSystemMessage(message);
        }
    }

    public static void stop() {
        if (http != null) {
            http.stop();
            http = null;
        }
        live = null;
        failure = null;
        mode = Settings.WebMap.OFF;
    }

    private static void start() {
        // Only THIS_COMPUTER binds to loopback, and only then is the Host check switched on.
        String bind = mode == Settings.WebMap.THIS_COMPUTER ? "127.0.0.1" : "";
        thisComputerOnly = mode == Settings.WebMap.THIS_COMPUTER;
        try {
            // A taken port is skipped; one more along works just as well.
            for (int i = 0; i < PORT_TRIES && http == null && port + i <= 65535; i++) {
                try {
                    http = WebServer.start(bind, port + i, ClientWebMap::serve);
                } catch (BindException ignored) {
                    // Try the next port along.
                }
            }
            if (http == null) {
                Selvevel.LOGGER.warn("Selvevel's web map found no free port from {} to {}",
                        port, port + PORT_TRIES - 1);
                failure = Component.translatable("selvevel.web_map.no_port",
                        port, port + PORT_TRIES - 1);
            } else {
                failure = null;
                Selvevel.LOGGER.info("Selvevel's web map is at {}", address());
            }
        } catch (IOException | RuntimeException | NoClassDefFoundError e) {
            // Something else went wrong, or the JDK's HTTP server is missing.
            // Leave the world alone either way.
            Selvevel.LOGGER.warn("Selvevel's web map couldn't start", e);
            // An exception with no message falls back to its own string form.
            failure = Component.translatable("selvevel.web_map.failed",
                    String.valueOf(e.getMessage() == null ? e : e.getMessage()));
        }
    }

    /** The address the server can actually be reached at: the address this
     * computer has on the network when the setting is to serve it, otherwise
     * 'localhost'. */
    public static String address() {
        // Port 0 when the server is down.
        int serving = servingPort();
        String host = mode == Settings.WebMap.NETWORK ? networkAddress() : null;
        return "http://" + (host == null ? "localhost" : host) + ":" + serving + "/";
    }

    /**
     * The address other computers on this network can reach this one at: the
     * source address of a route out past the gateway (chosen signalling nobody),
     * or — when no such route exists — the first usable site-local address.
     * Null when this computer has no address it could offer.
     */
    private static @Nullable String networkAddress() {
        try (DatagramSocket socket = new DatagramSocket()) {
            // A UDP "connect" sends nothing; it just picks the interface the
            // address would leave by.
            socket.connect(new InetSocketAddress("192.0.2.1", 9));
            InetAddress local = socket.getLocalAddress();
            // With no route, the socket reports the wildcard address; that, loopback and IPv6
            // results all fall through to the interface scan.
            if (local instanceof Inet4Address && !local.isAnyLocalAddress() && !local.isLoopbackAddress()) {
                return local.getHostAddress();
            }
        } catch (IOException | RuntimeException ignored) {
            // No route out; look for a site-local address below.
        }
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback() || network.isVirtual()) continue;
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    // The first site-local IPv4 address wins, in the order the system lists
                    // interfaces.
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Nothing reported; fall back to localhost.
        }
        // Null makes address() offer localhost instead.
        return null;
    }

    private static Component link(String address) {
        // The address doubles as a link: clicking opens it in the browser.
        ClickEvent open = new ClickEvent.OpenUrl(URI.create(address));
        return Component.literal(address).withStyle(style -> style
                .withColor(ChatFormatting.GREEN)
                .withUnderlined(true)
                .withClickEvent(open)
                .withHoverEvent(new HoverEvent.ShowText(Component.translatable("selvevel.web_map.open"))));
    }

    /// Snapshot

    private static @Nullable Live snapshot(Minecraft mc) {
        MapSession session = MapSession.get();
        Entity viewer = MapSession.viewer();
        // Without a session, viewer, level or the server's minimap permission there is no
        // snapshot. The server then answers with empty payloads and 404 tiles.
        if (session == null || viewer == null || mc.level == null || !ServerRules.minimapAllowed()) return null;
        TileStore store = session.map().savedMap();
        if (store == null) return null;

        String dimension = mc.level.dimension().identifier().toString();
        Facing facing = Projection.facing();
        // The arrow's heading on the projected map.
        double yaw = Math.toRadians(viewer.getYRot());
        // Yaw 0 faces +Z. At 90 degrees the forward vector is (-1, 0), toward -X.
        double forwardX = -Math.sin(yaw), forwardZ = Math.cos(yaw);
        // The screen-vertical part is scaled by Projection.sin() before atan2, so the arrow
        // matches the projected map rather than the flat world.
        double heading = Math.atan2(
                facing.z(forwardX, forwardZ) * Projection.sin(),
                facing.x(forwardX, forwardZ));

        // Locale.ROOT keeps '.' as the decimal separator, so the JSON stays valid in every locale.
        // %06x pads the colour to six hex digits.
        String player = String.format(Locale.ROOT,
                "{\"dimension\":\"%s\",\"name\":\"%s\","
                        + "\"x\":%.2f,\"y\":%.2f,\"z\":%.2f,\"u\":%.3f,\"v\":%.3f,"
                        + "\"heading\":%.4f,\"color\":\"#%06x\"}",
                escape(dimension), escape(viewer.getName().getString()),
                viewer.getX(), viewer.getY(), viewer.getZ(),
                Projection.u(viewer.getX(), viewer.getZ()),
                Projection.v(viewer.getX(), viewer.getY(), viewer.getZ()),
                heading, Settings.get().arrowRgb());

        // Folder name tied to the store's location, so tiles of another save
        // never match it.
        String folder = dimension.replace(':', '_').replace('/', '_')
                + "-" + Integer.toHexString(
                        store.folder().toAbsolutePath().normalize().toString().hashCode());
        return new Live(store, dimension, folder, Projection.sin(), Projection.cos(), facing,
                player, border(mc.level, viewer, dimension, facing));
    }

    /// Chunky borders

    /** How long a computed border line is reused while nothing that shapes
     * it changes. */
    private static final long BORDER_MS = 5000L;

    private static final WorldBorderOverlay GROUND = new WorldBorderOverlay();
    /**
     * These border fields are only touched from tick() on the client thread; the server thread
     * sees the result through Live.border.
     */
    private static String border = "{\"lines\":[]}";
    private static ChunkyBorder.@Nullable Shape borderShape;
    private static @Nullable String borderOf;
    private static long borderAt;

    private static String border(ClientLevel level, Entity viewer, String dimension, Facing facing) {
        // With no shape, the cache is cleared so a shape that comes back is always recomputed.
        ChunkyBorder.Shape shape = ChunkyBorders.shape(level);
        if (shape == null) {
            borderShape = null;
            border = "{\"lines\":[]}";
            return border;
        }
        // Everything that changes what is drawn, so the cache lapses the moment
        // it no longer describes it.
        String of = dimension + " " + facing.turns + " " + Projection.sin() + " " + ChunkyBorders.color();
        long now = System.currentTimeMillis();
        // Reused only while the shape, the drawing key and the 5-second window all still hold.
        if (shape.same(borderShape) && of.equals(borderOf) && now - borderAt < BORDER_MS) return border;
        borderShape = shape;
        borderOf = of;
        borderAt = now;

        // Roofed dimensions draw at the player's feet, not on the ceiling;
        // others at the ground, with sea level as the fallback height.
        boolean roofed = level.dimensionType().hasCeiling();
        float feet = (float) viewer.getY();
        // Both lambdas are queried per point; the roofed one ignores x and z.
        WebBorder.Ground ground = roofed ? (x, z) -> feet : (x, z) -> GROUND.groundAt(level, x, z);
        double[] points = WebBorder.line(shape, facing, Projection.sin(), Projection.cos(),
                ground, roofed ? feet : level.getSeaLevel());
        GROUND.forgetChunk(); // the border cached the ground; give the memory back
        border = WebBorder.json(List.of(new WebBorder.Line(dimension, ChunkyBorders.color(), points)));
        return border;
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c >= 0x20 && c <= 0x7e) out.append(c);
            else out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
        }
        return out.toString();
    }

    /// Serving

    /**
     * Runs on the server's own thread, so a slow connection can't hold up the
     * game. Everything read from game state comes from {@link #live}, set on
     * the client thread.
     */
    private static void serve(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            boolean head = method.equals("HEAD");
            if (!method.equals("GET") && !head) {
                // Anything other than GET or HEAD gets 405 with no body.
                WebServer.send(exchange, 405, "text/plain", null);
                return;
            }
            // A webpage on the user's own machine can reach this server by name
            // (DNS rebinding); in 'this computer only' mode a request whose Host
            // isn't a loopback name is refused.
            if (thisComputerOnly && !thisComputer(exchange.getRequestHeaders().getFirst("Host"))) {
                WebServer.send(exchange, 403, "text/plain", null);
                return;
            }

            String path = exchange.getRequestURI().getPath();
            // live is read once, so every part of this response comes from one snapshot even if
            // the tick replaces it meanwhile.
            Live now = live;
            // Every payload but versioned tiles changes while it's watched.
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");

            if (path.equals("/") || path.equals("/index.html")) {
                byte[] body = page();
                // 404 when the page is not in the jar.
                WebServer.send(exchange, body == null ? 404 : 200,
                        "text/html; charset=utf-8", head ? null : body);
                return;
            }
            if (path.equals("/map.json")) {
                WebServer.send(exchange, 200, "application/json",
                        head ? null : mapJson(now).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("/player.json")) {
                WebServer.send(exchange, 200, "application/json",
                        head ? null : (now == null ? "{}" : now.player()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("/border.json")) {
                WebServer.send(exchange, 200, "application/json",
                        head ? null : (now == null ? "{\"lines\":[]}" : now.border()).getBytes(StandardCharsets.UTF_8));
                return;
            }

            byte[] tile = now == null ? null : tile(now, path);
            if (tile != null) {
                // A tile asked for with ?v= names one fixed version, so it can
                // be cached for good; without it, it must be re-checked.
                String query = exchange.getRequestURI().getRawQuery();
                exchange.getResponseHeaders().set("Cache-Control",
                        query != null && query.startsWith("v=") ? "private, max-age=31536000, immutable" : "no-cache");
                WebServer.send(exchange, 200, "image/jpeg", head ? null : tile);
            } else {
                WebServer.send(exchange, 404, "text/plain", null);
            }
        } catch (IOException | RuntimeException ignored) {
            // A dropped connection mid-write, or an unlucky request; nothing
            // worth waking the user's game for.
        } finally {
            // Closed on every path, including errors and early returns.
            exchange.close();
        }
    }

    /** Whether a Host header names this computer — the loopback check that turns
     * away DNS-rebinding requests. Only consulted in 'this computer only' mode. */
    private static boolean thisComputer(@Nullable String host) {
        // A request with no Host header is never counted as this computer.
        if (host == null) return false;
        String name = host.trim().toLowerCase(Locale.ROOT);
        // "[::1]:8080" keeps "[::1]", and a bracket with no closing ']' is kept whole. Otherwise
        // everything after the last colon goes: "localhost:8080" becomes "localhost", while an
        // unbracketed "::1" becomes ":" and is refused.
        if (name.startsWith("[")) {
            int end = name.indexOf(']');
            name = end < 0 ? name : name.substring(0, end + 1);
        } else if (name.lastIndexOf(':') >= 0) {
            name = name.substring(0, name.lastIndexOf(':'));
        }
        return name.equals("localhost") || name.equals("127.0.0.1") || name.equals("[::1]");
    }

    /** The web app, read out of the mod's own jar once. */
    private static byte @Nullable [] page() throws IOException {
        // A missing resource leaves page null, so it is looked up again on every request.
        if (page == null) {
            try (InputStream in = ClientWebMap.class.getResourceAsStream("/selvevel/web/index.html")) {
                page = in == null ? null : in.readAllBytes();
            }
        }
        return page;
    }

    private static byte @Nullable [] tile(Live now, String path) throws IOException {
        // e.g. /minecraft_overworld-1a2b3c4d/7/3_-1.jpg
        String[] parts = path.substring(1).split("/");
        if (parts.length != 3 || !parts[0].equals(now.folder())
                || !parts[2].endsWith(".jpg")) {
            return null;
        }
        String name = parts[2].substring(0, parts[2].length() - 4);
        int split = name.indexOf('_');
        int[] pixels;
        try {
            int zoom = Integer.parseInt(parts[1]);
            // split < 1 refuses a name with no underscore or a leading one. Zooms 0 to 11 match
            // the twelve levels tiles() lists.
            if (split < 1 || zoom < 0 || zoom > 11) return null;
            pixels = now.store().read(new TileKey(Integer.MIN_VALUE,
                    Integer.parseInt(name.substring(0, split)), Integer.parseInt(name.substring(split + 1)), zoom));
        } catch (NumberFormatException e) {
            return null;
        }
        // Encoded anew on every request; only the tile list is cached.
        return pixels == null ? null : WebTiles.jpeg(pixels);
    }

    private static final int PAGE_LEVELS = 6;

    /** At most this many tiles make a deep level count as nearly empty. */
    private static final int FEW_TILES = 4;

    /**
     * tiles() can run on several server threads at once; the listed* fields are only touched while
     * holding this lock.
     */
    private static final Object LIST_LOCK = new Object();
    private static @Nullable TileStore listedStore;
    private static long listedAt;
    private static String listed = "";

    private static String mapJson(@Nullable Live now) {
        StringBuilder json = new StringBuilder();
        json.append("{\"tileUnits\":").append(128)
            .append(",\"tilePixels\":").append(512)
            .append(",\"sin\":").append(String.format(Locale.ROOT, "%.6f", now == null ? Projection.sin() : now.sin()))
            .append(",\"cos\":").append(String.format(Locale.ROOT, "%.6f", now == null ? Projection.cos() : now.cos()))
            .append(",\"background\":\"#").append(String.format(Locale.ROOT, "%06x", 0x15171c)).append('"')
            .append(",\"updated\":").append(System.currentTimeMillis())
            .append(",\"live\":true")
            .append(",\"facing\":").append(now == null ? 0 : now.facing().turns)
            .append(",\"dimensions\":[");
        // Without live state, dimensions stays an empty array.
        if (now != null) {
            // The tile list closes the dimension's object itself.
            json.append("{\"id\":\"").append(escape(now.dimension())).append('"')
                .append(",\"folder\":\"").append(escape(now.folder())).append('"')
                .append(',').append(tiles(now.store()));
        }
        return json.append("]}").toString();
    }

    /** The tile list, shaped as the page reads it, rebuilt at most once every
     * {@link #LIST_MS} for the same store. */
    private static String tiles(TileStore store) {
        synchronized (LIST_LOCK) {
            long time = System.currentTimeMillis();
            // The cache is keyed on the store's identity, so switching saves rebuilds at once
            // rather than after LIST_MS.
            if (store == listedStore && time - listedAt < LIST_MS) return listed;

            // Twelve levels, 0 to 11, matching the zoom range tile() accepts.
            StringBuilder[] levels = new StringBuilder[12];
            int zoomLevels = 1, enough = 11;
            for (int lod = 0; lod <= 11; lod++) {
                StringBuilder level = levels[lod] = new StringBuilder();
                Map<TileKey, Long> saved = store.savedTimes(lod);

                // From the deeper levels on, the first one with only a few
                // tiles is the last level offered to the page.
                if (lod >= PAGE_LEVELS - 1 && lod < enough && saved.size() <= FEW_TILES) {
                    enough = lod;
                }

                for (Map.Entry<TileKey, Long> tile : saved.entrySet()) {
                    // Each tile is a flat triple: u, v and saved time.
                    if (level.length() > 0) level.append(',');
                    level.append(tile.getKey().tileU()).append(',')
                            .append(tile.getKey().tileV()).append(',')
                            .append(tile.getValue());
                }
                // zoomLevels ends one past the deepest non-empty level within the cap. Empty
                // levels below it are still sent, as [].
                if (level.length() > 0 && lod <= enough) zoomLevels = lod + 1;
            }

            // 'versions': each tile carries its saved time, so ?v= changes
            // when the tile does.
            StringBuilder json = new StringBuilder("\"zoomLevels\":").append(zoomLevels)
                    .append(",\"versions\":true,\"tiles\":[");
            for (int lod = 0; lod < zoomLevels; lod++) {
                json.append(lod > 0 ? "," : "").append('[').append(levels[lod]).append(']');
            }
            listed = json.append("]}").toString();
            listedStore = store;
            listedAt = time;
            return listed;
        }
    }
}
