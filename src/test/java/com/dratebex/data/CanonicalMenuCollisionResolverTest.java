/*
 * Checks that laterColliders reports visible buttons overlapping cells already taken by an earlier
 * button on the same page and zone, with page and zone matched after trimming and ignoring case.
 */
package com.dratebex.data;

import static org.junit.Assert.assertEquals;

import com.dratebex.data.CanonicalMenuCollisionResolver.Button;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class CanonicalMenuCollisionResolverTest {
    @Test public void laterButtonUnderAnEarlierOneIsHidden() {
        // Button b is first in the list but has order 2, so a (order 1) keeps the shared cell and
        // only b is reported.
        Button b = new Button(2, "main", "LEFT", 2, 1, 1, 1, 2, true);
        Button a = new Button(1, "MAIN ", "left", 1, 1, 2, 1, 1, true);
        assertEquals(Arrays.asList(2L), new ArrayList<>(CanonicalMenuCollisionResolver.laterColliders(Arrays.asList(b, a))));
    }

    @Test public void orderTiesHiddenAndCellessButtons() {
        // Buttons 9 and 4 tie on order 5 and the lower id 4 keeps the cell, and 3 overlaps 4.
        // Hidden 6, blank-page 7 and RIGHT-zone 8 are never reported, so the expected list is 9
        // then 3.
        assertEquals(Arrays.asList(9L, 3L), new ArrayList<>(CanonicalMenuCollisionResolver.laterColliders(Arrays.asList(
                new Button(9, "MAIN", "LEFT", 1, 1, 1, 1, 5, true),
                new Button(4, "MAIN", "LEFT", 1, 1, 1, 1, 5, true),
                new Button(3, "MAIN", "LEFT", 1, 1, 3, 3, 7, true),
                // Overlaps only the colliding button 3, which claimed nothing.
                new Button(5, "MAIN", "LEFT", 3, 3, 1, 1, 8, true),
                new Button(6, "MAIN", "LEFT", 1, 1, 1, 1, 0, false),
                new Button(7, "", "LEFT", 1, 1, 1, 1, 0, true),
                new Button(8, "MAIN", "RIGHT", 1, 1, 1, 1, 9, true)))));
    }
}
