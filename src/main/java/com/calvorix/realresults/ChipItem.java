/*
 * A chip entry that carries a display label and an integer kind, which ChipAdapter reads to choose
 * layout and color. Kind starts at 0.
 */
package com.calvorix.realresults;

import com.norlator.ChipView.ChipEntry;

public class ChipItem implements ChipEntry {
    private int kind = 0;
    private String label;

    public ChipItem(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return this.label;
    }

    public int getKind() {
        return this.kind;
    }
}
