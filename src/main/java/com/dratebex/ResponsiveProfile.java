/*
 * Turns window pixels, system insets, density and font scale into a dp-based layout profile.
 * calculate subtracts the insets, converts to dp, buckets width and height separately and merges
 * them into one layout class. The instance methods then use that stored state to size touch
 * targets and count how many columns fit across the width.
 */
package com.dratebex;

/** Immutable layout profile derived from window size, insets, density and font scale. */
public final class ResponsiveProfile {
    public enum SizeClass { COMPACT, MEDIUM, EXPANDED }
    public final float availableWidthDp;
    public final float availableHeightDp;
    public final float fontScale;
    public final SizeClass widthClass;
    public final SizeClass heightClass;
    public final SizeClass layoutClass;
    public final boolean portrait;
    public final boolean largeText;

    private ResponsiveProfile(float availableWidthDp, float availableHeightDp, float fontScale,
                              SizeClass widthClass, SizeClass heightClass, SizeClass layoutClass) {
        this.availableWidthDp = availableWidthDp;
        this.availableHeightDp = availableHeightDp;
        this.fontScale = fontScale;
        this.widthClass = widthClass;
        this.heightClass = heightClass;
        this.layoutClass = layoutClass;
        // A square window counts as portrait, since equal height and width satisfy the comparison.
        portrait = availableHeightDp >= availableWidthDp;
        largeText = fontScale >= 1.3f;
    }

    public static ResponsiveProfile calculate(int widthPx, int heightPx, int leftInset, int topInset,
                                              int rightInset, int bottomInset, float density, float fontScale) {
        // A zero, negative or NaN density falls back to 1, so the divisions below never give
        // infinity or NaN. The negated comparison is what catches NaN.
        if (!(density > 0f)) density = 1f;
        // Negative insets count as zero, and the usable size never drops below 1px. Example:
        // 1080px wide with no side insets at density 2.625 gives about 411dp.
        int safeWidth = Math.max(1, widthPx - Math.max(0, leftInset) - Math.max(0, rightInset));
        int safeHeight = Math.max(1, heightPx - Math.max(0, topInset) - Math.max(0, bottomInset));
        float width = safeWidth / density;
        float height = safeHeight / density;
        SizeClass widthClass = widthClass(width);
        SizeClass heightClass = heightClass(height);
        // COMPACT if either axis is compact, EXPANDED only if both axes are expanded, otherwise
        // MEDIUM. Example: 900dp by 500dp gives EXPANDED width and MEDIUM height, so MEDIUM.
        SizeClass layout = widthClass == SizeClass.COMPACT || heightClass == SizeClass.COMPACT
                ? SizeClass.COMPACT
                : widthClass == SizeClass.EXPANDED && heightClass == SizeClass.EXPANDED
                ? SizeClass.EXPANDED
                : SizeClass.MEDIUM;
        // The font scale is floored at 0.5 before largeText is derived from it.
        return new ResponsiveProfile(width, height, Math.max(0.5f, fontScale),
                widthClass, heightClass, layout);
    }

    private static SizeClass widthClass(float width) {
        if (width < 600f) return SizeClass.COMPACT;
        if (width < 840f) return SizeClass.MEDIUM;
        return SizeClass.EXPANDED;
    }

    private static SizeClass heightClass(float height) {
        if (height < 480f) return SizeClass.COMPACT;
        if (height < 720f) return SizeClass.MEDIUM;
        return SizeClass.EXPANDED;
    }

    public boolean isCompact() { return layoutClass == SizeClass.COMPACT; }
    public boolean isCompactLandscape() { return isCompact() && !portrait; }

    /** 48dp, or 60dp when large text is in use. */
    public int interactiveTargetDp() { return largeText ? 60 : 48; }

    public int fittingColumns(int maximum, int horizontalPaddingDp, int preferredColumnWidthDp, int gapDp) {
        int limit = Math.max(1, maximum);
        float usableWidth = Math.max(1f, availableWidthDp - Math.max(0, horizontalPaddingDp));
        int columnWidth = Math.max(interactiveTargetDp(), preferredColumnWidthDp);
        int gap = Math.max(0, gapDp);
        // n columns need n widths plus n-1 gaps, so adding one gap to the usable width lets the
        // division count them exactly. Example: 411dp minus 32dp padding is 379; with 160dp
        // columns and 16dp gaps, floor(395/176) gives 2, then the result is clamped to 1..maximum.
        // Columns are never narrower than the interactive target.
        int columns = (int) Math.floor((usableWidth + gap) / (columnWidth + gap));
        return Math.max(1, Math.min(limit, columns));
    }
}
