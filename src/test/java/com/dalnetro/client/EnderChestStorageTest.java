/*
 * Tests normalizeLegacy, which folds ender chest records stored under block positions into the
 * single scope that EnderChestStorage.scope gives a player. It picks the newest record to write
 * and lists the legacy block scopes to delete. ender() builds a one-item "ender_chest" record with
 * a chosen last-seen time, and block() places a scope at an x in the overworld.
 */
package com.dalnetro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnetro.storage.RememberedContainer;
import com.dalnetro.storage.RememberedItem;
import com.dalnetro.storage.StorageScope;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class EnderChestStorageTest {
    private static final String WORLD = "world:A";
    /**
     * Fixed UUIDs keep the derived player scopes the same on every run.
     */
    private static final UUID PLAYER = UUID.fromString("0000000a-0000-0000-0000-00000000000b");
    private static final UUID OTHER = UUID.fromString("0000000c-0000-0000-0000-00000000000d");

    private static RememberedContainer ender(StorageScope scope, long seen, String itemId) {
        return new RememberedContainer(scope.worldKey(), scope.dimensionId(), scope.x(), scope.y(), scope.z(), "ender_chest", seen,
            List.of(new RememberedItem(itemId, 1, itemId, 0)));
    }

    private static StorageScope block(int x) {
        return new StorageScope(WORLD, "minecraft:overworld", x, 64, 0);
    }

    @Test
    void legacyRecordsMoveTheNewestIntoThePlayerScope() {
        StorageScope mine = EnderChestStorage.scope(WORLD, PLAYER);
        // The legacy blocks were seen at 5 and 9 and the player record at 7, so the record seen at
        // 9 (diamond) is written under the player scope. The other player's record (seen at 20)
        // and the plain chest (seen at 30) are ignored although newer.
        EnderChestStorage.Normalization normalization = EnderChestStorage.normalizeLegacy(WORLD, PLAYER, List.of(
            ender(block(1), 5, "minecraft:dirt"), ender(block(2), 9, "minecraft:diamond"), ender(mine, 7, "minecraft:stone"),
            ender(EnderChestStorage.scope(WORLD, OTHER), 20, "minecraft:gold_ingot"),
            new RememberedContainer(WORLD, "minecraft:overworld", 3, 64, 0, "chest", 30, List.of()))).orElseThrow();
        assertEquals(mine, normalization.container().scope());
        assertEquals("minecraft:diamond", normalization.container().items().get(0).itemId());
        assertEquals(9, normalization.container().lastSeenEpochMillis());
        // Stale scopes are the legacy block records in input order, never the player scope itself.
        assertEquals(List.of(block(1), block(2)), normalization.staleScopes());
    }

    @Test
    void aNewerPlayerRecordStillRemovesLegacyRecords() {
        StorageScope mine = EnderChestStorage.scope(WORLD, PLAYER);
        // The player record, seen at 7, beats the legacy one seen at 5, so its stone stays, but
        // block 1 is still reported stale.
        EnderChestStorage.Normalization normalization = EnderChestStorage.normalizeLegacy(WORLD, PLAYER,
            List.of(ender(block(1), 5, "minecraft:dirt"), ender(mine, 7, "minecraft:stone"))).orElseThrow();
        assertEquals("minecraft:stone", normalization.container().items().get(0).itemId());
        assertEquals(List.of(block(1)), normalization.staleScopes());
    }

    @Test
    void nothingToWriteWhenOnlyThePlayerRecordOrOtherPlayersExist() {
        // Nothing is returned when there is no legacy block record to migrate, whether only this
        // player's record or only another player's exists.
        assertTrue(EnderChestStorage.normalizeLegacy(WORLD, PLAYER, List.of(ender(EnderChestStorage.scope(WORLD, PLAYER), 7, "minecraft:stone"))).isEmpty());
        assertTrue(EnderChestStorage.normalizeLegacy(WORLD, PLAYER, List.of(ender(EnderChestStorage.scope(WORLD, OTHER), 7, "minecraft:stone"))).isEmpty());
    }
}
