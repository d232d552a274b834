// The loader's part: as a mod loader does, starts the mixin library with the mods' mixin configs and loads the game
// (the stand-ins) and the mods through a class loader that passes each class through the mixin transformer.
package example.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Loads the classes of the game and of the mods itself (those under the class path roots that hold the game's
 * client class, the main class or a mod's metadata), each passed through the mixin transformer; JDK and library
 * classes, and this loader's own classes, come from the parent.
 */
public final class MixinLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final String GAME_CLASS = "net/minecraft/client/Minecraft.class";
    private static final Pattern TOML_MIXIN = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"");

    private final Set<String> roots;
    private final IMixinTransformer transformer;
    private final List<String> absent; // the packages of the stand-in mods the start didn't name, as if not in the mods folder

    private MixinLoader(ClassLoader parent, Set<String> roots, IMixinTransformer transformer, List<String> absent) {
        super("game", parent);
        this.roots = roots;
        this.transformer = transformer;
        this.absent = absent;
    }

    /** Sets the mixin library up with the mixin configs the mods name, then runs mainClass's main inside the loader. */
    public static void launch(String mainClass, String[] args) throws Throwable {
        int at = List.of(args).indexOf("--loader");
        boolean neoForge = at >= 0 && at + 1 < args.length && args[at + 1].equals("neoforge");
        String metadata = neoForge ? "META-INF/neoforge.mods.toml" : "fabric.mod.json";
        ClassLoader parent = MixinLoader.class.getClassLoader();
        Set<String> roots = new HashSet<>();
        for (String file : List.of(GAME_CLASS, mainClass.replace('.', '/') + ".class")) {
            roots.add(root(parent.getResource(file), file));
        }
        List<String> configs = new ArrayList<>();
        for (URL url : Collections.list(parent.getResources(metadata))) {
            roots.add(root(url, metadata));
            String text;
            try (InputStream in = url.openStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (neoForge) {
                for (Matcher m = TOML_MIXIN.matcher(text); m.find(); ) configs.add(m.group(1));
            } else {
                JsonElement mixins = JsonParser.parseString(text).getAsJsonObject().get("mixins");
                if (mixins == null) continue;
                for (JsonElement e : mixins.getAsJsonArray()) {
                    // an entry is a config name, or {config, environment}; this host is a client
                    if (e.isJsonPrimitive()) {
                        configs.add(e.getAsString());
                    } else {
                        JsonObject entry = e.getAsJsonObject();
                        JsonElement side = entry.get("environment");
                        if (side == null || !side.getAsString().equals("server")) configs.add(entry.get("config").getAsString());
                    }
                }
            }
        }

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : configs) Mixins.addConfiguration(config);
        MixinHostService service = (MixinHostService) MixinService.getService();
        service.enterDefaultPhase();
        MixinLoader loader = new MixinLoader(parent, roots, service.createTransformer(), absent(parent, args));
        MixinExtrasBootstrap.init(); // after the transformer is made: it adds its extensions to it
        MixinHostService.loader = loader;

        Thread.currentThread().setContextClassLoader(loader);
        Method main = loader.loadClass(mainClass).getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    // The packages of the stand-in mods (standin/packages.txt: an id and its packages a line) that neither --mods
    // nor --server-mods names.
    private static List<String> absent(ClassLoader parent, String[] args) throws IOException {
        List<String> named = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--mods") || args[i].equals("--server-mods")) named.addAll(List.of(args[i + 1].split(",")));
        }
        List<String> absent = new ArrayList<>();
        try (InputStream in = parent.getResourceAsStream("standin/packages.txt")) {
            if (in == null) return absent;
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] words = line.strip().split("\\s+");
                if (words.length > 1 && !named.contains(words[0])) absent.addAll(List.of(words).subList(1, words.length));
            }
        }
        return absent;
    }

    // The class path root (a jar or a folder, as a URL string) that a resource at path was found in.
    private static String root(URL url, String path) {
        String s = url.toString();
        return s.substring(0, s.length() - path.length());
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                for (String gone : absent) if (name.startsWith(gone)) throw new ClassNotFoundException(name);
                byte[] bytes = ownBytes(name);
                if (bytes != null) {
                    bytes = transformer.transformClassBytes(name, name, bytes);
                    c = defineClass(name, bytes, 0, bytes.length);
                } else {
                    try {
                        c = getParent().loadClass(name);
                    } catch (ClassNotFoundException e) {
                        // classes the mixins make up (argument bundles and the like)
                        bytes = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
                        if (bytes == null) throw e;
                        c = defineClass(name, bytes, 0, bytes.length);
                    }
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    // The class file, if the class is the game's or a mod's (and not one of this loader's own classes).
    private byte[] ownBytes(String name) throws ClassNotFoundException {
        if (name.startsWith(MixinLoader.class.getPackageName() + ".Mixin")) return null;
        String path = name.replace('.', '/') + ".class";
        URL url = getParent().getResource(path);
        if (url == null || !roots.contains(root(url, path))) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
