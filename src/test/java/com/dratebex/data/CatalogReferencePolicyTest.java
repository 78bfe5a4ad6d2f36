/*
 * Checks that withoutId rewrites a comma-separated id list without the given id, dropping blanks,
 * non-numbers, zero, negatives and repeats while keeping first-seen order, and that null yields an
 * empty string.
 */
package com.dratebex.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CatalogReferencePolicyTest {
    @Test public void removesTheCatalogueFromAProductsList() {
        assertEquals("4", CatalogReferencePolicy.withoutId("4, 7,4,x,-2", 7));
    }

    @Test public void keepsFirstOrderAndDropsBlanksZeroAndDuplicates() {
        assertEquals("9,5,12", CatalogReferencePolicy.withoutId(" 9,3,,0,9, 5,12,3", 3));
        assertEquals("", CatalogReferencePolicy.withoutId(null, 3));
    }
}
