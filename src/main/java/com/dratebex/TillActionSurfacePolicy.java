/*
 * Scrolling is needed when the width, or the height left after subtracting warningHeight, falls
 * below the fixed minimums; negative values clamp to zero.
 */
package com.dratebex;

final class TillActionSurfacePolicy {
    static final int MINIMUM_FIXED_WIDTH_PX = 640;
    static final int MINIMUM_FIXED_HEIGHT_PX = 360;

    private TillActionSurfacePolicy() {}

    static boolean requiresScrolling(int width, int height, int warningHeight) {
        int availableHeight = Math.max(0, height - Math.max(0, warningHeight));
        return width < MINIMUM_FIXED_WIDTH_PX || availableHeight < MINIMUM_FIXED_HEIGHT_PX;
    }
}
