/*
 * Stand-in for the host platform: the base of list plug-ins; the list fires setFilter before it loads its rows.
 */
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    @Override
    public IListView getView() {
        return (IListView) super.getView();
    }

    public void setFilter(SetFilterEvent e) {
    }
}
