package dev.selvevel.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import dev.selvevel.Selvevel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

/**
 * The web map's own web server: serves the files of the web folder, read
 * only, plus the live players and claims, which never come from a file.
 *
 * <p>The JDK's HTTP server on two daemon threads.
 */
final class WebServer {
    private final HttpServer server;
    private final ExecutorService workers;

    private WebServer(HttpServer server, ExecutorService workers) {
        this.server = server;
        this.workers = workers;
    }

    /** Starts serving {@code folder} on {@code port}, on every address or,
     *  if {@code bind} isn't empty, only that one. {@code players} and
     *  {@code claims} answer {@code /players.json} and {@code /claims.json}
     *  (null: not served); {@code markers} says whether {@code markers.json}
     *  is served. Null when it can't start: a busy port, or a Java without
     *  the built-in server. */
    static @Nullable WebServer start(Path folder, String bind, int port,
            Predicate<String> folderNames,
            @Nullable Supplier<String> players, @Nullable UnaryOperator<@Nullable String> claims,
            BooleanSupplier markers) {
        try {
            // Normalized once, so the startsWith checks in serve() compare normalized paths on
            // both sides.
            var root = folder.toAbsolutePath().normalize();
            return start(bind, port,
                    exchange -> serve(root, folderNames, players, claims, markers, exchange));
        } catch (IOException | RuntimeException e) {
            Selvevel.LOGGER.warn("Selvevel's web map can't serve on port {} ({}); set web-map-port to a free one, or 0 to serve the folder yourself", port, e.toString());
            return null;
        } catch (NoClassDefFoundError e) {
            // com.sun.net.httpserver isn't in this Java.
            Selvevel.LOGGER.warn("This Java has no built-in web server; serve {} with one of your own", folder);
            return null;
        }
    }

    /** Starts a server answering every request with {@code handler}. */
    static WebServer start(String bind, int port, HttpHandler handler) throws IOException {
        // Without bind, this is the wildcard address; a host name in bind is looked up here.
        var interlocutor = bind.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(bind, port);
        // 64 is the backlog: connections waiting to be accepted.
        var server = HttpServer.create(interlocutor, 64);
        server.createContext("/", handler);
        // Two threads, so at most two requests are answered at once and the rest wait.
        var workers = Executors.newFixedThreadPool(2, task -> {
            var thread = new Thread(task, "Selvevel web map server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(workers);
        server.start();
        return new WebServer(server, workers);
    }

    /**
     * The port actually bound, which differs from the one asked for when that was 0.
     */
    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        // At once: requests in flight are cut off.
        server.stop(0);
        // Stops the worker threads too, interrupting any that are still running.
        workers.shutdownNow();
    }

    private static void serve(Path root, Predicate<String> folderHidden,
            @Nullable Supplier<String> players, @Nullable UnaryOperator<@Nullable String> claims,
            BooleanSupplier markers,
            HttpExchange exchange) throws IOException {
        // Closes the exchange on every path, including the early returns and the catch at the end.
        try (exchange) {
            var method = exchange.getRequestMethod();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                send(exchange, 405, "text/plain", null);
                return;
            }
            // getPath() is decoded, so "%2e%2e" arrives as ".." and is handled by normalize()
            // below.
            var target = exchange.getRequestURI().getPath();
            if (target.equals("/") || target.isEmpty()) {
                target = "/index.html";
            }
            // The live players, from the game and never the disk; never cached.
            if (target.equals(WebPlayers.PATH)) {
                if (players == null) {
                    send(exchange, 404, "text/plain", null);
                    return;
                }
                exchange.getResponseHeaders().set("Cache-Control", "no-store");
                send(exchange, 200, "application/json",
                        "HEAD".equals(method) ? null : players.get().getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The land claims, from the game and never the disk; a query
            // starting with "since=" passes on what the page already has.
            if (target.equals("/claims.json")) {
                if (claims == null) {
                    send(exchange, 404, "text/plain", null);
                    return;
                }
                exchange.getResponseHeaders().set("Cache-Control", "no-store");
                var query = exchange.getRequestURI().getRawQuery();
                // 6 is the length of "since=". The raw query is passed on undecoded, with anything
                // after it, such as "&x=1", included.
                var since = query != null && query.startsWith("since=") ? query.substring(6) : null;
                var page = claims.apply(since);
                if (page == null) {
                    // -1 means no body and no Content-Length.
                    exchange.sendResponseHeaders(204, -1); // Nothing new: the page keeps what it has.
                    return;
                }
                send(exchange, 200, "application/json",
                        "HEAD".equals(method) ? null : page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Dropping the leading slash makes the path relative to root. normalize() folds "..",
            // and a path that climbs out fails startsWith(root) below.
            var file = root.resolve(target.substring(1)).normalize();
            // Empty for the root itself. The names are compared below without case, for file
            // systems that ignore it. && binds before ||, so the store is always refused, and FILE
            // is refused only while markers is false.
            var named = file.getFileName() == null ? "" : file.getFileName().toString();
            // The kept markers are never served, and the published ones only
            // while markers says so.
            if (named.equalsIgnoreCase(WebMarkers.STORE)
                    || named.equalsIgnoreCase(WebMarkers.FILE) && !markers.getAsBoolean()) {
                send(exchange, 404, "text/plain", null);
                return;
            }
            // Files named like the live answers are never served from disk,
            // whatever their case.
            if (("/" + named).equalsIgnoreCase(WebPlayers.PATH)
                    || ("/" + named).equalsIgnoreCase("/claims.json")) {
                send(exchange, 404, "text/plain", null);
                return;
            }
            // Suffixes match case too: "a.PNG" has no type and gets a 404.
            var type = named.endsWith(".jpg") ? "image/jpeg"
                    : named.endsWith(".png") ? "image/png"
                    : named.endsWith(".json") ? "application/json"
                    : named.endsWith(".html") ? "text/html; charset=utf-8"
                    : null;
            // Only files of a known type inside the root, not under a folder
            // of the root that folderHidden names (lower case), and whose real
            // path, symlinks followed, is inside the root's real path.
            if (!file.startsWith(root) || type == null
                    || (file.getNameCount() > root.getNameCount() + 1
                        && folderHidden.test(file.getName(root.getNameCount()).toString()
                            .toLowerCase(Locale.ROOT)))
                    || !Files.isRegularFile(file)
                    || !file.toRealPath().startsWith(root.toRealPath())) {
                // Worked for folderHidden: root /srv/web has 2 names and /srv/web/tiles/a.png has
                // 4, more than 3, so "tiles", its first name under root, is tested. A file
                // directly in root has no folder to test. The real-path test catches a symlink
                // inside root that points outside it, which the normalized path can't show.
                send(exchange, 404, "text/plain", null);
                return;
            }
            // An image asked for with a "v=" query is cached for good; the
            // rest revalidates.
            var asked = exchange.getRequestURI().getRawQuery();
            var tile = type.startsWith("image/") && asked != null && asked.startsWith("v=");
            // 31536000 s is 365 days.
            exchange.getResponseHeaders().set("Cache-Control",
                    tile ? "public, max-age=31536000, immutable" : "no-cache");
            // To the second, as HTTP dates carry it.
            var modified = Files.getLastModifiedTime(file).toInstant()
                    .truncatedTo(ChronoUnit.SECONDS);
            exchange.getResponseHeaders().set("Last-Modified",
                    DateTimeFormatter.RFC_1123_DATE_TIME.format(
                            ZonedDateTime.ofInstant(modified, ZoneOffset.UTC)));
            // The truncation above matters here: a file changed at 12.5 s would otherwise always
            // be after a client date of 12 s and never get a 304.
            var since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            if (since != null) {
                try {
                    var client = ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
                    // Equal or earlier: the client's copy is current.
                    if (!modified.isAfter(client)) {
                        exchange.sendResponseHeaders(304, -1);
                        return;
                    }
                } catch (DateTimeParseException ignored) {
                    // An unreadable date: send the file.
                }
            }
            byte[] body;
            try {
                body = Files.readAllBytes(file);
            } catch (IOException e) {
                // Gone between the check and the read.
                send(exchange, 404, "text/plain", null);
                return;
            }
            send(exchange, 200, type, "HEAD".equals(method) ? null : body);
        } catch (IOException | RuntimeException e) {
            // A failed request just ends; the exchange is closed.
        }
    }

    /** A response with its exact length, or none when {@code body} is null. */
    static void send(HttpExchange exchange, int status, String type, byte @Nullable [] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // With this server a length of 0 means chunked, so an empty array is sent chunked with no
        // bytes. -1 sends no body at all.
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (var out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
