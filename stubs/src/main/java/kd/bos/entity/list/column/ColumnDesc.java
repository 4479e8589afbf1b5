/*
 * Stand-in for the host platform: the description of a list column while its cells are packaged for display.
 */
package kd.bos.entity.list.column;

public class ColumnDesc {
    private final String key;

    public ColumnDesc(String key) {
        this.key = key;
    }
}
