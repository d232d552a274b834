// Stand-in for the host class net.minecraft.server.packs.resources.ResourceManager.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

/** Finds the packs' files by id: {@code <type folder>/<namespace>/<path>}. */
public interface ResourceManager {
    /** The file from the pack on top. */
    Optional<Resource> getResource(Identifier id);

    /** The file from every pack that has it, the top pack last. */
    List<Resource> getResourceStack(Identifier id);

    /** The files under a folder in every namespace whose ids pass the filter, the top pack's copy of each. */
    Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter);

    /** The resources on a class loader's class path, each class path entry a pack (the first on top). */
    static ResourceManager classpath(PackType type, ClassLoader loader) {
        return new Classpath(type, loader);
    }

    final class Classpath implements ResourceManager {
        private final String top;
        private final ClassLoader loader;

        Classpath(PackType type, ClassLoader loader) {
            this.top = type.getDirectory();
            this.loader = loader;
        }

        private String file(Identifier id) {
            return top + "/" + id.getNamespace() + "/" + id.getPath();
        }

        private static Resource resource(URL url) {
            String text = url.toString();
            int inner = text.indexOf("!/");
            String pack = inner > 0 ? text.substring(text.lastIndexOf('/', inner) + 1, inner) : "classpath";
            return new Resource(pack, url);
        }

        @Override
        public Optional<Resource> getResource(Identifier id) {
            URL url = loader.getResource(file(id));
            return url == null ? Optional.empty() : Optional.of(resource(url));
        }

        @Override
        public List<Resource> getResourceStack(Identifier id) {
            List<Resource> stack = new ArrayList<>();
            try {
                Enumeration<URL> urls = loader.getResources(file(id));
                while (urls.hasMoreElements()) stack.add(resource(urls.nextElement()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Collections.reverse(stack);
            return stack;
        }

        @Override
        public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
            Map<Identifier, Resource> found = new TreeMap<>();
            for (String name : names()) {
                // names are "<namespace>/<path>" below the type folder
                int slash = name.indexOf('/');
                if (slash < 0 || !name.startsWith(folder + "/", slash + 1)) continue;
                Identifier id = Identifier.tryBuild(name.substring(0, slash), name.substring(slash + 1));
                if (id != null && !found.containsKey(id) && filter.test(id)) getResource(id).ifPresent(r -> found.put(id, r));
            }
            return found;
        }

        /** Every file below the type folder in the class path's folders and jars. */
        private List<String> names() {
            List<String> names = new ArrayList<>();
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                Path root = Path.of(entry);
                if (Files.isDirectory(root)) {
                    Path dir = root.resolve(top);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        files.filter(Files::isRegularFile)
                                .forEach(p -> names.add(dir.relativize(p).toString().replace(File.separatorChar, '/')));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                } else if (Files.isRegularFile(root)) {
                    try (ZipFile zip = new ZipFile(root.toFile())) {
                        for (ZipEntry e : Collections.list(zip.entries())) {
                            if (!e.isDirectory() && e.getName().startsWith(top + "/")) names.add(e.getName().substring(top.length() + 1));
                        }
                    } catch (IOException e) {
                        // A class path entry that is not a jar holds no packs.
                    }
                }
            }
            return names;
        }
    }
}
