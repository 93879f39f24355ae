// Stand-in for hellocharts' Line (chart library, not served).
package lecho.lib.hellocharts.model;

import java.util.List;

public class Line {
    public final List<PointValue> values;
    public int color = 0xFF33B5E5;
    public int areaTransparency = 64;
    public int strokeWidth = 3;
    public boolean filled;

    public Line(List<PointValue> values) {
        this.values = values;
    }

    public Line setColor(int color) {
        this.color = color;
        return this;
    }

    public Line setCubic(boolean cubic) {
        return this;
    }

    public Line setAreaTransparency(int areaTransparency) {
        this.areaTransparency = areaTransparency;
        return this;
    }

    public Line setFilled(boolean filled) {
        this.filled = filled;
        return this;
    }

    public Line setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }
}
