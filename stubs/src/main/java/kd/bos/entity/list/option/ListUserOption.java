/*
 * Stand-in for the host platform: the display options of a list a person opens (whether entry rows of one bill are merged).
 */
package kd.bos.entity.list.option;

public class ListUserOption {
    private boolean mergeRow = true;

    public void setMergeRow(boolean mergeRow) {
        this.mergeRow = mergeRow;
    }
}
