/*
 * Checks SearchQueries. It parses comma-separated queries into positive, negative, exact and
 * container-exclusion terms, writes them back in normal form, and edits queries to include or
 * exclude exact item ids. A query with no item terms, such as an empty or exclusion-only one,
 * counts as browse.
 */
package com.dalnetro.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class SearchQueriesTest {
    private static final RememberedItem DIAMOND = new RememberedItem("minecraft:diamond", 1, "Diamond", 0);

    private static List<String> values(List<SearchQueries.QueryTerm> terms) {
        // Marks exact terms with a trailing "!" so one list of strings shows both value and kind.
        return terms.stream().map(term -> term.value() + (term.exact() ? "!" : "")).toList();
    }

    @Test
    void parseSplitsOnCommasTrimsLowercasesAndSorts() {
        // Empty segments and the trailing comma vanish, the space after a dash is dropped, and
        // quotes make a term exact.
        SearchQueries.ParsedQuery query = SearchQueries.parse(" Iron ,, \"Gold\", - Dirt, -\"Stone\" ,");
        assertEquals(List.of("iron", "gold!"), values(query.positiveTerms()));
        assertEquals(List.of("dirt", "stone!"), values(query.negativeTerms()));
        assertTrue(SearchQueries.parse(null).isBrowse());
        // A bare dash is an empty negative and is dropped, leaving a browse query.
        assertTrue(SearchQueries.isBrowseQuery(" , - ,"));
    }

    @Test
    void escapedDashIsAPositiveLiteral() {
        // The Java text is \-5: the backslash keeps the dash inside a positive term, and normal
        // form keeps the escape.
        SearchQueries.ParsedQuery query = SearchQueries.parse("\\-5");
        assertEquals(List.of("-5"), values(query.positiveTerms()));
        assertTrue(query.negativeTerms().isEmpty());
        assertEquals("\\-5", SearchQueries.normalize("\\-5"));
    }

    @Test
    void containerExclusionTakesTheDimensionUpToTheLastThreeColons() {
        // The last three colon parts are the coordinates, so the dimension may itself hold colons.
        // Parts are trimmed, and the dimension is lowercased and compared regardless of case.
        SearchQueries.ParsedQuery query = SearchQueries.parse("-@[Mod:Deep:Dim:1: 64:-3]");
        assertEquals(List.of(new SearchQueries.ContainerExclusion("mod:deep:dim", 1, 64, -3)), query.containerExclusions());
        assertTrue(query.isBrowse());
        assertTrue(query.containerExclusions().get(0).matches("MOD:deep:dim", 1, 64, -3));
        assertFalse(query.containerExclusions().get(0).matches("mod:deep:dim", 1, 64, 3));
    }

    @Test
    void malformedContainerExclusionFallsBackToANegativeTerm() {
        // Too few parts, a non-number, no closing bracket and an int overflow each fail, and the
        // text after the dash becomes a plain negative.
        for (String bad : List.of("-@[1:2:3]", "-@[overworld:1:x:3]", "-@[a:1:2:3", "-@[a:1:2:99999999999]")) {
            SearchQueries.ParsedQuery query = SearchQueries.parse(bad);
            assertTrue(query.containerExclusions().isEmpty(), bad);
            assertEquals(List.of(bad.substring(1).toLowerCase()), values(query.negativeTerms()), bad);
        }
    }

    @Test
    void normalizeOrdersPositivesNegativesExclusionsAndRoundTripsQuotes() {
        // Inside quotes a backslash escapes a quote or a backslash. The exact value a"b\ is
        // written back with both escapes and parses back to the same value.
        assertEquals("\"a\\\"b\\\\\", iron, -dirt, -@[minecraft:overworld:1:2:3]",
            SearchQueries.normalize("-@[minecraft:overworld:1:2:3], -DIRT, \"A\\\"B\\\\\", Iron"));
        assertEquals("a\"b\\", SearchQueries.parse(SearchQueries.normalize("\"a\\\"b\\\\\"")).positiveTerms().get(0).value());
        // An unmatched quote is kept as a plain one-character term.
        assertEquals("\"", SearchQueries.parse("\"").positiveTerms().get(0).value());
    }

    @Test
    void whitelistMatchingRejectsBrowseQueries() {
        // Unlike RememberedItem.matches, browse queries match nothing here; a lone negative is not
        // a browse query.
        assertFalse(SearchQueries.matchesWhitelist("", DIAMOND));
        assertFalse(SearchQueries.matchesWhitelist("-@[a:1:2:3]", DIAMOND));
        assertTrue(SearchQueries.matchesWhitelist("-dirt", DIAMOND));
    }

    @Test
    void exactTermsAreQuotedDistinctAndSorted() {
        // Values are trimmed and lowercased, blanks and repeats are dropped, and the rest are
        // sorted.
        assertEquals("\"b\", \"c\"", SearchQueries.exactTerms(List.of(" C", "b", "c", " ")));
        assertEquals("", SearchQueries.exactTerm("  "));
    }

    @Test
    void exactPositiveTermsReplaceExactNegativesWithoutDuplicates() {
        // -"a" is removed and "a" is appended once for both A and a. "b" is already present and is
        // not repeated, and -"c" is left alone.
        assertEquals("\"b\", iron, \"a\", -\"c\"", SearchQueries.withExactPositiveTerms("\"b\", -\"a\", iron, -\"c\"", List.of("A", "b", "a")));
    }

    @Test
    void includingAnItemDropsItsExactNegativeAndAddsItOnce() {
        assertEquals("iron, \"minecraft:diamond\"", SearchQueries.withExactItemToggled("iron, -\"minecraft:diamond\"", DIAMOND, true));
        assertEquals("\"minecraft:diamond\"", SearchQueries.withExactItemToggled("\"minecraft:diamond\"", DIAMOND, true));
    }

    @Test
    void excludingAnItemDropsItsExactPositiveAndAddsANegativeOnlyWhileStillMatched() {
        // "dia" still matches the diamond, so excluding it needs an explicit negative. In the next
        // two cases nothing left matches the item, and no negative is added.
        assertEquals("dia, -\"minecraft:diamond\"", SearchQueries.withExactItemToggled("dia, \"minecraft:diamond\"", DIAMOND, false));
        assertEquals("", SearchQueries.withExactItemToggled("\"minecraft:diamond\"", DIAMOND, false));
        assertEquals("iron", SearchQueries.withExactItemToggled("iron", DIAMOND, false));
    }
}
