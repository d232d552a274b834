package dev.selvevel.web;

import dev.selvevel.Selvevel;
import dev.selvevel.Facing;
import dev.selvevel.Projection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Watches the game for the web map's live overlay: where the shown players
 * are, once a second, as {@code /players.json} serves it. Positions are read
 * on the server thread and the result kept here, so a request for it never
 * waits on the game.
 */
final class WebPlayers {
    static final String PATH = "/players.json";
    /** Served when there is nothing to show: before the first reading, once
     *  the reading is stale, or after stopping. */
    static final String NONE = "{\"players\":[]}";
    /** One reading a second. */
    private static final long EVERY_MS = 1000;
    /** A reading older than this is no reading, so the page doesn't keep
     *  showing players frozen where they last were. */
    private static final long STALE_MS = 15_000;

    private final MinecraftServer server;
    private final Predicate<ServerLevel> leftOut;
    private final Thread thread;
    private volatile boolean stopping;
    /** The JSON to serve, replaced whole with each reading. */
    private volatile String json = NONE;
    /** When the last reading came, in {@link System#nanoTime()}; 0 before
     *  the first. */
    private volatile long answered;

    WebPlayers(MinecraftServer server, Predicate<ServerLevel> leftOut) {
        this.server = server;
        this.leftOut = leftOut;
        this.thread = new Thread(this::run, "Selvevel web map players");
        // Daemon, so this loop never keeps the JVM from exiting.
        this.thread.setDaemon(true);
    }

    void start() {
        thread.start();
    }

    void stop() {
        stopping = true;
        // Cleared at once, so json() serves NONE even before the thread notices.
        json = NONE;
        thread.interrupt();
    }

    /** What to serve now: the last reading, or {@link #NONE} once it's older
     *  than {@link #STALE_MS}. */
    String json() {
        var answered = this.answered;
        // 15_000 ms is 15_000_000_000 ns. The difference of two nanoTime values is compared, as
        // that clock only supports differences.
        return !stopping && answered != 0 && System.nanoTime() - answered <= STALE_MS * 1_000_000 ? json : NONE;
    }

    private void run() {
        // Warn once only, so a failure every second doesn't flood the log.
        boolean warned = false;
        // The question put to the server thread, kept across a timeout.
        CompletableFuture<String> asked = null;
        while (!stopping) {
            try {
                Thread.sleep(EVERY_MS);
                // At most one question is in flight. After a timeout the same future is waited on
                // again, rather than queueing another task on the server thread each second.
                if (asked == null) {
                    var look = new CompletableFuture<String>();
                    asked = look;
                    server.execute(() -> {
                        try {
                            look.complete(collect());
                        } catch (RuntimeException e) {
                            look.completeExceptionally(e);
                        }
                    });
                }
                // One loop is a 1 s sleep plus up to 1 s of waiting, so a busy server stretches
                // the gap to about 2 s. After STALE_MS with no answer, json() gives NONE.
                var now = asked.get(EVERY_MS, TimeUnit.MILLISECONDS);
                asked = null;
                // A reading that lands after stop() must not bring back a player list.
                if (!stopping) {
                    json = now;
                    // 0 is kept for "never", so a reading stamped 0 is moved to 1.
                    var stamp = System.nanoTime();
                    answered = stamp == 0 ? 1 : stamp; // 0 is "never"
                }
            } catch (InterruptedException e) {
                return; // stop()
            } catch (TimeoutException e) {
                // The server is busy; the question stays in flight and is
                // waited on again next time.
            } catch (ExecutionException e) {
                // A failed question is dropped, and a fresh one is asked next time.
                asked = null;
                if (!warned) {
                    warned = true;
                    // The cause is the RuntimeException thrown by collect().
                    Selvevel.LOGGER.warn("The web map couldn't read where players are", e.getCause());
                }
            }
        }
    }

    /** Server thread: the shown players, as JSON. */
    private String collect() {
        var shown = new ArrayList<ServerPlayer>();
        for (var player : this.server.getPlayerList().getPlayers()) {
            // The pattern both checks the level's type and binds it for leftOut.
            if (player.isAlive() && !player.isSpectator() && !player.isInvisible()
                    && !player.isShiftKeyDown()
                    && player.level() instanceof ServerLevel level && !leftOut.test(level)) {
                shown.add(player);
            }
        }
        // Sorted by name, so the list keeps one order between readings.
        shown.sort(Comparator.comparing(Player::getScoreboardName));

        var facing = Projection.facing();
        var json = new StringBuilder("{\"players\":[");
        for (int i = 0; i < shown.size(); i++) {
            var player = shown.get(i);
            // Yaw 0 looks along +Z; the look direction is turned into the
            // map's projection to give the heading drawn on the page.
            var yaw = Math.toRadians(player.getYRot());
            // Worked: yaw 0 gives a look of (0, 1), along +Z; yaw 90 gives (-1, 0), along -X.
            double lookX = -Math.sin(yaw), lookZ = Math.cos(yaw);
            // atan2 gives the heading in radians, from -π to π.
            double heading = Math.atan2(facing.z(lookX, lookZ) * Projection.sin(), facing.x(lookX, lookZ));
            // Locale.ROOT keeps a dot as the decimal mark, as JSON needs.
            json.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT,
                    "{\"name\":\"%s\",\"dimension\":\"%s\",\"x\":%d,\"y\":%d,\"z\":%d,\"u\":%.1f,\"v\":%.1f,\"heading\":%.2f}",
                    escape(player.getScoreboardName()),
                    escape(player.level().dimension().identifier().toString()),
                    player.blockPosition().getX(), player.blockPosition().getY(), player.blockPosition().getZ(),
                    Projection.u(player.getX(), player.getZ()), Projection.v(player.getX(), player.getY(), player.getZ()),
                    heading));
        }
        return json.append("]}").toString();
    }

    /** The inside of a JSON string literal: quotes and backslashes escaped,
     *  anything outside printable ASCII as a {@code \\u} escape. */
    private static String escape(String text) {
        var out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
