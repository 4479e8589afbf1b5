/*
 * Stand-in for the host platform: a page of a tab control, with the badge it shows.
 */
package kd.bos.form.container;

import kd.bos.entity.BadgeInfo;

public class TabPage extends Container {
    private BadgeInfo badgeInfo;

    public BadgeInfo getBadgeInfo() {
        return badgeInfo;
    }

    public void setBadgeInfo(BadgeInfo badgeInfo) {
        this.badgeInfo = badgeInfo;
    }
}
