/*
 * Stand-in for the host platform: the badge (a count) shown on a tab page.
 */
package kd.bos.entity;

public class BadgeInfo {
    private int count;
    private boolean showZero;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setShowZero(boolean showZero) {
        this.showZero = showZero;
    }
}
