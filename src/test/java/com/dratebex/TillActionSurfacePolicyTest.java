/*
 * Checks TillActionSurfacePolicy.requiresScrolling at the edges: at 640 by 400 the third value 40
 * fits and 41 scrolls, width 639 scrolls, and a negative value at 1280 by 360 does not.
 */
package com.dratebex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TillActionSurfacePolicyTest {
    @Test public void surfaceScrollsBelowTheFixedMinimumAfterTheWarning() {
        assertFalse(TillActionSurfacePolicy.requiresScrolling(640, 400, 40));
        assertTrue(TillActionSurfacePolicy.requiresScrolling(640, 400, 41));
        assertTrue(TillActionSurfacePolicy.requiresScrolling(639, 800, 0));
        assertFalse(TillActionSurfacePolicy.requiresScrolling(1280, 360, -50));
    }
}
