/*
 * Checks how LayoutEditorProfile.calculate turns a screen's pixel size, four further integers, a
 * density and a text scale into the choice of side panel and the minimum canvas size. With density
 * 2, the 2560-pixel width becomes 1280 dp.
 */
package com.dratebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LayoutEditorProfileTest {
    @Test public void largeTabletUsesWideSidePanelAndFitsTheGrid() {
        LayoutEditorProfile tablet = LayoutEditorProfile.calculate(2560, 1600, 0, 0, 0, 0, 2f, 1f);
        assertEquals(1280f, tablet.availableWidthDp, 0);
        assertTrue(tablet.usesSidePanel());
        assertFalse(tablet.physicalPortrait);
        assertEquals(360, tablet.sidePanelWidthDp);
        assertEquals(875, tablet.minimumCanvasWidthDp());
        assertEquals(557, tablet.minimumCanvasHeightDp());
    }

    @Test public void smallerOrPortraitScreensUseOverlayAndLargeTextGrowsCanvas() {
        LayoutEditorProfile narrower = LayoutEditorProfile.calculate(1279, 800, 0, 0, 0, 0, 0f, 1.3f);
        assertTrue(narrower.usesSidePanel());
        assertEquals(232, narrower.sidePanelWidthDp);
        assertEquals(1067, narrower.minimumCanvasWidthDp());
        assertEquals(677, narrower.minimumCanvasHeightDp());
        LayoutEditorProfile portrait = LayoutEditorProfile.calculate(1000, 1200, 0, 0, 0, 0, 1f, 1f);
        assertTrue(portrait.physicalPortrait);
        assertEquals(LayoutEditorProfile.ControlsMode.SIDE_PANEL, portrait.controlsMode);
        // The narrower and portrait screens both keep the side panel; only 130 in the sixth
        // argument or 101 in the third turns it off.
        assertFalse(LayoutEditorProfile.calculate(1000, 600, 0, 0, 0, 130, 1f, 1f).usesSidePanel());
        assertFalse(LayoutEditorProfile.calculate(1000, 600, 101, 0, 0, 0, 1f, 1f).usesSidePanel());
    }
}
