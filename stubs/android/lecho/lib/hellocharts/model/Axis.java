// Stand-in for hellocharts' Axis (chart library, not served).
package lecho.lib.hellocharts.model;

import java.util.ArrayList;
import java.util.List;

public class Axis {
    public final List<AxisValue> values;
    public int textColor = 0xFF888888;

    public Axis() {
        this(new ArrayList<AxisValue>());
    }

    public Axis(List<AxisValue> values) {
        this.values = values;
    }

    public Axis setHasLines(boolean hasLines) {
        return this;
    }

    public Axis setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public Axis setMaxLabelChars(int maxLabelChars) {
        return this;
    }
}
