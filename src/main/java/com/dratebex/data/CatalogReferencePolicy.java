/*
 * Removes one catalogue id from a comma-separated list of ids, and also drops blanks, non-numbers,
 * non-positive ids and duplicates, while keeping the order in which ids first appear.
 */
package com.dratebex.data;

import java.util.LinkedHashSet;
import java.util.Set;

final class CatalogReferencePolicy {
    private CatalogReferencePolicy() {}

    /**
     * Example: "4, 7,4,x,-2" with catalogId 7 gives "4". Null or empty input gives an empty
     * string.
     */
    static String withoutId(String csv, int catalogId) {
        Set<Integer> ids = new LinkedHashSet<>();
        if (csv != null) {
            for (String part : csv.split(",")) {
                try {
                    int existing = Integer.parseInt(part.trim());
                    if (existing > 0 && existing != catalogId) ids.add(existing);
                } catch (NumberFormatException ignored) {
                    // Entries that are not numbers are dropped.
                }
            }
        }
        StringBuilder retained = new StringBuilder();
        for (int existing : ids) {
            if (retained.length() > 0) retained.append(',');
            retained.append(existing);
        }
        return retained.toString();
    }
}
