/*
 * Checks how ResponsiveProfile.calculate turns a pixel size, four inset values, a density and a
 * font scale into a dp width, an orientation, size classes and column counts, and how it clamps
 * bad input.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResponsiveProfileTest {
    @Test public void phoneWindowIsCompactPortraitWithTwoColumns() {
        // 1080 px over a density of 2.625 gives 411.4 dp, and the 63 and 126 values leave the
        // width unchanged.
        ResponsiveProfile phone = ResponsiveProfile.calculate(1080, 2400, 0, 63, 0, 126, 2.625f, 1f);
        assertEquals(411.4f, phone.availableWidthDp, 0.1f);
        assertTrue(phone.isCompact() && phone.portrait);
        assertFalse(phone.isCompactLandscape());
        assertEquals(2, phone.fittingColumns(4, 32, 160, 16));
        // Asking for at most 0 columns still gives 1.
        assertEquals(1, phone.fittingColumns(0, 32, 160, 16));
    }

    @Test public void layoutClassTakesTheSmallerAxis() {
        assertEquals(ResponsiveProfile.SizeClass.MEDIUM, ResponsiveProfile.calculate(900, 500, 0, 0, 0, 0, 1f, 1f).layoutClass);
        assertEquals(ResponsiveProfile.SizeClass.EXPANDED, ResponsiveProfile.calculate(1280, 800, 0, 0, 0, 0, 1f, 1f).layoutClass);
        // The negative -5 inset adds nothing, so the width stays at 1000 dp.
        ResponsiveProfile landscape = ResponsiveProfile.calculate(1000, 470, -5, 0, 0, 0, 1f, 1f);
        assertEquals(1000f, landscape.availableWidthDp, 0);
        assertTrue(landscape.isCompactLandscape());
    }

    @Test public void badDensityCountsAsOneAndLargeTextWidensTargets() {
        // A NaN density is treated as 1, so 700 px is 700 dp, and a square window counts as
        // portrait.
        ResponsiveProfile profile = ResponsiveProfile.calculate(700, 700, 0, 0, 0, 0, Float.NaN, 1.3f);
        assertEquals(700f, profile.availableWidthDp, 0);
        assertTrue(profile.portrait && profile.largeText);
        assertEquals(60, profile.interactiveTargetDp());
        // 11 matches 700 / 60 rounded down, which is neither the 20 requested nor the 70 that 10
        // dp columns would allow.
        assertEquals(11, profile.fittingColumns(20, 0, 10, 0));
        // A font scale of 0.1 is raised to 0.5.
        assertEquals(0.5f, ResponsiveProfile.calculate(10, 10, 20, 20, 0, 0, 0f, 0.1f).fontScale, 0);
        // Insets of 20 on a 10 px window with a zero density give a width of 1 dp, not a negative
        // one.
        assertEquals(1f, ResponsiveProfile.calculate(10, 10, 20, 20, 0, 0, 0f, 0.1f).availableWidthDp, 0);
    }
}
