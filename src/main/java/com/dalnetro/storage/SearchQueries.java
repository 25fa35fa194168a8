/*
 * Parses comma-separated search text into positive terms, negative terms marked by a leading dash,
 * and container exclusions written as -@[dimension:x:y:z]; a term wrapped in double quotes is
 * exact. normalize renders a parsed query back in one canonical order and spelling, and each
 * editing helper parses its input, edits the term lists and renders again, so their results come
 * out in that form. quote and unescapeQuoted are inverses, which lets exact terms survive the
 * round trip.
 */
package com.dalnetro.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class SearchQueries {
    private SearchQueries() {
    }

    /**
     * Each list is stored as an unmodifiable copy, with null read as empty.
     */
    public record ParsedQuery(List<QueryTerm> positiveTerms, List<QueryTerm> negativeTerms, List<ContainerExclusion> containerExclusions) {
        public ParsedQuery {
            positiveTerms = List.copyOf(positiveTerms == null ? List.of() : positiveTerms);
            negativeTerms = List.copyOf(negativeTerms == null ? List.of() : negativeTerms);
            containerExclusions = List.copyOf(containerExclusions == null ? List.of() : containerExclusions);
        }

        /**
         * Wraps plain strings as non-exact terms, drops ones that are blank after trimming, and
         * adds no exclusions.
         */
        public ParsedQuery(List<String> positiveTerms, List<String> negativeTerms) {
            this(SearchQueries.queryTerms(positiveTerms), SearchQueries.queryTerms(negativeTerms), List.of());
        }

        /**
         * Container exclusions are ignored here, so a query made only of exclusions still counts
         * as browse.
         */
        public boolean isBrowse() {
            return this.positiveTerms.isEmpty() && this.negativeTerms.isEmpty();
        }
    }

    public record QueryTerm(String value, boolean exact) {
        public QueryTerm {
            // Values are trimmed and lowercased once here, so " Iron " and "iron" compare equal
            // wherever terms are matched.
            value = Objects.requireNonNull(value, "value").trim().toLowerCase(Locale.ROOT);
        }
    }

    public record ContainerExclusion(String dimensionId, int x, int y, int z) {
        public ContainerExclusion {
            dimensionId = Objects.requireNonNull(dimensionId, "dimensionId").trim().toLowerCase(Locale.ROOT);
        }

        public boolean matches(String candidateDimensionId, int candidateX, int candidateY, int candidateZ) {
            return this.dimensionId.equals(candidateDimensionId.toLowerCase(Locale.ROOT))
                && this.x == candidateX
                && this.y == candidateY
                && this.z == candidateZ;
        }

        public String term() {
            // Produces the form parseContainerExclusion reads back, for example
            // "@[minecraft:overworld:1:64:-3]", so exclusions survive normalize.
            return "@[" + this.dimensionId + ":" + this.x + ":" + this.y + ":" + this.z + "]";
        }
    }

    public static ParsedQuery parse(String query) {
        if (query == null) {
            return new ParsedQuery(List.of(), List.of(), List.of());
        }
        // Splitting happens before quotes are examined, so a comma always ends a term, even inside
        // double quotes; the pieces of a split quoted phrase are kept as plain terms with their
        // stray quote marks.
        String[] parts = query.split(",", -1);
        List<QueryTerm> positiveTerms = new ArrayList<>();
        List<QueryTerm> negativeTerms = new ArrayList<>();
        List<ContainerExclusion> containerExclusions = new ArrayList<>();
        for (String part : parts) {
            String term = part.trim();
            if (term.isEmpty()) continue;
            // An escaped leading dash searches for a literal "-" instead of excluding
            if (term.startsWith("\\-")) {
                // Only the backslash is dropped, so \-wool becomes the positive term -wool.
                SearchQueries.addIfNotEmpty(positiveTerms, term.substring(1));
                continue;
            }
            if (term.startsWith("-")) {
                // Space after the dash is allowed, so "- dirt" excludes dirt; a bare "-" leaves an
                // empty value that addIfNotEmpty drops.
                String unsignedTerm = term.substring(1).trim();
                ContainerExclusion containerExclusion = SearchQueries.parseContainerExclusion(unsignedTerm);
                // Text that does not parse as a full @[...] exclusion falls back to an ordinary
                // negative term, which may itself be quoted.
                if (containerExclusion == null) {
                    SearchQueries.addIfNotEmpty(negativeTerms, unsignedTerm);
                    continue;
                }
                containerExclusions.add(containerExclusion);
                continue;
            }
            SearchQueries.addIfNotEmpty(positiveTerms, term);
        }
        return new ParsedQuery(positiveTerms, negativeTerms, containerExclusions);
    }

    public static List<String> parseTerms(String query) {
        // Exactness is lost, and negative terms and exclusions are left out.
        return SearchQueries.parse(query).positiveTerms().stream().map(QueryTerm::value).toList();
    }

    public static String normalize(String query) {
        // Output lists positives, then negatives, then exclusions, joined by ", ", so the original
        // ordering is not kept: ' Iron ,-DIRT, "Oak Log"' becomes 'iron, "oak log", -dirt'.
        ParsedQuery parsedQuery = SearchQueries.parse(query);
        List<String> terms = new ArrayList<>();
        for (QueryTerm term : parsedQuery.positiveTerms()) {
            if (term.exact()) {
                terms.add(SearchQueries.quote(term.value()));
                continue;
            }
            // A plain positive starting with a dash gets its backslash back so reparsing keeps it
            // positive; quoted values need no escape since they start with a quote mark.
            if (term.value().startsWith("-")) {
                terms.add("\\" + term.value());
                continue;
            }
            terms.add(term.value());
        }
        for (QueryTerm term : parsedQuery.negativeTerms()) {
            terms.add("-" + (term.exact() ? SearchQueries.quote(term.value()) : term.value()));
        }
        for (ContainerExclusion exclusion : parsedQuery.containerExclusions()) {
            terms.add("-" + exclusion.term());
        }
        return String.join(", ", terms);
    }

    public static boolean isBrowseQuery(String query) {
        return SearchQueries.parse(query).isBrowse();
    }

    public static boolean matchesWhitelist(String query, RememberedItem item) {
        ParsedQuery parsedQuery = SearchQueries.parse(query);
        // Unlike RememberedItem.matches, a browse query matches nothing here, and a null item
        // never matches.
        return item != null && !parsedQuery.isBrowse() && item.matches(parsedQuery);
    }

    public static String exactTerm(String term) {
        // For example "  Stone " gives the quoted term "stone"; null or blank input gives an empty
        // string rather than an empty quoted pair.
        String normalizedTerm = term == null ? "" : term.trim().toLowerCase(Locale.ROOT);
        return normalizedTerm.isEmpty() ? "" : SearchQueries.quote(normalizedTerm);
    }

    public static String exactTerms(Collection<String> terms) {
        if (terms == null) {
            return "";
        }
        // Blank entries are dropped and the quoted results are deduplicated and sorted, so ["b",
        // "A", "a"] yields the quoted a then the quoted b.
        return terms.stream()
            .filter(term -> term != null && !term.trim().isEmpty())
            .map(SearchQueries::exactTerm)
            .filter(term -> !term.isEmpty())
            .distinct()
            .sorted()
            .collect(Collectors.joining(", "));
    }

    public static String withExactPositiveTerms(String query, Collection<String> terms) {
        // For each term, in sorted order, any exact negative of it is removed and an exact
        // positive is appended if not already present; for example -"stone" with the term Stone
        // ends as "stone".
        String result = SearchQueries.normalize(query);
        for (String term : SearchQueries.sortedNormalizedTerms(terms)) {
            result = SearchQueries.removeExactTerm(result, term, true);
            if (SearchQueries.hasExactTerm(result, term, false)) continue;
            result = SearchQueries.appendRawTerm(result, SearchQueries.quote(term));
        }
        return result;
    }

    public static String withExactItemToggled(String query, RememberedItem item, boolean included) {
        if (item == null || item.itemId().isBlank()) {
            return SearchQueries.normalize(query);
        }
        String itemId = item.itemId().trim().toLowerCase(Locale.ROOT);
        // For inclusion the exact negative is removed, for exclusion the exact positive; a plain
        // term naming the same id is left alone.
        String updated = SearchQueries.removeExactTerm(query, itemId, included);
        ParsedQuery parsed = SearchQueries.parse(updated);
        if (included && !SearchQueries.hasExactTerm(updated, itemId, false)) {
            updated = SearchQueries.appendRawTerm(updated, SearchQueries.quote(itemId));
        } else if (!included && !parsed.isBrowse() && item.matches(parsed)) {
            updated = SearchQueries.appendRawTerm(updated, "-" + SearchQueries.quote(itemId));
        }
        return SearchQueries.normalize(updated);
    }

    public static boolean hasExactTerm(String query, String term, boolean negative) {
        String normalizedTerm = term == null ? "" : term.trim().toLowerCase(Locale.ROOT);
        if (normalizedTerm.isEmpty()) {
            return false;
        }
        // Only exact terms count: a plain stone in the query does not satisfy a check for stone.
        List<QueryTerm> terms = negative ? SearchQueries.parse(query).negativeTerms() : SearchQueries.parse(query).positiveTerms();
        return terms.stream().anyMatch(queryTerm -> queryTerm.exact() && queryTerm.value().equals(normalizedTerm));
    }

    /**
     * negative picks which side loses the exact term; everything else, exclusions included, is
     * rendered back in normalized order.
     */
    private static String removeExactTerm(String query, String term, boolean negative) {
        String normalizedTerm = term == null ? "" : term.trim().toLowerCase(Locale.ROOT);
        if (normalizedTerm.isEmpty()) {
            return SearchQueries.normalize(query);
        }
        ParsedQuery parsedQuery = SearchQueries.parse(query);
        List<String> terms = new ArrayList<>();
        for (QueryTerm queryTerm : parsedQuery.positiveTerms()) {
            if (!negative && queryTerm.exact() && queryTerm.value().equals(normalizedTerm)) continue;
            terms.add(SearchQueries.renderTerm(queryTerm, false));
        }
        for (QueryTerm queryTerm : parsedQuery.negativeTerms()) {
            if (negative && queryTerm.exact() && queryTerm.value().equals(normalizedTerm)) continue;
            terms.add(SearchQueries.renderTerm(queryTerm, true));
        }
        for (ContainerExclusion exclusion : parsedQuery.containerExclusions()) {
            terms.add("-" + exclusion.term());
        }
        return String.join(", ", terms);
    }

    private static Set<String> sortedNormalizedTerms(Collection<String> terms) {
        if (terms == null) {
            return Set.of();
        }
        // Trims and lowercases before sorting, and the LinkedHashSet keeps that sorted order while
        // dropping duplicates such as "B" and "b".
        return terms.stream()
            .filter(term -> term != null && !term.trim().isEmpty())
            .map(term -> term.trim().toLowerCase(Locale.ROOT))
            .sorted()
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static String appendRawTerm(String query, String rawTerm) {
        // The raw term is appended as given, so callers pass it already quoted or prefixed with a
        // dash.
        String normalizedQuery = SearchQueries.normalize(query);
        return normalizedQuery.isEmpty() ? rawTerm : normalizedQuery + ", " + rawTerm;
    }

    private static String renderTerm(QueryTerm term, boolean negative) {
        String rendered = term.exact() ? SearchQueries.quote(term.value()) : term.value();
        // A plain positive starting with "-" is re-escaped, as in normalize.
        return negative ? "-" + rendered : rendered.startsWith("-") ? "\\" + rendered : rendered;
    }

    private static void addIfNotEmpty(List<QueryTerm> terms, String term) {
        QueryTerm queryTerm = SearchQueries.parseTerm(term);
        if (!queryTerm.value().isEmpty()) {
            terms.add(queryTerm);
        }
    }

    private static List<QueryTerm> queryTerms(List<String> terms) {
        if (terms == null) {
            return List.of();
        }
        return terms.stream().map(term -> new QueryTerm(term, false)).filter(term -> !term.value().isEmpty()).toList();
    }

    private static QueryTerm parseTerm(String term) {
        String trimmed = term.trim();
        // Only a term both starting and ending with a double quote is exact; a lone quote mark
        // stays a plain term. The inner text is unescaped and then trimmed and lowercased by
        // QueryTerm.
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return new QueryTerm(SearchQueries.unescapeQuoted(trimmed.substring(1, trimmed.length() - 1)), true);
        }
        return new QueryTerm(trimmed, false);
    }

    private static String unescapeQuoted(String value) {
        StringBuilder result = new StringBuilder(value.length());
        boolean escaping = false;
        for (int index = 0; index < value.length(); ++index) {
            char current = value.charAt(index);
            // A backslash makes the next character literal, so a\"b unescapes to a"b; a backslash
            // at the very end is kept as itself.
            if (escaping) {
                result.append(current);
                escaping = false;
                continue;
            }
            if (current == '\\') {
                escaping = true;
                continue;
            }
            result.append(current);
        }
        if (escaping) {
            result.append('\\');
        }
        return result.toString();
    }

    private static String quote(String value) {
        // Backslashes are escaped before quotes so the backslashes added for quotes are not
        // doubled; the result unescapes back to the input.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static ContainerExclusion parseContainerExclusion(String term) {
        if (!term.startsWith("@[") || !term.endsWith("]")) {
            return null;
        }
        // Format is @[dimension:x:y:z]; separators are found from the end because the dimension id may contain ':'
        String body = term.substring(2, term.length() - 1).trim();
        // Scanning back from the end for the z, y and x separators leaves everything before the
        // third-last colon as the dimension, so "minecraft:overworld:10:64:-5" gives dimension
        // minecraft:overworld and 10, 64, -5.
        int zSeparator = body.lastIndexOf(':');
        if (zSeparator < 0) {
            return null;
        }
        int ySeparator = body.lastIndexOf(':', zSeparator - 1);
        if (ySeparator < 0) {
            return null;
        }
        int xSeparator = body.lastIndexOf(':', ySeparator - 1);
        if (xSeparator < 0) {
            return null;
        }
        String dimensionId = body.substring(0, xSeparator).trim();
        if (dimensionId.isEmpty()) {
            return null;
        }
        // Non-numeric coordinates and ones outside the int range return null, so the caller treats
        // the text as an ordinary negative term.
        try {
            int x = Integer.parseInt(body.substring(xSeparator + 1, ySeparator).trim());
            int y = Integer.parseInt(body.substring(ySeparator + 1, zSeparator).trim());
            int z = Integer.parseInt(body.substring(zSeparator + 1).trim());
            return new ContainerExclusion(dimensionId, x, y, z);
        }
        catch (NumberFormatException exception) {
            return null;
        }
    }
}
