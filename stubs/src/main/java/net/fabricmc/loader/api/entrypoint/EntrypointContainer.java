// Stand-in for the host class net.fabricmc.loader.api.entrypoint.EntrypointContainer.
package net.fabricmc.loader.api.entrypoint;

import java.util.Map;

import net.fabricmc.loader.api.EntrypointException;
import net.fabricmc.loader.api.LanguageAdapterException;
import net.fabricmc.loader.api.ModContainer;

/**
 * One entrypoint a mod declares. The instance is created on the first getEntrypoint and kept in the
 * loader's cache, so a class named under several entrypoint names is made once.
 */
public final class EntrypointContainer<T> {
    private final String key;
    private final String value;
    private final Class<T> type;
    private final ModContainer provider;
    private final Map<String, Object> made;

    public EntrypointContainer(String key, String value, Class<T> type, ModContainer provider, Map<String, Object> made) {
        this.key = key;
        this.value = value;
        this.type = type;
        this.provider = provider;
        this.made = made;
    }

    public T getEntrypoint() {
        try {
            synchronized (made) {
                Object instance = made.get(value);
                if (instance == null) {
                    instance = create();
                    made.put(value, instance);
                }
                return type.cast(instance);
            }
        } catch (LanguageAdapterException | ClassCastException e) {
            throw new EntrypointException(key, e);
        }
    }

    public ModContainer getProvider() {
        return provider;
    }

    public String getDefinition() {
        return value;
    }

    // "pkg.Class" makes an instance with the no-argument constructor; "pkg.Class::field" reads a static field.
    private Object create() throws LanguageAdapterException {
        int at = value.indexOf("::");
        String className = at < 0 ? value : value.substring(0, at);
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> c = Class.forName(className, true, loader != null ? loader : EntrypointContainer.class.getClassLoader());
            return at < 0 ? c.getDeclaredConstructor().newInstance() : c.getField(value.substring(at + 2)).get(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new LanguageAdapterException("Could not create " + value + " as " + type.getName()
                    + " for mod " + provider.getMetadata().getId(), e);
        }
    }
}
