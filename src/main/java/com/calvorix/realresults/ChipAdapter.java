/*
 * A chip adapter that maps each ChipItem's integer kind to a layout, a background color and text
 * styling. Count and icon are fixed at 0. Kinds with no matching case get 0 for both layout and
 * color.
 */
package com.calvorix.realresults;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;
import com.norlator.ChipView.BaseChipAdapter;

public class ChipAdapter extends BaseChipAdapter {

    public ChipAdapter(Context context) {
        super(context);
    }

    @Override
    public int getChipCount(int position) {
        // not implemented
        return 0;
    }

    @Override
    public int getChipIcon(int position) {
        // not implemented
        return 0;
    }

    @Override
    public int getChipLayout(int position) {
        // Kind 3 gets the single-close layout, and kinds 1 and 5 get the double-close layout. Any
        // other kind falls through to return 0.
        int kind = ((ChipItem)getChip(position)).getKind();
        switch (kind) {
            case 3:
                return R.layout.chip_close;
            case 1:
            case 5:
                return R.layout.chip_double_close;
        }


        return 0;
    }

    @Override
    public int getChipColor(int position) {
        ChipItem item = ((ChipItem)getChip(position));
        int colorId = 0;
        switch (item.getKind()) {
            case 1:
            case 4:
                colorId = R.color.blue;
                break;
            case 2:
            case 5:
                colorId = R.color.purple;
                break;
            case 3:
                colorId = R.color.teal;
                break;
            // Unknown kinds return 0 directly instead of resolving a color resource through
            // getColor.
            default:
                return 0;
        }

        return getColor(colorId);
    }

    @Override
    public void styleChipView(View view, int position) {
        ChipItem item = ((ChipItem)getChip(position));
        // Only kind 2 recolors its text1 label blue, on top of the purple background that
        // getChipColor gives it.
        switch (item.getKind()) {
            case 2:
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setTextColor(getColor(R.color.blue));
                break;
        }
    }
}
