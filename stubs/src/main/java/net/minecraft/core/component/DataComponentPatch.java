// Stand-in for Minecraft (net.minecraft), written for DalneTro from the mod's own calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Changes against an item's default components: a value, or Optional.empty() for a removed component. The codec
 * writes a JSON object keyed by component id ("!id": {} for a removal).
 */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    public static final Codec<DataComponentPatch> CODEC = Codec.of(DataComponentPatch::write, DataComponentPatch::read);

    private final Map<DataComponentType<?>, Optional<?>> changes;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) {
        this.changes = Map.copyOf(changes);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Null when the patch does not touch the type, empty when it removes it. */
    @SuppressWarnings("unchecked")
    public <T> Optional<? extends T> get(DataComponentType<? extends T> type) {
        return (Optional<? extends T>) changes.get(type);
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return changes.entrySet();
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    public int size() {
        return changes.size();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object write(DataComponentPatch patch) {
        Map<String, Object> json = new LinkedHashMap<>();
        patch.changes.forEach((type, value) -> {
            String id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString();
            if (value.isEmpty()) {
                json.put("!" + id, Map.of());
            } else {
                Codec codec = type.codec();
                json.put(id, codec.write(value.get()));
            }
        });
        return json;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static DataComponentPatch read(Object json) {
        Builder builder = builder();
        for (Map.Entry<String, ?> entry : ((Map<String, ?>) json).entrySet()) {
            boolean removed = entry.getKey().startsWith("!");
            Identifier id = Identifier.parse(removed ? entry.getKey().substring(1) : entry.getKey());
            DataComponentType type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
            if (type == null) {
                // The game's codec reports an unknown component id as a decode error result rather
                // than throwing.
                throw new IllegalArgumentException("Unknown component " + id);
            }
            if (removed) {
                builder.remove(type);
            } else {
                builder.set(type, type.codec().read(entry.getValue()));
            }
        }
        return builder.build();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentPatch patch && patch.changes.equals(changes);
    }

    @Override
    public int hashCode() {
        return changes.hashCode();
    }

    @Override
    public String toString() {
        return changes.toString();
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            changes.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            changes.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return changes.isEmpty() ? EMPTY : new DataComponentPatch(changes);
        }
    }
}
