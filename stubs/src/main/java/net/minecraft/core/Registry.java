// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A class here (an interface in the game). A registry with a default id answers unknown lookups with that entry.
 * The bootstrap runs once before the first lookup, so the entries' holder class fills the registry.
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<Registry<T>> key;
    private final Identifier defaultId;
    private Runnable bootstrap;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    public Registry(String name, Identifier defaultId, Runnable bootstrap) {
        this.key = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(name));
        this.defaultId = defaultId;
        this.bootstrap = bootstrap;
    }

    public <V extends T> V register(Identifier id, V value) {
        byId.put(id, new Holder.Reference<>(ResourceKey.create(key, id), value));
        byValue.put(value, id);
        return value;
    }

    private synchronized void load() {
        Runnable pending = bootstrap;
        if (pending != null) {
            bootstrap = null;
            pending.run();
        }
    }

    public ResourceKey<Registry<T>> key() {
        return key;
    }

    public T getValue(Identifier id) {
        load();
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        if (holder == null && defaultId != null) {
            holder = byId.get(defaultId);
        }
        return holder == null ? null : holder.value();
    }

    public Optional<T> getOptional(Identifier id) {
        return get(id).map(Holder.Reference::value);
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        load();
        return Optional.ofNullable(byId.get(id));
    }

    public boolean containsKey(Identifier id) {
        load();
        return byId.containsKey(id);
    }

    public Identifier getKey(T value) {
        load();
        return byValue.getOrDefault(value, defaultId);
    }

    public Set<Identifier> keySet() {
        load();
        return byId.keySet();
    }

    @Override
    public Iterator<T> iterator() {
        load();
        return byId.values().stream().map(Holder.Reference::value).iterator();
    }
}
