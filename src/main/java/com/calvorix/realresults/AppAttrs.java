package com.calvorix.realresults;

/**
 * Stands in for R.styleable.ChipView (chip_background, chip_background_res, chip_background_selected,
 * chip_corner_radius, chip_line_spacing, chip_padding, chip_side_padding, chip_spacing). It is read only
 * when a ChipAdapter gets an AttributeSet, which no caller passes.
 */
public final class AppAttrs {
    public static final class ChipViewStyleable {
        /**
         * One entry for each of the eight attributes named above.
         */
        public static final int[] ChipView = new int[8];
    }
}
