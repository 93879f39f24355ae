package com.norlator.ChipView;

/**
 * Stands in for the chip item interface that com.calvorix.realresults.ChipItem implements: a ChipItem
 * whose text is its label.
 */
public interface ChipEntry extends ChipItem {
    String getLabel();

    /**
     * A chip's text is always its label, so implementers supply only getLabel.
     */
    default String getText() {
        return getLabel();
    }
}
