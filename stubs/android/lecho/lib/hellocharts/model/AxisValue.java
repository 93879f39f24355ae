// Stand-in for hellocharts' AxisValue (chart library, not served).
package lecho.lib.hellocharts.model;

public class AxisValue {
    public final float value;
    public String label = "";

    public AxisValue(float value) {
        this.value = value;
    }

    public AxisValue setLabel(String label) {
        this.label = label;
        return this;
    }
}
