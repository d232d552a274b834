// Stand-in for the host class net.minecraft.core.Registry.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import org.jspecify.annotations.Nullable;

/** Maps ids to entries and back, with numeric ids in order of registration. An optional default entry answers unknown ids. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final @Nullable Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byNumber = new ArrayList<>();
    private final Map<T, Integer> numbers = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public static <T, V extends T> V register(Registry<T> registry, Identifier id, V value) {
        registry.add(id, value);
        return value;
    }

    public static <T, V extends T> V register(Registry<T> registry, ResourceKey<T> key, V value) {
        return register(registry, key.identifier(), value);
    }

    public static <T, V extends T> V register(Registry<T> registry, String id, V value) {
        return register(registry, Identifier.parse(id), value);
    }

    public synchronized Holder.Reference<T> add(Identifier id, T value) {
        // Entries are taken at any time here; the game's registries refuse additions once frozen.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key);
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        numbers.put(value, byNumber.size());
        byNumber.add(ref);
        return ref;
    }

    /** Puts the given entries into a tag. */
    @SafeVarargs
    public final void bindTag(TagKey<T> tag, T... values) {
        for (T value : values) {
            Holder.Reference<T> ref = byValue.get(value);
            if (ref == null) throw new IllegalArgumentException("Not registered: " + value);
            ref.bindTag(tag);
            tags.computeIfAbsent(tag, _ -> new ArrayList<>()).add(ref);
        }
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public @Nullable Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().identifier() : defaultId;
    }

    public @Nullable T getValue(@Nullable Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        if (ref == null && defaultId != null) ref = byId.get(defaultId);
        return ref == null ? null : ref.value();
    }

    public @Nullable T getValue(@Nullable ResourceKey<T> key) {
        return key == null ? getValue((Identifier) null) : getValue(key.identifier());
    }

    public Optional<T> getOptional(@Nullable Identifier id) {
        return Optional.ofNullable(id == null ? null : byId.get(id)).map(Holder.Reference::value);
    }

    public Optional<T> getOptional(@Nullable ResourceKey<T> key) {
        return key == null ? Optional.empty() : getOptional(key.identifier());
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return get(key.identifier());
    }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing " + key));
    }

    public Optional<Holder.Reference<T>> get(int id) {
        return id >= 0 && id < byNumber.size() ? Optional.of(byNumber.get(id)) : Optional.empty();
    }

    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    public boolean containsKey(ResourceKey<T> key) {
        return byId.containsKey(key.identifier());
    }

    public int getId(@Nullable T value) {
        // An unregistered value gives -1 even when a default id is set; the game's defaulted
        // registry answers with the default entry's number.
        Integer n = value == null ? null : numbers.get(value);
        return n == null ? -1 : n;
    }

    public @Nullable T byId(int id) {
        // An out-of-range number gives null even with a default id; the game's defaulted registry
        // returns the default entry.
        return id >= 0 && id < byNumber.size() ? byNumber.get(id).value() : null;
    }

    public int size() {
        return byNumber.size();
    }

    public Set<Identifier> keySet() {
        // This is the backing map's own key view; the game hands out a set that can't be changed.
        return byId.keySet();
    }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> entries = new LinkedHashMap<>();
        for (Holder.Reference<T> ref : byNumber) entries.put(ref.key(), ref.value());
        return entries.entrySet();
    }

    public Stream<T> stream() {
        return byNumber.stream().map(Holder.Reference::value);
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
