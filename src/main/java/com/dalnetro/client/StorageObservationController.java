/*
 * Records what a storage container holds by watching the client's open screens.
 * rememberInteraction notes the clicked block as a recent target. When a container screen opens,
 * tick claims that target or falls back to the block under the crosshair, then snapshots the
 * non-player slots every tick. It saves once the contents have stayed the same for several ticks
 * and again when the screen changes. Saves, and block changes that remove or retype a storage
 * block, go to the write queue, and a locator target that points at a forgotten scope makes the
 * next one be selected.
 */
package com.dalnetro.client;

import com.dalnetro.storage.RememberedContainer;
import com.dalnetro.storage.RememberedItem;
import com.dalnetro.storage.StorageScope;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

final class StorageObservationController {
    private final StorageWriteQueue writeQueue;
    private final LocatorTargetController locatorTargets;
    private final BiConsumer<Minecraft, List<StorageScope>> selectNextLocator;

    /**
     * Set by rememberInteraction and claimed or discarded at the next screen change.
     */
    private ContainerTarget latestTarget;
    /**
     * Compared by identity, so a new Screen instance counts as a change even when it is the same
     * kind of screen.
     */
    private Screen observedScreen;
    private ContainerTarget activeTarget;
    /**
     * Countdown set to 6 when the snapshot hash changes and lowered on each unchanged tick; the
     * save fires when it reaches 1.
     */
    private int saveDebounceTicks;
    /**
     * Reset to 0 on each screen change; an empty List hashes to 1, so the first snapshot always
     * differs and starts the countdown.
     */
    private int lastSnapshotHash;
    /**
     * Allows flush to store an empty result on close while the countdown is still running, as long
     * as items were seen earlier.
     */
    private boolean observedNonEmptySnapshot;

    StorageObservationController(
            StorageWriteQueue writeQueue,
            LocatorTargetController locatorTargets,
            BiConsumer<Minecraft, List<StorageScope>> selectNextLocator) {
        this.writeQueue = writeQueue;
        this.locatorTargets = locatorTargets;
        this.selectNextLocator = selectNextLocator;
    }

    void handleBlockStateChanged(Minecraft client, BlockPos pos, BlockState oldState, BlockState newState) {
        if (client.level == null) {
            return;
        }

        List<StorageScope> affectedScopes =
                scopesInvalidatedByChange(client, pos, oldState, newState);
        if (affectedScopes.isEmpty()) {
            return;
        }

        writeQueue.forgetAll(StorageKeys.worldKey(client), affectedScopes);
        // When the locator target was one of the removed scopes, the selector receives every
        // affected scope.
        locatorTargets.invalidateAny(affectedScopes).ifPresent(invalidatedScope ->
                selectNextLocator.accept(client, affectedScopes));
    }

    void rememberInteraction(Minecraft client, BlockPos pos) {
        if (client.level == null) {
            return;
        }
        // A click on a non-storage block yields empty and clears any earlier target.
        latestTarget = targetAt(client, pos, System.currentTimeMillis()).orElse(null);
    }

    void tick(Minecraft client) {
        Screen currentScreen = MinecraftClientCompat.screen(client);
        if (currentScreen != observedScreen) {
            // Flushing before reassigning observedScreen saves against the old screen and its
            // target.
            flush(client);
            observedScreen = currentScreen;
            // targetFromHitResult may return null, and then nothing is recorded for this screen.
            activeTarget = currentScreen instanceof AbstractContainerScreen<?>
                    ? consumeRecentTarget().orElseGet(() -> targetFromHitResult(client))
                    : null;
            if (!(currentScreen instanceof AbstractContainerScreen<?>)) {
                latestTarget = null;
            }
            lastSnapshotHash = 0;
            saveDebounceTicks = 0;
            observedNonEmptySnapshot = false;
        }

        if (activeTarget == null
                || !(currentScreen instanceof AbstractContainerScreen<?> containerScreen)) {
            return;
        }

        List<RememberedItem> items = snapshotItems(containerScreen.getMenu(), client);
        if (!items.isEmpty()) {
            observedNonEmptySnapshot = true;
        }
        int snapshotHash = items.hashCode();
        if (snapshotHash != lastSnapshotHash) {
            lastSnapshotHash = snapshotHash;
            // Trace: a change at tick t sets 6, and unchanged ticks t+1 to t+5 bring it to 1,
            // which saves at t+5. The next tick lowers it to 0, where it stays, so a steady screen
            // saves only once.
            saveDebounceTicks = 6;
        } else if (saveDebounceTicks > 0) {
            saveDebounceTicks--;
        }

        if (saveDebounceTicks == 1) {
            // Passing true lets a container that stays empty be saved as empty.
            save(client, containerScreen, true);
        }
    }

    private Optional<ContainerTarget> consumeRecentTarget() {
        long now = System.currentTimeMillis();
        // An expired target is discarded either way, so it cannot be claimed by a later screen.
        if (latestTarget != null && latestTarget.isRecent(now)) {
            ContainerTarget target = latestTarget;
            latestTarget = null;
            return Optional.of(target);
        }
        latestTarget = null;
        return Optional.empty();
    }

    private ContainerTarget targetFromHitResult(Minecraft client) {
        if (client.hitResult instanceof BlockHitResult hitResult
                && hitResult.getType() == HitResult.Type.BLOCK) {
            return targetAt(client, hitResult.getBlockPos(), System.currentTimeMillis()).orElse(null);
        }
        return null;
    }

    private void flush(Minecraft client) {
        if (activeTarget != null && observedScreen instanceof AbstractContainerScreen<?> containerScreen) {
            // A value of 0 means the countdown has finished. While it is still running and no
            // items were seen, an empty snapshot is not saved.
            save(client, containerScreen, saveDebounceTicks == 0 || observedNonEmptySnapshot);
        }
    }

    private void save(Minecraft client, AbstractContainerScreen<?> containerScreen, boolean allowEmptyForget) {
        if (activeTarget == null) {
            return;
        }

        List<RememberedItem> items = snapshotItems(containerScreen.getMenu(), client);
        if (items.isEmpty() && !allowEmptyForget) {
            return;
        }
        if (!items.isEmpty()) {
            observedNonEmptySnapshot = true;
        }

        RememberedContainer container = new RememberedContainer(
                activeTarget.worldKey(),
                activeTarget.dimensionId(),
                activeTarget.pos().getX(),
                activeTarget.pos().getY(),
                activeTarget.pos().getZ(),
                activeTarget.containerType(),
                System.currentTimeMillis(),
                items);
        // An empty save forgets every affected scope, such as both halves of a double chest;
        // otherwise only the scopes that saving makes stale are forgotten.
        writeQueue.observeAndForget(container, items.isEmpty()
                ? activeTarget.allAffectedScopes()
                : activeTarget.staleScopesAfterSave());
        if (items.isEmpty()) {
            locatorTargets.invalidateAny(activeTarget.allAffectedScopes())
                    .ifPresent(invalidatedScope -> selectNextLocator.accept(
                            client, activeTarget.allAffectedScopes()));
        }
        // If evaluating the saved container removes the locator target, only that scope is passed
        // to the selector.
        locatorTargets.evaluateActiveTarget(container)
                .ifPresent(removedScope -> selectNextLocator.accept(client, List.of(removedScope)));
    }

    Optional<StorageScope> activeScope() {
        return activeTarget == null ? Optional.empty() : Optional.of(activeTarget.scope());
    }

    private Optional<ContainerTarget> targetAt(Minecraft client, BlockPos pos, long now) {
        if (client.level == null) {
            return Optional.empty();
        }
        String worldKey = StorageKeys.worldKey(client);
        String dimensionId = StorageKeys.dimensionKey(client);
        BlockState state = client.level.getBlockState(pos);
        // An ender chest's target uses the scope EnderChestStorage derives from the player UUID,
        // not the clicked position. Without a player, the state falls through to the checks below.
        if (state.getBlock() == Blocks.ENDER_CHEST && client.player != null) {
            StorageScope scope = EnderChestStorage.scope(worldKey, client.player.getUUID());
            return Optional.of(new ContainerTarget(
                    scope.worldKey(),
                    scope.dimensionId(),
                    new BlockPos(scope.x(), scope.y(), scope.z()),
                    "ender_chest",
                    now));
        }
        // A resolved double chest is tried before the plain classifier so the target covers both
        // halves.
        Optional<ChestStorageHelper.ResolvedChest> doubleChest = ChestStorageHelper.resolve(pos, state);
        if (doubleChest.isPresent()) {
            return Optional.of(ContainerTarget.doubleChest(worldKey, dimensionId, doubleChest.get(), now));
        }
        return StorageBlockClassifier.storageType(state)
                .map(type -> new ContainerTarget(worldKey, dimensionId, pos.immutable(), type, now));
    }

    private List<StorageScope> scopesInvalidatedByChange(
            Minecraft client,
            BlockPos pos,
            BlockState oldState,
            BlockState newState) {
        String worldKey = StorageKeys.worldKey(client);
        String dimensionId = StorageKeys.dimensionKey(client);
        Optional<ChestStorageHelper.ResolvedChest> oldDoubleChest = ChestStorageHelper.resolve(pos, oldState);
        if (oldDoubleChest.isPresent()) {
            Optional<ChestStorageHelper.ResolvedChest> newDoubleChest = ChestStorageHelper.resolve(pos, newState);
            // The layout counts as unchanged only when the type, the canonical position and the
            // connected position all match.
            if (newDoubleChest.isPresent()
                    && newDoubleChest.get().containerType().equals(oldDoubleChest.get().containerType())
                    && newDoubleChest.get().canonicalPos().equals(oldDoubleChest.get().canonicalPos())
                    && newDoubleChest.get().connectedPos().equals(oldDoubleChest.get().connectedPos())) {
                // The same chest layout survives the change, so nothing is forgotten.
                return List.of();
            }
            // The linked set drops repeats, for example when the interacted position's scope
            // equals the canonical one, and keeps insertion order.
            Set<StorageScope> affectedScopes = new LinkedHashSet<>();
            affectedScopes.add(oldDoubleChest.get().scope(worldKey, dimensionId));
            affectedScopes.add(scope(worldKey, dimensionId, oldDoubleChest.get().interactedPos()));
            affectedScopes.add(scope(worldKey, dimensionId, oldDoubleChest.get().connectedPos()));
            return List.copyOf(affectedScopes);
        }

        Optional<String> oldType = StorageBlockClassifier.storageType(oldState);
        if (oldType.isEmpty()) {
            return List.of();
        }
        // The same storage type before and after, such as a barrel changing its facing, keeps the
        // memory; any other change forgets the scope at pos.
        if (StorageBlockClassifier.storageType(newState).filter(oldType.get()::equals).isPresent()) {
            return List.of();
        }
        return List.of(scope(worldKey, dimensionId, pos));
    }

    private static StorageScope scope(String worldKey, String dimensionId, BlockPos pos) {
        return new StorageScope(worldKey, dimensionId, pos.getX(), pos.getY(), pos.getZ());
    }

    private static List<RememberedItem> snapshotItems(AbstractContainerMenu menu, Minecraft client) {
        List<RememberedItem> items = new ArrayList<>();
        for (Slot slot : menu.slots) {
            // Slots backed by the player's inventory are skipped, so only the container's own
            // contents are recorded.
            if (client.player != null && slot.container == client.player.getInventory()) {
                continue;
            }
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) {
                continue;
            }
            // The container slot index is stored rather than the menu index, so it does not depend
            // on the menu layout.
            items.add(ItemStackSnapshot.rememberedItem(stack, slot.getContainerSlot()));
        }
        return items;
    }
}
