// Stand-in for hellocharts' ContainerScrollType (chart library, not served).
package lecho.lib.hellocharts.gesture;

public enum ContainerScrollType {
    HORIZONTAL, VERTICAL
}
