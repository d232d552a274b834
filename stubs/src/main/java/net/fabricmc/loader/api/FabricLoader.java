// Stand-in for the host class net.fabricmc.loader.api.FabricLoader.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * The mods found on the classpath: every fabric.mod.json there, read once, in classpath order, then the
 * stand-in mods the host installs (standin/ID/fabric.mod.json). The host picks the game folder with
 * {@link #start}; before that it is the working folder.
 */
public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    // entrypoint name -> (mod, value) in the order they were read
    private final Map<String, List<Map.Entry<ModContainer, String>>> entrypoints = new LinkedHashMap<>();
    // entrypoint instances by their definition, made on first use
    private final Map<String, Object> made = new HashMap<>();

    private FabricLoader(Path gameDir, List<String> standIns, List<String> serverStandIns) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = FabricLoader.class.getClassLoader();
            Enumeration<URL> found = loader.getResources("fabric.mod.json");
            while (found.hasMoreElements()) read(found.nextElement(), false);
            for (String id : standIns) read(standIn(loader, id), false);
            for (String id : serverStandIns) read(standIn(loader, id), true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Finds the mods anew with the given game folder, stand-in mods and those on the dedicated server alone; the
     * host calls this before any entrypoint.
     */
    public static synchronized FabricLoader start(Path gameDir, List<String> standIns, List<String> serverStandIns) {
        instance = new FabricLoader(gameDir, standIns, serverStandIns);
        return instance;
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) instance = new FabricLoader(Path.of(""), List.of(), List.of());
        return instance;
    }

    private static URL standIn(ClassLoader loader, String id) {
        URL url = loader.getResource("standin/" + id + "/fabric.mod.json");
        if (url == null) throw new IllegalArgumentException("no stand-in mod " + id);
        return url;
    }

    // A mod on the dedicated server alone (serverOnly) has its main and server entrypoints run, but not its
    // client ones, and the client doesn't list it.
    private void read(URL url, boolean serverOnly) throws IOException {
        JsonObject json;
        try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(in).getAsJsonObject();
        }
        String id = json.get("id").getAsString();
        if (mods.containsKey(id)) return;
        String origin = url.toString();
        origin = origin.substring(0, origin.length() - "fabric.mod.json".length());
        ModMetadata meta = new ModMetadata(id, text(json, "name", id), new Version(text(json, "version", "0")));
        ModContainer mod = new ModContainer(meta, origin);
        if (!serverOnly) mods.put(id, mod);
        if (!(json.get("entrypoints") instanceof JsonObject points)) return;
        for (Map.Entry<String, JsonElement> point : points.entrySet()) {
            if (serverOnly && point.getKey().equals("client")) continue;
            var list = entrypoints.computeIfAbsent(point.getKey(), _ -> new ArrayList<>());
            for (JsonElement value : point.getValue().getAsJsonArray()) {
                // An entry is either "pkg.Class" or {"adapter": ..., "value": "pkg.Class"}.
                String name = value.isJsonObject() ? value.getAsJsonObject().get("value").getAsString() : value.getAsString();
                list.add(Map.entry(mod, name));
            }
        }
    }

    private static String text(JsonObject json, String key, String otherwise) {
        return json.has(key) ? json.get(key).getAsString() : otherwise;
    }

    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> out = new ArrayList<>();
        for (var point : entrypoints.getOrDefault(key, List.of())) {
            out.add(new EntrypointContainer<>(key, point.getValue(), type, point.getKey(), made));
        }
        return out;
    }

    /** Every entrypoint of that name, created now. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        return getEntrypointContainers(key, type).stream().map(EntrypointContainer::getEntrypoint).toList();
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods.values());
    }

    public Path getGameDir() {
        return gameDir;
    }

    /** The shared config folder, made if missing. */
    public Path getConfigDir() {
        Path config = gameDir.resolve("config");
        try {
            Files.createDirectories(config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return config;
    }
}
