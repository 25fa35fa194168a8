/*
 * Runs repository writes one at a time on a single daemon thread, in submission order, so callers
 * on the client thread never wait on storage I/O. Each write method copies its scope list, wraps
 * the repository call and enqueues it. A successful write runs the callback, while a write that
 * throws IOException or is rejected after shutdown is dropped. awaitIdle waits for earlier writes,
 * and close waits briefly before interrupting.
 */
package com.dalnetro.client;

import com.dalnetro.storage.RememberedContainer;
import com.dalnetro.storage.StorageRepository;
import com.dalnetro.storage.StorageScope;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

final class StorageWriteQueue implements AutoCloseable {
    private final StorageRepository repository;
    private final ExecutorService executor;
    private final Runnable writeSucceeded;

    StorageWriteQueue(StorageRepository repository) {
        this(repository, () -> { });
    }

    StorageWriteQueue(StorageRepository repository, Runnable writeSucceeded) {
        this.repository = repository;
        // A null callback becomes a no-op so enqueue can always call it.
        this.writeSucceeded = writeSucceeded == null ? () -> { } : writeSucceeded;
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "DalneTro Storage Writer");
            thread.setDaemon(true);
            return thread;
        });
    }

    void observeAndForget(RememberedContainer container, Collection<StorageScope> forgottenScopes) {
        // The copy is made on the caller's thread, so later changes to the caller's collection
        // cannot alter a queued write; null counts as empty.
        List<StorageScope> scopes = List.copyOf(forgottenScopes == null ? List.of() : forgottenScopes);
        enqueue(() -> repository.observeAndForget(container, scopes));
    }

    void forget(StorageScope scope) {
        enqueue(() -> repository.forget(scope));
    }

    void forgetAll(String worldKey, Collection<StorageScope> scopes) {
        List<StorageScope> copiedScopes = List.copyOf(scopes == null ? List.of() : scopes);
        enqueue(() -> repository.forgetAll(worldKey, copiedScopes));
    }

    boolean awaitIdle(long timeout, TimeUnit unit) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        try {
            // The single FIFO thread reaches the latch only after every earlier write, so await
            // returns true once those finish and false on timeout.
            executor.execute(latch::countDown);
        } catch (RejectedExecutionException ignored) {
            // After shutdown the marker cannot be queued, and this returns true without waiting.
            return true;
        }
        return latch.await(timeout, unit);
    }

    @Override
    public void close() {
        executor.shutdown();
        try {
            // Queued writes get up to 2 seconds to finish; after that, the remaining work is
            // interrupted.
            if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private void enqueue(WriteOperation operation) {
        try {
            executor.execute(() -> {
                try {
                    operation.run();
                    // The callback runs only after the operation returns without throwing.
                    writeSucceeded.run();
                } catch (IOException ignored) {
                    // A failed write is dropped.
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The writer is shut down; the write is dropped.
        }
    }

    @FunctionalInterface
    private interface WriteOperation {
        void run() throws IOException;
    }
}
