// Stand-in for the host class net.neoforged.neoforgespi.language.ModFileScanData.
package net.neoforged.neoforgespi.language;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Type;

/** What the loader found by reading one mod file's classes: its mods and the class annotations. */
public final class ModFileScanData {
    private final List<IModFileInfo> modFiles;
    private final Set<AnnotationData> annotations;

    public ModFileScanData(List<IModFileInfo> modFiles, Collection<AnnotationData> annotations) {
        this.modFiles = List.copyOf(modFiles);
        this.annotations = Set.copyOf(annotations);
    }

    public List<IModFileInfo> getIModInfoData() {
        return modFiles;
    }

    public Set<AnnotationData> getAnnotations() {
        return annotations;
    }

    /**
     * An annotation on a class. Its values are as written: strings and numbers as they are, class
     * literals as Types, enum constants by name, arrays as lists.
     */
    public record AnnotationData(Type annotationType, Type clazz, Map<String, Object> annotationData) {
    }
}
