// Stand-in for hellocharts' LineChartData (chart library, not served).
package lecho.lib.hellocharts.model;

import java.util.List;

public class LineChartData {
    public final List<Line> lines;
    public Axis axisXBottom;

    public LineChartData(List<Line> lines) {
        this.lines = lines;
    }

    public void setAxisXBottom(Axis axis) {
        axisXBottom = axis;
    }

    public void setAxisYLeft(Axis axis) {
    }
}
