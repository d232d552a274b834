// Stand-in for the host class net.minecraft.locale.Language.
package net.minecraft.locale;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * Translations by key. The default one reads every assets/&lt;namespace&gt;/lang/en_us.json found on the
 * class path (folders and jars); text is laid out left to right as given.
 */
public class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/([a-z0-9_.-]+)/lang/en_us\\.json");
    private static volatile Language instance;
    private final Map<String, String> storage;

    /**
     * The game's Language is abstract; here any map is wrapped, and Map.copyOf throws on a null
     * key or value.
     */
    public Language(Map<String, String> storage) {
        this.storage = Map.copyOf(storage);
    }

    /**
     * Loads the default lazily on the first call; the game loads it during class initialisation.
     */
    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                l = instance;
            }
        }
        return l;
    }

    /**
     * Merges every namespace's en_us.json in alphabetical namespace order, so a later namespace
     * wins a shared key; the game's default reads only the minecraft namespace's file.
     */
    public static Language loadDefault() {
        Map<String, String> all = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        for (String namespace : namespaces()) {
            try {
                Enumeration<java.net.URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                            // Objects and arrays are skipped here; the game's reader throws on any
                            // value that is not a primitive.
                            if (e.getValue().isJsonPrimitive()) all.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // a file that can't be read adds no translations
            }
        }
        return new Language(all);
    }

    /** The namespaces that have an en_us.json in some class path entry. */
    private static TreeSet<String> namespaces() {
        TreeSet<String> found = new TreeSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path path = Path.of(entry);
            try {
                if (Files.isDirectory(path.resolve("assets"))) {
                    try (Stream<Path> dirs = Files.list(path.resolve("assets"))) {
                        dirs.filter(d -> Files.isRegularFile(d.resolve("lang/en_us.json"))).forEach(d -> found.add(d.getFileName().toString()));
                    }
                } else if (Files.isRegularFile(path) && entry.endsWith(".jar")) {
                    try (JarFile jar = new JarFile(path.toFile())) {
                        jar.stream().forEach(e -> {
                            Matcher m = LANG_FILE.matcher(e.getName());
                            if (m.matches()) found.add(m.group(1));
                        });
                    }
                }
            } catch (IOException | RuntimeException e) {
                // an unreadable entry is skipped
            }
        }
        // folders the class loader knows that are not on java.class.path (test runners, for one)
        try {
            Enumeration<java.net.URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                java.net.URL url = roots.nextElement();
                if (!"file".equals(url.getProtocol())) continue;
                try (Stream<Path> dirs = Files.list(Path.of(url.toURI()))) {
                    dirs.filter(d -> Files.isRegularFile(d.resolve("lang/en_us.json"))).forEach(d -> found.add(d.getFileName().toString()));
                }
            }
        } catch (IOException | java.net.URISyntaxException | RuntimeException e) {
            // nothing more to add
        }
        return found;
    }

    public String getOrDefault(String key, String fallback) {
        return storage.getOrDefault(key, fallback);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public boolean has(String key) {
        return storage.containsKey(key);
    }

    public boolean isDefaultRightToLeft() {
        return false;
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        List<FormattedCharSequence> parts = new ArrayList<>();
        text.visit((style, s) -> {
            parts.add(FormattedCharSequence.forward(s, style));
            return Optional.empty();
        }, net.minecraft.network.chat.Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }

    /**
     * Returns a mutable list, where the game returns an immutable one.
     */
    public List<FormattedCharSequence> getVisualOrder(List<FormattedText> lines) {
        List<FormattedCharSequence> out = new ArrayList<>(lines.size());
        for (FormattedText line : lines) out.add(getVisualOrder(line));
        return out;
    }
}
