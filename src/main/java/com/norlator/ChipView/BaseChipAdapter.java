/*
 * Adapts ChipAdapter to subclasses that describe chips through getChipLayout and styleChipView.
 * The layout id comes from getChipLayout, binding is passed to styleChipView, and the drawable and
 * selected colour are fixed at 0 for every position.
 */
package com.norlator.ChipView;

import android.content.Context;
import android.view.View;

/**
 * Stands in for the chip adapter base that com.calvorix.realresults.ChipAdapter extends: ChipAdapter
 * under the names that subclass uses.
 */
public abstract class BaseChipAdapter extends ChipAdapter {

    public BaseChipAdapter(Context context) {
        super(context);
    }

    public abstract int getChipCount(int position);
    public abstract int getChipIcon(int position);
    public abstract int getChipLayout(int position);
    public abstract void styleChipView(View view, int position);

    @Override
    public int getLayoutId(int position) {
        return getChipLayout(position);
    }

    @Override
    public int getDrawableRes(int position) {
        return 0;
    }

    @Override
    public int getSelectedColor(int position) {
        return 0;
    }

    @Override
    public void bindView(View view, int position) {
        styleChipView(view, position);
    }

    /**
     * Gives subclasses the inherited getColor2 under the name getColor, with the same argument and
     * result.
     */
    protected int getColor(int colorId) {
        return getColor2(colorId);
    }
}
