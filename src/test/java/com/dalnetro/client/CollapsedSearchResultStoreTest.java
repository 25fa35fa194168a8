/*
 * Tests the import of collapsed-search scopes from a line-based legacy file into
 * StorageRepository. line() writes the v1 record: a version tag, the world key and dimension id as
 * URL-safe unpadded Base64, then the raw x, y and z, joined with "|". Constructing a
 * CollapsedSearchResultStore over the same directory imports the file and removes it. Scopes
 * already in the repository are kept.
 */
package com.dalnetro.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnetro.storage.StorageRepository;
import com.dalnetro.storage.StorageScope;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollapsedSearchResultStoreTest {
    /**
     * The world key contains "|", the field separator, which is why line() Base64-encodes the text
     * fields.
     */
    private static final StorageScope FIRST = new StorageScope("world:A|b", "minecraft:overworld", 1, -64, 3);
    private static final StorageScope SECOND = new StorageScope("world:A|b", "minecraft:the_nether", 7, 70, -9);

    @TempDir
    Path dir;

    private static String line(StorageScope scope) {
        // The URL-safe alphabet without padding produces no "|" characters, so the encoded fields
        // cannot split a record.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return "v1|" + encoder.encodeToString(scope.worldKey().getBytes(StandardCharsets.UTF_8)) + "|"
            + encoder.encodeToString(scope.dimensionId().getBytes(StandardCharsets.UTF_8)) + "|" + scope.x() + "|" + scope.y() + "|" + scope.z();
    }

    private Path legacyFile(String... lines) throws IOException {
        // The legacy file is named collapsed-search-results.txt and sits in the same directory
        // handed to the store.
        return Files.write(dir.resolve("collapsed-search-results.txt"), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void legacyFileIsImportedOnceSkippingBadLines() throws IOException {
        StorageScope other = new StorageScope("world:A|b", "minecraft:overworld", 2, 64, 0);
        // Only FIRST (accepted after trimming its spaces) and SECOND import. The skipped lines are
        // a blank line, a "v2" tag, an extra sixth field, a non-numeric x, and a "*" that is not
        // in the URL Base64 alphabet.
        Path file = legacyFile(" " + line(FIRST) + " ", "", "v2" + line(other).substring(2), line(other) + "|0", line(other).replace("|2|", "|x|"),
            line(other).replace("v1|", "v1|*"), line(SECOND));
        CollapsedSearchResultStore store = new CollapsedSearchResultStore(new StorageRepository(dir), dir);
        // After a successful import the legacy file is deleted.
        assertFalse(Files.exists(file));
        assertTrue(store.isCollapsed(FIRST) && store.isCollapsed(SECOND));
        assertFalse(store.isCollapsed(other));
        assertEquals(Set.of(FIRST, SECOND), new StorageRepository(dir).collapsedSearchResultScopes(FIRST.worldKey()));
        store.setCollapsed(FIRST, false);
        // A fresh store on the same directory sees no legacy file, so FIRST stays uncollapsed
        // instead of being imported again.
        assertFalse(new CollapsedSearchResultStore(new StorageRepository(dir), dir).isCollapsed(FIRST));
    }

    @Test
    void importKeepsScopesAlreadyCollapsedInTheRepository() throws IOException {
        StorageRepository repository = new StorageRepository(dir);
        // SECOND is already collapsed before the import, and the import adds FIRST beside it
        // rather than replacing it.
        repository.setSearchResultCollapsed(SECOND, true);
        legacyFile(line(FIRST));
        CollapsedSearchResultStore store = new CollapsedSearchResultStore(repository, dir);
        assertTrue(store.isCollapsed(FIRST));
        assertTrue(store.isCollapsed(SECOND));
    }
}
