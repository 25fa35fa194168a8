/*
 * Edits a comma-separated search query when a result is clicked and returns the new text plus a
 * selection range to highlight. appendTerm first looks for a segment that already names the term,
 * compared case-insensitively and ignoring a leading minus and surrounding quotes, and rewrites
 * its sign in place. If there is none, it replaces a partly typed last segment that matches the
 * clicked item, and otherwise appends ", term". Container exclusion terms use the same lookup and
 * are added or removed as whole segments, with normalization handled by SearchQueries. The class
 * is stateless, and every helper works on index positions in the query string.
 */
package com.dalnetro.client;

import com.dalnetro.storage.RememberedItem;
import com.dalnetro.storage.SearchQueries;
import com.dalnetro.storage.StorageScope;

import java.util.Collection;
import java.util.Locale;

final class SearchQueryShortcut {
    private SearchQueryShortcut() {
    }

    /**
     * Passes no clicked item, so only the existing-term and plain-append paths can apply.
     */
    static AppendResult appendTerm(String query, String term, boolean negative) {
        return appendTerm(query, term, negative, null);
    }

    /**
     * Example: query "stone, -dirt" with term "dirt" and negative false finds the segment at
     * termStart 7 and termEnd 12, with its comma at 5. The query becomes "stone, " plus the exact
     * form of "dirt", and the selection runs from the comma at 5 to the end of the new term.
     */
    static AppendResult appendTerm(String query, String term, boolean negative, RememberedItem clickedItem) {
        String currentQuery = query == null ? "" : query;
        String normalizedTerm = term == null ? "" : term.trim();
        // A null or blank term leaves the query unchanged and puts the caret at its end.
        if (normalizedTerm.isEmpty()) {
            return new AppendResult(currentQuery, currentQuery.length(), currentQuery.length());
        }

        ExistingTerm existingTerm = findExistingTerm(currentQuery, normalizedTerm);
        if (existingTerm != null) {
            String signedTerm = signedExactTerm(normalizedTerm, negative);
            // The sign of a term already in the query is replaced rather than duplicated, so
            // clicking the same item again can flip it between included and excluded.
            String updatedQuery = currentQuery.substring(0, existingTerm.termStart())
                    + signedTerm
                    + currentQuery.substring(existingTerm.termEnd());
            int selectionStart = existingTerm.selectionStart();
            // The end is computed from the new term's length because the replacement can be
            // shorter or longer than the old text. The start still holds because nothing before
            // termStart changed.
            int selectionEnd = existingTerm.termStart() + signedTerm.length();
            return new AppendResult(updatedQuery, selectionStart, selectionEnd);
        }

        String signedTerm = signedExactTerm(normalizedTerm, negative);
        // A partially typed last term that matches the clicked item gets replaced instead of appended to.
        ExistingTerm matchingLastTerm = findMatchingLastTerm(currentQuery, clickedItem);
        if (matchingLastTerm != null) {
            String updatedQuery = currentQuery.substring(0, matchingLastTerm.termStart())
                    + signedTerm
                    + currentQuery.substring(matchingLastTerm.termEnd());
            int selectionStart = matchingLastTerm.selectionStart();
            int selectionEnd = matchingLastTerm.termStart() + signedTerm.length();
            return new AppendResult(updatedQuery, selectionStart, selectionEnd);
        }
        // Only the first term goes in without a separator. The selection starts at the old length,
        // so it covers the inserted ", " as well. Example: "stone" becomes "stone, X" with
        // selection 5 to 8.
        String insertion = currentQuery.isEmpty() ? signedTerm : ", " + signedTerm;
        int selectionStart = currentQuery.length();
        String updatedQuery = currentQuery + insertion;
        return new AppendResult(updatedQuery, selectionStart, updatedQuery.length());
    }

    /**
     * An existing match of either sign counts as present, so a positive occurrence is selected and
     * left as it is rather than negated.
     */
    static AppendResult addContainerExclusion(String query, StorageScope scope) {
        String currentQuery = query == null ? "" : query;
        String term = containerExclusionTerm(scope);
        ExistingTerm existingTerm = findExistingTerm(currentQuery, term);
        if (existingTerm != null) {
            return new AppendResult(currentQuery, existingTerm.selectionStart(), existingTerm.termEnd());
        }

        String signedTerm = "-" + term;
        // The new term is appended to the normalized query, so selectionStart is measured on the
        // normalized length, not on the original input.
        String normalizedCurrentQuery = SearchQueries.normalize(currentQuery);
        String insertion = normalizedCurrentQuery.isEmpty() ? signedTerm : ", " + signedTerm;
        int selectionStart = normalizedCurrentQuery.length();
        String updatedQuery = normalizedCurrentQuery + insertion;
        return new AppendResult(updatedQuery, selectionStart, updatedQuery.length());
    }

    /**
     * Cuts the span from selectionStart, which is the preceding comma or the term start for the
     * first segment, up to the next comma or the end. Example: "a, -X, b" loses the characters
     * from 1 to 6 and becomes "a, b" before normalization.
     */
    static AppendResult removeContainerExclusion(String query, StorageScope scope) {
        String currentQuery = query == null ? "" : query;
        ExistingTerm existingTerm = findExistingTerm(currentQuery, containerExclusionTerm(scope));
        if (existingTerm == null) {
            return new AppendResult(currentQuery, currentQuery.length(), currentQuery.length());
        }

        String updatedQuery = SearchQueries.normalize(
                currentQuery.substring(0, existingTerm.selectionStart())
                        + currentQuery.substring(existingTerm.segmentEnd())
        );
        // Normalization can shorten the text, so the caret is clamped to stay within the result.
        int cursor = Math.min(existingTerm.selectionStart(), updatedQuery.length());
        return new AppendResult(updatedQuery, cursor, cursor);
    }

    /**
     * The exclusion text is built from the scope's dimension and coordinates; its format is
     * defined entirely by SearchQueries.ContainerExclusion.
     */
    static String containerExclusionTerm(StorageScope scope) {
        SearchQueries.ContainerExclusion exclusion = new SearchQueries.ContainerExclusion(
                scope.dimensionId(),
                scope.x(),
                scope.y(),
                scope.z()
        );
        return exclusion.term();
    }

    static AppendResult exactTerms(Collection<String> terms) {
        String query = SearchQueries.exactTerms(terms);
        // The whole generated query is selected.
        return new AppendResult(query, 0, query.length());
    }

    /**
     * Walks the segments between commas and returns the first whose trimmed, unsigned and unquoted
     * text equals the term, ignoring case. The <= bound combined with the break examines the last
     * segment exactly once, including an empty one after a trailing comma. A minus counts only as
     * the first non-space character, and spaces after it are removed by the trim.
     */
    private static ExistingTerm findExistingTerm(String query, String term) {
        String normalizedTerm = term.toLowerCase(Locale.ROOT);
        int segmentStart = 0;
        while (segmentStart <= query.length()) {
            int segmentEnd = query.indexOf(',', segmentStart);
            if (segmentEnd < 0) {
                segmentEnd = query.length();
            }
            int termStart = firstNonWhitespace(query, segmentStart, segmentEnd);
            int termEnd = lastNonWhitespaceExclusive(query, termStart, segmentEnd);
            if (termStart < termEnd) {
                int unsignedStart = query.charAt(termStart) == '-' ? termStart + 1 : termStart;
                String unsignedTerm = unquote(query.substring(unsignedStart, termEnd).trim()).toLowerCase(Locale.ROOT);
                if (unsignedTerm.equals(normalizedTerm)) {
                    // Selection includes the preceding comma when the term is not the first segment.
                    int selectionStart = segmentStart == 0 ? termStart : segmentStart - 1;
                    return new ExistingTerm(selectionStart, termStart, termEnd, segmentEnd);
                }
            }
            if (segmentEnd == query.length()) {
                break;
            }
            segmentStart = segmentEnd + 1;
        }
        return null;
    }

    /**
     * Looks only at the text after the last comma. It matches when that text, lowercased, is a
     * substring of any of the item's searchable fields. Example: "stone, dia" with a diamond item
     * clicked yields the " dia" segment for replacement.
     */
    private static ExistingTerm findMatchingLastTerm(String query, RememberedItem clickedItem) {
        if (clickedItem == null || query.isEmpty()) {
            return null;
        }

        int segmentStart = query.lastIndexOf(',') + 1;
        int segmentEnd = query.length();
        int termStart = firstNonWhitespace(query, segmentStart, segmentEnd);
        int termEnd = lastNonWhitespaceExclusive(query, termStart, segmentEnd);
        if (termStart >= termEnd) {
            return null;
        }

        // Skips spaces after a leading minus so that "- dia" is tested as "dia".
        int unsignedStart = query.charAt(termStart) == '-' ? firstNonWhitespace(query, termStart + 1, termEnd) : termStart;
        String unsignedTerm = unquote(query.substring(unsignedStart, termEnd).trim()).toLowerCase(Locale.ROOT);
        // A segment made only of a sign or of empty quotes strips to "", which every string
        // contains, so it is rejected here to avoid matching every item.
        if (unsignedTerm.isEmpty() || !matchesClickedItemSearchText(unsignedTerm, clickedItem)) {
            return null;
        }

        int selectionStart = segmentStart == 0 ? termStart : segmentStart - 1;
        return new ExistingTerm(selectionStart, termStart, termEnd, segmentEnd);
    }

    private static boolean matchesClickedItemSearchText(String term, RememberedItem clickedItem) {
        return containsIgnoreCase(clickedItem.itemId(), term)
                || containsIgnoreCase(clickedItem.displayName(), term)
                || containsIgnoreCase(clickedItem.extraSearchText(), term)
                || containsIgnoreCase(clickedItem.categorySearchText(), term);
    }

    private static boolean containsIgnoreCase(String value, String term) {
        // Callers pass a term that is already lowercased, so only the field is lowercased here.
        // Null fields never match.
        return value != null && value.toLowerCase(Locale.ROOT).contains(term);
    }

    private static String signedExactTerm(String term, boolean negative) {
        String exactTerm = SearchQueries.exactTerm(term);
        return negative ? "-" + exactTerm : exactTerm;
    }

    /**
     * Strips one pair of surrounding double quotes and resolves backslash escapes, with each
     * backslash taking the next character literally. Example: "a\"b" in quotes yields a"b. The
     * length check stops a lone quote character from being treated as a quoted empty string.
     */
    private static String unquote(String value) {
        if (value.length() < 2 || !value.startsWith("\"") || !value.endsWith("\"")) {
            return value;
        }

        String quoted = value.substring(1, value.length() - 1);
        StringBuilder result = new StringBuilder(quoted.length());
        boolean escaping = false;
        for (int index = 0; index < quoted.length(); index++) {
            char current = quoted.charAt(index);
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
        // A trailing lone backslash is kept literally.
        if (escaping) {
            result.append('\\');
        }
        return result.toString();
    }

    /**
     * Returns end when the range is all whitespace, and lastNonWhitespaceExclusive then returns
     * its start. Callers therefore read termStart >= termEnd as an empty segment.
     */
    private static int firstNonWhitespace(String value, int start, int end) {
        int index = start;
        while (index < end && Character.isWhitespace(value.charAt(index))) {
            index++;
        }
        return index;
    }

    private static int lastNonWhitespaceExclusive(String value, int start, int end) {
        int index = end;
        while (index > start && Character.isWhitespace(value.charAt(index - 1))) {
            index--;
        }
        return index;
    }

    /**
     * Selection offsets index into query; equal values mean a caret with no highlighted text.
     */
    record AppendResult(
            String query,
            int selectionStart,
            int selectionEnd
    ) {
    }

    /**
     * selectionStart includes the preceding comma for non-first segments. termStart and termEnd
     * bound the trimmed text including any sign, and segmentEnd is the next comma or the query
     * length.
     */
    private record ExistingTerm(
            int selectionStart,
            int termStart,
            int termEnd,
            int segmentEnd
    ) {
    }
}
