/*
 * Persists three locator settings per world as string metadata through a StorageRepository: the
 * mode as its enum name and two highlight flags as true or false. Reads fall back to defaults,
 * field by field, for missing or unparseable values. Writes swallow storage errors, so callers
 * never see an IOException.
 */
package com.dalnetro.client;

import com.dalnetro.client.LocatorTargetController.LocatorMode;
import com.dalnetro.storage.StorageRepository;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

final class LocatorPreferenceStore {
    private static final String LOCATOR_MODE_KEY = "locator_mode";
    private static final String HIGHLIGHT_ALL_MATCHING_ENABLED_KEY = "highlight_all_matching_enabled";
    private static final String WHITELIST_HIGHLIGHTING_ENABLED_KEY = "whitelist_highlighting_enabled";
    /**
     * These match the controller's initial field values: mode OFF, highlight-all off, whitelist
     * highlighting on.
     */
    private static final Preferences DEFAULT_PREFERENCES = new Preferences(LocatorMode.OFF, false, true);

    private final StorageRepository repository;

    LocatorPreferenceStore(StorageRepository repository) {
        this.repository = Objects.requireNonNull(repository, "repository");
    }

    /**
     * A null world key yields the defaults without touching storage. An IOException from any of
     * the three reads discards the values already read and returns all defaults.
     */
    Preferences preferencesFor(String worldKey) {
        if (worldKey == null) {
            return DEFAULT_PREFERENCES;
        }

        try {
            LocatorMode mode = repository.metadataValue(worldKey, LOCATOR_MODE_KEY)
                    .flatMap(LocatorPreferenceStore::decodeMode)
                    .orElse(DEFAULT_PREFERENCES.mode());
            boolean highlightAllMatchingEnabled = repository.metadataValue(worldKey, HIGHLIGHT_ALL_MATCHING_ENABLED_KEY)
                    .flatMap(LocatorPreferenceStore::decodeBoolean)
                    .orElse(DEFAULT_PREFERENCES.highlightAllMatchingEnabled());
            boolean whitelistHighlightingEnabled = repository.metadataValue(worldKey, WHITELIST_HIGHLIGHTING_ENABLED_KEY)
                    .flatMap(LocatorPreferenceStore::decodeBoolean)
                    .orElse(DEFAULT_PREFERENCES.whitelistHighlightingEnabled());

            return new Preferences(mode, highlightAllMatchingEnabled, whitelistHighlightingEnabled);
        } catch (IOException exception) {
            return DEFAULT_PREFERENCES;
        }
    }

    /**
     * A null world key is ignored, so changes made before a world is known are never stored. A
     * null mode throws NullPointerException, which the catch does not cover.
     */
    void setMode(String worldKey, LocatorMode mode) {
        if (worldKey == null) {
            return;
        }

        try {
            repository.putMetadataValue(worldKey, LOCATOR_MODE_KEY, Objects.requireNonNull(mode, "mode").name());
        } catch (IOException ignored) {
            // Preference failures intentionally do not interrupt locator navigation.
        }
    }

    void setHighlightAllMatchingEnabled(String worldKey, boolean enabled) {
        if (worldKey == null) {
            return;
        }

        try {
            repository.putMetadataValue(worldKey, HIGHLIGHT_ALL_MATCHING_ENABLED_KEY, Boolean.toString(enabled));
        } catch (IOException ignored) {
            // Preference failures intentionally do not interrupt locator navigation.
        }
    }

    void setWhitelistHighlightingEnabled(String worldKey, boolean enabled) {
        if (worldKey == null) {
            return;
        }

        try {
            repository.putMetadataValue(worldKey, WHITELIST_HIGHLIGHTING_ENABLED_KEY, Boolean.toString(enabled));
        } catch (IOException ignored) {
            // Preference failures intentionally do not interrupt locator navigation.
        }
    }

    /**
     * Accepts only the exact constant name that setMode writes; any other text decodes to empty,
     * and the caller then uses the default.
     */
    private static Optional<LocatorMode> decodeMode(String value) {
        try {
            return Optional.of(LocatorMode.valueOf(value));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Only the exact lowercase strings produced by Boolean.toString decode; TRUE or 1 give empty
     * and then the default.
     */
    private static Optional<Boolean> decodeBoolean(String value) {
        if ("true".equals(value)) {
            return Optional.of(true);
        }
        if ("false".equals(value)) {
            return Optional.of(false);
        }

        return Optional.empty();
    }

    record Preferences(LocatorMode mode, boolean highlightAllMatchingEnabled, boolean whitelistHighlightingEnabled) {
        Preferences {
            mode = Objects.requireNonNull(mode, "mode");
        }
    }
}
