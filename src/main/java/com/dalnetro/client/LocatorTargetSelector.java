/*
 * Chooses remembered containers to point the player at by paging through repository results 100 at
 * a time, in the order the repository returns them for the given distance reference, and stopping
 * once enough pass the filters. nearestMatching and closestMatching both fetch pages through
 * loadPage, which uses a browse listing of all containers or a text search reduced to one
 * container per scope. Both also drop scopes hit by the query's container exclusions.
 * closestWhitelistHighlights pages over whitelisted containers instead and asks
 * whitelistHighlightKind to classify each one from its whitelist query, the player's items and the
 * query's negative terms.
 */
package com.dalnetro.client;

import com.dalnetro.storage.RememberedContainer;
import com.dalnetro.storage.RememberedItem;
import com.dalnetro.storage.SearchQueries;
import com.dalnetro.storage.SearchResult;
import com.dalnetro.storage.StorageRepository;
import com.dalnetro.storage.StorageScope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

final class LocatorTargetSelector {
    /**
     * Results requested per repository call; every loop here follows nextOffset until the page
     * reports no more.
     */
    private static final int PAGE_SIZE = 100;

    private LocatorTargetSelector() {
    }

    /**
     * Returns the first container, in repository order, whose scope is not in excludedScopes, is
     * not hit by a container exclusion in the query, and passes eligible. A null excludedScopes
     * excludes nothing and a null eligible accepts everything. Pages are loaded only as needed, so
     * a match on the first page costs one repository call; if every page is exhausted without a
     * match the result is empty.
     */
    static Optional<RememberedContainer> nearestMatching(
            StorageRepository repository,
            String worldKey,
            StorageRepository.DistanceReference reference,
            String query,
            Collection<StorageScope> excludedScopes,
            Predicate<RememberedContainer> eligible
    ) throws IOException {
        // The normalized text is parsed for exclusions and also passed to loadPage, so browse
        // detection and the search use the same string.
        String normalizedQuery = SearchQueries.normalize(query);
        SearchQueries.ParsedQuery parsedQuery = SearchQueries.parse(normalizedQuery);
        // Copied into a HashSet so the check made for each candidate is a hash lookup.
        Set<StorageScope> excluded = new HashSet<>(excludedScopes == null ? Set.of() : excludedScopes);
        Predicate<RememberedContainer> eligibility = eligible == null ? container -> true : eligible;
        int offset = 0;
        while (true) {
            CandidatePage page = loadPage(repository, worldKey, reference, normalizedQuery, offset);
            for (RememberedContainer container : page.containers()) {
                if (excluded.contains(container.scope())) {
                    continue;
                }
                if (isQueryExcluded(container, parsedQuery)) {
                    continue;
                }
                if (eligibility.test(container)) {
                    return Optional.of(container);
                }
            }
            if (!page.hasMore()) {
                return Optional.empty();
            }
            offset = page.nextOffset();
        }
    }

    /**
     * Collects up to limit containers with distinct scopes that pass the same three filters as
     * nearestMatching, and also tries to include the container at requiredScope. A limit below 1
     * returns an empty list without querying the repository. A null requiredScope is treated like
     * Optional.empty().
     */
    static List<RememberedContainer> closestMatching(
            StorageRepository repository,
            String worldKey,
            StorageRepository.DistanceReference reference,
            String query,
            Collection<StorageScope> excludedScopes,
            Predicate<RememberedContainer> eligible,
            int limit,
            Optional<StorageScope> requiredScope
    ) throws IOException {
        if (limit < 1) {
            return List.of();
        }
        String normalizedQuery = SearchQueries.normalize(query);
        SearchQueries.ParsedQuery parsedQuery = SearchQueries.parse(normalizedQuery);
        Set<StorageScope> excluded = new HashSet<>(excludedScopes == null ? Set.of() : excludedScopes);
        Predicate<RememberedContainer> eligibility = eligible == null ? container -> true : eligible;
        Optional<StorageScope> required = requiredScope == null ? Optional.empty() : requiredScope;
        // If the required scope is already removed by excludedScopes or a query exclusion, it can
        // never be collected, so it counts as satisfied and paging need not continue just to look
        // for it; eligibility is not part of this check.
        boolean requiredExcluded = required.map(scope -> excluded.contains(scope) || isQueryExcluded(scope, parsedQuery)).orElse(false);
        List<RememberedContainer> selected = new ArrayList<>();
        Set<StorageScope> seenScopes = new LinkedHashSet<>();
        RememberedContainer requiredContainer = null;
        int offset = 0;
        while (true) {
            CandidatePage page = loadPage(repository, worldKey, reference, normalizedQuery, offset);
            for (RememberedContainer container : page.containers()) {
                if (excluded.contains(container.scope())) {
                    continue;
                }
                if (isQueryExcluded(container, parsedQuery)) {
                    continue;
                }
                if (!eligibility.test(container)) {
                    continue;
                }
                // Recorded even after selected is full, so a required container found on a later
                // page is still available for substitution below.
                if (required.filter(container.scope()::equals).isPresent()) {
                    requiredContainer = container;
                }
                // seenScopes removes duplicates across pages, because loadPage only removes them
                // within one page.
                if (selected.size() < limit && seenScopes.add(container.scope())) {
                    selected.add(container);
                }
            }
            boolean requiredSatisfied = required.isEmpty() || requiredContainer != null || requiredExcluded;
            // && binds tighter than ||, so paging stops when pages run out, or when the limit is
            // filled and the required container is found or unreachable. With limit 3, a full list
            // after page one and the required scope not yet seen, paging continues.
            if (!page.hasMore() || selected.size() >= limit && requiredSatisfied) {
                break;
            }
            offset = page.nextOffset();
        }
        // Keep the required container even when the limit is reached by replacing the last pick.
        if (requiredContainer != null && seenScopes.add(requiredContainer.scope())) {
            // seenScopes.add is false when the required container is already among the picks, so
            // the list is left alone. With limit 2, picks [A, B] and required C, the result is [A,
            // C].
            if (selected.size() < limit) {
                selected.add(requiredContainer);
            } else {
                selected.set(selected.size() - 1, requiredContainer);
            }
        }
        return List.copyOf(selected);
    }

    /**
     * Gathers highlights from whitelisted containers page by page until limit entries exist or the
     * pages run out, skipping scopes hit by the query's container exclusions. Unlike the other
     * selectors it applies no excluded-scope set or eligibility test. A limit below 1 returns an
     * empty list without any repository call.
     */
    static List<LocatorTargetController.HighlightedContainer> closestWhitelistHighlights(
            StorageRepository repository,
            String worldKey,
            StorageRepository.DistanceReference reference,
            String query,
            Collection<RememberedItem> playerItems,
            int limit
    ) throws IOException {
        if (limit < 1) {
            return List.of();
        }
        SearchQueries.ParsedQuery parsedQuery = SearchQueries.parse(SearchQueries.normalize(query));
        List<RememberedItem> safePlayerItems = List.copyOf(playerItems == null ? List.of() : playerItems);
        List<LocatorTargetController.HighlightedContainer> selected = new ArrayList<>();
        int offset = 0;
        while (selected.size() < limit) {
            StorageRepository.SearchPage<RememberedContainer> page =
                    repository.whitelistedContainersPage(worldKey, reference, PAGE_SIZE, offset);
            // Whitelist queries for all scopes on the page are fetched in one batch call rather
            // than one call per container.
            Map<StorageScope, String> whitelistQueries = repository.containerWhitelistQueries(
                    worldKey,
                    page.results().stream().map(RememberedContainer::scope).toList()
            );
            for (RememberedContainer container : page.results()) {
                if (isQueryExcluded(container, parsedQuery)) {
                    continue;
                }
                whitelistHighlightKind(container, whitelistQueries.getOrDefault(container.scope(), ""), safePlayerItems, parsedQuery)
                        .ifPresent(kind -> selected.add(new LocatorTargetController.HighlightedContainer(container, kind)));
                // Leaving the inner loop here also ends the outer loop, whose condition checks the
                // same size.
                if (selected.size() >= limit) {
                    break;
                }
            }
            if (!page.hasMore()) {
                break;
            }
            offset = page.nextOffset();
        }
        return List.copyOf(selected);
    }

    /**
     * Returns WHITELIST_ACCEPTS as soon as any player item matches the container's whitelist.
     * Otherwise it returns WHITELIST_BLOCKED if some stored item, not removed by the query's
     * negative terms, fails the whitelist, and empty if none does. Example: whitelist matches only
     * X, container holds X and Z; a player holding X gives ACCEPTS, a player holding only Y gives
     * BLOCKED because of Z.
     */
    static Optional<LocatorTargetController.HighlightKind> whitelistHighlightKind(
            RememberedContainer container,
            String whitelistQuery,
            Collection<RememberedItem> playerItems,
            SearchQueries.ParsedQuery query
    ) {
        if (container == null) {
            return Optional.empty();
        }
        // A whitelist that is a browse query yields empty, so such a container is never
        // highlighted.
        if (SearchQueries.isBrowseQuery(whitelistQuery)) {
            return Optional.empty();
        }
        SearchQueries.ParsedQuery whitelist = SearchQueries.parse(whitelistQuery);
        for (RememberedItem item : playerItems == null ? List.<RememberedItem>of() : playerItems) {
            if (item.matches(whitelist)) {
                return Optional.of(LocatorTargetController.HighlightKind.WHITELIST_ACCEPTS);
            }
        }
        for (RememberedItem item : container.items()) {
            if (isExcludedByNegativeTerms(item, query)) {
                continue;
            }
            if (!item.matches(whitelist)) {
                return Optional.of(LocatorTargetController.HighlightKind.WHITELIST_BLOCKED);
            }
        }
        return Optional.empty();
    }

    /**
     * Builds a query containing only the negative terms; an item that fails it is one those terms
     * remove. A null item, a null query or no negative terms gives false.
     */
    static boolean isExcludedByNegativeTerms(RememberedItem item, SearchQueries.ParsedQuery query) {
        if (item == null || query == null || query.negativeTerms().isEmpty()) {
            return false;
        }
        return !item.matches(new SearchQueries.ParsedQuery(List.of(), query.negativeTerms(), List.of()));
    }

    /**
     * Common page shape for browse and search results, so both selector loops can iterate one
     * type.
     */
    private record CandidatePage(Collection<RememberedContainer> containers, boolean hasMore, int nextOffset) {
    }

    /**
     * Browse queries list containers via allPage; other queries use searchPage, where several hits
     * may share a container, and keep the first per scope in result order. hasMore and nextOffset
     * come from the underlying page, so offsets count raw results rather than collapsed
     * containers.
     */
    private static CandidatePage loadPage(
            StorageRepository repository,
            String worldKey,
            StorageRepository.DistanceReference reference,
            String normalizedQuery,
            int offset
    ) throws IOException {
        if (SearchQueries.isBrowseQuery(normalizedQuery)) {
            StorageRepository.SearchPage<RememberedContainer> page = repository.allPage(worldKey, reference, PAGE_SIZE, offset);
            return new CandidatePage(page.results(), page.hasMore(), page.nextOffset());
        }
        StorageRepository.SearchPage<SearchResult> page =
                repository.searchPage(worldKey, normalizedQuery, reference, PAGE_SIZE, offset);
        Set<StorageScope> seenScopes = new LinkedHashSet<>();
        List<RememberedContainer> containers = new ArrayList<>();
        for (SearchResult result : page.results()) {
            if (seenScopes.add(result.container().scope())) {
                containers.add(result.container());
            }
        }
        return new CandidatePage(containers, page.hasMore(), page.nextOffset());
    }

    private static boolean isQueryExcluded(RememberedContainer container, SearchQueries.ParsedQuery query) {
        return isQueryExcluded(container.scope(), query);
    }

    /**
     * True when any container exclusion in the query matches the scope's dimension and
     * coordinates; an empty exclusion list gives false.
     */
    private static boolean isQueryExcluded(StorageScope scope, SearchQueries.ParsedQuery query) {
        for (SearchQueries.ContainerExclusion exclusion : query.containerExclusions()) {
            if (exclusion.matches(scope.dimensionId(), scope.x(), scope.y(), scope.z())) {
                return true;
            }
        }
        return false;
    }
}
