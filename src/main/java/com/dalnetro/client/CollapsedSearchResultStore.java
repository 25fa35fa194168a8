/*
 * Tracks which storage scopes have their search results collapsed, keeping an in-memory set per
 * world key in front of the repository. A world's set is loaded from the repository on first
 * access and then edited in place by setCollapsed, which also writes each change through. On
 * construction, a text file of collapsed entries in the storage directory is imported into the
 * repository and then deleted. The public methods are synchronized because they share the
 * per-world cache.
 */
package com.dalnetro.client;

import com.dalnetro.storage.StorageRepository;
import com.dalnetro.storage.StorageScope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class CollapsedSearchResultStore {
    private static final String FILE_NAME = "collapsed-search-results.txt";
    /**
     * First field of each line in the text file; lines with any other prefix are ignored.
     */
    private static final String KEY_PREFIX = "v1";
    /**
     * A literal pipe, escaped because String.split takes a regular expression.
     */
    private static final String SEPARATOR = "\\|";

    private final StorageRepository repository;
    private final Path legacyStateFile;
    private final Map<String, Set<StorageScope>> collapsedScopesByWorld = new HashMap<>();

    public CollapsedSearchResultStore(StorageRepository repository, Path storageDirectory) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.legacyStateFile = Objects.requireNonNull(storageDirectory, "storageDirectory").resolve(FILE_NAME);
        migrateLegacyState();
    }

    public synchronized boolean isCollapsed(StorageScope scope) {
        Objects.requireNonNull(scope, "scope");
        return collapsedScopes(scope.worldKey()).contains(scope);
    }

    public synchronized void setCollapsed(StorageScope scope, boolean collapsed) {
        Objects.requireNonNull(scope, "scope");
        Set<StorageScope> collapsedScopes = collapsedScopes(scope.worldKey());
        if (collapsed) {
            collapsedScopes.add(scope);
        } else {
            collapsedScopes.remove(scope);
        }
        // A failed write is ignored: the cached set keeps the new value for this session while the
        // repository keeps the old one.
        try {
            repository.setSearchResultCollapsed(scope, collapsed);
        } catch (IOException ignored) {
        }
    }

    private Set<StorageScope> collapsedScopes(String worldKey) {
        Set<StorageScope> cached = collapsedScopesByWorld.get(worldKey);
        if (cached != null) {
            return cached;
        }
        try {
            Set<StorageScope> loaded = new HashSet<>(repository.collapsedSearchResultScopes(worldKey));
            collapsedScopesByWorld.put(worldKey, loaded);
            return loaded;
        } catch (IOException exception) {
            // On a read failure a fresh set is returned but not cached, so the next call retries
            // the load and edits to this set survive only through the repository write.
            return new HashSet<>();
        }
    }

    private void migrateLegacyState() {
        if (!Files.isRegularFile(legacyStateFile)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(legacyStateFile, StandardCharsets.UTF_8)) {
                Optional<StorageScope> scope = decodeScope(line.trim());
                if (scope.isEmpty()) {
                    continue;
                }
                repository.setSearchResultCollapsed(scope.get(), true);
            }
            // The file is deleted only after every line is imported; if a read or repository write
            // throws, the loop stops and the file stays, so the import runs again at the next
            // construction.
            Files.deleteIfExists(legacyStateFile);
        } catch (IOException | IllegalArgumentException ignored) {
        }
    }

    private static Optional<StorageScope> decodeScope(String line) {
        if (line.isEmpty()) {
            return Optional.empty();
        }
        // Limit -1 keeps trailing empty fields; "v1|a|b|1|2|" splits into six parts, and the empty
        // last one then fails Integer.parseInt.
        String[] parts = line.split(SEPARATOR, -1);
        if (parts.length != 6 || !KEY_PREFIX.equals(parts[0])) {
            return Optional.empty();
        }
        try {
            return Optional.of(new StorageScope(
                    decodeText(parts[1]),
                    decodeText(parts[2]),
                    Integer.parseInt(parts[3]),
                    Integer.parseInt(parts[4]),
                    Integer.parseInt(parts[5])));
        } catch (IllegalArgumentException exception) {
            // Both NumberFormatException and bad Base64 input are IllegalArgumentException, so
            // either drops just this line.
            return Optional.empty();
        }
    }

    private static String decodeText(String value) {
        // URL-safe Base64 text cannot contain the pipe separator, so encoded world and dimension
        // values never break the split.
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }
}
