/*
 * Pairs a remembered item with the container snapshot that holds it.
 */
package com.dalnetro.storage;

public record SearchResult(RememberedContainer container, RememberedItem item) {
}
