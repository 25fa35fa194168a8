/*
 * Snapshot of one remembered container at a block position in a world and dimension, with its
 * type, the time it was last seen and its items kept in slot order. Both with... methods build a
 * new instance through the constructor rather than changing this one, so the non-null checks and
 * the slot sort run again on every copy.
 */
package com.dalnetro.storage;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class RememberedContainer {
    private String worldKey;
    private String dimensionId;
    private int x;
    private int y;
    private int z;
    private String containerType;
    private long lastSeenEpochMillis;
    private List<RememberedItem> items;

    public RememberedContainer(String worldKey, String dimensionId, int x, int y, int z, String containerType, long lastSeenEpochMillis, List<RememberedItem> items) {
        this.worldKey = Objects.requireNonNull(worldKey, "worldKey");
        this.dimensionId = Objects.requireNonNull(dimensionId, "dimensionId");
        this.x = x;
        this.y = y;
        this.z = z;
        this.containerType = Objects.requireNonNull(containerType, "containerType");
        this.lastSeenEpochMillis = lastSeenEpochMillis;
        // Items are copied into a new list sorted by slot index; a null list becomes empty, and
        // the caller's list is not reordered.
        this.items = sortedItems(items);
    }

    public String worldKey() {
        return this.worldKey;
    }

    public String dimensionId() {
        return this.dimensionId;
    }

    public int x() {
        return this.x;
    }

    public int y() {
        return this.y;
    }

    public int z() {
        return this.z;
    }

    public String containerType() {
        return this.containerType;
    }

    public long lastSeenEpochMillis() {
        return this.lastSeenEpochMillis;
    }

    public Instant lastSeen() {
        return Instant.ofEpochMilli(this.lastSeenEpochMillis);
    }

    public List<RememberedItem> items() {
        // Returns an unmodifiable copy, so callers cannot change the stored order.
        return List.copyOf(this.items == null ? List.of() : this.items);
    }

    public StorageScope scope() {
        return new StorageScope(this.worldKey, this.dimensionId, this.x, this.y, this.z);
    }

    /**
     * Keeps position and type but replaces the timestamp and items, as when a container is seen
     * again.
     */
    public RememberedContainer withItems(long seenAtEpochMillis, List<RememberedItem> newItems) {
        return new RememberedContainer(this.worldKey, this.dimensionId, this.x, this.y, this.z, this.containerType, seenAtEpochMillis, newItems);
    }

    /**
     * Moves or retypes the snapshot while keeping its timestamp and items.
     */
    public RememberedContainer withScopeAndType(StorageScope scope, String newContainerType) {
        return new RememberedContainer(scope.worldKey(), scope.dimensionId(), scope.x(), scope.y(), scope.z(), newContainerType, this.lastSeenEpochMillis, this.items);
    }

    private static List<RememberedItem> sortedItems(List<RememberedItem> source) {
        List<RememberedItem> result = new ArrayList<>(source == null ? List.of() : source);
        result.sort(Comparator.comparingInt(RememberedItem::slotIndex));
        return result;
    }
}
