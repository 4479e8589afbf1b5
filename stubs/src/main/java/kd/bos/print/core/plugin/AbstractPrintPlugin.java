/*
 * Stand-in for the host platform: the base of print plug-ins; the host calls afterLoadData once the
 * printed bills' rows are loaded, then loadCustomData for each main row.
 */
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public abstract class AbstractPrintPlugin {

    public void afterLoadData(AfterLoadDataEvent evt) {
    }

    public void loadCustomData(CustomDataLoadEvent evt) {
    }
}
