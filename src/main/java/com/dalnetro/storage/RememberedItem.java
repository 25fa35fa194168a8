/*
 * Record of one remembered item stack: its id, count, name, slot, search text, tooltip lines and
 * rendering details, plus the test that decides whether it satisfies a search query. The shorter
 * constructors fill omitted fields with empty strings, an empty list, false and zero. Matching
 * lowercases the item's id, name and both search texts and compares them with terms from
 * SearchQueries, whose values are already trimmed and lowercased; tooltip lines take no part in
 * matching.
 */
package com.dalnetro.storage;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public record RememberedItem(String itemId, int count, String displayName, int slotIndex, String extraSearchText, String categorySearchText, List<String> tooltipLines, boolean hasGlint, int damageValue, int maxDamage, String visualComponentsJson) {
    public RememberedItem(String itemId, int count, String displayName, int slotIndex) {
        this(itemId, count, displayName, slotIndex, "", "", List.of(), false, 0, 0, "");
    }

    public RememberedItem(String itemId, int count, String displayName, int slotIndex, String extraSearchText) {
        this(itemId, count, displayName, slotIndex, extraSearchText, "", List.of(), false, 0, 0, "");
    }

    public RememberedItem(String itemId, int count, String displayName, int slotIndex, String extraSearchText, List<String> tooltipLines) {
        this(itemId, count, displayName, slotIndex, extraSearchText, "", tooltipLines, false, 0, 0, "");
    }

    public RememberedItem(String itemId, int count, String displayName, int slotIndex, String extraSearchText, List<String> tooltipLines, boolean hasGlint) {
        this(itemId, count, displayName, slotIndex, extraSearchText, "", tooltipLines, hasGlint, 0, 0, "");
    }

    public RememberedItem(String itemId, int count, String displayName, int slotIndex, String extraSearchText, List<String> tooltipLines, boolean hasGlint, int damageValue, int maxDamage) {
        this(itemId, count, displayName, slotIndex, extraSearchText, "", tooltipLines, hasGlint, damageValue, maxDamage, "");
    }

    public RememberedItem(String itemId, int count, String displayName, int slotIndex, String extraSearchText, List<String> tooltipLines, boolean hasGlint, int damageValue, int maxDamage, String visualComponentsJson) {
        this(itemId, count, displayName, slotIndex, extraSearchText, "", tooltipLines, hasGlint, damageValue, maxDamage, visualComponentsJson);
    }

    public RememberedItem(String itemId, int count, String displayName, int slotIndex, String extraSearchText, String categorySearchText, List<String> tooltipLines, boolean hasGlint, int damageValue, int maxDamage) {
        this(itemId, count, displayName, slotIndex, extraSearchText, categorySearchText, tooltipLines, hasGlint, damageValue, maxDamage, "");
    }

    /**
     * itemId and displayName must be non-null; the other text fields turn null into an empty
     * string, and tooltipLines becomes an unmodifiable copy.
     */
    public RememberedItem {
        itemId = Objects.requireNonNull(itemId, "itemId");
        displayName = Objects.requireNonNull(displayName, "displayName");
        extraSearchText = extraSearchText == null ? "" : extraSearchText;
        categorySearchText = categorySearchText == null ? "" : categorySearchText;
        tooltipLines = tooltipLines == null ? List.of() : List.copyOf(tooltipLines);
        visualComponentsJson = visualComponentsJson == null ? "" : visualComponentsJson;
    }

    /**
     * Parses the raw query on every call; callers testing many items can parse once and use the
     * other overload.
     */
    public boolean matches(String query) {
        return this.matches(SearchQueries.parse(query));
    }

    public boolean matches(SearchQueries.ParsedQuery query) {
        // A browse query has no positive or negative terms, so it matches every item even if it
        // carries container exclusions.
        if (query.isBrowse()) {
            return true;
        }
        String normalizedItemId = this.itemId.toLowerCase(Locale.ROOT);
        String normalizedDisplayName = this.displayName.toLowerCase(Locale.ROOT);
        String normalizedExtraSearchText = this.extraSearchText.toLowerCase(Locale.ROOT);
        String normalizedCategorySearchText = this.categorySearchText.toLowerCase(Locale.ROOT);
        // With no positive terms the positive side counts as met, so a query of only negatives
        // such as "-dirt" matches every item none of them hits; otherwise one positive hit is
        // enough.
        boolean positiveMatch = query.positiveTerms().isEmpty();
        for (SearchQueries.QueryTerm term : query.positiveTerms()) {
            if (!matchesTerm(normalizedItemId, normalizedDisplayName, normalizedExtraSearchText, normalizedCategorySearchText, term)) continue;
            positiveMatch = true;
            break;
        }
        if (!positiveMatch) {
            return false;
        }
        // Any single negative hit rejects the item.
        for (SearchQueries.QueryTerm term : query.negativeTerms()) {
            if (!matchesTerm(normalizedItemId, normalizedDisplayName, normalizedExtraSearchText, normalizedCategorySearchText, term)) continue;
            return false;
        }
        return true;
    }

    private static boolean matchesTerm(String itemId, String displayName, String extraSearchText, String categorySearchText, SearchQueries.QueryTerm term) {
        // An exact term must equal the whole id or name, or appear as a space-bounded phrase in a
        // search text; a plain term may be any substring of the four fields.
        if (term.exact()) {
            return itemId.equals(term.value()) || displayName.equals(term.value()) || RememberedItem.containsWholePhrase(extraSearchText, term.value()) || RememberedItem.containsWholePhrase(categorySearchText, term.value());
        }
        return itemId.contains(term.value()) || displayName.contains(term.value()) || extraSearchText.contains(term.value()) || categorySearchText.contains(term.value());
    }

    /**
     * Padding both sides with a space lets a phrase at the start or end count: in "iron sword
     * sharp", "sword" matches but "swo" does not.
     */
    private static boolean containsWholePhrase(String haystack, String needle) {
        String paddedHaystack = " " + haystack + " ";
        return paddedHaystack.contains(" " + needle + " ");
    }
}
