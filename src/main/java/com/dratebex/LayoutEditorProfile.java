/*
 * Turns a screen size, safe-area insets, density and font scale into an immutable editor profile.
 * It then derives the smallest canvas that fits the fixed 16 by 10 grid at that profile's
 * touch-target size. calculate is the only way to build a profile, and the canvas methods read
 * only interactiveTargetDp.
 */
package com.dratebex;

/** Pure geometry decisions for the layout editor. */
public final class LayoutEditorProfile {
    public enum ControlsMode { SIDE_PANEL, OVERLAY_SHEET }

    private static final int CANVAS_MARGIN_DP = 16;
    private static final int GRID_PAD_DP = 8;
    private static final int GRID_GAP_DP = 5;
    private static final int LANDSCAPE_COLUMNS = 16;
    private static final int LANDSCAPE_ROWS = 10;

    /** Usable console dimensions after safe-area insets, in density-independent pixels. */
    public final float availableWidthDp;
    public final float availableHeightDp;
    /** Height at least width means portrait. */
    public final boolean physicalPortrait;
    public final ControlsMode controlsMode;
    public final int interactiveTargetDp;
    public final int sidePanelWidthDp;

    private LayoutEditorProfile(float availableWidthDp, float availableHeightDp,
            boolean physicalPortrait, ControlsMode controlsMode,
            int interactiveTargetDp, int sidePanelWidthDp) {
        this.availableWidthDp = availableWidthDp;
        this.availableHeightDp = availableHeightDp;
        this.physicalPortrait = physicalPortrait;
        this.controlsMode = controlsMode;
        this.interactiveTargetDp = interactiveTargetDp;
        this.sidePanelWidthDp = sidePanelWidthDp;
    }

    /** Dimensions and insets are in physical pixels; a non-positive density counts as 1. */
    public static LayoutEditorProfile calculate(int widthPx, int heightPx,
            int leftInsetPx, int topInsetPx, int rightInsetPx, int bottomInsetPx,
            float density, float fontScale) {
        // Negative insets count as zero, and each available extent is kept at least one pixel.
        // Example: 2560 by 1600 pixels with no insets at density 2 gives 1280 by 800 dp. That is
        // landscape, uses the side panel (at least 900 wide and 480 high) and gets a 360 dp panel,
        // where 1279 dp of width would get 232. A font scale of 1.3 or more raises the target from
        // 48 to 60 dp.
        float safeDensity = density > 0f ? density : 1f;
        int horizontalInsets = Math.max(0, leftInsetPx) + Math.max(0, rightInsetPx);
        int verticalInsets = Math.max(0, topInsetPx) + Math.max(0, bottomInsetPx);
        int availableWidthPx = Math.max(1, widthPx - horizontalInsets);
        int availableHeightPx = Math.max(1, heightPx - verticalInsets);
        float availableWidthDp = availableWidthPx / safeDensity;
        float availableHeightDp = availableHeightPx / safeDensity;
        boolean physicalPortrait = availableHeightDp >= availableWidthDp;
        ControlsMode controlsMode = availableWidthDp >= 900f &&
                availableHeightDp >= 480f ? ControlsMode.SIDE_PANEL :
                ControlsMode.OVERLAY_SHEET;
        int interactiveTargetDp = fontScale >= 1.3f ? 60 : 48;
        int sidePanelWidthDp = availableWidthDp >= 1280f ? 360 : 232;
        return new LayoutEditorProfile(availableWidthDp, availableHeightDp,
                physicalPortrait, controlsMode, interactiveTargetDp,
                sidePanelWidthDp);
    }

    public boolean usesSidePanel() {
        return controlsMode == ControlsMode.SIDE_PANEL;
    }

    public int minimumCanvasWidthDp() {
        return minimumCanvasExtentDp(LANDSCAPE_COLUMNS);
    }

    public int minimumCanvasHeightDp() {
        return minimumCanvasExtentDp(LANDSCAPE_ROWS);
    }

    /**
     * Cells times the target size, plus the margin on both sides, plus one gap between each pair
     * of adjacent cells. With 48 dp targets the width is 48*16+32+75 = 875 and the height
     * 48*10+32+45 = 557; with 60 dp targets they become 1067 and 677.
     */
    private int minimumCanvasExtentDp(int logicalCells) {
        return interactiveTargetDp * logicalCells + (CANVAS_MARGIN_DP * 2) +
                GRID_GAP_DP * Math.max(0, logicalCells - 1);
    }
}
