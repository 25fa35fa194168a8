package com.dalnetro.storage;

/**
 * Identifies one remembered container: a world, a dimension and a block position.
 */
public record StorageScope(String worldKey, String dimensionId, int x, int y, int z) {
}
